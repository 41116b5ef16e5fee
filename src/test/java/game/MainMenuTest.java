/*
 * Moves the main-menu cursor past both ends and jumps it with a digit key, checking it stays
 * within entries 0 to 4. It then enters level select from PLAY and leaves it with the right soft
 * key, which restores menu 0, depth -1 and the cursor on entry 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.sh.Mid;

public class MainMenuTest {

	@Test
	public void cursorMovesStopsAtTheEndsEntersASubmenuAndBackReturns() {
		Driver.startToMainMenu();
		GameCanvas canvas = Mid.canvas;
		for (int i = 0; i < 6; i++)
			Driver.press(Driver.DOWN);
		// Six DOWN presses over five entries stop at index 4, and the window from menuTop to
		// menuBottom covers all five.
		assertEquals(4, canvas.menuCursor);
		assertEquals(0, canvas.menuTop);
		assertEquals(4, canvas.menuBottom);
		Driver.press(Driver.UP);
		// A digit key sets the cursor to that entry: UP left it on 3 and '2' puts it on 2.
		Driver.press('2');
		assertEquals(2, canvas.menuCursor);
		for (int i = 0; i < 3; i++)
			Driver.press(Driver.UP);
		assertEquals(0, canvas.menuCursor);

		// PLAY without saved progress opens level select, which Back leaves
		Driver.press(Driver.FIRE);
		assertEquals(7, GameCanvas.menuId);
		assertEquals(0, canvas.menuDepth);
		Driver.press(Driver.SOFT_RIGHT);
		assertEquals(0, GameCanvas.menuId);
		assertEquals(-1, canvas.menuDepth);
		assertEquals(0, canvas.menuCursor);
	}
}
