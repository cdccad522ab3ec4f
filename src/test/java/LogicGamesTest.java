/*
 * Plays each of the three logic games once in free training; the third takes answers in state 7,
 * the others in state 1.
 */
import org.junit.BeforeClass;
import org.junit.Test;

public class LogicGamesTest
{
	@BeforeClass
	public static void startWithAProfile() throws Exception
	{
		Player.startWithAProfile();
	}

	@Test
	public void pathWalk() throws Exception
	{
		Player.train(2, 0, 1);
	}

	@Test
	public void cubeCount() throws Exception
	{
		Player.train(2, 1, 1);
	}

	@Test
	public void ladder() throws Exception
	{
		Player.train(2, 2, 7);
	}
}
