import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder art in the formats the game reads: the sprite frame table (/fr),
 * the sprite banks (/spr_, /spr_0), the sprite images (/s0, /s1 ...), the menu images (/menu.bin),
 * the logo, the MIDlet icon and placeholder music bytes. Every picture is made of flat-colour pieces.
 * Usage: java tools/GenerateResources.java OUTPUT_DIR
 */
public class GenerateResources
{
    /**
     * Banks that defineBanks leaves empty still get one blank frame, so spr_ always holds 23
     * offsets.
     */
    static final int BANKS = 23;
    static final int MAX = 127; // piece offsets are read as signed bytes

    // one flat-colour image per colour; a frame-table entry crops it to a piece's size
    static final Map<Integer, Integer> imageOfColour = new LinkedHashMap<>();
    static final Map<String, Integer> entryOf = new LinkedHashMap<>();
    static final List<int[]> entries = new ArrayList<>(); // w, h, image
    static final List<List<int[][]>> bankFrames = new ArrayList<>();
    static final List<int[]> bankSequences = new ArrayList<>();
    static final Map<String, int[]> animations = new LinkedHashMap<>(); // "bank:sequence" -> frame a step

    public static void main(String[] args) throws IOException
    {
        File out = new File(args.length > 0 ? args[0] : "target/generated-resources");
        out.mkdirs();
        // Every bank slot must exist before defineBanks, because bank() reads and replaces slots
        // by index.
        for (int i = 0; i < BANKS; i++)
        {
            bankFrames.add(new ArrayList<>());
            bankSequences.add(new int[0]);
        }
        defineBanks();
        writeSprites(out);
        writeMenu(out);
        write(new File(out, "corbis_logo.png"), png(120, 48, 0x1848BB));
        write(new File(out, "icon.png"), png(16, 16, 0xFF9C00));
        write(new File(out, "music.ott"), "placeholder tune".getBytes("US-ASCII"));
    }

    // ---------------------------------------------------------------- sprite banks

    static int[] piece(int x, int y, int w, int h, int colour)
    {
        return new int[] { x, y, w, h, colour };
    }

    static int[][] frame(int[]... pieces)
    {
        return pieces;
    }

    static int[][] box(int x, int y, int w, int h, int colour)
    {
        return frame(piece(x, y, w, h, colour));
    }

    static int[][] outline(int x, int y, int w, int h, int t, int colour)
    {
        // Top and bottom strips take the full width and the sides fit between them, so no corner
        // is drawn twice. outline(0, 0, 14, 14, 2) gives 14x2 strips at y 0 and 12 and 2x10 sides
        // at y 2.
        return frame(piece(x, y, w, t, colour), piece(x, y + h - t, w, t, colour),
                piece(x, y + t, t, h - 2 * t, colour), piece(x + w - t, y + t, t, h - 2 * t, colour));
    }

    // sequence i shows frame map[i]
    static void bank(int index, int[] map, int[][]... frames)
    {
        // Frames are appended but the map is replaced. Every map value must index a frame of this
        // bank, and a second call for one bank would stack frames.
        for (int[][] f : frames)
        {
            bankFrames.get(index).add(f);
        }
        bankSequences.set(index, map);
    }

    static int[] identity(int n)
    {
        int[] map = new int[n];
        for (int i = 0; i < n; i++)
        {
            map[i] = i;
        }
        return map;
    }

    // neighbouring indices get far-apart hues, odd ones a darker shade
    static int hue(int i, int n)
    {
        // Stepping by 7 visits every hue when n shares no factor with 7, as for 12, 13 and 20.
        // With n = 12, i = 0, 1, 2 give hues 0, 7/12 and 2/12. The mask drops the alpha byte that
        // HSBtoRGB sets.
        return Color.HSBtoRGB(i * 7 % n / (float)n, 0.8f, 0 == i % 2 ? 1.0f : 0.6f) & 0xFFFFFF;
    }

