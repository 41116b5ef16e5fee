package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one PNG and the animations made of them (.aej): the PNG's length (short) and
 * bytes, the frame count (byte) and per frame its x, y (shorts), width and height (bytes), then the
 * animation count (byte) and per animation its frame count (byte), milliseconds per frame (short)
 * and frame numbers (bytes).
 */
public final class Sprite {
	/**
	 * Same value as MIDP's game Sprite.TRANS_MIRROR, the horizontal mirror that drawRegion takes.
	 */
	private static final int TRANS_MIRROR = 2;
	private Image image;
	private short[] frameX;
	private short[] frameY;
	private byte[] frameW;
	private byte[] frameH;
	private byte[][] animFrames;
	private short[] animDelay;

	// palette -1 keeps the colours of the file
	public Sprite(byte[] data, int palette) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The length is a signed short, so the PNG must be under 32768 bytes.
			byte[] png = new byte[in.readShort()];
			in.readFully(png);
			image = Image.createImage(png, 0, png.length);
			int frames = in.readByte();
			frameX = new short[frames];
			frameY = new short[frames];
			frameW = new byte[frames];
			frameH = new byte[frames];
			for (int i = 0; i < frames; i++) {
				frameX[i] = in.readShort();
				frameY[i] = in.readShort();
				// Signed bytes: frames are at most 127 pixels wide and high.
				frameW[i] = in.readByte();
				frameH[i] = in.readByte();
			}
			int anims = in.readByte();
			animFrames = new byte[anims][];
			animDelay = new short[anims];
			for (int i = 0; i < anims; i++) {
				animFrames[i] = new byte[in.readByte()];
				animDelay[i] = in.readShort();
				in.readFully(animFrames[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int widthOf(int frame) {
		return frameW[frame];
	}

	public int heightOf(int frame) {
		return frameH[frame];
	}

	/**
	 * The i-th frame of an animation.
	 */
	public byte frameFor(int i, int anim) {
		return animFrames[anim][i];
	}

	public void drawIcon(Graphics g, int frame, int left, int top, byte flip) {
		g.drawRegion(image, frameX[frame], frameY[frame], frameW[frame], frameH[frame], flip == 1 ? TRANS_MIRROR : 0, left, top, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a frame standing on (x, y).
	 */
	public void drawFlipped(Graphics g, int frame, int x, int y, byte flip) {
		// Bottom centre, the same anchor as Actor.
		drawIcon(g, frame, x - (frameW[frame] >> 1), y - frameH[frame], flip);
	}

	/**
	 * Draws a frame centred on (x, y).
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
		drawIcon(g, frame, x - (frameW[frame] >> 1), y - (frameH[frame] >> 1), flip);
	}

	/**
	 * Draws the frame of the animation that is due after elapsed milliseconds and returns it. A
	 * one-shot animation that has ended keeps its last frame and returns -1.
	 */
	public int drawAnimated(Graphics g, int anim, long elapsed, int x, int y, byte flip, boolean looping) {
		byte[] frames = animFrames[anim];
		// A 100 ms delay and 350 ms elapsed give index 3; looping over 3 frames, that is index 0.
		int i = (int) (elapsed / animDelay[anim]);
		if (looping)
			i %= frames.length;
		int shown = i < frames.length ? frames[i] : -1;
		// Past the end of a one-shot animation, its last frame stays on screen.
		drawFlipped(g, frames[i < frames.length ? i : frames.length - 1], x, y, flip);
		return shown;
	}
}
