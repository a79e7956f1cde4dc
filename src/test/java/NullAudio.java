/*
 * Offers Java Sound one mixer, and every line that mixer hands out, as a dynamic proxy made by
 * line() with one shared kind of handler. Each proxy keeps only its current format, which open
 * sets and write uses to time its sleep. Methods the handler does not name get a zero-like result
 * from empty().
 */
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's loudspeaker in the tests, where the machine may have no sound device:
 * Java Sound clips and output lines that take the sound and play it silently, in real time. With
 * it MicroEmulator can create and start its MIDI and WAV players as on a phone.
 */
public class NullAudio extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, hence the empty subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "silent lines", "1") {
    };
    /**
     * 44 100 frames a second of 4 bytes each (16-bit stereo), which is 176 400 bytes a second.
     */
    private static final AudioFormat CD = new AudioFormat(44100, 16, 2, true, false);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // A fresh proxy on each call, whatever info is asked for.
        return (Mixer) line(Mixer.class, CD);
    }

    private static DataLine.Info info(Class<?> type, AudioFormat format) {
        return new DataLine.Info(type, format, 4096);
    }

    private static Object line(Class<?> type, AudioFormat opened) {
        // A one-element array, so that the lambda can replace the format it captured.
        AudioFormat[] format = {opened};
        return Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getSourceLineInfo":
                    return new Line.Info[] {info(Clip.class, CD), info(SourceDataLine.class, CD)};
                case "isLineSupported":
                    return true;
                case "getLine":
                    Line.Info wanted = (Line.Info) a[0];
                    AudioFormat[] formats = wanted instanceof DataLine.Info ? ((DataLine.Info) wanted).getFormats() : null;
                    // A line of the requested class in the first requested format, or in CD when
                    // none is given.
                    return line(wanted.getLineClass(), formats != null && formats.length > 0 ? formats[0] : CD);
                case "getLineInfo":
                    return type == Mixer.class ? new Line.Info(Mixer.class) : info(type, format[0]);
                case "open":
                    // open(AudioInputStream) and open(AudioFormat, ...) record the format; other
                    // forms of open keep the format from getLine.
                    if (a != null && a.length > 0 && a[0] instanceof AudioInputStream) {
                        format[0] = ((AudioInputStream) a[0]).getFormat();
                    } else if (a != null && a.length > 0 && a[0] instanceof AudioFormat) {
                        format[0] = (AudioFormat) a[0];
                    }
                    return null;
                case "getFormat":
                    return format[0];
                case "write":
                    // Plays the bytes in the time they would take.
                    Thread.sleep((long) ((Integer) a[2] * 1000L / (format[0].getFrameSize() * format[0].getFrameRate())));
                    return a[2];
                case "available":
                case "getBufferSize":
                    return 4096;
                case "getControls":
                    return new Control[0];
                case "getControl":
                    throw new IllegalArgumentException("no controls");
                case "equals":
                    // Identity, since the proxies have no other state to compare.
                    return self == a[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "silent " + type.getSimpleName();
                default:
                    return empty(m);
            }
        });
    }

    private static Object empty(Method m) {
        Class<?> r = m.getReturnType();
        if (r == boolean.class) {
            return false;
        }
        if (r == int.class) {
            // getMax methods give -1, which is Java Sound's AudioSystem.NOT_SPECIFIED, meaning no
            // set limit; all other int methods give 0.
            return m.getName().startsWith("getMax") ? -1 : 0;
        }
        if (r == long.class) {
            return 0L;
        }
        if (r == float.class) {
            return 0f;
        }
        // Void methods and object results get null; array results get an empty array.
        return r.isArray() ? java.lang.reflect.Array.newInstance(r.getComponentType(), 0) : null;
    }
}