    static void defineBanks()
    {
        // 0 title: normal and demo
        bank(0, new int[] { 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1 },
                box(-60, 0, 120, 28, 0xFF9C00), box(-60, 0, 120, 28, 0xC04040));
        // 1 menu frame: the origin is its centre
        bank(1, new int[] { 0, 0 }, box(-57, -89, 107, 86, 0x102040));
        // 2 score bar, growing upwards
        int[][][] bars = new int[40][][];
        for (int i = 0; i < 40; i++)
        {
            // Heights run from 1 to 70: i = 0 gives 0, which is raised to 1; i = 20 gives 35; i =
            // 39 gives 70. The bar's foot stays at y 10.
            int h = Math.max(1, i * 70 / 39);
            bars[i] = box(0, 10 - h, 8, h, 0xFFCC00);
        }
        bank(2, identity(40), bars);
        // 3 score icon: ten levels and none
        int[][][] icons = new int[11][][];
        for (int i = 0; i < 10; i++)
        {
            icons[i] = box(0, 0, 10, 10, hue(i, 12));
        }
        icons[10] = box(0, 0, 10, 10, 0x808080);
        bank(3, identity(11), icons);
        // 4 medal: gold, silver, bronze
        bank(4, identity(3), box(0, 0, 10, 10, 0xFFD700), box(0, 0, 10, 10, 0xC0C0C0), box(0, 0, 10, 10, 0xCD7F32));
        // 5 result panel: the origin is its centre
        bank(5, new int[] { 0 }, box(-63, -85, 105, 127, 0x102040));
        // 6 option toggle: volume 0-5, on, off
        int[][][] volumes = new int[8][][];
        for (int v = 0; v < 6; v++)
        {
            volumes[v] = box(0, 0, 2 + 4 * v, 8, 0 == v ? 0x808080 : 0x40C040);
        }
        volumes[6] = box(0, 0, 8, 8, 0x40C040);
        volumes[7] = box(0, 0, 8, 8, 0xC04040);
        bank(6, new int[] { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 5, 0, 6, 7 }, volumes);
        // 7 soft-key icons
        int[][][] keys = new int[12][][];
        for (int i = 0; i < 12; i++)
        {
            keys[i] = box(0, 0, 16, 10, hue(i, 12));
        }
        bank(7, identity(12), keys);
        // 8 effects: 10 and 11 the avatars, 12 the avatar marker, 13 a date-pad key, 14 its cursor
        int[][][] effects = new int[15][][];
        for (int i = 0; i < 10; i++)
        {
            effects[i] = box(0, 0, 4, 4, 0xFFFFFF);
        }
        effects[10] = box(0, 0, 16, 16, 0x4080FF);
        effects[11] = box(0, 0, 16, 16, 0xFF60A0);
        // A 2-px ring starting at -2 frames the 16-px avatar exactly: 16 + 2 * 2 = 20.
        effects[12] = outline(-2, -2, 20, 20, 2, 0xFFCC00);
        effects[13] = box(0, 0, 14, 14, 0x405080);
        effects[14] = outline(0, 0, 14, 14, 2, 0xFF6600);
        bank(8, identity(15), effects);
        // 9 the pass/fail face: 0 pleased ... 3 shocked
        bank(9, identity(4), box(-10, -10, 20, 20, 0x40C040), box(-10, -10, 20, 20, 0x90C040),
                box(-10, -10, 20, 20, 0xC09040), box(-10, -10, 20, 20, 0xE03030));
        // 10 cube as the game lays cubes out (10 px across and 5 down a step, 12 up a layer): a 20x10 top
        // rhombus over two 12-px sides, one column at a time, with a darker edge so that neighbouring cubes part
        List<int[]> cubePieces = new ArrayList<>();
        for (int x = 0; x < 20; x++)
        {
            // h rises by one every two columns, reaching 5 at x 9 and 10, and is 0 only at x 0 and
            // 19. At x = 9 the dark column covers y 0-22, the top face y 1-9 and the side y 11-21.
            // That leaves dark rows at 0, 10 and 22 as edges. At x 0 and 19 only the dark column
            // shows.
            int h = (Math.min(x, 19 - x) + 1) / 2;
            cubePieces.add(piece(x, 5 - h, 1, 13 + 2 * h, 0x202030));
            if (0 < h)
            {
                cubePieces.add(piece(x, 6 - h, 1, 2 * h - 1, 0xE0E0F0));
                // Columns left of the middle get the lighter side.
                cubePieces.add(piece(x, 6 + h, 1, 11, x < 10 ? 0x9090B0 : 0x505070));
            }
        }
        int[][] cube = cubePieces.toArray(new int[0][]);
        bank(10, new int[] { 0, 0 }, cube);
        // 11 orbit: two centres and eleven items
        int[][][] orbit = new int[13][][];
        orbit[0] = box(0, 0, 20, 20, 0xFFCC00);
        orbit[1] = box(0, 0, 20, 20, 0xFF8000);
        for (int i = 2; i < 13; i++)
        {
            orbit[i] = box(0, 0, 8, 8, hue(i, 13));
        }
        bank(11, identity(13), orbit);
        // 12 runner: the house and three kinds of item
        bank(12, identity(4), box(0, 0, 40, 40, 0x806040), box(0, 0, 10, 10, 0xFF4040),
                box(0, 0, 10, 10, 0x40FF40), box(0, 0, 10, 10, 0x4040FF));
        // 13 arrow: neutral, up, down, left, right
        bank(13, identity(5), box(-6, -6, 12, 12, 0x808080),
                frame(piece(-15, -15, 30, 6, 0x40C0FF), piece(-3, -9, 6, 24, 0x40C0FF)),
                frame(piece(-15, 9, 30, 6, 0xFF8040), piece(-3, -15, 6, 24, 0xFF8040)),
                frame(piece(-15, -15, 6, 30, 0x40FF80), piece(-9, -3, 24, 6, 0x40FF80)),
                frame(piece(9, -15, 6, 30, 0xFF40FF), piece(-15, -3, 24, 6, 0xFF40FF)));
        // 14 prompt: 1 the number box, 17 and 18 the message banners
        int[] prompts = new int[19];
        // Unlisted sequences map to 0 and show the grey 4x4 frame.
        prompts[1] = 1;
        prompts[17] = 2;
        prompts[18] = 3;
        bank(14, prompts, box(0, 0, 4, 4, 0x808080), box(0, 0, 30, 16, 0x6070A0),
                box(-40, -6, 80, 12, 0x305080), box(-40, -6, 80, 12, 0x508030));
        // 15 number cell: 2 cell, 7 picked, 16 answer slot, 29 cursor, 44 used, 56 track, 59 target
        int[] cells = new int[60];
        // Every sequence not set here, cell 2 among them, shows frame 0.
        cells[7] = 1;
        cells[16] = 2;
        cells[29] = 3;
        cells[44] = 4;
        cells[56] = 5;
        cells[59] = 6;
        bank(15, cells, box(0, 0, 18, 11, 0x304070), box(0, 0, 18, 11, 0xFFCC00), box(0, 0, 14, 11, 0x406040),
                frame(piece(0, 0, 18, 11, 0xFFFFFF), piece(1, 1, 16, 9, 0x101830)), box(0, 0, 18, 11, 0x202020), box(0, 0, 16, 2, 0x8080A0),
                box(0, 0, 18, 11, 0x804080));
        // 16 ladder: arrows, selector, carrier, wall, rung, rung ends
        bank(16, identity(8), box(0, 0, 8, 8, 0x40C0FF), box(0, 0, 8, 8, 0x40C0FF), box(0, 0, 10, 8, 0xFFCC00),
                box(0, 0, 12, 12, 0xFF4040), box(0, 0, 2, 8, 0xC0C0C0), box(0, 0, 8, 2, 0xC0C0C0),
                box(0, 0, 2, 2, 0xC0C0C0), box(0, 0, 2, 2, 0xC0C0C0));
        // 17 cup: 0 cup, 1 cup after the answer, 2 marker, 4 the ball shown then covered, 5 the ball's cup at the end
        animations.put("17:4", new int[] { 3, 3, 3, 3, 3, 0 });
        // The animation overrides map[4]: sequence 4 plays frame 3 for five one-tick steps, then
        // frame 0.
        bank(17, new int[] { 0, 1, 2, 0, 3, 4 }, box(0, 0, 14, 16, 0xC08040), box(0, 0, 14, 16, 0xA07050),
                box(0, 18, 14, 3, 0xFFCC00), box(0, 0, 14, 16, 0xFFFFFF), box(0, 0, 14, 16, 0xFF4040));
        // 18 card: 0 back, 1 cursor, 2 pick, 3 matched, 5-24 faces
        int[][][] cards = new int[25][][];
        cards[0] = box(0, 0, 18, 18, 0x405080);
        cards[1] = outline(-1, -1, 20, 20, 2, 0xFF6600);
        cards[2] = outline(0, 0, 18, 18, 1, 0xFFFFFF);
        cards[3] = box(0, 0, 5, 5, 0x40FF40);
        cards[4] = box(0, 0, 1, 1, 0x405080);
        for (int i = 0; i < 20; i++)
        {
            cards[5 + i] = box(4, 4, 10, 10, hue(i, 20));
        }
        bank(18, identity(25), cards);
        // 20 path cell: 0 free path cell, 1-4 walked, 5 cursor, 6 empty
        bank(20, identity(7), box(0, 0, 11, 11, 0x80A0FF), box(0, 0, 11, 11, 0xFFCC00), box(0, 0, 11, 11, 0xFFB000),
                box(0, 0, 11, 11, 0xFF9000), box(0, 0, 11, 11, 0xFF7000), outline(0, 0, 11, 11, 2, 0xFF2020),
                box(0, 0, 11, 11, 0x303850));
        // 22 splash
        bank(22, new int[] { 0 }, box(-40, -20, 80, 40, 0xFFFFFF));
        // unused banks hold one blank frame
        for (int i = 0; i < BANKS; i++)
        {
            // Banks 19 and 21 are left empty above and get their blank frame here.
            if (bankFrames.get(i).isEmpty())
            {
                bank(i, new int[] { 0 }, box(0, 0, 1, 1, 0x000000));
            }
        }
    }

