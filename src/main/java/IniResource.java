/*
 * Loads a text resource from the classpath, decodes it as UTF-8 and splits it into bracketed
 * sections, each holding its non-blank lines. parse gets its text from readText, which gets its
 * bytes from readBytes. The resulting String arrays go into the sections table, keyed by the name
 * between the brackets, and getSection looks them up afterwards. Lines before the first header are
 * dropped, and a section with no non-blank lines is never stored.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class IniResource
{
	/**
	 * Maps each section name to a String[] of its lines in file order; a repeated header that has
	 * lines replaces the earlier entry.
	 */
	public Hashtable sections = new Hashtable();

	public IniResource(String path) throws IOException
	{
		parse(path);
	}

	public IniResource()
	{
	}

	public final void parse(String path) throws IOException
	{
		String text = readText(path);

		int startPos = 0;
		int endPos = 0;
		String line = null;
		String[] lines = null;
		String key = null;
		Vector tmp = new Vector();

		do
		{
			// Each pass takes the text up to the next newline; a trailing carriage return is
			// removed so CRLF files give the same lines.
			endPos = text.indexOf("\n", startPos);
			line = text.substring(startPos, endPos != -1 ? endPos : text.length());
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);

			// Keep the last line when there is no trailing newline
			if (endPos == -1 && key != null && line != null && line.trim().length() > 0 && !(line.startsWith("[") && line.endsWith("]")))
				tmp.addElement(line);

			// A header or the end of the text flushes the collected lines into the previous
			// section; at the end the loop stops before a final header could open a new, empty
			// section.
			if ((line.startsWith("[") && line.endsWith("]")) || (endPos == -1))
			{
				if (key != null && tmp.size() > 0)
				{
					lines = new String[tmp.size()];
					tmp.copyInto(lines);
					sections.put(key, lines);
					tmp = new Vector();
				}

				if (endPos == -1)
					break;

				// Strips the brackets, so "[intro]" becomes the key "intro".
				key = line.substring(1, line.length() - 1);
			}
			else if (key != null && line != null && line.trim().length() > 0)
			{
				tmp.addElement(line);
			}

			// Moves past the newline so the next indexOf starts after it.
			startPos = ++endPos;
		} while (true);
	}

	public final String readText(String path) throws IOException
	{
		byte[] buf_byte = readBytes(path);

		if (buf_byte == null)
		{
			throw new IOException(new StringBuffer().append("resource not found: ").append(path).toString());
		}

		int len = buf_byte.length;
		char[] buf_char = new char[len];
		int out = 0;
		int in = 0;

		while (in < len)
		{
			// Decodes UTF-8 by hand for sequences of up to three bytes, with the high nibble of
			// the lead byte selecting the length; for example C3 A9 gives (3 << 6) | 41 = 233, the
			// character é.
			int b1 = buf_byte[in] & 255;
			switch (b1 >> 4)
			{

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				++in;
				buf_char[out++] = (char) b1;
				break;

			case 12:
			case 13:
				in += 2;
				if (in > len)
					return new String(buf_byte, 0, len);

				int b2 = buf_byte[in - 1];
				if ((b2 & 192) != 128)
					return new String(buf_byte, 0, len);

				buf_char[out++] = (char) ((b1 & 31) << 6 | b2 & 63);
				break;

			case 14:
				in += 3;
				if (in > len)
					return new String(buf_byte, 0, len);

				b2 = buf_byte[in - 2];
				int b3 = buf_byte[in - 1];
				if ((b2 & 192) != 128 || (b3 & 192) != 128)
					return new String(buf_byte, 0, len);

				buf_char[out++] = (char) ((b1 & 15) << 12 | (b2 & 63) << 6 | (b3 & 63) << 0);
				break;

			// Any truncated, malformed or four-byte sequence abandons the manual decode and
			// returns the bytes decoded with the platform default charset instead.
			default:
				return new String(buf_byte, 0, len);
			}
		}

		// Skips everything before the first '[', such as a leading byte-order mark; text with no
		// '[' yields an empty string.
		int start = 0;
		while (start < out && buf_char[start] != 91) // '['
			++start;

		return new String(buf_char, start, out - start);
	}

	public final byte[] readBytes(String path)
	{
		// Returns null when the resource is missing or reading fails, because every exception is
		// swallowed; both streams are closed in finally either way.
		byte[] result = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try
		{
			is = getClass().getResourceAsStream(path);
			if (is != null)
			{
				bos = new ByteArrayOutputStream();

				int data;
				for (data = is.read(); data >= 0; data = is.read())
				{
					bos.write(data);
				}
				result = bos.toByteArray();
			}
		}
		catch (Exception err)
		{
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
			}

			try
			{
				if (bos != null)
					bos.close();
			}
			catch (Exception e)
			{
			}
		}

		return result;
	}

	public final String[] getSection(String key)
	{
		// Never returns null: a missing key yields the one-element array "null: key", and a null
		// key yields "error: null" through the caught exception.
		String[] value = null;
		try
		{
			if (key == null)
			{
				throw new NullPointerException("key is null");
			}
			else if (sections.get(key) == null)
			{
				value = new String[1];
				value[0] = new StringBuffer().append("null: ").append(key).toString();
			}
			else
			{
				value = (String[]) sections.get(key);
			}
		}
		catch (Exception err)
		{
			value = new String[1];
			value[0] = new StringBuffer().append("error: ").append(key).toString();
		}
		return value;
	}
}
