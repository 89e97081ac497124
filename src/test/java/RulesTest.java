/*
 * Tests the game's rule code through its static state. Before each test, setUp builds a GameLoop,
 * installs a small string table and a recording Graphics as GameScreen's current graphics, and
 * zeroes the clip and key state. The track tests push one digit along a TextScroller and read hit
 * and miss results and glyph flags. The animation tests install a one-sequence table and step an
 * Animator. The drawing tests compare the recorder's call strings with the expected primitives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the events rest on: the digit tracks, the animations and the drawing primitives. */
public class RulesTest {

    /** Records the drawing calls that reach the device. */
    static class Recorder extends Graphics {
        /**
         * One string per call, in call order. setColor adds no entry, but its colour is appended
         * in hex to later rect, line and text entries, so tests can check colour by comparing
         * text.
         */
        final List<String> calls = new ArrayList<>();
        int color;

        public void setClip(int x, int y, int w, int h) {
            calls.add("clip " + x + " " + y + " " + w + " " + h);
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void fillRect(int x, int y, int w, int h) {
            calls.add("rect " + x + " " + y + " " + w + " " + h + " " + Integer.toHexString(color));
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            calls.add("line " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + Integer.toHexString(color));
        }

        public void drawString(String s, int x, int y, int anchor) {
            calls.add("text " + s + " " + x + " " + y + " " + anchor + " " + Integer.toHexString(color));
        }

        /**
         * Images are logged only by position and anchor, because the test images carry nothing to
         * compare.
         */
        public void drawImage(Image img, int x, int y, int anchor) {
            calls.add("image " + x + " " + y + " " + anchor);
        }
    }

    Recorder g = new Recorder();

    @Before
    public void setUp() {
        new GameLoop();
        // Only entry 27 is filled, with "7", the digit the track tests expect on their glyph and
        // press.
        ServerClient.strings = new String[111];
        ServerClient.strings[27] = "7";
        GameLoop.vars[22] = GameLoop.vars[24] = 8192;
        GameScreen.currentGraphics = g;
        // These fields and the key flags are static, so zeroing them keeps one test's clip or
        // pending press out of the next.
        GameScreen.clipX = GameScreen.clipY = GameScreen.clipRight = GameScreen.clipBottom = 0;
        GameScreen.lastPressedKeys = 0;
    }

    /** The event tracks' main layer, with one digit waiting at its start. */
    static TextScroller track() {
        TextScroller t = new TextScroller(10, 10, 209, 165, 209, 14, 13, 18, 20, 27);
        // reset comes before appendGlyphs, so the layer holds only the appended digit; count is 1
        // afterwards, as the later count of 2 after a second append shows.
        t.reset();
        t.appendGlyphs(1, 30, 20);
        return t;
    }

    /** Moves the track until the front digit is in the hit box; returns the results seen. */
    static int toHitBox(TextScroller t) {
        int results = 0;
        // The do-while runs update at least once and stops only when hitIndex equals a
        // non-negative firstVisible. OR-ing collects any hit bit (1) or miss bit (2) seen on the
        // way; the first test expects neither.
        do {
            results |= t.update(256, false);
        } while (t.hitIndex != t.firstVisible || t.firstVisible < 0);
        return results;
    }

    @Test
    public void theRightDigitInTheHitBoxIsAHit() {
        TextScroller t = track();
        assertEquals('7', t.glyphs[0] & 0xff);
        assertEquals(0xF, t.glyphs[0] >> 8);
        assertEquals(0, toHitBox(t));
        // keyToFlag gives the flag update reads. It is cleared after the hit, so one press counts
        // once.
        GameScreen.lastPressedKeys = GameScreen.keyToFlag('7');
        // Result 1 marks the hit. The glyph's high byte moves from 0xF to 0x11, and both totals
        // become 1.
        assertEquals(1, t.update(256, false));
        assertEquals(0x11, t.glyphs[0] >> 8);
        assertEquals(0, GameScreen.lastPressedKeys);
        assertEquals(1, TextScroller.totalHits);
        assertEquals(1, TextScroller.totalEvents);
    }

