/*
 * Streams one sprite's bytes out of data split across resources /spr_0, /spr_1 and so on. The
 * index resource /spr_ starts with the per-file size, held in spritesPerFile, followed by one int
 * start position per sprite; the constructor turns that position into a file number and offset and
 * skips there, and read opens the next file whenever the offset reaches the per-file size.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteStream extends InputStream
{
  private int fileIndex;
  private int offset;
  private int spritesPerFile;
  private DataInputStream dataStream;

  public SpriteStream(int _index) throws IOException
  {
    super();
    Class cls = this.getClass();

    DataInputStream in = new DataInputStream(cls.getResourceAsStream("/spr_"));
    this.spritesPerFile = in.readInt();

    if (_index < 0)
    {
      this.offset = 0;
      this.fileIndex = 0;
    }
    else
    {
      // Each table entry is a 4-byte int, so sprite n's entry lies 4n bytes further on.
      int r = in.skipBytes(_index << 2);
      if (r != _index << 2)
      {
        System.out.println("ASSERT: corrupted sprite index file");
      }

      int si = in.readInt();
      // With 1000 per file, position 2500 maps to file 2, offset 500.
      this.fileIndex = si / this.spritesPerFile;
      this.offset = si % this.spritesPerFile;
    }

    String n = new StringBuffer().append("/spr_").append(this.fileIndex).toString();
    this.dataStream = new DataInputStream(cls.getResourceAsStream(n));
    int r = this.dataStream.skipBytes(this.offset);
    if (r != this.offset)
    {
      System.out.println("ASSERT: seeking in sprite data file failed");
    }
    in.close();
  }

  private void openNextFile() throws IOException
  {
    this.dataStream.close();
    String n = new StringBuffer().append("/spr_").append(++this.fileIndex).toString();
    this.dataStream = new DataInputStream(this.getClass().getResourceAsStream(n));
    this.offset = 0;
  }

  public final int read() throws IOException
  {
    int retval = this.dataStream.read();
    this.offset++;

    if (this.offset == this.spritesPerFile)
    {
      this.openNextFile();
    }
    return retval;
  }

  public final void close() throws IOException
  {
    this.dataStream.close();
    this.dataStream = null;
  }
}
