package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {

	@Test
	public void theExitOfTheLastLevelEndsPlayAtTheMainMenu() {
		Driver.startLevel(3);
		Monster exit = Driver.item(3, 1);
		GameCanvas.player.setPosition(exit.getX() - 24, exit.getY());
		Driver.walk(Driver.RIGHT, () -> GameCanvas.screenState == 1 && GameCanvas.menuId == 0);
		assertEquals(null, GameCanvas.world);
	}
}
