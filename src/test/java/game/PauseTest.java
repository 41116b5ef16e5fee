/*
 * Checks that the right soft key opens the pause dialog and that continuing with FIRE resumes play
 * (state 2) and saves. It also checks that pauseApp raises the same dialog and that showNotify
 * then asks for a full redraw. Choosing the main menu from the dialog unloads the world and the
 * current level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class PauseTest {

	@Test
	public void theSoftKeyOrHidingPausesSavesAndMainMenuUnloadsTheLevel() {
		Driver.startLevel(0);
		// Deleting the store first means a record found after continuing can only have been
		// written by this pause.
		Mid.deleteStore("ts");
		Driver.press(Driver.SOFT_RIGHT);
		assertNotNull(Mid.canvas.dialog);
		Driver.press(Driver.FIRE);
		assertNull(Mid.canvas.dialog);
		assertEquals(2, GameCanvas.screenState);
		assertNotNull("continue saves", Mid.openRecord("ts"));

		// pauseApp is called as the platform would on hiding, and the dialog is opened by the game
		// thread, hence the wait.
		Mid.instance.pauseApp();
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		Mid.canvas.showNotify();
		assertTrue(GameCanvas.fullRedraw);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> GameCanvas.menuId == 0 && GameCanvas.screenState == 1, 3000);
		assertNull(GameCanvas.world);
		assertNull(GameCanvas.currentLevel);
	}
}
