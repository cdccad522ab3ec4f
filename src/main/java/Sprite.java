import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    // constants ############################################
    public static final int DIR_UP    = 0;
    public static final int DIR_RIGHT = 1;
    public static final int DIR_DOWN  = 2;
    public static final int DIR_LEFT  = 3;

    // defs for several sequences modes...
    private static final int SEQMODE_SET      = 0;
    private static final int SEQMODE_INC      = 1;
    private static final int SEQMODE_GOTO     = 2;
    private static final int SEQMODE_GOTONEXT = 3;

    private static final int FRAMEVAR	 = 0x10;	// bit $0x10 indicates whether
                                                // next sequence's frame
                                                // is variable or not

    private static Vector loadQueue = new Vector();

    // >>>>> FIELDS ======================================
    private static Image[] images; // image cache, indexed by image number
    private static byte[] imageSlotFlags; // per image: variant count in the low bits, bit 7 from the file flags
    private static boolean[] imageUsed; // whether the frame table references each image
    private static int[] imageUsage; // array counting how many times each image is used by a loaded sprite

    // sequences contained on this particular sprite.
    public short[][] sequences;
    public short[] currentSequence; // reference to the current sequence list
    public int sequencePos; // position on the current sequence
    public int frameTicks; // how long it'll be on current frame
    public int loopCount; // number of times the sequence has been played

    public int currentFrame;
    public int direction;
    public int forcedDirection = -1; // overrides the computed direction when not negative
    public int posX, posY; // sprite position
    public int speedX, speedY; // sprite speed

    public int anchorX = 0, anchorY = 0;
    public int maxSpeedX = 200, maxSpeedY = 5;

    public int maxPlays = -1;
    public int playCount = 0;
    public boolean animating = true;
    public byte frameStep;

    public short extraA, extraB; // two variables to be used to enhance the logic...

    public int scale = 1;

    public boolean started = false;
    public int spriteIndex;
    public byte[][] frameData = null;
    public int paletteOffset; // variant offset added to the image index when drawing
    public int sequenceIndex = -1;

    public int refCount = 0;
    public long frameMask = -1; // bit mask of the pieces to draw, -1 draws all

    // the piece mask walks down from the highest bit when true
    public boolean bitOrderLeft = true;
    public static byte[] frameTable; // table containing all frame data: each frame occupies exactly 5 bytes

    // cached bounding box...
    public int cachedWidth = -1;
    public int cachedHeight = -1;
    public int minX = -1;
    public int maxX = -1;
    public int minY = -1;
    public int maxY = -1;
    // the actual cache data..
    public static Sprite[] cache;
    private static int[] cacheRefCounts;
    private int cacheIndex; // the index in the cache

    // offset subtracted from the position when drawing
    private byte anchorOffsetX, anchorOffsetY;
    private boolean resumeOnLoad;
    private int pendingSequence;
    private boolean pendingReverse;
    public boolean hasPending;

