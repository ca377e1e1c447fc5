package community;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator community service of part 010 (the run-and-gun shooter), a plain HTTP
 * server: every request is a POST whose body holds, big-endian as DataOutputStream writes them,
 * int 90001, UTF user id, int device id, int game id, UTF language, int 0, int mode and the UTF
 * command with its fields. Every answer is 200 with a long, an int, a UTF and an int, then the
 * command's reply. It keeps nicknames by user id, a high-score table and ratings in memory:
 * LookupUserProp, SetUserProp, REGISTERUSER, getHighScore, addHighScore, RATEGAME,
 * M7RecommendGame (the game names of games.txt beside this class) and M7GetUserStats (the
 * user's nickname and best score). Start: java community.CommunityServer PORT
 */
public class CommunityServer {
    final Map<String, String> nicknames = new HashMap<String, String>();
    final List<String> names = new ArrayList<String>();
    final List<Integer> scores = new ArrayList<Integer>();
    final List<Integer> ratings = new ArrayList<Integer>();
    final List<String> commands = new ArrayList<String>();
    final List<String> games = new ArrayList<String>();
    private final ServerSocket socket;

    public CommunityServer(int port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
            CommunityServer.class.getResourceAsStream("games.txt"), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            games.add(line);
        }
        in.close();
        socket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        CommunityServer server = new CommunityServer(args.length > 0 ? Integer.parseInt(args[0]) : 8010);
        System.out.println("community server on port " + server.socket.getLocalPort());
        server.serve();
    }

    /** Starts serving on a daemon thread, for tests. */
    public static CommunityServer start(int port) throws IOException {
        final CommunityServer server = new CommunityServer(port);
        Thread t = new Thread(new Runnable() {
            public void run() {
                server.serve();
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    public synchronized List<String> commands() {
        return new ArrayList<String>(commands);
    }

    public synchronized String nickname(String user) {
        return nicknames.get(user);
    }

    public synchronized int[] ratings() {
        int[] r = new int[ratings.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ratings.get(i);
        }
        return r;
    }

    void serve() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                try {
                    handle(s);
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // next connection
            }
        }
    }

    private void handle(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        int length = 0;
        String line;
        while ((line = readLine(in)).length() > 0) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        byte[] reply = answer(body);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(reply);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(0);
        if (in.readInt() != 90001) {
            out.writeInt(-1);
            return bytes.toByteArray();
        }
        String user = in.readUTF();
        in.readInt(); // device id
        in.readInt(); // game id
        in.readUTF(); // language
        in.readInt();
        in.readInt(); // mode
        String command = in.readUTF();
        commands.add(command);
        if (command.equals("LookupUserProp")) {
            in.readUTF();
            String nick = nicknames.get(user);
            // -40: this user has no nickname yet, which the client answers with registration
            out.writeInt(nick != null ? 1 : -40);
            out.writeUTF(nick != null ? nick : "");
        } else if (command.equals("SetUserProp")) {
            in.readUTF();
            nicknames.put(user, in.readUTF());
            out.writeInt(1);
        } else if (command.equals("REGISTERUSER")) {
            String nick = in.readUTF();
            if (nicknames.containsValue(nick)) {
                out.writeInt(-45);
                out.writeUTF("Nickname taken");
            } else {
                nicknames.put(user, nick);
                out.writeInt(1);
                out.writeUTF("Welcome " + nick);
            }
        } else if (command.equals("getHighScore")) {
            in.readInt();
            int max = in.readInt();
            String nick = nicknames.get(user);
            int rows = Math.min(max, names.size());
            out.writeInt(rows);
            out.writeUTF("");
            out.writeInt(0);
            out.writeInt(nick == null ? 0 : names.indexOf(nick) + 1);
            out.writeInt(0);
            out.writeInt(rows);
            for (int i = 0; i < rows; i++) {
                out.writeInt(i + 1);
                out.writeUTF(names.get(i));
                out.writeInt(scores.get(i));
                out.writeUTF("");
            }
        } else if (command.equals("addHighScore")) {
            int score = in.readInt();
            in.readUTF();
            String nick = in.readUTF();
            if (nick.length() == 0 && nicknames.containsKey(user)) {
                nick = nicknames.get(user); // the client sends its nickname apart, not in this field
            }
            int i = 0;
            while (i < scores.size() && scores.get(i) >= score) {
                i++;
            }
            scores.add(i, score);
            names.add(i, nick);
            out.writeInt(i + 1);
            out.writeUTF("Rank " + (i + 1));
        } else if (command.equals("RATEGAME")) {
            ratings.add(in.readInt());
            out.writeInt(1);
        } else if (command.equals("M7RecommendGame")) {
            out.writeInt(1);
            out.writeInt(games.size());
            for (String game : games) {
                out.writeUTF(game);
            }
        } else if (command.equals("M7GetUserStats")) {
            in.readUTF();
            // name and value pairs: the user's nickname and best score, where stored
            List<String> stats = new ArrayList<String>();
            String nick = nicknames.get(user);
            if (nick != null) {
                stats.add("nickname");
                stats.add(nick);
                if (names.contains(nick)) {
                    stats.add("score");
                    stats.add(String.valueOf(scores.get(names.indexOf(nick))));
                }
            }
            out.writeInt(1);
            out.writeInt(stats.size() / 2);
            for (String stat : stats) {
                out.writeUTF(stat);
            }
        } else {
            out.writeInt(-1);
        }
        return bytes.toByteArray();
    }
}
