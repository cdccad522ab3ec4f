import javax.microedition.lcdui.Graphics;

// inherits from GameBase, which provides common functionality 
// for screen games.
public final class NumberEntryScreen extends GameBase
{

    // block grid, true where a block stands
    public boolean[][][] cells;

    // data members
    private Sprite[]            blockSprites = null;
    private int[][]             offsets;
    private int                 digitTimer;

    // initialization
    public final void init
    ( 
        GameScreen screen,
        BitmapFont form, 
        BitmapFont forms, 
        SoundPlayer sound,
        int width,
        int height
    )
    {

        super.init
        ( 
            screen, 
            form, 
            forms, 
            sound, 
            width, 
            height 
        );

        setLimits( 10, 10 );
        setTimeBounds
        ( 
            550, 
            2500
        );

        // small block cube blocks
        blockSprites = new Sprite[ 51 ];

        // prepare all the graphic structures
        for ( int i = 0; i < blockSprites.length; i++ )
        {
            Sprite sprite = Sprite.createInstance
            ( 
                10, 
                0
            );

            blockSprites[ i ] = sprite;
        }

        // Slot 50 is replaced by the number entry field, so slots 0 to 49 are the block cubes and
        // at most 50 blocks can stand.
        blockSprites[ 50 ] = screen.createSprite
        ( 
            14, 
            1
        );

        // Row 0 holds each block's fall speed and row 1 its vertical offset from the resting
        // position.
        offsets = new int[ 2 ][ 51 ];

        setState( STATE_NEW_ROUND );
    }

    // methods 
    // overridable interface implementations
    public final boolean update()
    {
        // check the current state
        switch ( state )
        {
        case STATE_NEW_ROUND:
            // pass control to play and subject game to that state
            setState( STATE_TYPING );
            break;

        case STATE_TYPING:
            // set the host's input limits
            host.setSoftKeys( -1, 262143 );

            // clear the entry
            if ( consumeKeys( 262144 ) )
            {
                // -1 marks an empty entry; no digits are drawn for it.
                answer = -1;
                break;
            }

            int choice = host.getPressedDigit();

            if ( 0 <= choice )
            {
                // start a new number if nothing was entered yet
                if ( -1 == answer )
                    answer = 0;

                // shift the previous digit
                if ( 0 < answer )
                    answer *= 10;

                answer += choice;

                // check if the correct answer has been chosen
                if ( isAnswerCorrect() )
                    setState( STATE_RIGHT );

                else
                {
                    // give the player a short time to enter a second digit
                    digitTimer = 15;
                    // A wrong single digit is not final, because the target may have two digits;
                    // the second must arrive within the wait below.
                    setState( STATE_SECOND_DIGIT );
                }
            }
            break;

        case STATE_SECOND_DIGIT:
            // waiting for a second digit

            // set the host's input limits
            host.setSoftKeys( 262149, 262143 );

            // Clearing here discards the first digit and returns to typing, which restarts the
            // entry field animation.
            if ( consumeKeys( 262144 ) )
            {
                answer = -1;
                setState( STATE_TYPING );
                break;
            }

            // check if there's still any time remaining
            if ( digitTimer-- < 0 )
            {
                // digitTimer counts from 15 down to -1 before this fires, so the player gets 16
                // updates to press a second digit. A digit pressed on the 17th update is not read.
                setState( STATE_WRONG );
                break;
            }

            // read the entered digit
            int number = host.getPressedDigit();

            if ( 0 <= number )
            {
                // update the new answer
                if ( 0 < answer )
                    answer *= 10;

                // An answer of 0 is not shifted, so a leading 0 followed by 5 reads as 5, not 50.
                answer += number;

                // check the answer
                if ( isAnswerCorrect() )
                    setState( STATE_RIGHT );

                else
                    setState( STATE_WRONG );

                // reset the host's input limits
                host.setSoftKeys( -1, 262143 );
            }

            break;

        // Result states hold for 22 updates: setState zeroes timer and the check first passes when
        // timer was 21. The round is scored by step before isFinished chooses between ending and a
        // new round.
        case STATE_WRONG:
        case STATE_RIGHT:
            // handle transitional states
            if ( 20 < timer++ )
            {
                // finalize the level based on the current state 
                // and resets display
                step( STATE_RIGHT == state );

                if ( isFinished() )
                // handle the ending of the game
                    setState( STATE_FINISHED );

                else
                // play the next level
                    setState( STATE_NEW_ROUND );
            }

            break;

        case STATE_FINISHED:
        // free game resources
            return false;
        }

        return true;
    }

