package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void playOpensLevelSelectWithoutProgressAndContinueOrNewGameWithIt() {
		Driver.startToMainMenu();
		Driver.press(Driver.FIRE);
		assertEquals(7, GameCanvas.menuId);
		// Back to the main menu.
		Driver.press(Driver.SOFT_RIGHT);

		// progress saved by an earlier run; this run has made no player and loaded no sprite yet
		GameCanvas.levelIndex = 2;
		GameCanvas.unlockedLevels = 3;
		GameCanvas.saveGame();
		GameCanvas.levelIndex = 0;
		GameCanvas.unlockedLevels = 1;
		// No player or sprite exists yet, so Continue must build the player from the save.
		assertNull(GameCanvas.playerSprite);
		Driver.press(Driver.FIRE);
		assertEquals(1, GameCanvas.menuId);
		assertEquals(2, GameCanvas.levelIndex);
		assertEquals(3, GameCanvas.unlockedLevels);

		// Continue plays with the player that holds the saved state
		Player loaded = GameCanvas.player;
		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		// The player made at Continue is reused, not replaced, when play starts.
		assertSame(loaded, GameCanvas.player);
		int startX = loaded.getX();
		// Walking shows the loaded player can move.
		Driver.walk(Driver.RIGHT, () -> loaded.getX() > startX);
	}
}
