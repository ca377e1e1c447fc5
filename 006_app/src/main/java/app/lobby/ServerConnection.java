package app.lobby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket-based server connection.
 * Implements the NetworkTask thread pattern for async I/O.
 * Supports pending message queue, heartbeat, and graceful disconnect.
 */
public final class ServerConnection implements NetworkTask {

    /** Socket connection to server */
    private StreamConnection connection = null;

    /** Whether this connection is closed */
    boolean closed = true;

    /** Background worker thread */
    Thread worker = null;

    /** Pending message queue (pipe-delimited) */
    StringBuffer pending = new StringBuffer(200);

    /** Output data stream */
    DataOutputStream output = null;

    /** Input data stream */
    DataInputStream input = null;

    /** Total characters sent (statistics) */
    long bytesSent = 0;

    /** Total characters received (statistics) */
    long bytesReceived = 0;

    /** Last response received from server */
    String lastResponse = null;

    /** Session start time (milliseconds) */
    long startTime = 0;

    /** Time when flushAndStop was called */
    long lastFlush = 0;

    /** Time of the last send to the server */
    long lastHeartbeat = 0;

    /** Login type (1=register, 2+=login, 5+=persistent session) */
    int loginType;

    /** Prebuilt request, sent instead of the auto-login request when set */
    String sessionToken;

    /** Login credential arguments */
    String[] loginArgs;

    /** Set while stopping; new messages and heartbeats are suppressed */
    boolean flushing = false;

    /** Currently connected URL */
    String connectedUrl = null;

    /**
     * Returns elapsed time since connection start as formatted text.
     * @return elapsed time string (e.g. "30秒" or "2分钟")
     */
    public final String getElapsedText() {
        long sec = (System.currentTimeMillis() - startTime) / 1000;
        return sec < 60 ? sec + "秒" : (sec / 60) + "分钟";
    }

    /**
     * Returns whether this connection is closed.
     * @return true if closed
     */
    public final boolean isClosed() {
        return closed;
    }

    /**
     * Stops the connection without flushing pending messages.
     * Waits up to 3 seconds for the worker thread to finish.
     */
    public final void stop() {
        closed = true;
        long waitStart = System.currentTimeMillis();
        while (!GameMidlet.paused && worker != null
                && System.currentTimeMillis() - waitStart < 3000) {
            Thread.yield();
        }
        LobbyScreen.loadingStage = 0;
    }

    /**
     * Sets the connection state and repaints the screen.
     * @param state connection state (-1 to complete)
     */
    final void setState(int state) {
        LobbyScreen.loadingStage = state + 1;
        LobbyScreen.repaintScreen();
    }

    /**
     * Starts the worker thread for the specified login type.
     * Types below 5 perform a one-time request; higher types run the
     * persistent session loop.
     * @param loginType login type (1=register, 2=auto-login, 5+=persistent session)
     * @param token prebuilt request, or null
     * @param args additional login arguments
     */
    public final void connect(int loginType, String token, String[] args) {
        try {
            LobbyScreen.countdown = LobbyScreen.countdownMax;
            LobbyScreen.loadingText = null;
            setState(0);
            GameMidlet.display.setCurrent(GameMidlet.gameScreen);
            this.loginType = loginType;
            sessionToken = token;
            loginArgs = args;
            flushing = false;
            worker = new Thread(this);
            closed = false;
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
            closeSession();
        }
    }

    /**
     * Starts the persistent session and sets the loading text.
     * @param message loading text to display
     */
    public final void showStatus(String message) {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        connect(5, null, null);
        LobbyScreen.loadingText = message;
    }

    /**
     * Clears all pending messages.
     */
    public final synchronized void clearPending() {
        if (pending.length() > 0) {
            pending.delete(0, pending.length());
        }
    }

    /**
     * Appends a message to the pending queue.
     * Messages are pipe-separated ('|' delimiter).
     * @param message message to append (null-safe)
     */
    public final synchronized void appendPending(String message) {
        if (message == null || flushing) {
            return;
        }
        if (pending.length() > 0) {
            pending.append('|');
        }
        pending.append(message);
    }

