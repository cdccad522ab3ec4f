/*
 * Plays one sound at a time through the Nokia Sound API from byte arrays loaded up front.
 * loadSources normalises each name and reads every resource into memory. play records the
 * requested index, and playSound closes any current player, builds a Sound from the cached bytes
 * and starts it. State lives in playerStates[playerNr], written by playSound, closePlayer and the
 * soundStateChanged callback, while getState reports 3 when no player exists. Errors are swallowed
 * and reported as false or a null buffer.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class SoundPlayer implements SoundListener
{
  private boolean enabled = true;
  /**
   * Static, so every instance reads and writes the same slot of its three-slot playerStates.
   */
  public static int playerNr = 1;
  public int currentSound = -1;
  private int volume = 100;
  public int[] playerStates;
  private int requested = 0;
  private String[] sources = null;
  private byte[][] data = null;
  private Sound player;

  /**
   * A '/' is added unless the name starts with one, and .ott is added unless it ends in .wav,
   * .jts, .mid or .mp3, so "beep" becomes "/beep.ott". Any exception, including a null name,
   * returns false.
   */
  public final synchronized boolean loadSources(String[] sources)
  {
    try
    {
      this.sources = new String[sources.length];
      for (int i = 0; i < sources.length; i++)
      {
        if (sources[i].indexOf('/') != 0)
          this.sources[i] = new StringBuffer().append("/").append(sources[i]).toString();
        else {
          this.sources[i] = sources[i];
        }
        if (needsOttSuffix(this.sources[i])) {
          this.sources[i] = new StringBuffer().append(this.sources[i]).append(".ott").toString();
        }
      }
      this.playerStates = new int[3];
      this.data = new byte[this.sources.length][];
      // A resource that cannot be read leaves a null entry instead of failing the load.
      for (int i = 0; i < this.sources.length; i++)
        this.data[i] = readResource(this.sources[i]);
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final synchronized boolean allocatePlayer(int source)
  {
    try
    {
      this.player = new Sound(this.data[source], 1);
      System.out.println("ott sound 2");
      System.out.println("ott sound 4");
      // A failed listener registration is ignored, so the new player is kept.
      try
      {
        this.player.setSoundListener(this);
      }
      catch (Exception e)
      {
      }
      Thread.yield();
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  private synchronized boolean playSound(int source, int loops)
  {
    // With sound disabled, the call reports success without playing anything.
    if (!this.enabled) {
      return true;
    }
    // stop closes the current player first, so the checks below usually find no player and
    // allocate a fresh Sound for each play.
    stop();
    try
    {
      if (getState() == 0) {
        return false;
      }
      if (this.currentSound != source) {
        closePlayer();
      }
      if ((null == this.player) || ((0 != getState()) && (1 != getState())))
      {
        if (!allocatePlayer(source))
          return false;
      }
      this.player.play(loops);
      // 0 stands for playing until soundStateChanged records another state.
      this.playerStates[playerNr] = 0;
      this.currentSound = source;
      return true;
    }
    catch (Exception e)
    {
      closePlayer();
    }
    return false;
  }

  public final synchronized void stop()
  {
    closePlayer();
  }

  public final synchronized void closePlayer()
  {
    try
    {
      // Closes only when a player exists, the state table is loaded and the state is not already
      // 3; storing 3 then marks the player as closed.
      if ((null != this.player) && (null != this.playerStates) && (3 != getState()))
      {
        try
        {
          this.player.stop();
        }
        catch (Exception e)
        {
        }
        this.player = null;
        this.playerStates[playerNr] = 3;
      }
    }
    catch (Exception e)
    {
    }
  }

  public final int getState()
  {
    if (null == this.player) {
      return 3;
    }
    return this.playerStates[playerNr];
  }

  public final synchronized void setVolume(int volume)
  {
    try
    {
      this.volume = volume;
      // Volume 0 to 100 is scaled to a gain of 0 to 255, so 50 gives 12750 / 100 = 127. If this
      // throws, for example with no player, the stored volume is kept.
      this.player.setGain(this.volume * 255 / 100);
    }
    catch (Exception localException)
    {
    }
  }

  public final boolean play(int source)
  {
    if (source < 0)
      return false;
    this.requested = source;
    // 127 is passed as the loop count to Sound.play.
    return playSound(this.requested, 127);
  }

  public final boolean replay()
  {
    return playSound(this.requested, 127);
  }

  public final void release()
  {
    closePlayer();
  }

  public final int getStatus()
  {
    return getState();
  }

  /**
   * Listener callback from the Sound API; only playing and stopped events are copied into the
   * state slot.
   */
  public final synchronized void soundStateChanged(Sound sound, int state)
  {
    if (state == Sound.SOUND_PLAYING)
    {
      this.playerStates[playerNr] = Sound.SOUND_PLAYING;
    }
    else if (state == Sound.SOUND_STOPPED)
      this.playerStates[playerNr] = Sound.SOUND_STOPPED;
  }

  /**
   * Copies the stream one byte at a time. A missing resource gives a null stream, the read throws,
   * and null is returned.
   */
  private byte[] readResource(String source)
  {
    byte[] buffer = null;
    try
    {
      InputStream is = getClass().getResourceAsStream(source);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int b = 0;
      for (b = is.read(); 0 <= b; b = is.read())
        out.write(b);
      buffer = out.toByteArray();
      is.close();
      System.gc();
    }
    catch (Exception e)
    {
    }
    return buffer;
  }

  private boolean needsOttSuffix(String source)
  {
    if (source.endsWith(".wav"))
      return false;
    if (source.endsWith(".jts"))
      return false;
    if (source.endsWith(".mid"))
      return false;
    if (source.endsWith(".mp3"))
      return false;
    return true;
  }
}
