/*
 * Walks the main menu's pages on one MIDlet booted once for the class. Each test leaves the
 * program on or near the main menu for the next one. openMainRow backs out of any open page and
 * selects a row by index. newStart reruns the game's boot under the frame lock so that the loaders
 * read the records again, and str and stat decode the stored bytes. Later tests read what earlier
 * ones left: the game given up in d is the statistic that e resets, and f ends the program.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's pages, driven by keys on one booted MIDlet. The tests run in name order and build on each
 * other: a given-up game leaves statistics that reset then empties; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest extends MidletHarness {

    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitForScreen(21);
        key(SOFT_LEFT);   // enable sound: yes
        waitForScreen(1);
    }

    static void openMainRow(int row) throws Exception {
        // Up to three presses of the right soft key step back from a nested page to the main menu
        // (screen 1); the bound stops the loop if a page does not leave.
        for (int i = 0; i < 3 && GameScreen.screenState != 1; i++) {
            key(SOFT_RIGHT);         // back, should an earlier test have stopped on a page
        }
        waitForScreen(1);
        // Twelve presses are more than the main menu's ten rows.
        for (int i = 0; i < 12 && GameScreen.selectedA != row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** A new start of the game on the same records: the game's own boot (state 0) runs its loaders again. */
    static void newStart() throws Exception {
        // frameLock is private and is fetched by reflection; the flags and the state change while
        // it is held, so code that takes the same lock never sees them half set.
        Field lock = AppProps.class.getDeclaredField("frameLock");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            GameScreen.firstRun = true;
            GameScreen.introPending = true;
            GameCanvas.changeState(0);
        }
        // The rerun boot ends on the first-start dialog.
        waitForScreen(21);
    }

    /**
     * Turns each byte into one char in the range 0 to 255, so the result compares with text()
     * strings.
     */
    static String str(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append((char) (b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Record 2 holds eight four-byte little-endian ints per row, so row 1, column 0 starts at byte
     * 32; the top byte is masked to seven bits, which keeps the value from going negative.
     */
    static int stat(byte[] record2, int row, int column) {
        int j = (row * 8 + column) * 4;
        return (record2[j] & 0xFF) | (record2[j + 1] & 0xFF) << 8 | (record2[j + 2] & 0xFF) << 16 | (record2[j + 3] & 0x7F) << 24;
    }

    @Test
    public void a_optionsAreWrittenAndBackAfterANewStart() throws Exception {
        openMainRow(5);
        waitForScreen(3);
        // opening the page changes nothing: sound stays on
        assertEquals(2, GameCanvas.soundLevel);
        // Byte 1 of record 0 holds the sound level, 2 here, as in soundLevel.
        assertEquals(2, AppProps.loadRecord(0)[1]);
        assertEquals(text(54), str(GameScreen.selectText[2]));
        key(RIGHT);                  // sound off
        key(DOWN);
        key(RIGHT);                  // classic cards
        // Record 0 is written as soon as an option changes, before the page is left: byte 1 now
        // holds sound 0 and byte 3 holds design 0.
        byte[] r0 = AppProps.loadRecord(0);
        assertEquals(53, r0[0]);
        assertEquals(0, r0[1]);
        assertEquals(0, r0[3]);
        key(SOFT_RIGHT);
        waitForScreen(1);

        newStart();                  // setDefaultOptions's defaults are 2 and 1; the record gives 0 and 0
        assertEquals(0, GameCanvas.soundLevel);
        assertEquals(0, GameCanvas.designFlag);
        // This start's dialog is answered no, yet the page below shows the reloaded sound value 0.
        key(SOFT_RIGHT);             // enable sound: no
        openMainRow(5);
        waitForScreen(3);
        assertEquals(text(53), str(GameScreen.selectText[2]));
        assertEquals(text(57), str(GameScreen.selectText[4]));
        assertEquals(0, GameCanvas.soundLevel);
        key(SOFT_RIGHT);
    }

    @Test
    public void b_trophyUnlockedIsAnnouncedThenShownOnThePage() throws Exception {
        // Unlocking trophy 1 directly sets the low bits of record 1's byte 2, which are checked
        // after the page opens.
        CalendarGame.unlockFlag(1);  // as a first won game does
        openMainRow(3);
        // Screen 42 announces the new trophy before the trophy page (screen 41) opens, with the
        // cursor on slot 0.
        waitForScreen(42);
        assertEquals(0, CalendarGame.cursorSlot);
        assertEquals(1, AppProps.loadRecord(1)[2] & 3);
        key(SOFT_LEFT);
        waitForScreen(41);
        assertEquals(1, CalendarGame.unlockedMask & 3);   // trophy 1 unlocked, trophy 2 locked
        key(RIGHT);
        assertEquals(1, CalendarGame.cursorSlot);
        // titleImage and subtitleImage are private byte arrays; after the move to slot 1 they hold
        // texts 111 and 127.
        Field title = CalendarGame.class.getDeclaredField("titleImage");
        Field subtitle = CalendarGame.class.getDeclaredField("subtitleImage");
        title.setAccessible(true);
        subtitle.setAccessible(true);
        assertEquals(AppProps.getString(111), str((byte[]) title.get(null)));
        assertEquals(AppProps.getString(127), str((byte[]) subtitle.get(null)));
        key(SOFT_RIGHT);
    }

    @Test
    public void c_rulesOfThreeGamesOpen() throws Exception {
        openMainRow(6);
        waitForScreen(5);
        key(FIRE);
        waitForScreen(12);
        // Rows 0, 4 and 6 of the rules list are opened; each page's title is text 26 plus the row
        // index.
        int[] games = {0, 4, 6};
        for (int g = 0; g < games.length; g++) {
            while (GameScreen.selectedA != games[g]) {
                key(DOWN);
            }
            key(FIRE);
            waitForScreen(49);
            assertEquals(text(26 + games[g]), str(GameScreen.tmpArr));
            // A rules page has one heading, a row starting with "- ", for each positive entry in
            // the game's cardSets row, e.g. {3, 0, 1} gives two headings.
            int headings = 0;
            int sections = 0;
            String[] rows = menuRows();
            int[] set = SolitaireGame.cardSets[games[g]];
            for (int k = 0; k < set.length; k++) {
                if (set[k] > 0) {
                    sections++;
                }
            }
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].startsWith("- ")) {
                    headings++;
                }
            }
            assertEquals(sections, headings);
            key(SOFT_RIGHT);
            waitForScreen(12);
        }
        key(SOFT_RIGHT);
        waitForScreen(5);
        key(SOFT_RIGHT);
    }

    @Test
    public void d_statisticsCountAGivenUpGame() throws Exception {
        openMainRow(0);
        waitForScreen(10);
        key(FIRE);
        waitFor("the game", new Condition() {
            public boolean met() {
                return GameCanvas.state == 6;
            }
        });
        key(SOFT_RIGHT);
        waitForScreen(2);
        // UP from the first row wraps to the last row, which is give up.
        key(UP);                     // wraps to the last row
        assertEquals(text(84), menuRows()[GameScreen.selectedA]);
        key(FIRE);
        waitForScreen(25);
        key(SOFT_LEFT);
        waitForScreen(23);           // demo over
        byte[] r2 = AppProps.loadRecord(2);
        // Row 0 and row 1 each count one played game in column 0; row 1's column 1 stays 0 because
        // the game was given up.
        assertEquals(1, stat(r2, 0, 0));
        assertEquals(1, stat(r2, 1, 0));
        assertEquals(0, stat(r2, 1, 1));

        newStart();
        // Answers the first-start dialog after the new start.
        key(SOFT_LEFT);
        openMainRow(4);
        waitForScreen(11);
        String[] rows = menuRows();
        // The statistics page opens on the first selector value, with the played count as its
        // third row; the first game still reads 1 and the next game reads 0.
        assertEquals(text(25), rows[0]);
        assertEquals(text(179), rows[1]);
        assertEquals("1", rows[2]);
        key(RIGHT);                  // the first game
        assertEquals(1, GameScreen.isOption[1]);
        assertEquals("1", menuRows()[2]);
        key(RIGHT);
        assertEquals(2, GameScreen.isOption[1]);
        assertEquals("0", menuRows()[2]);
        key(SOFT_RIGHT);
    }

    @Test
    public void e_resetEmptiesTheStatistics() throws Exception {
        // The count from test d is still in memory when this test starts.
        assertEquals(1, GameCanvas.scoreTable[0][0]);
        openMainRow(5);
        waitForScreen(3);
        // Two rows down on the options page is the reset row; screen 14 asks for confirmation and
        // screen 56 follows the reset.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitForScreen(14);
        key(SOFT_LEFT);
        waitForScreen(56);
        // The reset zeroes every byte of record 2, the trophy byte of record 1 and byte 5 of
        // record 0.
        byte[] r2 = AppProps.loadRecord(2);
        for (int i = 0; i < r2.length; i++) {
            assertEquals(0, r2[i]);
        }
        assertEquals(0, AppProps.loadRecord(1)[2]);
        assertEquals(0, AppProps.loadRecord(0)[5]);
        key(SOFT_LEFT);
        waitForScreen(3);
        key(SOFT_RIGHT);
        openMainRow(4);
        waitForScreen(11);
        // Steps the game selector back to value 0 to read the total again.
        while (GameScreen.isOption[1] != 0) {
            key(LEFT);
        }
        assertEquals("0", menuRows()[2]);
        key(SOFT_RIGHT);
    }

    @Test
    public void f_exitClosesTheProgram() throws Exception {
        // running is a private flag; the program counts as ended once it reads false.
        final Field running = AppProps.class.getDeclaredField("running");
        running.setAccessible(true);
        openMainRow(9);
        waitForScreen(20);
        key(SOFT_LEFT);
        waitFor("the end of the program", new Condition() {
            public boolean met() {
                try {
                    return !running.getBoolean(null);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Exit leaves canvas state 1 and screen 57.
        assertEquals(1, GameCanvas.state);
        assertEquals(57, GameScreen.screenState);
    }
}
