/*
 * Holds what every minigame shares. A subclass calls init, setLimits and setTimeBounds, and
 * implements update and paint. startClock resets the counts and the wall-clock start, step moves
 * the level after each round, and pause and resume take paused spans out of the elapsed time.
 * getScore combines passed rounds with that time. Numbers are drawn through one of two bitmap
 * fonts or, when imageSet is non-zero, pixel by pixel from the built-in glyph table.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Common base of the minigames: levels, rounds, the game clock, the score,
// randomness, the pass/fail face and the number drawing.
public abstract class GameBase
{
	/**
	 * Glyph indexes 0 to 14 address the same characters in this string and in SMALL_GLYPHS.
	 */
	private static final String GLYPHS = "0123456789=-+x:";
	private static final int FACE_BANK = 9;
	// the small set's glyphs, 3x5 pixels to fit its 4-px advance: one octal digit a row, top first
	private static final int[] SMALL_GLYPHS =
	{
		075557, 026227, 071747, 071317, 055711, 074717, 074757, 071122,
		075757, 075717, 007070, 000700, 002720, 005250, 002020
	};

	public GameScreen host;
	public BitmapFont largeFont;
	private BitmapFont smallFont;
	public LevelData data;
	public Sprite[] faces;

	public int width;
	public int height;
	public int y;

	public int state;
	public int timer;
	public int answer;
	public int lastIndex;
	public int level;
	public int imageSet;
	public int drawMode;
	public boolean paused;

	private int levels;
	private int rounds;
	private int played;
	private int passed;
	private int fastBound;
	private int slowBound;
	private Random random = new Random();

	private long startTime;
	private long endTime = -1L;
	private long pauseStart;
	private long pausedTime;

	public void init(GameScreen host, BitmapFont font, BitmapFont small, SoundPlayer sound, int width, int height)
	{
		this.host = host;
		this.largeFont = font;
		this.smallFont = small;
		this.width = width;
		this.height = height;
		this.y = height / 2;
		this.faces = new Sprite[1];
		this.faces[0] = host.createSprite(FACE_BANK, 0);
	}

	public abstract boolean update();

	public abstract void paint(Graphics g);

	public void release()
	{
		this.faces = null;
		Sprite.releaseCacheIndex(FACE_BANK);
		Sprite.flushCache();
	}

	public final void setLimits(int levels, int rounds)
	{
		this.levels = levels;
		this.rounds = rounds;
	}

	// bounds of the whole game's time in tenths of a second: full score up to fast, none from slow
	public final void setTimeBounds(int fast, int slow)
	{
		this.fastBound = fast;
		this.slowBound = slow;
	}

	public final void setSeed(int seed)
	{
		this.random = new Random(seed);
	}

	public final int randomBelow(int n)
	{
		// Gives 0 to n - 1. Java's remainder keeps the sign of nextInt but its magnitude stays
		// below n, so abs cannot overflow; an n of 0 throws ArithmeticException.
		return Math.abs(this.random.nextInt() % n);
	}

	public final int randomBetween(int min, int max)
	{
		// Both ends are inclusive: randomBetween(3, 5) is 3 plus randomBelow(3), so 3, 4 or 5.
		return min + randomBelow(max - min + 1);
	}

	public final void shuffle(int[] values)
	{
		for (int i = values.length - 1; 0 < i; i--)
		{
			int j = randomBelow(i + 1);
			int temp = values[i];
			values[i] = values[j];
			values[j] = temp;
		}
	}

	public final void shuffleRows(int[][] rows, int from, int to)
	{
		// Swaps whole row references within rows[from..to], both ends included.
		for (int i = to; from < i; i--)
		{
			int j = randomBetween(from, i);
			int[] temp = rows[i];
			rows[i] = rows[j];
			rows[j] = temp;
		}
	}

	// starts the game clock and the counts
	public final void startClock()
	{
		this.played = 0;
		this.passed = 0;
		this.pausedTime = 0L;
		this.endTime = -1L;
		this.paused = false;
		this.startTime = System.currentTimeMillis();
	}

	public final boolean isRunning()
	{
		return update();
	}

	public final void pause()
	{
		if (!this.paused)
		{
			this.paused = true;
			this.pauseStart = System.currentTimeMillis();
		}
	}

	public final void resume()
	{
		if (this.paused)
		{
			this.paused = false;
			this.pausedTime += System.currentTimeMillis() - this.pauseStart;
		}
	}

	public final void step(boolean success)
	{
		this.played++;
		if (success)
		{
			this.passed++;
			this.level = Math.min(this.level + 1, this.levels - 1);
		}
		else
		{
			this.level = Math.max(this.level - 1, 0);
		}
	}

	public final boolean isFinished()
	{
		return this.rounds <= this.played;
	}

	public final void stampEnd()
	{
		this.endTime = System.currentTimeMillis();
	}

	public final long getElapsedTime()
	{
		// endTime is -1 while the game runs, so the clock reads the current time; while paused it
		// stops at pauseStart, so a paused game shows no growth.
		long now = this.endTime < 0L ? System.currentTimeMillis() : this.endTime;
		if (this.paused)
		{
			now = this.pauseStart;
		}
		return now - this.startTime - this.pausedTime;
	}

	public final int getScore()
	{
		if (0 == this.rounds)
		{
			return 0;
		}
		// The elapsed time in tenths is clamped to the two bounds, and long arithmetic keeps the
		// products from overflowing; the divisor needs slowBound above fastBound. With bounds 100
		// and 200 and all 10 rounds passed in 15 s: tenths is 150, and 1000 * 10 * 50 / (10 * 100)
		// = 500.
		long tenths = Math.max(this.fastBound, Math.min(this.slowBound, getElapsedTime() / 100L));
		return (int)(1000L * this.passed * (this.slowBound - tenths) / ((long)this.rounds * (this.slowBound - this.fastBound)));
	}

	public final void resetTimer()
	{
		this.timer = 0;
	}

	// the time left for a score: full at the start, empty at the slow bound
	public final void drawTimer(Graphics g)
	{
		// With width 176 and slowBound 2000 after 50 s, left is 1500 and the bar is 176 * 1500 /
		// 2000 = 132 px. Math.max keeps a zero bound from dividing by zero.
		long left = Math.max(0L, this.slowBound - getElapsedTime() / 100L);
		this.host.setHighlightColor(g);
		g.fillRect(0, 0, (int)(this.width * left / Math.max(1, this.slowBound)), 3);
	}

	public final boolean consumeKeys(int mask)
	{
		return this.host.consumeKeys(mask);
	}

	public final void clearKeys()
	{
		this.host.clearKeys();
	}

	public final int spriteWidth(Sprite s)
	{
		return s.getRight() - s.getLeft();
	}

	public final int spriteHeight(Sprite s)
	{
		return s.getBottom() - s.getTop();
	}

	public final void drawDigit(Graphics g, int glyph, int x, int y, int anchor)
	{
		if (0 != this.imageSet)
		{
			// A drawMode past the palette table falls back to palette 0. The three bytes are
			// packed as 0xRRGGBB.
			byte[] rgb = AngleTable.fontPalettes[this.drawMode > AngleTable.fontPalettes.length - 1 ? 0 : this.drawMode];
			g.setColor((rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF);
			for (int bit = 0; bit < 15; bit++)
			{
				// Bit 14 is the top-left pixel and bit 0 the bottom-right. The anchor is ignored
				// on this path, so x, y is the glyph's top-left corner.
				if (0 != (SMALL_GLYPHS[glyph] >> (14 - bit) & 1))
				{
					g.fillRect(x + bit % 3, y + bit / 3, 1, 1);
				}
			}
			return;
		}
		BitmapFont font = selectFont();
		font.drawText(g, GLYPHS.substring(glyph, glyph + 1), x, y, anchor);
	}

	public final void drawNumber(Graphics g, int value, int x, int y, int anchor)
	{
		BitmapFont font = selectFont();
		font.drawText(g, String.valueOf(value), x, y, anchor);
	}

	private BitmapFont selectFont()
	{
		// imageSet 0 picks the large font and any other value the small one; drawMode sets the
		// font page.
		BitmapFont font = 0 == this.imageSet ? this.largeFont : this.smallFont;
		font.setPage(this.drawMode);
		return font;
	}
}
