package app.lobby;

/**
 * Interface for network connection threads.
 * Implementations manage connections to the game server.
 */
public interface NetworkTask extends Runnable {
    /**
     * Returns the elapsed time text for display.
     * @return formatted elapsed time string
     */
    String getElapsedText();

    /**
     * Checks if the connection is closed.
     * @return true if closed
     */
    boolean isClosed();

    /**
     * Stops the connection thread.
     */
    void stop();

    /**
     * Starts the persistent session and sets the loading text.
     * @param message loading text
     */
    void showStatus(String message);

    /**
     * Connects to the server with the specified login type.
     * @param loginType login type (1=register, 2=auto-login)
     * @param loginInfo prebuilt request, or null
     * @param credentials login credentials array
     */
    void connect(int loginType, String loginInfo, String[] credentials);

    /**
     * Clears pending messages from the send queue.
     */
    void clearPending();

    /**
     * Appends a message to the send queue.
     * @param message message to send
     */
    void appendPending(String message);

    /**
     * Discards pending messages and closes the connection.
     */
    void flushAndStop();
}
