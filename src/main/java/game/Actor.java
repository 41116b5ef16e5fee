package game;

/**
 * Base of the player and the level's items, and the node of the item pool. The anchor is the
 * bottom centre (the feet); positions are fixed point with 10 fractional bits.
 */
public class Actor {
	public int xFixed;
	public int yFixed;
	public int frameWidth;
	public int frameHeight;
	// the hit box is the feet: half the frame's width and a quarter of its height
	public int hitWidth;
	public int hitHeight;
	public int speed;
	public boolean enabled;
	public Actor next;

	// what the actor does, since when, and whether its one-shot animation has ended
	public byte action;
	public long actionStart;
	public boolean animDone;

	// how it is drawn: 0 an animation, 1 a still frame; frame is the animation or the frame
	public byte renderMode;
	public byte frame;
	public boolean looping;
	// what the last draw returned: the frame shown, -1 once a one-shot animation has ended
	public int animStatus;

	/**
	 * Fixed point to pixels: xFixed 5120 is pixel 5. The shift rounds down, so -1 stays -1, not 0.
	 */
	public final int getX() {
		return xFixed >> 10;
	}

	public final int getY() {
		return yFixed >> 10;
	}

	/**
	 * Any fraction is dropped, and pixels beyond about ±2,000,000 overflow the 10-bit shift.
	 */
	public final void setX(int x) {
		xFixed = x << 10;
	}

	public final void setY(int y) {
		yFixed = y << 10;
	}

	public int getWidth() {
		return frameWidth;
	}

	/**
	 * The frame is centred on the anchor: a 16-wide frame at x 40 starts at 32.
	 */
	public final int getLeft() {
		return getX() - (frameWidth >> 1);
	}

	public final int getTop() {
		return getY() - frameHeight;
	}

	public final int getBoundsLeft() {
		return getX() - (hitWidth >> 1);
	}

	public final int getBoundsTop() {
		return getY() - hitHeight;
	}

	/**
	 * Rerun whenever the frame size changes; a 16 x 32 frame gets an 8 x 8 hit box.
	 */
	public final void refresh() {
		hitWidth = frameWidth >> 1;
		hitHeight = frameHeight >> 2;
	}

	// The player's width is half its height.
	public final void resetActor() {
		frameWidth = frameHeight >> 1;
		refresh();
	}

	public final void setAction(byte action, long time) {
		this.action = action;
		actionStart = time;
		animDone = false;
	}

	public final void setAction(byte renderMode, byte frame, boolean looping) {
		this.renderMode = renderMode;
		this.frame = frame;
		this.looping = looping;
	}

	// the point just ahead of the actor in its facing: 0 up, 1 down, 2 left, 3 right
	public final int probeX(int x, byte direction) {
		switch (direction) {
			case 2:
				// One pixel past the frame's side, so the probe lies outside the actor's own
				// width.
				return x - (frameWidth >> 1) - 1;
			case 3:
				return x + (frameWidth >> 1) + 1;
			default:
				return x;
		}
	}

	public final int probeY(int y, byte direction) {
		switch (direction) {
			case 0:
				return y - frameHeight - 1;
			case 1:
				return y + 1;
			default:
				// Sideways probes test at half the frame's height above the feet.
				return y - (frameHeight >> 1);
		}
	}
}