    static int entry(int w, int h, int colour)
    {
        // Image numbers follow the first use of each colour and name the files s0, s1 and so on.
        // Equal (w, h, image) triples share one table entry.
        Integer image = imageOfColour.get(colour);
        if (image == null)
        {
            image = imageOfColour.size();
            imageOfColour.put(colour, image);
        }
        String key = w + "," + h + "," + image;
        Integer index = entryOf.get(key);
        if (index == null)
        {
            index = entries.size();
            entryOf.put(key, index);
            entries.add(new int[] { w, h, image });
        }
        return index;
    }

    static void writeSprites(File out) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        int[] offsets = new int[BANKS];
        d.writeShort(BANKS);
        for (int b = 0; b < BANKS; b++)
        {
            // Offsets count bytes from the start of spr_0, the bank count included. They go to
            // spr_ once all banks are written.
            offsets[b] = d.size();
            d.writeShort(0);
            d.writeShort(0);
            d.writeLong(0L);
            List<int[][]> frames = bankFrames.get(b);
            d.writeShort(frames.size());
            for (int[][] f : frames)
            {
                // Starting from the extremes of a signed byte lets the first piece set the box.
                // outline(-2, -2, 20, 20, 2) yields -2, -2, 18, 18. A frame without pieces would
                // write the start values unchanged.
                int left = 127, top = 127, right = -128, bottom = -128;
                for (int[] p : f)
                {
                    left = Math.min(left, p[0]);
                    top = Math.min(top, p[1]);
                    right = Math.max(right, p[0] + p[2]);
                    bottom = Math.max(bottom, p[1] + p[3]);
                }
                d.writeShort(f.length);
                d.writeByte(0);
                // writeByte keeps only the low 8 bits, so edges and offsets outside -128..127
                // wrap; see MAX.
                d.writeByte(left);
                d.writeByte(top);
                d.writeByte(right);
                d.writeByte(bottom);
                for (int[] p : f)
                {
                    d.writeByte(p[0]);
                    d.writeByte(p[1]);
                    d.writeShort(entry(p[2], p[3], p[4]));
                }
            }
            int[] map = bankSequences.get(b);
            d.writeShort(map.length);
            for (int s = 0; s < map.length; s++)
            {
                // Without an animation, a sequence is one step showing map[s].
                int[] steps = animations.getOrDefault(b + ":" + s, new int[] { map[s] });
                d.writeShort(steps.length);
                d.writeByte(4); // steps of (ticks, frame)
                d.writeByte(0); // loop forever
                d.writeByte(0);
                for (int frameIndex : steps)
                {
                    d.writeShort(1);
                    d.writeShort(frameIndex);
                }
            }
        }
        d.flush();
        write(new File(out, "spr_0"), data.toByteArray());

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream x = new DataOutputStream(index);
        x.writeInt(1 << 24);
        for (int offset : offsets)
        {
            x.writeInt(offset);
        }
        write(new File(out, "spr_"), index.toByteArray());

