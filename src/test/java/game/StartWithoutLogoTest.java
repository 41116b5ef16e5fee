/*
 * With showLogo turned off before start, the MIDlet still reaches main menu 0 and never loads a
 * logo image.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import z.playw.sh.Mid;

public class StartWithoutLogoTest {

	@Test
	public void withTheLogoTurnedOffStartStillReachesTheMainMenu() {
		Mid.showLogo = false;
		Driver.startToMainMenu();
		assertNull(GameCanvas.logoImage);
		assertEquals(0, GameCanvas.menuId);
	}
}
