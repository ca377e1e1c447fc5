/*
 * Manages one client link to a game server over a raw socket or HTTP. It frames outgoing packets
 * into a pending byte queue and splits incoming bytes into length-prefixed packets. queueWrite
 * appends bytes and notifies the shared connectionThread monitor; flushSendBuffer snapshots the
 * queue under the object lock and writes it through writeData and doWrite, while pumpReceive
 * drives receive and parsePacket. sendPacket can block for about 60 seconds polling replyReceived,
 * which parsePacket sets when the awaited packet type arrives; other packets go through
 * dispatchPacket to built-in handlers or the PacketListener. The static counters and the single
 * connectionThread are shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class GameConnection {
	/**
	 * Accumulates incoming bytes. recvData aliases its array and recvCount counts the valid bytes
	 * at its start, so both must be updated whenever the buffer is replaced.
	 */
	private DataBuffer		recvBuffer;
	/**
	 * Holds a copy of the awaited reply packet; replyData aliases its array.
	 */
	public DataBuffer		ackBuffer;
	private byte[] 			recvData;
	private int 			recvCount;
	private String 			errorMessage;

	/**
	 * Reply handshake between sendPacket, on the waiting thread, and parsePacket on the receiving
	 * side: pendingReplyType is the awaited packet type, and replyReceived turns true once that
	 * packet is copied into replyData.
	 */
	private boolean			expectingReply 	= false;
	private boolean 		replyReceived 	= false;
	private int 			pendingReplyType= 0;
	private byte[] 			replyData;

	/**
	 * Set from type-557 packets in dispatchPacket and reset to true by handleGameOver.
	 */
	public boolean 			serverReady		= true;
	private int 			exitReason 		= 0;

	/**
	 * Created by the first constructed instance and shared afterwards; its monitor also guards the
	 * static activity counters.
	 */
	public static UpdateThread 	connectionThread = null;
	public static int 			bytesSent;
	public static int 			bytesRead;
	public static long 			startTime;

	/**
	 * When true, pumpReceive keeps calling receive for as long as it reports buffered data.
	 */
	public boolean 			keepReading			= false;
	public HttpConnection 	httpConnection		= null;
	public boolean 			closePending		= false;
	public static long 		lastReadTime 		= 0;
	public StreamConnection streamConnection 	= null;
	public DataInputStream 	inputStream 		= null;
	public DataOutputStream outputStream		= null;
	/**
	 * Mode 1 is a socket with reads always on, and mode 3 is request/response HTTP. Any other
	 * value uses the socket but reads only after a successful write.
	 */
	public short 			transportMode		= 2;
	public PacketListener 	listener			= null;
	public long 			lastSendTime		= 0;
	/**
	 * Outgoing queue filled by queueWrite. pendingCopy is the snapshot that gets written outside
	 * the lock, so producers can keep appending during a slow write.
	 */
	public byte[] 			pendingBytes		= null;
	public byte[] 			pendingCopy			= null;
	public int 				pendingLength		= 0;
	/**
	 * One-shot keep-alive interval; checkTimeouts clears it to 0 after using it once.
	 */
	public long 			keepAliveInterval 	= 0;
	private boolean 		readEnabled 		= false;
	private boolean 		closed 				= false;
	private String 			httpUrl 			= null;
	private String 			httpMethod 			= "POST";
	private int 			sessionId 			= 0;
	private boolean 		connected 			= false;
	private static int 		activeWriteCount;
	private static int 		activeReadCount;

	/**
	 * Registers this instance with the shared thread, starting that thread on first use, and
	 * records the process-wide startTime only once.
	 */
	public GameConnection() {

		if (null == connectionThread) {
			connectionThread = new UpdateThread();
			if (connectionThread != null) {
				connectionThread.start();
			}
		}
		if (connectionThread != null) {
			connectionThread.addItem(this);
		}

		this.pendingLength = 0;
		if (0 == startTime) {
			startTime = System.currentTimeMillis();
		}
	}

	public final boolean connectToServerList() {
		String prefix = "socket://";
		Payload[] servers = GameRoomCanvas.parseServerList(null, 0, false);
		int i = 0;
		while (i < servers.length) {
			if (i != UiUtils.stepIndex || !connectTo(prefix + servers[i].text + ":" + servers[i].count)) {
				if (i != servers.length - 1) {
					i++;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Allocates the receive and reply buffers and the 4096-byte send arrays only on first use, so
	 * a reconnect reuses the existing ones. The connection is always opened with method POST.
	 */
	public final boolean connectTo(String url) {
		if (null == this.recvBuffer && !initBuffers(1 == this.transportMode ? 15360 : 15360)) {
			return false;
		}
		if (null == this.pendingBytes) {
			this.pendingBytes = new byte[4096];
			this.pendingCopy = new byte[4096];
		}
		return openConnection(url, "POST");
	}

	/**
	 * Resets the receive count and the reply-wait flag. Both buffers start with the same capacity
	 * and are grown later in parsePacket if a packet exceeds them.
	 */
	public final boolean initBuffers(int size) {
		this.recvBuffer = new DataBuffer(size);
		this.ackBuffer = new DataBuffer(size);
		if (null != this.recvBuffer && null != this.ackBuffer) {
			this.recvData = this.recvBuffer.bytes;
			this.replyData = this.ackBuffer.bytes;
			this.recvCount = 0;
			this.expectingReply = false;
			return true;
		}
		return false;
	}

	/**
	 * Returns true while unparsed bytes remain buffered, and false on no data, a failed read or an
	 * empty buffer. In mode 1 it first tries to consume a whole packet already buffered, and
	 * otherwise reads only what available() reports, so it does not block. Other modes ask for all
	 * remaining buffer space in one read.
	 */
	public final boolean receive() {
		int pad = 0;
		int pad1 = 0;
		int pad2 = 0;
		int readLen;
		if (1 == this.transportMode) {
			if (this.recvCount >= 8 && parsePacket()) {
				if (this.recvCount > 0) {
					return true;
				}
				return false;
			} else if (null == this.inputStream) {
				return false;
			} else {
				int available;
				try {
					available = this.inputStream.available();
				} catch (Exception e) {
					return false;
				}
				if (available <= 0) {
					return false;
				}
				// Clamps the read to the free space. For example, a 15360-byte buffer holding
				// 15000 bytes with 1000 available reads only 360.
				if (this.recvCount + available <= this.recvData.length) {
					readLen = available;
				} else {
					readLen = this.recvData.length - this.recvCount;
				}
			}
		} else {
			readLen = this.recvData.length - this.recvCount;
		}
		int got = readData(this.recvData, this.recvCount, readLen);
		// A result of -1 (end of stream or a failed read) leaves recvCount unchanged.
		if (-1 == got) {
			return false;
		}
		this.recvCount += got;
		// Parses as many whole packets as the buffer holds; parsePacket returns false once the
		// next packet is incomplete.
		while (this.recvCount >= 8 && parsePacket()) {
		}
		if (this.recvCount > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the type int at offset 0 and the body length int at offset 4; the total size is the
	 * length plus the header. Returns true only when a full packet has been consumed and shifted
	 * out of the buffer.
	 */
	private final boolean parsePacket() {
		int pad = 0;
		int pad1 = 0;
		int pad2 = 0;
		if (this.recvCount < 8) {
			return false;
		}
		int type = this.recvBuffer.readInt(0);
		// packets whose type has the high bit set carry a 12-byte header, others an 8-byte one
		int header = (type & Integer.MIN_VALUE) != 0 ? 12 : 8;
		int length = this.recvBuffer.readInt(4);
		// Negative lengths, and lengths whose total would overflow int, discard all buffered
		// bytes.
		if (length < 0 || length > Integer.MAX_VALUE - header) {
			this.recvCount = 0;
			return false;
		}
		int total = length + header;
		// For an incomplete packet, the buffer grows to exactly the packet size when the packet
		// cannot fit, the partial bytes are copied over, and the method waits for more data. If
		// the allocation fails, the old buffer is kept and all buffered bytes are dropped.
		if (this.recvCount < total) {
			if (total > this.recvData.length) {
				DataBuffer oldBuf = this.recvBuffer;
				try {
					this.recvBuffer = new DataBuffer(total);
				} catch (OutOfMemoryError e) {
					this.recvBuffer = null;
				}
				if (null == this.recvBuffer) {
					this.recvBuffer = oldBuf;
					this.recvCount = 0;
					return false;
				}
				this.recvData = this.recvBuffer.bytes;
				System.arraycopy(oldBuf.bytes, 0, this.recvData, 0, this.recvCount);
			}
			return false;
		}
		// The awaited reply goes to replyData instead of the listener. Reads are then turned off,
		// and sendPacket's poll loop sees replyReceived.
		if (this.expectingReply && this.pendingReplyType != 0 && type == this.pendingReplyType) {
			if (total > this.replyData.length) {
				DataBuffer oldAck = this.ackBuffer;
				try {
					this.ackBuffer = new DataBuffer(total);
				} catch (OutOfMemoryError e) {
					this.ackBuffer = null;
				}
				if (null == this.ackBuffer) {
					this.ackBuffer = oldAck;
					// If the allocation fails, the packet stays buffered and is retried on the
					// next parse.
					return false;
				}
				this.replyData = this.ackBuffer.bytes;
			}
			System.arraycopy(this.recvData, 0, this.replyData, 0, total);
			this.replyReceived = true;
			disableRead();
		} else {
			dispatchPacket();
		}
		// Shifts the leftover bytes to the front. For example, 30 buffered bytes with a 20-byte
		// packet leave 10 bytes, moved from offset 20 to offset 0.
		this.recvCount -= total;
		if (this.recvCount < 0) {
			this.recvCount = 0;
		}
		if (this.recvCount > 0) {
			System.arraycopy(this.recvData, total, this.recvData, 0, this.recvCount);
		}
		return true;
	}

	/**
	 * Queues one framed packet sized from its own header: type 514 with length 0 gives 8 bytes,
	 * while a high-bit type with length 4 gives 16. A replyType of -1 returns right after queuing.
	 * Otherwise the caller's thread sleeps in 100 ms steps until parsePacket marks the reply
	 * received, giving up after 601 completed sleeps (more than 60000 ms).
	 */
	public final boolean sendPacket(DataBuffer packet, int replyType) {
		int pad = 0;
		int pad1 = 0;
		int pad2 = 0;
		int pad3 = 0;
		int type = packet.readInt(0);
		int size = ((type & Integer.MIN_VALUE) != 0 ? 12 : 8) + packet.readInt(4);
		int waitFlag;
		// -1 means no reply is awaited; 0 means the reply type is the request type with the high bit set
		if ((waitFlag = replyType != -1 ? 1 : 0) != 0) {
			if (0 == replyType) {
				replyType = type | Integer.MIN_VALUE;
			}
			this.expectingReply = true;
			this.pendingReplyType = replyType;
			this.replyReceived = false;
		}
		// If queuing fails, the reply expectation is cleared so that a later packet of that type
		// is dispatched normally.
		if (!queueWrite(packet.bytes, 0, size)) {
			if (waitFlag != 0) {
				this.expectingReply = false;
				this.pendingReplyType = 0;
			}
			return false;
		}
		if (waitFlag == 0) {
			return true;
		}
		int waited = 0;
		while (!this.replyReceived) {
			try {
				Thread.sleep(100);
				waited++;
			} catch (Exception e) {
			}
			if (waited * 100 > 60000) {
				break;
			}
		}
		// The reply state is cleared on both outcomes; the reply bytes stay in ackBuffer for the
		// caller.
		this.expectingReply = false;
		this.replyReceived = false;
		this.pendingReplyType = 0;
		if (waited * 100 > 60000) {
			return false;
		}
		return true;
	}

	/**
	 * Routes by the type word. Three types go to built-in notice handlers, and type 557 sets
	 * serverReady from the int at offset 8. Any other type goes to the listener, whose exceptions
	 * are logged and reported as false.
	 */
	public final boolean dispatchPacket() {
		int pad = 0;
		int msgType;
		switch ((msgType = this.recvBuffer.readInt(0))) {
			case -2147483134:
				handleQuitNotice();
				return true;
			case -2147483111:
				return handleGameOver();
			case -1:
				handleExitNotice();
				return true;
			case 557:
				this.serverReady = this.recvBuffer.readInt(8) != 0;
				return true;
			default:
				if (this.listener != null) {
					try {
						return this.listener.onPacket(msgType, this.recvBuffer);
					} catch (Exception e) {
						System.out.println("nType=" + msgType);
						e.printStackTrace();
						return false;
					}
				}
				return false;
		}
	}

	/**
	 * Maps the code at offset 8 to an exitReason and a message built around the trimmed 40-byte
	 * name at offset 12, then passes both to the listener. For example, code 4 gives reason 3 and
	 * code 16777215 gives 11; unknown codes give reason 0 and put the code into the text.
	 */
	private final boolean handleExitNotice() {
		int pad = 0;
		CharSequence charSequence = null;
		int code = this.recvBuffer.readInt(8);
		String name = this.recvBuffer.readString(12, 40).trim();
		switch (code) {
			case 1:
				this.exitReason = 1;
				this.errorMessage = "\uff3b" + name + "\uff3d" + "\n" + "\u5df2\u5f3a\u884c\u9000\u51fa\u6e38\u620f\uff0c\u6e38\u620f\u7ed3\u675f\u3002";
				break;
			case 2:
				this.exitReason = 2;
				this.errorMessage = "\u6709\u4eba\u7528\u60a8\u7684\u540d\u5b57\u8fdb\u4e86\u6e38\u620f\u5ba4\uff0c\u8bf7\u4fdd\u62a4\u597d\u60a8\u7684\u5bc6\u7801\u3002\n\u60a8\u7684\u8fde\u63a5\u5df2\u7ecf\u88ab\u670d\u52a1\u5668\u65ad\u5f00\u3002";
				break;
			case 4:
				this.exitReason = 3;
				byte[] bytes = new byte[20];
				this.recvBuffer.readBytes(12, bytes, 20);
				this.errorMessage = "\uff3b" + name + "\uff3d\u7684\u6e38\u620f\u5ba4\u5df2\u7ecf\u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8054\u7cfb\uff0c\u6e38\u620f\u65e0\u6cd5\u7ee7\u7eed\u8fdb\u884c\u3002";
				break;
			case 8:
				this.exitReason = 4;
				this.errorMessage =
						"\uff3b" + name + "\uff3d" + "\u4e0e\u6e38\u620f\u670d\u52a1\u5668\u5931\u53bb\u8054\u7cfb\uff0c\u53ef\u80fd\u5df2\u7ecf\u65ad\u7ebf\uff0c\u6e38\u620f\u7ed3\u675f\u3002";
				break;
			case 16777215:
				this.exitReason = 11;
				this.errorMessage = "\u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8054\u7cfb\uff0c\u53ef\u80fd\u8fde\u63a5\u88ab\u670d\u52a1\u5668\u4e2d\u65ad\u3002";
				break;
			default:
				this.exitReason = 0;
				this.errorMessage = "\u51fa\u73b0\u672a\u77e5\u9519\u8bef\uff0c\u6e38\u620f\u7ed3\u675f\u3002\n\u9519\u8bef\u53f7\uff1d" + code;
				break;
		}
		if (this.listener != null) {
			this.listener.onNotice(this.exitReason, this.errorMessage);
		}
		return true;
	}

	/**
	 * Reports notice kind 5 with a message that embeds the untrimmed name at offset 12.
	 */
	private final boolean handleQuitNotice() {
		CharSequence charSequence = null;
		String name = this.recvBuffer.readString(12, 40);
		this.errorMessage = "\uff3b" + name + "\uff3d" + "\n" + "\u5df2\u7ecf\u9000\u51fa\u8be5\u6e38\u620f\uff0c\u6e38\u620f\u7ed3\u675f\u3002";
		if (this.listener != null) {
			this.listener.onNotice(5, this.errorMessage);
		}
		return true;
	}

	/**
	 * Queues an 8-byte, header-only packet of type 514 without waiting. Nothing is queued while
	 * the connection is not marked connected, because queueWrite refuses the data.
	 */
	public final void sendPing() {
		DataBuffer packet = new DataBuffer(8);
		packet.writeInt(0, 514);
		packet.writeInt(4, 0);
		queueWrite(packet.bytes, 0, 8);
	}

	/**
	 * A body length above 4 means text follows: UTF-16 bytes start at offset 16 and run for length
	 * minus 4 bytes, so length 24 gives 20 bytes. Otherwise a built-in message is used. The text
	 * is reported as notice kind 10.
	 */
	private final boolean handleGameOver() {
		this.serverReady = true;
		int len = this.recvBuffer.readInt(4);
		String text;
		if (len > 4) {
			text = UiUtils.fromUtf16Bytes(this.recvBuffer.bytes, 16, len - 4);
		} else {
			text = "\u672c\u5c40\u6e38\u620f\u7ed3\u675f\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\uff01";
		}
		if (this.listener != null) {
			this.listener.onNotice(10, text);
		}
		return true;
	}

	/**
	 * Queues a 16-byte packet of type 272 with body length 8 and the low 32 bits of the current
	 * time at offset 12. It is skipped when there is no output stream, except in HTTP mode, where
	 * the stream is opened at write time.
	 */
	public final void sendKeepAlive() {
		if (null == this.outputStream && this.transportMode != 3) {
			return;
		}
		DataBuffer packet = new DataBuffer(16);
		packet.writeInt(0, 272);
		packet.writeInt(4, 8);
		packet.writeInt(12, (int) System.currentTimeMillis());
		queueWrite(packet.bytes, 0, 16);
	}

	/**
	 * Queues the logout packet without waiting, then requests a non-forced close. That close is
	 * deferred while queued bytes remain and completes after the next flush.
	 */
	public final void flushLogout() {
		DataBuffer packet = new DataBuffer(8);
		packet.writeInt(0, 50331682);
		packet.writeInt(4, 0);
		sendPacket(packet, -1);
		closeConnection(false);
	}

	/**
	 * Outside mode 1, a keep-alive is sent when the one-shot keepAliveInterval has elapsed since
	 * the last write (the interval is then reset to 0), or when more than 4000 ms have passed. The
	 * listener then gets a tick with the same timestamp.
	 */
	public final void checkTimeouts() {
		long now = System.currentTimeMillis();
		if (this.transportMode != 1) {
			if (this.keepAliveInterval > 0 && now - this.lastSendTime > this.keepAliveInterval) {
				this.keepAliveInterval = 0;
				sendKeepAlive();
			} else if (now - this.lastSendTime > 4000) {
				sendKeepAlive();
			}
		}
		if (this.listener != null) {
			this.listener.onTick(now);
		}
	}

	/**
	 * The high bit selects an extra prefix on the message, and the remaining bits are the code,
	 * where code 1 returns null. For example, 0x80000003 gives the prefixed message for code 3;
	 * unlisted codes get a generic message.
	 */
	public static final String getErrorMessage(int code) {
		CharSequence charSequence = null;
		int isInternal = (Integer.MIN_VALUE & code) == Integer.MIN_VALUE ? 1 : 0;
		int errCode;
		if ((errCode = Integer.MAX_VALUE & code) == 1) {
			return null;
		}
		String msg;
		switch (errCode) {
			case 2:
				msg = "\u6ca1\u6709\u8db3\u591f\u5185\u5b58\u3002";
				break;
			case 3:
				msg = "\u7f51\u7edc\u6545\u969c\u3002";
				break;
			case 17:
				msg = "\u65e0\u6548\u7528\u6237\u540d\uff0c\u8bf7\u786e\u8ba4\u7528\u6237\u540d\u62fc\u5199\u6b63\u786e\u3002";
				break;
			case 18:
				msg = "\u65e0\u6548\u53e3\u4ee4\uff0c\u8bf7\u786e\u8ba4\u53e3\u4ee4\u62fc\u5199\u6b63\u786e\u3002";
				break;
			case 19:
				msg = "\u8bd5\u7528\u8fc7\u671f\u6216\u8005\u5ba2\u6237\u7aef\u4e0d\u88ab\u8ba4\u53ef\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u3002\u8bf7\u8bbf\u95eewap.portal.example";
				break;
			case 32:
				msg = "\u767b\u5f55\u6e38\u620f\u670d\u52a1\u5668\u51fa\u9519\uff0c\u8bf7\u91cd\u8bd5\u3002";
				break;
			case 33:
				msg = "\u8fdb\u5165\u6e38\u620f\u623f\u95f4\u51fa\u9519\uff0c\u8bf7\u91cd\u8bd5\u3002";
				break;
			case 34:
				msg = "\u670d\u52a1\u5668\u4eba\u6570\u5df2\u6ee1\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002";
				break;
			case 48:
				msg = "\u5339\u914d\u6e38\u620f\u51fa\u9519\uff0c\u8bf7\u91cd\u8bd5\u3002";
				break;
			default:
				msg = "\u6e38\u620f\u670d\u52a1\u5668\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5\u3002";
				break;
		}
		if (isInternal != 0) {
			return "\u624b\u673a\u6e38\u620f\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef\uff0c" + msg;
		}
		return msg;
	}

	/**
	 * Leaving mode 1 turns reads off until the next successful write re-enables them.
	 */
	public final void setTransportMode(short mode) {
		this.transportMode = mode;
		if (mode != 1) {
			this.readEnabled = false;
		}
	}

	private final boolean openConnection(String url, String method) {
		boolean ok;
		try {
			if (url.indexOf("http://") < 0 && 3 != this.transportMode) {
				this.streamConnection = (StreamConnection) Connector.open(url);
				this.inputStream = new DataInputStream(((InputConnection) this.streamConnection).openDataInputStream());
				this.outputStream =
						new DataOutputStream(((OutputConnection) this.streamConnection).openDataOutputStream());
			} else {
				// HTTP mode: the connection is opened lazily on the first write
				this.httpUrl = url;
				this.httpMethod = method;
				this.transportMode = 3;
			}
			ok = true;
		} catch (Exception e) {
			ok = false;
			closeStreams();
		}
		// Reads start enabled only in mode 1; other modes wait for the first write.
		this.readEnabled = 1 == this.transportMode;
		this.closed = false;
		this.connected = ok;
		return ok;
	}

	/**
	 * In modes other than 1, reads are one-shot: the flag is cleared before reading, so one write
	 * allows one read. Socket modes need an input stream, while HTTP mode opens its stream inside
	 * readHttpResponse.
	 */
	public final boolean pumpReceive() {
		boolean result = false;
		if (!this.closed && this.readEnabled) {
			if (this.transportMode != 1) {
				this.readEnabled = false;
			}
			if (this.transportMode != 3 && null == this.inputStream) {
				return false;
			}
			while ((result = receive()) && this.keepReading) {
			}
		}
		return result;
	}

	/**
	 * Copies the queue under the lock and resets it, then writes the copy without holding the lock
	 * so queueWrite can keep appending. A close requested while data was queued is carried out
	 * after this write.
	 */
	public final boolean flushSendBuffer() {
		boolean result = false;
		int pad = 0;
		if (!this.closed && this.connected) {
			if (this.pendingLength > 0) {
				int length;
				synchronized (this) {
					// The copy array grows to the queue's capacity once the queue has outgrown it.
					if (this.pendingLength > this.pendingCopy.length) {
						this.pendingCopy = new byte[this.pendingBytes.length];
					}
					length = this.pendingLength;
					System.arraycopy(this.pendingBytes, 0, this.pendingCopy, 0, this.pendingLength);
					this.pendingLength = 0;
				}
				result = writeData(this.pendingCopy, 0, length);
				if (this.closePending) {
					closeConnection(true);
				}
			}
			return result;
		}
		return false;
	}

	public final synchronized void enableRead() {
		this.readEnabled = true;
	}

	public final synchronized void disableRead() {
		this.readEnabled = false;
	}

	/**
	 * Marks the connection closed and drops queued bytes without closing the streams, then
	 * unregisters from the shared thread.
	 */
	public final void disconnect() {
		this.connected = false;
		this.readEnabled = false;
		this.closed = true;
		this.pendingLength = 0;
		if (connectionThread != null) {
			connectionThread.removeItem(this);
		}
	}

	/**
	 * Appends under the object lock, growing the queue by the larger of len and 4096 when the new
	 * bytes would fill it. For example, a 4096-byte queue holding 4000 bytes plus 200 new bytes
	 * grows to 8192. Once capacity exceeds 64000, no further growth happens and the data is
	 * refused. connected is only set by openConnection, which is reached through connectTo after
	 * the queue is allocated.
	 */
	public final boolean queueWrite(byte[] data, int offset, int len) {
		if (!this.connected) {
			return false;
		}
		synchronized (this) {
			if (len + this.pendingLength >= this.pendingBytes.length) {
				if (this.pendingBytes.length > 64000) {
					int unused = 0;
					return false;
				}
				int grow = len > 4096 ? len : 4096;
				byte[] grown = new byte[this.pendingBytes.length + grow];
				System.arraycopy(this.pendingBytes, 0, grown, 0, this.pendingLength);
				this.pendingBytes = grown;
			}
			System.arraycopy(data, offset, this.pendingBytes, this.pendingLength, len);
			this.pendingLength += len;
		}
		try {
			synchronized (connectionThread) {
				connectionThread.notify();
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Tracks in-flight writes in the shared counter read by getActivityState. The decrement is
	 * guarded because doWrite resets the counter to 0 when a write fails.
	 */
	public final boolean writeData(byte[] data, int offset, int len) {
		synchronized (connectionThread) {
			activeWriteCount++;
		}
		boolean ok = doWrite(data, offset, len);
		synchronized (connectionThread) {
			if (activeWriteCount > 0) {
				activeWriteCount--;
			}
		}
		return ok;
	}

	/**
	 * In HTTP mode the first write opens the request using the stored method, the Session-ID from
	 * the last response and Connection: Close; HTTP output is not flushed here. On IOException the
	 * connection is force-closed, the shared write counter is zeroed and the listener is told. A
	 * successful write re-arms one read outside mode 1 and stamps lastSendTime for keep-alive
	 * timing.
	 */
	private final boolean doWrite(byte[] data, int offset, int len) {
		try {
			if (3 == this.transportMode && null == this.httpConnection) {
				this.httpConnection = (HttpConnection) Connector.open(this.httpUrl);
				if (null == this.httpConnection) {
					return false;
				}
				this.httpConnection.setRequestMethod(this.httpMethod);
				this.httpConnection.setRequestProperty("Session-ID", String.valueOf(this.sessionId));
				this.httpConnection.setRequestProperty("Connection", "Close");
				this.outputStream = ((OutputConnection) this.httpConnection).openDataOutputStream();
			}
			this.outputStream.write(data, offset, len);
			if (this.transportMode != 3) {
				this.outputStream.flush();
			}
			bytesSent += len;
			int pad = 0;
		} catch (IOException e) {
			closeConnection(true);
			synchronized (connectionThread) {
				activeWriteCount = 0;
			}
			if (this.listener != null) {
				this.listener.onNetworkError();
			}
			return false;
		}
		if (this.transportMode != 1) {
			this.readEnabled = true;
		}
		this.lastSendTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Stamps the shared lastReadTime, which checkIdleTimeout measures from, before reading, and
	 * keeps the in-flight read counter. Mode 3 reads an HTTP response body; all other modes read
	 * the socket stream.
	 */
	public final int readData(byte[] data, int offset, int len) {
		int pad = 0;
		lastReadTime = System.currentTimeMillis();
		synchronized (connectionThread) {
			activeReadCount++;
		}
		int count;
		if (1 == this.transportMode) {
			count = readRaw(data, offset, len);
		} else if (3 == this.transportMode) {
			System.out.println("httpRead 1...");
			count = readHttpResponse(data, offset, len);
			System.out.println("httpRead 2...");
		} else {
			count = readRaw(data, offset, len);
		}
		synchronized (connectionThread) {
			if (activeReadCount > 0) {
				activeReadCount--;
			}
		}
		bytesRead += count;
		return count;
	}

	/**
	 * Returns the stream's count, or -1 when there is no stream or the read throws.
	 */
	private final int readRaw(byte[] data, int offset, int len) {
		if (null == this.inputStream) {
			return -1;
		}
		int read;
		try {
			read = this.inputStream.read(data, offset, len);
		} catch (Exception e) {
			read = -1;
		}
		return read;
	}

	/**
	 * Reads one response body and stores the Session-ID header (0 if absent) for the next request.
	 * It then closes all streams and the connection, so the next write opens a new request. A
	 * content length of 0 returns 0. Failures close the connection, zero the read counter, notify
	 * the listener and return -1.
	 */
	public final int readHttpResponse(byte[] data, int offset, int len) {
		int pad = 0;
		int pad1 = 0;
		int pad2 = 0;
		int pad3 = 0;
		int result;
		try {
			System.out.println("httpRead start...");
			if (null == this.inputStream) {
				this.inputStream = ((InputConnection) this.httpConnection).openDataInputStream();
			}
			System.out.println("httpRead start 1...");
			int contentLength = (int) ((ContentConnection) this.httpConnection).getLength();
			this.sessionId = this.httpConnection.getHeaderFieldInt("Session-ID", 0);
			if (0 == contentLength) {
				result = 0;
			} else if (contentLength <= 0) {
				// unknown length: read byte by byte until end of stream or the buffer is full
				int n = 0;
				for (int read = this.inputStream.read(); read != -1; read = this.inputStream.read()) {
					data[offset + n++] = (byte) read;
					if (n >= len) {
						break;
					}
				}
				result = n;
			} else {
				// Reads the smaller of the content length and len. For example, length 500 with
				// len 200 reads 200 bytes, and the streams are closed afterwards.
				int n = contentLength > len ? len : contentLength;
				int read = 0;
				while (read < n) {
					int got = this.inputStream.read(data, offset + read, n - read);
					if (-1 == got) {
						break;
					}
					read += got;
				}
				result = read;
			}
		} catch (Exception e) {
			closeConnection(true);
			synchronized (connectionThread) {
				activeReadCount = 0;
			}
			if (this.listener != null) {
				this.listener.onNetworkError();
			}
			result = -1;
		}
		if (result != -1) {
			closeStreams();
		}
		System.out.println("httpRead end...");
		return result;
	}

	/**
	 * Forced closes, and closes with nothing queued, tear down at once. Otherwise closePending
	 * makes flushSendBuffer send the queue first and then force the close.
	 */
	public final void closeConnection(boolean force) {
		if (this.pendingLength <= 0 || force) {
			disconnect();
			closeStreams();
			return;
		}
		this.closePending = true;
	}

	/**
	 * Each reference is set to null after closing, so the next open or HTTP write starts fresh.
	 * Exceptions during closing are swallowed.
	 */
	private final void closeStreams() {
		try {
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}
			if (this.httpConnection != null) {
				((Connection) this.httpConnection).close();
				this.httpConnection = null;
			}
			if (this.streamConnection != null) {
				((Connection) this.streamConnection).close();
				this.streamConnection = null;
			}
		} catch (Exception e) {
		}
	}

	public final boolean hasPendingData() {
		if (this.pendingLength > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 while any write is in flight, otherwise 2 while any read is in flight, otherwise
	 * 0, so writes take precedence.
	 */
	public static final int getActivityState() {
		if (activeWriteCount > 0) {
			return 1;
		}
		if (activeReadCount > 0) {
			return 2;
		}
		return 0;
	}

	/**
	 * Mode 1 is checked only while UiUtils.softKeys contains 1002, with a 120000 ms limit; other
	 * modes use 60000 ms. When the shared lastReadTime is older than the limit and no close is
	 * pending, the listener is told the idle time and the clock is reset. The notice therefore
	 * fires at most once per limit period.
	 */
	public final void checkIdleTimeout() {
		long zero = 0;
		long now = System.currentTimeMillis();
		long timeout;
		if (this.transportMode == 1) {
			if (!UiUtils.contains((short) 1002, UiUtils.softKeys)) {
				return;
			}
			timeout = 120000;
		} else {
			timeout = 60000;
		}
		if (!this.closePending && timeout > 0 && lastReadTime > 0 && now - lastReadTime > timeout && this.listener != null) {
			this.listener.onIdleTimeout(0, now - lastReadTime);
			lastReadTime = now;
		}
	}
}
