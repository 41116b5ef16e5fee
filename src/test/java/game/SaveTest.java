/*
 * Plays level 2 with a score of 42 and leaves through the pause dialog to the main menu, which
 * saves. The test reads back the "ts" record: level index, unlocked levels, score, a flag and the
 * player's value. It then clears the static progress and presses PLAY, which must load the same
 * values from the record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

	@Test
	public void pausingSavesLevelUnlockedLevelsScoreAndPlayerAndPlayReadsThemBack() throws Exception {
		Driver.startLevel(1);
		GameCanvas.score = 42;
		Driver.press(Driver.SOFT_RIGHT);
		Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> GameCanvas.menuId == 0 && GameCanvas.screenState == 1, 3000);

		RecordStore store = RecordStore.openRecordStore("ts", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		// Record order: level byte 1, unlocked byte 4, score int 42, a boolean set to true, then
		// an int equal to Player.initialScores[0].
		assertEquals(1, in.readByte());
		assertEquals(4, in.readByte());
		assertEquals(42, in.readInt());
		assertTrue(in.readBoolean());
		assertEquals(Player.initialScores[0], in.readInt());

		// Clearing the fields first shows that PLAY restores them from the record, not from
		// memory.
		GameCanvas.levelIndex = 0;
		GameCanvas.unlockedLevels = 1;
		GameCanvas.score = 0;
		Driver.press(Driver.FIRE);
		assertEquals(1, GameCanvas.menuId);
		assertEquals(1, GameCanvas.levelIndex);
		assertEquals(4, GameCanvas.unlockedLevels);
		assertEquals(42, GameCanvas.score);
	}
}
