/*
 * Starts level 1, puts the player near its first monster and waits for the monster to switch to
 * action 1 and chase. The test then checks how far it moves per tick, waits until its bites cut
 * the player's energy below 50, and shoots it from the left. The test fires until the monster is
 * disabled, then checks it has left the visible list and the kill count rose by one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class FightTest {

	/**
	 * Monster keeps health private, so it is read by reflection; any lookup or access failure
	 * becomes an AssertionError and fails the test.
	 */
	private static int health(Monster monster) {
		try {
			Field field = Monster.class.getDeclaredField("health");
			field.setAccessible(true);
			return field.getInt(monster);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aNearMonsterWakesChasesAndBitesAndShotsHurtItUntilItVanishes() {
		Driver.startLevel(0);
		Player player = GameCanvas.player;
		Monster monster = Driver.item(0, 0);
		int startX = monster.getX();
		player.setPosition(136, 62);
		Driver.waitFor(() -> monster.action == 1, 3000);
		int chaseX = monster.xFixed;
		int chaseY = monster.yFixed;
		long chaseStart = GameCanvas.frameTime;
		Driver.sleep(400);
		int moved = Math.abs(monster.xFixed - chaseX) + Math.abs(monster.yFixed - chaseY);
		// With one step per 80 ms of frame time, a span of 400 allows at most (400 / 80 + 1) *
		// 1333 = 7998 units of summed x and y movement.
		assertTrue("one step of 1333 a tick", moved <= ((GameCanvas.frameTime - chaseStart) / 80 + 1) * 1333);
		Driver.waitFor(() -> player.energy < 50, 8000);
		assertTrue(monster.alerted);
		assertNotEquals(startX, monster.getX());

		// shoot it from its left
		Driver.press(Driver.RIGHT);
		// Facing right and 30 pixels left of the monster, with y 4 greater, puts it in the line of
		// fire.
		player.setPosition(monster.getX() - 30, monster.getY() + 4);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> health(monster) < 3, 3000);
		assertEquals(2, health(monster));
		assertEquals("it flashes", 4, monster.action);
		int kills = GameCanvas.killCount;
		// The player is put back in place before each shot because the hit monster may move; the
		// cap of 20 rounds ends the loop if it never disables.
		for (int i = 0; i < 20 && monster.enabled; i++) {
			player.setPosition(monster.getX() - 30, monster.getY() + 4);
			Driver.press(Driver.FIRE);
		}
		Driver.sleep(300);
		assertFalse(monster.enabled);
		assertFalse(GameCanvas.visibleItems.contains(monster));
		assertEquals(kills + 1, GameCanvas.killCount);
	}

}
