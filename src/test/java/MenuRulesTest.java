/*
 * Calls private menu and scoring methods directly by reflection on a booted MIDlet and checks
 * their effect on shared static fields and saved records. cycleOption and applyOption are checked
 * through selectText, isOption and record 0. recordStats is fed a time, a move count and a score,
 * and its results are read from scoreTable and pendingUnlocks. Each test sets the fields it reads
 * before making its calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu pages rest on: option rows, record 0, the statistics columns and the trophy conditions. */
public class MenuRulesTest extends MidletHarness {

    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitForScreen(21);   // texts, fonts and records are ready; the page waits for a key
    }

    static void call(Class c, String name, int a, Object b) throws Exception {
        // The second parameter type is boolean or int, chosen by the type of b; invoke unboxes the
        // Integer and Boolean arguments.
        Method m = c.getDeclaredMethod(name, int.class, b instanceof Boolean ? boolean.class : int.class);
        m.setAccessible(true);
        m.invoke(null, new Object[] {new Integer(a), b});
    }

    /**
     * Reads an option row's bytes as chars in the range 0 to 255.
     */
    static String option(int i) {
        byte[] b = GameScreen.selectText[i];
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < b.length; j++) {
            sb.append((char) (b[j] & 0xFF));
        }
        return sb.toString();
    }

    @Test
    public void cycleOptionWrapsAtBothEndsAndKeepsTheValueOnOpening() throws Exception {
        // With base 25 and value 12, +1 wraps to 0 and shows text 25; -1 from 0 wraps back to 12
        // and shows text 37, which is base plus value.
        GameScreen.selectBase[1] = 25;
        GameScreen.isOption[1] = 12;
        call(GameScreen.class, "cycleOption", 1, new Integer(1));
        assertEquals(0, GameScreen.isOption[1]);
        assertEquals(text(25), option(1));
        call(GameScreen.class, "cycleOption", 1, new Integer(-1));
        assertEquals(12, GameScreen.isOption[1]);
        assertEquals(text(37), option(1));

        GameScreen.selectBase[2] = 53;   // sound has two levels in this edition
        GameScreen.isOption[2] = 1;
        // A step of 0 keeps value 1 and only refreshes the shown text, 53 + 1 = 54.
        call(GameScreen.class, "cycleOption", 2, new Integer(0));
        assertEquals(1, GameScreen.isOption[2]);
        assertEquals(text(54), option(2));
        // With two levels, +1 from 1 and -1 from 0 both wrap around.
        call(GameScreen.class, "cycleOption", 2, new Integer(1));
        assertEquals(0, GameScreen.isOption[2]);
        call(GameScreen.class, "cycleOption", 2, new Integer(-1));
        assertEquals(1, GameScreen.isOption[2]);
    }

    @Test
    public void applyOptionWritesRecordZeroOnlyWhenAValueChanges() throws Exception {
        GameScreen.isOption[2] = 0;
        call(GameScreen.class, "applyOption", 2, Boolean.TRUE);
        assertEquals(0, GameCanvas.soundLevel);
        assertEquals(0, AppProps.loadRecord(0)[1]);
        GameScreen.isOption[2] = 1;
        call(GameScreen.class, "applyOption", 2, Boolean.TRUE);
        assertEquals(2, GameCanvas.soundLevel);      // level 1 of 2 is stored as 2
        assertEquals(2, AppProps.loadRecord(0)[1]);
        GameScreen.isOption[4] = 0;
        call(GameScreen.class, "applyOption", 4, Boolean.TRUE);
        assertEquals(0, GameCanvas.designFlag);
        assertEquals(0, AppProps.loadRecord(0)[3]);

        // Record 0 is replaced by a single byte; applying the unchanged design value leaves that
        // byte as it is.
        AppProps.saveRecord(0, new byte[] {1});
        call(GameScreen.class, "applyOption", 4, Boolean.TRUE);   // same value: nothing written
        assertArrayEquals(new byte[] {1}, AppProps.loadRecord(0));
        GameCanvas.writeSaveHeader();
    }

    /**
     * Sets the time, moves and score that a finished game would leave, then calls recordStats for
     * the variant with the win flag.
     */
    static void end(int variant, boolean won, int seconds, int moves, int score) throws Exception {
        SolitaireGame.elapsedSeconds = seconds;
        SolitaireGame.historyCount = moves;
        SolitaireGame.score = score;
        call(SolitaireGame.class, "recordStats", variant, Boolean.valueOf(won));
    }

    @Test
    public void recordStatsColumns() throws Exception {
        GameCanvas.scoreTable[3] = new int[8];
        end(3, true, 100, 40, 500);
        // The columns are played, won, best time, total time, best moves, total moves, best score
        // and total score. The 50 s loss adds only to played and total score (500 + 200 = 700).
        // The later 60 s win lowers best time from 100 to 60 and raises total time to 160.
        assertArrayEquals(new int[] {1, 1, 100, 100, 40, 40, 500, 500}, GameCanvas.scoreTable[3]);
        end(3, false, 50, 10, 200);
        assertArrayEquals(new int[] {2, 1, 100, 100, 40, 40, 500, 700}, GameCanvas.scoreTable[3]);
        end(3, true, 60, 20, 300);
        assertArrayEquals(new int[] {3, 2, 60, 160, 20, 60, 500, 1000}, GameCanvas.scoreTable[3]);
    }

    /** The trophies (as bits 1 << (n-1)) that a game's end asks unlockFlag for, from the given row before it. */
    static int unlocks(int variant, int[] before, boolean won, int seconds) throws Exception {
        // Cleared so that only this call's trophy bits are returned.
        CalendarGame.pendingUnlocks = 0;
        GameCanvas.scoreTable[variant] = before;
        end(variant, won, seconds, 10, 100);
        return CalendarGame.pendingUnlocks;
    }

    static int bits(int[] trophies) {
        int b = 0;
        for (int i = 0; i < trophies.length; i++) {
            // Trophy n maps to bit n - 1, so {1, 6} gives 0b100001 = 33.
            b |= 1 << trophies[i] - 1;
        }
        return b;
    }

    @Test
    public void unlockConditionsFromAGamesEnd() throws Exception {
        CalendarGame.unlockedMask = 0;
        // Each case pairs a row before the game with the trophies asked for; e.g. {199, 199, ...}
        // plus a 60 s win asks for 1, 2, 3, 4 and 16.
        assertEquals(0, unlocks(0, new int[8], false, 30));
        assertEquals(bits(new int[] {1, 6}), unlocks(0, new int[8], true, 30));
        assertEquals(bits(new int[] {1, 2}), unlocks(0, new int[] {4, 4, 0, 0, 0, 0, 0, 0}, true, 60));
        assertEquals(bits(new int[] {1, 2, 3}), unlocks(0, new int[] {9, 9, 0, 0, 0, 0, 0, 0}, true, 60));
        assertEquals(bits(new int[] {1, 2, 3, 4, 16}), unlocks(0, new int[] {199, 199, 0, 0, 0, 0, 0, 0}, true, 60));
        assertEquals(bits(new int[] {4}), unlocks(0, new int[] {49, 0, 0, 0, 0, 0, 0, 0}, false, 60));
        assertEquals(bits(new int[] {1, 13}), unlocks(0, new int[] {1, 1, 0, 35900, 0, 0, 0, 0}, true, 100));
        // Variant 6 asks for trophy 7 only on a win, and a win in variant 5 asks for none.
        assertEquals(bits(new int[] {7}), unlocks(6, new int[8], true, 30));
        assertEquals(0, unlocks(6, new int[8], false, 30));
        assertEquals(0, unlocks(5, new int[8], true, 30));

        // Trophy 1 is already in unlockedMask, so only 6 is asked for.
        CalendarGame.unlockedMask = bits(new int[] {1});    // already unlocked: not announced again
        assertEquals(bits(new int[] {6}), unlocks(0, new int[8], true, 30));
        // Clears both masks so the trophy state is empty again.
        CalendarGame.unlockedMask = 0;
        CalendarGame.pendingUnlocks = 0;
    }
}
