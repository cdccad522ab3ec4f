/*
 * Runs a path-tracing round. buildPipe hides a random self-avoiding path of thresholds[level]
 * cells that starts on a board edge, and the player steers a cursor from that start along
 * connected cells. Each step writes the exit direction into the cell being left and locks the cell
 * entered. update moves through state 0 (build), 1 (input), then 3 (success) or 4 (no move left);
 * after a pause it calls step and either builds a new board or reaches state 5, where it returns
 * false. The search, the move checks and drawBoard all share one int per cell, in a row-major
 * array sized from data.sizeTable[level].
 */
import javax.microedition.lcdui.Graphics;

public final class PipeScreen extends GameBase
{
  // Cell bits: 0x1 = part of the path, 0xF0 = exit direction, 0xF00 = visited
  private int[] cells;
  private int nextX = 0;
  private int nextY = 0;
  private int cursorX = 0;
  private int cursorY = 0;
  private Sprite[] sprites;
  /**
   * Counts explore calls across all searches; nothing here resets it.
   */
  public int steps = 0;
  /**
   * found and result are shared by findPath and the recursive explore: result holds the end node
   * of the first chain that reaches the requested length, and found stops further recursion.
   */
  private boolean found = false;
  private PathNode result;
  /**
   * Search offsets for down, right, up and left, with y growing downward on screen; the rows are
   * not the move codes 1 to 4 used by canMove.
   */
  private final int[][] DIRS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

  public final void init(GameScreen host, BitmapFont digs, BitmapFont labels, SoundPlayer sounds, int w, int hgt)
  {
    super.init(host, digs, labels, sounds, w, hgt);
    setLimits(10, 10);
    setTimeBounds(920, 2200);
    // Only slots 0 to 6 are filled here. drawBoard uses 0 for unvisited path cells, 1 to 4 for
    // locked cells by exit direction, 5 for the cursor and 6 for other cells.
    this.sprites = new Sprite[14];
    for (int i = 0; i < 7; i++)
    {
      Sprite s = host.createSprite(20, i);
      this.sprites[i] = s;
      this.sprites[i].playSequence(i, true);
    }
    // The first board is built here, so state 0 in update only has to advance to input.
    setState(0);
  }

  public final boolean update()
  {
    switch (this.state)
    {
    case 1:
      handleInput();
      // Success needs every path cell locked; failure means the cursor has no legal move left.
      if (isComplete())
        setState(3);
      else if (isBlocked())
        setState(4);
      break;
    case 3:
    case 4:
      // timer is zeroed on entering state 3 or 4, so the test first passes on the 22nd update,
      // when timer is 21.
      if (20 < this.timer++)
      {
        // step is told whether the round was won; isFinished then chooses between the end state
        // and a new board.
        step(3 == this.state);
        if (isFinished())
          setState(5);
        else
          setState(0);
      }
      break;
    case 5:
      return false;
    case 0:
      setState(1);
    default:
      break;
    }
    return true;
  }

  public final void paint(Graphics g)
  {
    switch (this.state)
    {
    case 1:
      drawBoard(g);
      break;
    case 3:
    case 4:
      drawBoard(g);
      faces[0].update();
      faces[0].draw(g, this.width / 2 + 0, this.height / 2 + 0);
      break;
    case 0:
    default:
      break;
    }
  }

  public final void setState(int s)
  {
    // Each case runs its side effects before the new state is stored.
    switch (s)
    {
    case 0:
      clearKeys();
      resetTimer();
      buildPipe(this.level);
      clearKeys();
      break;
    case 1:
      clearKeys();
      break;
    case 3:
      this.timer = 0;
      this.faces[0].playSequence(0, false);
      break;
    case 4:
      // A failed round also vibrates the device before the sad face plays.
      this.host.vibrate();
      this.timer = 0;
      this.faces[0].playSequence(3, false);
      break;
    case 5:
      stampEnd();
      break;
    case 2:
    default:
      break;
    }
    this.state = s;
  }

