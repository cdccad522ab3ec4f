/*
 * Runs a sum-finding round: a grid of consecutive numbers is shown with a target total, and the
 * player moves a cursor to select a fixed number of cells whose values must add up to that target.
 * loadLevel builds the grid and the target from a LevelData row, handleInput moves the cursor and
 * records picks, and drawBoard draws the grid, the row of chosen values and the target. The target
 * is kept in lastIndex and the running total in answer. The pass and fail phases show a face
 * briefly, then step receives the result and either a new round starts or the scene finishes.
 */
import javax.microedition.lcdui.Graphics;

public final class SequenceScene extends GameBase
{
	/**
	 * Grid values in ascending order, one per cell, read row by row with LevelData.counts[level]
	 * columns.
	 */
	private int[] values;

	/**
	 * Marks cells already picked so they cannot be chosen twice.
	 */
	private boolean[] revealed;
	private int answerIndex;
	/**
	 * Values picked so far, with -1 in empty slots; its length is the number of picks a round
	 * takes.
	 */
	private int[] picks;
	private int cursorX;
	private int cursorY;
	private Sprite[] sprites; // [34]

	public final void init(GameScreen host, BitmapFont font, BitmapFont small, SoundPlayer sound, int width, int height) {
		super.init(host, font, small, sound, width, height);
		setLimits(8, 8);
		setTimeBounds(580, 2400);

		// Allocate sprites [sprites]
		sprites = new Sprite[34]; // 25 cells, 6 answer slots, target, strip and cursor
		// Cells are indexed by grid position and slots by 25 plus the pick number, so a level can
		// hold at most 25 values and 6 picks.
		for (int k = 0; k < sprites.length; k++) {
			// Type 15 frame 2 (Cell)
			Sprite obj = host.createSprite(15, 2);
			sprites[k] = obj;
		}

		// The track strip
		sprites[32].playSequence(56, false);
		sprites[32].advanceFrame();

		// The number cursor
		sprites[33].playSequence(29, true);
		sprites[33].advanceFrame();

		setPhase(0);
	}

	public final boolean update() {
		switch (state) {

			case 0: // Start
				// setPhase(0) has already loaded the level, so the start phase lasts one frame;
				// phase 1 has no setup of its own.
				setPhase(1);
				break;

			case 1: // Playing
				handleInput();
				break;

			case 3: // Pass
			case 4: // Fail
				// Holds the face for 22 frames, since only the 22nd post-increment test sees 21.
				if (20 < timer++) {
					step(3 == state);
					if (isFinished()) {
						setPhase(5);
					} else {
						setPhase(0);
					}
				}
				break;

			case 5: // Finished
				return false;

			default:
				break;

		}

		return true;
	}

	public final void paint(Graphics g) {
		switch (state) {

			case 0: // Start
				break;

			case 1: // Playing
				drawBoard(g);
				break;

			case 3: // Pass
			case 4: // Fail
				drawBoard(g);
				faces[0].update();
				faces[0].draw(g, width / 2 - 2, height / 2 + 0);
				break;

			case 5: // Finished
				break;

			default:
				break;

		}
	}

	public final void setPhase(int state) {

		switch (state) {

			case 0: // Start
			{
				clearKeys();
				resetTimer();
				loadLevel(level);
				break;
			}

			case 3: // Pass
			{
				timer = 0;
				faces[0].playSequence(0, false);
				break;
			}

			case 4: // Fail
			{
				host.vibrate();
				timer = 0;
				faces[0].playSequence(3, false);
				break;
			}

			case 5: // Finished
			{
				stampEnd();
				break;
			}

		}

		this.state = state;
	}

