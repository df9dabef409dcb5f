/**
 * One ball of the chain: its cell index on the level's path and its colour (-1 for the marker).
 */
public final class Block {

    public int position;
    public byte type;

    public Block(int position, int type) {
	this.position = position;
	this.type = (byte) type;
    }
}
