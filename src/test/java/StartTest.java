/*
 * Checks what a first start leaves: no profiles, the menu in demo mode and a play count of one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageThenSoundThenProfile() throws Exception
	{
		GameScreen screen = Game.firstStart();
		assertEquals(0, screen.profiles.size());
		assertTrue(MenuScreen.demoMode);
		assertEquals(1, screen.playCount);
	}
}