  /**
   * Picks one of four board edges at random, then a random cell along it: case 0 is the left
   * column, 1 the right column, 2 the top row and 3 the bottom row. The cursor starts on that
   * cell.
   */
  private void chooseEnds(int level)
  {
    switch (randomBelow(4))
    {
    case 0:
      this.nextX = 0;
      this.nextY = randomBelow(this.data.sizeTable[level][1]);
      break;
    case 1:
      this.nextX = (this.data.sizeTable[level][0] - 1);
      this.nextY = randomBelow(this.data.sizeTable[level][1]);
      break;
    case 2:
      this.nextX = randomBelow(this.data.sizeTable[level][0]);
      this.nextY = 0;
      break;
    case 3:
      this.nextX = randomBelow(this.data.sizeTable[level][0]);
      this.nextY = (this.data.sizeTable[level][1] - 1);
    }
    this.cursorY = this.nextY;
    this.cursorX = this.nextX;
  }

  /**
   * Retries random edge starts until findPath can build a chain of exactly n cells from one of
   * them. The search from a start is exhaustive, so a start that succeeded once succeeds again.
   */
  private void buildPipe(int level)
  {
    this.cells = new int[this.data.sizeTable[level][1] * this.data.sizeTable[level][0]];
    int n = this.data.thresholds[level];
    do
      chooseEnds(level);
    while (null == findPath(n, this.nextX, this.nextY));
    // The start is locked before the path is marked, so it counts toward isComplete from the
    // outset; setConnected clears only the low four bits, so this lock survives.
    lockCell(this.cursorX, this.cursorY, this.cells);
    // This second search shuffles again and can return a different chain of the same length from
    // the same start; only this chain is marked.
    PathNode p = findPath(n, this.nextX, this.nextY);
    // The chain runs from its end node back to the start through next, so every path cell, the
    // start included, gets bit 0x1.
    for (; null != p; p = p.next)
      setConnected(p.x, p.y, true, this.cells);
  }

  /**
   * Centres a w by h grid of 12-pixel cells. When the board is wider than 100 cells, it uses
   * 10-pixel cells and shifts sprite indices by 7.
   */
  private void drawBoard(Graphics g)
  {
    int w = this.data.sizeTable[this.level][0];
    int h = this.data.sizeTable[this.level][1];
    int bw = 12;
    int bh = 12;
    int offset = 0;
    if (100 < w)
    {
      bw = 10;
      bh = 10;
      offset = 7;
    }
    int x0 = (this.width - bw * w) / 2;
    int y0 = (this.height - bh * h) / 2;
    int x1 = 0;
    int y1 = 0;
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
      {
        int xT = x0 + bw * x;
        int yT = y0 + bh * y;
        // The cursor cell is remembered so its sprite is drawn after the whole grid and sits on
        // top.
        if ((this.cursorX == x) && (this.cursorY == y))
        {
          x1 = xT;
          y1 = yT;
        }
        // Exit directions 1 to 4 map to sprites 4 down to 1. A locked cell with no exit yet, such
        // as the cursor cell, uses sprite 6, as do cells off the path; unvisited path cells use
        // sprite 0.
        if (isConnected(this.cells[(x + y * w)]))
          if (isLocked(this.cells[(x + y * w)]))
            switch (getPieceType(this.cells[(x + y * w)]))
            {
            case 1:
              this.sprites[(4 + offset)].update();
              this.sprites[(4 + offset)].draw(g, xT, yT);
              break;
            case 2:
              this.sprites[(3 + offset)].update();
              this.sprites[(3 + offset)].draw(g, xT, yT);
              break;
            case 3:
              this.sprites[(2 + offset)].update();
              this.sprites[(2 + offset)].draw(g, xT, yT);
              break;
            case 4:
              this.sprites[(1 + offset)].update();
              this.sprites[(1 + offset)].draw(g, xT, yT);
              break;
            default:
              this.sprites[(6 + offset)].update();
              this.sprites[(6 + offset)].draw(g, xT, yT);
            }
          else
          {
            this.sprites[(0 + offset)].update();
            this.sprites[(0 + offset)].draw(g, xT, yT);
          }
        else
        {
          this.sprites[(6 + offset)].update();
          this.sprites[(6 + offset)].draw(g, xT, yT);
        }
      }
    this.sprites[(5 + offset)].update();
    this.sprites[(5 + offset)].draw(g, x1, y1);
    drawTimer(g);
  }

