/*
 * Splits the text on newlines, wraps each paragraph greedily to the width, and paints only the
 * lines overlapping the box, shifted up by the offset that scroll clamps.
 */
package game.alchemistStone;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text wrapped to the width of its box, painted inside it and scrolled up and down. */
public final class ScrollList {

	Vector lines = new Vector();
	int offset = 0;
	private int x, y, width, height;
	private Font font;

	ScrollList(String text, int x, int y, int width, int height, Font font) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		int start = 0;
		// The <= makes empty text, or text ending in a newline, still add a final empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			wrap(text.substring(start, end));
			start = end + 1;
		}
	}

	private void wrap(String paragraph) {
		int lineStart = 0;
		while (font.substringWidth(paragraph, lineStart, paragraph.length() - lineStart) > width) {
			int end = lineStart + 1;
			// Grows the line while one more character fits, so each line keeps at least one
			// character.
			while (font.substringWidth(paragraph, lineStart, end + 1 - lineStart) <= width) {
				end++;
			}
			// Breaks at the last space past lineStart; with no such space the word is cut
			// mid-word.
			int space = paragraph.lastIndexOf(' ', end);
			if (space > lineStart) {
				end = space;
			}
			lines.addElement(paragraph.substring(lineStart, end));
			lineStart = end;
			while (lineStart < paragraph.length() && paragraph.charAt(lineStart) == ' ') {
				lineStart++;
			}
		}
		lines.addElement(paragraph.substring(lineStart));
	}

	final void paint(Graphics g) {
		g.setFont(font);
		g.setClip(x, y, width, height);
		int lineHeight = font.getHeight();
		for (int i = 0; i < lines.size(); i++) {
			int top = y + i * lineHeight - offset;
			if (top + lineHeight > y && top < y + height) {
				g.drawString((String) lines.elementAt(i), x, top, Graphics.TOP | Graphics.LEFT);
			}
		}
		AlchemistCanvas.clipToScreen(g);
	}

	/** Moves the view dy pixels, kept between the text's top and its end. */
	final void scroll(int dy) {
		offset += dy;
		// This is the text height minus the box height: 10 lines of 12 pixels in a 60-pixel box
		// give 60, and shorter text gives a negative value, so offset ends at 0.
		int end = lines.size() * font.getHeight() - height;
		if (offset > end) {
			offset = end;
		}
		if (offset < 0) {
			offset = 0;
		}
	}
}
