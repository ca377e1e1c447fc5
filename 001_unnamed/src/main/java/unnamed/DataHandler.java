/*
 * Callback contract for int-keyed buffers, text and long values, time readings and a flush.
 */
package unnamed;

public interface DataHandler {
	public boolean onBuffer(int i, ByteBuffer buffer);

	public void onText(int i, String string);

	public void flush();

	public void onTimeMillis(long l);

	public void onValueLong(int i, long l);
}