/**
 * Loads the frame table: 5 bytes per frame, the last one being the image index.
 */
    public static final void loadFrameTable(DataInputStream dataInputStream) throws IOException
    {
        int framesOnFile, seqCount, n, n2;
        int imageNum, foff;

        foff = 0;
        // read # of frames & image sets
        framesOnFile = dataInputStream.readShort();
        // Five bytes per frame: four read from the file, then the image number of the frame's set.
        frameTable = new byte[5 * framesOnFile];
        seqCount = dataInputStream.readShort();
        // read in the frames and their image sets
        for (int i = seqCount; i > 0; --i)
        {
            n = dataInputStream.readShort();
            imageNum = dataInputStream.readByte();
            for (n2 = n; n2 > 0; --n2)
            {
                dataInputStream.readFully(frameTable, foff, 4);
                foff += 4;
                frameTable[foff++] = (byte) imageNum;
                // imageUsed must already be allocated, so allocateCache has to run before this.
                imageUsed[0xff & imageNum] = true;
            }
        }
    }

    public static final void allocateCache(int imageCount)
    {
        images = new Image[imageCount];
        imageUsed = new boolean[imageCount];
        imageUsage = new int[imageCount];
        imageSlotFlags = new byte[imageCount];
    }

    public Sprite()
    {
    }

    public Sprite(Sprite sprite)
    {
        this.copyStateFrom(sprite);
    }

    public final void readSpriteData(DataInputStream dataInputStream) throws IOException
    {
        short frames;
        byte[] frame;
        int n;

        dataInputStream.readShort(); // dummy 1
        dataInputStream.readShort(); // dummy 2
        dataInputStream.readLong(); // dummy 3,4

        frames = dataInputStream.readShort();

        // read in all frame info...
        frameData = new byte[frames][];
        for (int i = 0; i < frames; ++i)
        {
            // Layout is one frame-type byte, four bound bytes (left, top, right, bottom as read by
            // getLeft..getBottom), then 4 bytes per piece. Example: 3 pieces give a 17-byte frame.
            frame = new byte[1 + 4 + (dataInputStream.readShort() << 2)];
            dataInputStream.readFully(frame);
            frameData[i] = frame;
        }

        sequences = new short[dataInputStream.readShort()][]; // read in all profile data...
        for (int i = 0; i < sequences.length; ++i)
        {
            short[] seq;
            n = dataInputStream.readShort();
            byte flags = dataInputStream.readByte();
            // size = 6 header shorts + shorts for each step...
            seq = new short[6 + (flags == 4 ? 2 : 4) * n];
            seq[1] = flags;
            seq[0] = dataInputStream.readByte();
            seq[2] = dataInputStream.readByte();
            // load in all other values...
            for (n = 6; n < seq.length; ++n)
                seq[n] = dataInputStream.readShort();
            // Header slots 3 to 5 are never read from the stream. seq[3] is set here after the
            // step loop, so the steps cannot overwrite it.
            seq[3] = Short.MAX_VALUE;
            // add it to the collection...
            sequences[i] = seq;
        }
    }

    public final void start()
    {
        started = true;
        playCount = 0;
    }

    public final void stop()
    {
        // Note: does NOT clear the currentSequence thing,
        // so the sprite continues at the same point in animation
        started = false;
    }

    public final int getWidth()
    {
        // A zero width also counts as not cached, so an empty frame is recomputed on every call.
        if (cachedWidth <= 0)
       	    computeBounds();
        return cachedWidth;
    }

    public final int getHeight()
    {
        if (cachedHeight <= 0)
            computeBounds();
        return cachedHeight;
    }

