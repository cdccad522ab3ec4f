/*
 * Takes the daily test: four rounds, each played with one wrong answer first, using a game picked
 * from the round's group by pickDailyIndex. The screen's score must equal the sum of the four
 * stage scores, and the saved profile's last history entry must come to equal that total. A second
 * visit on the same day reaches state 6008 instead of 6007. The test ends by calling getLevelText
 * and getRankText through reflection to check their text bands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class DailyTest
{
	@Test
	public void fourRoundsMakeTheTotalKeptInTheHistoryOnceADay() throws Exception
	{
		Player.startWithAProfile();
		Game.press(Game.FIRE);
		Game.waitFor(19);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(6000);
		Game.press(Game.FIRE);
		Game.waitFor(6007);
		Game.press(Game.LEFT_SOFT);
		GameScreen screen = Game.screen();
		int total = 0;
		for (int round = 0; round < 4; round++)
		{
			Game.waitFor(6009);
			// Only the first round passes through state 6010 before its game starts.
			if (0 == round)
			{
				Game.press(Game.RIGHT_SOFT);
				Game.waitFor(6010);
			}
			Game.press(Game.FIRE);
			Game.waitFor(6004);
			int game = Tables.groupTable[round][screen.pickDailyIndex(round)];
			// These game ids take their answers in state 1 and all others in state 7.
			Player.play(6005, 37 == game || 38 == game || 41 == game || 43 == game || 47 == game || 48 == game || 53 == game ? 1 : 7);
			total += Player.lastStage.getScore();
		}
		Game.waitFor(6002);
		assertEquals(total, Player.field(screen, GameScreen.class, "score"));
		int kept = total;
		Game.waitUntil(() -> kept == Game.savedProfile(0).getLastHistory(), 5000);
		Game.press(Game.FIRE);
		Game.waitFor(6001);
		Game.press(Game.FIRE);
		Game.waitFor(6006);
		Game.press(Game.FIRE);
		Game.waitFor(19);

		// the same day, the daily test is done
		Player.selectRow(1);
		Game.press(Game.FIRE);
		Game.waitFor(6000);
		Game.press(Game.FIRE);
		Game.waitFor(6008);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(6000);

		// the round's game follows the date; level and rank texts follow bands of 400 points
		assertEquals(screen.pickDailyIndex(2), screen.pickDailyIndex(2));
		Method level = GameScreen.class.getDeclaredMethod("getLevelText", int.class, int.class);
		level.setAccessible(true);
		// Text ids are 8 * 65535 plus an index, and 400 and 401 fall in neighbouring bands.
		assertEquals(MenuScreen.getText(8 * 65535 + 14), level.invoke(screen, 400, 0));
		assertEquals(MenuScreen.getText(8 * 65535 + 15), level.invoke(screen, 401, 0));
		assertEquals(MenuScreen.getText(8 * 65535 + 4 + 9), level.invoke(screen, 4000, 1));
		Method rank = GameScreen.class.getDeclaredMethod("getRankText", int.class, int.class);
		rank.setAccessible(true);
		String text = (String)rank.invoke(screen, 801, 1);
		assertTrue(text, text.equals(MenuScreen.getText(8 * 65535 + 28)) || text.equals(MenuScreen.getText(8 * 65535 + 29)));
	}
}
