/*
 * Plays each of the three calculation games once in free training on one shared profile. It also
 * checks pausing: while paused the elapsed game time does not grow, resuming keeps the game
 * screen, and the pause list's second entry quits to the category list with no stage left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CalculationGamesTest
{
	@BeforeClass
	public static void startWithAProfile() throws Exception
	{
		Player.startWithAProfile();
	}

	@Test
	public void quickSums() throws Exception
	{
		Player.train(0, 0, 1);
	}

	@Test
	public void missingTerm() throws Exception
	{
		Player.train(0, 1, 1);
	}

	@Test
	public void sumFinder() throws Exception
	{
		Player.train(0, 2, 1);
	}

	@Test
	public void pauseListResumesAndQuits() throws Exception
	{
		Player.openGame(0, 0);
		Game.press(Game.FIRE);
		Game.waitFor(5003);
		GameScreen screen = Game.screen();
		GameBase stage = Player.stage();
		Game.press(Game.RIGHT_SOFT);
		Game.waitUntil(() -> stage.paused, 5000);
		long elapsed = stage.getElapsedTime();
		Thread.sleep(1000);
		assertEquals(elapsed, stage.getElapsedTime());
		Game.press(Game.FIRE);
		Game.waitUntil(() -> !stage.paused, 5000);
		assertEquals(5003, screen.selection);
		// Staying below elapsed + 900 shows that the second spent paused was not counted.
		assertTrue(stage.getElapsedTime() < elapsed + 900);
		Game.press(Game.RIGHT_SOFT);
		Game.waitUntil(() -> stage.paused, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(5005);
		assertNull(Player.stage());
		Player.backToMainMenu();
	}
}