    /**
     * Discards pending messages and stops the connection.
     * Sets the flushing flag and waits for the worker to finish within 3 seconds.
     */
    public final void flushAndStop() {
        try {
            if (!closed) {
                clearPending();
                flushing = true;
                lastFlush = System.currentTimeMillis();
                stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the entire session (sets closed, cleans up streams and worker).
     */
    private final void closeSession() {
        closed = true;
        closeStreams();
        worker = null;
    }

    // ========================================================================
    //  Background Worker Thread (NetworkTask)
    // ========================================================================

    /**
     * Background worker thread main loop.
     * Two modes:
     * 1. loginType < 5: one-time login (build request, read response, process)
     * 2. loginType >= 5: persistent connection loop with pending queue and heartbeat
     */
    public final void run() {
        if (loginType < 5) {
            // ---- One-time login mode ----
            try {
                // Build login request
                String response = buildLoginRequest();

                if (closed) return;

                setState(3);
                if (closed) return;

                // Handle response
                if (loginType == 0 && LobbyScreen.gameState == -600) {
                    LobbyScreen.showDialog("连接成功", "连接成功！可以注册或登录游戏了！");
                } else {
                    LobbyScreen.handleMessage(response);
                }

                setState(-1);
            } catch (Exception e) {
                closeSession();
                if (LobbyScreen.gameState == -600) {
                    LobbyScreen.gameState = -600;
                    LobbyScreen.showDialog("连接失败", "请检查连接设置或稍后再试!" + e.getMessage());
                }
            } finally {
                if (worker == Thread.currentThread()) {
                    worker = null;
                }
            }
        } else {
            // ---- Persistent connection mode ----
            try {
                setState(0);
                sendLogin();
                setState(-1);

                while (!closed) {
                    // Stop timeout check
                    if (flushing && System.currentTimeMillis() - lastFlush >= 3000) {
                        closed = true;
                    }

                    lastResponse = null;

                    // Process pending messages
                    if (!closed && !GameMidlet.paused && pending.length() > 0) {
                        try {
                            String message;
                            synchronized (this) {
                                message = pending.toString();
                                clearPending();
                            }
                            sendLine(message);
                            lastHeartbeat = System.currentTimeMillis();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Send heartbeat if interval elapsed
                    else if (!closed && !GameMidlet.paused && !flushing
                            && System.currentTimeMillis() - lastHeartbeat >= GameConfig.heartbeatInterval) {
                        try {
                            String extra = "";
                            if (LobbyScreen.gameScreen != null && !LobbyScreen.isSpectating) {
                                extra = "&vr=" + LobbyScreen.gameScreen.getTableIndex();
                            }
                            sendMessage(String.valueOf(8) + extra, false);
                            lastHeartbeat = System.currentTimeMillis();
                        } catch (Exception e) {
                            closeSession();
                            closed = true;
                            e.printStackTrace();
                        }
                    }

                    // Dispatch received message
                    if (!closed && !GameMidlet.paused && lastResponse != null
                            && lastResponse != null && lastResponse.length() > 0) {
                        try {
                            LobbyScreen.handleMessage(lastResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Brief sleep between iterations
                    if (!closed) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeSession();
            } finally {
                if (worker == Thread.currentThread()) {
                    worker = null;
                }
            }
        }
    }

    // ========================================================================
    //  Stream I/O Operations
    // ========================================================================

    /**
     * Closes all streams and the socket connection.
     */
    private final void closeStreams() {
        connectedUrl = null;
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        input = null;
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
        output = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
    }

    /**
     * Reads the server response.
     * With connectionMode == 0 the string is decoded by readUTF(DataInputStream);
     * otherwise DataInputStream.readUTF() is used.
     * @return server response string
     * @throws IOException on read error
     */
    private final String readResponse() throws IOException {
        if (input == null) {
            input = connection.openDataInputStream();
        }
        if (GameMidlet.connectionMode == 0) {
            return readUTF(input);
        }
        return input.readUTF();
    }

    /**
     * Reads a modified UTF-8 string preceded by a two-byte length.
     * Handles 1-byte, 2-byte, and 3-byte sequences.
     * @param in data input stream to read from
     * @return decoded string
     * @throws IOException on read error or invalid UTF format
     */
    public static final String readUTF(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        StringBuffer result = new StringBuffer(length);
        byte[] bytes = new byte[length];

        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) in.read();
        }

        int pos = 0;
        while (pos < length) {
            int c = bytes[pos] & 255;

            switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0xxxxxxx — 1-byte
                pos++;
                result.append((char) c);
                break;
            case 12:
            case 13:
                // 110xxxxx 10xxxxxx — 2-byte
                pos += 2;
                if (pos > length) {
                    throw new UTFDataFormatException();
                }
                byte b2 = bytes[pos - 1];
                if ((b2 & 192) != 128) {
                    throw new UTFDataFormatException();
                }
                result.append((char) (((c & 31) << 6) | (b2 & 63)));
                break;
            case 14:
                // 1110xxxx 10xxxxxx 10xxxxxx — 3-byte
                pos += 3;
                if (pos > length) {
                    throw new UTFDataFormatException();
                }
                byte b2b = bytes[pos - 2];
                byte b3 = bytes[pos - 1];
                if ((b2b & 192) != 128 || (b3 & 192) != 128) {
                    throw new UTFDataFormatException();
                }
                result.append((char) (((c & 15) << 12) | ((b2b & 63) << 6) | ((b3 & 63) << 0)));
                break;
            default:
                throw new UTFDataFormatException();
            }
        }
        return new String(result);
    }

    /**
     * Sends a message to the server and either reads the response or closes the session.
     * @param message message string to send (null for read-only)
     * @param closeAfterSend true to close the session instead of reading a response
     * @throws IOException on communication error
     */
    public final void sendMessage(String message, boolean closeAfterSend) throws IOException {
        try {
            if (message != null) {
                output.writeUTF(message);
                output.flush();
            }
            if (!closeAfterSend) {
                lastResponse = readResponse();
            } else {
                // Single-shot: close after send, don't expect response
                closed = true;
                lastResponse = null;
                worker = null;
            }
            if (message != null) {
                bytesSent += message.length();
            }
            if (lastResponse != null) {
                bytesReceived += lastResponse.length();
            }
        } catch (IOException e) {
            e.printStackTrace();
            lastResponse = null;
            if (!closeAfterSend) {
                throw e;
            }
        }
    }

    /**
     * Sends queued messages; the message "10" closes the session after sending.
     * @param message message content
     * @throws IOException on communication error
     */
    private final void sendLine(String message) throws IOException {
        sendMessage(message, String.valueOf(10).equals(message));
    }

    /**
     * Opens the socket URL for the persistent session.
     * Reuses an existing connection if the URL hasn't changed.
     * @throws IOException on connection error
     */
    private final void openOutput() throws IOException {
        String url = GameConfig.socketUrl();
        if (url.equals(connectedUrl) && connection != null) {
            if (output == null) {
                output = connection.openDataOutputStream();
            }
        } else {
            closeStreams();
            connectedUrl = url;
            connection = (StreamConnection) Connector.open(connectedUrl);
            output = connection.openDataOutputStream();
        }
    }

    /**
     * Sends the login handshake message to the server.
     * Builds a protocol-encoded login string from game configuration,
     * user info, and platform capabilities, then sends it and dispatches the response.
     */
    private final void sendLogin() {
        StringBuffer buf = new StringBuffer(100);
        buf.append(27);  // Login message type
        buf.append("&v=" + GameMidlet.version);
        buf.append("&ism=1");

        // Environment
        buf.append("&gameid=");
        buf.append(LobbyScreen.gameId);
        buf.append("&bishaiflag=");
        buf.append(LobbyScreen.bishaiFlag);
        buf.append("&limit=");
        buf.append(LobbyScreen.gameLimit);
        buf.append("&prior=0");

        // User info
        buf.append("&imgidx=");
        buf.append(LobbyScreen.savedSel);
        buf.append("&sex=" + (GameMidlet.isMale ? "0" : "1"));
        buf.append("&uid=" + GameMidlet.userId + "&uiv=" + LobbyScreen.uiVersion + "&uname=" + LobbyScreen.userName);

        // Platform capabilities
        buf.append("&m=" + (BaseCanvas.isSmsEnabled() ? 1 : 0));
        buf.append("&w=" + (BaseCanvas.isPhoneSupported() ? 1 : 0));

        // Media info
        buf.append("&mjs=" + GameConfig.mjsVersion);
        buf.append("&appID=" + GameConfig.appCode);

        clearPending();

        try {
            openOutput();
            lastHeartbeat = System.currentTimeMillis();
            try {
                sendMessage(buf.toString(), false);
            } catch (Exception e) {
                e.printStackTrace();
                // Retry once on first failure
                closeStreams();
                openOutput();
                sendMessage(buf.toString(), false);
            }
            lastHeartbeat = System.currentTimeMillis();

            // Validate response is a login response
            if (lastResponse != null && lastResponse.startsWith("27")) {
                LobbyScreen.handleMessage(lastResponse);
            } else {
                LobbyScreen.showDialog("登录失败", "返回数据无效！" + lastResponse);
                closed = true;
            }
        } catch (IOException e) {
            lastHeartbeat = System.currentTimeMillis();
            closeStreams();
            closed = true;
            LobbyScreen.gameState = -600;
            LobbyScreen.resetMenu();
            LobbyScreen.showAlert("GPRS中断", "请重新登录！");
        }
    }

    /**
     * Constructor. Initializes the heartbeat timestamp.
     */
    public ServerConnection() {
        lastHeartbeat = System.currentTimeMillis();
    }

    /**
     * Sends a request to the login server (port 84) and reads the response.
     * Used during login authentication before the pending-queue connection is established.
     * @param request request string (ampersand-delimited)
     * @return server response string
     * @throws IOException on connection error
     */
    private final String sendAndRead(String request) throws IOException {
        String url = "socket://" + GameConfig.serverAddress + GameConfig.socketPort;
        try {
            if (url.equals(connectedUrl) && connection != null) {
                if (output == null) {
                    output = connection.openDataOutputStream();
                }
            } else {
                closeStreams();
                connectedUrl = url;
                connection = (StreamConnection) Connector.open(connectedUrl);
                output = connection.openDataOutputStream();
                input = null;  // Clear input for new connection
            }
            output.writeUTF(request);
            output.flush();
            String response = readResponse();
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            closeStreams();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Builds the login request based on loginType and sends it to the server.
     * <ul>
     *   <li>loginType 1: Register (username, password, sex, mobile, version, imgidx, ouid, opwd, re, mjs, appID)</li>
     *   <li>loginType 2+: the prebuilt request if set, otherwise auto-login
     *       (uid, password, sms/phone caps, sex, proxy, mjs)</li>
     * </ul>
     * @return server response string
     * @throws IOException on communication error
     */
    private final String buildLoginRequest() throws IOException {
        String request = "0";  // Default placeholder

        if (loginType == 1) {
            // Register mode
            request = "1&uname=" + loginArgs[0]
                    + "&pwd=" + loginArgs[1]
                    + "&sex=" + (GameMidlet.isMale ? "0" : "1")
                    + "&mobileno=" + loginArgs[2]
                    + "&v=" + GameMidlet.version
                    + "&ism=1"
                    + "&imgidx=" + LobbyScreen.savedSel
                    + "&ouid=" + GameMidlet.userId
                    + "&opwd=" + GameMidlet.password
                    + "&re=" + loginArgs[3]
                    + "&mjs=" + GameConfig.mjsVersion
                    + "&appID=" + GameConfig.appCode;
        } else if (loginType > 1) {
            if (sessionToken != null) {
                request = sessionToken;
            } else {
                // Auto-login mode
                request = "2&uid=" + GameMidlet.userId
                        + "&v=" + GameMidlet.version
                        + "&pwd=" + GameMidlet.password
                        + "&ism=1"
                        + "&m=" + (BaseCanvas.isSmsEnabled() ? 1 : 0)
                        + "&w=" + (BaseCanvas.isPhoneSupported() ? 1 : 0)
                        + "&imgidx=" + LobbyScreen.savedSel
                        + "&proxy=" + (GameMidlet.useProxy ? "1" : "0")
                        + ""
                        + "&sex=" + (GameMidlet.isMale ? "0" : "1")
                        + "&mjs=" + GameConfig.mjsVersion
                        + "&appID=" + GameConfig.appCode;
            }
        }

        try {
            String response = sendAndRead(request);
            return response;
        } catch (Exception e) {
            closeStreams();
            e.printStackTrace();
            throw new IOException("连接失败!");
        }
    }
}
