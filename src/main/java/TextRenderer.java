/*
 * Draws text in a system font with an optional outline, or as digit tiles from a TileSet.
 * setFontSize picks the font that getTextWidth and drawText use. setDigitSet supplies the tiles
 * and spacing that drawDigits uses.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static int fontSize = -1;
    public static Font font;
    public static int fontHeight;
    private static int digitBase;
    public static TileSet digitSet;
    public static int digitSpacing;

    public static final void setFontSize(int size) {
	// Does nothing when the size is unchanged. Size -1 drops the font and sets the height to 0.
	if (size == fontSize) {
	    return;
	}
	fontSize = size;
	if (fontSize == -1) {
	    font = null;
	    fontHeight = 0;
	} else {
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
	    fontHeight = font.getHeight();
	}
    }

    public static final void setDigitSet(TileSet set, int spacing, int base) {
	digitBase = base;
	digitSet = set;
	digitSpacing = spacing;
	if (digitSet != null) {
	    digitSet.getTileHeight(0);
	}
    }

    /**
     * Needs setFontSize to have picked a size other than -1, because it reads font directly.
     */
    public static final int getTextWidth(String txt) {
	return font.stringWidth(txt) - 1;
    }

    public static final void drawDigits(Graphics g, String s, int x, int y) {
	if (digitSet == null) {
	    return;
	}
	int n;
	int mx = x;
	int dx = digitSet.getTileWidth(digitBase) + digitSpacing;
	for (int i = 0; i < s.length(); i++) {
	    // Each character's offset from '0' is added to digitBase. With base 10, "42" draws tiles
	    // 14 and 12, each advanced by the width of tile digitBase plus digitSpacing.
	    n = digitBase + s.charAt(i) - 48;
	    digitSet.drawTile(g, n, mx, y);
	    mx += dx;
	}
    }

    private static final void drawOutline(Graphics g, String s, int x, int y,
	    int color, int outline)
    {
	// Walks a 3 by 3 grid around (x, y) row by row, with bits 0 to 8 standing for its cells. Bit 4
	// is the centre, and bits above 8 are never checked.
	if (outline != 0) {
	    int mx = x - 1;
	    int my = y - 1;
	    int mask = 1;
	    g.setColor(color);
	    while (true) {
		if ((mask & outline) != 0) {
		    g.drawString(s, mx, my, Graphics.TOP | Graphics.LEFT);
		}
		mx++;
		if (mx > x + 1) {
		    my++;
		    if (my > y + 1) {
			break;
		    }
		    mx = x - 1;
		}
		mask <<= 1;
	    }
	}
    }

    public static final void drawText(Graphics g, String s, int x, int y, int color, int outlineColor, int outline) {
	if ((outline & 0x40000) != 0 && (s.charAt(0) >= '0' && s.charAt(0) <= '9')) {
	    drawDigits(g, s, x, y);
	    return;
	}
	g.setFont(font);
	// The outline pass uses bits 9 and up. With 0x3DE10, shifting gives 0x1EF, which is every cell
	// but the centre in outlineColor; the low bits 0x010 then draw only the centre in color.
	drawOutline(g, s, x, y, outlineColor, outline >> 9);
	drawOutline(g, s, x, y, color, outline);
    }

}
