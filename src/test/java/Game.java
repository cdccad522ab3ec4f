import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Drives the real MIDlet in MicroEmulator's headless mode: keys go to the canvas as a phone's would.
final class Game
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	private Game()
	{
	}

	static GameScreen start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/brain-game.jad", "GMIDlet" });
		waitUntil(() -> null != screen() && null != screen().host && 0 != screen().selection && screen().ready, 30000);
		return screen();
	}

	static GameScreen screen()
	{
		try
		{
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("instance");
			f.setAccessible(true);
			return (GameScreen)f.get(null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void press(int keyCode) throws InterruptedException
	{
		waitUntil(() -> screen().ready && 0 == screen().loadProgress, 10000);
		screen().host.keyPressed(keyCode);
		screen().host.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void digits(String text) throws InterruptedException
	{
		for (int i = 0; i < text.length(); i++)
		{
			press(text.charAt(i));
		}
	}

	static void waitFor(int selection) throws InterruptedException
	{
		waitUntil(() -> selection == screen().selection && screen().ready && 0 == screen().loadProgress, 15000);
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitUntil(Condition condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (end < System.currentTimeMillis())
			{
				throw new AssertionError("timed out; state " + (null == screen() ? "-" : String.valueOf(screen().selection)));
			}
			Thread.sleep(50);
		}
	}
}
