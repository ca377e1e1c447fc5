/*
 * Holds a fixed-size array of `CardSprite` items together with an integer `key`. The static `sort`
 * puts the first `count` entries of a `PieceList` array into ascending key order with an in-place
 * quicksort.
 */
package unnamed;

public final class PieceList {

	public int count;
	public int key;
	public CardSprite[] items;
	private int capacity;

	public PieceList() {
	}

	/**
	 * `capacity` bounds the indices accepted by `addItem` and `getItem`, which give -1 and null
	 * for an index at or above it.
	 */
	public final void allocate(int maxcount) {
		items = new CardSprite[maxcount];
		if (items == null) {
			capacity = 0;
			return;
		} else {
			capacity = maxcount;
			return;
		}
	}

	public final int addItem(int i, final CardSprite data) {
		if (i >= capacity) {
			return -1;
		} else {
			items[i] = data;
			return i;
		}
	}

	public final CardSprite getItem(int i) {
		if (i >= capacity) {
			return null;
		} else {
			return items[i];
		}
	}

	/**
	 * A count of 0 or 1 gives `upper <= lower`, so nothing moves.
	 */
	public final static void sort(final PieceList[] items, int count) {
		PieceList.quickSort(items, 0, count - 1);
		return;
	}

	private static final void quickSort(final PieceList[] items, int lower,
			int upper) {
		if (upper <= lower) {
			return;
		}
		// A two-element range only needs one compare and a swap.
		if (upper == lower + 1) {
			if (compareKeys(items[lower], items[upper]) > 0) {
				final PieceList t = items[lower];
				items[lower] = items[upper];
				items[upper] = t;
				return;
			} else {
				return;
			}
		}
		// The middle element is the pivot; it is parked at `lower` during partitioning and then
		// swapped into slot j, its final place.
		final PieceList x = items[(lower + upper) >> 1];
		PieceList t = items[lower];
		items[lower] = items[(lower + upper) >> 1];
		items[(lower + upper) >> 1] = t;
		int i = lower + 1;
		int j = upper;
		do {
			while (i <= j) {
				if (compareKeys(items[i], x) < 0) {
					i++;
				} else {
					break;
				}
			}
			// Keys equal to the pivot stay on the right side of the partition.
			while ((i <= j) && (compareKeys(items[j], x) >= 0)) {
				j--;
			}
			if (i < j) {
				t = items[i];
				items[i] = items[j];
				items[j] = t;
			}
		} while (i < j);

		items[lower] = items[j];
		items[j] = x;

		if (lower + 1 < j) {
			PieceList.quickSort(items, lower, j - 1);
		}
		if (j + 1 < upper) {
			PieceList.quickSort(items, j + 1, upper);
		}
	}

	private static final int compareKeys(final PieceList key1,
			final PieceList key2) {
		// Negative, zero or positive as key1 is below, equal to or above key2.
		return key1.key - key2.key;
	}
}
