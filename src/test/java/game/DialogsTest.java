/*
 * Opens the main menu's Help, About and More games dialogs, checking that Help scrolls down and
 * back to its top and closes only with Back, that About shows the version, and that More games
 * shows the games address and closes only with Select, leaving the main menu open.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.sh.Mid;

public class DialogsTest {

	/**
	 * Moves the cursor down to the item and selects it; it never moves up, so the test steps up
	 * itself before opening item 1.
	 */
	private static Dialog open(int item) {
		while (Mid.canvas.menuCursor < item)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		return Mid.canvas.dialog;
	}

	@Test
	public void helpScrollsAboutShowsTheVersionMoreGamesTheUrlAndEachClosesWithItsHintedKey() {
		Driver.startToMainMenu();
		Dialog help = open(2);
		assertTrue(help.scrollable);
		Driver.hold(Driver.DOWN, 500);
		assertTrue(help.scrollOffset > 0);
		Driver.hold(Driver.UP, 1000);
		assertEquals(0, help.scrollOffset);
		Driver.press(Driver.FIRE);
		assertNotNull("help closes with BACK only", Mid.canvas.dialog);
		Driver.press(Driver.SOFT_RIGHT);
		assertNull(Mid.canvas.dialog);

		Dialog about = open(3);
		assertTrue(new String(about.text).contains("V.1.0.0"));
		Driver.press(Driver.SOFT_RIGHT);
		assertNull(Mid.canvas.dialog);

		while (Mid.canvas.menuCursor > 1)
			Driver.press(Driver.UP);
		Dialog more = open(1);
		assertTrue(new String(more.text).contains("HTTP://LOCALHOST/GAMES"));
		Driver.press(Driver.SOFT_RIGHT);
		assertNotNull("more games closes with SELECT only", Mid.canvas.dialog);
		Driver.press(Driver.FIRE);
		assertNull(Mid.canvas.dialog);
		assertEquals(0, GameCanvas.menuId);
	}
}
