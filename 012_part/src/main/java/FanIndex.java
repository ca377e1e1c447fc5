/**
 * Maps each sample hand of MahjongEngine.sampleHands to the index in fanNames and fanTexts of the
 * fan it shows. The samples run from low to high fans.
 */
public final class FanIndex {
	private static final int[] HAND_FANS = {
			1, 4, 5, 15, 13, 14, 13, 14, 16, 16,
			17, 18, 18, 19, 19, 19, 20, 21, 22, 23,
			24, 24, 25, 26, 27, 28, 28, 29, 29, 25
	};

	public static int forHand(int sampleHandIndex) {
		return HAND_FANS[sampleHandIndex];
	}
}
