/*
 * Checks GameBase's scoring, level steps and pause clock on an OrbitScreen that is never
 * initialised. The bounds are 100 and 200 tenths, that is 10 s and 20 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameBaseTest
{
	private static GameBase game(int levels, int rounds)
	{
		GameBase game = new OrbitScreen();
		game.setLimits(levels, rounds);
		game.setTimeBounds(100, 200);
		game.startClock();
		return game;
	}

	@Test
	public void scoreCountsPassedRoundsAndTime()
	{
		GameBase game = game(20, 10);
		for (int i = 0; i < 10; i++)
		{
			game.step(true);
		}
		// The rounds are played at once, so the time clamps to the 100-tenth bound: all 10 passed
		// give 1000, and 9 passed give 900.
		game.stampEnd();
		assertEquals(1000, game.getScore());

		game = game(20, 10);
		for (int i = 0; i < 10; i++)
		{
			game.step(0 != i);
		}
		game.stampEnd();
		assertEquals(900, game.getScore());

		game = game(20, 10);
		for (int i = 0; i < 10; i++)
		{
			game.step(true);
		}
		Game.set(GameBase.class, game, "startTime", System.currentTimeMillis() - 15000L);
		game.stampEnd();
		assertEquals(500, game.getScore());
		// endTime is already stamped, so moving the start back gives about 25 s, which clamps to
		// 200 tenths and scores 0.
		Game.set(GameBase.class, game, "startTime", System.currentTimeMillis() - 25000L);
		assertEquals(0, game.getScore());
	}

	@Test
	public void levelRisesOnAPassFallsOnAMissAndTheGameEndsAfterItsRounds()
	{
		GameBase game = game(3, 5);
		game.step(false);
		assertEquals(0, game.level);
		game.step(true);
		game.step(true);
		game.step(true);
		// Three passes from level 0 reach 1, then 2, then stay at the top level 2.
		assertEquals(2, game.level);
		assertFalse(game.isFinished());
		game.step(false);
		assertEquals(1, game.level);
		assertTrue(game.isFinished());
	}

	@Test
	public void pausedTimeIsNotCounted() throws Exception
	{
		GameBase game = game(3, 5);
		game.pause();
		Thread.sleep(300);
		assertTrue(game.getElapsedTime() < 100);
		game.resume();
		assertFalse(game.paused);
		assertTrue(game.getElapsedTime() < 100);
	}
}
