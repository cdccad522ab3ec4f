/*
 * Counts starts: firstStart is the first, and the loop makes the second and third, which still
 * reach state 6. The fourth start stops at state 9000, where FIRE and LEFT_SOFT leave the
 * selection unchanged and RIGHT_SOFT ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DemoLimitTest
{
	@Test
	public void demoIsOverFromTheFourthStartAndOnlyExitLeadsOn() throws Exception
	{
		Game.firstStart();
		for (int start = 2; start <= 3; start++)
		{
			Game.restart();
			Game.waitFor(5);
			Game.press(Game.FIRE);
			Game.waitFor(6);
		}
		GameScreen screen = Game.restart();
		Game.waitFor(5);
		Game.press(Game.FIRE);
		Game.waitFor(9000);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT_SOFT);
		assertEquals(9000, screen.selection);
		Game.press(Game.RIGHT_SOFT);
		Game.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
	}
}
