/*
 * Reads test resources through IniResource. A section's lines come back without line ends,
 * including from files with plain line feeds and empty lines. A missing section yields an array
 * whose first entry is "null: missing".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IniResourceTest
{
	@Test
	public void sectionsHoldTheirLinesWithoutLineEnds() throws Exception
	{
		IniResource ini = new IniResource("/lang.txt");
		String[] languages = ini.getSection("lang");
		assertEquals(2, languages.length);
		assertEquals("en,English", languages[0]);
		assertEquals("es,Español", languages[1]);
		assertEquals("null: missing", ini.getSection("missing")[0]);
	}

	@Test
	public void textIdsAddressLinesOfEverySection() throws Exception
	{
		IniResource ini = new IniResource("/text__en.txt");
		// Lines are counted from 0 within each section.
		assertEquals(73, ini.getSection("menu").length);
		assertEquals("Score", ini.getSection("menu")[67]);
		assertEquals(67, ini.getSection("trophys").length);
	}

	@Test
	public void plainLineFeedsAndEmptyLinesAreRead() throws Exception
	{
		IniResource ini = new IniResource("/lf_sections.txt");
		String[] one = ini.getSection("one");
		assertEquals(2, one.length);
		assertEquals("first", one[0]);
		assertEquals("second", one[1]);
		assertEquals("third", ini.getSection("two")[0]);
	}
}
