package portal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the portal game server: the match zone messages 0x03001001..0x03001008 (list,
 * detail, sign-up with a phone number, ranking, restore). It offers one match; a sign-up makes a
 * match account (name and password) that the client then logs in with.
 */
final class MatchZone {
    static final int LIST = 0x03001001, DETAIL = 0x03001002, SIGN_UP = 0x03001003, RANKING = 0x03001004,
        RESTORE = 0x03001008, MATCH_CODE = 7;
    /** phone number -> {second password, account, account password} */
    static final Map<String, String[]> accounts = new HashMap<String, String[]>();

    private MatchZone() {
    }

    static void handle(PortalServer server, PortalServer.Session s, Frame f) {
        int reply = f.type() | 0x80000000;
        switch (f.type()) {
        case LIST: {
            Frame r = new Frame(reply, 16 + 72);
            r.putShort(12, 1).putInt(16, 1).putShort(20, MATCH_CODE).putShort(22, 2).putUtf16(24, "Weekly match", 64);
            s.send(r);
            break;
        }
        case DETAIL:
            s.send(new Frame(reply, 20).putShort(16, f.getShort(12)));
            break;
        case SIGN_UP:
        case RESTORE: {
            String phone = f.getAscii(14, 20);
            String second = f.getAscii(f.type() == SIGN_UP ? 84 : 34, 16);
            String[] account;
            synchronized (accounts) {
                account = accounts.get(phone);
                if (f.type() == SIGN_UP && account == null && phone.length() == 11) {
                    account = new String[] {second, "m" + phone, "p" + second};
                    accounts.put(phone, account);
                    server.addAccount(account[1], account[2]);
                } else if (f.type() == SIGN_UP || account != null && !account[0].equals(second)) {
                    account = null;
                }
            }
            Frame r = new Frame(reply, 112);
            if (account == null) {
                byte[] msg = Frame.utf16("No such account");
                r.putInt(8, 0).putInt(68, msg.length).putBytes(72, msg);
            } else {
                r.putInt(8, 1).putBytes(12, Frame.ascii(phone)).putBytes(32, Frame.ascii(account[1]))
                    .putBytes(52, Frame.ascii(account[2]));
            }
            s.send(r);
            break;
        }
        case RANKING: {
            Frame r = new Frame(reply, 36 + 28);
            r.putInt(20, 0).putInt(24, 0).putShort(28, 1).putInt(32, 0x01010106);
            r.putInt(36, 1).putInt(40, 100).putBytes(44, Frame.ascii("champion"));
            s.send(r);
            break;
        }
        default:
            break;
        }
    }
}
