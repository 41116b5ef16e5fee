/*
 * Starts the MIDlet and waits for the logo, then checks values read at start: logo width, JAD
 * version, the More Games flag and the user record. After pressing on to the main menu, it checks
 * that the logo stayed over a second and that the menu lists the five expected items, headed by
 * PLAY.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class StartTest {

	@Test
	public void startReadsTheJadShowsTheLogoAndFiveOpensTheMainMenu() {
		Driver.start();
		// The wait needs both load stage 1 and a loaded logo image, and it allows up to ten
		// seconds for start-up.
		Driver.waitFor(() -> GameCanvas.loadStage == 1 && GameCanvas.logoImage != null, 10000);
		long logoShown = GameCanvas.frameTime;
		assertEquals(59, GameCanvas.logoImage.getWidth());
		assertEquals("1.0.0", Mid.appVersion);
		assertTrue(Mid.gmgActive);
		assertNotNull("the user record is created", Mid.openRecord("ud"));

		Driver.toMainMenu();
		// frameTime is compared with its value when the logo appeared, so the gap measures how
		// long the logo stayed.
		assertTrue("the logo is held over a second", GameCanvas.frameTime - logoShown > 1000);
		assertEquals(1, GameCanvas.screenState);
		assertArrayEquals(new short[] {7, 10, 11, 12, 13}, Mid.canvas.menuItems);
		assertEquals("PLAY", GameCanvas.langStrings[Mid.canvas.menuItems[0]]);
	}
}
