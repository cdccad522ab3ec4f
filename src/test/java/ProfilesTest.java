import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ProfilesTest
{
	@Test
	public void chooseEditAndDeleteProfiles() throws Exception
	{
		Player.startWithAProfile();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(2000);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.createProfile(2, "02021991");
		Game.waitFor(7);

		// with several profiles the start asks which one plays
		GameScreen screen = Game.restart();
		Game.waitFor(5);
		Game.press(Game.FIRE);
		Game.waitFor(2010);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(8);
		// Taking the second list entry makes profile 1 the current one.
		assertEquals(1, screen.currentProfile);

		// edit the playing profile, where the list starts: one more letter
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(2000);
		Game.press(Game.FIRE);
		Game.waitFor(2009);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(2002);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(2003);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(2004);
		Game.press(Game.FIRE);
		Game.waitFor(2009);
		// The saved name is polled with a limit of 5000 instead of being read once.
		Game.waitUntil(() -> "AAA".equals(Game.savedProfile(1).name), 5000);

		// delete it, after saying no once
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(2005);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(2009);
		Game.press(Game.FIRE);
		Game.waitFor(2005);
		Game.press(Game.FIRE);
		Game.waitFor(2010);
		assertEquals(1, Game.savedProfiles().size());
		assertEquals("A", Game.savedProfile(0).name);

		// five profiles leave no slot for a new one
		while (screen.profiles.size() < 5)
		{
			// Blank records go straight into the vector to reach five profiles without driving the
			// screens.
			screen.profiles.addElement(new ScoreRecord());
		}
		assertEquals(5, screen.getProfileNames().length);
		// Index 5, one past the last profile, must not offer a new-profile slot.
		assertFalse(screen.isNewProfileSlot(5));
	}
}
