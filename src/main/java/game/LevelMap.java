package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A level's tiles (levelN.map): columns and rows (shorts), tile width and height (bytes), the
 * tileset count and ids (bytes), the layer count (byte) and each layer's tiles, row by row. Tile
 * 1 is floor; any other value blocks.
 */
public final class LevelMap {
	public int columns;
	public int rows;
	public byte tileWidth;
	public byte tileHeight;
	public byte[][] layers;
	private byte[] tilesetIds;

	public static LevelMap load(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.getInstance().readBytes(name)));
			LevelMap map = new LevelMap();
			// DataInputStream reads big-endian.
			map.columns = in.readShort();
			map.rows = in.readShort();
			map.tileWidth = in.readByte();
			map.tileHeight = in.readByte();
			// The count byte is signed; more than 127 tileset ids make the size negative and the
			// load fail.
			map.tilesetIds = new byte[in.readByte()];
			in.readFully(map.tilesetIds);
			// Every layer has columns * rows tiles.
			map.layers = new byte[in.readByte()][map.columns * map.rows];
			for (int i = 0; i < map.layers.length; i++)
				in.readFully(map.layers[i]);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getTilesetId(int i) {
		return tilesetIds[i];
	}

	/**
	 * The level's items (levelN.map.items): a count (short), then per item a type byte that picks
	 * the reader: 0 an item, 1 an obstacle, 2 a marker, 3 a monster.
	 */
	public static Monster[] loadItems(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.getInstance().readBytes(name)));
			// message points count from 0 in each level
			Monster.spawnCount = 0;
			Monster[] items = new Monster[in.readShort()];
			for (int i = 0; i < items.length; i++) {
				switch (in.readByte()) {
					case 0:
						items[i] = Monster.readItem(in);
						break;
					case 1:
						items[i] = Monster.readObstacle(in);
						break;
					case 2:
						items[i] = Monster.readMarker(in);
						break;
					// Any type byte other than 0, 1 and 2 reads a monster.
					default:
						items[i] = Monster.readMonster(in);
						break;
				}
			}
			return items;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
