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
		Driver.startLevel(0);
		Player player = GameCanvas.player;
		player.setPosition(80, 46);
		Driver.walk(Driver.RIGHT, () -> GameCanvas.screenState == 3);
		Field text = GameCanvas.class.getDeclaredField("startIndex");
		text.setAccessible(true);
		assertEquals(Strings.levelTexts[0], text.getInt(Mid.canvas));
		Driver.sleep(900);
		Driver.press(Driver.KEY_5);
		assertEquals("the first 5 completes the text", 3, GameCanvas.screenState);
		Driver.press(Driver.KEY_5);
		Driver.waitFor(() -> GameCanvas.screenState == 2, 2000);
		player.setPosition(80, 46);
		Driver.walk(Driver.RIGHT, () -> player.getX() > 120);
		assertEquals("it fires once", 2, GameCanvas.screenState);

		Monster checkpoint = Driver.item(3, 2);
		player.setPosition(checkpoint.getX() - 20, checkpoint.getY());
		Driver.walk(Driver.RIGHT, () -> Stage.respawnX == checkpoint.getX());
		assertEquals(checkpoint.getY(), Stage.respawnY);

		GameCanvas.unlockedLevels = 1;
		Monster exit = Driver.item(3, 1);
		player.setPosition(exit.getX() - 24, exit.getY());
		Driver.walk(Driver.RIGHT, () -> Mid.canvas.dialog != null);
		assertEquals(GameCanvas.langStrings[44], new String(Mid.canvas.dialog.text));
		assertEquals(2, GameCanvas.unlockedLevels);
		RecordStore store = RecordStore.openRecordStore("ts", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		assertEquals(1, saved.readByte());
		assertEquals(2, saved.readByte());
		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		assertEquals(1, GameCanvas.levelIndex);
		assertEquals(16, GameCanvas.currentLevel.columns);
	}
}
