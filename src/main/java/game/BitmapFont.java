package game;

import javax.microedition.lcdui.Graphics;

/**
 * A one-colour bitmap font (.nfont): line height, leading (bytes), glyph count (short), then per
 * glyph its character (short), width (byte) and one byte per pixel row, the leftmost pixel in the
 * top bit. Text wraps at spaces and at '\n'; anchors are those of MIDP's Graphics.
 */
public final class BitmapFont {
	private static final int COLOR = 0xffffff;
	// the typed text shows one character per CHAR_TIME ms and stays HOLD_TIME ms once complete
	private static final long CHAR_TIME = 40L;
	private static final long HOLD_TIME = 4000L;
	public int lineHeight;
	public int leading;
	/**
	 * Indexed by character, so a font can only hold characters below 256; a higher one makes
	 * create throw.
	 */
	private final byte[][] glyphs = new byte[256][];
	private final byte[] widths = new byte[256];
	private char[] animText;
	private short[][] animLines;
	private int animX;
	private int animY;
	private int animWidth;
	private int animAnchor;
	private long animStart;

	public static BitmapFont create(byte[] data) {
		BitmapFont font = new BitmapFont();
		font.lineHeight = data[0];
		font.leading = data[1];
		// Big-endian short.
		int count = (data[2] & 0xff) << 8 | data[3] & 0xff;
		int pos = 4;
		for (int i = 0; i < count; i++) {
			char c = (char) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
			font.widths[c] = data[pos + 2];
			// One byte per row, so a glyph shows at most 8 pixels whatever its width byte says.
			font.glyphs[c] = new byte[font.lineHeight];
			System.arraycopy(data, pos + 3, font.glyphs[c], 0, font.lineHeight);
			pos += 3 + font.lineHeight;
		}
		return font;
	}

	private int charWidth(char c) {
		// A character without a glyph takes the space's width, and every character adds one pixel
		// of spacing.
		return c < 256 && glyphs[c] != null ? widths[c] + 1 : widths[' '] + 1;
	}

	public int charsWidth(char[] text) {
		return width(text, 0, text.length);
	}

	private int width(char[] text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++)
			w += charWidth(text[i]);
		return w;
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		// With a width of 0 the anchor acts on x itself: HCENTER centres the text on x.
		drawChars(g, chars, 0, chars.length, alignX(x, 0, width(chars, 0, chars.length), anchor), y);
	}

	public void drawStringInBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawStringInBox(g, text.toCharArray(), x, y, width, height, anchor);
	}

	/**
	 * Wraps the text to the box's width and places the block in the box.
	 */
	public void drawStringInBox(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = paginate(text, width);
		drawLines(g, text, lines, x, alignY(lines, y, height, anchor), width, anchor, 0, lines.length, text.length);
	}

	private int alignY(short[][] lines, int y, int height, int anchor) {
		int blockHeight = lines.length * (lineHeight + leading) - leading;
		if ((anchor & Graphics.VCENTER) != 0)
			return y + (height - blockHeight >> 1);
		if ((anchor & Graphics.BOTTOM) != 0)
			return y + height - blockHeight;
		return y;
	}

	/**
	 * Splits the text into lines no wider than width: {start, end} of each line.
	 */
	public short[][] paginate(char[] text, int width) {
		// Every line but the last consumes at least one character, so text.length + 1 entries are
		// enough.
		short[][] found = new short[text.length + 1][];
		int count = 0;
		int start = 0;
		// The <= gives a text ending in '\n' a last, empty line: "A\n" yields {0,1} and {2,2}.
		while (start <= text.length) {
			int end = start;
			int lineEnd = -1;
			int w = 0;
			while (end < text.length && text[end] != '\n') {
				w += charWidth(text[end]);
				// end > start keeps at least one character per line, even one wider than the box.
				if (w > width && end > start)
					break;
				if (text[end] == ' ')
					lineEnd = end;
				end++;
			}
			// An overflowed line falls back to its last space; with no space after start, the word
			// is cut where it overflowed.
			if (end < text.length && text[end] != '\n' && lineEnd > start)
				end = lineEnd;
			found[count++] = new short[] {(short) start, (short) end};
			if (end >= text.length)
				break;
			// The space or newline that ends a line is skipped, not carried into the next.
			start = text[end] == '\n' || text[end] == ' ' ? end + 1 : end;
		}
		short[][] lines = new short[count][];
		System.arraycopy(found, 0, lines, 0, count);
		return lines;
	}

	public void drawPaged(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		drawLines(g, text, lines, x, y, width, anchor, first, count, text.length);
	}

	private void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count, int limit) {
		for (int i = first; i < first + count && i < lines.length; i++) {
			int start = lines[i][0];
			// limit hides the characters not yet typed.
			int end = Math.min(lines[i][1], limit);
			if (end > start)
				drawChars(g, text, start, end, alignX(x, width, width(text, start, end), anchor), y);
			y += lineHeight + leading;
		}
	}

	private static int alignX(int x, int width, int textWidth, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			return x + (width - textWidth >> 1);
		if ((anchor & Graphics.RIGHT) != 0)
			return x + width - textWidth;
		return x;
	}

	private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
		g.setColor(COLOR);
		for (int i = start; i < end; i++) {
			char c = text[i];
			if (c < 256 && glyphs[c] != null) {
				for (int row = 0; row < lineHeight; row++) {
					int bits = glyphs[c][row];
					for (int col = 0; col < 8; col++) {
						// The shift binds tighter than the &: this tests pixel col, counted from
						// the top bit.
						if ((bits << col & 0x80) != 0) {
							int run = 1;
							while (col + run < 8 && (bits << col + run & 0x80) != 0)
								run++;
							g.fillRect(x + col, y + row, run, 1);
							// After a run, the loop's col++ also skips the unset pixel that ended
							// it.
							col += run;
						}
					}
				}
			}
			x += charWidth(c);
		}
	}

	public void startAnimation(long time) {
		animStart = time;
	}

	public void setAnimatedText(String text, int x, int y, int width, int height, int anchor) {
		animText = text.toCharArray();
		animLines = paginate(animText, width);
		animX = x;
		animY = alignY(animLines, y, height, anchor);
		animWidth = width;
		animAnchor = anchor;
	}

	/**
	 * Types the text; false once it has been complete for a while.
	 */
	public boolean drawAnimated(Graphics g, long time) {
		long elapsed = time - animStart;
		// 25 characters at 40 ms are complete after 1000 ms; the method returns false from 5000 ms
		// on.
		drawLines(g, animText, animLines, animX, animY, animWidth, animAnchor, 0, animLines.length, (int) Math.min(elapsed / CHAR_TIME, animText.length));
		return elapsed < animText.length * CHAR_TIME + HOLD_TIME;
	}

	/**
	 * Completes the text at once; true when it was still being typed.
	 */
	public boolean skipAnimation(long time) {
		if (animText == null || time - animStart >= animText.length * CHAR_TIME)
			return false;
		// Moves the start back so the whole text has elapsed; the hold time then runs from now.
		animStart = time - animText.length * CHAR_TIME;
		return true;
	}
}
