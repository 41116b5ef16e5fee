/*
 * Checks settings read from the emulator's JAD attributes and from the user record, and the
 * logo-screen code matching. The More Games entry (item 10) stays in the first menu only when the
 * mode is accepted and a URL is given; otherwise it is removed. The "ud" record is created on a
 * first run and read back later. Code matching restarts on a wrong key, and that key can begin the
 * other code.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import z.playw.sh.Mid;

public class SettingsRulesTest {
	/**
	 * The emulator's main JAD attributes, shared by all tests here; changing them is seen by the
	 * next loadSettings.
	 */
	private static Attributes jad;

	@BeforeClass
	public static void startHost() throws Exception {
		Driver.start();
		// Common keeps its JAD properties in a private field, so it is read by reflection.
		Field field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		jad = ((JadProperties) field.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
	}

	/**
	 * Sets both attributes, rebuilds the first menu with its five entries and reloads settings. It
	 * returns whether entry 10 is still there; when it is not, it also checks that only that one
	 * entry was removed.
	 */
	private static boolean moreGamesOffered(String mode, String url) {
		jad.putValue("GMG-Mode", mode);
		jad.putValue("GMG-URL", url);
		GameCanvas.menuItemTable[0] = new short[] {7, 10, 11, 12, 13};
		Mid.loadSettings();
		for (short item : GameCanvas.menuItemTable[0])
			if (item == 10)
				return true;
		assertEquals(4, GameCanvas.menuItemTable[0].length);
		return false;
	}

	@Test
	public void moreGamesNeedsModeOnAndAUrl() {
		assertTrue(moreGamesOffered("On", "http://localhost/x"));
		assertEquals("http://localhost/x", Mid.activeUrl);
		assertFalse(moreGamesOffered("off", "http://localhost/x"));
		assertFalse(moreGamesOffered("on", ""));
		// "On" is accepted, while "off" and "oN" are refused, and a lowercase "on" with an empty
		// URL is refused as well.
		assertFalse(moreGamesOffered("oN", "http://localhost/x"));
	}

	@Test
	public void theUserRecordIsCreatedOnAFirstRunAndReadBackOnTheNext() {
		// With the store deleted, loadData has no record to read, so it creates one and sets the
		// slot to -1.
		Mid.deleteStore("ud");
		assertNull(Mid.openRecord("ud"));
		Mid.loadData();
		long created = Mid.savedTime;
		assertEquals(-1, Mid.savedSlot);

		// Changing time and slot in memory and loading again restores both, which shows the record
		// is read back rather than created anew.
		Mid.savedTime = 0;
		Mid.savedSlot = 5;
		Mid.loadData();
		assertEquals(created, Mid.savedTime);
		assertEquals(-1, Mid.savedSlot);
	}

	private static void typeAtLogo(String keys) throws Exception {
		// matchCheatChar is private, so each character is passed to it by reflection, as the logo
		// screen would pass keys.
		Method match = GameCanvas.class.getDeclaredMethod("matchCheatChar", char.class);
		match.setAccessible(true);
		for (char c : keys.toCharArray())
			match.invoke(null, c);
	}

	@Test
	public void aWrongKeyRestartsTheCodeAndTheKeyThatBreaksOneCodeCanStartTheOther() throws Exception {
		GameCanvas.resetCheatState();
		// The '2' breaks code 0 and restarts it, so the keys so far leave it locked, and one more
		// '1' then completes it.
		typeAtLogo("1211");
		assertFalse(GameCanvas.cheatUnlocked[0]);
		typeAtLogo("1");
		assertTrue(GameCanvas.cheatUnlocked[0]);

		GameCanvas.resetCheatState();
		// The first '3' breaks code 0 and also starts code 1, which the remaining keys complete.
		typeAtLogo("11333");
		assertFalse(GameCanvas.cheatUnlocked[0]);
		assertTrue(GameCanvas.cheatUnlocked[1]);
	}
}
