/*
 * Holds a width and height; the constructor asks UiUtils.newZeroedBytes for seven zeroed buffers.
 */
package unnamed;

public final class SpriteSizes {
    
    public int width;
    public int height;
    
    public SpriteSizes() {
        UiUtils.newZeroedBytes(20);
        UiUtils.newZeroedBytes(40);
        UiUtils.newZeroedBytes(40);
        UiUtils.newZeroedBytes(40);
        UiUtils.newZeroedBytes(40);
        UiUtils.newZeroedBytes(16);
        UiUtils.newZeroedBytes(16);
    }
}
