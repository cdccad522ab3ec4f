/*
 * Tests Sprite with hand-built frame data and sequences: speeds set by a goto step, holding on an
 * empty sequence, and drawing a four-way frame with MIDP transforms through a recording Graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{
	// a goto-next step (mode 3) that moves by (dx, dy) for five ticks
	private static Sprite moving(int dx, int dy)
	{
		Sprite sprite = new Sprite();
		sprite.frameData = new byte[][] { { 0, 0, 0, 0, 0 } };
		short[] sequence = new short[16];
		sequence[1] = 3;
		sequence[6] = 5;
		sequence[9] = (short)dx;
		sequence[10] = (short)dy;
		sprite.sequences = new short[][] { sequence };
		sprite.start();
		sprite.playSequence(0, false);
		// Speeds are read after this advance, once the step has been applied.
		sprite.advanceFrame();
		return sprite;
	}

	@Test
	public void gotoStepsMoveUpAndMayStandStill()
	{
		assertEquals(-3, moving(0, -3).speedY);
		// An offset of -9 gives -5, not -9, while -3 passes through unchanged and 0 gives no
		// motion.
		assertEquals(-5, moving(0, -9).speedY);
		Sprite still = moving(0, 0);
		assertEquals(0, still.speedX);
		assertEquals(0, still.speedY);
	}

	@Test
	public void aSpriteWithoutASequenceHolds()
	{
		Sprite sprite = new Sprite();
		sprite.frameData = new byte[][] { { 0, 0, 0, 0, 0 } };
		sprite.sequences = new short[][] { new short[8] };
		sprite.start();
		sprite.speedX = 2;
		// An all-zero sequence counts as done, and update leaves posX at 0 despite speedX 2.
		sprite.update();
		assertTrue(sprite.isSequenceDone());
		assertEquals(0, sprite.posX);
	}

	@Test
	public void fourWayFramesTurnByMidpTransforms()
	{
		// Sizes the cache to one slot, then puts a 20x20 Image double into Sprite's images array
		// through Game.get.
		Sprite.allocateCache(1);
		((Image[])Game.get(Sprite.class, null, "images"))[0] = new Image()
		{
			public int getWidth()
			{
				return 20;
			}

			public int getHeight()
			{
				return 20;
			}
		};
		Sprite.frameTable = new byte[] { 0, 0, 10, 10, 0 };
		Sprite sprite = new Sprite();
		sprite.frameData = new byte[][] { { 4, 0, 0, 10, 10, 0, 0, 0, 0 } };
		sprite.start();
		final int[] drawn = new int[1];
		Graphics g = new Graphics()
		{
			public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor)
			{
				drawn[0] = transform;
			}
		};
		int[] transforms = { 0, 5, 3, 6 }; // up as drawn, right, down and left turned clockwise
		for (int direction = Sprite.DIR_UP; direction <= Sprite.DIR_LEFT; direction++)
		{
			sprite.forcedDirection = direction;
			// Resetting to -1 shows whether draw reached drawRegion at all for this direction.
			drawn[0] = -1;
			sprite.draw(g, 0, 0);
			assertEquals(transforms[direction], drawn[0]);
		}
	}
}
