/*
 * Runs a direction-memory round: a random list of arrows is shown one at a time, then the player
 * must repeat it with the direction keys. update advances a phase number set through setPhase,
 * paint draws according to the same phase, and handleInput carries both the timed playback and the
 * key checks. position indexes the sequence while it is shown and while it is repeated, step and
 * timer pace the playback, and lastIndex holds the last direction shown or pressed. The pass and
 * fail screens hand the result to step, then start a new round or finish.
 */
import javax.microedition.lcdui.Graphics;

public final class PatternScene extends GameBase
{
	/**
	 * Ten random directions from 0 to 3; only entries 0 through level are shown and checked, so
	 * level must stay below 10.
	 */
	private int[] sequence; //.length = 10
	private Sprite[] sprites; // [2]
	private int step;
	private int position;

	public PatternScene()
	{
		// Reset the step counter
		this.step = 0;

		// Allocate the sequence
		this.sequence = new int[10];
	}

	public final void init(GameScreen host, BitmapFont font, BitmapFont small, SoundPlayer sound, int width, int height)
	{
		super.init(host, font, small, sound, width, height);
		setLimits(10, 10);
		setTimeBounds(1200, 2000);
		this.sprites = new Sprite[2];

		// Arrow sprite (type 13)
		this.sprites[0] = host.createSprite(13, 0);

		// Prompt sprite (type 14, frame 17)
		this.sprites[1] = host.createSprite(14, 17);

		setPhase(0);
	}

	public final boolean update()
	{
		switch (state)
		{

		case 0: // Start
			// Waits for the prompt animation that generateSequence starts before playing back the
			// sequence.
			if (this.sprites[1].isSequenceDone())
			{
				setPhase(6);
			}
			break;

		case 6: // Showing the sequence
		{
			handleInput();
			break;
		}

		case 7: // Repeating the sequence
		{
			handleInput();
			break;
		}

		case 1:
		{
			this.answer = host.getPressedDigit();
			if (0 <= this.answer)
			{
				if (isSequenceDone())
				{
					setPhase(3);
				}
				else
				{
					setPhase(4);
				}
			}

			handleInput();
			break;
		}

		case 3:
		case 4:
		{
			// Holds the pass or fail face for 22 frames: timer counts 0 to 21, and only the 22nd
			// test passes.
			if (20 < this.timer++)
			{
				step(3 == this.state);
				if (isFinished())
					setPhase(5);
				else
					setPhase(0);
			}
			break;
		}
		case 5:
		{
			return false;
		}

		}

		return true;
	}

	public final void paint(Graphics g)
	{
		switch (state)
		{
		case 0: // Start
		case 1:
		case 3: // Pass
		case 4: // Fail
		case 5: // Finished
		case 6:
		case 7:
		{
			drawScene(g);
			break;
		}
		default:
			break;
		}
	}