  /**
   * At most one direction is applied per update, tested in the order up, down, left, right. A move
   * first records the direction in the current cell, then moves the cursor and locks the cell it
   * enters.
   */
  private void handleInput()
  {
    if (consumeKeys(1028))
    {
      if (tryMove(this.cursorX, this.cursorY, 3, this.cells))
      {
        this.cursorY -= 1;
        lockCell(this.cursorX, this.cursorY, this.cells);
        return;
      }
    }
    else if (consumeKeys(65552))
    {
      if (tryMove(this.cursorX, this.cursorY, 4, this.cells))
      {
        this.cursorY += 1;
        lockCell(this.cursorX, this.cursorY, this.cells);
        return;
      }
    }
    else if (consumeKeys(4098))
    {
      if (tryMove(this.cursorX, this.cursorY, 1, this.cells))
      {
        this.cursorX -= 1;
        lockCell(this.cursorX, this.cursorY, this.cells);
        return;
      }
    }
    else if (consumeKeys(16392))
      if (tryMove(this.cursorX, this.cursorY, 2, this.cells))
      {
        this.cursorX += 1;
        lockCell(this.cursorX, this.cursorY, this.cells);
      }
  }

  /**
   * Only path cells can ever be locked, so the lock count equals thresholds[level] just when the
   * whole path is traced. For a 5-cell path, the locked start plus four moves gives 5.
   */
  private boolean isComplete()
  {
    int n = 0;
    for (int i = 0; i < this.cells.length; i++)
      if (isLocked(this.cells[i]))
        n++;
    int v = this.data.thresholds[this.level];
    if (v == n)
      return true;
    return false;
  }

  /**
   * True when none of the four directions passes canMove. It runs after isComplete, so the last
   * cell of a finished path is never reported as blocked.
   */
  private boolean isBlocked()
  {
    if ((!canMove(this.cursorX, this.cursorY, 3, this.cells)) && (!canMove(this.cursorX, this.cursorY, 4, this.cells)) && (!canMove(this.cursorX, this.cursorY, 1, this.cells)) && (!canMove(this.cursorX, this.cursorY, 2, this.cells)))
      return true;
    return false;
  }

  /**
   * Sets the visited nibble to exactly 1 and returns true in every case.
   */
  private boolean lockCell(int x, int y, int[] cells)
  {
    int w = this.data.sizeTable[this.level][0];
    cells[(x + y * w)] = (cells[(x + y * w)] & 0xFFFFF0FF | 0x100);
    return true;
  }

  private boolean isLocked(int cell)
  {
    if (0 != (cell & 0xF00))
      return true;
    return false;
  }

  private boolean isLockedAt(int x, int y, int[] cells)
  {
    int w = this.data.sizeTable[this.level][0];
    return isLocked(this.cells[(x + y * w)]);
  }

  private boolean isConnected(int cell)
  {
    if (0 != (cell & 0x1))
      return true;
    return false;
  }

  private boolean isConnectedAt(int x, int y, int[] cells)
  {
    int w = this.data.sizeTable[this.level][0];
    return isConnected(this.cells[(x + y * w)]);
  }

  /**
   * -16 clears bits 0 to 3, then bit 0 is set for true and left clear for false; the direction and
   * visited nibbles are kept.
   */
  private void setConnected(int x, int y, boolean c, int[] cells)
  {
    int w = this.data.sizeTable[this.level][0];
    this.cells[(x + y * w)] &= -16;
    this.cells[(x + y * w)] |= (c ? 1 : 0);
  }

  /**
   * Extracts the exit-direction nibble. A cell of 0x121 (connected, locked, exit 2) gives 0x12 &
   * 0xF = 2.
   */
  private int getPieceType(int cell)
  {
    return cell >> 4 & 0xF;
  }

  /**
   * Stores dir in bits 4 to 7 of the cell being left. Because canMove rejects a cell whose
   * direction bits are set, a cell can never get a second exit.
   */
  private boolean tryMove(int x, int y, int dir, int[] cells)
  {
    if (canMove(x, y, dir, cells))
    {
      int w = this.data.sizeTable[this.level][0];
      cells[(x + y * w)] = (cells[(x + y * w)] & 0xFFFFFF0F | dir << 4);
      return true;
    }
    return false;
  }

