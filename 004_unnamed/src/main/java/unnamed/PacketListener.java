package unnamed;

/**
 * Receives what GameConnection reads or notices: packets, exit notices, network errors, the
 * update tick and the idle timeout.
 */
public interface PacketListener {
    public boolean onPacket(int type, DataBuffer p);
    public void onNotice(int code, String msg);
    public void onNetworkError();
    public void onTick(long now);
    public void onIdleTimeout(int kind, long idleMs);
}