    public final void paint( Graphics g )
    {
        switch ( state )
        {
        case STATE_RIGHT:
        case STATE_WRONG:
            // paint all elements of the level depending on the 
            // current state and paint the score field
            drawGrid( g );
            // draw number entry field
            drawEntry( g );

            // paint all reaction characters in accordance with the 
            // user's answer

            if ( STATE_RIGHT == state )
            {
                // Both branches draw the same face slot. The expression shown depends on the
                // sequence setState started for STATE_RIGHT or STATE_WRONG.
                faces[ FEEDBACK_MAIN ].update();
                faces[ FEEDBACK_MAIN ].draw( g, ( width >> 1 ) + 20, y - 16 );
            }

            else 
            // paint the sad character
            {
                faces[ FEEDBACK_MAIN ].update();
                faces[ FEEDBACK_MAIN ].draw( g, ( width >> 1 ) + 20, y - 16 );
            }

            break;

        case STATE_TYPING:
        case STATE_SECOND_DIGIT:
            // paint all elements of the level
            drawGrid( g );
            drawEntry( g );
            break;

        case STATE_NEW_ROUND:
            // paint all elements
            drawGrid( g );
            break;

        case STATE_FINISHED:
            drawGrid( g );
            break;

        }
    }

    // draw number entry field
    private void drawEntry( Graphics g )
    {
        // draw the number field
        blockSprites[ 50 ].update();
        blockSprites[ 50 ].draw
        ( 
            g, 
            ( ( width - spriteWidth( blockSprites[ 50 ] ) ) >> 1 ) - 20, 
            y - 6 - spriteHeight( blockSprites[ 50 ] )
        );

        // Digits appear only once the entry field's non-looping sequence has ended, so a digit
        // typed while it still runs stays hidden until then.
        if ( ( true == blockSprites[ 50 ].isSequenceDone() )
            && ( 0 <= answer ) )
        {
            drawMode = 0;
            imageSet = 0;

            drawDigits
            ( 
                g, 
                answer, 
                ( ( ( width - spriteWidth( blockSprites[ 50 ] ) ) >> 1 ) - 20 ) + 13, 
                y - spriteHeight( blockSprites[ 50 ] ) - 2
            );
        }
    }

    /**
     * The parameter shadows the field. Inside the switch, this.state still holds the previous
     * state, and the new value is stored only after the entry actions run.
     */
    public final void setState( int state )
    {
        switch ( state )
        {
        case STATE_NEW_ROUND:
            clearKeys();

            resetTimer();

            loadLevel( level );

            break;

        case STATE_TYPING:
            // play the entry field's animation
            blockSprites[ 50 ].playSequence
            ( 
                1, false 
            );

            break;

        case STATE_RIGHT:
            // reset timer
            timer = 0;

            faces[ FEEDBACK_MAIN ].playSequence
            ( 
                SMILE_HAPPY,
                false
            );

            break;

        case STATE_WRONG:
            host.vibrate();

            // reset timer
            timer = 0;

            faces[ FEEDBACK_MAIN ].playSequence
            ( 
                SMILE_SHOCKED, 
                false
            );

            break;

        case STATE_FINISHED:
            // release nodes when setState is finishing
            stampEnd();

            break;
        }

        // store current state
        this.state = state;
    }

