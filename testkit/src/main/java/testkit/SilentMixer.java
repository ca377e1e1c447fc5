package testkit;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the test JVM, which has none: its line takes audio at the real rate and
 * drops it, so the MIDI sequencer behind MMAPI can open and play. Only a test that sets {@link #on}
 * gets it: the other tests keep their run free of synthesizer threads.
 */
public class SilentMixer extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "drops all audio", "1") { };

    public static volatile boolean on;

    public Mixer.Info[] getMixerInfo() {
        return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "isLineSupported": return true;
                case "getMaxLines": return -1;
                case "getLine": return line();
                default: return zero(m.getReturnType());
            }
        });
    }

    static SourceDataLine line() {
        final AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        final int[] size = {4096};
        return (SourceDataLine) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "open":
                    if (a != null && a.length > 0 && a[0] != null) format[0] = (AudioFormat) a[0];
                    if (a != null && a.length > 1) size[0] = (Integer) a[1];
                    return null;
                case "getFormat": return format[0];
                case "getBufferSize": case "available": return size[0];
                case "getLineInfo": return new DataLine.Info(SourceDataLine.class, format[0]);
                case "isOpen": case "isActive": case "isRunning": return true;
                case "write":
                    int len = (Integer) a[2];
                    Thread.sleep((long) (1000.0 * len / format[0].getFrameSize() / format[0].getFrameRate()));
                    return len;
                default: return zero(m.getReturnType());
            }
        });
    }

    static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }
}
