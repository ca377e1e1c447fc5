/*
 * Buffers outgoing bytes and exchanges length-prefixed binary frames with a server over a socket
 * stream or over HTTP requests. Callers append bytes with enqueue, which wakes the shared static
 * ioThread, and flush copies them out under the lock and writes them. Incoming bytes collect in
 * recvBytes, and parsePacket removes complete frames from the front. Each frame is either copied
 * into waitBytes for a sendPacket that is blocked waiting for it, or handed to dispatchMessage,
 * which handles a few types itself and passes the rest to the listener. connect must run before
 * enqueue, because it allocates the buffers and sets connected.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

// 网络连接
// connType: 1=Socket, 3=HTTP
//   [发送]  enqueue() → sendBuffer[] 并唤醒 ioThread；flush() → write()
//   [接收]  receive() 读取到 recvBytes[]，按 [type(4)][len(4)][data...] 二进制帧解析，调用 dispatchMessage() 分发
//   [二进制帧] type 最高位置位时帧头为 12 字节，否则为 8 字节
//   状态指示器:
//     getIoState() → 返回 1 (发送中), 2 (接收中), 0 (空闲)

public class GameConnection
{
    /**
     * One TaskThread is shared by every instance: the first constructor starts it and each
     * instance adds itself as a task. Its monitor also guards the static activity counters.
     */
    public static TaskThread ioThread;

    /**
     * Totals across all instances: write adds the length of each successful write, and read adds
     * whatever its underlying read returned.
     */
    public static int bytesSent = 0;
    public static int bytesRead = 0;
    public static long startTime = 0;

    public static final short SOCKET = 1;
    public static final short HTTP = 3;

    /**
     * Starts at 2, which is neither SOCKET nor HTTP. open only ever switches it to HTTP, so the
     * socket branches of receive, pollRead, tick and checkTimeout need setConnType(SOCKET).
     */
    public short connType = 2;
    public DataHandler listener = null;
    public long lastSendTime = 0;
    /**
     * The first pendingLength bytes are queued by enqueue. flush copies them into sendCopy under
     * the lock, so enqueue can keep appending while the copy is written.
     */
    public byte[] sendBuffer = null;
    public byte[] sendCopy = null;
    public int pendingLength = 0;

    private ByteBuffer inBuffer;
    public ByteBuffer outBuffer;
    /**
     * Always the backing array of inBuffer (both are reassigned together). recvLength counts the
     * received bytes not yet consumed, kept at the array's start.
     */
    private byte[] recvBytes;
    private int recvLength;
    private boolean hasPending = false;
    private String errorMessage;
    private boolean awaitingReply = false;
    /**
     * Volatile so that the sleep loop in sendPacket sees the true written by parsePacket when the
     * awaited frame arrives.
     */
    private volatile boolean replyReceived = false;
    private int waitType = 0;
    /**
     * Backing array of outBuffer. A frame matching waitType is copied here, so the reply to
     * sendAndWait is read from outBuffer.
     */
    private byte[] waitBytes;
    /**
     * Set from the int at offset 8 of a type 557 frame. Reset to true by the game-over frame.
     */
    private boolean ready = true;
    private int exitReason = 0;
    public boolean keepReading = false;
    /**
     * Gates pollRead. For non-socket connections it is set after each write and cleared at each
     * poll, so every request gets one response read.
     */
    private boolean readEnabled = false;
    public HttpConnection httpConn = null;
    private String url = null;
    private String httpMethod = "POST";
    private int sessionId = 0;
    private boolean closed = false;
    /**
     * Set by disconnect(false) while bytes are still queued. flush then disconnects once it has
     * written them.
     */
    public boolean closePending = false;
    /**
     * Static, shared by all instances. read updates it and checkTimeout measures silence from it.
     * It stays 0 until the first read.
     */
    public static long lastReadTime = 0;
    public StreamConnection streamConn = null;
    public DataInputStream input = null;
    public DataOutputStream output = null;

    private boolean connected = false;

    /**
     * One-shot ping interval used by tick, cleared once it fires.
     */
    public long idleTimeout = 0;

    public GameConnection() {
        if (null == ioThread) {
            ioThread = new TaskThread();
            if (null != ioThread) ioThread.start();
        }
        if (null != ioThread) ioThread.addTask(this);
        pendingLength = 0;
        // startTime is taken only once, by the first instance ever constructed.
        if (0 == startTime) startTime = System.currentTimeMillis();
    }

    // ========== 连接 ==========

    public boolean connectAny() {
        String scheme = "socket://";
        RecordEntry[] servers = GameRoomCanvas.parseServerList(null, 0, false);
        for (int i = 0; i < servers.length; i++) {
            if (i == UiHelper.cursorIndex && connect(scheme + servers[i].title + ":" + servers[i].count)) return true;
            if (i == servers.length - 1) return false;
        }
        return false;
    }

    public boolean connect(String url) {
        // Buffers are allocated only on the first connect: 15360 bytes for in and out, 4096 for
        // the send arrays. Later connects reuse them, including any arrays that have since grown.
        if (null == inBuffer) {
            if (!allocBuffers(15360)) return false;
        }
        if (null == sendBuffer) {
            sendBuffer = new byte[4096];
            sendCopy = new byte[4096];
        }
        return open(url, "POST");
    }

    public boolean allocBuffers(int size) {
        inBuffer = new ByteBuffer(size);
        outBuffer = new ByteBuffer(size);
        if (null == inBuffer || null == outBuffer) return false;
        // The array references are cached here, and the reply state is cleared, so stale frames
        // from an earlier use are not matched.
        recvBytes = inBuffer.getData();
        waitBytes = outBuffer.getData();
        recvLength = 0;
        awaitingReply = false;
        hasPending = false;
        return true;
    }

    // ========== 读取/解析 ==========

    public boolean receive() {
        int n = 0, off = 0, len = 0;
        if (SOCKET == connType) {
            // For sockets, a frame already buffered is handled first without touching the stream.
            // True is returned while bytes remain, so pollRead with keepReading calls again.
            if (recvLength >= 8 && parsePacket()) return recvLength > 0;
            if (null == input) return false;
            int avail = 0;
            try { avail = input.available(); } catch (Exception e) {
                // A failure of available() is treated as a lost connection.
                disconnect(true);
                if (listener != null) listener.flush();
                return false;
            }
            if (avail <= 0) return false;
            off = recvLength;
            // Reads only what is available, capped at the free space. Example: recvLength 100,
            // capacity 15360, avail 20000 gives len 15260. A socket read therefore does not wait
            // for more data.
            len = (recvLength + avail <= recvBytes.length) ? avail : recvBytes.length - recvLength;
        } else {
            off = recvLength;
            // Non-socket reads offer all the remaining space. readHttp fills it from the single
            // response.
            len = recvBytes.length - off;
        }
        n = read(recvBytes, off, len);
        // On -1 the bytes already buffered are kept and nothing is parsed.
        if (-1 == n) return false;
        recvLength += n;
        while (recvLength >= 8 && parsePacket()) {
            /* loop */
        }
        return recvLength > 0;
    }

    private boolean parsePacket() {
        int n = 0, off = 0, len = 0;
        // Header: type int at offset 0, data length at 4. It is 12 bytes when the type's top bit
        // is set, otherwise 8. Example: type 0x80000001 with length 20 gives totalLen 32.
        if (recvLength < 8) return false;
        int nType = inBuffer.getInt(0);
        int hdrLen = (nType & 0x80000000) != 0 ? 12 : 8;
        int dataLen = inBuffer.getInt(4);
        int totalLen = hdrLen + dataLen;
        // 长度无效: 丢弃已接收数据
        if (dataLen < 0 || totalLen < hdrLen) {
            recvLength = 0;
            return false;
        }
        // 不完整
        if (recvLength < totalLen) {
            // Grows the input buffer to exactly the frame size so the rest of the frame can
            // arrive. If the allocation fails with OutOfMemoryError, the received bytes are
            // discarded instead.
            if (totalLen > recvBytes.length) {
                ByteBuffer newBuf = null;
                try {
                    newBuf = new ByteBuffer(totalLen);
                } catch (OutOfMemoryError e) {
                    newBuf = null;
                }
                if (null == newBuf) {
                    recvLength = 0;
                    return false;
                }
                System.arraycopy(inBuffer.getData(), 0, newBuf.getData(), 0, recvLength);
                inBuffer = newBuf;
                recvBytes = inBuffer.getData();
                newBuf = null;
            }
            // Incomplete frame: false makes the callers stop and wait for more bytes.
            return false;
        }
        // 匹配等待
        if (awaitingReply && 0 != waitType && nType == waitType) {
            if (totalLen > waitBytes.length) {
                ByteBuffer newBuf = new ByteBuffer(totalLen);
                if (null == newBuf) return false;
                outBuffer = newBuf;
                waitBytes = outBuffer.getData();
                newBuf = null;
            }
            System.arraycopy(recvBytes, 0, waitBytes, 0, totalLen);
            replyReceived = true;
            disableRead();
        } else {
            dispatchMessage();
        }
        // 移除
        recvLength -= totalLen;
        if (recvLength < 0) recvLength = 0;
        if (recvLength > 0) {
            System.arraycopy(recvBytes, totalLen, recvBytes, 0, recvLength);
        }
        return true;
    }

    // ========== 发送 (含等待回复) ==========

    public boolean sendPacket(ByteBuffer outPkt, int exitWaitType) {
        // exitWaitType -1 means queue and return. 0 means wait for the request's type with its top
        // bit set; any other value is the type to wait for. The wait polls every 100 ms, and after
        // 601 polls (60100 ms > 60000) it returns false. The bytes are only queued: ioThread must
        // flush them and something must keep calling pollRead for a reply to arrive.
        int n = 0, off = 0, len = 0;
        int nType = outPkt.getInt(0);
        int hdrLen = (nType & 0x80000000) != 0 ? 12 : 8;
        int dataLen = outPkt.getInt(4);
        int totalLen = hdrLen + dataLen;
        boolean needReply = exitWaitType != -1;
        if (needReply) {
            // nType & ~0 is nType itself, so this only sets the top bit. Example: 0x00000201 waits
            // for 0x80000201.
            if (0 == exitWaitType) exitWaitType = (int) (nType & ~0 | 0x80000000);
            // The wait state is set before the packet is queued, so a reply parsed right after
            // sending is still matched.
            awaitingReply = true;
            waitType = exitWaitType;
            replyReceived = false;
        }
        if (!enqueue(outPkt.getData(), 0, totalLen)) return false;
        if (!needReply) return true;
        int attempts = 0;
        while (!replyReceived) {
            try { Thread.sleep(100); attempts++; } catch (Exception e) {}
            if (attempts * 100 > 60000) break;
        }
        awaitingReply = false;
        replyReceived = false;
        waitType = 0;
        if (attempts * 100 > 60000) return false;
        return true;
    }

    // ========== 消息分派 ==========

    public boolean dispatchMessage() {
        int n = 0;
        // Works on the frame at the front of inBuffer, before parsePacket removes it.
        int msgType = inBuffer.getInt(0);
        boolean handled = true;
        switch (msgType) {
        case 557:
        {
            // Any nonzero int at offset 8 counts as ready.
            boolean readyFlag = 0 != inBuffer.getInt(8);
            ready = readyFlag;
            break;
        }
        case -1:
            handled = handleKicked();
            break;
        case -2147483111:
            handled = handleGameOver();
            break;
        case -2147483134:
            handled = handleLogout();
            break;
        default:
            if (listener != null) {
                try {
                    // Any other type goes to the listener. An exception there is logged with the
                    // type and the frame reports false.
                    handled = listener.onBuffer(msgType, inBuffer);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("nType=").append(msgType).toString());
                    e.printStackTrace();
                    handled = false;
                }
            } else handled = false;
        }
        return handled;
    }

    // ========== 内部消息处理 ==========

    private boolean handleKicked() {
        int n = 0;
        String reason = null;
        // The code is read at offset 8 and a 40-byte name at offset 12, trimmed. Each known code
        // maps to an exitReason (1, 2, 3, 4, 11); any other code gives 0 and is appended to the
        // message.
        int code = inBuffer.getInt(8);
        String sender = inBuffer.getText(12, 40).trim();
        switch (code) {
        case 1:
            exitReason = 1;
            errorMessage = new StringBuffer().append("［").append(sender).append("］").append("\n")
                .append("已强行退出游戏，游戏结束。").toString();
            break;
        case 2:
            exitReason = 2;
            errorMessage = "有人用您的名字进了游戏室，请保护好您的密码。\n您的连接已经被服务器断开。";
            break;
        case 4:
            exitReason = 3;
            byte[] bigBuf = new byte[20];
            inBuffer.getBytes(12, bigBuf, 20);
            errorMessage = new StringBuffer().append("［").append(sender)
                .append("］的游戏室已经与服务器失去联系，游戏无法继续进行。").toString();
            break;
        case 8:
            exitReason = 4;
            errorMessage = new StringBuffer().append("［").append(sender).append("］")
                .append("与游戏服务器失去联系，可能已经断线，游戏结束。").toString();
            break;
        case 16777215:
            exitReason = 11;
            errorMessage = "与服务器失去联系，可能连接被服务器中断。";
            break;
        default:
            exitReason = 0;
            errorMessage = new StringBuffer()
                .append("出现未知错误，游戏结束。\n错误号＝").append(code).toString();
        }
        if (listener != null) listener.onText(exitReason, errorMessage);
        return true;
    }

    private boolean handleLogout() {
        int n = 0;
        String reason = null;
        // Unlike handleKicked, the name here is not trimmed. The listener receives reason 5.
        String player = inBuffer.getText(12, 40);
        errorMessage = new StringBuffer().append("［").append(player).append("］").append("\n")
            .append("已经退出该游戏，游戏结束。").toString();
        if (listener != null) listener.onText(5, errorMessage);
        return true;
    }

    // 发送类型 514 的空数据包
    public void sendHandshake() {
        // 8-byte header only, data length 0. It is only queued, and dropped when not connected,
        // because enqueue then returns false.
        ByteBuffer handshake = new ByteBuffer(8);
        handshake.putInt(0, 514);
        handshake.putInt(4, 0);
        enqueue(handshake.getData(), 0, 8);
    }

    // 游戏结束通知: 取出结束文本并通知监听器
    private boolean handleGameOver() {
        int n = 0;
        String text = null;
        ready = true;
        int dataLen = inBuffer.getInt(4);
        // Text comes only when dataLen exceeds 16. It is decoded as UTF-16 from offset 16 for
        // dataLen - 16 bytes. Example: dataLen 40 gives 24 bytes, 12 characters. Otherwise a fixed
        // message is used.
        if (dataLen > 0xC + 4) {
            text = UiHelper.fromUtf16Bytes(inBuffer.getData(), 16,
                dataLen - 0xC - 4);
        } else{
            text = "本局游戏结束，请退出游戏！";
        }
        if (listener != null) listener.onText(10, text);
        return true;
    }

    // 发送 Ping (带当前时间)，不等待回应
    public void sendPing() {
        // Without an output stream only HTTP may proceed, since doWrite opens the HTTP connection
        // itself.
        if ((null == output) && HTTP != connType) return;
        ByteBuffer pingPacket = new ByteBuffer(16);
        pingPacket.putInt(0, 272);
        pingPacket.putInt(4, 8);
        // Type 272 has no top bit, so the header is 8 bytes and the clock's low 32 bits fill the
        // second data int.
        pingPacket.putInt(0xC, (int) System.currentTimeMillis());
        enqueue(pingPacket.getData(), 0, 16);
    }

    // 退出通知 [03000022]，发送后断开连接
    public void sendLeave() {
        ByteBuffer leavePacket = new ByteBuffer(8);
        leavePacket.putInt(0, 50331682);
        leavePacket.putInt(4, 0);
        // -1 only queues the frame. disconnect(false) then defers closing to flush while it is
        // still pending.
        sendPacket(leavePacket, -1);
        disconnect(false);
    }

    // 心跳
    public void tick() {
        long now = System.currentTimeMillis();
        // Only non-socket connections ping. Example: idleTimeout 10000 with 5000 ms since the last
        // send fails the first test but passes the 4000 ms rule, so a ping is sent anyway.
        if (SOCKET != connType) {
            if (idleTimeout > 0 && now - lastSendTime > idleTimeout) {
                idleTimeout = 0;
                sendPing();
            } else if (now - lastSendTime > 4000L) {
                sendPing();
            }
        }
        // The listener is given the clock on every tick, whatever the connection type.
        if (listener != null) listener.onTimeMillis(now);
    }

    // ========== 错误描述 ==========

    public static String describeError(int errCode) {
        int n = 0, len = 0;
        String msg = null;
        // The top bit marks a server-internal error and prefixes the message. The low 31 bits pick
        // the text. Example: 0x80000003 gives the prefix plus the network-failure text. Code 1
        // returns null even with the top bit set.
        boolean fatal = (0x80000000 & errCode) == 0x80000000;
        int err = 0x7fffffff & errCode;
        switch (err) {
        case 1: return null;
        case 2: msg = "没有足够内存。"; break;
        case 3: msg = "网络故障。"; break;
        case 17: msg = "无效用户名，请确认用户名拼写正确。"; break;
        case 18: msg = "无效口令，请确认口令拼写正确。"; break;
        case 19: msg = "试用过期或者客户端不被认可，请重新安装。请访问wap.example"; break;
        case 32: msg = "登录游戏服务器出错，请重试。"; break;
        case 33: msg = "进入游戏房间出错，请重试。"; break;
        case 34: msg = "服务器人数已满，请稍候再试。"; break;
        case 48: msg = "匹配游戏出错，请重试。"; break;
        default: msg = "游戏服务器错误，请重试。";
        }
        if (fatal) msg = "手机游戏服务器内部错误，".concat(msg);
        return msg;
    }

    // ========== 连接管理 ==========

    private boolean open(String url, String method) {
        boolean ok = false;
        try {
            // HTTP only records the URL and method; doWrite opens a fresh HttpConnection for each
            // request. Any other URL opens a stream connection immediately.
            if (url.indexOf("http://") >= 0 || HTTP == connType) {
                // HTTP 模式: 跳过 StreamConnection
                this.url = url;
                this.httpMethod = method;
                connType = HTTP;
            } else {
                // SOCKET: StreamConnection
                streamConn = (StreamConnection) Connector.open(url);
                input = new DataInputStream(((InputConnection) streamConn).openDataInputStream());
                output = new DataOutputStream(((OutputConnection) streamConn).openDataOutputStream());
            }
            ok = true;
        } catch (Exception e) { ok = false; }
        // connected reflects whether open succeeded, and enqueue and flush refuse to work without
        // it.
        readEnabled = SOCKET == connType;
        closed = false;
        connected = ok;
        return ok;
    }

    public boolean pollRead() {
        boolean got = false;
        if (closed || !readEnabled) return got;
        // Non-socket reads are cleared before reading, so one response is consumed per write.
        if (SOCKET != connType) readEnabled = false;
        if (HTTP != connType && null == input) return false;
        do { got = receive(); } while (got && keepReading);
        return got;
    }

    // 将发送缓冲中的数据写出
    public boolean flush() {
        boolean ok = false;
        if (closed || !connected) return false;
        if (pendingLength > 0) {
            int len;
            synchronized (this) {
                // The snapshot array grows to sendBuffer's size when needed. The write then runs
                // outside the lock, so enqueue is not held up by slow I/O.
                if (pendingLength > sendCopy.length) sendCopy = new byte[sendBuffer.length];
                len = pendingLength;
                System.arraycopy(sendBuffer, 0, sendCopy, 0, pendingLength);
                pendingLength = 0;
            }
            ok = write(sendCopy, 0, len);
            // Completes a disconnect that was deferred because bytes were pending.
            if (closePending) disconnect(true);
        }
        return ok;
    }

    public synchronized void enableRead() { readEnabled = true; }
    public synchronized void disableRead() { readEnabled = false; }

    public void close2() {
        // Marks the connection closed and drops queued bytes, but leaves the streams open.
        // disconnect also calls closeStreams.
        connected = false;
        readEnabled = false;
        closed = true;
        pendingLength = 0;
        if (null != ioThread) ioThread.removeTask(this);
    }

    // 发送缓冲 (两层: enqueue → pendingLength → flush)
    public boolean enqueue(byte[] src, int off, int len) {
        if (!connected) return false;
        synchronized (this) {
            // Grows when the data would fill the array, refusing once it is already over 64000
            // bytes. It grows by at least 4096 and at least len. Example: length 4096, pending
            // 4000, len 200 gives 8192.
            if (len + pendingLength >= sendBuffer.length) {
                if (sendBuffer.length > 64000) return false;
                int growBy = len > 4096 ? len : 4096;
                byte[] newBuf = new byte[sendBuffer.length + growBy];
                System.arraycopy(sendBuffer, 0, newBuf, 0, pendingLength);
                sendBuffer = newBuf;
            }
            System.arraycopy(src, off, sendBuffer, pendingLength, len);
            pendingLength += len;
        }
        // Wakes ioThread so that it can flush the new bytes.
        try { synchronized (ioThread) { ioThread.notify(); } } catch (Exception e) {}
        return true;
    }

    // ========== 底层 I/O ==========

    private static int activeWrites = 0;
    /**
     * Counts of writes and reads in progress across all instances, changed under the ioThread
     * monitor and reported by getIoState.
     */
    private static int activeReads = 0;

    public boolean write(byte[] src, int off, int len) {
        synchronized (ioThread) { activeWrites++; }
        boolean result = doWrite(src, off, len);
        synchronized (ioThread) { if (activeWrites > 0) activeWrites--; }
        return result;
    }

    private boolean doWrite(byte[] src, int off, int len) {
        boolean success = false;
        try {
            // Each HTTP request opens a new connection and carries the Session-ID from the
            // previous response. The output is not flushed here; the request completes when
            // readHttp opens the input stream.
            if (HTTP == connType && null == httpConn) {
                httpConn = (HttpConnection) Connector.open(url);
                if (null == httpConn) return false;
                httpConn.setRequestMethod(httpMethod);
                httpConn.setRequestProperty("Session-ID", String.valueOf(sessionId));
                httpConn.setRequestProperty("Connection", "Close");
                output = ((OutputConnection) httpConn).openDataOutputStream();
            }
            output.write(src, off, len);
            if (HTTP != connType) output.flush();
            bytesSent += len;
            success = true;
        } catch (IOException e) {
            // On a write failure the connection is dropped, the write counter is zeroed and the
            // listener is told through flush.
            disconnect(true);
            synchronized (ioThread) { activeWrites = 0; }
            if (listener != null) listener.flush();
            return false;
        }
        // Lets the next pollRead fetch the response to this request.
        if (SOCKET != connType) readEnabled = true;
        lastSendTime = System.currentTimeMillis();
        return success;
    }

    public int read(byte[] dst, int off, int len) {
        int result = 0;
        // Set before reading, so checkTimeout measures from the last attempt rather than the last
        // data.
        lastReadTime = System.currentTimeMillis();
        synchronized (ioThread) { activeReads++; }
        if (SOCKET == connType) {
            result = readRaw(dst, off, len);
        } else if (HTTP == connType) {
            System.out.println("httpRead 1..." );
            result = readHttp(dst, off, len);
            System.out.println("httpRead 2..." );
        } else {
            result = readRaw(dst, off, len);
        }
        synchronized (ioThread) { if (activeReads > 0) activeReads--; }
        bytesRead += result;
        return result;
    }

    // 从输入流读取最多 len 字节，出错返回 -1
    private int readRaw(byte[] dst, int off, int len) {
        if (null == input) return -1;
        int total = 0;
        try {
            total = input.read(dst, off, len);
        } catch (Exception e) { total = -1; }
        return total;
    }

    public int readHttp(byte[] dst, int off, int len) {
        int n = 0, byteCount = 0, nextByte = 0, bytesRead = 0;
        int total = 0;
        int contentLen;
        try {
            System.out.println("httpRead start..." );
            // Opening the input stream completes the request. Content length and the Session-ID
            // for the next request are then taken from the response.
            if (null == input) input = ((InputConnection) httpConn).openDataInputStream();
            System.out.println("httpRead start 1..." );
            contentLen = (int) ((ContentConnection) httpConn).getLength();
            sessionId = httpConn.getHeaderFieldInt("Session-ID", 0);
            // An empty body closes the request and reads nothing.
            if (0 == contentLen) { closeStreams(); return 0; }
            // An unknown length (getLength returns -1) is read byte by byte until end of stream or
            // until len bytes. A known length reads at most len bytes.
            if (contentLen <= 0) {
                total = 0;
                nextByte = input.read();
                while (-1 != nextByte) {
                    dst[off + total++] = (byte) nextByte;
                    if (total >= len) break;
                    nextByte = input.read();
                }
            } else {
                byteCount = contentLen > len ? len : contentLen;
                total = 0;
                while (total < byteCount) {
                    bytesRead = input.read(dst, off + total, byteCount - total);
                    if (-1 == bytesRead) break;
                    total += bytesRead;
                }
                contentLen -= total;
            }
        } catch (Exception e) {
            disconnect(true);
            synchronized (ioThread) { activeReads = 0; }
            if (listener != null) listener.flush();
            total = -1;
        }
        // After each successful read the streams and connection close, so the next write opens a
        // new request.
        if (-1 != total) closeStreams();
        System.out.println("httpRead end..." );
        return total;
    }

    // ========== 断开 ==========

    public void disconnect(boolean immediate) {
        // A non-immediate disconnect waits while bytes are queued. flush finishes it through
        // closePending.
        if (pendingLength > 0 && !immediate) { closePending = true; return; }
        close2();
        closeStreams();
    }

    private void closeStreams() {
        try {
            if (input != null) { input.close(); input = null; }
            if (output != null) { output.close(); output = null; }
            if (httpConn != null) { httpConn.close(); httpConn = null; }
            if (streamConn != null) { streamConn.close(); streamConn = null; }
        } catch (Exception e) {}
    }

    public void setListener(DataHandler l) { listener = l; }
    public void register(DataHandler l) { setListener(l); }
    public boolean send(ByteBuffer msg, int replyType) { return sendPacket(msg, replyType); }
    // 等待回复 (最多 60 秒)，回复在 outBuffer 中
    public boolean sendAndWait(ByteBuffer msg, int replyType) { return sendPacket(msg, replyType); }
    public void setActive(boolean active) { connected = active; }
    public void restart() { sendHandshake(); }
    public boolean hasPending() { return pendingLength > 0; }
    /**
     * Non-socket types start with reading disabled until the first write.
     */
    public void setConnType(short type) { connType = type; if (type != SOCKET) readEnabled = false; }

    // 返回 I/O 状态: 1 发送中, 2 接收中, 0 空闲
    public static int getIoState() {
        // A write in progress is reported ahead of a read.
        if (activeWrites > 0) return 1;
        if (activeReads > 0) return 2;
        return 0;
    }

    // 读超时检查: 超时后通知监听器
    public void checkTimeout() {
        long now = System.currentTimeMillis();
        long timeout = 0;
        // Sockets check only while UiHelper.tertiaryKeys contains 1002, with a 120000 ms limit;
        // other types use 60000 ms. Resetting lastReadTime limits reports to one per period. A 0
        // lastReadTime (no read yet) never reports.
        if (connType == SOCKET) {
            if (!UiHelper.containsShort((short) 1002, UiHelper.tertiaryKeys)) return;
            timeout = 120000L;
        } else {
            timeout = 60000L;
        }
        if (!closePending && timeout > 0 && lastReadTime > 0 && now - lastReadTime > timeout && listener != null) {
            listener.onValueLong(0, now - lastReadTime);
            lastReadTime = now;
        }
    }

    public void setIdleTimeout(long ms) { this.idleTimeout = ms; }
}
