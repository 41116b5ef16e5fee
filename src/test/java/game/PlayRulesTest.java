/*
 * Uses one level-3 session for all its tests to check three things. Routes found on the tile grid
 * step one cell at a time over cells of kind 1 and never reach the walled box. A blocked walk
 * stops two pixels clear of walls and the box. The item pool gives out at most six actors and
 * reuses released ones.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.sh.Mid;

public class PlayRulesTest {

	/**
	 * Each test sets the player's position itself, because the tests share this one started level
	 * and their order is not fixed.
	 */
	@BeforeClass
	public static void playLevelThree() {
		Driver.startLevel(2);
	}

	@Test
	public void routesGoAroundWallsAndNeverIntoAWalledOffRoom() {
		// level 3 has a walled box in its middle, with one enclosed floor row
		Vector route = Stage.findRoute(40, 70, 200, 70);
		// From pixel (40,70) to (200,70), the cells are columns 2 and 12; the list starts at
		// column 12 and ends at column 2, so it runs from the goal back to the start.
		assertEquals(15, route.size());
		assertEquals(12, Stage.routeX(route, 0));
		assertEquals(2, Stage.routeX(route, route.size() - 1));
		for (int i = 1; i < route.size(); i++) {
			// Each step changes one coordinate by one cell, and each cell it reaches gives 1 from
			// tileAt with layer argument 0.
			int step = Math.abs(Stage.routeX(route, i) - Stage.routeX(route, i - 1)) + Math.abs(Stage.routeY(route, i) - Stage.routeY(route, i - 1));
			assertEquals(1, step);
			assertEquals(1, Stage.tileAt(Stage.routeX(route, i) * 16, Stage.routeY(route, i) * 16, 0));
		}
		// Cell (7,4), centred at pixel (120,72), lies inside the walled box, so no route reaches
		// it and null is returned.
		assertNull(Stage.findRoute(40, 70, 7 * 16 + 8, 4 * 16 + 8));
	}

	/**
	 * Holding the key for a second lets the walk run until it is blocked.
	 */
	private static void walkInto(int x, int y, int key) {
		GameCanvas.player.setPosition(x, y);
		Driver.hold(key, 1000);
	}

	@Test
	public void aBlockedStepStopsTwoPixelsClearOfTheTile() {
		Player player = GameCanvas.player;
		walkInto(40, 50, Driver.UP);
		assertEquals("head below the top wall", 16 + 24 + 2, player.getY());
		walkInto(40, 130, Driver.DOWN);
		assertEquals("feet above the bottom wall", 144 - 2, player.getY());
		walkInto(40, 130, Driver.LEFT);
		assertEquals(16 + 6 + 2, player.getX());
		walkInto(60, 70, Driver.RIGHT);
		assertEquals("beside the box", 80 - 6 - 2, player.getX());
	}

	/**
	 * Counts the actors linked from the item list's head, which are the pool entries in use.
	 */
	private static int inUse() {
		int count = 0;
		for (Actor node = GameCanvas.itemList.head; node != null; node = node.next)
			count++;
		return count;
	}

	@Test
	public void thePoolHoldsSixAndTakesBackWhatIsReleased() {
		Driver.press(Driver.SOFT_RIGHT);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		// Seven spawn requests against a pool of six leave six in use.
		for (int i = 0; i < 7; i++)
			GameCanvas.spawnItem(40, 60, 0, 0, (byte) 0);
		assertEquals(6, inUse());
		Monster spent = (Monster) GameCanvas.itemList.head.next;
		spent.enabled = false;
		GameCanvas.releaseInactiveItems();
		assertEquals(5, inUse());
		GameCanvas.spawnItem(40, 60, 0, 0, (byte) 0);
		assertEquals(6, inUse());
		// The released actor is the one handed out again, and it is placed at the head of the
		// list.
		assertSame(spent, GameCanvas.itemList.head);
		Driver.press(Driver.FIRE);
	}
}
