/*
 * Runs the MIDlet inside headless MicroEmulator and lets tests act as a player. press sends key
 * events to the canvas, waitFor and waitUntil poll until the screen reaches a state, and get and
 * set reach private fields by reflection. Every press and waitFor first needs the screen ready
 * with loadProgress 0, so keys are never sent during a load. savedProfiles reads the record store
 * directly to see what the game stored.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Drives the real MIDlet in MicroEmulator's headless mode: keys go to the canvas as a phone's would.
final class Game
{
	/**
	 * These key codes are sent unchanged to keyPressed; digit keys use their character codes
	 * instead.
	 */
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

	// the first start: language list, sound question, then the "create a profile" message
	static GameScreen firstStart() throws Exception
	{
		start();
		waitFor(4);
		press(FIRE);
		waitFor(5);
		press(FIRE);
		waitFor(6);
		return screen();
	}

	// the player leaves the game and starts it again; the record store stays
	static GameScreen restart() throws Exception
	{
		set(MainCanvas.class, screen().host, "running", false);
		// Setting running to false ends the canvas loop. Once the MIDlet is gone, the static
		// instances are cleared so that the wait after initMIDlet sees only the new screen.
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
		set(GMIDlet.class, null, "instance", null);
		set(GameScreen.class, null, "instance", null);
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitUntil(() -> null != screen() && null != screen().host && 0 != screen().selection && screen().ready, 30000);
		return screen();
	}

	// from the name grid: a name of the given number of letters, the birth date, the first avatar
	static void createProfile(int letters, String date) throws Exception
	{
		waitFor(2002);
		for (int i = 0; i < letters; i++)
		{
			press(FIRE);
		}
		// LEFT_SOFT confirms the name and, below, the date.
		press(LEFT_SOFT);
		waitFor(2003);
		digits(date);
		press(LEFT_SOFT);
		waitFor(2004);
		press(FIRE);
	}

	// the profiles as the record store "EBG_1" keeps them
	static Vector savedProfiles() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("EBG_1", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// These seven header reads must match the stored layout field for field, or the profile
		// count and every profile after it are read from the wrong bytes.
		in.readInt();
		in.readBoolean();
		in.readBoolean();
		in.readInt();
		in.readBoolean();
		in.readInt();
		in.readInt();
		Vector profiles = new Vector();
		for (int n = in.readInt(); 0 < n; n--)
		{
			ScoreRecord record = new ScoreRecord();
			record.read(in);
			profiles.addElement(record);
		}
		return profiles;
	}

	static ScoreRecord savedProfile(int index)
	{
		try
		{
			return (ScoreRecord)savedProfiles().elementAt(index);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static GameScreen screen()
	{
		return (GameScreen)get(GameScreen.class, null, "instance");
	}

	static Object get(Class type, Object target, String name)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void set(Class type, Object target, String name, Object value)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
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
		// The 250 ms sleep spaces the key presses apart.
		Thread.sleep(250);
	}

	static void digits(String text) throws InterruptedException
	{
		for (int i = 0; i < text.length(); i++)
		{
			// A digit character is its own key code: '0' to '9' are 48 to 57, the MIDP KEY_NUM0 to
			// KEY_NUM9.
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
				// The timeout message names the selection state reached, or "-" when there is no
				// screen.
				throw new AssertionError("timed out; state " + (null == screen() ? "-" : String.valueOf(screen().selection)));
			}
			Thread.sleep(50);
		}
	}
}
