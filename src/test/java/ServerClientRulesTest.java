/*
 * Checks the client side of the community protocol against an in-process HTTP server on a free
 * loopback port. The handler records every raw query and picks a scripted reply by the three
 * characters after "command="; with no reply set, it echoes the request's last line back after
 * "ACK". setUp starts the server and the MIDlet and points serverUrl at the server. The tests then
 * call private CalendarGame methods by reflection or drive the menus by keys, waiting until no
 * request is pending or awaited. replies and queries are shared by all tests, so each test sets
 * the replies it needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The client's rules of the community protocol (ServerClient, CalendarGame), against a scripted
 * HTTP responder on a free port: each command code gets the reply the test sets; null echoes the
 * request's arguments back.
 */
public class ServerClientRulesTest {

    /**
     * Bound to port 0, so the system picks a free port, which setUp reads back.
     */
    static HttpServer server;
    /**
     * Keyed by command code such as "m02"; an empty string sends an empty body.
     */
    static final Map<String, String> replies = new HashMap<String, String>();
    /**
     * A Vector, whose methods are synchronized, because the server's thread adds to it while the
     * test thread reads it.
     */
    static final Vector<String> queries = new Vector<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getRawQuery();
                queries.add(query);
                // "command=" is eight characters, so substring(8, 11) is the code, e.g. "m01".
                String reply = replies.get(query.substring(8, 11));
                if (reply == null) {
                    // Returns the text after the last encoded newline "%0A" with "%09" turned back
                    // into TABs, so the request's argument line becomes the reply's second line.
                    reply = "ACK\n" + query.substring(query.lastIndexOf("%0A") + 3).replace("%09", "\t");
                }
                byte[] body = reply.getBytes("ISO-8859-1");
                // In HttpServer a length of 0 means a chunked body, so an empty reply is sent with
                // -1, meaning no body at all.
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        MidletHarness.start();
        // The handler's context is "/", so the "/community" path is accepted without being
        // checked.
        ServerClient.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/community";
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    static Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every parameter is taken as int, so only methods whose parameters are all ints can be
        // called.
        Arrays.fill(types, int.class);
        Method m = CalendarGame.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static boolean waiting() throws Exception {
        // waitingForServer is private and is read by reflection.
        Field f = CalendarGame.class.getDeclaredField("waitingForServer");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    static void waitForServerDone() throws Exception {
        MidletHarness.waitFor("the server's answer", new MidletHarness.Condition() {
            public boolean met() {
                try {
                    // The exchange is done only when nothing is queued, nothing is awaited and
                    // serverCommand is back at -1.
                    return !CalendarGame.pendingRequest && !waiting() && CalendarGame.serverCommand == -1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static String shownMessage() {
        // Newlines in the wrapped message become spaces so it compares with the one-line text.
        return new String(CalendarGame.currentText).replace('\n', ' ');
    }

    @Test
    public void specialCharactersAreEscapedOnTheWayOutAndRestoredOnTheWayBack() throws Exception {
        String text = "hi there/\u00e9\u20ac_!?\u8000x";
        replies.clear();                                  // echo the arguments back
        // Command 513 is sent with code "m01": the player key, a fixed line, then the argument
        // line with letters kept and other characters escaped as "_...-" groups; the echoed reply
        // comes back as the original text.
        String[] lines = ServerClient.requestWithArgs((short) 513, text);
        assertEquals("command=m01%09" + ServerClient.playerKey + "%0ASOLITAIRE%09NONE%09en%0A"
            + "hi_2ca-there_2cp-_4aaoj-_4cakm-_2fp-_2cb-_2dp-_8aaaaiaaa-x", queries.lastElement());
        assertArrayEquals(new String[] {"ACK", text}, lines);
        // Arguments that already hold "%09" are sent as they are, and the echo returns them as
        // TABs within one line.
        lines = ServerClient.requestWithArgs((short) 781, "1%091%0911");   // fields stay apart as TABs
        assertArrayEquals(new String[] {"ACK", "1\t1\t11"}, lines);
    }

    @Test
    public void scoreRowsAreReadWithAndWithoutThePlayersStarredRow() throws Exception {
        // The reply's second line is the first rank, followed by "#"-separated name:score rows;
        // names are stored lower-cased.
        CalendarGame.serverResponse = new String[] {"ACK", "1#Ann:900#Bob:500#Cy:100"};
        // Fills slots from 0 and returns 3 for three rows; no name starts with "*", so no row is
        // marked own.
        assertEquals(3, call("parseScoreRows", 0, 5));
        assertEquals("ann", CalendarGame.scoreNames[0]);
        assertEquals("cy", CalendarGame.scoreNames[2]);
        assertEquals(500, CalendarGame.scoreValues[1]);
        assertFalse(CalendarGame.scoreIsOwn[0] || CalendarGame.scoreIsOwn[1] || CalendarGame.scoreIsOwn[2]);

        CalendarGame.serverResponse = new String[] {"ACK", "6#Dan:300#*Eve:250#Fay:200#Gus:100"};
        // Ranks run from 6 in slots 5 to 7; "*" marks Eve, rank 7 in slot 6, and the fourth row
        // (Gus) is not read.
        assertEquals(3, call("parseScoreRows", 5, 8));                   // at most 3 rows around the player
        assertEquals(6, CalendarGame.myRank);
        assertEquals(7, CalendarGame.ownRank);
        assertEquals("eve", CalendarGame.scoreNames[6]);
        assertEquals(250, CalendarGame.scoreValues[6]);
        assertTrue(CalendarGame.scoreIsOwn[6]);
        assertFalse(CalendarGame.scoreIsOwn[5] || CalendarGame.scoreIsOwn[7]);
        assertEquals(200, CalendarGame.scoreValues[7]);
    }

    @Test
    public void messageBoardShowsFailuresStaysUsableAndListsTabRows() throws Exception {
        // Answers the first-start dialog, starts a quick game and opens the in-game menu.
        MidletHarness.waitForScreen(21);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.waitForScreen(1);
        MidletHarness.key(MidletHarness.FIRE);           // quick game
        MidletHarness.waitForScreen(10);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.waitFor("the game", new MidletHarness.Condition() {
            public boolean met() {
                return GameCanvas.state == 6;
            }
        });
        MidletHarness.key(MidletHarness.SOFT_RIGHT);     // in-game menu
        MidletHarness.waitForScreen(2);
        // A 32-character key makes the community row open the board; with "NEW" below, the same
        // row leads to registration instead.
        ServerClient.playerKey = "0123456789abcdefghijklmnopqrstuv";   // registered before
        int row = Arrays.asList(MidletHarness.menuRows()).indexOf(MidletHarness.text(43));
        for (int i = 0; i < row; i++) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        // An "ERR" reply to m02 makes the board show text 146.
        replies.put("m02", "ERR");
        MidletHarness.key(MidletHarness.FIRE);           // community: 514 on open
        MidletHarness.waitForScreen(43);
        waitForServerDone();
        assertEquals(AppProps.getString(146), shownMessage());

        MidletHarness.key(MidletHarness.SOFT_LEFT);      // close the message
        replies.put("m02", "");                           // an empty body fails the same way
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // refresh
        waitForServerDone();
        assertEquals(AppProps.getString(146), shownMessage());
        MidletHarness.key(MidletHarness.SOFT_LEFT);

        // Three presses of '6' and two of '5' type "ok", as the end of the m01 query shows.
        MidletHarness.key('6');                          // "o" ...
        MidletHarness.key('6');
        MidletHarness.key('6');
        MidletHarness.key('5');                          // ... "k"
        MidletHarness.key('5');
        replies.put("m01", "ACK");
        replies.put("m02", "ACK\n1\tAnn\t01/12\tFirst\nno tabs here\n2\tBob\t02/12\tHi There");
        int sent = queries.size();
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // send after a failed request: 513 then 514
        waitForServerDone();
        assertEquals(2, queries.size() - sent);
        // The send goes out as m01 with "ok" as its last line, then m02 reloads the board.
        assertTrue(queries.get(sent).startsWith("command=m01") && queries.get(sent).endsWith("%0Aok"));
        assertTrue(queries.get(sent + 1).startsWith("command=m02"));
        // The row without a TAB is skipped, leaving two entries and a null; each shows the name
        // and the text, lower-cased.
        assertEquals("bob: hi there", CalendarGame.messageLines[0]);   // newest at the bottom
        assertEquals("ann: first", CalendarGame.messageLines[1]);
        assertNull(CalendarGame.messageLines[2]);
        // The input is emptied after the send, and the board stays on screen 43.
        assertEquals(0, CalendarGame.inputLength);
        assertEquals(43, GameScreen.screenState);

        MidletHarness.key(MidletHarness.SOFT_RIGHT);     // back to the in-game menu, on the community row
        ServerClient.playerKey = "NEW";                // not registered
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.waitForScreen(30);
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // register now
        MidletHarness.waitForScreen(44);
        MidletHarness.frames(3);
        // Taps inside the name field and types with the key helpers from CommunityTest.
        CommunityTest.tap(GameCanvas.screenWidth / 2, CalendarGame.nameFieldY + 5);
        CommunityTest.tapKeys("ann");
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // name done
        MidletHarness.key(MidletHarness.SOFT_LEFT);      // on to the birthday
        MidletHarness.waitForScreen(45);
        MidletHarness.frames(3);
        CommunityTest.tap(CalendarGame.gridLeft + 1, CalendarGame.gridTop - 1);   // January's header wraps to December
        MidletHarness.key(MidletHarness.UP);
        assertEquals(11, CalendarGame.viewMonth);
        int day = CalendarGame.todayDate;
        // Registration u01 succeeds and returns a key, but u04 is refused, which shows text 146.
        replies.put("u01", "ACK\n0123456789abcdefghijklmnopqrstuv");
        replies.put("u04", "ERR");                        // the date is refused
        MidletHarness.key(MidletHarness.FIRE);
        waitForServerDone();
        assertEquals(AppProps.getString(146), shownMessage());
        MidletHarness.frames(3);
        // After the refusal, the birthday page, the month and the selected day stay as they were.
        assertEquals(45, GameScreen.screenState);        // still on the birthday, the same day on show
        assertEquals(11, CalendarGame.viewMonth);
        assertEquals(day, CalendarGame.todayDate);
    }
}
