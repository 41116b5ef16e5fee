/*
 * Plays a level through every life, checking that each death but the last respawns the player at
 * the set respawn point with 50 energy, and that the last one brings the game-over dialog, whose
 * Back key returns to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import z.playw.sh.Mid;

public class DeathTest {

	private static void die() {
		GameCanvas.player.adjustEnergy((byte) -50);
		GameCanvas.player.adjustEnergy((byte) -5);
		assertFalse("a hit on the dying player leaves it dying", GameCanvas.player.isAlive());
	}

	@Test
	public void theDeadPlayerRespawnsAtTheCheckpointWhileLivesRemainThenTheGameIsOver() {
		Driver.startLevel(0);
		Player player = GameCanvas.player;
		Stage.respawnX = 120;
		Stage.respawnY = 62;
		// Runs startLives - 1 deaths, since onPlayerDead decrements lives before testing it: with
		// 3 lives, two deaths respawn and the third ends the game.
		for (int life = 1; life < GameCanvas.startLives; life++) {
			player.setPosition(60, 120);
			die();
			Driver.waitFor(() -> player.action == 0, 4000);
			assertEquals(120, player.getX());
			assertEquals(62, player.getY());
			assertEquals(50, player.energy);
		}
		die();
		Driver.waitFor(() -> Mid.canvas.dialog != null, 4000);
		assertEquals(GameCanvas.langStrings[45], new String(Mid.canvas.dialog.text));
		Driver.press(Driver.SOFT_RIGHT);
		Driver.waitFor(() -> GameCanvas.menuId == 0 && GameCanvas.screenState == 1, 2000);
	}
}
