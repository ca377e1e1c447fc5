/*
 * Plays a short tone sequence for each of three game events through Manager.playTone, giving each
 * tone as a note number, a duration in milliseconds and a volume.
 */
package unnamed;

import javax.microedition.media.Manager;

public class SoundPlayer {
    public static int EVENT_BURST = 0;
    public static int EVENT_EXPLOSION = 1;
    public static int EVENT_SHOT = 2;

    /**
     * In playTone's numbering, note 60 is middle C, and the other notes sit 2, 4 and 7 semitones
     * above it.
     */
    private byte baseNote = 60;
    private byte thirdNote = (byte) (baseNote+2);
    private byte fifthNote = (byte) (baseNote+4);
    private byte octaveNote = (byte) (baseNote+7);

    /**
     * An index that matches none of the three event values plays nothing.
     */
    public void playEvent(int soundIndex) {
        try {
            if(soundIndex == EVENT_BURST) {
                Manager.playTone(octaveNote,70,60);
                Manager.playTone(thirdNote,100,70);
            }
            if(soundIndex == EVENT_EXPLOSION) {
                Manager.playTone(octaveNote,100,60);
                Manager.playTone(fifthNote,150,70);
                Manager.playTone(thirdNote,300,30);
            }
            if(soundIndex == EVENT_SHOT) {
                Manager.playTone(baseNote,150,90);
                Manager.playTone(thirdNote,400,60);
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
