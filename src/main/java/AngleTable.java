// Constant tables shared by the canvas, the menus and the games:
// trigonometry, axis labels, colours, sound and font resources and menu grids.
public interface AngleTable
{
  // one entry a degree, scaled by 1000
  public static final int[] sin = createSines(0);
  /**
   * The index must stay within 0..359. cos[i] equals sin[i + 90], but it is read from its own
   * table, so callers never wrap the index.
   */
  public static final int[] cos = createSines(90);

  // axis labels, top to bottom: daily score graph and result panel, free-training result bar
  public static final String[] labels = { "4000", "3000", "2000", "1000", "0" };
  public static final String[] altLabels = { "1000", "750", "500", "250", "0" };

  // indexed by ScoreRecord.version
  public static final int[] angleSteps = { 0, 1, 2 };

  public static final String[] soundSources = { "music" };

  // palette pages of the small font: 0 normal, 1 highlighted
  public static final byte[][] fontPalettes =
  {
    { (byte)0xFF, (byte)0x9C, 0x00 },
    { 0x77, 0x77, 0x77 }
  };

  // indexed by the theme: 0 before a profile is chosen, version + 1 after
  public static final int[] backgroundColors = { 0x1848BB, 0x1848BB, 0x1848BB, 0x20305A };
  /**
   * Uses the same theme index as backgroundColors. Both hold four entries, one more than
   * angleSteps has versions.
   */
  public static final int[] barColors = { 0xFF6600, 0xFF6600, 0xFF6600, 0xFFCC00 };

  // row lengths of the name grid, the date pad and the colour grid
  public static final int[] letterRows = { 10, 10, 10, 10 };
  public static final int[] digitRows = { 4, 4, 3 };
  public static final int[] colorRows = { 4, 4 };

  // text ids of the two avatars
  public static final int[] avatarTextIds = { 65540, 65541 };

  static int[] createSines(int phase)
  {
    int[] table = new int[360];
    for (int i = 0; i < table.length; i++)
    {
      // Adding 0.5 and taking floor rounds half up. For 30 degrees, 499.9999… becomes
      // floor(500.4999…) = 500.
      table[i] = (int)Math.floor(Math.sin(Math.toRadians(i + phase)) * 1000 + 0.5);
    }
    return table;
  }
}
