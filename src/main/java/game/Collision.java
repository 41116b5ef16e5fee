package game;

/**
 * Box tests, linear blends and colours.
 */
public final class Collision {

	/**
	 * The value t of total steps along the way from one value to another.
	 */
	public static int interpolate(int from, int to, long t, long total) {
		// The product is taken in long before dividing: 0 to 255 at step 1 of 4 gives 63. A total
		// of 0 throws.
		return (int) (from + (to - from) * t / total);
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Boxes that only share an edge do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static int blend(int r, int g, int b) {
		return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
	}

	/**
	 * One step of a two-colour cycle: the colour reached becomes the start and the start the
	 * next target.
	 */
	public static void advanceWeights(int[] weights, int[] targets) {
		for (int i = 0; i < weights.length; i++) {
			int w = weights[i];
			weights[i] = targets[i];
			targets[i] = w;
		}
	}

	public static void collectGarbage() {
		System.gc();
	}
}
