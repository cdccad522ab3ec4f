/*
 * Runs a card-matching memory round: a shuffled board of paired cards is shown face up for a
 * level-dependent number of frames, then hidden while the player moves a cursor and flips two
 * cards at a time. update advances the state machine once per frame, paint draws according to the
 * state, and setState does each state's entry work. A round ends on a wrong pair or once at most
 * two unmatched cards remain after a match.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGameScreen extends GameBase
{
  /**
   * One row per card: [0] symbol id shared by both cards of a pair, [1] 1 when face up, [2] 1 once
   * matched.
   */
  private int[][] cards;
  /**
   * Frame count for the memorize phase in state 6 and for the delay before unmatched cards are
   * hidden again in state 7.
   */
  private int frameCounter = 0;
  private Sprite[] sprites;

  private int cursorX;
  private int cursorY;
  /**
   * Index of the first card of the open pair, or -1.
   */
  private int firstFlipped;
  /**
   * Cards flipped on this board; an even count means the next pick opens a pair.
   */
  private int moveCount;

  public final void init(GameScreen _host, BitmapFont _regular, BitmapFont _big,
                               SoundPlayer _player, int _width, int _height)
  {
    super.init(_host, _regular, _big, _player, _width, _height);
    this.setLimits(8, 8);
    this.setTimeBounds(1000, 2500);
    // Sprite 0 is drawn under every card, 1 is the cursor, 2 and 3 overlay face-up unmatched or
    // matched cards, and 5 plus a symbol id draws that symbol.
    this.sprites = new Sprite[25];

    for (int i = 0; i < this.sprites.length; i++)
    {
      this.sprites[i] = _host.createSprite(18, i);
    }
    this.sprites[1].playSequence(1, true);
    this.setState(0);
  }

  // States: 0 new board, 3/4 after a matching/wrong pair, 5 finished,
  // 6 cards shown to memorize, 7 player picks cards
  public final boolean update()
  {
    switch (this.state)
    {
    case 0:
      this.setState(6);
      break;
    case 3:
    case 4:
    {
      // The post-increment keeps the result on screen for about 21 frames after setState zeroed
      // the timer.
      if (20 < this.timer++)
      {
        // Passes step whether the round ended with a cleared board (state 3); a new board follows
        // unless isFinished.
        this.step(3 == this.state);
        if (this.isFinished())
        {
          this.setState(5);
        }
        else
        {
          this.setState(0);
        }
      }
      break;
    }
    case 5:
      return false;
    case 6:
    {
      // Cards stay face up for LevelData.values[level] frames; entering state 7 then hides them.
      if (LevelData.values[level] < this.frameCounter++)
      {
        this.setState(7);
      }
      break;
    }
    case 7:
    {
      this.handleInput();
      break;
    }
    }

    return true;
  }

  public final void paint(Graphics _g)
  {
    switch (this.state)
    {
    case 0:
      this.drawBoard(_g);
      break;
    case 3:
    case 4:
    {
      this.drawBoard(_g);
      faces[0].update();
      faces[0].draw(_g, this.width / 2 - 2, this.height / 2 + 0);
      break;
    }
    case 5:
      break;
    case 6:
    {
      this.drawBoard(_g);
      break;
    }
    case 7:
    {
      this.drawBoard(_g);
      break;
    }
    }
  }

  public final void setState(int _state)
  {
    switch (_state)
    {
    // Entry work runs before this.state is assigned, so anything it calls still sees the old
    // state.
    case 0:
      this.clearKeys();
      this.resetTimer();
      this.initBoard(this.level);
      this.frameCounter = 0;
      break;
    case 3:
      this.timer = 0;
      faces[0].playSequence(0, false);
      break;
    case 4:
      this.host.vibrate();
      this.timer = 0;
      faces[0].playSequence(3, false);
      break;
    case 5:
      this.stampEnd();
      break;
    case 6:
      this.frameCounter = 0;
      break;
    case 7:
      this.clearKeys();
      this.hideCards();
    }

    this.state = _state;
  }

  private void initBoard(int _level)
  {
    this.cards = new int[LevelData.sizes[_level]][3];

    // Cards 2i and 2i+1 get symbol id i, face up and unmatched; an odd size leaves the last row
    // all zero.
    for (int i = 0; i < this.cards.length / 2; i++)
    {
      this.cards[i * 2][0] = this.cards[(i * 2) + 1][0] = i;
      this.cards[i * 2][1] = this.cards[(i * 2) + 1][1] = 1;
      this.cards[i * 2][2] = this.cards[(i * 2) + 1][2] = 0;
    }

    this.shuffleRows(this.cards, 0, this.cards.length - 1);
    this.cursorX = 0;
    this.cursorY = 0;
    this.firstFlipped = -1;
    this.moveCount = 0;
  }

  private void drawBoard(Graphics _g)
  {
    // Centers gridSizes[level] columns of 24-pixel cells; 16 cards in 4 columns make a 96-pixel
    // square starting at ((width-96)/2, (height-96)/2).
    int x0 = ((this.width) - (24 * LayoutTables.gridSizes[this.level])) / 2;
    int y0 = ((this.height) - ((24 * this.cards.length) / LayoutTables.gridSizes[this.level])) / 2;
    int c = 0;

    for (int j = 0; j < this.cards.length / LayoutTables.gridSizes[this.level]; j++)
    {
      for (int i = 0; i < LayoutTables.gridSizes[this.level]; i++)
      {
        int x = x0 + (24 * i);
        int y = y0 + (24 * j);
        this.drawCard(_g, x, y, (1 == this.cards[c][1]),
                      (1 == this.cards[c][2]), this.cards[c][0]);
        c++;
        if (this.cursorX == i && this.cursorY == j)
        {
          if (7 == this.state)
          {
            this.drawCursor(_g, x, y);
          }
        }
      }
    }

    this.drawTimer(_g);
  }

  private void drawCard(Graphics _g, int _x, int _y, boolean _showSymbol, boolean _isDone, int _id)
  {
    if (_showSymbol)
    {
      this.sprites[0].update();
      this.sprites[0].draw(_g, _x, _y);
      this.sprites[5 + _id].update();
      this.sprites[5 + _id].draw(_g, _x + 0, _y + 0);

      if (_isDone)
      {
        this.sprites[3].update();
        this.sprites[3].draw(_g, _x, _y);
      }
      else
      {
        this.sprites[2].update();
        this.sprites[2].draw(_g, _x, _y);
      }
    }
    else
    {
      this.sprites[0].update();
      this.sprites[0].draw(_g, _x, _y);
    }
  }

  private void drawCursor(Graphics _g, int _x, int _y)
  {
    this.sprites[1].update();
    this.sprites[1].draw(_g, _x, _y);
  }

  private void handleInput()
  {
    // left
    if (this.consumeKeys(4098))
    {
      this.cursorX--;

      if (this.cursorX < 0)
      {
        this.cursorX = LayoutTables.gridSizes[this.level] - 1;
      }
    }

    // right
    if (this.consumeKeys(16392))
    {
      this.cursorX++;

      if (LayoutTables.gridSizes[this.level] <= this.cursorX)
      {
        this.cursorX = 0;
      }
    }

    // up
    if (this.consumeKeys(1028))
    {
      this.cursorY--;

      if (this.cursorY < 0)
      {
        this.cursorY = this.cards.length / LayoutTables.gridSizes[this.level] - 1;
      }
    }

    // down
    if (this.consumeKeys(65552))
    {
      this.cursorY++;

      if (this.cards.length / LayoutTables.gridSizes[this.level] <= this.cursorY)
      {
        this.cursorY = 0;
      }
    }

    // select
    if (this.consumeKeys(8224))
    {
      // Row-major index, the same order drawBoard uses; with 4 columns, cursor (1, 2) is card 9.
      int c = this.cursorX + (this.cursorY * LayoutTables.gridSizes[this.level]);

      // Only face-down unmatched cards can be picked; other presses do not count as moves.
      if ((0 == this.cards[c][2]) && (0 == this.cards[c][1]))
      {
        if (0 == (this.moveCount % 2))
        {
          // Hides the previous unmatched pair in case the timed hide below has not done so yet.
          this.hideCards();
          this.firstFlipped = c;
          this.cards[c][1] = 1;
        }
        else
        {
          this.cards[c][1] = 1;

          if (this.cards[this.firstFlipped][0] == this.cards[c][0])
          {
            this.cards[this.firstFlipped][2] = this.cards[c][2] = 1;

            // When two or fewer unmatched cards remain, they are revealed and the round ends as a
            // success.
            if (this.hasFewCardsLeft())
            {
              this.showCards();
              this.setState(3);
            }
          }
          else
          {
            this.setState(4);
          }
          // Restarts the delay after which the check below hides unmatched cards.
          this.frameCounter = 0;
          this.firstFlipped = -1;
        }
        this.moveCount++;
      }
    }

    if (0 == (this.moveCount % 2))
    {
      // The equality test fires the hide once per reset, as the counter keeps rising past the
      // limit.
      if (LevelData.values[this.level] == this.frameCounter++)
      {
        this.hideCards();
      }
    }
  }

  private void hideCards()
  {
    for (int i = 0; i < this.cards.length; i++)
    {
      if (0 == this.cards[i][2])
      {
        this.cards[i][1] = 0;
      }
    }
  }

  private void showCards()
  {
    for (int i = 0; i < this.cards.length; i++)
    {
      if (0 == this.cards[i][2])
      {
        this.cards[i][1] = 1;
      }
    }
  }

  /**
   * Counts unmatched cards, stopping at the third; true for zero, one or two.
   */
  private boolean hasFewCardsLeft()
  {
    int c = 0;

    for (int i = 0; i < this.cards.length; i++)
    {
      if (0 == this.cards[i][2])
      {
        c++;

        if (2 < c)
        {
          return false;
        }
      }
    }

    return true;
  }

  public final void release()
  {
    this.cards = null;
    this.sprites = null;
    // Frees cache slot 18, which init loaded the sprites from.
    Sprite.releaseCacheIndex(18);
    Sprite.flushCache();
    super.release();
  }
}
