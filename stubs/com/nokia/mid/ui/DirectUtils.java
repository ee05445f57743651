// A small stand-in for the Nokia UI API (no real one is served by any registry), written from
// its callers: drawImage draws through the wrapped Graphics, mirrored for FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				if (manipulation != FLIP_HORIZONTAL) {
					g.drawImage(img, x, y, anchor);
					return;
				}
				int w = img.getWidth();
				int h = img.getHeight();
				// The anchor is applied here, as drawImage does: the emulator's drawRegion
				// places RIGHT and BOTTOM anchors one pixel off.
				if ((anchor & Graphics.RIGHT) != 0) {
					x -= w;
				} else if ((anchor & Graphics.HCENTER) != 0) {
					x -= w / 2;
				}
				if ((anchor & Graphics.BOTTOM) != 0) {
					y -= h;
				} else if ((anchor & Graphics.VCENTER) != 0) {
					y -= h / 2;
				}
				g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
