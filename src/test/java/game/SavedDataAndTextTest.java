/*
 * Covers the storage and text helpers without starting a level. saveRecord stores data encrypted
 * and padded to whole 16-byte blocks, and openRecord decrypts it back. The user record keeps a
 * name whose encoding is longer than its letters. split turns empty fields into null, and the
 * private loadLines turns carets into newlines, drops carriage returns and drops a line left
 * unfinished.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.sh.Mid;

public class SavedDataAndTextTest {

	@BeforeClass
	public static void startHost() {
		Driver.start();
	}

	@Test
	public void recordsAreStoredEncryptedInWholeBlocksAndReadBack() throws Exception {
		byte[] data = "thirteen byte".getBytes();
		Mid.saveRecord("xt", data);
		RecordStore store = RecordStore.openRecordStore("xt", false);
		byte[] stored = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		// A 13-byte payload is stored as one 16-byte block, and its first 13 stored bytes differ
		// from the plain text.
		assertEquals(16, stored.length);
		assertFalse(Arrays.equals(data, Arrays.copyOf(stored, 13)));

		DataInputStream in = Mid.openRecord("xt");
		byte[] read = new byte[16];
		in.readFully(read);
		// Reading back gives the 13 bytes followed by 3 zero bytes of padding.
		assertArrayEquals(Arrays.copyOf(data, 16), read);
	}

	@Test
	public void theUserRecordKeepsANameThatTakesMoreBytesThanLetters() {
		String name = "\u00c9LAN";
		// The test is skipped when the default charset encodes the accented letter in one byte,
		// because the name would then not be longer in bytes than in letters.
		assumeTrue(name.getBytes().length > name.length());
		Mid.savedName = name;
		Mid.saveData();
		// Blanking the name before loadData makes the assertion depend on the saved record alone.
		Mid.savedName = "";
		Mid.loadData();
		assertEquals(name, Mid.savedName);
	}

	@Test
	public void splitKeepsEmptyFieldsAsNull() {
		assertArrayEquals(new String[] {"a", null, "b"}, GameCanvas.split("a,,b", ','));
		assertArrayEquals(new String[] {"a", null}, GameCanvas.split("a,", ','));
		// An empty string gives one null field, and a trailing separator gives a trailing null.
		assertArrayEquals(new String[] {null}, GameCanvas.split("", ','));
	}

	@Test
	public void linesTurnCaretsIntoNewlinesDropCarriageReturnsAndAnUnfinishedLine() throws Exception {
		Method loadLines = GameCanvas.class.getDeclaredMethod("loadLines", String.class);
		loadLines.setAccessible(true);
		// loadLines is private, so it is called by reflection on the lines.dat resource.
		String[] lines = (String[]) loadLines.invoke(null, "lines.dat");
		assertArrayEquals(new String[] {"one\ntwo", "three", "", "\u00c7A"}, lines);
	}
}
