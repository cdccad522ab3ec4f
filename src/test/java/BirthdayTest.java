/*
 * Makes a profile of three letters born on today's day and month in 1980, with both padded to two
 * places, then restarts. The message at state 22 must contain AAA, and FIRE then leads to state 5.
 */
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class BirthdayTest
{
	@Test
	public void aProfileBornTodayIsGreetedAtStart() throws Exception
	{
		Game.firstStart();
		Game.press(Game.FIRE);
		Calendar today = Calendar.getInstance();
		Game.createProfile(3, BitmapFont.padNumber(today.get(Calendar.DAY_OF_MONTH), 2) + BitmapFont.padNumber(today.get(Calendar.MONTH) + 1, 2) + "1980");
		Game.waitFor(7);

		GameScreen screen = Game.restart();
		Game.waitFor(22);
		String greeting = String.join(" ", (String[])Game.get(MenuScreen.class, screen, "bodyLines"));
		assertTrue(greeting, greeting.contains("AAA"));
		Game.press(Game.FIRE);
		Game.waitFor(5);
	}
}
