/*
 * Abstract game base on GameScreen that holds static route and spawn tables, shared flags and
 * control indices, and sets the upload server from the MIDlet descriptor when constructed.
 */
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.nokia.n60m2.GameScreen;

public abstract class BaseGame extends GameScreen
{
  public static int tenIndex, elevenIndex, nineIndex, sevenIndex, sixIndex, oneIndex, eightIndex, zeroIndex, resetIndex, fiveIndex, twoIndex, fourIndex, threeIndex;

  /**
   * Each row is a sequence of indices starting at 0; the rows differ in length, from three to five
   * entries.
   */
  public static final short routes[][] =
          {
                  {0, 1, 3},
                  {0, 2, 3},
                  {0, 1, 2, 3, 4},
                  {0, 3, 4}
          };

  public static final short[][] spawnCounts = new short[][]
          {
                  {4, 20},
                  {5, 20},
                  {6, 20},
                  {1, 1},
          };
  public static boolean running = true, loading = false, finished = false, paused2 = false;
  /**
   * Starts with a single null row, so grid[0] has to be allocated before any element of it is
   * read.
   */
  public static byte[][] grid = new byte[][]
          {
                  null
          };
  HttpRequestThread httpRequest;
  boolean useHostHeader = false;
  /**
   * The upload server: the MIDlet property Upload-URL, else the game's own address.
   */
  String uploadHost;

  static {
    // Control digit indices
    zeroIndex = 0;
    // resetIndex shares 0 with zeroIndex, so both name the same control slot.
    resetIndex = 0;
    oneIndex = 1;
    twoIndex = 2;
    threeIndex = 3;
    fourIndex = 4;
    fiveIndex = 5;
    sixIndex = 6;
    sevenIndex = 7;
    eightIndex = 8;
    nineIndex = 9;
    tenIndex = 10;
    elevenIndex = 11;
  }

  public BaseGame(MIDlet parent)
  {
    super(parent);
    // getAppProperty yields null when the descriptor lacks the property, which selects the
    // built-in fallback below.
    uploadHost = parent.getAppProperty("Upload-URL");
    if (uploadHost == null)
      uploadHost = "http://203.0.113.1:80";
  }
}
