/*
 * Unit tests on ScoreRecord alone: date validation, the bounded score history, best-score updates
 * and a write/read round trip through in-memory data streams.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ScoreRecordTest
{
	@Test
	public void birthDatesAreEightDigitsWithinRange()
	{
		// Each false case breaks one thing: day 32, month 13, year 1799, a non-digit, or only six
		// characters.
		assertTrue(ScoreRecord.isValidDate("15061990"));
		assertFalse(ScoreRecord.isValidDate("32011990"));
		assertFalse(ScoreRecord.isValidDate("15131990"));
		assertFalse(ScoreRecord.isValidDate("15061799"));
		assertFalse(ScoreRecord.isValidDate("1506199_"));
		assertFalse(ScoreRecord.isValidDate("150619"));
	}

	@Test
	public void historyKeepsTheLastThirtyTotals()
	{
		ScoreRecord record = new ScoreRecord();
		// Adding 31 totals, 10 to 310, overflows the 30-entry history: the 10 drops out, so
		// history[0] holds 20 and the last is 310.
		for (int i = 1; i <= 31; i++)
		{
			record.addHistory(i * 10);
		}
		assertEquals(30, record.historyCount);
		assertEquals(20, record.history[0]);
		assertEquals(310, record.getLastHistory());
		assertTrue(record.isSameDay());
	}

	@Test
	public void bestScoreOnlyRises()
	{
		ScoreRecord record = new ScoreRecord();
		record.updateBest(500, 2, 1);
		// The lower 300 for the same arguments must leave 500 in slot 11.
		record.updateBest(300, 2, 1);
		assertEquals(500, record.bestScores[11]);
	}

	@Test
	public void recordSurvivesWriteAndRead() throws Exception
	{
		ScoreRecord record = new ScoreRecord();
		record.name = "ANA";
		record.birthDate = "01021990";
		record.avatar = 1;
		record.addHistory(1234);
		record.updateBest(800, 3, 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing, then reading into a fresh record, must bring back every field set above.
		record.write(new DataOutputStream(bytes));
		ScoreRecord copy = new ScoreRecord();
		copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("ANA", copy.name);
		assertEquals("01021990", copy.birthDate);
		assertEquals(1, copy.avatar);
		assertEquals(1234, copy.getLastHistory());
		assertArrayEquals(record.bestScores, copy.bestScores);
	}
}
