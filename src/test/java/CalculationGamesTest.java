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
}
