/*
 * Keeps save data and app-descriptor settings for a MIDlet and runs the game on its own thread.
 * Its constructor starts the thread, whose run() loads settings and saved data, installs a
 * GameCanvas and blocks in its loop until the app quits. Saved fields are serialized in a fixed
 * order, XTEA-encrypted in 8-byte blocks and stored as the single record of the "ud" record store;
 * loading reverses those steps. Settings decide whether the menu entry with id 10 stays in
 * GameCanvas.menuItemTable[0].
 */
package z.playw.sh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;

public class Mid extends MIDlet implements Runnable {
	public static Mid instance;
	public static GameCanvas canvas;
	public Display display;
	public static String savedName;
	public static String savedCode;
	public static long savedTime;
	public static boolean gmgActive;
	public static boolean firstRun;
	public static boolean gmgEnabled;
	public static String gmgMode;
	public static String gmgUrl;
	public static String activeUrl;
	public static String appVersion;
	public Thread thread;
	/**
	 * Parallel to languageLabels and languageNames: index i gives the id, heading and display name
	 * of one language.
	 */
	public static short[] languageIds;
	public static final String[] languageLabels;
	public static final String[] languageNames;
	public static int savedSlot;
	public static boolean showLogo;
	public static int choiceIndex;
	public static int[] xteaKey;

