/*
 * Drives the application from its own thread: a fixed 100 ms loop advances a small state machine,
 * then forces a synchronous repaint that draws the current state. Start-up runs from sprite
 * loading through a splash animation and a logo screen into a loading phase, and finally into
 * GameScreen, which receives this canvas and takes over both update and paint. Key events are
 * folded into bit masks that game code polls through isKeyHeld and consumeKeys. The MIDlet and
 * Display are kept in static fields so other code can reach them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends FullCanvas implements Runnable, AngleTable, Tables
{
	/**
	 * Mask of the last key press, kept until a consumeKeys match clears it; only one key's bits
	 * are held at a time.
	 */
	public int pressedKeys;
	/**
	 * Mask of the key currently down; any release clears it.
	 */
	private int heldKeys;
	private GameScreen scene;
	private int width;
	private int height;
	private int state;
	private boolean running;
	private boolean needsRepaint;
	private Sprite splash;
	private Image logoImage;
	private int splashTimer;

	private static MIDlet midlet;
	private static Display display;

	public MainCanvas(MIDlet host, Display dis)
	{
		this.pressedKeys = 0;
		this.heldKeys = 0;
		this.scene = null;
		this.width = 0;
		this.height = 0;
		this.state = 0;
		this.running = false;
		this.needsRepaint = false;

		midlet = host;
		display = dis;

		Thread t = new Thread(this);
		// The loop thread starts as soon as the canvas is built, and run reads the canvas size
		// when it begins.
		t.start();
	}

	public final void paint(Graphics g)
	{
		// Paint requests from the system are ignored unless the loop or requestRepaint asked for
		// one, so each update is drawn once.
		if (!this.needsRepaint)
		{
			return;
		}

		this.needsRepaint = false;

		if (this.running)
		{
			renderState(g);
		}
	}

	public final void hideNotify()
	{
		if (this.scene != null)
		{
			// The game is paused when the canvas is hidden; showNotify does nothing, so it does
			// not resume it.
			this.scene.pause();
		}
	}

	public final void showNotify()
	{
	}

	public final void run()
	{
		int timeSlice = 100;
		long startTime;
		long sleepTime;
		this.width = getWidth();
		this.height = getHeight();
		try
		{
			this.running = true;

			while (this.running)
			{
				startTime = System.currentTimeMillis();

				updateState();

				this.needsRepaint = true;
				repaint();
				serviceRepaints();

				// Sleeps for the rest of the 100 ms slice: a frame that took 30 ms sleeps 70, and
				// an overrun gives a negative value that sleepFor skips.
				sleepTime = timeSlice - (System.currentTimeMillis() - startTime);
				sleepFor(sleepTime);
			}

			// Reached once state 1 has cleared running; the MIDlet is then told to finish.
			notifyExit();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public static final void notifyExit()
	{
		try
		{
			MainCanvas.midlet.notifyDestroyed();
		}
		catch (Exception err)
		{
		}
	}

	public final void requestRepaint()
	{
		this.needsRepaint = true;
		repaint();
		serviceRepaints();
	}

	private void sleepFor(long sleepTime)
	{
		try
		{
			if (0L < sleepTime)
			{
				Thread.sleep(sleepTime);
			}
		}
		catch (Exception err)
		{
		}
	}

	private void initSplash()
	{
		try
		{
			Sprite.loadAll();
			this.splash = Sprite.createInstance(22, 0); // 22 = 0x16
			this.splash.playSequence(0, false);
		}
		catch (Exception err)
		{
		}

		// Moves on to the splash even if loading failed, because the splash render checks for a
		// null sprite.
		setState(2);
	}

	public final void setState(int state)
	{
		switch (state)
		{

		case 2: // Splash screen
		{
			// Counted down once per frame in updateState; the post-decrement test against 0 makes
			// 25 last 26 frames, about 2.6 s.
			this.splashTimer = 25;
			break;
		}

		case 3: // Create the game screen
		{
			this.scene = GameScreen.getInstance();
			this.scene.init(this, this.width, this.height);
			break;
		}

		case 23: // Load the logo image
		{
			try
			{
				this.splashTimer = 10;
				this.logoImage = Image.createImage("/corbis_logo.png");
			}
			catch (Exception err)
			{
			}
			break;
		}

		}

		this.state = state;
	}

	private void updateState()
	{
		switch (this.state)
		{

		case 0: // Init splash
		{
			initSplash();
			break;
		}

		case 1: // Stop
		{
			stopRunning();
			break;
		}

		case 2: // Splash sprite
		{
			if (this.splashTimer-- <= 0)
			{
				setState(23);
				this.splash = null;

				// Releasing the splash sprite type and flushing the cache frees that memory before
				// the logo and game load.
				Sprite.releaseCacheIndex(22);
				Sprite.flushCache();

				System.gc();
			}
			break;
		}

		case 3: // Game loading
		{
			// runLoader is called once per frame until it reports completion; then loadProgress is
			// reset and the game state begins.
			if (this.scene.runLoader())
			{
				this.scene.loadProgress = 0;
				setState(14);
			}
			break;
		}

		case 14: // Game update
		{
			if (null != this.scene)
			{
				this.scene.processState();
			}
			break;
		}

		case 23: // Logo
		{
			if (this.splashTimer-- <= 0)
			{
				this.logoImage = null;
				setState(3);
			}
			break;
		}

		}
	}

	private void renderState(Graphics g)
	{
		switch (this.state)
		{

		case 0: // Init splash
			break;

		case 1: // Stop
			break;

		case 2: // Background + splash sprite
		{
			g.setColor(backgroundColors[0]);
			g.fillRect(0, 0, this.width, this.height);

			if (null != this.splash)
			{
				this.splash.update();
				this.splash.draw(g, this.width / 2, this.height / 2);
			}
			break;
		}

		case 3: // Game loading
		{
			renderScene(g);
			break;
		}

		case 14: // Game
		{
			if (null != this.scene)
			{
				this.scene.paint(g);
			}
			break;
		}

		case 23: // Background + logo
		{
			renderLogo(g);
			break;
		}

		}
	}

	private void renderScene(Graphics g)
	{
		if (null != this.scene)
		{
			this.scene.paintLoading(g);
		}
	}

	private void renderLogo(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.width, this.height);
		g.drawImage(this.logoImage, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void stopRunning()
	{
		this.running = false;
	}

	public final void clearKeys()
	{
		this.pressedKeys = 0;
		this.heldKeys = 0;
	}

	public final boolean isKeyHeld(int mask)
	{
		if (0 != (mask & this.heldKeys))
			return true;
		else
			return false;
	}

	public final boolean consumeKeys(int mask)
	{
		// Any overlap with the mask clears the whole pressed mask, so one press is consumed by the
		// first matching check. Callers pass combined masks; for example 4098 is 4096 | 2, key 4
		// or LEFT.
		boolean b = 0 != (mask & this.pressedKeys);

		if (b)
		{
			this.pressedKeys = 0;
		}

		return b;
	}

	public final void keyPressed(int keyCode)
	{
		// Presses of -12 are ignored entirely and change neither mask.
		if (keyCode == -12)
		{
			return;
		}

		this.pressedKeys = mapKeyToMask(keyCode);
		this.heldKeys = this.pressedKeys;
	}

	public final void keyReleased(int keyCode)
	{
		this.heldKeys = 0;
	}

	public final int mapKeyToMask(int keyCode)
	{
		if (keyCode == -6)
		{
			return 262144;
		}
		else if (keyCode == -7)
		{
			return 524288;
		}

		// Number, star and pound keys are matched first and win over any game action the device
		// gives those keys, so key 5 always yields 8192 rather than FIRE's 32.
		switch (keyCode)
		{
		case KEY_NUM1:
			return 512;
		case KEY_NUM2:
			return 1024;
		case KEY_NUM3:
			return 2048;
		case KEY_NUM4:
			return 4096;
		case KEY_NUM6:
			return 16384;
		case KEY_NUM7:
			return 32768;
		case KEY_NUM8:
			return 65536;
		case KEY_NUM9:
			return 131072;
		case KEY_STAR:
			return 128;
		case KEY_NUM0:
			return 256;
		case KEY_POUND:
			return 64;
		case KEY_NUM5:
			return 8192;
		}

		// A failing getGameAction leaves 0, which matches no case, so unknown keys yield the empty
		// mask 0.
		int gameAction = 0;
		try
		{
			gameAction = getGameAction(keyCode);
		}
		catch (Exception err)
		{
		}
		switch (gameAction)
		{
		case UP:
			return 4;
		case DOWN:
			return 16;
		case LEFT:
			return 2;
		case RIGHT:
			return 8;
		case FIRE:
			return 32;
		}

		return 0;
	}

	public static final MIDlet getMidlet()
	{
		return midlet;
	}

	public static final Display getDisplay()
	{
		return display;
	}
}
