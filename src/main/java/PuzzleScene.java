/*
 * Runs a ladder puzzle. Random rungs connect neighbouring columns, and the player must pick the
 * bottom column that the path from a marked top column reaches. setState applies the side effects
 * of each state: state 0 builds a level, states 3 and 4 are the correct and wrong answers, and
 * state 5 ends the game. update moves between states one frame at a time, and paint draws the
 * board. The path tracing in tryLayout and in drawBoard's highlight follow the same rules, so the
 * shown path ends where lastIndex says.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleScene extends GameBase {
    // region State

    private int[] slots;
    /**
     * Top column that the path starts from, drawn with the carrier sprite. tryLayout sets it to
     * the last column it tried even when no layout matched.
     */
    private int targetColumn;
    /**
     * Bottom column the player has picked. It stays in 0 to columns-1 and wraps at either end.
     */
    private int selection;

    /**
     * Eight sprites from sprite set 16: 0 to 2 are the selector arrows, 3 the carrier, 4 the wall,
     * 5 the track, and 7 and 6 the track end caps.
     */
    private Sprite[] sprites;

    // endregion

    // region Lifecycle

    public final void init(GameScreen host, BitmapFont font, BitmapFont small, SoundPlayer sound, int width, int height) {
        // Runs the base setup first, since host and the limits must exist before sprites are made
        // and the first level is built.
        super.init(host, font, small, sound, width, height);
        setLimits(15, 15);
        setTimeBounds(575, 2000);
        sprites = new Sprite[8];
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = host.createSprite(16, i);
            sprites[i] = s;
        }
        setState(0);
    }

    public final boolean update() {
        switch (state) {
            case 0:
                // State 0 only builds the level in setState, so this moves on to the input state
                // on the next frame.
                setState(7);
                break;

            case 3:
            case 4:
                // The result stays on screen for 21 frames. step then gets true only for a correct
                // answer.
                if (20 < timer++) {
                    step(3 == state);
                    if (isFinished()) setState(5);
                    else setState(0);
                }
                break;

            case 7:
                handleInput();
                break;

            case 5:
                return false;

            default:
                break;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
                drawBoard(g);
                break;

            default:
                break;
        }
    }

    // endregion

    // region State transitions

    public final void setState(int next) {
        switch (next) {
            case 0:
                clearKeys();
                resetTimer();
                // level is the inherited field, so the layout matches the current difficulty row.
                buildLevel(level);
                break;

            case 3:
                timer = 0;
                faces[0].playSequence(0, false);
                break;

            case 4:
                host.vibrate();
                timer = 0;
                faces[0].playSequence(3, false);
                break;

            case 5:
                stampEnd();
                break;

            default:
                break;
        }
        state = next;
    }

    // endregion

    // region Layout

    private void buildLevel(int level) {
        slots = new int[LevelData.levelParams[level][0]];
        // Retry random layouts until one fits, at most 100 times
        for (int attempt = 0; attempt < 100 && !tryLayout(level); attempt++) {
        }
        selection = 0;
        clearKeys();
    }

    /**
     * Puts rungs in columns i modulo (columns-1), so every gap gets a near-even share. For
     * example, 6 rungs over 4 columns gives [0,1,2,0,1,2] before the shuffle.
     */
    private boolean tryLayout(int level) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i % (LevelData.levelParams[level][2] - 1);
        }
        shuffle(slots);
        // Success needs a start column whose path crosses exactly this many rungs, with the target
        // being rung count minus the level's second value.
        int matchTarget = LevelData.levelParams[level][0] - LevelData.levelParams[level][1];
        // Follow the path from each start column and count the rungs it crosses
        for (int col = 0; col < LevelData.levelParams[level][2]; col++) {
            int idx = col;
            int count = 0;
            // Rung i joins columns slots[i] and slots[i]+1. Going down, the walker moves right if
            // it is on the left end and left if it is on the right end. For example, with slots
            // [0,1,2] a walker starting at column 0 ends at column 3 after crossing 3 rungs.
            for (int i = 0; i < slots.length; i++) {
                if (idx == slots[i]) {
                    idx++;
                    count++;
                } else if (idx == slots[i] + 1) {
                    idx--;
                    count++;
                }
            }
            targetColumn = col;
            // The end column is the right answer that isAtTarget checks against.
            lastIndex = idx;
            if (matchTarget == count) return true;
        }
        return false;
    }

    // endregion

    // region Rendering

    private void drawBoard(Graphics g) {
        // Leaves 30 pixels at each side and spaces columns across the width between them. The
        // board runs from y=34 to height-34, with one more row than there are rungs.
        int colW = (width - 60) / (LevelData.levelParams[level][2] - 1);
        int rowH = (height - 68) / (slots.length + 1);
        g.setColor(255);
        for (int c = 0; c < LevelData.levelParams[level][2]; c++) {
            int x = 30 + colW * c;
            drawWall(g, x, 34, height - 68);
        }
        g.setColor(255);
        for (int i = 0; i < slots.length; i++) {
            drawTrack(g, 30 + colW * slots[i], 34 + rowH * (i + 1), colW);
        }
        sprites[0].update();
        sprites[1].update();
        sprites[2].update();
        // Centres the middle arrow on the picked column and puts the left and right arrows 5
        // pixels to either side.
        int arrowX = 30 + colW * selection - spriteWidth(sprites[2]) / 2;
        int arrowY = 34 + (height - 68);
        sprites[0].draw(g, arrowX - sprites[0].getWidth() - 5, arrowY);
        sprites[2].draw(g, arrowX, arrowY);
        sprites[1].draw(g, arrowX + sprites[2].getWidth() + 5, arrowY);

        // Only while a result is shown, traces the same path as tryLayout. Lines are two pixels
        // thick, and the face sprite is drawn at the end of the last vertical segment.
        if (3 == state || 4 == state) {
            int col = targetColumn;
            int lineX = 0;
            int lineY = 0;
            host.setHighlightColor(g);
            int startX = 30 + colW * col + 0;
            int endY = 34 + rowH + 0;
            g.drawLine(startX, 34, startX, endY);
            startX++;
            g.drawLine(startX, 34, startX, endY);
            for (int i = 0; i < slots.length; i++) {
                if (col == slots[i]) {
                    int x1 = 30 + colW * col + 0;
                    int x2 = 30 + colW * col + colW + 0;
                    int y = 34 + rowH * (i + 1) + 0;
                    g.drawLine(x1, y, x2, y);
                    y++;
                    g.drawLine(x1, y, x2, y);
                    // Moves right after drawing. When moving left, col is lowered first, so the
                    // segment always starts at the left column of the rung.
                    col++;
                } else if (col == slots[i] + 1) {
                    col--;
                    int x1 = 30 + colW * col + 0;
                    int x2 = 30 + colW * col + colW + 0;
                    int y = 34 + rowH * (i + 1) + 0;
                    g.drawLine(x1, y, x2, y);
                    y++;
                    g.drawLine(x1, y, x2, y);
                }
                int x = 30 + colW * col + 0;
                int y1 = 34 + rowH * (i + 1) + 0;
                int y2 = y1 + rowH + 1 + 0;
                g.drawLine(x, y1, x, y2);
                x++;
                g.drawLine(x, y1, x, y2);
                lineX = x;
                lineY = y2;
            }
            faces[0].update();
            faces[0].draw(g, lineX, lineY);
        }

        sprites[3].update();
        int carrierX = 30 + colW * targetColumn - sprites[3].getWidth() / 2 + 0;
        int carrierY = 34 - sprites[3].getHeight() / 2 - 8;
        sprites[3].draw(g, carrierX, carrierY);

        drawTimer(g);
    }

    private void drawTrack(Graphics g, int x, int y, int length) {
        x--;
        y += 0;
        sprites[5].update();
        // Tiles the track sprite until its width covers length, then caps both ends.
        for (int i = 0; i < length; i += sprites[5].getWidth()) {
            sprites[5].draw(g, x + i, y);
        }
        sprites[7].update();
        sprites[7].draw(g, x, y - 0);
        sprites[6].update();
        sprites[6].draw(g, x + length - 1 - 0, y - 0);
    }

    private void drawWall(Graphics g, int x, int y, int length) {
        x--;
        y += 0;
        sprites[4].update();
        for (int i = 0; i < length; i += sprites[4].getHeight()) {
            sprites[4].draw(g, x, y + i);
        }
    }

    // endregion

    // region Input

    private void handleInput() {
        if (consumeKeys(16392)) {
            selection++;
            // Wraps around. With 4 columns, moving past 3 goes back to 0.
            if (LevelData.levelParams[level][2] <= selection) selection = 0;
            sprites[1].playSequence(1, false);
        } else if (consumeKeys(4098)) {
            selection--;
            if (selection < 0) selection = LevelData.levelParams[level][2] - 1;
            sprites[0].playSequence(0, false);
        } else if (consumeKeys(8224)) {
            // The answer is checked only on confirm. A wrong pick goes to state 4, which vibrates.
            if (isAtTarget()) setState(3);
            else setState(4);
        }
    }

    private boolean isAtTarget() {
        if (lastIndex == selection) return true;
        return false;
    }

    // endregion

    public final void release() {
        slots = null;
        sprites = null;
        // Frees sprite set 16, the same set the sprites were made from in init.
        Sprite.releaseCacheIndex(16);
        Sprite.flushCache();
        super.release();
    }
}
