/*
 * Drives the emulated MIDlet by key presses to the fifth main-menu entry and answers its dialog
 * twice. The right soft key closes the dialog and leaves menu 0 with the loop running. FIRE stops
 * the game thread and clears the running flag, and the emulator's current MIDlet is no longer this
 * instance.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.sh.Mid;

public class ExitTest {

	@Test
	public void noReturnsToTheMenuAndYesEndsTheLoopAndTheMidlet() {
		Driver.startToMainMenu();
		// Four DOWN presses take the cursor from entry 0 to entry 4, the last of the five
		// main-menu entries.
		for (int i = 0; i < 4; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		Driver.press(Driver.SOFT_RIGHT);
		assertNull(Mid.canvas.dialog);
		assertEquals(0, GameCanvas.menuId);
		assertTrue(GameCanvas.running);

		for (int i = 0; i < 4; i++)
			Driver.press(Driver.DOWN);
		Driver.press(Driver.FIRE);
		Driver.waitFor(() -> Mid.canvas.dialog != null, 2000);
		Driver.press(Driver.FIRE);
		// The game thread is waited out before the flags are checked, so the assertions see the
		// state after the loop has ended.
		Driver.waitFor(() -> !Mid.instance.thread.isAlive(), 3000);
		assertFalse(GameCanvas.running);
		assertNotSame(Mid.instance, MIDletBridge.getCurrentMIDlet());
	}
}
