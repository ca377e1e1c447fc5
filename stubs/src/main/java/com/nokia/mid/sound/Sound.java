// Stand-in for the Nokia UI API's Sound, which the phone provides and no registry serves.
// A tone plays through MMAPI's Manager.playTone; tone data through an MMAPI tone-sequence player
// where the emulator can read it. Where it can't, the sound stays silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int type;
    private final int frequency;
    private final long duration;
    private int gain = 255;

    public Sound(int freq, long duration) {
        this.data = null;
        this.type = FORMAT_TONE;
        this.frequency = freq;
        this.duration = duration;
    }

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
        this.frequency = 0;
        this.duration = 0;
    }

    /** Gain from 0 to 255. */
    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        try {
            if (data == null) {
                if (frequency > 0) {
                    int note = (int) Math.round(69 + 12 * Math.log(frequency / 440.0) / Math.log(2));
                    Manager.playTone(Math.max(0, Math.min(127, note)), (int) duration, gain * 100 / 255);
                }
                return;
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(data),
                    type == FORMAT_WAV ? "audio/x-wav" : "audio/x-tone-seq");
            p.realize();
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(gain * 100 / 255);
            }
            p.setLoopCount(loop <= 0 ? -1 : loop);
            p.start();
        } catch (Throwable silent) {
            // the emulator can't play this sound: it stays silent, as on a phone without one
        }
    }
}
