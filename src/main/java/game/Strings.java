package game;

/**
 * The first line of each level's messages in lang.dat; a message point adds its own number.
 */
public final class Strings {
	public static final short[] levelTexts = {64, 65, 66, 67};
}
