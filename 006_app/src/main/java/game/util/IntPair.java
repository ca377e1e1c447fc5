/*
 * Bundles two mutable public ints so one value carries both.
 */
package game.util;

public final class IntPair {
    public int first;
    public int second;

    /**
     * Private, so outside code must supply both values.
     */
    private IntPair() {
    }

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
