/*
 * Walks a first start through profile creation by key presses, checking that rejected steps keep
 * the selection still and that only the accepted name and date are saved as profile 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ProfileTest
{
	@Test
	public void createProfileRefusesEmptyNameAndInvalidDate() throws Exception
	{
		GameScreen screen = Game.firstStart();
		Game.press(Game.FIRE);
		Game.waitFor(2002);
		Game.press(Game.LEFT_SOFT);
		// At this point the left soft key must leave the selection at 2002.
		assertEquals(2002, screen.selection);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(2012);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(2002);
		for (int i = 0; i < 7; i++)
		{
			Game.press(Game.FIRE);
		}
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(2003);
		// Day 32 makes this date invalid, so the next left soft key keeps the selection at 2003.
		Game.digits("32131990");
		Game.press(Game.LEFT_SOFT);
		assertEquals(2003, screen.selection);
		Game.press(Game.DOWN); // to the "<" key
		for (int i = 0; i < 8; i++)
		{
			Game.press(Game.FIRE);
		}
		Game.digits("15061990");
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(2004);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(2014);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(2004);
		Game.press(Game.FIRE);
		Game.waitFor(7);
		Game.press(Game.FIRE);
		Game.waitFor(8);

		Vector saved = Game.savedProfiles();
		assertEquals(1, saved.size());
		assertEquals("AAAAAA", ((ScoreRecord)saved.elementAt(0)).name);
		assertEquals("15061990", ((ScoreRecord)saved.elementAt(0)).birthDate);
		assertEquals(0, screen.currentProfile);
	}
}
