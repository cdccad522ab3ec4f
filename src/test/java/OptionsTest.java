/*
 * Changes each option, checks that the changes survive a restart, then visits about, help and
 * exit. Turning sound off also drops the volume to 0, and the language entry switches to language
 * 2, whose text 12 reads Opciones. About must start with the demo mark and hold 1.0.0, and help,
 * opened from the play menu, must start with Entrena. At the exit question RIGHT_SOFT stays and
 * FIRE ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest
{
	@Test
	public void optionsAreSavedAboutHelpAndExit() throws Exception
	{
		Player.startWithAProfile();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(12);
		GameScreen screen = Game.screen();

		assertTrue(screen.soundOn); // sound
		Game.press(Game.FIRE);
		assertFalse(screen.soundOn);
		assertEquals(0, screen.volume);
		Game.press(Game.DOWN); // vibration
		Game.press(Game.FIRE);
		assertFalse(screen.vibrateOn);
		Game.press(Game.DOWN); // language
		Game.press(Game.FIRE);
		assertEquals(2, MenuScreen.language);
		assertEquals("Opciones", MenuScreen.getText(12));
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(8);

		screen = Game.restart();
		// With no key pressed, the restart reaches state 5, so the language list is not asked
		// again.
		Game.waitFor(5);
		assertEquals(2, MenuScreen.language);
		assertEquals("Opciones", MenuScreen.getText(12));
		assertFalse(screen.soundOn);
		assertFalse(screen.vibrateOn);
		Game.press(Game.FIRE);
		Game.waitFor(8);

		// about: the demo mark and the MIDlet-Version
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor(13);
		String about = String.join(" ", (String[])Game.get(MenuScreen.class, screen, "bodyLines"));
		assertTrue(about, about.startsWith("Demo Brain Game"));
		assertTrue(about, about.contains("1.0.0"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(8);

		// help, from the play menu
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(19);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor(18);
		assertTrue(((String[])Game.get(MenuScreen.class, screen, "bodyLines"))[0].startsWith("Entrena"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(19);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(8);

		// exit: "no" stays, "yes" ends the MIDlet
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(21);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(8);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(21);
		Game.press(Game.FIRE);
		Game.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
	}
}
