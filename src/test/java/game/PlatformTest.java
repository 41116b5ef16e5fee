/*
 * Puts the player below the level-2 ladder and walks up until it is 16 pixels above the ladder,
 * then down until it is past the ladder's y. The walks must stop the player 33 pixels above the
 * ladder's y going up and 1 pixel below it going down.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlatformTest {

	@Test
	public void theLadderCarriesThePlayerOverTheWallBothWays() {
		Driver.startLevel(1);
		Player player = GameCanvas.player;
		Monster ladder = Driver.item(1, 0);
		player.setPosition(ladder.getX(), 130);
		Driver.walk(Driver.UP, () -> player.getY() < ladder.getY() - 16);
		assertEquals(ladder.getY() - 33, player.getY());
		Driver.walk(Driver.DOWN, () -> player.getY() > ladder.getY());
		assertEquals(ladder.getY() + 1, player.getY());
	}
}
