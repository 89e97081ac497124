/*
 * Checks that ServerClient.playEffects plays a tone and vibrates as GameLoop.vars[2] and vars[3]
 * ask, by counting the calls that reach two proxies: a Java Sound mixer for tones and a wrapper
 * around MicroEmulator's Device for vibrate. Both counters are reset before each of the eight
 * combinations of effects, sound and vibration.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Sound and vibration at a verdict follow the settings, through ServerClient.playEffects. */
public class FlagsTest {

    static int vibrations;

    static int tones;

    /** The sound device that MicroEmulator's tones reach in this test: it counts the lines asked for. */
    public static class Tones extends MixerProvider {
        /**
         * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
         */
        static final Mixer.Info INFO = new Mixer.Info("tones", "test", "counts tones", "1") {
        };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            // Reports every line as supported and counts each getLine as one tone; all other mixer
            // calls get false or null.
            return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getMixerInfo":
                        return INFO;
                    case "isLineSupported":
                        return true;
                    case "getLine":
                        tones++;
                        // write returns its len argument, b[2], so a writer believes all bytes
                        // were taken; methods returning other non-void primitives get 0, objects
                        // null.
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SourceDataLine.class},
                                (q, n, b) -> n.getName().equals("write") ? b[2] : n.getReturnType() == boolean.class ? false : n.getReturnType().isPrimitive() && n.getReturnType() != void.class ? 0 : null);
                    default:
                        return m.getReturnType() == boolean.class ? false : null;
                }
            });
        }
    }

    @Test
    public void soundAndVibrationFollowTheSettings() throws Exception {
        // Java Sound's "provider#mixer" property makes SourceDataLine requests use this provider's
        // "tones" mixer; it is set before the MIDlet starts.
        System.setProperty("javax.sound.sampled.SourceDataLine", "FlagsTest$Tones#tones");
        Phone.start();
        Device device = DeviceFactory.getDevice();
        // The device is wrapped after start, when MicroEmulator has created it, and forwards every
        // call after counting vibrate.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrations++;
            }
            return m.invoke(device, a);
        }));
        for (int effects : new int[] {1, 3}) {
            for (int sound = 0; sound <= 1; sound++) {
                for (int vibration = 0; vibration <= 1; vibration++) {
                    GameLoop.vars[2] = sound;
                    GameLoop.vars[3] = vibration;
                    vibrations = tones = 0;
                    ServerClient.playEffects(effects, 0);
                    String settings = "effects " + effects + " sound " + sound + " vibration " + vibration;
                    // A setting of 0 turns its effect on; effects 3 vibrates, effects 1 never
                    // does, and both play a tone.
                    assertEquals(settings, effects == 3 && vibration == 0 ? 1 : 0, vibrations);
                    assertEquals(settings, sound == 0 ? 1 : 0, tones);
                }
            }
        }
    }
}