    @Test
    public void aWrongDigitOrNoneIsAMissReportedOnceTheDigitLeavesTheBox() {
        TextScroller t = track();
        while (t.centerIndex != t.firstVisible) {
            t.update(256, false);
        }
        // The wrong digit '3' is pressed once centerIndex reaches the front digit. update returns
        // 0 at once, and the miss (2) arrives only on a later update, leaving flags 0x10.
        GameScreen.lastPressedKeys = GameScreen.keyToFlag('3');
        int result = t.update(256, false);
        assertEquals(0, result);
        while (result == 0) {
            result = t.update(256, false);
        }
        assertEquals(2, result);
        assertEquals(0x10, t.glyphs[0] >> 8);

        // Second case, with no key at all: passing through the hit box still ends in 2, with 1
        // event and 0 hits counted.
        t = track();
        toHitBox(t);
        result = 0;
        while (result == 0) {
            result = t.update(256, false);
        }
        assertEquals(2, result);
        assertEquals(0, TextScroller.totalHits);
        assertEquals(1, TextScroller.totalEvents);
    }

    @Test
    public void aPressBeforeTheDigitIsNearIsSpentWithoutAnswer() {
        TextScroller t = track();
        // After a single update the press is consumed, update returns 0 and the flags stay 0xF.
        t.update(256, false);
        GameScreen.lastPressedKeys = GameScreen.keyToFlag('7');
        assertEquals(0, t.update(256, false));
        assertEquals(0, GameScreen.lastPressedKeys);
        assertEquals(0xF, t.glyphs[0] >> 8);
    }

    @Test
    public void aDigitPastTheEndIsDroppedAndRecycledOnlyWhenAsked() {
        for (boolean recycle : new boolean[] {true, false}) {
            TextScroller t = track();
            t.appendGlyphs(2, 30, 20);
            assertEquals(2, t.count);
            t.firstVisible = 1;
            // Digit 0's offset is put one above span << 8 and firstVisible set to 1, then update
            // runs with step 0. The count stays 2 only when recycle is true.
            t.offsets[0] = (t.span << 8) + 1;
            t.update(0, recycle);
            assertEquals(recycle ? 2 : 1, t.count);
        }
    }

    static int frame(int group, int delay, int threshold) {
        // Group takes bits 0-7, delay bits 8-15 and threshold bits 16 up; frame(4, 2, 0) is 0x204.
        return group | delay << 8 | threshold << 16;
    }

    @Test
    public void anAnimationStepsByDelayAndWrapsOrStopsAtItsEnd() throws Exception {
        GameLoop.sequences = new IntArrayHolder[] {new IntArrayHolder(new int[] {frame(4, 2, 0), frame(5, 2, 0)})};
        Animator a = new Animator(0, 0, 0, 0, 0);
        a.reset();
        assertEquals(4, a.frameCode);
        // With delay 2, the first step returns false and the second moves to code 5. With false,
        // stepping past the end stops on 5 with wrapped set. With true, four steps loop back to 4
        // with wrapped set, and the next step clears it.
        assertFalse(a.step(0, 0, false));
        assertTrue(a.step(0, 0, false));
        assertEquals(5, a.frameCode);
        a.step(0, 0, false);
        assertTrue(a.step(0, 0, false));
        assertTrue(a.wrapped);
        assertEquals(5, a.frameCode);

        a.reset();
        a.step(0, 0, true);
        a.step(0, 0, true);
        a.step(0, 0, true);
        a.step(0, 0, true);
        assertTrue(a.wrapped);
        assertEquals(4, a.frameCode);
        a.step(0, 0, true);
        assertFalse(a.wrapped);
    }

    @Test
    public void anAnimationWithAThresholdStepsByMovement() throws Exception {
        GameLoop.sequences = new IntArrayHolder[] {new IntArrayHolder(new int[] {frame(1, 0, 3), frame(2, 0, 3), frame(3, 0, 3)})};
        Animator a = new Animator(0, 0, 0, 0, 0);
        a.reset();
        // With threshold 3: a movement of 2 does not advance, 3 does (code 2), 5 then does not,
        // and 0 does, giving code 1.
        assertFalse(a.step(2, 0, true));
        assertTrue(a.step(3, 0, true));
        assertEquals(2, a.frameCode);
        assertFalse(a.step(5, 0, true));
        assertTrue(a.step(0, 0, true));
        assertEquals(1, a.frameCode);
        assertFalse(a.setSequence(0, false));
        assertTrue(a.setSequence(0, true));
    }