/**
 * Computes the box bounds for the current frame...
 */

    private void computeBounds()
    {
        byte[] b;
        int imageIndex;
        int offset;
        int x, y, width, height;
        try
        {
            b = frameData[currentFrame];

            minX = Integer.MAX_VALUE; maxX = Integer.MIN_VALUE; minY = Integer.MAX_VALUE; maxY = Integer.MIN_VALUE;
            for (int i = 5; i < b.length;)
            {
                x = b[i++];
                y = b[i++];
                // Piece entries hold a big-endian two-byte index into the frame table.
                imageIndex = (short)((short)(b[i++] & 0xff) << 8) | (short)(b[i++] & 0xff);
                // The +2 skips srcX and srcY and lands on width and height.
                offset = imageIndex * 5 + 2;
                width = frameTable[offset++] & 0xff;
                height = frameTable[offset++] & 0xff;
                if (x < minX)
                    minX = x;
                if (x + width > maxX)
                    maxX = x + width;
                if (y < minY)
                    minY = y;
                if (y + height > maxY)
                    maxY = y + height;
            }
            cachedWidth = maxX - minX; cachedHeight = maxY - minY;
        }
        catch (Exception e)
        {
            // On failure the size is 0, so the next call tries again.
            cachedWidth = cachedHeight = 0;
        }
    }

    public final boolean draw(Graphics g, int viewportX, int viewportY)
    {
        if (!started || !animating)
            return false;

        // each piece of a frame is 4 bytes: x, y and a two-byte index into the frame table
        byte[] b;
        int offset, frame, imageIndex, x, y, offsetx = 0, offsety = offsetx, w, h, srcX, srcY, trans;

        // add position coords to finish calculating offsets
        offsetx += viewportX;
        offsety += viewportY;
        offsetx += this.posX - anchorOffsetX;
        offsety += this.posY - anchorOffsetY;

        // update direction before rendering
        direction = computeDirection();

        trans = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        b = frameData[currentFrame];
        final byte frameType = b[0]; // frame type

        // the direction and frame type select the transform
        switch (direction)
        {
            case DIR_RIGHT:
                if (frameType == 4)
                    trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                break;
            case DIR_DOWN:
                if (frameType == 3)
                    trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                else if (frameType == 4)
                    trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
            case DIR_LEFT:
                if (frameType == 2)
                    trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                else if (frameType == 4)
                    trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                break;
        }
        // Piece count is (length - 5) / 4. Example: 3 pieces give a 17-byte frame and a starting
        // mask of 1 << 2 = 4, the highest piece bit. Shift binds looser than minus, so the -1
        // applies to the count.
        long mask = bitOrderLeft ? (1L << ((b.length - 1 - 4) >> 2) - 1) : 1;

        for (int i = 1 + 4; i < b.length; )
        {
            // framemask support: skip pieces whose mask bit is clear
            if (frameMask != -1 && i < 251 && (frameMask & mask) == 0)
            {
                // The mask is shifted on both paths so that bit and piece stay aligned.
                i += 4;
                if (bitOrderLeft)
                    mask >>= 1;
                else
                    mask <<= 1;
                continue;
            }
            else
            {
                if (bitOrderLeft)
                    mask >>= 1;
                else
                    mask <<= 1;
            }
            // offset of the piece from the sprite position
            x = b[i++];
            y = b[i++];

            frame = (short)((short)(b[i++] & 0xff) << 8) | (short)(b[i++] & 0xff);
            offset = frame * 5;

            // >>>>> get frame data
            srcX = frameTable[offset++] & 0xff;
            srcY = frameTable[offset++] & 0xff;
            w = frameTable[offset++] & 0xff;
            h = frameTable[offset++] & 0xff;
            imageIndex = frameTable[offset] & 0xff;

            short sflags = imageSlotFlags[imageIndex];

            // paletteOffset is honoured only if this image set has that many variants. Otherwise
            // variant 0 is drawn.
            int offsetIndex = this.paletteOffset < (sflags & 0x7f) ? this.paletteOffset : 0;

            // get image source data
            Image tempImage = images[imageIndex + offsetIndex];

            // check mirroring x & y
            if (frameType == 2 || frameType == 4 || frameType == 8)
            {
                switch (direction)
                {
                    case DIR_DOWN:
                        // Pieces are mirrored around the sprite origin. Example: x = 2 with w = 10
                        // becomes -12, spanning -12 to -2. Type 3 frames get a flipped image but
                        // keep their piece positions.
                        y = -y - h;
                        break;
                    case DIR_LEFT:
                        x = -x - w;
                        break;
                }
            }

            x += offsetx;
            y += offsety;

            // Pieces drawn before this one stay on screen. Every path of this method returns
            // false.
            if (tempImage == null)
                // the needed image is not loaded
                return false;

            // size probes without effect
            if (w <= tempImage.getWidth() && srcX <= tempImage.getWidth())
                tempImage.getWidth();
            if (h <= tempImage.getHeight() && srcY <= tempImage.getHeight())
                tempImage.getHeight();

            // draw this piece...
            try
            {
                // A piece whose region cannot be drawn is dropped without a message.
                g.drawRegion(tempImage, srcX, srcY, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception ex)
            {
            }
        }
        return false;
    }

    public final int computeDirection()
    {
        // computes the animation direction of the sprite from its speed and frame type

        if (this.forcedDirection >= 0)
            return (this.direction = forcedDirection);
        
        int result = direction;
        final byte frameType = frameData[currentFrame][0];

        switch (frameType)
        {
            // Horizontal-only frames. With no horizontal speed the last left or right facing is
            // kept, and LEFT is the default.
            case 2:
                if (speedX != 0)
                    result = (speedX >= 0) ? DIR_RIGHT : DIR_LEFT;
                else if ((result != DIR_RIGHT) && (result != DIR_LEFT))
                    result = DIR_LEFT;
                break;

            // Vertical-only frames. With no vertical speed the last facing is kept, and UP is the
            // default.
            case 3:
                if (speedY != 0)
                    result = (speedY >= 0) ? DIR_DOWN : DIR_UP;
                else if ((result != DIR_DOWN) && (result != DIR_UP))
                    result = DIR_UP;
                break;

            case 4:
                // On equal speeds the vertical direction wins. With both speeds 0 the direction is
                // unchanged.
                if (Math.abs(speedY) >= Math.abs(speedX))
                {
                    if (speedY != 0)
                        result = (speedY >= 0) ? DIR_DOWN : DIR_UP;
                }
                else
                {
                    if (speedX != 0)
                        result = (speedX >= 0) ? DIR_RIGHT : DIR_LEFT;
                }
                break;
        }
        return result;
    }

    public final void update()
    {
        // Pending sequences are only picked up when the current one is done. While resumeOnLoad is
        // set this check is skipped entirely.
        if (!resumeOnLoad && isSequenceDone())
        {
            // hold here until another sequence is queued
            if (!hasPending)
                return;
            // The queued "reverse" flag becomes the new sequence's resumeOnLoad value.
            playSequence(pendingSequence, pendingReverse);
        }
        // invalidate the cache...
        cachedWidth = cachedHeight = -1;
        // don't update anything if not started go away
        if (!started)
            return;

        // update current sequence & relatives
        advanceFrame();

        ++frameStep;
        posX += speedX;
        posY += speedY;
        ++playCount;

        // The sprite stops only after playCount exceeds maxPlays. A maxPlays of zero or less never
        // stops it.
        if (maxPlays > 0 && playCount > maxPlays)
        {
            animating = false;
            stop();
        }
    }

    private void setSequence(int i)
    {
        // An index out of range is ignored, and the previous sequence keeps playing.
        if (i < 0 || i >= sequences.length)
            return;
        currentSequence = sequences[i];
        sequencePos = 2 + 4; // start with first mode...

        loopCount = 0;
        frameTicks = 0;
        this.sequenceIndex = i;
        frameStep = 0;
    }

    public final int countSequenceFrames(int index)
    {
        short[] seq = sequences[index];
        final int contained_frame = seq[1] & FRAMEVAR;
        // Sequences that carry no frame numbers count as zero frames, so isSequenceDone reports
        // them done once frameStep is 0.
        if (contained_frame <= 0 && seq[1] != 4)
            return 0;
        else
        {
            final int l = seq.length;
            if (seq[1] != 4)
                return 1 + (l - (2 + 4) - 3) / 4;
            else
                return 1 + (l - (2 + 4) - 1) / 2;
        }
    }

/**
 * Updates animation of the sprite
 */
    public final void advanceFrame()
    {
        // check for sequence animation
        short[] seq = currentSequence;
        int x = 0, y = 0;
        int overf;

        // nothing to animate without a sequence
        if (seq != null && sequencePos > 0)
        {
            // A step whose time is 0 falls straight through into the next step within the same
            // call. Any other time t holds the step for t more calls.
            while (--frameTicks == -1)
            {
                if (sequencePos == seq.length)
                {
                    ++loopCount;
                    // A limit of zero or less in seq[0] makes the sequence loop forever. Otherwise
                    // it ends after seq[0] passes.
                    if (loopCount >= seq[0] && seq[0] > 0)
                    {
                        // A position of 0 marks the sequence as finished, and the check above
                        // skips all animation while it stays 0.
                        sequencePos = 0;
                        currentSequence = null;
                        sequenceIndex = -1;

                        if ((seq[2] & 2) > 0)
                            animating = false;
                        if ((seq[2] & 4) > 0)
                            stop(); // the sequence is finished, stop the sprite
                        return;
                    }
                    // loop back to the first step
                    sequencePos = 2 + 4;
                    // The reset to 0 makes the loop condition hit -1 again, so the first step is
                    // processed in this same call. Goto modes leave the counter as it is.
                    if (seq[1] != SEQMODE_GOTO && seq[1] != SEQMODE_GOTONEXT)
                        frameTicks = 0;
                }
                else
                {
                    // get delta time
                    frameTicks = seq[sequencePos++];

                    // get delta x & y
                    if (seq[1] != 4)
                    {
                        x = seq[sequencePos++];
                        y = seq[sequencePos++];
                    }
                    if ((seq[1] & FRAMEVAR) > 0 || seq[1] == 4)
                        currentFrame = seq[sequencePos++];

                    // The frame type is taken after the new frame has been set. Only
                    // horizontal-only frames facing left get their dx negated.
                    if (frameData[currentFrame][0] == 2)
                    {
                        // check direction here...
                        if (computeDirection() == DIR_LEFT)
                        {
                            // mirror horizontal value...
                            x = -x;
                        }
                    }
                    // process values according to specified mode
                    switch (seq[1] & 0x0f)
                    {
                        case SEQMODE_SET:
                            // Set modes hardwire the new speed values
                            speedX = x;
                            speedY = y;
                            break;
                        case SEQMODE_INC:
                            // Increase modes refer the speed regarding the previous one
                            speedX += x;
                            speedY += y;
                            break;
                        case SEQMODE_GOTO:
                        case SEQMODE_GOTONEXT:
                            // Goto modes indicate the sprite to reach a given point in a given time

                            // get reference point
                            if (seq[1] == SEQMODE_GOTO)
                            {
                                posX = seq[sequencePos++];
                                posY = seq[sequencePos++];
                            }
                            
                            // index of the next step's time slot
                            overf = sequencePos + 3;
                            if ((seq[1] & FRAMEVAR) > 0)
                                ++overf;
                            
                            if ((overf) == seq.length)
                            {
                                ++loopCount;
                                if (loopCount >= seq[0] && seq[0] > 0)
                                {
                                    // end sequence, set to 0 speeds to hard wire the last position
                                    speedX = 0;
                                    speedY = 0;
                                    overf = -1;
                                }
                                else
                                    overf = 2 + 4;
                            }

                            if (overf >= 0)
                            {
                                // set the next frame and the sequence...
                                x = seq[sequencePos++];
                                y = seq[sequencePos++];
                                if (seq[1] == SEQMODE_GOTO)
                                {
                                    // goto: get delta from current position to specified one
                                    x = seq[overf + 1] - x;
                                    y = seq[overf + 2] - y;
                                }
                                // fix the speeds to get to reference point (which will continue moving)...
                                this.setSpeed(x, y);

                                // time of the next step from the distance and the speed
                                if (speedX != 0)
                                    seq[overf] = (short)(seq[sequencePos] + x / speedX);
                                else if (speedY != 0)
                                    seq[overf] = (short)(seq[sequencePos] + y / speedY);
                                else // no speed: the next step starts when this one ends
                                    seq[overf] = seq[sequencePos];
                            }
                            break;
                    }
                }
            }
        }
    }

    public final void setSpeed(int speedX, int speedY)
    {
        // clamp the speed to the max...
        this.speedX = speedX;
        if (this.speedX > maxSpeedX)
            this.speedX = maxSpeedX;
        else if (this.speedX < -maxSpeedX)
            this.speedX = -maxSpeedX;

        this.speedY = speedY;
        if (this.speedY > maxSpeedY)
            this.speedY = maxSpeedY;
        else if (this.speedY < -maxSpeedY)
            this.speedY = -maxSpeedY;
    }

    public final int getLeft()
    {
        // Facing left swaps the horizontal bounds and negates them. Example: left -3 and right 7
        // become left -7 and right 3.
        final int dir = forcedDirection != -1 ? forcedDirection : direction;
        if (dir == DIR_LEFT)
            return -frameData[currentFrame][3];
        else
            return frameData[currentFrame][1];
    }

    public final int getTop()
    {
        return frameData[currentFrame][2];
    }

    public final int getRight()
    {
        final int dir = forcedDirection != -1 ? forcedDirection : direction;
        if (dir == DIR_LEFT)
            return -frameData[currentFrame][1];
        else
            return frameData[currentFrame][3];
    }

    public final int getBottom()
    {
        return frameData[currentFrame][4];
    }

    public final int getFrameClipY()
    {
        return frameData[currentFrame][4] - 1;
    }

    public static final void allocateSprites(int spriteCount)
    {
        cache = new Sprite[spriteCount];
        cacheRefCounts = new int[spriteCount];
    }

/**
 * Initializes sprite instance from already cached intance.
 */
    public final void copyStateFrom(Sprite input)
    {
        this.spriteIndex = input.spriteIndex;
        // boundary check...
        if (this.spriteIndex < 0 || this.spriteIndex >= cache.length)
            throw new IllegalArgumentException();

        this.paletteOffset = input.paletteOffset;
        this.frameData = input.frameData;
        this.animating = input.animating;
        this.posX = input.posX;
        this.posY = input.posY;
        this.speedX = input.speedX;
        this.speedY = input.speedY;
        this.extraA = input.extraA;
        this.extraB = input.extraB;
        this.anchorX = input.anchorX;
        this.anchorY = input.anchorY;
        this.maxSpeedX = input.maxSpeedX;
        this.maxSpeedY = input.maxSpeedY;
        this.scale = input.scale;
        this.maxPlays = input.maxPlays;
        this.refCount = ++(cache[spriteIndex].refCount);
        this.sequences = input.sequences;
    }

/**
 * Loads this sprite's data from sprite stream "spriteIndex"
 */

    private void loadFromCache(int spriteIndex) throws IOException
    {
        this.spriteIndex = spriteIndex;
        readSpriteData(new DataInputStream(new SpriteStream(spriteIndex)));
    }

    public static final void queueLoad(int idx)
    {
        loadQueue.addElement(new Integer(idx));
    }

    public static final void loadNow(int idx)
    {
        queueLoad(idx);
        flushCache();
        System.gc();
    }

    public final void releaseSelf()
    {
        releaseCacheIndex(cacheIndex);
    }

    public static final void releaseCacheIndex(int idx)
    {
        // Releases are stored as -idx - 1 so that index 0 stays distinguishable from a load.
        // Example: 0 becomes -1 and 5 becomes -6.
        loadQueue.addElement(new Integer(-idx - 1));
    }

    private void applyUsage(int valueModifier)
    {
        for (int i = 0; i < this.frameData.length; ++i)
            addImageUsage(i, valueModifier);
    }

/**
 * frameIndex is the frame number in which an image will be checked
 * valueModifier specifyies how much to add/substract... 0 means leave it as is it.
 */
    private void addImageUsage(int frameIndex, int valueModifier)
    {
        byte[] frame = frameData[frameIndex];
        int imageIndex;
        int frameTableIndex;
        // the index to the image data in the frametable
        int i = 1 + 4;


        while (i < frame.length)
        {
            // jump to image index
            i += 2;
            imageIndex = (short)((short)(frame[i++] & 0xff) << 8) | (short)(frame[i++] & 0xff);
            // get pointer to image table data index
            frameTableIndex = imageIndex * 5 + 4;
            // get actual image index on the image table (8bit)
            imageIndex = frameTable[frameTableIndex] & 0xff;
            // get image used
            imageUsage[imageIndex] += valueModifier;
        }
    }
/**
 * Updates the cached tables handling resource usage.
 */

    public static final void flushCache()
    {
        Object idx;
        int i, cacheIdx, imageIndex, variants;
        final int nImages = imageUsage.length;

        // Queue entries are applied in order. Only a count going 0 to 1 loads the sprite and adds
        // its image usage, and only 1 to 0 removes that usage.
        for (i = 0; i < loadQueue.size(); ++i)
        {
            idx = loadQueue.elementAt(i);
            cacheIdx = (Integer)idx;
            if (cacheIdx < 0)
            {
                // deletion of object...
                cacheIdx = -(cacheIdx + 1);
                // remove the images...
                if (--cacheRefCounts[cacheIdx] == 0)
                    cache[cacheIdx].applyUsage(-1);
            }
            else
            {
                // newer copy of the sprite...
                if (++cacheRefCounts[cacheIdx] == 1)
                {
                    // must load the sprite and the images in question
                    if (cache[cacheIdx] != null)
                        System.out.println("Sprite.ensureResources(): ASSERTION --- loading sprite at not null chache position");
                    cache[cacheIdx] = new Sprite();
                    try
                    {
                        cache[cacheIdx].loadFromCache(cacheIdx);
                    }
                    catch (IOException e)
                    {
                    }
                    // load in all the images handled by the sprite...
                    cache[cacheIdx].applyUsage(1);
                }
            }
        }

        // remove unused cache entries
        for (i = 0; i < cacheRefCounts.length; ++i)
            if (cacheRefCounts[i] == 0)
                cache[i] = null;

        loadQueue.removeAllElements();
        // first, unload all images whose usage is zero
        for (i = 0; i < nImages; ++i)
        {
            if (imageUsed[i] && imageUsage[i] == 0 && images[i] != null)
            {
                // free the slot and its variants
                imageIndex = i;
                images[imageIndex] = null;
                // get real flags...
                variants = imageSlotFlags[imageIndex] & 127;
                imageSlotFlags[imageIndex] = 0;
                // Variants occupy the slots that follow the base image, so all of them are cleared
                // together.
                for (int k = 0; k < variants; ++k)
                    images[imageIndex + k] = null;
            }
        }

        for (i = 0; i < nImages; ++i)
        {
            // second, load any unloaded, used image
            if (imageUsed[i] && imageUsage[i] > 0 && images[i] == null)
            {
                java.io.DataInputStream dis = null;

                try
                {
                    Class ourClass = ownerInstance.getClass();
                    // Image set i is read from resource "/s" + i. A failure leaves the slot null,
                    // and draw then stops at that piece.
                    dis = new java.io.DataInputStream(ourClass.getResourceAsStream("/s" + i));
                    readImages(dis, images, imageSlotFlags, i, -1, true);
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

/**
 * Loads images of one image set from a given stream.
 *
 * @param intoIndex slot of the first image
 * @param frameBeingDecoded if negative, every variant is decoded into consecutive slots,
 * otherwise only that variant is decoded
 */
    public static final void readImages(DataInputStream dataInputStream, Image[] destImages, byte[] destImageSlotFlags, int intoIndex, int frameBeingDecoded, boolean multipleImageStore) throws IOException
    {
        Image theImageItself = null;
        int skip, diffImageCount;
        
        short flagsToSet = 0;

        final byte flags = dataInputStream.readByte();
        final short baseRealSize = dataInputStream.readShort();
        boolean onlyCurrent = false;

        // Flag bit 2 marks a set with variants. Without it there is only the base image, and no
        // variant count is read.
        if ((flags & 2) == 0)
        {
            // a single image: always decode variant 0
            onlyCurrent = true;
            frameBeingDecoded = 0;
        }

        if (baseRealSize == 0)
            // image set does not exist...
            return;

        // read base image ...
        final byte baseSrc[] = new byte[baseRealSize];
        dataInputStream.readFully(baseSrc);

        diffImageCount = (onlyCurrent ? 1 : dataInputStream.readShort());

        if (frameBeingDecoded < 0)
        {
            // decode every variant into consecutive slots
            int imgSlot = intoIndex;

            byte[] localBaseSrc = new byte[baseRealSize];

            for (int k = 0; k < diffImageCount; ++k)
            {
                flagsToSet |= 1 << 8 + k;
                // Every variant starts again from a fresh copy of the base image, so the changes
                // of earlier variants never accumulate.
                System.arraycopy(baseSrc, 0, localBaseSrc, 0, baseSrc.length);

                if (k > 0)
                {
                    // apply this variant's byte changes to the base image
                    int imageAlterationCount = dataInputStream.readByte() & 0xff;

                    if (imageAlterationCount == 0)
                        imageAlterationCount = dataInputStream.readShort();

                    for (int t = 0; t < imageAlterationCount; ++t)
                    {
                        localBaseSrc[dataInputStream.readShort()] = dataInputStream.readByte();
                    }
                }

                // Slots that already hold an image are not replaced.
                if (destImages[imgSlot] == null)
                {
                    try
                    {
                        destImages[imgSlot] = Image.createImage(localBaseSrc, 0, localBaseSrc.length);
                    }
                    catch (Exception eio)
                    {
                    }
                }
                ++imgSlot;
            }
        }
        else
        {
            // apply only the changes of the requested variant, skipping the others
            int alterCount;
            skip = 0;
            // if writing the first image ... don't read any extra iformation
            if (frameBeingDecoded > 0)
            {
                // Variant 0 has no change record, so variant k's record is the k-th. The k-1
                // records before it are skipped here and the rest after it further down.
                while (++skip < frameBeingDecoded)
                {
                    // skip previous maps if needed
                    alterCount = dataInputStream.readByte() & 0xff;

                    if (alterCount == 0)
                        alterCount = dataInputStream.readShort();

                    dataInputStream.skipBytes(
                         alterCount * (2 + 1));
                }

                final int l = dataInputStream.readByte() & 0xff;
                int t;

                int alter;
                if (l == 0)
                    alter = dataInputStream.readShort();
                else
                    alter = l;

                for (t = alter; t > 0; --t)
                    baseSrc[0 + dataInputStream.readShort()] = dataInputStream.readByte();
            }
            flagsToSet = (short)(0 | 1 << 8 + frameBeingDecoded);
            // set the image only if nothing was already set
            final boolean cond = (!multipleImageStore && destImages[intoIndex] == null) ||
                 (multipleImageStore && destImages[intoIndex + frameBeingDecoded] == null);
            if (cond)
            {
                try
                {
                    if (null != pngPatch)
                    {
                        // While MenuScreen.phase is non-zero, each image is created unpatched and
                        // the counter is decremented. The palette patch applies only once it
                        // reaches 0.
                        if (0 == MenuScreen.phase)
                        {
                            theImageItself = Sprite.createPatchedImage(baseSrc, pngPatch);
                        }
                        else
                        {
                            theImageItself = Image.createImage(baseSrc, 0, baseSrc.length);
                            --MenuScreen.phase;
                        }
                        if (null == theImageItself)
                        {
                            // patching failed: fall back to the unpatched data
                            theImageItself = Image.createImage(baseSrc, 0, baseSrc.length);
                            System.out.println("startCacheIndex " + intoIndex);
                        }
                    }
                    else
                        theImageItself = Image.createImage(baseSrc, 0, baseSrc.length);
                }
                catch (Exception eio)
                {
                }
                if (multipleImageStore)
                    destImages[intoIndex + frameBeingDecoded] = theImageItself;
                else
                    destImages[intoIndex] = theImageItself;
            }

            // skip the remaining variants
            while (++skip < diffImageCount)
            {
                alterCount = dataInputStream.readByte() & 0xff;

                if (alterCount == 0)
                    alterCount = dataInputStream.readShort();

                dataInputStream.skipBytes(alterCount * 3);
            }
        }

        // The byte cast keeps only bits 0 to 7. The stored value is therefore the variant count,
        // which must stay below 128 to keep clear of the bit-7 flag set next.
        destImageSlotFlags[intoIndex] = (byte)(flagsToSet | diffImageCount);
        destImageSlotFlags[intoIndex] |= (flags & 4) != 0 ? 128 : 0;
    }
/**
 * Loads the frame table and allocates the image and sprite caches.
 */
    public static final void loadAll()
    {

        DataInputStream dis = null;

        try
        {
            Class ourClass = ownerInstance.getClass();

            dis = new java.io.DataInputStream(ourClass.getResourceAsStream("/fr"));
            final int initialImagesCount = dis.readByte() & 0xff;

            // The cache must be allocated before the frame table is read, because reading it marks
            // used images.
            allocateCache(initialImagesCount);
            loadFrameTable(dis);
            dis.close();
            dis = null;

            // allocate a limit of sprite prototypes...
            dis = new DataInputStream(new SpriteStream(-1));
            // The first short of sprite stream -1 holds the number of sprite prototypes.
            short spriteCount = dis.readShort();

            allocateSprites(spriteCount);
        }
        catch (Exception e)
        {
        }
        finally
        {
            // If the resource failed to open, dis is null here and the exception from close is
            // swallowed.
            try
            {
                dis.close();
            }
            catch (Exception e)
            {
            }
        }
    }

/**
 * Actually creates a copy of the cached image and returns it
 * @param spriteIndex: is is the index of the cached by which the instance will be created
 * @param startAnimation: sequence to start with, or negative for none
 */
    public static final Sprite createInstance(int spriteIndex, int startAnimation)
    {
        // just a copy of the cache item
        Sprite temp;
        // Loading runs first, so cache[spriteIndex] is filled before the copy reads it.
        loadNow(spriteIndex);
        temp = new Sprite(cache[spriteIndex]);
        temp.cacheIndex = spriteIndex;

        temp.start();
        temp.animating = true;

        if (startAnimation >= 0)
            temp.setSequence(startAnimation);
        // update to update position & compute speeds for first frame on the sequence
        temp.advanceFrame();
        return temp;
    }


/**
* Sets the origin of the item prior to be drawn.
 */
    public final void setAnchor(int x, int y)
    {
        // The byte cast wraps values outside -128..127. Example: 200 becomes -56.
        this.anchorOffsetX = (byte)x;
        this.anchorOffsetY = (byte)y;
    }

    public final boolean isSequenceDone()
    {
        // The match must be exact: frameStep is a byte that grows once per update and wraps after
        // 127.
        if (sequenceIndex < 0 || frameStep == countSequenceFrames(sequenceIndex))
            return true;
        return false;
    }

    public final void playSequence(int sequence, boolean resumeOnLoad)
    {
        this.resumeOnLoad = resumeOnLoad;
        setSequence(sequence);
        this.hasPending = false;
    }

    public final void queueSequence(int sequence, boolean reverse)
    {
        this.pendingSequence = sequence;
        this.pendingReverse = reverse;
        this.hasPending = true;
    }

/**
 * Overwrites the PNG palette with newData, fixes the chunk CRC and creates the image.
 */

    public static final Image createPatchedImage(byte[] src, byte[] newData)
    {
        try
        {
            int i, l;
            final int limit = src.length;

            int startData = 0;

            // find the end of the PLTE tag
            for (i = 16; i < limit; ++i)
            {
                // The match is the "PLTE" chunk type, and startData points at the first palette
                // byte. If no match is found, startData stays 0, the index below is negative, and
                // the method returns null through the catch.
                if (src[i - 3] == 'P' && src[i - 2] == 'L' && src[i - 1] == 'T'
                        && src[i - 0] == 'E')
                {
                    startData = i + 1;
                    break;
                }
            }

            // chunk length (low two bytes)
            l = 0xff & src[startData - 6];
            l <<= 8;
            l |= 0xff & src[startData - 5];

            // The palette bytes are overwritten in src itself, never past the chunk length.
            System.arraycopy(newData, 0, src, startData, Math.min(l, newData.length));

            // The PNG chunk CRC covers the type and the data but not the length. crc32 returns the
            // register before the final inversion, so it is inverted here.
            int crc = ~(crc32(src, startData - 4, l + 4));

            src[startData + l] = (byte)(crc >> 24);
            src[startData + l + 1] = (byte)(crc >> 16);
            src[startData + l + 2] = (byte)(crc >> 8);
            src[startData + l + 3] = (byte)crc;

            return Image.createImage(src, 0, src.length);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    // CRC-32 table, built on first use
    private static int[] crcTable = null;

    private static int crc32(byte[] data, int offset, int len)
    {
        int i = 0, x;
        if (crcTable == null)
        {
            crcTable = new int[256];
            int c = 0;
            for (i = 0; i < 256; i++)
            {
                c = i;
                for (x = 8; x > 0; x--)
                    if ((c & 1) == 1)
                        c = (c >>> 1) ^ 0xedb88320;
                    else
                        c >>>= 1;
                crcTable[i] = c;
            }
        }
        i = offset;
        int crc = 0xFFffFFff;
        while (len-- != 0)
        {
            // The & 0xFF after the xor cancels the sign extension of negative bytes.
            crc = crcTable[(crc ^ data[i++]) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }

/**
 * Sets the bytes written over the palette when images are patched.
 */
    public static final void setPatch(byte[] bytesInto)
    {
        pngPatch = bytesInto;
    }

    private static byte[] pngPatch;

    /**
     * This instance is used only for getClass, to reach the resources.
     */
    private static Sprite ownerInstance = new Sprite();
}