  /**
   * Direction codes: 1 left, 2 right, 3 up, 4 down. The edge tests come first, so a neighbour
   * index is only computed inside the board. The neighbour must then be on the path and not yet
   * locked, which keeps the walk on the hidden path without revisits.
   */
  private boolean canMove(int x, int y, int dir, int[] cells)
  {
    int w = this.data.sizeTable[this.level][0];
    int h = this.data.sizeTable[this.level][1];
    if (((x - 1 < 0) && (1 == dir)) || ((w == x + 1) && (2 == dir)) || ((y - 1 < 0) && (3 == dir)) || ((h == y + 1) && (4 == dir)) || (0 != (cells[(x + y * w)] & 0xF0)))
      return false;
    if ((1 == dir) && (!isConnectedAt(x - 1, y, cells)))
      return false;
    if ((2 == dir) && (!isConnectedAt(x + 1, y, cells)))
      return false;
    if ((3 == dir) && (!isConnectedAt(x, y - 1, cells)))
      return false;
    if ((4 == dir) && (!isConnectedAt(x, y + 1, cells)))
      return false;
    if ((1 == dir) && (isLockedAt(x - 1, y, cells)))
      return false;
    if ((2 == dir) && (isLockedAt(x + 1, y, cells)))
      return false;
    if ((3 == dir) && (isLockedAt(x, y - 1, cells)))
      return false;
    if ((4 == dir) && (isLockedAt(x, y + 1, cells)))
      return false;
    return true;
  }

  /**
   * Drops the board and sprites and frees sprite cache index 20, the one passed to createSprite in
   * init, before the base class releases its own resources.
   */
  public final void release()
  {
    this.cells = null;
    this.sprites = null;
    Sprite.releaseCacheIndex(20);
    Sprite.flushCache();
    super.release();
  }

  /**
   * Resets the shared search state, starts from a one-node chain at (x, y), and returns the end
   * node of the first chain of l cells, or null when none exists.
   */
  private PathNode findPath(int l, int x, int y)
  {
    this.found = false;
    this.result = null;
    explore(new PathNode(null, x, y), l);
    return this.result;
  }

  /**
   * Depth-first search that tries neighbours in shuffled order, giving a random self-avoiding
   * chain. A chain can only grow past l by first having exactly l cells, and that sets found. From
   * then on, every pending call returns at its first check.
   */
  private void explore(PathNode path, int l)
  {
    this.steps += 1;
    if (this.found)
      return;
    int currLength = chainLength(path);
    if (l == currLength)
    {
      this.result = path;
      this.found = true;
    }
    int[] orderMap = { 0, 1, 2, 3 };
    shuffle(orderMap);
    for (int d = 0; d < 4; d++)
    {
      int nX = path.x + this.DIRS[orderMap[d]][0];
      int nY = path.y + this.DIRS[orderMap[d]][1];
      if (canVisit(path, nX, nY))
        explore(new PathNode(path, nX, nY), l);
    }
  }

  /**
   * Rejects any cell already on the chain, by walking it back to the start, and any cell outside
   * the board.
   */
  private boolean canVisit(PathNode path, int x, int y)
  {
    PathNode p = path;
    for (p = path; null != p; p = p.next)
      if (p.x == x && p.y == y)
        return false;
    int xMax = this.data.sizeTable[this.level][0] - 1;
    int yMax = this.data.sizeTable[this.level][1] - 1;
    if ((0 > x) || (0 > y) || (xMax < x) || (yMax < y))
      return false;
    return true;
  }

  /**
   * Counts nodes, so a lone start node has length 1.
   */
  private int chainLength(PathNode path)
  {
    PathNode p = path;
    int l = 0;
    for (l = 0; null != p; p = p.next)
      l++;
    return l;
  }

  /**
   * Chain link whose next points back toward the start, so branches of the search share their
   * common prefix.
   */
  private static final class PathNode
  {
    public PathNode next;
    public int x = 0;
    public int y = 0;

    PathNode(PathNode n, int xPos, int yPos)
    {
      this.next = n;
      this.x = xPos;
      this.y = yPos;
    }
  }
}