    @Test
    public void theClipIsClampedToTheScreen() {
        // The screen is 176 by 220, as the paint test's clip shows. (-10,-5,30,20) becomes 0 0 20
        // 15, and (170,210,0,0) takes the 6 by 10 that is left. Rectangles wholly off screen
        // return false and add no call.
        assertTrue(GameScreen.setClipRect(-10, -5, 30, 20, false));
        assertEquals("clip 0 0 20 15", g.calls.get(0));
        assertTrue(GameScreen.setClipRect(170, 210, 0, 0, false));
        assertEquals("clip 170 210 6 10", g.calls.get(1));
        assertFalse(GameScreen.setClipRect(176, 0, 10, 10, false));
        assertFalse(GameScreen.setClipRect(-10, 0, 10, 10, false));
        assertFalse(GameScreen.setClipRect(0, -30, 10, 30, false));
        GameScreen.setClipRect(0, 0, 100, 100, false);
        // With true, a rectangle inside the last clip, 0 0 100 100, adds no call. One that reaches
        // past it is set as given, 90 90 20 20, not cut down.
        assertTrue(GameScreen.setClipRect(10, 10, 20, 20, true));
        assertTrue(GameScreen.setClipRect(90, 90, 20, 20, true));
        assertEquals(4, g.calls.size());
        assertEquals("clip 90 90 20 20", g.calls.get(3));
    }

    @Test
    public void withoutPlatformDoubleBufferingTheFrameIsCopiedToTheScreen() throws Exception {
        Phone.start();
        // Ends the MIDlet, so that only this call paints.
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.get(GameLoop.class, "midlet") == null, 5000);
        Recorder offscreen = new Recorder();
        Phone.set(GameScreen.class, "scene", new GameLoop());
        Phone.set(GameScreen.class, "controller", new GameEngine());
        // With a back buffer installed, the screen gets only the buffer image at 0 0 anchor 20.
        // The frame's own drawing goes to offscreen, which gets the full-screen clip.
        GameScreen.backBuffer = new Image() {
        };
        GameScreen.backBufferGraphics = offscreen;
        Phone.canvas.paint(g);
        assertEquals("[image 0 0 20]", g.calls.toString());
        assertEquals("[clip 0 0 176 220]", offscreen.calls.toString());
    }

    @Test
    public void eachKindOfPackedSpriteDrawsItsOwnWay() throws Exception {
        // Kind 255 fills a 20 by 10 rect in colour 0x123456. The expected corner is 50 − 20/2 − 2
        // and 60 − 10 − 3.
        GameScreen.drawSprite(255 | 20 << 8 | 10 << 16 | 2L << 24 | 3L << 32 | 0x123456L << 40, 50, 60, 1 | 32);
        assertEquals("rect 38 47 20 10 123456", g.calls.get(g.calls.size() - 1));

        GameScreen.drawSprite(253 | 0xFBL << 8 | 6L << 16 | 0xFEL << 24 | 4L << 32 | 0xFFL << 40, 50, 60, 20);
        assertEquals("line 52 56 55 54 ff", g.calls.get(g.calls.size() - 1));

        ServerClient.strings[40] = "HELLO";
        Phone.set(GameScreen.class, "currentFontKey", 72);
        Phone.set(GameScreen.class, "activeFontIndex", -1);
        // Kind 254 draws strings[40] in colour 0xFFFF00. The 17 in the long appears as the anchor.
        GameScreen.drawSprite(254 | 72L << 8 | 17L << 16 | 40L << 24 | 0xFFFF00L << 40, 88, 30, 20);
        assertEquals("text HELLO 88 30 17 ffff00", g.calls.get(g.calls.size() - 1));

        Image sheet = new Image() {
            public int getWidth() {
                return 64;
            }

            public int getHeight() {
                return 16;
            }
        };
        Phone.set(GameScreen.class, "images", new Image[] {null, sheet});
        GameScreen.drawSprite(0, 5, 5, 20);
        // The calls of the first draw are cleared, so only the next draw is compared.
        g.calls.clear();
        GameScreen.drawSprite(1 | 16 << 8 | 16 << 16 | 32L << 24 | 2L << 40 | 1L << 48, 50, 60, 20);
        // The sheet is clipped to a 16 by 16 window at 48,59 and drawn 32 to the left of it, so
        // the cell at sheet x 32 fills the window.
        assertEquals("[clip 48 59 16 16, image 16 59 20]", g.calls.toString());
    }
}
