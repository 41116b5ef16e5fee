package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of the level being played: its tiles, rooms, camera, routes and the ends of a life and
 * of the level. A room is 16 x 10 tiles, and the camera stays inside the room the player is in.
 */
public final class Stage {
	/**
	 * Room size in tiles; with 8-pixel tiles a room is 128 pixels wide, the view's width.
	 */
	private static final int ROOM_COLUMNS = 16;
	private static final int ROOM_ROWS = 10;
	private static final int VIEW_TOP = 32;
	private static final int VIEW_WIDTH = 128;
	private static final int VIEW_HEIGHT = 85;
	// a dead player lies this long before the next life
	private static final long DEATH_LENGTH = 1000L;
	private static final int[] STEP_X = {0, 0, -1, 1};
	private static final int[] STEP_Y = {-1, 1, 0, 0};
	private static int columns;
	private static int rows;
	private static int tileWidth;
	private static int tileHeight;
	private static int scrollX;
	private static int scrollY;
	private static int roomColumn;
	private static int roomRow;
	private static int lives;
	// the level's start point, set by its mode 0 item
	public static int targetX;
	public static int targetY;
	public static int respawnX;
	public static int respawnY;

	public static void setup(int cols, int rowCount, int tileW, int tileH) {
		columns = cols;
		rows = rowCount;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	public void reset() {
		respawnX = targetX;
		respawnY = targetY;
		lives = GameCanvas.startLives;
		// A fresh list for the new level.
		GameCanvas.visibleItems = new Vector();
		// The player must already stand at the start, since its position picks the room.
		byte[] room = new byte[2];
		findRoomExit(room);
		changeRoom(room);
	}

	/**
	 * One tick: the player, the items on screen, the projectiles in flight, then the spent
	 * projectiles go back to the pool.
	 */
	public void update() {
		// One time per tick, so every update sees the same moment.
		long time = currentTime();
		GameCanvas.player.update(time);
		for (int i = 0; i < GameCanvas.visibleItems.size(); i++)
			((Monster) GameCanvas.visibleItems.elementAt(i)).update(time);
		for (Actor node = GameCanvas.itemList.head; node != null; node = node.next)
			((Monster) node).update(time);
		// Only after all updates, so no item leaves the list while it is being walked.
		GameCanvas.releaseInactiveItems();
	}

	/**
	 * Draws the view, whose top left corner is at (-x, -y) in the level: the tiles through the back
	 * buffer, then the items, the projectiles and the player.
	 */
	public void draw(Graphics g, int x, int y) {
		// x and y are the negated scroll, so these give the view's first tile.
		int column = -x / tileWidth;
		int row = -y / tileHeight;
		// The back buffer is redrawn whole every frame.
		for (int r = 0; r < GameCanvas.tileRows; r++)
			for (int c = 0; c < GameCanvas.tileCols; c++)
				GameCanvas.tilesets[0].draw(GameCanvas.backGraphics, tileAt((column + c) * tileWidth, (row + r) * tileHeight, 0), c * tileWidth, r * tileHeight);
		g.setClip(0, VIEW_TOP, VIEW_WIDTH, VIEW_HEIGHT);
		// Offsets the buffer by the part-tile: x -20 with 8-pixel tiles gives column 2 and a draw
		// at -4.
		g.drawImage(GameCanvas.backBuffer, x + column * tileWidth, VIEW_TOP + y + row * tileHeight, Graphics.TOP | Graphics.LEFT);
		long time = currentTime();
		for (int i = 0; i < GameCanvas.visibleItems.size(); i++)
			((Monster) GameCanvas.visibleItems.elementAt(i)).paint(g, time, -x, -y - VIEW_TOP);
		for (Actor node = GameCanvas.itemList.head; node != null; node = node.next)
			((Monster) node).paint(g, time, -x, -y - VIEW_TOP);
		GameCanvas.player.paint(g, time, -x, -y - VIEW_TOP);
	}

	/**
	 * Centres the camera on (x, y), kept inside the current room.
	 */
	public void follow(int x, int y) {
		int left = roomColumn * ROOM_COLUMNS * tileWidth;
		int top = roomRow * ROOM_ROWS * tileHeight;
		int right = Math.min(left + ROOM_COLUMNS * tileWidth, columns * tileWidth);
		int bottom = Math.min(top + ROOM_ROWS * tileHeight, rows * tileHeight);
		// max comes last, so a room narrower than the view pins to its left edge: a room from 0 to
		// 96 with x 100 gives min(36, -32), then 0.
		scrollX = Math.max(left, Math.min(x - (VIEW_WIDTH >> 1), right - VIEW_WIDTH));
		scrollY = Math.max(top, Math.min(y - (VIEW_HEIGHT >> 1), bottom - VIEW_HEIGHT));
	}

	/**
	 * Writes the room the player is in to coords; returns 1 when that is not the current room.
	 */
	public static int findRoomExit(byte[] coords) {
		// Stored as bytes, so room indexes above 127 wrap.
		coords[0] = (byte) (tileColumn(GameCanvas.player.getX()) / ROOM_COLUMNS);
		coords[1] = (byte) (tileRow(GameCanvas.player.getY()) / ROOM_ROWS);
		return coords[0] != roomColumn || coords[1] != roomRow ? 1 : 0;
	}

	public static void changeRoom(byte[] coords) {
		roomColumn = coords[0];
		roomRow = coords[1];
		GameCanvas.world.follow(GameCanvas.player.getX(), GameCanvas.player.getY());
	}

	public static boolean isOnScreen(int left, int top, int width, int height) {
		return Collision.overlaps(left, top, width, height, scrollX, scrollY, VIEW_WIDTH, VIEW_HEIGHT);
	}

	public static int getScrollX() {
		return scrollX;
	}

	public static int getScrollY() {
		return scrollY;
	}

	public static long currentTime() {
		return GameCanvas.frameTime;
	}

	/**
	 * The tile under a pixel of the level; outside the level it is 0, which blocks.
	 */
	public static byte tileAt(int x, int y, int layer) {
		if (x < 0 || y < 0 || x >= columns * tileWidth || y >= rows * tileHeight)
			return 0;
		return GameCanvas.currentLevel.layers[layer][y / tileHeight * columns + x / tileWidth];
	}

	/**
	 * True when every tile under the box is floor.
	 */
	public static boolean isClear(int left, int top, int width, int height) {
		// Negative pixels must be refused here: division rounds toward zero, so -1 / 8 would read
		// tile 0.
		if (left < 0 || top < 0)
			return false;
		// The minus 1 keeps a box whose bottom edge lies on a tile boundary out of the tile below.
		for (int row = tileRow(top); row <= tileRow(top + height - 1); row++)
			for (int column = tileColumn(left); column <= tileColumn(left + width - 1); column++)
				if (tileAt(column * tileWidth, row * tileHeight, 0) != 1)
					return false;
		return true;
	}

	public static int tileColumn(int x) {
		return x / tileWidth;
	}

	public static int tileRow(int y) {
		return y / tileHeight;
	}

	public static int alignX(int x) {
		// % keeps the sign, so negative x rounds toward zero: 20 with 8-pixel tiles gives 16, and
		// -20 gives -16.
		return x - x % tileWidth;
	}

	public static int alignY(int y) {
		return y - y % tileHeight;
	}

	/**
	 * The shortest route over floor tiles from the tile of (x1, y1) to the tile of (x2, y2), as
	 * {column, row} steps with the goal at index 0 and the start last. Null when there is none, or
	 * when both points are on one tile.
	 */
	public static Vector findRoute(int x1, int y1, int x2, int y2) {
		int start = tileRow(y1) * columns + tileColumn(x1);
		int goal = tileRow(y2) * columns + tileColumn(x2);
		// Breadth-first search. from[] marks a cell when it is queued, so each cell is queued once
		// and the queue never outgrows the level.
		int[] from = new int[columns * rows];
		for (int i = 0; i < from.length; i++)
			from[i] = -1;
		int[] queue = new int[from.length];
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		// The start points to itself, so tracing back stops there.
		from[start] = start;
		// When start equals goal the search is skipped and null is returned.
		while (head < tail && start != goal) {
			int cell = queue[head++];
			if (cell == goal) {
				Vector route = new Vector();
				for (int c = goal; c != start; c = from[c])
					route.addElement(new int[] {c % columns, c / columns});
				route.addElement(new int[] {start % columns, start / columns});
				return route;
			}
			for (int d = 0; d < 4; d++) {
				int column = cell % columns + STEP_X[d];
				int row = cell / columns + STEP_Y[d];
				int next = row * columns + column;
				// Bounds are checked before from[next], so a step off an edge never reads a cell
				// of another row. The goal must be floor; the start need not be.
				if (column >= 0 && row >= 0 && column < columns && row < rows && from[next] == -1 && GameCanvas.currentLevel.layers[0][next] == 1) {
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		return null;
	}

	public static int routeX(Vector route, int i) {
		return ((int[]) route.elementAt(i))[0];
	}

	public static int routeY(Vector route, int i) {
		return ((int[]) route.elementAt(i))[1];
	}

	/**
	 * The player reached the exit: the next level is unlocked and saved, and the next tick shows
	 * the level's end and loads it. After the last level play ends at the main menu.
	 */
	public static void reachExit() {
		// monsterIndexes holds one row per level
		if (GameCanvas.levelIndex + 1 < GameCanvas.monsterIndexes.length) {
			GameCanvas.levelIndex++;
			// unlockedLevels only grows; replaying an earlier level keeps later ones open.
			if (GameCanvas.unlockedLevels <= GameCanvas.levelIndex)
				GameCanvas.unlockedLevels = (byte) (GameCanvas.levelIndex + 1);
			GameCanvas.menuId = 9;
		} else {
			GameCanvas.menuId = 0;
			GameCanvas.menuFlags = 1;
		}
		// Saved before the next tick switches screens.
		GameCanvas.saveGame();
		GameCanvas.gameStarted = true;
	}

	/**
	 * Called every tick while the player lies dead: after a while the next life starts at the
	 * respawn point, and when no life is left the game is over.
	 */
	public static void onPlayerDead() {
		// Measured from when the death action began.
		if (currentTime() - GameCanvas.player.actionStart < DEATH_LENGTH)
			return;
		// Pre-decrement: startLives lives allow startLives - 1 respawns.
		if (--lives > 0) {
			GameCanvas.player.reset(respawnX, respawnY);
			GameCanvas.markAllDrawPending();
		} else {
			GameCanvas.menuId = 11;
			GameCanvas.gameStarted = true;
		}
	}
}
