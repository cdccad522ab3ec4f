import org.junit.BeforeClass;
import org.junit.Test;

public class PerceptionGamesTest
{
	@BeforeClass
	public static void startWithAProfile() throws Exception
	{
		Player.startWithAProfile();
	}

	@Test
	public void orbits() throws Exception
	{
		Player.train(3, 0, 1);
	}

	@Test
	public void twins() throws Exception
	{
		Player.train(3, 1, 7);
	}

	@Test
	public void cups() throws Exception
	{
		Player.train(3, 2, 7);
	}
}
