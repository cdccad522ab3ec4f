/*
 * Runs a counting round. buildLevel lines up items off-screen to the left in small groups and
 * marks a random number of them as going inside. In state 6, update moves them right each frame
 * until none remain on screen. Marked items vanish on reaching the centre behind sprite 0, while
 * the others pause there and then leave to the right. The player presses a digit, which is
 * compared with the marked count to pick state 3 or 4; after a pause, step is called and either a
 * new round starts or state 5 makes update return false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RunnerScreen extends GameBase
{
  /**
   * Each element is an int[] of x, y, kind and countdown; kind is a sprite choice, plus 100 when
   * the item goes inside.
   */
  private Vector items = null;
  /**
   * Filled in triples of randomBetween(0, 3), an x and a y, so 240 entries hold 80 triples;
   * allocated once and refilled each round.
   */
  private int[] stars = null;
  private Sprite[] sprites;
  private Sprite[] titles;

  public final void init(GameScreen host, BitmapFont digs, BitmapFont labels, SoundPlayer sounds, int w, int hgt)
  {
    super.init(host, digs, labels, sounds, w, hgt);
    setLimits(12, 12);
    setTimeBounds(1080, 2000);
    // Slot 0 is the cover drawn at the centre; slots 1 to 3 draw the item kinds.
    this.sprites = new Sprite[4];
    for (int i = 0; i < this.sprites.length; i++)
      this.sprites[i] = host.createSprite(12, i);
    this.titles = new Sprite[2];
    this.titles[0] = host.createSprite(14, 17);
    this.titles[1] = host.createSprite(14, 1);
    setState(0);
  }

  public final boolean update()
  {
    switch (this.state)
    {
    case 1:
      // A negative value means no digit has been pressed yet, so the state is kept until one is.
      this.answer = host.getPressedDigit();
      if (0 <= this.answer)
      {
        if (reachedTarget())
          setState(3);
        else
          setState(4);
      }
      break;
    case 3:
    case 4:
      // timer is zeroed on entering state 3 or 4, so the result face shows for 21 updates before
      // step runs.
      if (20 < this.timer++)
      {
        step(3 == this.state);
        if (isFinished())
          setState(5);
        else
          setState(0);
      }
      break;
    case 5:
      return false;
    case 6:
      // Each update in state 6 advances the animation, and the question is asked once every item
      // has passed the right cutoff.
      if (false == isMoving())
        setState(1);
      break;
    case 0:
    case 2:
    default:
      break;
    }
    return true;
  }

  public final void paint(Graphics g)
  {
    switch (this.state)
    {
    case 0:
    case 6:
      drawItems(g);
      break;
    case 1:
      drawItems(g);
      drawTitle(g);
      break;
    case 3:
    case 4:
      drawItems(g);
      drawTitle(g);
      this.faces[0].update();
      this.faces[0].draw(g, this.width / 2 + 20, this.height / 2 + 24);
      break;
    case 5:
      drawItems(g);
    case 2:
    default:
      break;
    }
  }

  private void drawTitle(Graphics g)
  {
    this.titles[0].update();
    this.titles[1].update();
    this.titles[0].draw(g, this.width / 2, this.height / 2 - 40);
    this.titles[1].draw(g, (this.width - spriteWidth(this.titles[1])) / 2 - 20, this.height / 2 + 16);
    // The question text appears only after the first title sequence ends, and the entered digit
    // only after the second one ends.
    if (this.titles[0].isSequenceDone())
      this.largeFont.drawText(g, MenuScreen.getText(851959), this.width / 2, this.height / 2 - 29, Graphics.HCENTER | Graphics.VCENTER);
    if ((this.titles[1].isSequenceDone()) && (0 <= this.answer))
    {
      this.drawMode = 0;
      this.imageSet = 0;
      drawNumber(g, this.answer, this.width / 2 - 20, this.height / 2 + 24, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public final void setState(int s)
  {
    switch (s)
    {
    case 0:
      clearKeys();
      resetTimer();
      buildLevel(this.level);
      // Building a board stores state 6 instead of 0, so the items animate before the question is
      // asked.
      s = 6;
      break;
    case 1:
      clearKeys();
      // Both title sequences restart without looping each time the question is shown.
      this.titles[0].playSequence(17, false);
      this.titles[1].playSequence(1, false);
      break;
    case 3:
      this.timer = 0;
      this.faces[0].playSequence(0, false);
      break;
    case 4:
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
   * For example, with n = 7 and lastIndex = 3, order starts as three kinds plus 100 followed by
   * four plain kinds, and shuffle scatters the marked ones among the seven.
   */
  private void buildLevel(int level)
  {
    this.items = new Vector();
    int n = randomBetween(this.data.runnerItemCounts[level][0], this.data.runnerItemCounts[level][1]);
    // The inside count is capped at n, so the answer can never exceed the number of items.
    this.lastIndex = randomBetween(this.data.runnerInsideCounts[level][0], Math.min(n, this.data.runnerInsideCounts[level][1]));
    int xInc = this.data.runnerSteps[level];
    int speed = randomBetween(this.data.runnerSpeeds[level][0], this.data.runnerSpeeds[level][1]);
    int[] order = new int[n];
    for (int i = 0; i < n; i++)
    {
      order[i] = randomBelow(3);
      if (i < this.lastIndex)
        order[i] += 100;
    }
    shuffle(order);
    // Items start one screen width left of the origin, and each later one lies further left, so
    // they enter one after another.
    int x = -this.width;
    int index = 0;
    while (index < n)
    {
      // Groups of 2 or 3 are stacked one sprite height apart and centred vertically. With height
      // 160, a group of 3 and sprites 20 high, the first y is 80 - 30 = 50.
      int sequenceLen = Math.max(1, randomBetween(2, 3));
      int y = this.height / 2 - sequenceLen * this.sprites[1].getHeight() / 2;
      int s = 0;
      while ((s < sequenceLen) && (index < n))
      {
        // The fourth entry is the pause countdown, starting at the same speed for every item in
        // the round.
        this.items.addElement(new int[] { x, y, order[index], speed });
        y += this.sprites[1].getHeight();
        x -= randomBetween(this.data.runnerGaps[level][0], this.data.runnerGaps[level][1]);
        index++;
        s++;
      }
      // Between groups, x moves further left by runnerSteps[level] * speed / 100 in long
      // arithmetic; a step of 4 at speed 250 gives 10 pixels.
      x = (int)(x - xInc * speed / 100L);
    }
    if (null == this.stars)
      this.stars = new int[240];
    // i advances three times per pass, filling one triple each time.
    for (int i = 0; i < this.stars.length; i++)
    {
      this.stars[i] = randomBetween(0, 3);
      this.stars[(++i)] = randomBetween(0, this.width);
      this.stars[(++i)] = randomBetween(0, this.height);
    }
  }

  private boolean isMoving()
  {
    return moveItems();
  }

  private void drawItems(Graphics g)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      int[] item = (int[])this.items.elementAt(i);
      drawSprite(g, item[0], item[1], item[2] % 100);
    }
    // The centre sprite is drawn after the items, so it covers whatever stops at the centre.
    this.sprites[0].draw(g, (this.width - this.sprites[0].getWidth()) / 2, (this.height - this.sprites[0].getHeight()) / 2);
    drawTimer(g);
  }

  private void drawSprite(Graphics g, int x, int y, int index)
  {
    this.sprites[(index + 1)].draw(g, x, y);
  }

  /**
   * An item counts as visible while its x is below width plus one sprite width. Left of centre it
   * moves right by runnerSteps[level], clamped to width / 2. At the centre, a marked item jumps to
   * the cutoff and stops counting. A plain item decrements its countdown, at 0 takes a random
   * vertical shift and drops to -1, and from then on moves right each call until it passes the
   * cutoff.
   */
  private boolean moveItems()
  {
    boolean visible = false;
    for (int i = 0; i < this.items.size(); i++)
    {
      int[] item = (int[])this.items.elementAt(i);
      if (this.width + this.sprites[1].getWidth() > item[0])
      {
        visible = true;
        if (this.width / 2 <= item[0])
        {
          if (100 <= item[2])
            item[0] = (this.width + this.sprites[1].getWidth());
          else if (0 >= item[3])
          {
            if (0 == item[3])
            {
              item[3] -= 1;
              item[1] += randomBelow(20) - randomBelow(20);
            }
            else
            {
              item[0] += this.data.runnerSteps[this.level];
            }
          }
          else
            item[3] -= 1;
        }
        else
        {
          item[0] += this.data.runnerSteps[this.level];
          if (this.width / 2 < item[0])
            item[0] = (this.width / 2);
        }
      }
    }
    return visible;
  }

  /**
   * The round is won when the pressed digit equals the number of marked items.
   */
  private boolean reachedTarget()
  {
    if (this.lastIndex == this.answer)
      return true;
    return false;
  }

  public final void release()
  {
    this.items = null;
    this.stars = null;
    this.sprites = null;
    Sprite.releaseCacheIndex(12);
    Sprite.flushCache();
    super.release();
  }
}
