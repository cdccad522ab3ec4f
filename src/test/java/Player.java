/*
 * Plays the minigames as a person would, through Game's key presses, reading the expected answer
 * from the running stage by reflection. openGame walks the menus to a game's info screen, and play
 * answers rounds until the game screen is left. train wraps both into a full free-training run and
 * checks the saved best score. In each game the first round is answered wrong and the rest right,
 * and play checks after each round that the level fell or rose by one within its range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

// Plays the running minigame by keys, reading each round's right answer from the game.
final class Player
{
	private Player()
	{
	}

	/**
	 * Kept after the game ends so that callers can still read its score.
	 */
	static GameBase lastStage;

	static GameBase stage()
	{
		return (GameBase)Game.get(GameScreen.class, null, "currentStage");
	}

	static int field(Object target, Class type, String name)
	{
		return ((Integer)Game.get(type, target, name)).intValue();
	}

	// the first start, one profile made, the main menu
	static void startWithAProfile() throws Exception
	{
		Game.firstStart();
		Game.press(Game.FIRE);
		Game.createProfile(1, "01011990");
		Game.waitFor(7);
		Game.press(Game.FIRE);
		Game.waitFor(8);
	}

	// free training: info, help, countdown, the game, its result, the medal text, back to the list
	static void train(int category, int index, int input) throws Exception
	{
		Player.openGame(category, index);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(5013);
		Game.press(Game.FIRE);
		Player.play(5003, input);
		Game.waitFor(5004);
		GameScreen screen = Game.screen();
		int score = Player.field(screen, GameScreen.class, "score");
		assertTrue(0 < score);
		// Best scores hold five slots per category; the wait ends once the save has landed.
		Game.waitUntil(() -> score == Game.savedProfile(0).bestScores[category * 5 + index], 5000);
		Game.press(Game.FIRE);
		// From 300 points on, the result is followed by the medal text at state 5014.
		if (300 <= score)
		{
			Game.waitFor(5014);
			Game.press(Game.FIRE);
		}
		Game.waitFor(5005 + category);
		Player.backToMainMenu();
	}

	// goes from the main menu to the game's info screen
	static void openGame(int category, int index) throws Exception
	{
		Game.waitFor(8);
		selectRow(0);
		Game.press(Game.FIRE);
		Game.waitFor(19);
		selectRow(0);
		Game.press(Game.FIRE);
		Game.waitFor(5009);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(5000);
		selectRow(category);
		Game.press(Game.FIRE);
		Game.waitFor(5005 + category);
		selectRow(index);
		Game.press(Game.FIRE);
		Game.waitFor(5001);
	}

	static void selectRow(int row) throws Exception
	{
		while (row != field(Game.screen(), MenuScreen.class, "listCursor"))
		{
			Game.press(Game.DOWN);
		}
	}

	static void backToMainMenu() throws Exception
	{
		while (8 != Game.screen().selection)
		{
			int selection = Game.screen().selection;
			// The result and medal screens go on with FIRE; every other screen goes back with
			// RIGHT_SOFT.
			Game.press(5004 == selection || 5014 == selection ? Game.FIRE : Game.RIGHT_SOFT);
			Game.waitUntil(() -> selection != Game.screen().selection, 5000);
			Game.waitUntil(() -> Game.screen().ready && 0 == Game.screen().loadProgress, 5000);
		}
	}

	// the first round answered wrong, the others right, to the game's end
	static void play(int selection, int input) throws Exception
	{
		Game.waitFor(selection);
		GameBase stage = stage();
		lastStage = stage;
		boolean first = !(stage instanceof PipeScreen); // the path can always be walked
		while (selection == Game.screen().selection)
		{
			int played = field(stage, GameBase.class, "played");
			int level = stage.level;
			Game.waitUntil(() -> input == stage.state || selection != Game.screen().selection, 30000);
			if (selection != Game.screen().selection)
			{
				break;
			}
			answer(stage, !first);
			// The result state can pass before this poll sees it, so a rise in played also ends
			// the wait; the state and face checks run only when the result was caught.
			Game.waitUntil(() -> 3 == stage.state || 4 == stage.state || played < field(stage, GameBase.class, "played"), 10000);
			if (played == field(stage, GameBase.class, "played"))
			{
				assertEquals(first ? 4 : 3, stage.state);
				assertEquals(first ? 3 : 0, stage.faces[0].sequenceIndex);
			}
			Game.waitUntil(() -> played < field(stage, GameBase.class, "played"), 10000);
			assertEquals(first ? Math.max(0, level - 1) : Math.min(level + 1, field(stage, GameBase.class, "levels") - 1), stage.level);
			first = false;
		}
	}

	static void digits(int value) throws Exception
	{
		Game.digits(String.valueOf(value));
	}

	static void arrows(int dx, int dy) throws Exception
	{
		for (int i = 0; i < Math.abs(dx); i++)
		{
			Game.press(0 < dx ? Game.RIGHT : Game.LEFT);
		}
		for (int i = 0; i < Math.abs(dy); i++)
		{
			Game.press(0 < dy ? Game.DOWN : Game.UP);
		}
	}

	// moves a grid cursor kept in the fields cursorX, cursorY and picks the cell
	static void pick(GameBase stage, Class type, int columns, int cell) throws Exception
	{
		arrows(cell % columns - field(stage, type, "cursorX"), cell / columns - field(stage, type, "cursorY"));
		Game.press(Game.FIRE);
	}

	static void answer(GameBase stage, boolean right) throws Exception
	{
		int wrong = stage.lastIndex + 1;
		if (stage instanceof BrainGame)
		{
			String text = String.valueOf(stage.lastIndex);
			char last = text.charAt(text.length() - 1);
			// The last digit is raised by one modulo 10, keeping the digit count, so the game
			// judges after the same number of keys: 47 becomes 48, and 9 becomes 0.
			Game.digits(right ? text : text.substring(0, text.length() - 1) + (char)('0' + (last - '0' + 1) % 10));
		}
		else if (stage instanceof RunnerScreen || stage instanceof OrbitScreen)
		{
			// These take one digit, so the wrong value is reduced modulo 10: lastIndex 9 gives 0.
			digits(right ? stage.lastIndex : wrong % 10);
		}
		else if (stage instanceof NumberEntryScreen)
		{
			digits(right ? stage.lastIndex : wrong);
		}
		else if (stage instanceof PuzzleScene || stage instanceof SwapPuzzleScreen)
		{
			int columns = stage instanceof PuzzleScene ? LevelData.levelParams[stage.level][2] : LevelData.cupLevels[stage.level][0];
			int now = stage instanceof PuzzleScene ? field(stage, PuzzleScene.class, "selection") : stage.answer;
			// The cursor moves only along the row, from the current column to the target; a wrong
			// target is the next column, wrapping at the row's end.
			arrows((right ? stage.lastIndex : (stage.lastIndex + 1) % columns) - now, 0);
			Game.press(Game.FIRE);
		}
		else if (stage instanceof PatternScene)
		{
			int[] sequence = (int[])Game.get(PatternScene.class, stage, "sequence");
			int[] keys = { Game.UP, Game.LEFT, Game.DOWN, Game.RIGHT };
			// A right answer presses the first level + 1 directions of the sequence; a wrong one
			// presses a single different key.
			for (int i = 0; i <= (right ? stage.level : 0); i++)
			{
				Game.press(keys[right ? sequence[i] : (sequence[i] + 1) % 4]);
			}
		}
		else if (stage instanceof SequenceScene)
		{
			answerSequence(stage, right);
		}
		else if (stage instanceof PipeScreen)
		{
			answerPipe(stage);
		}
		else
		{
			answerPairs(stage, right);
		}
	}

	private static void answerSequence(GameBase stage, boolean right) throws Exception
	{
		int[] values = (int[])Game.get(SequenceScene.class, stage, "values");
		int picks = ((int[])Game.get(SequenceScene.class, stage, "picks")).length;
		List<Integer> cells = new ArrayList<Integer>();
		if (right)
		{
			findSum(values, 0, picks, stage.lastIndex, cells);
		}
		else
		{
			// A miss takes the first picks cells; when they happen to hit the sum, cell 0 is
			// replaced by cell picks.
			int sum = 0;
			for (int i = 0; i < picks; i++)
			{
				cells.add(i);
				sum += values[i];
			}
			if (sum == stage.lastIndex)
			{
				cells.set(0, picks);
			}
		}
		for (int cell : cells)
		{
			pick(stage, SequenceScene.class, LevelData.counts[stage.level], cell);
		}
	}

	private static boolean findSum(int[] values, int from, int count, int sum, List<Integer> cells)
	{
		// Backtracks over increasing indexes, so each cell is used at most once; cells holds the
		// found set, or is left as it was on failure. For values 3, 5, 2, two picks and sum 7: 0
		// with 5 or 2 fails, then 1 with 2 hits, giving cells 1 and 2.
		if (0 == count)
		{
			return 0 == sum;
		}
		for (int i = from; i < values.length; i++)
		{
			cells.add(i);
			if (findSum(values, i + 1, count - 1, sum - values[i], cells))
			{
				return true;
			}
			cells.remove(cells.size() - 1);
		}
		return false;
	}

	// walks the path the board was built from, from the cursor's end
	private static void answerPipe(GameBase stage) throws Exception
	{
		List<int[]> path = new ArrayList<int[]>();
		// result heads a list linked through next; adding each node at the front reverses it, so
		// the walk starts at the list's last node.
		for (Object node = Game.get(PipeScreen.class, stage, "result"); null != node; node = Game.get(node.getClass(), node, "next"))
		{
			path.add(0, new int[] { field(node, node.getClass(), "x"), field(node, node.getClass(), "y") });
		}
		for (int i = 1; i < path.size(); i++)
		{
			arrows(path.get(i)[0] - path.get(i - 1)[0], path.get(i)[1] - path.get(i - 1)[1]);
		}
	}

	// memory and card grid: pick the pairs, or two different cards for a miss
	private static void answerPairs(GameBase stage, boolean right) throws Exception
	{
		// The memory game keeps cards with the matched flag in column 2, the card grid keeps grid
		// with it in column 1, and column 0 is the value compared.
		boolean memory = stage instanceof MemoryGameScreen;
		Class type = stage.getClass();
		int[][] cards = (int[][])Game.get(type, stage, memory ? "cards" : "grid");
		int columns = memory ? LayoutTables.gridSizes[stage.level] : LayoutTables.cardLevels[stage.level][2];
		int done = memory ? 2 : 1;
		for (int i = 0; i < cards.length; i++)
		{
			for (int j = i + 1; j < cards.length; j++)
			{
				if (right == (cards[i][0] == cards[j][0]) && 0 == cards[i][done] && 0 == cards[j][done])
				{
					pick(stage, type, columns, i);
					pick(stage, type, columns, j);
					// A miss stops after one unequal pair; a right answer goes on pair by pair
					// until state 3 shows the round passed.
					if (!right || 3 == stage.state)
					{
						return;
					}
				}
			}
		}
	}
}
