/*
 * Starts the application by building one MainCanvas on the device display and showing it; pause
 * and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet
{
  private static GMIDlet instance = null;
  private static MainCanvas canvas = null;
  private static Display display = null;

  public final void startApp() throws MIDletStateChangeException
  {
    // The static instance guard keeps the first canvas when startApp runs again, such as on resume
    // after a pause.
    if (instance == null)
    {
      instance = this;
      display = Display.getDisplay(this);
      canvas = new MainCanvas(this, display);
      display.setCurrent(canvas);
    }
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
  }
}