	private void loadLevel(int code) {
		int levelStart = LevelData.sumFinderLevels[code][0];
		int levelEnd = LevelData.sumFinderLevels[code][1] + 1;
		int tries = LevelData.sumFinderLevels[code][2];

		// Fills start..end inclusive; a row of 3, 11, 2 gives the nine values 3 to 11.
		values = new int[levelEnd - levelStart];
		int index = 0;
		for (int k1 = levelStart; k1 < levelEnd; k1++) {
			values[index++] = k1;
		}

		shuffle(values);

		// Target sum of the first values after shuffling
		lastIndex = 0;
		// Summing the first tries values of a shuffle guarantees that some set of distinct cells
		// reaches the target; with values 1 to 6, 2 tries and a shuffle starting 4, 2, the target
		// is 6.
		for (int k2 = 0; k2 < tries; k2++) {
			lastIndex += values[k2];
		}

		// The grid is refilled in ascending order, so its layout gives no hint of which values
		// made up the target.
		index = 0;
		for (int k3 = levelStart; k3 < levelEnd; k3++) {
			values[index++] = k3;
		}

		revealed = new boolean[values.length];
		for (int k4 = 0; k4 < revealed.length; k4++) {
			revealed[k4] = false;
		}

		picks = new int[tries];
		for (int k5 = 0; k5 < picks.length; k5++) {
			picks[k5] = -1;
		}

		answerIndex = 0;
		answer = 0;

		cursorX = 0;
		cursorY = 0;

		for (int k6 = 0; k6 < 25; k6++) {
			sprites[k6].playSequence(2, false);
		}

		for (int k7 = 25; k7 < 31; k7++) {
			sprites[k7].playSequence(16, false);
		}

		sprites[31].playSequence(59, false);
	}

	private void drawBoard(Graphics g) {
		int cols = LevelData.counts[level];
		int boardWidth = cols * 20;
		int startX = 0 + (width - boardWidth) / 2;
		// Cells are 20 by 12 pixels; the board is centred both ways, then shifted up 17 and down
		// by half of y.
		int startY = 0 + (height - (values.length / cols) * 12) / 2 - 17 + y / 2;

		int selected = cursorX + cursorY * cols;

		for (int p = 0; p < values.length; p++) {
			int cellX = startX + (p % cols) * 20;
			int cellY = startY + (p / cols) * 12;

			if (selected == p) {
				// The cursor replaces the selected cell only once that cell's animation has
				// finished with nothing queued, so a freshly picked cell plays its animation
				// first.
				if (!sprites[p].isSequenceDone() || false != sprites[p].hasPending) {
					if (revealed[p]) {
						drawCell(g, p, values[p], 3, cellX, cellY);
					} else {
						drawCell(g, p, values[p], 0, cellX, cellY);
					}
					continue;
				}

				drawCursor(g, values[p], cellX, cellY);
			} else {
				if (revealed[p]) {
					drawCell(g, p, values[p], 3, cellX, cellY);
					continue;
				}

				drawCell(g, p, values[p], 0, cellX, cellY);
			}
		}

		drawTrack(g, 75 + 3);

		int trackWidth = spriteWidth(sprites[31]) + 1;
		int trackLength = trackWidth;
		// The centring width is one target-sprite width plus, for each of up to three picks, that
		// width again and 8 pixels; from the fourth pick the row restarts at the same x, 15 pixels
		// lower.
		for (int i = 0; i < Math.min(3, picks.length); i++) {
			trackWidth = spriteWidth(sprites[31]) + 1;
			trackLength += trackWidth;
			trackLength += 8;
		}

		int trackX = (width - trackLength) / 2;
		int trackY = 75 + 8;

		if (3 <= picks.length) {
			trackY = 75 + 8;
		}

		for (int o = 0; o < picks.length; o++) {
			if (3 == o) {
				trackX = (width - trackLength) / 2;
				trackY = 75 + 23;
			}

			if (o <= answerIndex) {
				drawCell(g, 25 + o, picks[o], 1, trackX, trackY);
			} else {
				drawCell(g, 25 + o, picks[o], 1, trackX, trackY);
			}

			// Each slot advances 16 pixels, draws a separator glyph and advances 8 more; the last
			// slot gets glyph 10 instead of 12 before the target.
			trackX += 16;

			if (picks.length - 1 == o) {
				drawSmallNumber(g, 10, trackX, trackY + 3);
			} else {
				drawSmallNumber(g, 12, trackX, trackY + 3);
			}

			trackX += 8;
		}

		drawCell(g, 31, lastIndex, 4, trackX, trackY);

		drawTimer(g);
	}

