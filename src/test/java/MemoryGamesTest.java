/*
 * Plays each of the three memory games once in free training; the first takes answers in state 1,
 * the others in state 7.
 */
import org.junit.BeforeClass;
import org.junit.Test;

public class MemoryGamesTest
{
	@BeforeClass
	public static void startWithAProfile() throws Exception
	{
		Player.startWithAProfile();
	}

	@Test
	public void countIn() throws Exception
	{
		Player.train(1, 0, 1);
	}

	@Test
	public void arrowMemory() throws Exception
	{
		Player.train(1, 1, 7);
	}

	@Test
	public void cardPairs() throws Exception
	{
		Player.train(1, 2, 7);
	}
}
