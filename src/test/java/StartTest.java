import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstStartAsksLanguageThenSoundThenProfile() throws Exception
	{
		GameScreen screen = Game.start();
		Game.waitFor(4);
		Game.press(Game.FIRE);
		Game.waitFor(5);
		Game.press(Game.FIRE);
		Game.waitFor(6);
		assertEquals(0, screen.profiles.size());
	}
}