	private void handleInput() {
		int cols = LevelData.counts[level];
		int rows = values.length / cols;

		// Cursor moves wrap around the grid edges: 4098 is key 4 or LEFT, 16392 key 6 or RIGHT,
		// 1028 key 2 or UP, and 65552 key 8 or DOWN.
		if (consumeKeys(4098)) {
			cursorX--;
			if (cursorX < 0) {
				cursorX = cols - 1;
			}
		}

		if (consumeKeys(16392)) {
			cursorX++;
			if (cols <= cursorX) {
				cursorX = 0;
			}
		}

		if (consumeKeys(1028)) {
			cursorY--;
			if (cursorY < 0) {
				cursorY = rows - 1;
			}
		}

		if (consumeKeys(65552)) {
			cursorY++;
			if (rows <= cursorY) {
				cursorY = 0;
			}
		}

		// 8224 is key 5 or FIRE; choosing an already picked cell does nothing.
		if (consumeKeys(8224)) {
			int idx = cursorX + cursorY * cols;

			if (false == revealed[idx]) {
				picks[answerIndex] = values[idx];
				revealed[idx] = true;

				sprites[idx].playSequence(7, false);
				sprites[idx].queueSequence(44, false);
				sprites[answerIndex + 25].playSequence(44, false);

				answer += picks[answerIndex];

				// The total is judged only after the last slot is filled, even when it already
				// exceeds the target.
				if (answerIndex < picks.length - 1) {
					answerIndex++;
				} else if (isComplete()) {
					setPhase(3);
				} else {
					setPhase(4);
				}
			}
		}
	}

	private void drawCell(Graphics g, int sprite, int value, int page, int dx, int dy) {
		sprites[sprite].update();
		sprites[sprite].draw(g, dx, dy);

		// The number appears only once the cell's animation has finished with nothing queued;
		// values of 0 or below, such as the -1 of an empty slot, are not drawn.
		if (0 < value && sprites[sprite].isSequenceDone() && false == sprites[sprite].hasPending) {
			imageSet = 1;
			drawMode = page;
			drawNumber(g, value, dx + 3 + 3, dy + 3);
		}
	}

	private void drawCursor(Graphics g, int value, int x, int y) {
		sprites[33].update();
		sprites[33].draw(g, x, y);

		imageSet = 1;
		drawMode = 2;
		drawNumber(g, value, x + 3 + 3, y + 3);
	}

	private void drawNumber(Graphics g, int value, int x, int y) {
		if (0 <= value) {
			if (value < 10) {
				drawDigit(g, value, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// Two-digit values place the tens 2 pixels left of x and the units 2 pixels right,
				// so 37 draws 3 at x - 2 and 7 at x + 2.
				drawDigit(g, value / 10, x + -4 + 2, y, Graphics.TOP | Graphics.LEFT);
				drawDigit(g, value % 10, x + 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawTrack(Graphics g, int y) {
		int deltaX = sprites[32].getWidth();

		int w;
		// Tiles the strip sprite across the full width at the given height, one sprite width
		// apart.
		for (int x = 0; x < width; x += w) {
			sprites[32].draw(g, x, y);
			w = deltaX;
		}
	}

	private void drawSmallNumber(Graphics g, int n, int x, int y) {
		drawDigit(g, n, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private boolean isComplete() {
		// Compares the picked total with the target that loadLevel stored in lastIndex.
		if (lastIndex == answer) {
			return true;
		} else {
			return false;
		}
	}
}
