/*
 * Holds a fixed-capacity array of tile images cut from one source image. allocate sets the size.
 * addSourceTile, addCroppedTile and tileRegion fill the slots in order. When the last slot fills,
 * recycle drops the source image. drawTile and drawTileDirect then draw tiles by index, the second
 * with one of eight flip and rotation transforms.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet {

    private Image[] tiles;
    private int filled;
    public int capacity;

    /**
     * Indexed by the t argument of drawTileDirect. Index 0 draws the tile unchanged.
     */
    public static final short[] rotationFlags = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
	    DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90,
	    DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

    public Image sourceImage;

    public TileSet(Image source, int capacity) {
	allocate(capacity);
	sourceImage = source;
    }

    public final void recycle() {
	sourceImage = null;
	Log.print(toString() + "TileImage is Killed !");
	// Asks the VM to collect garbage and pauses for 1 ms; any exception during the pause is
	// ignored.
	System.gc();
	try {
	    Thread.sleep(1);
	} catch (Exception e) {
	}
    }

    public final int getTileWidth(int index) {
	return tiles[index].getWidth();
    }
    
    public final int getTileHeight(int index) {
	return tiles[index].getHeight();
    }
    
    public final void allocate(int c) {
	clear();
	// A capacity of zero or less leaves the set cleared, with capacity 0 and tiles null.
	if (c > 0) {
	    this.capacity = c;
	    tiles = new Image[c];
	}
    }
    
    public final void clear() {
	filled = 0;
	capacity = 0;
	tiles = null;
    }


    public final boolean addSourceTile() {
	if (filled < capacity) {
	    tiles[filled] = sourceImage;
	    filled++;
	}
	// Once every slot is used, the source is released and false is returned. This is the signal
	// that stops tileRegion.
	if (filled >= capacity) {
	    recycle();
	    return false;
	}
	return true;
    }

    public final boolean addCroppedTile(int x, int y, int w, int h) {
	if (filled < capacity) {
	    if (w > 0 && h > 0) {
		// Makes a transparent w by h image and draws the source shifted by (-x, -y), so the region
		// at (x, y) lands at its origin. Tiles keep their own pixels after recycle.
		tiles[filled] = DirectUtils.createImage(w, h, 0);
		tiles[filled].getGraphics().drawImage(sourceImage, -x, -y, Graphics.TOP | Graphics.LEFT);
	    } else {
		// A zero or negative size still uses up a slot, with a 1 by 1 image.
		tiles[filled] = DirectUtils.createImage(1, 1, 0);
		tiles[filled].getGraphics().drawImage(sourceImage, 1, 1, Graphics.TOP | Graphics.LEFT);
	    }
	    filled++;
	}
	if (filled >= capacity) {
	    recycle();
	    return false;
	}
	return true;
    }

    public final void tileRegion(int x, int y, int w, int h, int tileW, int tileH) {
	if (filled < capacity) {
	    // Cuts the region row by row, with integer division dropping partial tiles. For example, w
	    // 64, h 40 and 16-pixel tiles give 4 columns and 2 rows, so 8 tiles, with indices 0 to 3
	    // in the first row.
	    for (int i = 0; i < h / tileH; i++) {
		for (int j = 0; j < w / tileW; j++) {
		    if (!addCroppedTile(x + tileW * j, y + tileH * i, tileW, tileH)) {
			return;
		    }
		}
	    }
	}
    }

    public final void drawTile(Graphics g, int n, int x, int y) {
	g.drawImage(tiles[n], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTileDirect(Graphics g, int n, int x, int y, int t) {
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	dg.drawImage(tiles[n], x, y, Graphics.TOP | Graphics.LEFT, rotationFlags[t]);
    }
}
