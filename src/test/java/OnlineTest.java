/*
 * Runs stubs/ScoreServer.java as a child java process on a port found free and starts the MIDlet
 * with GServer-URL pointing there. The test goes from no server, to a server with no scores, to
 * sending a championship score through the name-entry screen while the server is down and then up,
 * to a list with two scores the test posts itself, and finally sends again. stopServer runs after
 * the test and also in its middle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** Sending a score and the high-score list, against the stand-in in stubs/ on a free port. */
public class OnlineTest {

    int port;
    Process server;

    void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which must end with ":port/serv", so no
        // request is sent before it listens; stderr is merged so an error line fails here.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.endsWith(":" + port + "/serv"));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // waitFor lets the process end and free the port before a later start.
            server.destroy();
            server.waitFor();
        }
    }

    /** Another phone's score, sent to the stand-in as ServerClient sends one. */
    void sendOtherScore(String name, int total) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/serv").openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        // Each field goes out as its name, '=', a four-byte big-endian length and the value;
        // writeBytes keeps only each char's low byte, so values must be ASCII.
        String[] fields = {"mode", "0", "n", name, "s0", Integer.toString(total), "s1", "0", "s2", "0", "s3", "0"};
        for (int i = 0; i < fields.length; i += 2) {
            out.writeBytes(fields[i] + "=");
            out.writeInt(fields[i + 1].length());
            out.writeBytes(fields[i + 1]);
        }
        out.close();
        // Asking for the response code sends the request and waits for the answer.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    static int cursor(String name) {
        // Reads a static int field of GameEngine by name; an absent field fails with
        // IllegalStateException.
        return (Integer) Phone.get(GameEngine.class, name);
    }

    /** From the main menu, a championship to its summary and the name entry, whose name is sent. */
    static void championshipThenSend() throws Exception {
        Phone.keys(Phone.FIRE);
        for (int event = 1; event <= 3; event++) {
            Phone.play(false);
            Phone.keys(Phone.FIRE);
        }
        Phone.waitForScreen(27);
        Phone.keys(Phone.FIRE);
        // Summary screen 27, then FIRE opens name entry, screen 26.
        Phone.waitForScreen(26);
    }

    static void openHighScores() throws Exception {
        // The fourth main-menu item opens the high scores.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    }

    @Test
    public void scoresAreSentAndListedAndANewScoreReplacesTheOld() throws Exception {
        // The socket is closed at once, so the port is free but nothing listens until startServer.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Phone.start("http://127.0.0.1:" + port + "/serv");
        openHighScores();
        Phone.waitForScreen(29);
        assertEquals(ServerClient.strings[83], GameLoop.itemText[0]);
        // With no server, screen 29 shows strings[83] and slot 1 has both 0x60 bits set.
        assertEquals(0x60, Phone.engineState().slots[1].flags & 0x60);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(9);

        startServer();
        openHighScores();
        Phone.waitForScreen(29);
        // With a running server but no scores, screen 29 shows strings[90] instead of the list
        // screen 22.
        assertEquals(ServerClient.strings[90], GameLoop.itemText[0]);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(9);
        stopServer();

        championshipThenSend();
        assertEquals(0, cursor("cursorCol"));
        assertEquals(0, cursor("cursorRow"));
        Phone.keys(Phone.LEFT, Phone.UP);
        // LEFT and UP from 0,0 wrap to column 7 and row 4 of an 8 × 5 grid, indexed in
        // strings[106] as row * 8 + column.
        assertEquals(7, cursor("cursorCol"));
        assertEquals(4, cursor("cursorRow"));
        Phone.keys(Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, cursor("cursorPos"));
        Phone.keys(Phone.UP, '4', '4', '4', Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals('<', ServerClient.strings[106].charAt(cursor("cursorRow") * 8 + cursor("cursorCol")));
        assertEquals(0, cursor("cursorPos"));
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        // The entered name is kept in strings[107], padded with spaces to eight characters.
        assertEquals("ABAYER  ", ServerClient.strings[107]);
        Phone.waitForScreen(29);
        // The server is down, so sending fails with strings[83] and focus rests on item 78.
        assertEquals(ServerClient.strings[83], GameLoop.itemText[0]);
        assertEquals(78, Phone.focus());

        startServer();
        sendOtherScore("TOP", 10000000);
        sendOtherScore("LOW", 1);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(29);
        // strings[81] followed by 2 matches the player's place in the list checked below; vars[36]
        // holds the total that was sent.
        assertEquals(ServerClient.strings[81] + 2, GameLoop.itemText[0]);
        assertEquals(0x60, Phone.engineState().slots[1].flags & 0x60);
        int first = GameLoop.vars[36];
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(9);
        openHighScores();
        Phone.waitForScreen(22);
        // The list is sorted by score, one "rank.\tname\tscore" line each, and the name keeps its
        // padding.
        assertEquals("1.\tTOP\t10000000\n2.\tABAYER  \t" + first + "\n3.\tLOW\t1", GameLoop.itemText[0]);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(9);

        championshipThenSend();
        // A second name entry starts on the '>' cell, so FIRE sends the kept name at once.
        assertEquals('>', ServerClient.strings[106].charAt(cursor("cursorRow") * 8 + cursor("cursorCol")));
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(29);
        assertEquals(ServerClient.strings[81] + 2, GameLoop.itemText[0]);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen(9);
        openHighScores();
        Phone.waitForScreen(22);
        // Still three entries: the new score replaced the player's old one instead of adding a
        // line.
        assertEquals("1.\tTOP\t10000000\n2.\tABAYER  \t" + GameLoop.vars[36] + "\n3.\tLOW\t1", GameLoop.itemText[0]);
    }
}
