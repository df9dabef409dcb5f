import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An animated figure over a TileSet: frames (tile, offset and a TileSet.rotationFlags transform)
 * and sequences of frame indices; setAnimation picks the frame that paint draws at the position.
 */
public final class Sprite {

    public TileSet tiles;
    public int id;
    public boolean enabled = true;

    private int frameCount;
    private int[] frameX, frameY, frameTile;
    private byte[] frameTransform;
    private Vector sequences;

    private int sequence, index;
    private int x, y;
    private int boxX, boxY, boxWidth, boxHeight;

    public Sprite(TileSet tiles, int id, int frames, int sequences) {
	this.tiles = tiles;
	this.id = id;
	frameX = new int[frames];
	frameY = new int[frames];
	frameTile = new int[frames];
	frameTransform = new byte[frames];
	this.sequences = new Vector(sequences);
    }

    public final void addFrame(int offsetX, int offsetY, int tile, int transform) {
	frameX[frameCount] = offsetX;
	frameY[frameCount] = offsetY;
	frameTile[frameCount] = tile;
	frameTransform[frameCount] = (byte) transform;
	frameCount++;
    }

    public final void setSequence(int n, byte[] frames) {
	if (n < sequences.size()) {
	    sequences.setElementAt(frames, n);
	} else {
	    sequences.addElement(frames);
	}
    }

    public final void addSequence(byte[] frames) {
	sequences.addElement(frames);
    }

    public final void selectSequence(int n) {
	sequence = n;
	index = 0;
    }

    /** Index within the selected sequence; the ticks spent on it are not kept, as paint draws no timing. */
    public final void setState(int index, int ticks) {
	this.index = index;
    }

    /** Group and mask name the box for its owner; only the box, relative to the position, is kept. */
    public final void setCollision(int group, int mask, int x, int y, int w, int h) {
	boxX = x;
	boxY = y;
	boxWidth = w;
	boxHeight = h;
    }

    /**
     * How often a sequence repeats (255: without end) and the ticks a frame shows; not kept, since
     * the owner picks each frame with setAnimation.
     */
    public final void setTiming(int loops, int delay) {
    }

    public final void setAnimation(int sequence, int indexInSequence) {
	this.sequence = sequence;
	index = indexInSequence;
    }

    public final void setPosition(int x, int y) {
	this.x = x;
	this.y = y;
    }

    public final void paint(Graphics g) {
	if (!enabled) {
	    return;
	}
	int f = ((byte[]) sequences.elementAt(sequence))[index];
	tiles.drawTileDirect(g, frameTile[f], x + frameX[f], y + frameY[f], frameTransform[f]);
    }

    public final void drawBounds(Graphics g, int color) {
	g.setColor(color);
	g.drawRect(x + boxX, y + boxY, boxWidth, boxHeight);
    }

    /**
     * The rotationFlags index that draws as first, then second: each transform is taken as a
     * mirror bit (4) plus clockwise quarter turns, the rotation (counter-clockwise degrees)
     * applied before the flips.
     */
    public static final byte combine(byte first, byte second) {
	int a = turns(TileSet.rotationFlags[first]);
	int b = turns(TileSet.rotationFlags[second]);
	int both = ((a ^ b) & 4) | ((b + ((b & 4) != 0 ? -a : a)) & 3);
	for (byte i = 0; i < TileSet.rotationFlags.length; i++) {
	    if (turns(TileSet.rotationFlags[i]) == both) {
		return i;
	    }
	}
	return first;
    }

    private static int turns(int flags) {
	int t = (4 - (flags & 0xFFF) / 90) & 3;
	if ((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
	    t = (t ^ 4) & 4 | (-t & 3);
	}
	if ((flags & DirectGraphics.FLIP_VERTICAL) != 0) {
	    t = (t ^ 4) & 4 | ((2 - t) & 3);
	}
	return t;
    }
}
