package trunk;

/**
 * The purchase: totalSms messages to the billing number, counted in screen.musicSetting, which the
 * save record keeps, so an interrupted purchase goes on where it stopped.
 */
public class SmsSession {

    // placeholders: the operator's billing number and message text are not known
    static final String BILLING_ADDRESS = "sms://00000000";
    static final String BILLING_TEXT = "BUY ";

    GameScreen screen;

    public SmsSession(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Read on each call, because initData sets channelId after this session is made.
     */
    public String getChannel() {
        return screen.channelId;
    }

    /**
     * Shows the sending screen for each message still due. Returns false at the first message
     * that is not sent, true once all totalSms are sent.
     */
    public boolean purchase() {
        while (screen.musicSetting < screen.totalSms) {
            screen.setState(screen.STATE_SENDING);
            screen.repaint();
            if (SmsSender.sendText(BILLING_ADDRESS, BILLING_TEXT + getChannel()) != SmsSender.SEND_SUCCESS) {
                return false;
            }
            screen.musicSetting++;
            screen.writeSaveRecord(1);
        }
        return true;
    }
}
