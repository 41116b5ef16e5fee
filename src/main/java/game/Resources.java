/*
 * Loads files from the root of the jar through one lazily created shared instance; readBytes
 * returns a resource's bytes and loadImage decodes an image, and each prints the stack trace and
 * returns null on any failure.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the files at the root of the jar.
 */
public final class Resources {
	private static Resources instance;

	public static Resources getInstance() {
		if (instance == null)
			instance = new Resources();
		return instance;
	}

	public byte[] readBytes(String name) {
		try {
			InputStream in = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies 1024-byte chunks until read reports the end of the stream.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
