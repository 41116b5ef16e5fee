/*
 * Starts level 1 and checks walking: holding LEFT plays the looping walk animation until the wall
 * stops the player at x 24, and releasing the key returns to action 0. The crate in state 5 blocks
 * a walk to the right, leaving a fixed gap. Crossing the door moves the camera's x scroll from 128
 * to at least 256.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class WalkTest {

	@Test
	public void thePlayerWalksIsStoppedByWallsAndCratesAndTheCameraChangesRoom() {
		Driver.startLevel(0);
		Player player = GameCanvas.player;
		assertEquals(56, player.getX());
		// keyPressed and keyReleased are called directly so that the key stays held through the
		// one-second wait.
		Mid.canvas.keyPressed(Driver.LEFT);
		Driver.waitFor(() -> player.getX() < 50, 1000);
		assertEquals(1, player.action);
		assertEquals(Player.walkFrames[2], player.frame);
		assertTrue(player.looping);
		Driver.sleep(1000);
		Mid.canvas.keyReleased(Driver.LEFT);
		Driver.sleep(200);
		// The short wait after release lets a frame run so that the action returns to 0.
		assertEquals("two pixels clear of the wall", 24, player.getX());
		assertEquals(0, player.action);

		// the crate in the top row blocks the way right
		player.setPosition(170, 46);
		Driver.hold(Driver.RIGHT, 1000);
		Monster crate = GameCanvas.levelItems[3];
		assertEquals(5, crate.state);
		// The player stops with a gap of 8 + 6 + 2 = 16 pixels between its x and the crate's x.
		assertEquals(crate.getX() - 8 - 6 - 2, player.getX());

		// through the door into the second room
		player.setPosition(230, 94);
		Driver.sleep(200);
		// After a move by setPosition, a 200 ms wait lets the camera settle before its scroll is
		// read.
		assertEquals(128, Stage.getScrollX());
		Driver.walk(Driver.RIGHT, () -> player.getX() > 262);
		assertTrue(Stage.getScrollX() >= 256);
	}
}
