/*
 * Draws text from one image strip holding each glyph side by side in the order of chars, with
 * charX giving each glyph's start. Every glyph is drawn by clipping to its cell, narrowed further
 * by the shared static clip rectangle, and drawing the whole strip shifted left. measure sums the
 * same widths, drawCentered uses it to place one line, and wrap fills lines for drawLines, so wrap
 * or wrapId must run before drawLines. A font whose image failed to load or whose offsets do not
 * match chars draws an error label instead.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	Image image;

	final String chars;

	final int[] charX;

	final int spaceWidth;

	final int lineHeight;

	final int letterGap;

	boolean failed = false;

	Vector lines = new Vector();

	/**
	 * Static clip shared by every font and intersected with each glyph cell; the 500 by 500
	 * default covers the 128 by 128 screen.
	 */
	static int clipX = 0;

	static int clipY = 0;

	static int clipW = 500;

	static int clipH = 500;

	static StringBuffer lineBuf = new StringBuffer(128);

	static StringBuffer wordBuf = new StringBuffer(128);

	public BitmapFont(String resourcePath, String glyphs, int[] xOffsets, int gap, int spaceWidth) {
		this.letterGap = gap;
		this.spaceWidth = spaceWidth;
		this.chars = glyphs;
		if (null == this.image) {
			try {
				this.image = Image.createImage(resourcePath);
			} catch (IOException ex) {
				this.failed = true;
			}
		}

		// A font whose image failed to load gets height 0.
		this.lineHeight = this.failed ? 0 : this.image.getHeight();
		this.charX = xOffsets;
		if (this.charX.length != glyphs.length()) {
			this.failed = true;
		}

	}

	final void drawStringId(Graphics g, int stringId, int x, int y) {
		this.drawText(g, Strings.getString(stringId), x, y);
	}

	final void drawText(Graphics g, String text, int startX, int startY) {
		if (this.failed) {
			g.setColor(0, 255, 0);
			g.drawString("Init Failed!", 20, 20, Graphics.TOP | Graphics.LEFT);
		} else {
			int nextX = startX;
			int glyphWidth = 0;
			int textLen = text.length();
			// A trailing space pulls the start left by half a space; with drawCentered's appended
			// space this cancels its added half space, so for width 60, text 40 and space 4 the
			// text starts at x + 10.
			if (text.charAt(textLen - 1) == ' ') {
				nextX = startX - this.spaceWidth / 2;
			}

			int fontIdx = 0;

			for (int ch = 0; ch < textLen; ++ch) {
				if ((fontIdx = this.chars.indexOf(normalizeChar(text.charAt(ch)))) > -1) {
					// The last glyph in the strip runs to the image's right edge.
					if (fontIdx != this.charX.length - 1) {
						glyphWidth = this.charX[fontIdx + 1] - this.charX[fontIdx];
					} else {
						glyphWidth = this.image.getWidth() - this.charX[fontIdx];
					}

					g.setClip(nextX, startY, glyphWidth, this.lineHeight);
					g.clipRect(clipX, clipY, clipW, clipH);
					g.drawImage(this.image, nextX - this.charX[fontIdx], startY, Graphics.TOP | Graphics.LEFT);
					nextX += glyphWidth;
					nextX += this.letterGap;
				} else {
					// Drawing stops at the first character that is neither in the font nor a
					// space.
					if (text.charAt(ch) != ' ') {
						return;
					}

					nextX += this.spaceWidth;
				}
			}

		}
	}

	final void drawStringIdCentered(Graphics g, int stringId, int x, int y, int width, int height) {
		this.drawCentered(g, Strings.getString(stringId), x, y, width, height);
	}

	final void drawCentered(Graphics g, String text, int x, int y, int width, int height) {
		int textY = (height - this.lineHeight) / 2 + y;
		int textX = (width - this.measure(text) + this.spaceWidth) / 2 + x;
		String out = (new StringBuffer()).append(text).append(" ").toString();
		this.drawText(g, out, textX, textY);
	}

	final int measure(String text) {
		// Starting at minus the gap leaves no gap after the last glyph, and any character the font
		// lacks returns -1; "AB" in the menu font measures 7 + 7 = 14.
		int xPos = -this.letterGap;
		int max = text.length();

		for (int i = 0; i < max; ++i) {
			int idx;
			if ((idx = this.chars.indexOf(normalizeChar(text.charAt(i)))) > -1) {
				if (idx != this.charX.length - 1) {
					xPos += this.charX[idx + 1] - this.charX[idx];
				} else {
					xPos += this.image.getWidth() - this.charX[idx];
				}

				xPos += this.letterGap;
			} else {
				if (text.charAt(i) != ' ') {
					return -1;
				}

				xPos += this.spaceWidth;
			}
		}

		return xPos;
	}

	final int wrapId(int id, int maxWidth) {
		return this.wrap(Strings.getString(id), maxWidth);
	}

	// Element 0 of lines holds the wrap width; the wrapped lines follow it.
	private int wrap(String text, int maxWidth) {
		lineBuf.delete(0, 128);
		wordBuf.delete(0, 128);
		int index = 0;
		int maxLen = text.length();
		this.lines.removeAllElements();
		this.lines.addElement(new Integer(maxWidth));

		while (index < maxLen) {
			char c;
			if ((c = text.charAt(index)) == ' ' || c == '\n' || c == '\t' || c == '|') {
				// A line is emitted on '|', on a newline, or when the pending word plus the line,
				// less one space, reaches maxWidth; the word then starts the next line.
				if (c == '|' || this.measure((new StringBuffer()).append(wordBuf.toString()).append(lineBuf.toString()).toString()) - this.spaceWidth >= maxWidth || c == '\n') {
					this.lines.addElement(lineBuf.toString());
					lineBuf.delete(0, 127);
				}

				lineBuf.append(wordBuf);
				if (c != '\n' && c != '|') {
					lineBuf.append(c);
				}

				wordBuf.delete(0, 127);
			} else {
				wordBuf.append(c);
			}

			++index;
		}

		// After the loop the last word shares the final line unless together they exceed maxWidth.
		if (this.measure((new StringBuffer()).append(wordBuf.toString()).append(lineBuf.toString()).toString()) > maxWidth) {
			this.lines.addElement(lineBuf.toString());
			this.lines.addElement(wordBuf.toString());
		} else {
			lineBuf.append(wordBuf);
			this.lines.addElement(lineBuf.toString());
		}

		// The count includes the width element at index 0.
		return this.lines.size();
	}

	/**
	 * Index 0 is skipped, so the first drawn line sits one lineHeight below y and at most maxLines
	 * - 1 lines are drawn; with four elements, startIdx 0 and maxLines 10, elements 1 to 3 are
	 * drawn. Empty lines keep their row.
	 */
	final void drawLines(Graphics g, int x, int y, boolean centered, int startIdx, int maxLines) {
		String line;
		if (this.lines.isEmpty()) {
			return;
		}

		int maxWidth = 0;
		if (centered) {
			maxWidth = (Integer) this.lines.elementAt(0);
		}

		if (startIdx < 0) {
			startIdx = 0;
		}

		int lineNum = 1;

		int sLen;
		for (sLen = Math.min(this.lines.size() - startIdx, maxLines); lineNum < sLen; ++lineNum) {
			if ((line = (String) this.lines.elementAt(lineNum + startIdx)) != null && line.length() > 0) {
				if (centered) {
					this.drawCentered(g, line, x, y + lineNum * this.lineHeight, maxWidth, this.lineHeight);
				} else {
					this.drawText(g, line, x, y + lineNum * this.lineHeight);
				}
			}
		}

	}

	/**
	 * Maps accented capitals to plain A, E, I, O, U, Y or C, with Œ becoming O, since the glyph
	 * strips hold accents only on lowercase letters; other characters pass through.
	 */
	private static char normalizeChar(char c) {
		if (c != 192 && c != 194 && c != 196) {
			if (c != 200 && c != 201 && c != 202 && c != 203) {
				if (c != 206 && c != 207 && c != 205) {
					if (c == 212 || c == 338) {
						return 79;
					} else if (c != 217 && c != 219 && c != 220) {
						if (c == 376) {
							return 89;
						} else {
							return c == 199 ? 67 : c;
						}
					} else {
						return 85;
					}
				} else {
					return 73;
				}
			} else {
				return 69;
			}
		} else {
			return 65;
		}
	}
}
