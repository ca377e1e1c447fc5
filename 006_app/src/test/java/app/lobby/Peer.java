/*
 * A test client for the lobby protocol: the constructor connects to a local port and logs in
 * through three request-reply exchanges, the first of which supplies the uid the other two need.
 * send writes one UTF string and blocks for exactly one UTF reply, splits it on "|" and queues
 * every part except "8" in got. await drains got by prefix and sends "8" as a poll between scans,
 * so server messages only surface through replies to send.
 */
package app.lobby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A second player at the table: a plain socket client speaking the same protocol. */
class Peer {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    final List<String> got = new ArrayList<String>();
    String uid;

    Peer(int port, String name) throws Exception {
        socket = new Socket("127.0.0.1", port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        uid = new QueryString(send("1&uname=" + name + "&pwd=pw")).getParam("uid");
        send("2&uid=" + uid + "&pwd=pw");
        send("27&uid=" + uid + "&uname=" + name);
    }

    synchronized String send(String m) throws Exception {
        out.writeUTF(m);
        out.flush();
        String r = in.readUTF();
        for (String part : r.split("\\|")) {
            if (!part.equals("8")) got.add(part);
        }
        return r;
    }

    /** Polls until a message starting with prefix arrives and returns it. */
    String await(String prefix) throws Exception {
        // 200 rounds with a 50 ms sleep give at least ten seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            for (String m : got) {
                if (m.startsWith(prefix)) {
                    got.remove(m);
                    return m;
                }
            }
            send("8");
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + got);
    }

    void close() throws Exception {
        socket.close();
    }
}