	public final void setPhase(int state)
	{
		switch (state)
		{
		case 0: // Start
		{
			// A new round regenerates the whole sequence and resets the playback counters.
			clearKeys();
			resetTimer();
			generateSequence(level);
			this.lastIndex = -1;
			this.step = 0;
			this.timer = 0;
			break;
		}
		case 7:
		{
			// Replay starts again from the first entry, and lastIndex -1 keeps the arrow dark
			// until a key is pressed.
			this.position = 0;
			this.lastIndex = -1;

			this.sprites[1].playSequence(18, false);
			clearKeys();
			break;
		}

		case 6:
		{
			this.lastIndex = -1;
			this.step = 0;
			this.timer = 0;
			break;

		}
		case 3: // Pass
		{
			this.timer = 0;
			this.faces[0].playSequence(0, false);
			break;
		}

		case 4: // Fail
		{
			this.host.vibrate();
			this.timer = 0;
			this.faces[0].playSequence(3, false);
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

	private void generateSequence(int n)
	{
		for (int i = 0; i < this.sequence.length; i++)
		{
			this.sequence[i] = randomBelow(4);
		}
		this.position = 0;
		this.step = 0;
		this.lastIndex = -1;

		this.sprites[1].playSequence(17, false);
	}

	private void drawScene(Graphics g)
	{
		if (6 == state)
		{
			// During playback the arrow is lit only after the 6-frame lead-in and while step is
			// below 6 of each entry's 13 steps, leaving a dark gap between repeats of the same
			// direction.
			boolean b = this.step < 6 && 5 < this.timer;

			drawArrow(g, this.sequence[this.position], b, true);
		}
		else if (7 == state)
		{
			boolean b = this.step < 6 && 0 <= this.lastIndex;

			drawArrow(g, this.lastIndex, b, true);
		}
		else if (4 == state)
		{
			drawArrow(g, this.lastIndex, true, false);

			int arrowX = 0 + width / 2;
			int arrowY = 2 + width / 2 - 12;

			faces[0].update();
			faces[0].draw(g, arrowX, arrowY);
		}
		else if (3 == state)
		{
			drawArrow(g, this.lastIndex, true, true);

			int arrowX = 0 + width / 2;
			int arrowY = 2 + width / 2 - 12;

			faces[0].update();
			faces[0].draw(g, arrowX, arrowY);
		}
		else
		{
			drawArrow(g, 0, false, false);
		}

		this.sprites[1].update();
		this.sprites[1].draw(g, width / 2, 90 - 0);

		if (this.sprites[1].isSequenceDone() && 6 == state)
		{
			this.largeFont.drawText(g, MenuScreen.getText(851957), width / 2, 92 - 0, Graphics.TOP | Graphics.HCENTER);
		}

		drawTimer(g);
	}

	private void drawArrow(Graphics g, int direction, boolean lit, boolean snap)
	{
		// Every arrow is drawn at the same spot, half the width across and width/2 - 10 down; only
		// the sequence played changes.
		int x = 0 + width / 2;
		int y = 2 + width / 2 - 12;

		if (lit)
		{
			switch (direction)
			{
			case 0: // Up
				this.sprites[0].playSequence(1, false);
				break;

			case 1: // Left
				this.sprites[0].playSequence(3, false);
				break;

			case 2: // Down
				this.sprites[0].playSequence(2, false);
				break;

			case 3: // Right
				this.sprites[0].playSequence(4, false);
				break;

			}
		}
		else
		{
			this.sprites[0].playSequence(0, false);
		}

		this.sprites[0].advanceFrame();

		this.sprites[0].draw(g, x, y);
	}

	private void handleInput()
	{
		if (6 == state)
		{
			if (5 >= this.timer)
			{
				this.timer++;
			}
			else
			{
				// After the lead-in, the step that reaches 12 moves to the next entry; once
				// position passes level, all entries have been shown and the player's turn begins.
				if (12 <= this.step++)
				{
					this.position++;
					if (level < this.position)
					{
						setPhase(7);
					}
					else
					{
						this.step = 0;
					}
				}
			}
		}
		else if (7 == state)
		{
			boolean b = false;

			// Key 4 or LEFT. The other masks combine 6 or RIGHT, 2 or UP and 8 or DOWN with the
			// game-action bits from MainCanvas, and only one can match because a match clears the
			// pressed mask.
			if (consumeKeys(4098))
			{
				this.lastIndex = 1;
				b = true;
			}

			if (consumeKeys(16392))
			{
				this.lastIndex = 3;
				b = true;
			}
			else if (consumeKeys(1028))
			{
				this.lastIndex = 0;
				b = true;
			}
			else if (consumeKeys(65552))
			{
				this.lastIndex = 2;
				b = true;
			}

			if (b)
			{
				// A right key advances position and a wrong one fails the round at once; passing
				// is checked afterwards, so the last correct key finishes the round in the same
				// frame.
				if (this.lastIndex == this.sequence[this.position])
				{
					this.position++;
					this.step = 0;
				}
				else
				{
					setPhase(4);
				}

				if (isSequenceDone())
				{
					setPhase(3);
				}
			}

			if (this.step < 12)
			{
				this.step++;
			}
		}
	}

	private boolean isSequenceDone()
	{
		// True once entries 0 through level have all been matched; for example, level 3 needs four
		// correct keys.
		if (level < this.position)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void release()
	{
		this.sequence = null;
		this.sprites = null;

		// Release cached sprite types
		Sprite.releaseCacheIndex(13);
		Sprite.releaseCacheIndex(14);
		Sprite.flushCache();

		super.release();
	}
}
