package game;

import javax.microedition.lcdui.Graphics;

/**
 * The tile pictures of a level (a .aej sprite) and, from the graphic set's .nfo, the frame that
 * each tile value shows: a count byte, then one frame byte per tile value.
 */
public final class Tileset {
	private final Sprite sprite;
	private byte[] tileFrames;

	public Tileset(String name) {
		sprite = new Sprite(Resources.getInstance().readBytes(name), -1);
	}

	public static void loadInfo(String name, Tileset tileset) {
		byte[] data = Resources.getInstance().readBytes(name);
		// The count is signed, so there are at most 127 tile values. A tile value at or past the
		// count makes draw throw.
		tileset.tileFrames = new byte[data[0]];
		System.arraycopy(data, 1, tileset.tileFrames, 0, data[0]);
	}

	public void draw(Graphics g, int tile, int left, int top) {
		sprite.drawIcon(g, tileFrames[tile], left, top, (byte) 0);
	}
}
