/*
 * Checks the level-select menu (id 7) that PLAY opens without saved progress. The first entry
 * shows the select hint and loads level 1, with 32 columns. The locked second entry hides the hint
 * and ignores FIRE. After the pause dialog returns to the main menu, a save with three unlocked
 * levels makes continue start level index 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {

	@Test
	public void lockedLevelsRefuseAnUnlockedOneLoadsAndContinueStartsTheHighest() {
		Driver.startToMainMenu();
		Driver.press(Driver.FIRE);
		assertEquals(7, GameCanvas.menuId);
		assertTrue(GameCanvas.showHintA);
		Driver.press(Driver.DOWN);
		assertFalse("no select hint on a locked level", GameCanvas.showHintA);
		// FIRE on the locked entry is refused: the screen stays at state 1 on menu 7.
		Driver.press(Driver.FIRE);
		assertEquals(1, GameCanvas.screenState);
		assertEquals(7, GameCanvas.menuId);

		Driver.press(Driver.UP);
		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		assertEquals(0, GameCanvas.levelIndex);
		assertEquals(32, GameCanvas.currentLevel.columns);

		// pause, main menu, then continue with three levels unlocked
		Driver.press(Driver.SOFT_RIGHT);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> GameCanvas.menuId == 0 && GameCanvas.screenState == 1, 3000);
		// The unlocked count is written straight into the static field and saved, so the following
		// continue reads it back from the record.
		GameCanvas.unlockedLevels = 3;
		GameCanvas.saveGame();
		// With a save present, the first FIRE opens menu 1 from PLAY and the second takes its
		// first entry, which continues.
		Driver.press(Driver.FIRE);
		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		assertEquals(2, GameCanvas.levelIndex);
	}
}