    private void loadLevel( int level )
    {
        // lastIndex is both the number of blocks left standing and the expected answer, drawn
        // between level entries 3 and 4.
        lastIndex = randomBetween
        ( 
            LevelData.cubeLevels[ level ][ 3 ], 
            LevelData.cubeLevels[ level ][ 4 ]
        );

        // Level entry 1 is passed as columns and entry 0 as rows; the first index of the result is
        // the vertical layer in drawGrid.
        cells = generateGrid
        ( 
            LevelData.cubeLevels[ level ][ 1 ], 
            LevelData.cubeLevels[ level ][ 0 ], 
            LevelData.cubeLevels[ level ][ 2 ],
            lastIndex
        );

        answer = -1;

        // intialze the visual appearance of the slots
        for ( int i = 0; i < lastIndex; i++ )
        {

            // start the block's first animation
            blockSprites[ i ].playSequence
            ( 
                0, 
                true
            );

            // let the block drop in from above the screen
            offsets[ 0 ][ i ] = 0;
            // Each block starts between height and height+60 pixels above its resting place with
            // zero speed, so the blocks land at different times.
            offsets[ 1 ][ i ] = -randomBetween( height, height + 60 );
        }
    }

    private void drawGrid( Graphics g )
    {
        int Ex_top = y - 22 - 12;
        int index = 0;

        for ( int image = 0; image < cells.length; image++ )
        {
            for ( int row = cells[ image ].length - 1; 0 <= row; row-- )
            {
                for ( int col = cells[ image ][ row ].length - 1; 0 <= col; col-- )
                {
                    if ( false == cells[ image ][ row ][ col ] )
                        continue;

                    // animate the block sprite
                    blockSprites[ index ].update();

                    // use gravity to let the blocks fall into place
                    if ( offsets[ 1 ][ index ] < 0 )
                    {
                        offsets[ 0 ][ index ]++;
                        // Speed grows by one each frame and the offset rises by speed times 49/5
                        // in integer steps: 9, 19, 29, 39 pixels. A block starting 300 pixels up
                        // lands on the 8th frame. Falling only advances when the grid is painted.
                        offsets[ 1 ][ index ] += ( offsets[ 0 ][ index ] * 49 ) / 5;

                        // On landing the offset is clamped to zero so the block rests exactly in
                        // place, and the sprite switches to looping sequence 1.
                        if ( 0 <= offsets[ 1 ][ index ] )
                        {
                            offsets[ 1 ][ index ] = 0;

                            blockSprites[ index ].playSequence
                            ( 
                                1, 
                                true
                            );
                        }
                    }

                    // display animation
                    int drawX = -10 + ( width >> 1 ) + ( -row * 10 ) + ( col * 10 );
                    // Each column step moves a block 10 right and 5 up, each row step 10 left and
                    // 5 up, and each layer 12 up. Rows and columns are walked from the highest
                    // index down, so blocks higher on screen are drawn first and nearer ones cover
                    // them.
                    int drawY = Ex_top - ( ( image * 12 ) + ( row * 5 ) + ( col * 5 ) ) + offsets[ 1 ][ index ];

                    // render the sprite at the correlating position
                    // and increment the drawing image count
                    blockSprites[ index ].draw( g, drawX, drawY );

                    // Sprites are handed out in traversal order of standing blocks. After
                    // generation lastIndex blocks stand, matching the sprites primed in loadLevel.
                    index++;
                }
            }
        }

        // function draws the countdown timer on-screen
        drawTimer( g );
    }

    private boolean isAnswerCorrect()
    {
        // correct if the player can choose the correct answer
        return lastIndex == answer;
    }

