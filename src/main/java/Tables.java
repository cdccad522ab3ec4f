/**
 * Holds constant integer tables reachable through the interface: menu-named tables as lists of
 * two-value rows, four groups of three values, and info and help text tables laid out in the same
 * four-by-three shape.
 */
public interface Tables
{
  /**
   * Same rows as mainMenu.
   */
  public static final int[][] itemTableA =
  {
    { 8, 19 }, { 9, 2000 }, { 12, 12 }, { 13, 13 }, { 14, 21 }
  };

  public static final int[][] mainMenu =
  {
    { 8, 19 }, { 9, 2000 }, { 12, 12 }, { 13, 13 }, { 14, 21 }
  };
  public static final int[][] trainingMenu =
  {
    { 15, 5009 }, { 16, 6000 }, { 21, 18 }
  };

  public static final int[][] pauseMenu =
  {
    { 65, 3000 }, { 66, 3001 }
  };
  /**
   * dailyMenu and dailyMenuDone differ only in the first row's second value.
   */
  public static final int[][] dailyMenu =
    {
      { 26, 6007 }, { 27, 6001 }, { 21, 6003 },
    };
  public static final int[][] dailyMenuDone =
    {
      { 26, 6008 }, { 27, 6001 }, { 21, 6003 },
    };
  public static final int[][] profileMenu =
  {
    { 2, 7 }, { 3, 2011 }, { 4, 2005 }
  };
  public static final int[][] categoryMenu =
  {
    {
      22,
      5005
    },
    {
      23,
      5006
    },
    {
      24,
      5007
    },
    {
      25,
      5008
    },
    { 21, 5015}
  };

  public static final int[][] calculationGames =
  {
    { 37, 5001 },
    { 38, 5001 },
    {41, 5001}
  };
  public static final int[][] memoryGames =
  {
    { 43, 5001 },
    { 44, 5001 },
    {46, 5001}
  };
  public static final int[][] logicGames =
  {
    { 47, 5001 },
    { 48, 5001 },
    {49, 5001}
  };
  public static final int[][] perceptionGames =
  {
    { 53, 5001 },
    { 54, 5001 },
    {55, 5001}
  };
  /**
   * Each row repeats the first column of calculationGames, memoryGames, logicGames and
   * perceptionGames, in that order.
   */
  public static final int[][] groupTable =
  {
    { 37, 38, 41 },{43,44,46},{47,48,49},{53,54,55}
  };
  public static final int[][] gameInfoTexts =
  {
    { 393210, 393211, 393214 },{393216,393217,393219},{393220,393221,393222},{393226,393227,393228}
  };
  public static final int[][] gameHelpTexts =
  {
    { 393230, 393231, 393234 },{393236,393237,393239},{393240,393241,393242},{393246,393247,393248}
  };

  public static final int[] codeTable =
  {
    131072,
    131070,
    131074
  };

  /**
   * The first two entries of codeTable.
   */
  public static final int[] codePair =
  {
    131072,131070
  };

  public static final int[] codeTableB =
  {
      65541,65540
  };
}
