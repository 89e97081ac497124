import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the built MIDlet in MicroEmulator's headless host, in this class loader, with the
 * properties of the JAD that the build wrote, and presses the phone's keys.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen canvas;

    /** The screen that the MIDlet showed first. */
    static int firstScreen;

    /**
     * Starts the MIDlet with GServer-URL set to serverUrl, the record store kept in files under
     * the test's user.home, and waits for the main menu. A MIDlet that an earlier start left
     * running quits first, as its exit item does it, so that no two loop threads share the game.
     */
    static void start(String serverUrl) throws Exception {
        Thread loop = (Thread) get(GameLoop.class, "thread");
        if (loop != null) {
            GameLoop.vars[0] = 1;
            loop.join(5000);
        }
        String jad = new String(Files.readAllBytes(new File("target/game.jad").toPath()), "UTF-8");
        File copy = File.createTempFile("game", ".jad");
        copy.deleteOnExit();
        // replaceAll reads serverUrl as a replacement, so it may hold no $ or backslash. The .*
        // stops at the end of the line.
        Files.write(copy.toPath(), jad.replaceAll("GServer-URL: .*", "GServer-URL: " + serverUrl).getBytes("UTF-8"));
        // Cleared so the wait below sees the new MIDlet, not the ended one.
        ServerClient.midlet = null;
        // The system class loader makes the MIDlet's static fields the ones these tests read.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", copy.getPath()});
        waitFor(() -> ServerClient.midlet != null && Display.getDisplay(ServerClient.midlet).getCurrent() != null, 10000);
        // Read at once, before the title gives way to the main menu.
        firstScreen = engineState().level;
        canvas = (GameScreen) Display.getDisplay(ServerClient.midlet).getCurrent();
        waitForScreen(9);
    }

    static void start() throws Exception {
        start("http://127.0.0.1:1/serv");
    }

    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // The pauses keep a press and its release apart for the game loop.
        Thread.sleep(60);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Presses keys once the current screen takes input, so that no press is lost in its load. */
    static void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            // Phase 4 shows a screen. Keys also pass in phase 1, which screen() reports as -1.
            waitFor(() -> engineState().phase == 4 || engineState().phase == 1, 5000);
            press(k);
        }
    }

    /**
     * Answers the digits on a track as a player would: the digit that has reached the hit box,
     * or wrongDigit in its place while wrong is true.
     */
    static void answer(String layer, boolean wrong) throws Exception {
        TextScroller t = (TextScroller) get(GameLoop.class, layer);
        if (t == null) {
            return;
        }
        int i = t.firstVisible;
        // Only the glyph at the hit box is answered, and only with 0xF above its low byte and a
        // positive offset.
        if (i >= 0 && i == t.hitIndex && t.glyphs[i] >> 8 == 0xF && t.offsets[i] > 0) {
            int digit = t.glyphs[i] & 0xFF;
            // A wrong answer mirrors the digit: '3' becomes '6', and for digits 0 to 9 it never
            // equals the right one.
            press(wrong ? '0' + ('9' - digit) : digit);
        }
    }

    /** Starts the event from its START item on screen 10 and presses 5 at its prompt. */
    static void startEvent() throws Exception {
        waitForScreen(10);
        keys(FIRE);
        waitFor(() -> GameLoop.vars[16] == 10, 20000);
        // Pressed directly, without the phase wait in keys.
        press('5');
    }

    /**
     * Plays the event that screen 10 starts, from its START item to its results screen: presses
     * 5 at the prompt, answers every digit (the first one wrongly when oneWrong is set) and, once
     * three have been hit, drains the energy so that the event ends.
     */
    static void play(boolean oneWrong) throws Exception {
        startEvent();
        // Read after the event has started.
        int results = 14 + GameLoop.vars[5];
        long end = System.currentTimeMillis() + 60000;
        while (screen() != results) {
            boolean wrong = oneWrong && TextScroller.totalEvents == 0;
            answer("mainLayer", wrong);
            answer("sideLayer", wrong);
            answer("lowerLayer", wrong);
            if (TextScroller.totalHits >= 3 && GameLoop.vars[22] > 1) {
                GameLoop.vars[22] = 1;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the event did not end");
            }
            Thread.sleep(2);
        }
        waitForScreen(results);
    }

    static GameState engineState() {
        return (GameState) get(GameEngine.class, "state");
    }

    static int screen() {
        GameState s = engineState();
        // -1 while in phase 1, so it matches no screen id.
        return s.phase == 1 ? -1 : s.level;
    }

    static void waitForScreen(int id) throws Exception {
        waitFor(() -> engineState().phase == 4 && engineState().level == id, 10000);
    }

    /** The focused item's string id. */
    static int focus() {
        GameState s = engineState();
        return s.slots[s.focusedActor].imageId;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Checked reflection errors become unchecked, so lambdas given to waitFor can call this.
     */
    static Object get(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
