/*
 * Runs a card matching minigame on top of GameBase: setState prepares each state, update advances
 * it once per frame and paint draws it. A round starts in state 0, which deals the grid and passes
 * through 6 to 7, where handleInput moves a wrapping cursor and compares pairs of picks. A
 * completed set of pairs enters 3 and a mismatch enters 4; after about 21 frames either one calls
 * step, then goes to 5 to end or 0 for the next round. Each grid row holds a face value, which
 * selects sprite 5 + face, and a matched flag.
 */
import javax.microedition.lcdui.Graphics;

public final class CardGridScreen extends GameBase {
	private int[][] grid;
	private int cursorX;
	private int cursorY;
	private int firstPick;
	private int pickCount;
	private Sprite[] sprites;

	public final void init(GameScreen host, BitmapFont f,
			BitmapFont fL, SoundPlayer snd, int w, int h) {
		super.init(host, f, fL, snd, w, h);
		setLimits(12, 12);
		setTimeBounds(800, 2500);
		this.sprites = new Sprite[25];
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = host.createSprite(18, i);
		}
		this.sprites[1].playSequence(1, true);
		setState(0);
	}

	public final boolean update() {
		switch (this.state) {
		case 0: {
			setState(6);
			break;
		}
		case 3:
		case 4: {
			// timer starts at 0 in setState, so step runs on the 22nd update after the result.
			if (20 < this.timer++) {
				// Passes true for a completed grid and false for a mismatch.
				this.step(3 == state);
				if (isFinished()) {
					setState(5);
				} else {
					setState(0);
				}
			}
			break;
		}
		case 5: {
			return false;
		}
		case 6: {
			setState(7);
			break;
		}
		case 7: {
			handleInput();
			break;
		}
		}
		return true;
	}

	public final void paint(final Graphics g) {
		switch (this.state) {
		case 0: {
			drawGrid(g);
			break;
		}
		case 3:
		case 4: {
			drawGrid(g);
			faces[0].update();
			faces[0].draw(g, super.width / 2 - 2, height / 2);
			break;
		}
		case 5: {
			break;
		}
		case 6: {
			drawGrid(g);
			break;
		}
		case 7: {
			drawGrid(g);
			break;
		}
		}
	}

	public final void setState(int i) {
		switch (i) {
		case 0: {
			clearKeys();
			resetTimer();
			startLevel(level);
			break;
		}
		case 3: {
			timer = 0;
			faces[0].playSequence(0, false);
			break;
		}
		case 4: {
			host.vibrate();
			timer = 0;
			faces[0].playSequence(3, false);
			break;
		}
		case 5: {
			stampEnd();
			break;
		}
		}
		this.state = i;
	}

	/**
	 * Columns of cardLevels as read here: card count, pair count, and grid columns used by
	 * drawGrid and handleInput.
	 */
	private void startLevel(final int level) {
		final int cardCount = LayoutTables.cardLevels[level][0];
		final int pairCount = LayoutTables.cardLevels[level][1];
		this.grid = new int[cardCount][2];
		final int offset = randomBelow(20);
		for (int i = 0; i < this.grid.length; i++) {
			// Faces are consecutive values from a random start, wrapping past 19: offset 18 with 4
			// cards gives 18, 19, 0, 1.
			this.grid[i][0] = Math.min(19, (i + offset) % 20);
			this.grid[i][1] = 0;
		}
		shuffleRows(this.grid, 0, this.grid.length - 1);
		// make the first pairCount neighbouring cards matching pairs
		for (int j = 0; j < pairCount; j++) {
			this.grid[2 * j][0] = this.grid[2 * j + 1][0];
		}
		shuffleRows(this.grid, 0, this.grid.length - 1);
		this.cursorX = 0;
		this.cursorY = 0;
		this.firstPick = -1;
		this.pickCount = 0;
	}

	private void drawGrid(final Graphics g) {
		final int columns = LayoutTables.cardLevels[this.level][2];
		final int left = (super.width - 20 * columns) / 2;
		// Rows are card count divided by columns: 12 cards in 4 columns on a 176 pixel width give
		// 3 rows starting at x = 48.
		final int top = (height - 20 * this.grid.length / columns) / 2;
		int index = 0;
		for (int i = 0; i < this.grid.length / columns; i++) {
			for (int j = 0; j < columns; j++) {
				final int cellX = left + 20 * j;
				final int cellY = top + 20 * i;
				this.drawCard(g, cellX, cellY, 1 == this.grid[index][1],
						this.grid[index][0]);
				if (this.firstPick == index) {
					this.drawMatch(g, cellX, cellY);
				}
				++index;
			}
		}
		this.drawCursor(g, left + 20 * this.cursorX, top + 20
				* this.cursorY);
		this.drawTimer(g);
	}

	private void drawCard(final Graphics g, final int x, final int y,
			final boolean matched, final int face) {
		this.sprites[0].update();
		this.sprites[0].draw(g, x, y);
		this.sprites[5 + face].update();
		this.sprites[5 + face].draw(g, x + 0, y + 0);
		if (matched) {
			this.sprites[3].update();
			this.sprites[3].draw(g, x, y);
		}
	}

	private void drawCursor(final Graphics g, final int x, final int y) {
		this.sprites[1].update();
		this.sprites[1].draw(g, x, y);
	}

	private void drawMatch(final Graphics g, final int x, final int y) {
		this.sprites[2].update();
		this.sprites[2].draw(g, x, y);
	}

	private void handleInput() {
		final int columns = LayoutTables.cardLevels[this.level][2];
		// Each key mask passed to consumeKeys covers one move direction or the select action; the
		// cursor wraps at every edge.
		if (consumeKeys(4098)) {
			--this.cursorX;
			if (this.cursorX < 0) {
				this.cursorX = columns - 1;
			}
		}
		if (consumeKeys(16392)) {
			++this.cursorX;
			if (columns <= this.cursorX) {
				this.cursorX = 0;
			}
		}
		if (consumeKeys(1028)) {
			--this.cursorY;
			if (this.cursorY < 0) {
				this.cursorY = this.grid.length / columns - 1;
			}
		}
		if (consumeKeys(65552)) {
			++this.cursorY;
			if (this.grid.length / columns <= this.cursorY) {
				this.cursorY = 0;
			}
		}
		if (consumeKeys(8224)) {
			final int cell = this.cursorX + this.cursorY * columns;
			// Matched cards cannot be picked again.
			if (0 == this.grid[cell][1]) {
				// Even pick counts start a pair; odd counts compare against firstPick.
				if (0 == this.pickCount % 2) {
					this.firstPick = cell;
				} else {
					if (this.grid[this.firstPick][0] == this.grid[cell][0]) {
						// Picking the same card twice matches its own face but marks nothing, and
						// the pair resets.
						if (this.firstPick != cell) {
							this.grid[this.firstPick][1] = (this.grid[cell][1] = 1);
							if (isComplete()) {
								setState(3);
							}
						}
					} else {
						setState(4);
					}
					this.firstPick = -1;
				}
				++this.pickCount;
			}
		}
	}

	/**
	 * Reports completion once the number of matched cards reaches twice the level's pair count.
	 */
	private boolean isComplete() {
		int nCardsThisGame = LayoutTables.cardLevels[this.level][1] * 2;
		for (int i = 0; i < this.grid.length; i++) {
			if (1 == this.grid[i][1]) {
				--nCardsThisGame;
			}
		}
		if (nCardsThisGame <= 0) {
			return true;
		}
		return false;
	}

	public final void release() {
		this.grid = null;
		this.sprites = null;
		Sprite.releaseCacheIndex(18);
		Sprite.flushCache();
		super.release();
	}
}
