package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import z.playw.sh.Mid;

public class TriggersTest {

	@Test
	public void theMessageOpensOnceTheCheckpointKeepsThePlaceAndTheExitLoadsTheNextLevel() throws Exception {
		Driver.startLevel(0);
		Player player = GameCanvas.player;
		player.setPosition(80, 46);
		Driver.hold(Driver.RIGHT, 500);
		Driver.waitFor(() -> GameCanvas.screenState == 3, 2000);
		Field text = GameCanvas.class.getDeclaredField("startIndex");
		text.setAccessible(true);
		assertEquals(Strings.levelTexts[0], text.getInt(Mid.canvas));
		Driver.sleep(700);
		Driver.press(Driver.KEY_5);
		assertEquals("the first 5 completes the text", 3, GameCanvas.screenState);
		Driver.press(Driver.KEY_5);
		Driver.waitFor(() -> GameCanvas.screenState == 2, 2000);
		player.setPosition(80, 46);
		Driver.hold(Driver.RIGHT, 500);
		Driver.sleep(300);
		assertEquals("it fires once", 2, GameCanvas.screenState);

		Monster checkpoint = Driver.item(3, 2);
		player.setPosition(checkpoint.getX() - 20, checkpoint.getY());
		Driver.hold(Driver.RIGHT, 500);
		assertEquals(checkpoint.getX(), Stage.respawnX);
		assertEquals(checkpoint.getY(), Stage.respawnY);

		GameCanvas.unlockedLevels = 1;
		Monster exit = Driver.item(3, 1);
		player.setPosition(exit.getX() - 24, exit.getY());
		Driver.hold(Driver.RIGHT, 600);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		assertEquals(GameCanvas.langStrings[44], new String(Mid.canvas.dialog.text));
		assertEquals(2, GameCanvas.unlockedLevels);
		DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(
				javax.microedition.rms.RecordStore.openRecordStore("ts", false).enumerateRecords(null, null, false).nextRecord()));
		assertEquals(1, saved.readByte());
		assertEquals(2, saved.readByte());
		Driver.press(Driver.FIRE);
		Driver.waitForPlay();
		assertEquals(1, GameCanvas.levelIndex);
		assertNotNull(GameCanvas.currentLevel);
		assertEquals(16, GameCanvas.currentLevel.columns);
	}
}
