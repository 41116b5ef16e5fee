package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {

	@Test
	public void theExitOfTheLastLevelEndsPlayAtTheMainMenu() {
		// level 4: from its start, by keys alone, down into the middle row and right to the exit
		Driver.startLevel(3);
		Monster exit = Driver.item(3, 1);
		Driver.walk(Driver.DOWN, () -> GameCanvas.player.getY() >= exit.getY());
		Driver.walk(Driver.RIGHT, () -> GameCanvas.player.getX() >= 128);
		// The last level has no next one, so its exit ends play at the main menu and unloads the
		// world.
		Driver.walk(Driver.RIGHT, () -> GameCanvas.screenState == 1 && GameCanvas.menuId == 0);
		assertEquals(null, GameCanvas.world);
	}
}
