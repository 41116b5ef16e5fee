/*
 * Checks that typing 111333 at the loading logo unlocks all four levels, that the unlock holds
 * after saving and choosing a new game, and that a level still starts with the player alive.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class CheatTest {

	@Test
	public void codesTypedAtTheLogoUnlockTheLevelsEvenAfterANewGameAndKeepTheEnergy() {
		Driver.start();
		Driver.waitFor(() -> GameCanvas.loadStage == 1, 10000);
		Driver.type("111333");
		assertEquals(0, GameCanvas.screenState);
		assertEquals(4, GameCanvas.unlockedLevels);

		Driver.toMainMenu();
		GameCanvas.saveGame();
		// With saved progress Play offers continue or new game; Down and Fire pick the second, and
		// Fire accepts its dialog, which lands on level select (menu 7).
		Driver.press(Driver.FIRE);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		Driver.press(Driver.FIRE);
		assertEquals(7, GameCanvas.menuId);
		assertEquals(4, GameCanvas.unlockedLevels);

		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		GameCanvas.player.adjustEnergy(Monster.biteDamage[2]);
		assertEquals(50, GameCanvas.player.energy);
		assertTrue(GameCanvas.player.isAlive());
	}
}
