/*
 * Stand-in for the Nokia UI API's DirectGraphics, written on MIDP 2.0 (no registry serves the
 * Nokia UI library): drawImage with a flip and rotation manipulation, drawn through
 * Graphics.drawRegion with the matching lcdui.game.Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_270 = 270;

    /** Sprite transforms for mirror bit times 4 plus clockwise quarter turns (mirror applied first). */
    private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 7, 1, 4};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The rotation (counter-clockwise degrees in the low bits) is applied first, then the flips.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int quarters = (4 - (manipulation & 0xFFF) / 90) & 3;
        int mirror = 0;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            mirror ^= 4;
            quarters = -quarters & 3;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror ^= 4;
            quarters = (2 - quarters) & 3;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror | quarters], x, y, anchor);
    }
}
