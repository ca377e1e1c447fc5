// Stand-in for the online board-game server of part 006 (five-in-a-row, Go, Chinese chess), which no
// registry serves. It speaks the client's protocol on a socket port (each request and reply one
// writeUTF string) and an HTTP port (POST body or "autodata" header, chars above 0x7E as %uXXXX):
// connection test, register, login, session open and keep-alive, lobby and tables, seating two
// players, passing moves between them, judging five in a row, counting Go once both players have
// marked the dead stones (WeiqiGame asks for the count), results and chat; a feature list (42) with
// the lobby, answering a feature (41): look a player up, or change the password by asking for the
// new one with an input request (44) and taking the answer (43). Nothing else.
// Start: java -cp stubs/target/classes boardserver.BoardServer <socket port> <http port>
package boardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoardServer {
    static final String[] ROOM_NAMES = {"五子棋", "围棋", "象棋"};
    static final int[] ROOM_TYPES = {1, 11, 3};
    static final int TABLES = 6;
    static final String FEATURES = "42&f=1:查询棋手;2:修改密码";

    static class User {
        String uid, name, pwd;
        int img, score, room = -1, seat = -1;
        Table table;
        String asking;
        List<String> events = new ArrayList<>();
    }

    static class Table {
        int room, type, index, games, turn, moves, dealer;
        User[] seats = new User[2];
        boolean[] ready = new boolean[2];
        List<User> watchers = new ArrayList<>();
        boolean playing;
        int[][] board;
        long turnStart;
        boolean[] counted = new boolean[2], agreed = new boolean[2];
        List<int[]> dead = new ArrayList<>();
        int lastX = -1, lastY = -1;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Table[][] rooms = new Table[ROOM_TYPES.length][TABLES];
    int nextUid = 10001;
    ServerSocket socketServer;
    HttpServer httpServer;

    public static void main(String[] args) throws IOException {
        BoardServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("board server on socket port " + s.socketPort() + ", http port " + s.httpPort());
    }

    /** Starts both transports; port 0 picks a free port. */
    public static BoardServer start(int socketPort, int httpPort) throws IOException {
        final BoardServer s = new BoardServer();
        for (int r = 0; r < ROOM_TYPES.length; r++) {
            for (int t = 0; t < TABLES; t++) {
                Table table = new Table();
                table.room = r;
                table.type = ROOM_TYPES[r];
                table.index = t;
                s.rooms[r][t] = table;
            }
        }
        s.socketServer = new ServerSocket(socketPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!s.socketServer.isClosed()) {
                try {
                    final Socket c = s.socketServer.accept();
                    new Thread(() -> s.serveSocket(c)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        s.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 10);
        s.httpServer.createContext("/", s::serveHttp);
        s.httpServer.start();
        return s;
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() throws IOException {
        socketServer.close();
        httpServer.stop(0);
    }

    void serveSocket(Socket c) {
        User[] user = new User[1];
        try (Socket sock = c) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                String request = in.readUTF();
                String reply = handle(request, user);
                if (request.equals("10")) return;
                out.writeUTF(reply);
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    void serveHttp(HttpExchange x) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        for (int b; (b = in.read()) != -1; ) body.write(b);
        String request = new String(body.toByteArray(), "ISO-8859-1");
        if (request.length() == 0 && x.getRequestHeaders().getFirst("autodata") != null) {
            request = x.getRequestHeaders().getFirst("autodata");
        }
        request = decode(request);
        User[] user = new User[1];
        int u = request.lastIndexOf("&uid=");
        if (u >= 0) user[0] = findUser(param(request.substring(u), "uid"));
        byte[] reply = encode(handle(request, user)).getBytes("ISO-8859-1");
        x.sendResponseHeaders(200, reply.length);
        OutputStream out = x.getResponseBody();
        out.write(reply);
        out.close();
    }

    static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 0x7E || c == '%') b.append(String.format("%%u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    static String decode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    static String param(String q, String name) {
        int i = q.indexOf("&" + name + "=");
        if (i < 0) return "";
        int start = i + name.length() + 2;
        int end = q.indexOf('&', start);
        return q.substring(start, end < 0 ? q.length() : end);
    }

    static int intParam(String q, String name) {
        try {
            return Integer.parseInt(param(q, name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    User findUser(String id) {
        for (User u : users.values()) {
            if (u.uid.equals(id) || u.name.equals(id)) return u;
        }
        return null;
    }

    /** Handles one '|'-joined batch; replies come first, then the user's queued events. */
    synchronized String handle(String batch, User[] user) {
        List<String> replies = new ArrayList<>();
        for (String q : batch.split("\\|")) {
            String r = handleOne(q, user);
            if (r != null) replies.add(r);
        }
        if (user[0] != null && !batch.startsWith("2&")) {
            replies.addAll(user[0].events);
            user[0].events.clear();
        }
        return replies.isEmpty() ? "8" : String.join("|", replies);
    }

    String handleOne(String q, User[] user) {
        int amp = q.indexOf('&');
        int code;
        try {
            code = Integer.parseInt(amp < 0 ? q : q.substring(0, amp));
        } catch (NumberFormatException e) {
            return null;
        }
        if (code == 0) return "0";
        if (code == 1) {
            String name = param(q, "uname");
            if (name.isEmpty() || findUser(name) != null) return "1&msg=用户名已被使用";
            User u = new User();
            u.uid = String.valueOf(nextUid++);
            u.name = name;
            u.pwd = param(q, "pwd");
            u.img = Math.max(0, intParam(q, "imgidx"));
            users.put(u.uid, u);
            return "1&uid=" + u.uid + "&uname=" + name;
        }
        if (code == 2) {
            User u = findUser(param(q, "uid"));
            if (u == null || !u.pwd.equals(param(q, "pwd"))) return "2&ok=0&msg=XO号或密码错误";
            user[0] = u;
            return "2&ok=1&uid=" + u.uid + "&uname=" + u.name + "&imgidx=" + u.img;
        }
        if (code == 27) {
            User u = findUser(param(q, "uid"));
            if (u == null) return "27&ok=0";
            user[0] = u;
            u.events.clear();
            StringBuilder r = new StringBuilder("27&uname=" + u.name + "&rooms=" + String.join(",", ROOM_NAMES) + "&types=");
            for (int i = 0; i < ROOM_TYPES.length; i++) r.append(i > 0 ? "," : "").append(ROOM_TYPES[i]);
            r.append('|').append(FEATURES);
            if (u.table != null && u.table.playing && u.seat >= 0) {
                r.append('|').append(restore(u.table, u.seat));
            } else {
                leave(u);
            }
            return r.toString();
        }
        User u = user[0];
        if (u == null) return null;
        Table t = u.table;
        switch (code) {
            case 10:
                if (t == null || !t.playing) leave(u);
                break;
            case 31:
                u.room = intParam(q, "room");
                if (u.room < 0 || u.room >= rooms.length) u.room = 0;
                u.events.add(tableList(u.room));
                break;
            case 32:
            case 34: {
                int ti = intParam(q, "table");
                int seat = code == 32 ? intParam(q, "seat") : -1;
                if (u.room < 0 || ti < 0 || ti >= TABLES || (code == 32 && (seat < 0 || seat > 1))) break;
                Table nt = rooms[u.room][ti];
                if (code == 32 && nt.seats[seat] != null) {
                    u.events.add("32&table=-1&msg=座位已有人");
                    break;
                }
                leave(u);
                u.table = nt;
                u.seat = seat;
                if (code == 32) nt.seats[seat] = u;
                else nt.watchers.add(u);
                u.events.add(code + "&table=" + ti + (code == 32 ? "&seat=" + seat : "") + "&type=" + nt.type);
                seatsChanged(nt);
                if (code == 34 && nt.playing) u.events.add(restore(nt, -1));
                break;
            }
            case 35:
                if (t != null && t.playing && u.seat >= 0) endGame(t, 1 - u.seat, 1, "205&idx=" + (1 - u.seat));
                leave(u);
                if (u.room >= 0) u.events.add(tableList(u.room));
                break;
            case 36:
                if (t == null || u.seat < 0 || t.playing) break;
                t.ready[u.seat] = true;
                if (t.seats[0] != null && t.seats[1] != null && t.ready[0] && t.ready[1]) startGame(t);
                break;
            case 201:
            case 202:
            case 203:
                if (t != null && t.playing && u.seat >= 0) gameMessage(t, u.seat, code, q);
                break;
            case 41:
                u.events.add(feature(u, intParam(q, "fid"), param(q, "input")));
                break;
            case 43:
                if ("pwd".equals(u.asking)) {
                    String pwd = param(q, "input");
                    if (!pwd.isEmpty()) u.pwd = pwd;
                    u.events.add(notice(pwd.isEmpty() ? "密码未修改" : "密码已修改"));
                }
                u.asking = null;
                break;
            case 50: {
                String text = param(q, "text");
                List<User> to = new ArrayList<>();
                if (t != null) {
                    for (User s : t.seats) if (s != null) to.add(s);
                    to.addAll(t.watchers);
                } else {
                    for (User s : users.values()) if (s.room == u.room && s.table == null) to.add(s);
                }
                String m = "50" + (t != null && u.seat >= 0 ? "&seat=" + u.seat : "") + "&from=" + u.name + "&text=" + text;
                for (User s : to) if (s != u) s.events.add(m);
                break;
            }
        }
        return null;
    }

    /** A feature (41): 1 looks a player up by XO number or name, 2 checks the password and asks for a new one. */
    String feature(User u, int fid, String input) {
        if (fid == 1) {
            User o = findUser(input);
            if (o == null) return notice("没有这个棋手：" + input);
            String where = o.table == null ? "" : " " + ROOM_NAMES[o.table.room] + (o.table.index + 1) + "桌";
            return notice(o.name + " XO号" + o.uid + " 积分" + o.score + where);
        }
        if (fid == 2) {
            if (!u.pwd.equals(input)) return notice("原密码错误");
            u.asking = "pwd";
            return "44&title=修改密码&hint=新密码&msg=请输入新密码";
        }
        return notice("没有这个功能");
    }

    /** A line from the server, shown by the client like chat from outside the table. */
    static String notice(String text) {
        return "50&from=系统&text=" + text;
    }

    void leave(User u) {
        Table t = u.table;
        if (t == null) return;
        if (u.seat >= 0) {
            t.seats[u.seat] = null;
            t.ready[u.seat] = false;
        }
        t.watchers.remove(u);
        u.table = null;
        u.seat = -1;
        seatsChanged(t);
    }

    String tableList(int room) {
        StringBuilder b = new StringBuilder("31&room=" + room + "&t=");
        for (int i = 0; i < TABLES; i++) {
            Table t = rooms[room][i];
            b.append(i > 0 ? ";" : "").append(t.seats[0] == null ? "" : t.seats[0].name).append(':')
                    .append(t.seats[1] == null ? "" : t.seats[1].name);
        }
        return b.toString();
    }

    void seatsChanged(Table t) {
        StringBuilder b = new StringBuilder("33");
        for (int i = 0; i < 2; i++) {
            User s = t.seats[i];
            b.append("&n").append(i).append('=').append(s == null ? "" : s.name).append("&i").append(i).append('=')
                    .append(s == null ? -1 : s.img).append("&s").append(i).append('=').append(s == null ? 0 : s.score);
        }
        toTable(t, b.toString(), null);
        String list = tableList(t.room);
        for (User s : users.values()) if (s.room == t.room && s.table == null) s.events.add(list);
    }

    void toTable(Table t, String m, User except) {
        for (User s : t.seats) if (s != null && s != except) s.events.add(m);
        for (User s : t.watchers) if (s != except) s.events.add(m);
    }

    int delay(Table t) {
        return t.type == 1 ? 30 : 60;
    }

    String size(Table t) {
        return t.type == 11 ? "&X=19&Y=19" : "";
    }

    void startGame(Table t) {
        t.games++;
        t.playing = true;
        t.moves = 0;
        t.dealer = t.type == 3 ? 0 : (t.games - 1) % 2;
        t.turn = t.dealer;
        t.turnStart = System.currentTimeMillis();
        t.lastX = t.lastY = -1;
        t.counted[0] = t.counted[1] = t.agreed[0] = t.agreed[1] = false;
        t.dead.clear();
        if (t.type == 1) {
            t.board = new int[11][11];
            for (int[] col : t.board) java.util.Arrays.fill(col, -1);
        } else if (t.type == 11) {
            t.board = new int[19][19];
            for (int[] col : t.board) java.util.Arrays.fill(col, -1);
        } else {
            t.board = chessBoard();
        }
        String start = "&zhuang=" + t.dealer + "&ChuPaiMaxDelay=" + delay(t) + "&curstageno=" + t.games + size(t);
        for (int i = 0; i < 2; i++) t.seats[i].events.add("200&type=" + t.type + "&myTurn=" + i + start);
        for (User w : t.watchers) w.events.add("200&type=" + t.type + "&myTurn=-1" + start);
    }

    static int[][] chessBoard() {
        int[] back = {5, 4, 3, 2, 1, 2, 3, 4, 5};
        int[][] b = new int[9][10];
        for (int x = 0; x < 9; x++) {
            b[x][9] = back[x];
            b[x][0] = 8 + back[x];
        }
        b[1][7] = b[7][7] = 6;
        b[1][2] = b[7][2] = 14;
        for (int x = 0; x < 9; x += 2) {
            b[x][6] = 7;
            b[x][3] = 15;
        }
        return b;
    }

    /** A move or Go message from a seated player. */
    void gameMessage(Table t, int seat, int code, String q) {
        if (code == 201 && seat != t.turn) return;
        if (t.type == 1) {
            int x = intParam(q, "x"), y = intParam(q, "y");
            if (x < 0 || x > 10 || y < 0 || y > 10 || t.board[x][y] != -1) return;
            t.board[x][y] = seat == 0 ? 1 : 2;
            nextTurn(t, x, y);
            String m = "201&idx=" + seat + "&x=" + x + "&y=" + y;
            if (fiveInRow(t.board, x, y)) endGame(t, seat, 1, m);
            else if (t.moves == 121) endGame(t, seat, 2, m);
            else toTable(t, m + "&resultid=0", null);
        } else if (t.type == 3) {
            int fx = intParam(q, "fx"), fy = intParam(q, "fy"), tx = intParam(q, "tx"), ty = intParam(q, "ty");
            if (fx < 0 || fx > 8 || fy < 0 || fy > 9 || tx < 0 || tx > 8 || ty < 0 || ty > 9) return;
            t.board[tx][ty] = t.board[fx][fy];
            t.board[fx][fy] = 0;
            nextTurn(t, tx, ty);
            String m = "201&idx=" + seat + "&fx=" + fx + "&fy=" + fy + "&tx=" + tx + "&ty=" + ty;
            int result = intParam(q, "resultid");
            if (result == 1 || result == 2) endGame(t, seat, result, m);
            else toTable(t, m + "&resultid=0", null);
        } else if (code == 201) {
            int x = intParam(q, "x"), y = intParam(q, "y");
            if (x < 0 || x > 18 || y < 0 || y > 18 || t.board[x][y] != -1) return;
            t.board[x][y] = seat == 0 ? 1 : 2;
            capture(t.board, x, y);
            nextTurn(t, x, y);
            toTable(t, "201&idx=" + seat + "&x=" + x + "&y=" + y, t.seats[seat]);
        } else if (code == 202) {
            if (seat != t.turn) return;
            t.turn = 1 - seat;
            t.turnStart = System.currentTimeMillis();
            toTable(t, "202&idx=" + seat, t.seats[seat]);
        } else {
            String req = param(q, "req");
            String ok = param(q, "ok");
            if (req.equals("start") && ok.isEmpty()) toTable(t, "203&req=start&idx=" + seat, t.seats[seat]);
            else if (req.equals("start")) toTable(t, "203&req=start&ok=" + ok, null);
            else if (req.equals("end")) {
                toTable(t, "203&req=dp&d=" + param(q, "d") + "&idx=" + seat, t.seats[seat]);
                for (String p : param(q, "d").split(",")) {
                    String[] xy = p.split(":");
                    if (xy.length == 2) t.dead.add(new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
                }
                t.counted[seat] = true;
                if (t.counted[0] && t.counted[1]) toTable(t, "203&req=end&result=" + count(t), null);
            } else if (req.equals("result") && ok.equals("1")) {
                t.agreed[seat] = true;
                if (t.agreed[0] && t.agreed[1]) {
                    int winner = score(t) > 0 ? 0 : 1;
                    endGame(t, winner, 1, "205&idx=" + winner);
                }
            } else if (req.equals("result")) {
                t.counted[0] = t.counted[1] = t.agreed[0] = t.agreed[1] = false;
                t.dead.clear();
                toTable(t, "203&req=start&ok=2", null);
            }
        }
    }

    /** Area count without the dead stones: black (seat 0) minus white minus 7.5 komi, in half points. */
    static int score(Table t) {
        int[][] b = new int[19][];
        for (int x = 0; x < 19; x++) b[x] = t.board[x].clone();
        for (int[] d : t.dead) if (d[0] >= 0 && d[0] < 19 && d[1] >= 0 && d[1] < 19) b[d[0]][d[1]] = -1;
        int[] area = new int[3];
        boolean[][] seen = new boolean[19][19];
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                if (b[x][y] != -1) {
                    area[b[x][y]]++;
                } else if (!seen[x][y]) {
                    List<int[]> region = new ArrayList<>();
                    boolean[] touches = new boolean[3];
                    List<int[]> stack = new ArrayList<>();
                    stack.add(new int[] {x, y});
                    seen[x][y] = true;
                    while (!stack.isEmpty()) {
                        int[] p = stack.remove(stack.size() - 1);
                        region.add(p);
                        int[][] around = {{p[0] + 1, p[1]}, {p[0] - 1, p[1]}, {p[0], p[1] + 1}, {p[0], p[1] - 1}};
                        for (int[] n : around) {
                            if (n[0] < 0 || n[1] < 0 || n[0] >= 19 || n[1] >= 19) continue;
                            if (b[n[0]][n[1]] != -1) touches[b[n[0]][n[1]]] = true;
                            else if (!seen[n[0]][n[1]]) {
                                seen[n[0]][n[1]] = true;
                                stack.add(n);
                            }
                        }
                    }
                    if (touches[1] != touches[2]) area[touches[1] ? 1 : 2] += region.size();
                }
            }
        }
        return 2 * (area[1] - area[2]) - 15;
    }

    static String count(Table t) {
        int s = score(t);
        return (s > 0 ? "黑胜" : "白胜") + (Math.abs(s) / 2) + ".5子";
    }

    void nextTurn(Table t, int x, int y) {
        t.moves++;
        t.turn = 1 - t.turn;
        t.turnStart = System.currentTimeMillis();
        t.lastX = x;
        t.lastY = y;
    }

    /** Ends the game: resultid 1 = win for seat, 2 = draw; scores go with the message. */
    void endGame(Table t, int seat, int result, String m) {
        t.playing = false;
        t.ready[0] = t.ready[1] = false;
        if (result == 1) {
            if (t.seats[seat] != null) t.seats[seat].score++;
            if (t.seats[1 - seat] != null) t.seats[1 - seat].score--;
        }
        StringBuilder b = new StringBuilder(m).append("&resultid=").append(result);
        for (int i = 0; i < 2; i++) b.append("&s").append(i).append('=').append(t.seats[i] == null ? 0 : t.seats[i].score);
        toTable(t, b.toString(), null);
    }

    static boolean fiveInRow(int[][] b, int x, int y) {
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : dirs) {
            int n = 1;
            for (int s = -1; s <= 1; s += 2) {
                for (int i = 1; ; i++) {
                    int px = x + s * i * d[0], py = y + s * i * d[1];
                    if (px < 0 || py < 0 || px >= b.length || py >= b[0].length || b[px][py] != b[x][y]) break;
                    n++;
                }
            }
            if (n >= 5) return true;
        }
        return false;
    }

    /** Removes the opponent groups next to (x,y) left without liberties. */
    static void capture(int[][] b, int x, int y) {
        int[][] around = {{x + 1, y}, {x - 1, y}, {x, y + 1}, {x, y - 1}};
        for (int[] p : around) {
            if (p[0] < 0 || p[1] < 0 || p[0] >= b.length || p[1] >= b[0].length) continue;
            int c = b[p[0]][p[1]];
            if (c == -1 || c == b[x][y]) continue;
            List<int[]> group = new ArrayList<>();
            boolean[][] seen = new boolean[b.length][b[0].length];
            if (!liberty(b, p[0], p[1], c, seen, group)) for (int[] s : group) b[s[0]][s[1]] = -1;
        }
    }

    static boolean liberty(int[][] b, int x, int y, int c, boolean[][] seen, List<int[]> group) {
        if (x < 0 || y < 0 || x >= b.length || y >= b[0].length || seen[x][y]) return false;
        if (b[x][y] == -1) return true;
        if (b[x][y] != c) return false;
        seen[x][y] = true;
        group.add(new int[] {x, y});
        boolean free = false;
        free |= liberty(b, x + 1, y, c, seen, group);
        free |= liberty(b, x - 1, y, c, seen, group);
        free |= liberty(b, x, y + 1, c, seen, group);
        free |= liberty(b, x, y - 1, c, seen, group);
        return free;
    }

    /** The 25 message that puts a returning player (or a watcher, seat -1) back into the game. */
    String restore(Table t, int seat) {
        long used = (System.currentTimeMillis() - t.turnStart) / 1000;
        StringBuilder b = new StringBuilder("25&type=" + t.type + "&table=" + t.index + "&myTurn=" + seat
                + "&all_MoveCount=" + t.moves + "&curStageNo=" + t.games + "&curstageno=" + t.games
                + "&ZhuangJia_Idx=" + t.dealer + "&zhuang=" + t.dealer + "&CurClientState=102&CurwhosTurn=" + t.turn
                + "&CurwhosTurnUseTime=" + used + "&ChuPaiMaxDelay=" + delay(t) + size(t)
                + "&DuiJia_Last_X=" + t.lastX + "&DuiJia_Last_Y=" + t.lastY);
        if (t.type == 11) {
            b.append("&l=");
            for (int x = 0; x < 19; x++)
                for (int y = 0; y < 19; y++)
                    if (t.board[x][y] != -1) b.append(x).append(':').append(y).append(':').append(t.board[x][y]).append(';');
        } else {
            b.append("&arrMapShow=");
            for (int x = 0; x < t.board.length; x++) {
                for (int y = 0; y < t.board[x].length; y++) {
                    b.append(t.board[x][y]).append(t.type == 1 ? (y < t.board[x].length - 1 ? ";" : "") : ",");
                }
                if (t.type == 1 && x < t.board.length - 1) b.append(',');
            }
            if (t.type != 1) b.setLength(b.length() - 1);
        }
        return b.toString();
    }
}
