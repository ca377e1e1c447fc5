// Stand-in for the operator's SMS billing gateway. MicroEmulator opens "sms://" through this class
// (it replaces microemu-jsr-120's, whose newMessage returns null). Every SMS these games send is a
// purchase, an unlock or an invite: here every send fails with an IOException, so nothing is paid.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import javax.wireless.messaging.BinaryMessage;

public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        // Any type other than binary gives a text message in this stub, unlike JSR 120, which
        // throws IllegalArgumentException for an unknown type.
        return BINARY_MESSAGE.equals(type) ? (Message) new Binary(to) : new Text(to);
    }

    public int numberOfSegments(Message msg) {
        // Always one segment here, whatever the payload, whereas JSR 120 counts the segments the
        // message would need.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no messages arrive here");
    }

    public void send(Message msg) throws IOException {
        throw new IOException("SMS refused: no billing gateway");
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) { this.address = address; }
        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }

    private static class Binary implements BinaryMessage {
        private String address;
        private byte[] data;

        Binary(String address) { this.address = address; }
        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public byte[] getPayloadData() { return data; }
        public void setPayloadData(byte[] d) { data = d; }
    }
}