    private void drawDigits( Graphics g, int arg, int x, int y )
    {
        // Nothing is drawn while no value has been entered (-1)

        if ( 0 <= arg )
        {
            // one or two digits
            if ( arg < 10 )
                drawDigit( g, arg, x, y, Graphics.TOP | Graphics.LEFT );

            else
            {
                // draw the tens digit left of the ones digit
                drawDigit( g, arg / 10, x - 4 - 3, y, Graphics.TOP | Graphics.LEFT );

                // For two digits the tens go 7 pixels left of x and the ones 1 pixel right. Input
                // never builds more than two digits.
                drawDigit( g, arg % 10, x + 4 - 3, y, Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    // builds a three dimensional stack of blocks and removes random
    // blocks until only lastIndex blocks are left
    private boolean[][][] generateGrid( int columns, int rows, int squares, int freeSlots )
    {
        // The count is taken from the lastIndex field, not from freeSlots, so lastIndex must be
        // set before this call. The level must also leave at least one block to clear, because the
        // sweep loop below stops only when this count reaches exactly zero.
        int freeSquares = ( columns * rows * squares ) - lastIndex;
        boolean[][][] grid;
        // initialize the matrix
        grid = new boolean[ rows ][ columns ][ squares ];

        for ( int row = 0; row < rows; row++ )
        {
            for ( int col = 0; col < columns; col++ )
            {
                for ( int image = 0; image < squares; image++ )
                {
                    grid[ row ][ col ][ image ] = true;
                }
            }
        }

        // make sure that at least one slot is guaranteed to be free
        grid[ 0 ][ 0 ][ 0 ] = false;
        // This corner slot is cleared unconditionally and counts toward the total, so the sweeps
        // remove one block fewer.
        freeSquares--;

        // Each sweep skips columns and slots at random, so several sweeps may be needed. A block
        // is removed only when the slot above, the slot before it and the slot behind it are free,
        // so blocks come off from the top layer down, starting at column and depth index 0.
        while ( 0 != freeSquares )
        {
            for ( int row = 0; row < rows; row++ )
            {
                for ( int col = 0; col < columns; col++ )
                {
                    // randomly skip this column
                    if ( 0 == randomBelow( 2 ) )
                        continue;

                    for ( int image = 0; image < squares; image++ )
                    {
                        // randomly skip this slot
                        if ( 0 == randomBelow( 2 ) )
                            continue;

                        // a block may only be removed if the slot above it is free
                        boolean before
                        = ( ( rows - 1 == row )
                        || ( ( row + 1 < rows ) && !grid[ row + 1 ][ col ][ image ] ) );

                        // and the slot before it in this row is free
                        before
                        = ( before
                        && ( ( 0 == col )
                        || ( ( 0 <= col - 1 ) && !grid[ row ][ col - 1 ][ image ] ) ) );

                        // and the slot before it in depth is free
                        before
                        = ( before
                        && ( ( 0 == image )
                        || ( ( 0 <= image - 1 ) && !grid[ row ][ col ][ image - 1 ] ) ) );

                        // the slot is already free
                        if ( false == grid[ row ][ col ][ image ] )
                            continue;

                        if ( before )
                        {
                            grid[ row ][ col ][ image ] = false;
                            freeSquares--;

                            // check if all free slots have been satisfied
                            if ( 0 == freeSquares )
                                return grid;
                        }
                    }
                }
            }
        }

        return grid;
    }

    /**
     * The cache indices released here are the ones used to create the sprites in init, 10 and 14.
     */
    public final void release()
    {
        blockSprites = null;
        cells = null;
        offsets = null;

        // flush manager caches
        Sprite.releaseCacheIndex
        (
            10
        );

        Sprite.releaseCacheIndex
        (
            14
        );

        Sprite.flushCache();
        System.gc();
    }

    // constants
    private static final int STATE_NEW_ROUND    = 0;
    private static final int STATE_TYPING       = 1;
    private static final int STATE_SECOND_DIGIT = 2;
    private static final int STATE_RIGHT        = 3;
    private static final int STATE_WRONG        = 4;
    private static final int STATE_FINISHED     = 5;
    private static final int FEEDBACK_MAIN      = 0;
    private static final int SMILE_HAPPY        = 0;
    private static final int SMILE_SHOCKED      = 3;

}