        // frame table: one group a frame-table entry, each cropping its colour's image
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeByte(imageOfColour.size());
        t.writeShort(entries.size());
        t.writeShort(entries.size());
        for (int[] e : entries)
        {
            // Each entry is one piece that crops its colour's image from (0, 0) to w x h.
            t.writeShort(1);
            t.writeByte(e[2]);
            t.writeByte(0);
            t.writeByte(0);
            t.writeByte(e[0]);
            t.writeByte(e[1]);
        }
        write(new File(out, "fr"), table.toByteArray());

        for (Map.Entry<Integer, Integer> e : imageOfColour.entrySet())
        {
            // A MAX-square image covers any piece up to 127 wide and high.
            byte[] png = png(MAX, MAX, e.getKey());
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(image);
            s.writeByte(0);
            // writeShort keeps 16 bits of the length; a flat-colour 127-px PNG compresses far
            // below that.
            s.writeShort(png.length);
            s.write(png);
            write(new File(out, "s" + e.getValue()), image.toByteArray());
        }
    }

    // ---------------------------------------------------------------- menu images

    static void writeMenu(File out) throws IOException
    {
        int border = 0x6080C0;
        int inside = 0x183058;
        // A row's position in this table is the image's index in menu.bin, so inserting a row
        // shifts every later image.
        int[][] sizes = {
            { 104, 5, 0x6080C0 },                                   // 0 progress bar
            { 3, 14, 0xE0E0E0 }, { 3, 14, 0xE0E0E0 }, { 3, 14, 0xE0E0E0 }, // 1-3 text field
            { 3, 12, 0xFFE080 }, { 3, 12, 0xFFE080 }, { 3, 12, 0xFFE080 }, // 4-6 highlight
            { 3, 3, border }, { 3, 3, border }, { 3, 3, border },          // 7-9 corners and edges
            { 3, 3, border }, { 3, 3, inside }, { 3, 3, border },          // 10-12
            { 3, 3, border }, { 3, 3, border }, { 3, 3, border },          // 13-15
            { 4, 6, 0xFFCC00 },                                     // 16 scroll arrow
            { 40, 40, 0x305080 },                                   // 17 countdown back
            { 7, 9, 0xFFE080 },                                     // 18 letter cursor
            { 3, 3, 0xFFCC00 },                                     // 19 bullet and graph point
            { 1, 1, 0x000000 },                                     // 20 unused
            { 3, 6, 0xFFCC00 },                                     // 21 scroll marker
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // menu.bin is a count, then each PNG preceded by its length, both as ints.
        d.writeInt(sizes.length);
        for (int[] s : sizes)
        {
            byte[] png = png(s[0], s[1], s[2]);
            d.writeInt(png.length);
            d.write(png);
        }
        write(new File(out, "menu.bin"), bytes.toByteArray());
    }

    // ---------------------------------------------------------------- files

    static byte[] png(int w, int h, int colour) throws IOException
    {
        // TYPE_INT_RGB ignores the high byte of the colour, so no alpha is stored.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException
    {
        // An existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(bytes);
        }
    }
}
