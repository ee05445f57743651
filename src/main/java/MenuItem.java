/*
 * A boxed menu button whose label cycles through a list of string ids: next wraps around, setIndex
 * clamps, and draw refreshes the label from the current option before painting the box, outline
 * and centred text, plus a haze overlay when disabled. Hidden items draw nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MenuItem {
	int x;

	int y;

	int width;

	int height;

	boolean disabled = false;

	boolean hidden = false;

	/**
	 * Each option is an int[2] whose slot 0 holds the string id.
	 */
	private Vector options = new Vector();

	int index = 0;

	String label;

	private BitmapFont font = null;

	public MenuItem(int x, int y, int width, int height, int stringId, BitmapFont font) {
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.addOption(stringId);
		this.index = 0;
		this.label = this.textAt(this.index);
	}

	private String textAt(int idx) {
		int[] option = (int[]) this.options.elementAt(idx);
		return Strings.getString(option[0]);
	}

	final void draw(Graphics g, boolean focused) {
		if (this.hidden) {
			return;
		}

		this.label = this.textAt(this.index);

		if (focused) {
			g.setColor(10790052);
		} else {
			g.setColor(7697781);
		}

		g.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);

		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(7305071);
		g.drawRect(this.x, this.y, this.width, this.height);
		// Text in the small font is drawn one pixel lower than in other fonts.
		if (font == Archon.smallFont) {
			this.font.drawCentered(g, this.label, this.x, this.y + 2, this.width, this.height);
		} else {
			this.font.drawCentered(g, this.label, this.x, this.y + 1, this.width, this.height);
		}

		if (this.disabled) {
			// A disabled item gets the haze image tiled over its box.
			Archon.tileImage(g, Archon.hazeImage, this.x, this.y, this.width, this.height);
		}

	}

	final void addOption(int stringId) {
		int[] option = new int[2];
		option[0] = stringId;
		this.options.addElement(option);
	}

	final void next() {
		++this.index;
		if (this.index > this.options.size() - 1) {
			this.index = 0;
		}

		this.label = this.textAt(this.index);
	}

	/**
	 * Out-of-range indexes clamp, so -1 gives 0 and 9 on a three-option item gives 2.
	 */
	final void setIndex(int idx) {
		this.index = idx;
		if (this.index < 0) {
			this.index = 0;
		}

		if (this.index > this.options.size() - 1) {
			this.index = this.options.size() - 1;
		}

		this.label = this.textAt(this.index);
	}
}
