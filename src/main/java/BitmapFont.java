/*
 * Draws and measures text either with a system font or with an image font loaded from a PNG atlas
 * plus a binary metrics file. load or loadFont must run first: on success it sets useImageFont,
 * and every measuring and drawing method then switches to the atlas data. If loading fails, all
 * methods fall back to the system font. Extra pages are copies of the same atlas with their
 * palette replaced through insertChunk, and setPage picks which one drawText uses. wrapWords,
 * ellipsize and measureWidth all size text through charWidth, so they agree with what drawText
 * renders.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public int pageCount;
	private int currentPage = 0;
	/**
	 * One palette byte array per page, indexed like pageImages; page 0 uses the PNG's own palette.
	 */
	private byte[][] pageData;
	/**
	 * When 1, each image glyph is drawn twice, the second copy one pixel to the right, and
	 * measureWidth adds that pixel.
	 */
	private int shadow;
	private Image[] pageImages;
	private String charMap;
	/**
	 * Indexed by position in charMap; each entry holds (rect index, dx, dy) triples, or null when
	 * the metrics gave no glyph for that character.
	 */
	private int[][] glyphRefs;
	/**
	 * Each row is {x, y, w, h} in the atlas image, read as unsigned bytes.
	 */
	private int[][] glyphRects;
	private int[] charWidths;
	private int lineHeight;
	private int ascent;
	private int spaceWidth;
	public int letterSpacing;
	private Font font;
	/**
	 * Clip saved by saveClip at the start of drawText; clipTo intersects against it and
	 * restoreClip puts it back.
	 */
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private boolean useImageFont = false;
	private String basePath;
	private static int[] crcTable;

	public BitmapFont() {
		// A null page array gives a single page.
		this((byte[][]) null);
	}

	public BitmapFont(final byte[][] pageData) {
		if (pageData == null) {
			this.pageCount = 1;
		} else {
			this.pageCount = pageData.length;
		}
		this.pageData = pageData;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.shadow = 0;
	}

	public final void setPage(final int currentPage) {
		// A page past the last one resets to 0.
		this.currentPage = ((currentPage > this.pageCount - 1) ? 0
				: currentPage);
	}

	public final int getHeight() {
		if (useImageFont)
			return this.lineHeight;
		return this.font.getHeight();
	}

	/**
	 * Sums each character's width plus letterSpacing, then drops the trailing spacing: widths 5
	 * and 6 with spacing 1 give 6 + 7 - 1 = 12, or 13 with shadow on.
	 */
	public final int measureWidth(final String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		if (!this.useImageFont) {
			return this.font.stringWidth(s);
		}
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			width += this.charWidth(s.charAt(i)) + this.letterSpacing;
		}
		if (this.shadow == 1) {
			++width;
		}
		return width - this.letterSpacing;
	}

	/**
	 * A space uses spaceWidth, a mapped character uses its metrics width, and any other character
	 * takes the system font's width so it matches drawText's fallback.
	 */
	public final int charWidth(final char c) {
		if (useImageFont) {
			int width = 0;
			if (c == ' ') {
				width = this.spaceWidth;
			} else {
				final int index = this.charMap.indexOf(c);
				if (-1 != index) {
					width = this.charWidths[index];
				} else {
					width = this.font.charWidth(c);
				}
			}
			return width;
		}
		return this.font.charWidth(c);
	}

	public final void drawText(final Graphics g, final String s, int posX,
			int posY, final int anchor) {
		if (s == null || s.length() == 0) {
			return;
		}
		if (!this.useImageFont) {
			g.setFont(this.font);
			int flags = anchor;
			// The system font path maps BASELINE to BOTTOM by moving y down one line height, and
			// VCENTER to TOP by moving y up by half the height minus 2.
			if ((flags & Graphics.BASELINE) == 0x0) {
				if ((flags & Graphics.VCENTER) != 0x0) {
					flags = ((flags & ~Graphics.VCENTER) | Graphics.TOP);
					posY -= this.font.getHeight() / 2 - 2;
				}
			} else {
				flags = ((flags & ~Graphics.BASELINE) | Graphics.BOTTOM);
				posY += this.getHeight();
			}
			if (this.currentPage == 0) {
				g.setColor(16751616);
			} else {
				g.setColor(7829367);
			}
			g.drawString(s, posX, posY, flags);
			return;
		}
		g.setColor(16777215);
		// From here y becomes the baseline: with lineHeight 12 and ascent 9, TOP adds 9, BOTTOM
		// subtracts 3, VCENTER adds 6 - 3 = 3.
		int baseline = this.ascent;
		int x = posX;
		int y = posY;
		if ((anchor & Graphics.LEFT) == 0x0) {
			if ((anchor & Graphics.HCENTER) != 0x0) {
				x -= this.measureWidth(s) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0x0) {
				x -= this.measureWidth(s);
			}
		}
		if ((anchor & Graphics.BASELINE) == 0x0) {
			if ((anchor & Graphics.TOP) != 0x0) {
				y += baseline;
			} else if ((anchor & Graphics.BOTTOM) != 0x0) {
				y += -(this.lineHeight - baseline);
			} else if ((anchor & Graphics.VCENTER) != 0x0) {
				y += this.lineHeight / 2 - (this.lineHeight - baseline);
			}
		} else {
			y = posY;
		}
		// drawGlyph narrows the clip per glyph, so the caller's clip is saved first and restored
		// after the loop.
		this.saveClip(g);
		try {
			for (int i = 0; i < s.length(); ++i) {
				final char ch = s.charAt(i);
				final int index = this.charMap.indexOf(ch);
				if (ch == ' ') {
					x += this.spaceWidth + this.letterSpacing;
				} else if (-1 != index && null != this.glyphRefs[index]) {
					// each glyph is built from (rect, dx, dy) parts
					for (int j = 0; j < this.glyphRefs[index].length / 3; ++j) {
						final int rect = this.glyphRefs[index][j * 3];
						final int dx = this.glyphRefs[index][j * 3 + 1];
						final int dy = this.glyphRefs[index][j * 3 + 2];
						final int srcX = this.glyphRects[rect][0];
						final int srcY = this.glyphRects[rect][1];
						final int w = this.glyphRects[rect][2];
						final int h = this.glyphRects[rect][3];
						this.drawGlyph(g, pageImages[currentPage], x + dx, y
								+ dy, srcX, srcY, w, h);
						if (this.shadow == 1) {
							this.drawGlyph(g, pageImages[currentPage],
									x + dx + 1, y + dy, srcX, srcY, w, h);
						}
					}
					x += this.charWidths[index] + this.letterSpacing;
				} else {
					final int width = this.charWidth(ch);
					// The glyph clip is still narrowed here, so it is reset before drawing a
					// system font character.
					this.restoreClip(g);
					g.drawChar(ch, x, y, Graphics.BASELINE | Graphics.LEFT);
					x += width + this.letterSpacing;
				}
			}
		} catch (Exception ex) {
		}
		// Runs even after an exception is swallowed, so the caller's clip is always restored.
		this.restoreClip(g);
	}

	/**
	 * Clips to the w by h destination box and draws the whole page image shifted so that atlas
	 * point (x2, y2) lands at (x, y); only the glyph shows through.
	 */
	private void drawGlyph(final Graphics g, final Image img, final int x,
			final int y, final int x2, final int y2, final int w, final int h) {
		if (this.clipTo(g, x, y, w, h)) {
			g.drawImage(img, x - x2, y - y2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void load(final String basePath) {
		this.basePath = basePath;
		this.loadFont(basePath + ".png", basePath + ".xft");
	}

	/**
	 * Rereads the PNG from basePath, so load must have run; a failure leaves the slot unchanged.
	 */
	public final void loadPageImage(final byte[] chunk,
			final int idx) {
		try {
			final byte[] data = readResource(this.basePath + ".png");
			pageImages[idx] = insertChunk(data, chunk);
		} catch (Exception ex) {
		}
	}

	public final void loadFont(final String imagePath, final String metricsPath) {
		try {
			if (null == imagePath || null == metricsPath) {
				this.useImageFont = false;
				return;
			}
			// All pages share the atlas bytes; each insertChunk call writes its page's palette
			// into that same buffer before decoding it.
			this.pageImages = new Image[this.pageCount];
			final byte[] bytes = readResource(imagePath);
			this.pageImages[0] = Image.createImage(bytes, 0, bytes.length);
			for (int i = 1; i < this.pageCount; ++i) {
				this.pageImages[i] = insertChunk(bytes, this.pageData[i]);
			}
			final DataInputStream in = new DataInputStream(this
					.getClass().getResourceAsStream(metricsPath));
			// Metrics layout: a skipped int, the UTF character map, glyph entries, rectangles,
			// widths, then four signed bytes for line height, ascent, space width and letter
			// spacing.
			in.readInt();
			this.charMap = in.readUTF();
			final short refCount = in.readShort();
			this.glyphRefs = new int[refCount][];
			for (int j = 0; j < refCount; ++j) {
				final byte partCount = in.readByte();
				// A part count of -1 marks a character with no glyph, leaving its entry null so
				// drawText falls back to the system font.
				if (partCount != -1) {
					this.glyphRefs[j] = new int[partCount * 3];
					for (int k = 0; k < partCount; ++k) {
						this.glyphRefs[j][0 + k * 3] = in
								.readShort();
						this.glyphRefs[j][1 + k * 3] = in
								.readByte();
						this.glyphRefs[j][2 + k * 3] = in
								.readByte();
					}
				}
			}
			final short rectCount = in.readShort();
			this.glyphRects = new int[rectCount][];
			for (int l = 0; l < rectCount; ++l) {
				this.glyphRects[l] = new int[4];
				for (int m = 0; m < 4; ++m) {
					this.glyphRects[l][m] = (0xFF & in.readByte());
				}
			}
			final short widthCount = in.readShort();
			this.charWidths = new int[widthCount];
			for (int m = 0; m < widthCount; ++m) {
				this.charWidths[m] = in.readByte();
			}
			this.lineHeight = in.readByte();
			this.ascent = in.readByte();
			this.spaceWidth = in.readByte();
			this.letterSpacing = in.readByte();
			in.close();
			System.gc();
			this.useImageFont = true;
		} catch (Exception ex) {
			// Any read or decode failure leaves the system font in use.
			this.useImageFont = false;
		}
	}

	// copies the given palette into the PLTE chunk of the PNG data and fixes its CRC
	public static final Image insertChunk(final byte[] data, final byte[] chunk) {
		// Stays 0 when no PLTE tag is found, so reading data[pos - 6] throws and null is returned.
		int pos = 0;
		try {
			// pos ends up at the first data byte after the four tag bytes.
			for (int i = 16; i < data.length; ++i) {
				if (data[i - 3] == 'P' && data[i - 2] == 'L'
						&& data[i - 1] == 'T' && data[i - 0] == 'E') {
					pos = i + 1;
					break;
				}
			}
			final byte[] target = data;
			// Takes only the low two bytes of the four-byte big-endian length field.
			final int len = (0xFF & data[pos - 6]) << 8 | (0xFF & data[pos - 5]);
			// Writes into the caller's array; copies no more than the chunk's declared length.
			System.arraycopy(chunk, 0, target, pos, (len <= chunk.length) ? len
					: chunk.length);
			// The CRC covers the tag and the data, as PNG requires; crc32 returns the register
			// without its final inversion, so it is inverted here.
			int crc = ~crc32(target, pos - 4, len + 4);
			final int end = pos + len;
			// Stored big-endian in the four bytes right after the chunk data.
			target[end + 0] = (byte) (crc >> 24);
			target[end + 1] = (byte) (crc >> 16);
			target[end + 2] = (byte) (crc >> 8);
			target[end + 3] = (byte) crc;
			return Image.createImage(target, 0, target.length);
		} catch (Exception ex) {
			return null;
		}
	}

	private void saveClip(final Graphics g) {
		this.clipX = g.getClipX();
		this.clipY = g.getClipY();
		this.clipW = g.getClipWidth();
		this.clipH = g.getClipHeight();
	}

	private void restoreClip(final Graphics g) {
		g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
	}

	/**
	 * Sets the clip to the intersection of the box and the saved clip; it returns false only when
	 * that intersection has negative width or height, so a zero-width overlap still draws.
	 */
	private boolean clipTo(final Graphics g, final int x,
			final int y, final int w, final int h) {
		final int left = Math.max(x, this.clipX);
		final int top = Math.max(y, this.clipY);
		final int right = Math.min(x + w, this.clipX + this.clipW);
		final int bottom = Math.min(y + h, this.clipY + this.clipH);
		final int width = right - left;
		final int height = bottom - top;
		if (width >= 0 && height >= 0) {
			g.setClip(left, top, width, height);
			return true;
		}
		return false;
	}

	private byte[] readResource(final String path) throws IOException {
		final InputStream resourceAsStream = this.getClass()
				.getResourceAsStream(path);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[2048];
		int read;
		while ((read = resourceAsStream.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		resourceAsStream.close();
		return out.toByteArray();
	}

	public final String[] wrapLines(final String s, final int maxWidth) {
		return this.wrapWords(s, maxWidth);
	}

	private static int crc32(final byte[] data, final int offset, final int length) {
		// Table for the reflected 0xEDB88320 polynomial, the CRC-32 used by PNG, built on first
		// use.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int c = i;
				for (int j = 8; j > 0; --j) {
					if ((c & 0x1) == 0x1) {
						c = (c >>> 1 ^ 0xEDB88320);
					} else {
						c >>>= 1;
					}
				}
				crcTable[i] = c;
			}
		}
		// Starts from all ones; the final inversion is left to the caller.
		int crc = -1;
		int pos = offset;
		int byteCount = length;
		while (byteCount-- != 0) {
			crc = (crc >>> 8 ^ crcTable[(crc ^ data[pos++]) & 0xFF]);
		}
		return crc;
	}

	public static final String padNumber(final int value,
			final int digits) {
		final String text = String.valueOf(value);
		if (digits <= text.length()) {
			return text;
		}
		// padNumber(42, 5) appends "42" to the sixteen zeros and takes the last 5 characters,
		// giving "00042".
		return "0000000000000000".concat(text).substring(
				16 + text.length() - digits, 16 + text.length());
	}

	public static final String fillPlaceholder(final String replacement,
			final String template) {
		return replaceFirst(replacement, "%", template);
	}

	public static final String replaceFirst(final String replacement,
			final String token, final String template) {
		try {
			return template.substring(0, template.indexOf(token))
					+ replacement
					+ template.substring(
							template.indexOf(token) + token.length(),
							template.length());
		} catch (Exception ex) {
			// A missing token makes indexOf return -1, the substring throws, and the template
			// comes back unchanged.
			return template;
		}
	}

	public final String ellipsize(final String s, final int maxWidth) {
		// Starts from the width of "..." and counts how many leading characters still fit beside
		// it.
		if (maxWidth < this.measureWidth(s)) {
			int width = this.measureWidth("...");
			int count = 0;
			for (int i = 0; i < s.length(); ++i) {
				width += this.charWidth(s.charAt(i)) + this.letterSpacing;
				if (maxWidth < width) {
					break;
				}
				++count;
			}
			return s.substring(0, count) + "...";
		}
		return s;
	}

	// '|' forces a line break; lines wrap at spaces or after hyphens
	public final String[] wrapWords(final String s, final int maxWidth) {
		final Vector<String> vector = new Vector<String>(2);
		int start = 0;
		int breakPos = 0;
		int width = 0;
		final int length = s.length();
		int i = 0;
		// Runs to length inclusive so the '|' sentinel at the end flushes the last line.
		while (i <= length) {
			boolean wrap = false;
			char ch = '|';
			if (i < length) {
				ch = s.charAt(i);
			}
			// A space or hyphen is a break candidate unless it is among the last two characters or
			// comes before ':', '?' or '!'; a hyphen breaks after itself so it stays on the first
			// line.
			if ((ch == ' ' || ch == '-') && i < length - 2
					&& s.charAt(i + 1) != ':'
					&& s.charAt(i + 1) != '?'
					&& s.charAt(i + 1) != '!') {
				breakPos = i;
				if (ch == '-') {
					breakPos = i + 1;
				}
			}
			if (ch == '|') {
				wrap = true;
			} else {
				width += this.charWidth(ch) + this.letterSpacing;
				if (width > maxWidth) {
					wrap = true;
				}
			}
			if (wrap) {
				// With no candidate since the line start, or at a forced break, the line is cut at
				// the current character.
				if (breakPos == start || ch == '|') {
					breakPos = i;
				}
				if (breakPos != start) {
					// Scanning resumes from the break point, so the characters after it are
					// measured again on the next line.
					i = breakPos;
				}
				// The space or '|' at the break is skipped so it does not start the next line.
				if (ch == '|' || ch == ' ') {
					++i;
				}
				if (start <= breakPos) {
					vector.addElement(s.substring(start, breakPos).trim());
					start = (breakPos = i);
				} else {
					breakPos = (start = i + 1);
				}
				width = 0;
				continue;
			}
			++i;
		}
		final String[] array = new String[vector.size()];
		for (int j = 0; j < array.length; ++j) {
			array[j] = vector.elementAt(j);
		}
		return array;
	}
}
