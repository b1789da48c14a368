/*
 * Drives a full registration and one message post through the touch and key input of a running
 * MIDlet, against a local HTTP server script started before the test and killed after it. tapKeys
 * taps cells of CalendarGame's on-screen keyboard grid, and multiTap presses digit keys as many
 * times as each letter needs. waitForServerDone polls until pendingRequest and waitingForServer
 * are false and serverCommand is -1. The test then checks the player key kept in record 0 and the
 * first line of the message board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration and the message board as a new user meets them, against the community server stub (stubs/community_server.py)
 * on the descriptor's port 8765: register from the in-game menu row "community", then post a message.
 */
public class CommunityTest {

    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The script's output goes to /dev/null, so nothing it prints is shown.
        server = new ProcessBuilder("python3", "stubs/community_server.py", "8765")
            .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        // Polls every 50 ms for up to 10 s; any HTTP answer, whatever its status, counts as ready.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/community").openConnection();
                c.getResponseCode();
                c.disconnect();
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the stand-in server does not answer");
                }
                Thread.sleep(50);
            }
        }
        // If the script has already exited, the answer came from another process on the port, so
        // the test stops here.
        assertTrue("port 8765 is taken by another program", server.isAlive());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Blocks until the process has exited.
        server.waitFor();
    }

    static void tap(int x, int y) throws Exception {
        AppProps.canvas.pointerPressed(x, y);
        // Three frames pass after the press and after the release, so the game loop handles each
        // event in its own frames.
        MidletHarness.frames(3);
        AppProps.canvas.pointerReleased(x, y);
        MidletHarness.frames(3);
    }

    /** Taps characters on the touch keyboard of the name screen. */
    static void tapKeys(String text) throws Exception {
        // Cells are cellSize plus a 1-pixel gap apart, 7 to a row. The char at index k is tapped
        // at the centre of column k % 7, row k / 7, e.g. k = 9 is column 2, row 1. Every char must
        // be in keyboardChars.
        int step = CalendarGame.cellSize + 1;
        for (int i = 0; i < text.length(); i++) {
            int k = new String(CalendarGame.keyboardChars).indexOf(text.charAt(i));
            tap(CalendarGame.gridLeft + k % 7 * step + step / 2, CalendarGame.gridTop + k / 7 * step + step / 2);
        }
    }

    /** Multi-tap on the digit keys; the text has no two letters in a row on the same key. */
    static void multiTap(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                MidletHarness.key('#');
                continue;
            }
            for (int k = 0; k < 9; k++) {
                // The char is looked up in all nine cycles. In cycle k it is typed by pressing
                // digit '1'+k index+1 times, e.g. three presses for index 2. Cycles without it
                // give -1 and press nothing.
                int n = new String(CalendarGame.keyCycles[k]).indexOf(ch);
                for (int j = 0; j <= n; j++) {
                    MidletHarness.key('1' + k);
                }
            }
        }
    }

    static void waitForServerDone() throws Exception {
        // waitingForServer is private, so it is read through reflection.
        final java.lang.reflect.Field waiting = CalendarGame.class.getDeclaredField("waitingForServer");
        waiting.setAccessible(true);
        MidletHarness.waitFor("the server's answer", new MidletHarness.Condition() {
            public boolean met() {
                try {
                    return !CalendarGame.pendingRequest && !waiting.getBoolean(null) && CalendarGame.serverCommand == -1;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void registersFromTheInGameMenuAndPostsAMessage() throws Exception {
        MidletHarness.start();
        MidletHarness.waitForScreen(21);
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // sound on
        MidletHarness.waitForScreen(1);
        MidletHarness.key(MidletHarness.FIRE);           // quick game
        MidletHarness.waitForScreen(10);
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // play
        MidletHarness.waitFor("the game", new MidletHarness.Condition() {
            public boolean met() {
                return GameCanvas.state == 6;
            }
        });
        MidletHarness.key(MidletHarness.SOFT_RIGHT);     // in-game menu
        MidletHarness.waitForScreen(2);
        // The row found by text 43 is reached by pressing DOWN that many times, starting from the
        // top row.
        int row = Arrays.asList(MidletHarness.menuRows()).indexOf(MidletHarness.text(43));
        for (int i = 0; i < row; i++) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);           // community: not registered yet
        MidletHarness.waitForScreen(30);
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // register now
        MidletHarness.waitForScreen(44);
        MidletHarness.frames(3);
        // Tapping just below the top of the name field focuses it before typing on the touch
        // keyboard.
        tap(GameCanvas.screenWidth / 2, CalendarGame.nameFieldY + 5);
        tapKeys("alice");
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // name done
        tap(GameCanvas.screenWidth / 2, CalendarGame.yearFieldY + 5);
        // Four right soft key presses, one per digit of the preset year, empty the field before
        // 1990 is typed.
        for (int i = 0; i < 4; i++) {
            MidletHarness.key(MidletHarness.SOFT_RIGHT); // delete the preset year
        }
        tapKeys("1990");
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // year done
        assertEquals(1990, CalendarGame.pickedYear);
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // on to the birthday
        MidletHarness.waitForScreen(45);
        MidletHarness.key(MidletHarness.RIGHT);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);           // 257, 260, 258, 773, then the board and 514
        MidletHarness.waitForScreen(43);
        waitForServerDone();
        // The key from the server is 32 chars long and is saved in record 0 from byte 5, one byte
        // a char.
        assertEquals(32, ServerClient.playerKey.length());
        byte[] header = AppProps.loadRecord(0);
        assertEquals(ServerClient.playerKey, new String(header, 5, 32, "ISO-8859-1"));

        multiTap("nice day");
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // send: 513, then 514
        waitForServerDone();
        // The board shows the new post first as "name: text", and the input is emptied after
        // sending.
        assertEquals("alice: nice day", CalendarGame.messageLines[0]);
        assertEquals(0, CalendarGame.inputLength);
        assertEquals(43, GameScreen.screenState);
    }
}
