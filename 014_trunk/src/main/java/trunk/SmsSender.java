package trunk;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text SMS. send is the recommend-a-friend message; its result codes are the ones
 * GameScreen.runSend logs.
 */
public class SmsSender {

    static final int SEND_SUCCESS = 0;
    static final int SEND_FAIL = 1;
    static final int SEND_USERCANCEL = 2;
    static final int SEND_NOREC = 3;

    /**
     * Blocking, so callers run it on their own thread. An empty phone number sends nothing.
     */
    public static int send(String nickname, String phone, String channel) {
        if (phone == null || phone.trim().length() == 0) {
            return SEND_NOREC;
        }
        return sendText("sms://" + phone.trim(), nickname + "向你推荐一款手机游戏，下载渠道：" + channel);
    }

    /**
     * A SecurityException means the user refused the send; any other failure, including no
     * network, is SEND_FAIL.
     */
    static int sendText(String address, String text) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            return SEND_SUCCESS;
        } catch (SecurityException e) {
            return SEND_USERCANCEL;
        } catch (Throwable e) {
            e.printStackTrace();
            return SEND_FAIL;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
