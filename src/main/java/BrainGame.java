/*
 * Runs one mental-arithmetic game. setState(0) builds a sum and moves to state 1, where update
 * collects digit keys until as many are typed as the hidden term has digits. It then goes to state
 * 3 (right) or 4 (wrong), shows the face, and calls step. After the last round, state 5 stamps the
 * end and update returns false. The hidden term is terms[2 - mode], and lastIndex holds it for
 * both update and paint.
 */
import javax.microedition.lcdui.Graphics;

// Mental arithmetic: mode 0 hides the result of the sum, mode 1 its second operand;
// the player types the hidden term with the digit keys.
public final class BrainGame extends GameBase
{
	private static final int[] OPERATORS = { 12, 11, 13, 14 }; // glyphs of + - x :

	public int mode;
	private int[] terms = new int[3];
	private int operator;
	private int typed;
	private int typedCount;

	public final void init(GameScreen host, BitmapFont f, BitmapFont fL, SoundPlayer snd, int w, int h)
	{
		super.init(host, f, fL, snd, w, h);
		// Ten levels and ten rounds. The time bounds are in tenths of a second, so a game scores
		// in full up to 70 s and scores nothing from 200 s.
		setLimits(10, 10);
		setTimeBounds(700, 2000);
		setState(0);
	}

	public final boolean update()
	{
		switch (state)
		{
		case 1:
		{
			int digit = host.getPressedDigit();
			if (0 <= digit)
			{
				typed = typed * 10 + digit;
				typedCount++;
				// The answer is judged once the typed digit count equals the hidden term's length:
				// for lastIndex 47, typing 4 and then 7 gives typed 47 and state 3.
				if (String.valueOf(lastIndex).length() <= typedCount)
				{
					answer = typed;
					setState(lastIndex == answer ? 3 : 4);
				}
			}
			break;
		}
		case 3:
		case 4:
		{
			// The post-increment keeps the face up until the 22nd update after timer was cleared.
			if (20 < timer++)
			{
				step(3 == state);
				setState(isFinished() ? 5 : 0);
			}
			break;
		}
		case 5:
			return false;
		}
		return true;
	}

	public final void paint(Graphics g)
	{
		if (5 == state)
		{
			return;
		}
		int step = width / 6;
		imageSet = 0;
		drawMode = 0;
		for (int i = 0; i < 3; i++)
		{
			int x = step * (1 + 2 * i);
			if (i == 2 - mode)
			{
				if (0 == typedCount)
				{
					largeFont.drawText(g, "?", x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					drawNumber(g, typed, x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else
			{
				drawNumber(g, terms[i], x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		drawDigit(g, OPERATORS[operator], step * 2, y, Graphics.HCENTER | Graphics.VCENTER);
		drawDigit(g, 10, step * 4, y, Graphics.HCENTER | Graphics.VCENTER);
		if (3 == state || 4 == state)
		{
			faces[0].update();
			faces[0].draw(g, width / 2, y + 40);
		}
		drawTimer(g);
	}

	public final void setState(int s)
	{
		switch (s)
		{
		case 0:
			clearKeys();
			resetTimer();
			buildSum(level);
			s = 1;
			break;
		case 3:
			timer = 0;
			faces[0].playSequence(0, false);
			break;
		case 4:
			host.vibrate();
			timer = 0;
			faces[0].playSequence(3, false);
			break;
		case 5:
			stampEnd();
			break;
		}
		state = s;
	}

	private void buildSum(int level)
	{
		int pick = randomBelow(100);
		operator = 0;
		// Walks the level's percentage row. With a sample row of 50, 30, 20, 0 and pick 65, the
		// first entry leaves 15 and the second stops the walk, so operator 1, subtraction, is
		// chosen; operator never passes 3.
		while (operator < 3 && LevelData.probabilities[level][operator] <= pick)
		{
			pick -= LevelData.probabilities[level][operator];
			operator++;
		}
		int a;
		int b;
		if (operator < 2)
		{
			a = randomBetween(LevelData.sumRanges[level][0], LevelData.sumRanges[level][1]);
			b = randomBetween(LevelData.sumRanges[level][0], LevelData.sumRanges[level][1]);
		}
		else
		{
			a = randomBetween(LevelData.productRanges[level][0], LevelData.productRanges[level][1]);
			b = Math.max(1, randomBetween(LevelData.productRanges[level][0], LevelData.productRanges[level][1]));
		}
		switch (operator)
		{
		case 0:
			terms[0] = a;
			terms[1] = b;
			terms[2] = a + b;
			break;
		case 1:
			// The larger term comes first, so the difference is never negative.
			terms[0] = Math.max(a, b);
			terms[1] = Math.min(a, b);
			terms[2] = terms[0] - terms[1];
			break;
		case 2:
			terms[0] = a;
			terms[1] = b;
			terms[2] = a * b;
			break;
		default:
			// Division is built backwards from the product a * b, so the quotient is always whole,
			// and b was kept at least 1 so the divisor is never zero.
			terms[0] = a * b;
			terms[1] = b;
			terms[2] = a;
			break;
		}
		lastIndex = terms[2 - mode];
		typed = 0;
		typedCount = 0;
	}
}
