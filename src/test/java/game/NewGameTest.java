/*
 * Saves progress at level index 2, with three levels unlocked and a score of 70, then opens the
 * new-game dialog from menu 1. It answers no, which keeps the progress, and then yes. Yes resets
 * the level to 0, the unlocked count to 1 and the score to 0, writes them to the "ts" store as one
 * record and opens level select.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import z.playw.sh.Mid;

public class NewGameTest {

	/**
	 * From the main menu, FIRE on PLAY opens menu 1 because progress is saved; the second entry
	 * there raises the new-game dialog, which is waited for.
	 */
	private static void chooseNewGame() {
		Driver.press(Driver.FIRE);
		assertEquals(1, GameCanvas.menuId);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
	}

	@Test
	public void noKeepsTheProgressAndYesWipesItSavesAndOpensLevelSelect() throws Exception {
		Driver.startToMainMenu();
		GameCanvas.levelIndex = 2;
		GameCanvas.unlockedLevels = 3;
		GameCanvas.score = 70;
		GameCanvas.saveGame();

		chooseNewGame();
		// The right soft key answers no, so the dialog closes on menu 0 with the three unlocked
		// levels intact.
		Driver.press(Driver.SOFT_RIGHT);
		assertNull(Mid.canvas.dialog);
		assertEquals(0, GameCanvas.menuId);
		assertEquals(3, GameCanvas.unlockedLevels);

		chooseNewGame();
		Driver.press(Driver.FIRE);
		assertEquals(7, GameCanvas.menuId);
		assertEquals(0, GameCanvas.levelIndex);
		assertEquals(1, GameCanvas.unlockedLevels);
		assertEquals(0, GameCanvas.score);
		RecordStore store = RecordStore.openRecordStore("ts", false);
		assertEquals(1, store.getNumRecords());
		// The record is read in the order it was written: a level byte, an unlocked-count byte and
		// a score int, here 0, 1 and 0 after the wipe.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		assertEquals(0, in.readByte());
		assertEquals(1, in.readByte());
		assertEquals(0, in.readInt());
		store.closeRecordStore();

		Driver.press(Driver.SOFT_RIGHT);
		assertEquals(0, GameCanvas.menuId);
	}
}
