/*
 * Walks level 3 by keys alone to check its triggers. The message opens once, and the first 5
 * completes its text while the second closes it. The checkpoint sets the respawn point. At the
 * exit, the unlocked count rises from 3 to 4, level 3 and 4 unlocked are saved, and FIRE then
 * loads level index 3 with the player at the y of its first item.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import z.playw.sh.Mid;

public class TriggersTest {

	@Test
	public void theMessageOpensOnceTheCheckpointKeepsThePlaceAndTheExitLoadsTheNextLevel() throws Exception {
		// level 3: the player walks by keys alone from its start over the message to the
		// checkpoint, then back up and along the top corridor to the exit
		Driver.startLevel(2);
		Player player = GameCanvas.player;
		Driver.walk(Driver.DOWN, () -> GameCanvas.screenState == 3);
		// messageIndex is private, so it is read by reflection and compared with the text index
		// listed for this level.
		Field text = GameCanvas.class.getDeclaredField("messageIndex");
		text.setAccessible(true);
		assertEquals(Strings.levelTexts[2], text.getInt(Mid.canvas));
		// The text is given time to show partly before the first 5, which then completes it rather
		// than closing it.
		Driver.sleep(900);
		Driver.press(Driver.KEY_5);
		assertEquals("the first 5 completes the text", 3, GameCanvas.screenState);
		Driver.press(Driver.KEY_5);
		Driver.waitFor(() -> GameCanvas.screenState == 2, 2000);

		Monster checkpoint = Driver.item(3, 2);
		// The walk ends when the respawn y matches the checkpoint's y, and the x must match as
		// well.
		Driver.walk(Driver.DOWN, () -> Stage.respawnY == checkpoint.getY());
		assertEquals(checkpoint.getX(), Stage.respawnX);
		Driver.walk(Driver.UP, () -> player.getY() < 46);
		// Walking back up over the message does not reopen it, so the state stays 2.
		assertEquals("the message fires once", 2, GameCanvas.screenState);

		// Setting the count to 3 means the exit must raise it to 4, which both memory and the
		// saved record show.
		GameCanvas.unlockedLevels = 3;
		Driver.walk(Driver.RIGHT, () -> Mid.canvas.dialog != null);
		assertEquals(GameCanvas.langStrings[44], new String(Mid.canvas.dialog.text));
		assertEquals(4, GameCanvas.unlockedLevels);
		RecordStore store = RecordStore.openRecordStore("ts", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		// The saved record starts with level byte 3 and unlocked byte 4.
		assertEquals(3, saved.readByte());
		assertEquals(4, saved.readByte());
		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		assertEquals(3, GameCanvas.levelIndex);
		assertEquals(Driver.item(3, 0).getY(), GameCanvas.player.getY());
	}
}
