/*
 * Mutable holder grouping a string, a count and a byte array.
 */
package unnamed;

public final class Payload {
    public String text     = null;
    public int    count    = 0;
    public byte[] bytes    = null;
}
