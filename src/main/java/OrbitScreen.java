/*
 * Runs a counting minigame on GameBase in which items circle the screen centre and the player
 * answers with a digit. setState(0) builds a round and switches straight to state 1, where update
 * reads a pressed digit and moves every item each frame. A digit equal to the item count enters
 * state 3, any other digit state 4; after about 21 frames step is called and the round either ends
 * in 5 or restarts in 0. Items are int arrays whose angle updateItem advances and whose x and y
 * drawBoard reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OrbitScreen extends GameBase {
	private Vector items = null;
	private int flashFrames = 0;
	private int centerIndex = 0;
	private int[] stars = null;
	private Sprite[] sprites;

	public final void init(GameScreen host, BitmapFont f,
			BitmapFont fL, SoundPlayer snd, int w, int h) {
		super.init(host, f, fL, snd, w, h);
		setLimits(20, 20);
		setTimeBounds(675, 2000);
		this.sprites = new Sprite[13];
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = host.createSprite(11, i);
			this.sprites[i].playSequence(i, true);
		}
		setState(0);
	}

	public final boolean update() {
		switch (state) {
		case 1: {
			// A negative value means no digit is pressed, so the round keeps going.
			answer = host.getPressedDigit();
			if (0 <= answer) {
				if (isSolved()) {
					setState(3);
				} else {
					setState(4);
				}
			}
			moveItems();
			break;
		}
		case 3:
		case 4: {
			if (20 < timer++) {
				step(3 == state);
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
		}
		return true;
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
		case 1: {
			drawBoard(g);
			break;
		}
		case 3:
		case 4: {
			drawBoard(g);
			faces[0].update();
			faces[0].draw(g, super.width / 2, height / 2);
			tickFlash(g);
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
			// Computes item positions before the first paint so none start at the origin.
			moveItems();
			// a new round goes straight to the playing state
			i = 1;
			break;
		}
		case 3: {
			timer = 0;
			flashFrames = 4;
			faces[0].playSequence(0, false);
			break;
		}
		case 4: {
			host.vibrate();
			timer = 0;
			flashFrames = 4;
			faces[0].playSequence(3, false);
			break;
		}
		case 5: {
			stampEnd();
			break;
		}
		}
		state = i;
	}

	private void startLevel(int level) {
		this.items = new Vector();
		int amount = randomBetween(LevelData.orbitItemCounts[level][0],
				LevelData.orbitItemCounts[level][1]);
		this.centerIndex = randomBetween(0, 1);
		int[] data = new int[9];
		for (int i = 0; i < data.length; ++i) {
			data[i] = i;
		}
		shuffle(data);
		// lastIndex holds the item count, which isSolved compares with the answer.
		this.lastIndex = amount;
		int j = 0;
		for (int i = 0; i < amount; ++i) {
			// Each item takes a distinct slot from the shuffled 0 to 8, so orbits never share a
			// radius: width 176 gives 126 / 2 / 10 = 6 pixels per slot, so radii run from 21 to
			// 69.
			int rad = (super.width - 50) / 2 / 10 * (data[j] + 1) + 15;
			int speed = randomBetween(LevelData.orbitSpeeds[level][0],
					LevelData.orbitSpeeds[level][1]);
			int kind = randomBetween(2, 12);
			// item layout: slot, state, speed, angle, radius, x, y, sprite
			items.addElement(new int[] { data[j], 0, speed,
					randomBetween(0, 360), rad, 0, 0, kind });
			++j;
		}
		if (null == this.stars) {
			this.stars = new int[240];
		}
		// Stored as triples of (type, x, y), giving 80 stars; the loop body advances i twice
		// itself.
		for (int i = 0; i < this.stars.length; i++) {
			stars[i++] = randomBetween(0, 3);
			stars[i++] = randomBetween(0, super.width);
			stars[i] = randomBetween(0, height);
		}
	}

	private void drawBoard(Graphics g) {
		// getRight() / 2 is used as the half size, so the sprite is centred on the screen.
		int half = this.sprites[this.centerIndex].getRight() / 2;
		this.sprites[this.centerIndex].update();
		this.sprites[this.centerIndex].draw(g, (super.width - half * 2) / 2,
				(height - half * 2) / 2);
		for (int i = 0; i < this.items.size(); i++) {
			int[] array = (int[]) this.items.elementAt(i);
			if (0 == array[1]) {
				int kind = array[7];
				int itemHalf = this.sprites[kind].getRight() / 2;
				this.sprites[kind]
						.draw(g, array[5] - itemHalf, array[6] - itemHalf);
			}
		}
		drawTimer(g);
	}

	private void moveItems() {
		for (int i = 0; i < this.items.size(); ++i) {
			this.updateItem((int[]) this.items.elementAt(i));
		}
	}

	private void updateItem(int[] array) {
		// Brings the angle back into 0 to 359 after the previous step, assuming a step smaller
		// than 360 degrees.
		if (array[3] < 0) {
			array[3] = 360 + array[3];
		}
		if (360 <= array[3]) {
			array[3] -= 360;
		}
		// The table values are treated as scaled by 1000; y is negated so a growing angle moves
		// the item up on screen.
		final int dx = AngleTable.cos[array[3]] * array[4] / 1000;
		final int dy = -AngleTable.sin[array[3]] * array[4] / 1000;
		array[5] = dx + super.width / 2;
		array[6] = dy + height / 2;
		// Position is computed before the angle is advanced, so the drawn position trails by one
		// step.
		array[3] -= array[2];
	}


	/**
	 * Counts down the frames set to 4 when a result state begins.
	 */
	private void tickFlash(final Graphics g) {
		if (0 < this.flashFrames) {
			--this.flashFrames;
		}
	}

	private boolean isSolved() {
		if (this.lastIndex == this.answer) {
			return true;
		}
		return false;
	}

	public final void release() {
		this.stars = null;
		this.sprites = null;
		this.items = null;
		Sprite.releaseCacheIndex(11);
		Sprite.flushCache();
		super.release();
	}
}
