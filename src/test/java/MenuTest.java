/*
 * Starts the MIDlet through Phone and checks the screen and focused item after each key, reading
 * GameEngine's state by reflection. Screen 9 is the main menu, reached from title screen 0;
 * screens 3, 7 and 10 open from its items. The last test ends the MIDlet first and then calls the
 * text layout and font measuring methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the menus and their rules, through the MIDlet as MicroEmulator starts it. */
public class MenuTest {

    @Test
    public void startsOnTheTitleThenTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(0, Phone.firstScreen);
        assertEquals(9, Phone.screen());
        // Focus is given as the focused item's string id: 76 is the first main-menu item.
        assertEquals(76, Phone.focus());
    }

    @Test
    public void focusMovesAndWrapsConfirmOpensBackReturns() throws Exception {
        Phone.start();
        Phone.keys(Phone.UP);
        // UP from the first item wraps to the last, item 11, which ends the MIDlet when confirmed.
        assertEquals(11, Phone.focus());
        // The '8' key moves down like DOWN, and '5' below confirms like FIRE.
        Phone.keys(Phone.DOWN, '8');
        assertEquals(77, Phone.focus());
        Phone.keys('5');
        Phone.waitForScreen(7);
        assertEquals(1, GameLoop.vars[6]);
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
        // SOFT_LEFT confirms like FIRE, and '*' goes back like SOFT_RIGHT.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        Phone.waitForScreen(3);
        Phone.keys('*');
        Phone.waitForScreen(9);
    }

    @Test
    public void settingsAreSavedAndShownAgainAfterANewStartAndExitEndsTheMIDlet() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(3);
        // The current setting is read first, so the test holds whatever a saved record store left.
        int sound = GameLoop.vars[2];
        Phone.keys(Phone.FIRE);
        assertEquals(1 - sound, GameLoop.vars[2]);
        // Slot 1 of the settings screen shows the setting as its frame, 0 or 1.
        assertEquals(1 - sound, Phone.engineState().slots[1].frame);
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
        Phone.keys(Phone.UP, Phone.FIRE);
        // Exiting clears GameLoop.midlet, its thread and ServerClient.midlet.
        Phone.waitFor(() -> Phone.get(GameLoop.class, "midlet") == null, 5000);
        assertNull(Phone.get(GameLoop.class, "thread"));
        assertNull(ServerClient.midlet);

        Phone.start();
        // The restart reads the toggled value back from the file record store kept by Phone.start.
        assertEquals(1 - sound, GameLoop.vars[2]);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(3);
        assertEquals(1 - sound, Phone.engineState().slots[1].frame);
    }

    @Test
    public void theInstructionsPageScrollsAPageAtATime() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(7);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(10);
        // Screen 10's text slot shows string 73, which has more lines than fit on a page.
        assertEquals(73, Phone.engineState().slots[1].imageId);
        int lines = GameEngine.lineCount;
        int page = Phone.engineState().pageRows;
        assertTrue(lines > page);
        Phone.keys(Phone.DOWN);
        // DOWN scrolls a full page but stops at lines - page: with 20 lines and 8 rows firstLine
        // goes 8, then 12 and stays there.
        assertEquals(Math.min(page, lines - page), Phone.get(GameEngine.class, "firstLine"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(lines - page, Phone.get(GameEngine.class, "firstLine"));
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        // Four UPs from 12 go back past 0, which holds.
        assertEquals(0, Phone.get(GameEngine.class, "firstLine"));
    }

    @Test
    public void textWrapsByWordsAndTabsMakeColumns() throws Exception {
        Phone.start();
        // Ends the MIDlet first, so that no frame changes the font while this test measures.
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.get(GameLoop.class, "midlet") == null, 5000);
        GameScreen.setFontStyle(73);
        String text = "one two three four five six seven eight nine ten eleven twelve";
        // lineRanges packs each line as start << 16 | end, offsets into the text.
        GameEngine.layoutText(text, 60);
        assertTrue(GameEngine.lineCount > 2);
        String joined = "";
        for (int i = 0; i < GameEngine.lineCount; i++) {
            int r = GameEngine.lineRanges[i];
            String line = text.substring(r >> 16, r & 0xffff);
            if (i < GameEngine.lineCount - 1) {
                // Every line but the last fits 60 pixels once its edge spaces are trimmed.
                assertTrue(line, GameScreen.measureText(line.trim()) <= 60);
            }
            joined += line;
        }
        // Joining the lines with spaces removed gives the text back, so no word is lost or
        // doubled.
        assertEquals(text.replace(" ", ""), joined.replace(" ", ""));

        GameEngine.layoutText("1.\tAL\t10\n2.\tBARBARA\t9", 176);
        assertEquals(2, GameEngine.lineCount);
        // Each tab stop lies at least 6 pixels past the widest cell of its column, and -1 ends the
        // list.
        assertTrue(GameEngine.tabStops[0] >= GameScreen.measureText("1.") + 6);
        assertTrue(GameEngine.tabStops[1] >= GameEngine.tabStops[0] + GameScreen.measureText("BARBARA") + 6);
        assertEquals(-1, GameEngine.tabStops[2]);

        // A newline ends a line and, at the end, the text; the next line starts empty.
        text = "a b c\none two three four five six";
        GameEngine.layoutText(text, GameScreen.measureText("one two three four") + 1);
        int r = GameEngine.lineRanges[1];
        assertEquals("one two three four", text.substring(r >> 16, r & 0xffff));
        GameEngine.layoutText("one\n", 176);
        assertEquals(1, GameEngine.lineCount);

        // A character that the bitmap font leaves unmapped (255) is as wide as a space.
        BitmapFont digits = ((BitmapFont[]) Phone.get(GameScreen.class, "fontTable"))[0];
        assertEquals(12, digits.stringWidth("!0"));
    }
}
