/*
 * Keeps one player's profile: name, birth date, avatar, color, start and last-update times, best
 * time, a 30-entry result history and 20 best-score slots. write and read handle the fields in the
 * same order and the arrays at full length, so read must consume a stream produced by write from a
 * record of the same array sizes. addHistory, updateBest and isSameDay maintain and query the
 * saved results.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScoreRecord
{
  public int color;
  public short[] bestScores;
  public int avatar;
  public int version;
  public long bestTime;
  public long lastUpdateTime;
  public long startTime;
  public int historyCount;
  public short[] history;
  public String name;
  public String birthDate;

  public ScoreRecord()
  {
    super();
    this.name          = "";
    this.birthDate         = "";
    this.avatar         = 0;
    this.version       = 0;
    this.color         = 0;
    this.startTime     = 0L;
    this.startTime     = System.currentTimeMillis();
    this.history       = new short[30];
    this.bestScores    = new short[20];
    this.version       = 2;
  }

  public final void write(DataOutputStream _out) throws IOException
  {
    _out.writeUTF(this.name);
    _out.writeUTF(this.birthDate);
    _out.writeInt(this.avatar);
    _out.writeInt(this.color);
    _out.writeLong(this.startTime);
    _out.writeLong(this.lastUpdateTime);
    _out.writeLong(this.bestTime);
    // Every history slot is written regardless of historyCount, so the record size does not depend
    // on it.
    _out.writeInt(this.historyCount);

    for (int i = 0; i < this.history.length; i++)
    {
      _out.writeShort(this.history[i]);
     }

    for (int i = 0; i < this.bestScores.length; i++)
    {
      _out.writeShort(this.bestScores[i]);
    }
  }

  public final void read(DataInputStream _in) throws IOException
  {
    this.name           = _in.readUTF();
    this.birthDate          = _in.readUTF();
    this.avatar          = _in.readInt();
    this.color          = _in.readInt();
    this.startTime      = _in.readLong();
    this.lastUpdateTime = _in.readLong();
    this.bestTime       = _in.readLong();
    this.historyCount = _in.readInt();

    for (int i = 0; i < this.history.length; i++)
    {
      this.history[i] = _in.readShort();
    }

    for (int i = 0; i < this.bestScores.length; i++)
    {
      this.bestScores[i] = _in.readShort();
    }
  }

  /**
   * Expects DDMMYYYY; "01022000" gives day 1, month 2, year 2000 and passes, while a shorter or
   * non-numeric string throws and yields false.
   */
  public static final boolean isValidDate(String _date)
  {
    try
    {
      int d = Integer.parseInt(_date.substring(0, 2));
      int m = Integer.parseInt(_date.substring(2, 4));
      int y = Integer.parseInt(_date.substring(4, 8));

      if (d < 1 || 31 < d)
      {
        return false;
      }

      if (m < 1 || 12 < m)
      {
        return false;
      }

      if (y < 1800 || 2100 < y)
      {
        return false;
      }

      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public final void addHistory(int _time)
  {
    // When full, drop the oldest entry to make room at the end
    if (this.history.length <= this.historyCount)
    {
      for (int i = 1; i < this.history.length; i++)
      {
        this.history[i - 1] = this.history[i];
      }

      // With 30 slots the count drops to 29, so the new value lands in the last slot.
      this.historyCount = this.history.length - 1;
    }

    this.history[this.historyCount] = (short)_time;
    this.historyCount++;
    this.lastUpdateTime = System.currentTimeMillis();
  }

  public final int getLastHistory()
  {
    // With no history yet this returns slot 0.
    return this.history[Math.max(0, this.historyCount - 1)];
  }

  public final void updateBest(int _time, int _level, int _stage)
  {
    // Five stages per level share the 20 slots, so level 1 stage 2 is slot 7; only a larger time
    // replaces the stored one.
    this.bestScores[(_level * 5) + _stage] = (short)Math.max(_time, this.bestScores[(_level * 5) + _stage]);
  }

  public final boolean isSameDay()
  {
    // Whole days since the epoch in UTC; two times match when they fall in the same UTC day.
    int last = (int)(this.lastUpdateTime / 86400000L);

    if ((last) == (int)(System.currentTimeMillis() / 86400000L))
    {
      return true;
    }

    return false;
  }
}
