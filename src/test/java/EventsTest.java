/*
 * Drives the built MIDlet through Phone, pressing keys and polling GameLoop and GameEngine fields,
 * to check each single event, the championship and pausing. Each test begins with Phone.start,
 * which ends any MIDlet left running, so no two game loops share the static state. Results are
 * checked by comparing the texts of the results screen, GameLoop.itemText, with the game variables
 * they are built from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three events played from the menus to their results, the championship and the pause. */
public class EventsTest {

    /** The distance that the results screen shows, in the units of vars[29]. */
    static int shownDistance() {
        // Reads the text as three digits, one separator character and the rest; "012.34" gives 12
        // * 1000 + 34 * 10 = 12340.
        String d = GameLoop.itemText[1];
        return Integer.parseInt(d.substring(0, 3)) * 1000 + Integer.parseInt(d.substring(4)) * 10;
    }

    /**
     * Shared by all three events: the score, vars[28] (at least 100) and a percentage appear in
     * itemText[4], [2] and [3].
     */
    static void checkResults(int score) {
        assertEquals(Integer.toString(score), GameLoop.itemText[4]);
        assertEquals(Integer.toString(GameLoop.vars[28]), GameLoop.itemText[2]);
        assertTrue(GameLoop.vars[28] >= 100);
        assertTrue(GameLoop.itemText[3].endsWith("%"));
    }

    @Test
    public void eachSingleEventPlaysToItsResults() throws Exception {
        Phone.start();
        // DOWN, FIRE on the main menu opens screen 7, the event list that each round of the loop
        // starts from.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        for (int event = 1; event <= 3; event++) {
            Phone.waitForScreen(7);
            // The n-th event is reached with n - 1 DOWN presses from the first item.
            for (int i = 1; i < event; i++) {
                Phone.keys(Phone.DOWN);
            }
            Phone.keys(Phone.FIRE);
            // Only event 1 misses its first digit, which is why it alone may not show 100% while
            // event 2 must.
            Phone.play(event == 1);
            // Phone.play waits for screen 14 + vars[5], so this also proves vars[5] held the event
            // number.
            assertEquals(14 + event, Phone.screen());
            switch (event) {
                case 1:
                    // Event 1 scores 3/8 of the shown distance over vars[28], within 4; 12340 * 3
                    // >> 3 = 4627.
                    assertEquals(shownDistance() * 3 >> 3, GameLoop.vars[33] - GameLoop.vars[28], 4);
                    checkResults(GameLoop.vars[33]);
                    assertNotEquals("100%", GameLoop.itemText[3]);
                    break;
                case 2:
                    assertEquals(Integer.toString(GameLoop.vars[30]), GameLoop.itemText[1]);
                    // Event 2 scores exactly, with no rounding: vars[30] = 5 and vars[28] = 120
                    // give 15120.
                    assertEquals(GameLoop.vars[30] * 3000 + GameLoop.vars[28], GameLoop.vars[34]);
                    checkResults(GameLoop.vars[34]);
                    assertEquals("100%", GameLoop.itemText[3]);
                    break;
                default:
                    // Event 3 scores 1/8 of the distance, within 2: 12340 >> 3 = 1542.
                    assertEquals(shownDistance() >> 3, GameLoop.vars[35] - GameLoop.vars[28], 2);
                    checkResults(GameLoop.vars[35]);
            }
            assertTrue(GameLoop.vars[27] >= 41 && GameLoop.vars[27] <= 52);
            Phone.keys(Phone.FIRE);
            Phone.waitForScreen(7);
            // Back on screen 7 vars[1] is 0; while an event runs it is 4 and while paused 5.
            assertEquals(0, GameLoop.vars[1]);
        }
    }

    @Test
    public void theChampionshipPlaysTheThreeEventsAndSumsTheirScores() throws Exception {
        Phone.start();
        Phone.keys(Phone.FIRE);
        for (int event = 1; event <= 3; event++) {
            Phone.play(false);
            // By the time the results show, vars[5] has already moved to the next event, except
            // after the third, where it stays 3.
            assertEquals(event, GameLoop.vars[5] - (event < 3 ? 1 : 0));
            Phone.keys(Phone.FIRE);
        }
        Phone.waitForScreen(27);
        int total = 0;
        for (int i = 0; i < 3; i++) {
            // Summary screen 27 lists the three event scores from vars[33..35] and, in
            // itemText[3], their sum.
            assertEquals(Integer.toString(GameLoop.vars[33 + i]), GameLoop.itemText[i]);
            total += GameLoop.vars[33 + i];
        }
        assertEquals(Integer.toString(total), GameLoop.itemText[3]);
    }

    static int distance() {
        // GameLoop.distance is read by reflection; it must stay a static int field of that name.
        return (Integer) Phone.get(GameLoop.class, "distance");
    }

    static void pause(Runnable how) throws Exception {
        // Pauses only at a settled point of the event, so both ways of pausing, the '*' key and
        // pauseApp, can be checked to lead to the same pause screen 24.
        Phone.waitFor(() -> GameLoop.vars[16] == 4 && GameLoop.vars[18] == 0, 20000);
        how.run();
        Phone.waitForScreen(24);
        assertEquals(5, GameLoop.vars[1]);
        assertEquals(0, Phone.engineState().screenFlags & 0x01);
    }

    @Test
    public void pauseFreezesTheEventResumeGoesOnAndQuitResetsIt() throws Exception {
        Phone.start();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(7);
        Phone.keys(Phone.FIRE);
        Phone.startEvent();
        pause(() -> {
            try {
                Phone.press('*');
            } catch (Exception e) {
                // Runnable cannot throw a checked exception, so the key press's exception is
                // wrapped.
                throw new IllegalStateException(e);
            }
        });
        int frozen = distance();
        Thread.sleep(600);
        // An unchanged distance after 600 ms proves the event is frozen while paused.
        assertEquals(frozen, distance());
        Phone.keys(Phone.FIRE);
        Phone.waitFor(() -> GameLoop.vars[1] == 4, 2000);
        Thread.sleep(300);
        // After resuming the distance has grown, but by less than 500, so the event went on from
        // where it was frozen.
        assertTrue(distance() > frozen && distance() < frozen + 500);

        // The second pause comes from the platform's pauseApp instead of a key.
        pause(() -> ServerClient.midlet.pauseApp());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(24);
        // From the pause menu, screen 10 and settings screen 3 both return to screen 24, checking
        // that their back paths lead to the pause screen.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(3);
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForScreen(24);
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(7);
        assertEquals(0, GameLoop.vars[1]);
        // Quitting an event resets vars[1] and drops the player object.
        assertEquals(null, GameLoop.player);

        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
        Phone.keys(Phone.FIRE);
        Phone.startEvent();
        pause(() -> ServerClient.midlet.pauseApp());
        Phone.keys(Phone.UP, Phone.FIRE);
        // Quitting inside a championship goes to screen 28 first, and only then back to the main
        // menu.
        Phone.waitForScreen(28);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(9);
    }
}
