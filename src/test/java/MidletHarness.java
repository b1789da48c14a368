import org.microemu.app.Headless;

/**
 * Starts BoxALMidlet in-process the way MicroEmulator does (headless, system
 * class loader, records in memory) and drives its canvas with key codes.
 * One start a test JVM: Surefire forks a JVM for each test class.
 */
public class MidletHarness {

    /**
     * The game's own key codes are negative. Digit keys sent as chars, such as '6', stay apart
     * from them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static synchronized void start() throws Exception {
        // Boots only once per JVM. Later calls just wait for the same first-start dialog.
        if (AppProps.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/resources/BoxAL.jad", "BoxALMidlet"});
        }
        waitFor("the first-start dialog", new Condition() {
            public boolean met() {
                return GameCanvas.state >= 4;
            }
        });
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(String what, Condition c) throws Exception {
        // Polls every 20 ms for up to 15 s, so a wait that never ends fails with what it waited
        // for instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean met() {
                return GameScreen.screenState == screen;
            }
        });
    }

    /** Presses and releases a key, each held for a few frames. */
    static void key(int code) throws Exception {
        // Waits are counted in game frames rather than time. The game loop has then run with the
        // key down and with it up.
        AppProps.canvas.keyPressed(code);
        frames(3);
        AppProps.canvas.keyReleased(code);
        frames(3);
    }

    static void frames(int n) throws Exception {
        // The target is fixed before waiting, n frames past the count now.
        final int target = GameCanvas.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean met() {
                return GameCanvas.frameCount >= target;
            }
        });
    }

    /** The rows of the menu page on show, as text. */
    static String[] menuRows() {
        String[] rows = new String[GameScreen.menuRows.size()];
        for (int i = 0; i < rows.length; i++) {
            byte[] b = GameScreen.menuRows.get(i);
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < b.length; j++) {
                sb.append((char) (b[j] & 0xFF));
            }
            rows[i] = sb.toString();
        }
        return rows;
    }

    static String text(int id) {
        // Lowercased because the menu rows compared against it are shown in lower case.
        return AppProps.getString(id).toLowerCase();
    }
}