	static {
		savedName = "";
		savedCode = "";
		savedTime = 0;
		gmgActive = false;
		firstRun = true;
		gmgEnabled = false;
		gmgMode = "";
		gmgUrl = "";
		String[] langCodes = new String[]{"en", "fr", "de", "it", "es"};
		languageIds = new short[]{0, 1, 2, 3, 4};
		languageLabels = new String[]{"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
		languageNames = new String[]{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"};
		savedSlot = -1;
		showLogo = true;
		choiceIndex = 0;
		// XTEA key for the saved records (placeholder)
		xteaKey = new int[]{0, 0, 0, 0};
	}

	public Mid() {
		// Set before the thread starts, because run() calls loadSettings(), which reads app
		// properties through instance.
		instance = this;
		this.display = Display.getDisplay(this);
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public final void quit() {
		try {
			this.destroyApp(true);
			this.notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}

	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}

	}

	public void startApp() {
		// canvas stays null until run() creates it, so a startApp before that does nothing and
		// run() sets the display itself.
		if (canvas != null) {
			this.display.setCurrent(canvas);
		}

	}

	public void run() {
		loadSettings();
		canvas = new GameCanvas();
		GameCanvas.running = false;
		this.display.setCurrent(canvas);
		canvas.repaint();
		canvas = null;
		if (canvas == null) {
			canvas = new GameCanvas();
			this.display.setCurrent(canvas);
		}

		// Blocks for the whole game; quit() runs only once the canvas loop returns.
		canvas.runLoop();
		this.quit();
	}

	public static void saveData() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Field order here must match loadData's reads: name, code, time as 8 bytes, slot as 4
			// bytes.
			dos.write(toBytes(savedName));
			dos.write(toBytes(savedCode));
			dos.writeLong(savedTime);
			dos.writeInt(savedSlot);
			saveStream("ud", bos);
			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void loadData() {
		try {
			DataInputStream dis;
			if ((dis = openRecord("ud")) != null) {
				savedName = readString(dis);
				savedCode = readString(dis);
				savedTime = dis.readLong();
				savedSlot = dis.readInt();
			} else {
				savedName = "";
				savedCode = "";
				savedTime = System.currentTimeMillis();
				savedSlot = -1;
				saveData();
			}

		} catch (Exception e) {
			// Any read failure, such as a truncated record, also falls back to defaults and
			// overwrites the stored record.
			savedName = "";
			savedCode = "";
			savedTime = System.currentTimeMillis();
			savedSlot = -1;
			saveData();
		}
	}

	public static void loadSettings() {
		appVersion = instance.getAppProperty("MIDlet-Version");
		// Saved data loads before the descriptor properties are read.
		loadData();
		gmgMode = instance.getAppProperty("GMG-Mode");
		if (gmgMode == null) {
			gmgMode = "";
		}

		gmgUrl = instance.getAppProperty("GMG-URL");
		if (gmgUrl == null) {
			gmgUrl = "";
		}

		// Needs "on" in one of three exact casings and a non-empty URL; "oN" or an empty URL
		// leaves it off.
		gmgEnabled = (gmgMode.equals("on") || gmgMode.equals("ON") || gmgMode.equals("On")) && gmgUrl.length() > 0;
		gmgActive = false;
		if (gmgEnabled) {
			activeUrl = gmgUrl;
			gmgActive = true;
		}

		// Runs last because it reads gmgActive.
		dropMoreGamesEntry();
	}

	// drops menu entry 10 from the first menu unless GMG is active
	public static void dropMoreGamesEntry() {
		// The new array is one shorter when inactive, so the table is expected to hold id 10
		// exactly once.
		int length = GameCanvas.menuItemTable[0].length;
		if (!gmgActive) {
			length--;
		}

		short[] items = new short[length];
		int count = 0;

		for (int i = 0; i < GameCanvas.menuItemTable[0].length; ++i) {
			if (gmgActive || GameCanvas.menuItemTable[0][i] != 10) {
				items[count] = GameCanvas.menuItemTable[0][i];
				++count;
			}
		}

		GameCanvas.menuItemTable[0] = items;
	}

	public static void deleteStore(String name) {
		try {
			// Opened with create true, so a missing store is created and then deleted without an
			// error.
			RecordStore store = RecordStore.openRecordStore(name, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}

			store.closeRecordStore();
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void saveStream(String name, ByteArrayOutputStream stream) {
		saveRecord(name, stream.toByteArray());

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void saveRecord(String name, byte[] data) {

		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			// Clears the old records so the store always holds exactly one record, the one added
			// below.
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}

			byte[] encrypted = encrypt(data);
			store.addRecord(encrypted, 0, encrypted.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static DataInputStream openRecord(String name) {
		try {
			// create is false, so a missing store throws and the method returns null; the first
			// enumerated record is decrypted into memory, so the stream stays readable after the
			// store is closed.
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bis = new ByteArrayInputStream(decrypt(records.nextRecord()));
			DataInputStream dis = new DataInputStream(bis);
			store.closeRecordStore();
			return dis;
		} catch (Exception e) {
			return null;
		}
	}

	public static String readString(DataInputStream dis) {

		try {
			byte length;
			// The prefix is one signed byte, so only strings of 1 to 127 bytes come back intact; a
			// prefix of zero or below reads as empty.
			if ((length = dis.readByte()) <= 0) {
				return "";
			} else {
				byte[] bytes = new byte[length];

				for (int i = 0; i < length; ++i) {
					bytes[i] = dis.readByte();
				}

				return new String(bytes);
			}
		} catch (Exception e) {
			return "";
		}
	}

	// length-prefixed string bytes
	public static byte[] toBytes(String s) {
		byte[] bytes = s.getBytes();
		byte[] result = new byte[bytes.length + 1];
		// For example, "AB" becomes the three bytes 2, 'A', 'B'.
		result[0] = (byte) bytes.length;

		for (int i = 0; i < bytes.length; ++i) {
			result[i + 1] = bytes[i];
		}

		return result;
	}

	// pads to whole 8-byte blocks and XTEA-encrypts each block
	public static final byte[] encrypt(byte[] data) {
		int blocks = data.length/8;
		// Example: 26 bytes become 4 blocks, or 32 bytes, and the last 6 are zero padding. The
		// reader ignores that padding because it reads fields in order and stops after the last
		// one.
		if (data.length%8 > 0) {
			blocks++;
		}

		byte[] padded = new byte[blocks*8];
		byte[] result = new byte[padded.length];
		System.arraycopy(data, 0, padded, 0, data.length);

		for (int i = 0; i < blocks; ++i) {
			System.arraycopy(teaBlock(padded, i*8, false), 0, result, i*8, 8);
		}

		return result;
	}

	// XTEA on one 8-byte block, little-endian words; inverse selects decryption
	public static final byte[] teaBlock(byte[] data, int offset, boolean inverse) {
		// Words are little-endian; the top byte needs no mask because the shift by 24 drops its
		// sign-extension bits.
		int v0 = data[offset++] & 255 | (data[offset++] & 255) << 8
				| (data[offset++] & 255) << 16
				| data[offset++] << 24;
		int v1 = data[offset++] & 255 | (data[offset++] & 255) << 8
				| (data[offset++] & 255) << 16
				| data[offset] << 24;

		int rounds = 32;
		if (!inverse) {
			int sum = 0;

			while (rounds-- > 0) {
				v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum&3];
				sum -= 1640531527;
				v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11&3];
			}
		} else {
			// Decryption starts from the sum that encryption ends with and undoes the rounds in
			// reverse order, updating v1 before v0.
			int sum = -957401312;

			while (rounds-- > 0) {
				v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11&3];
				sum += 1640531527;
				v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum&3];
			}
		}

		byte[] out = new byte[8];
		out[0] = (byte) v0;
		out[1] = (byte) (v0 >>> 8);
		out[2] = (byte) (v0 >>> 16);
		out[3] = (byte) (v0 >>> 24);
		out[4] = (byte) v1;
		out[5] = (byte) (v1 >>> 8);
		out[6] = (byte) (v1 >>> 16);
		out[7] = (byte) (v1 >>> 24);
		return out;
	}

	public static byte[] decrypt(byte[] data) {
		byte[] result = new byte[data.length];
		// Input shorter than a multiple of 8 keeps its trailing bytes as zeros in the result,
		// because only whole blocks are decrypted.
		int blocks = data.length/8;

		for (int i = 0; i < blocks; ++i) {
			System.arraycopy(teaBlock(data, i*8, true), 0, result, i*8, 8);
		}

		return result;
	}

	public static char keyToAction(int keyCode) {
		// Negative and positive codes map alike, so -1 and 1 both give 5; any code not listed
		// gives 8.
		switch (Math.abs(keyCode)) {
			case 1:
				return 5;
			case 2:
				return 3;
			case 5:
				return 4;
			case 6:
				return 6;
			case 20:
				return 2;
			case 21:
				return 0;
			case 22:
				return 1;
			case 8:
			case 23:
				return 9;
			default:
				return 8;
		}
	}
}
