/*
 * Keeps static layout metrics and hit areas and wraps platform services: a single shared audio
 * Player, full-screen switching, SMS sending and platform URL requests. loadMetrics replaces the
 * default lineHeight of 24 with the real font height and fills buttonRects, so it must run before
 * those values are read; GLWorld's constructor calls it first. footerY is final and built from the
 * initial lineHeight of 24, so it stays 238 whatever loadMetrics finds.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import room.GLWorld;

public final class SystemUtil {
    
    public static int lineHeight = 24;
    /**
     * Starts at 30 and is recomputed by loadMetrics as font height plus 6.
     */
    public static int rowHeight = SystemUtil.lineHeight + 6;
    private static Player player;
    public static Font font = null;
    public static final int footerY = 214 + SystemUtil.lineHeight;
    public static int[][] buttonRects = new int[3][];
    public static int[][] cursorPoints = new int[][] {
        new int[] {(152 + 14), (138 + 13)},
        new int[] {(152 + 29), (138 + 13)},
        new int[] {(152 + 19), (138 + 8)},
        new int[] {(152 + 19), (138 + 23)}
    };

    //=======================================================

    public static final void playSound(int seatId) {
        try {
            // The player is created on first use from /sound.mp3 in the resources of
            // UiUtils.world's class; later calls start the same player again. Media and IO errors
            // are swallowed, so the sound simply does not play.
            if (null == player) {
                player = Manager.createPlayer(UiUtils.world.getClass().getResourceAsStream("/sound.mp3"), "audio/mpeg");
            }

            player.start();
            
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }
    
    //=======================================================

    public static final void setFullScreen(Canvas canvas, boolean isFullScreen) {
        if (canvas != null) {
            canvas.setFullScreenMode(isFullScreen);
        }
    }

    //=======================================================
    
    public static final void loadMetrics() {       
        font = Font.getDefaultFont();
        SystemUtil.lineHeight = font.getHeight();
        SystemUtil.rowHeight = SystemUtil.lineHeight + 6;
        
        buttonRects[0] = new int[] {134, 137, 32, 32};
        buttonRects[1] = new int[] {158, 111, 32, 32};
        buttonRects[2] = new int[] {184, 137, 32, 32};
    }
    
    //=======================================================

    public static final boolean sendSms(String text, String phone) {
        try {
            String _url = "sms://"+phone;

            MessageConnection con = (MessageConnection) Connector.open(_url);
            TextMessage txtMessage = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);

            txtMessage.setPayloadText(text);
            con.send(txtMessage);

            // True only means send returned without throwing.
            return true;
        } catch (Exception e) { }
        
        return false;
    }
    
    //=======================================================

    public static final void openUrl(GLWorld word, String url) {
        // Hands the URL to the platform; ConnectionNotFoundException is ignored.
        try {
            (word).platformRequest(url);
        } catch (ConnectionNotFoundException e) { }
    }
    
    //=======================================================
}
