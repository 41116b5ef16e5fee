package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.sh.Mid;

public class PlatformTest {

	private static void ride(int key, Driver.Condition over) {
		Mid.canvas.keyPressed(key);
		Driver.waitFor(over, 2000);
		Mid.canvas.keyReleased(key);
		Driver.sleep(200);
	}

	@Test
	public void theLadderCarriesThePlayerOverTheWallBothWays() {
		Driver.startLevel(1);
		Player player = GameCanvas.player;
		Monster ladder = Driver.item(1, 0);
		player.setPosition(ladder.getX(), 130);
		ride(Driver.UP, () -> player.getY() < ladder.getY() - 16);
		assertEquals(ladder.getY() - 33, player.getY());
		ride(Driver.DOWN, () -> player.getY() > ladder.getY());
		assertEquals(ladder.getY() + 1, player.getY());
	}
}
