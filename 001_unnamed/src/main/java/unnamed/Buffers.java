/*
 * Groups zeroed byte arrays of 20, 40 or 16 bytes with offset and size counters, for callers to
 * fill and read.
 */
package unnamed;

public class Buffers {
	public int offset;
	public byte[] dataBuffer = UiHelper.allocZeroedBytes(20);
	public byte[] nameBuffer = UiHelper.allocZeroedBytes(40);
	public byte[] infoBuffer = UiHelper.allocZeroedBytes(40);
	public byte[] hashBuffer = UiHelper.allocZeroedBytes(40);
	public byte[] pathBuffer = UiHelper.allocZeroedBytes(40);
	public byte[] ivBuffer = UiHelper.allocZeroedBytes(16);
	public int size;
	public byte[] keyBuffer = UiHelper.allocZeroedBytes(16);
}
