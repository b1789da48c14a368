/*
 * Checks CalendarGame's date, slot, scoring, history and save rules inside one running MIDlet
 * started for the whole class. Most tests set CalendarGame's static fields directly and call its
 * private methods through reflection by name. The others drive the real screens with MidletHarness
 * key presses and waits, and return to screen 1 so the next test starts there. CalendarGame's
 * static state is shared between tests, so each test sets the fields it depends on before use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the daily calendar, run inside a started MIDlet (records, texts, layout) parked on the main menu. */
public class CalendarRulesTest {

    static final int NONE = 17185;   // no score recorded for the day

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        MidletHarness.start();
        MidletHarness.waitForScreen(21);
        // The left soft key leaves screen 21; the navigating tests assume the app was brought to
        // screen 1 here.
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.waitForScreen(1);
    }

    static void call(String name) throws Exception {
        // Invokes a private static no-argument method by name. An exception inside it arrives
        // wrapped in InvocationTargetException.
        Method m = CalendarGame.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    static void shiftHistory(int savedMonth, int savedYear) throws Exception {
        // The arguments are the month and year the history was saved in. Callers set currentMonth
        // and currentYear first as the month to shift to.
        Method m = CalendarGame.class.getDeclaredMethod("shiftHistory", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, savedMonth, savedYear);
    }

    /** computeToday counts whole days of the wall clock since 1970 (no zone offset), Monday = 0. */
    @Test
    public void todayMatchesJavaCalendar() throws Exception {
        Calendar c;
        int day;
        do {
            // The GMT day is read before and after computeToday, so a call that crosses midnight
            // GMT is repeated rather than compared against the wrong date.
            day = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_YEAR);
            call("computeToday");
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } while (c.get(Calendar.DAY_OF_YEAR) != day);   // the date changed during the call
        // The day is expected zero-based: 0 on the 1st.
        assertEquals(c.get(Calendar.DAY_OF_MONTH) - 1, CalendarGame.daysSinceEpoch);
        assertEquals(c.get(Calendar.MONTH), CalendarGame.currentMonth);
        assertEquals(c.get(Calendar.YEAR), CalendarGame.currentYear);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Java's DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 mod 7 makes Monday 0
        // and Sunday 6, e.g. Monday 2 gives 7 % 7 = 0 and Sunday 1 gives 6.
        assertEquals("weekday of the 1st", (c.get(Calendar.DAY_OF_WEEK) + 5) % 7, CalendarGame.dayOfWeek);
    }

    @Test
    public void eachDayKeepsItsGameAndSeed() throws Exception {
        DailyGameTest.openCalendar();
        int days = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getActualMaximum(Calendar.DAY_OF_MONTH);
        // One slot per day of the current month, as dealt when the calendar opened.
        int[] slots = Arrays.copyOf(CalendarGame.shuffledTiles, days);
        // Reseeding the shared generator before computeSlots shows that the slots do not depend on
        // the generator's earlier state.
        GameCanvas.seedRandom(12345);   // whatever the generator did before
        call("computeSlots");
        assertArrayEquals(slots, Arrays.copyOf(CalendarGame.shuffledTiles, days));
        MidletHarness.key(MidletHarness.UP);
        while (CalendarGame.viewMonth == CalendarGame.currentMonth) {
            MidletHarness.key(MidletHarness.UP);   // to the month before
        }
        while (CalendarGame.viewMonth != CalendarGame.currentMonth) {
            MidletHarness.key(MidletHarness.DOWN);   // and back
        }
        // After viewing another month, the current month's slots must be rebuilt identically.
        assertArrayEquals(slots, Arrays.copyOf(CalendarGame.shuffledTiles, days));
        int[] count = new int[13];
        for (int day = 0; day < days; day++) {   // 12 games dealt round the month, then shuffled
            // The top byte of each slot is its game number. Each of games 1-12 must appear at
            // least twice, which needs 24 days and so holds in every month.
            count[slots[day] >> 24]++;
        }
        for (int game = 1; game <= 12; game++) {
            assertTrue("game " + game + " in " + Arrays.toString(count), count[game] >= 2);
        }
        // Leaves the calendar so the class is back on screen 1.
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitForScreen(1);
    }

    @Test
    public void aDayIsScoredOnceAndTheMonthTotalUnlocksTrophies() throws Exception {
        Arrays.fill(CalendarGame.dayCompletion, NONE);
        // Entries 0-30 are this month's days and 31-61 last month's; only the first half adds to
        // totalScore.
        CalendarGame.dayCompletion[31] = 5000;   // last month does not count
        CalendarGame.dayCompletion[2] = 17186;   // a day struck out is still open
        CalendarGame.pendingUnlocks = 0;
        CalendarGame.todayDate = 2;
        assertTrue(CalendarGame.recordDayScore(9000));
        // A second score for the same day returns false and keeps 9000, so a day is scored once.
        assertFalse(CalendarGame.recordDayScore(100));
        assertEquals(9000, CalendarGame.dayCompletion[2]);
        assertEquals(9000, CalendarGame.totalScore);
        // 9000 alone unlocks nothing. At a total of 10000 bit 10 is set, and at 25000 bit 11 as
        // well.
        assertEquals(0, CalendarGame.pendingUnlocks);
        CalendarGame.todayDate = 30;
        assertTrue(CalendarGame.recordDayScore(1000));
        assertEquals(10000, CalendarGame.totalScore);
        assertEquals(1 << 10, CalendarGame.pendingUnlocks & (3 << 10));
        CalendarGame.todayDate = 0;
        assertTrue(CalendarGame.recordDayScore(15000));
        assertEquals(3 << 10, CalendarGame.pendingUnlocks & (3 << 10));
        // Cleared so later tests do not see these unlocks.
        CalendarGame.pendingUnlocks = 0;
    }

    @Test
    public void aNewMonthMovesTheScoresAndALongGapClearsThem() throws Exception {
        call("computeToday");
        // The real month and year are kept and restored in finally, because the test overwrites
        // them.
        int month = CalendarGame.currentMonth, year = CalendarGame.currentYear;
        try {
            for (int i = 0; i < 62; i++) {
                // This month holds 100+i and last month 7, so the test can tell which half moved.
                CalendarGame.dayCompletion[i] = i < 31 ? 100 + i : 7;
            }
            CalendarGame.currentMonth = 0;   // January, saved in December
            CalendarGame.currentYear = 2027;
            // One month later, this month's scores become last month's, the old last month is
            // dropped, and the total is recomputed from the now empty month as 0.
            shiftHistory(11, 2026);
            for (int i = 0; i < 31; i++) {
                assertEquals(NONE, CalendarGame.dayCompletion[i]);
                assertEquals(100 + i, CalendarGame.dayCompletion[31 + i]);
            }
            assertEquals(0, CalendarGame.totalScore);

            CalendarGame.dayCompletion[4] = 250;
            shiftHistory(0, 2027);   // same month: kept
            assertEquals(250, CalendarGame.dayCompletion[4]);
            // The total is recomputed even when nothing moves: 250 from the one scored day.
            assertEquals(250, CalendarGame.totalScore);

            CalendarGame.currentMonth = 2;   // March, saved four months before
            // More than one month apart, both halves are cleared, last month's too.
            shiftHistory(10, 2026);
            int[] none = new int[62];
            Arrays.fill(none, NONE);
            assertArrayEquals(none, CalendarGame.dayCompletion);
            assertEquals(0, CalendarGame.totalScore);
        } finally {
            CalendarGame.currentMonth = month;
            CalendarGame.currentYear = year;
        }
    }

    /** In-game menu: right soft key, the row with the given text, yes. Ends on the demo-over screen. */
    static void fromGameMenu(int rowText) throws Exception {
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        DailyGameTest.waitForState(7);
        // The row is found by its text, so the test does not depend on its position in the menu.
        int row = Arrays.asList(MidletHarness.menuRows()).indexOf(MidletHarness.text(rowText));
        while (GameScreen.selectedA != row) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.waitForScreen(23);
    }

    static void openDailyGame() throws Exception {
        MidletHarness.waitForScreen(1);
        // Moves the selection to row 1 from either side, then opens it.
        while (GameScreen.selectedA != 1) {
            MidletHarness.key(GameScreen.selectedA < 1 ? MidletHarness.DOWN : MidletHarness.UP);
        }
        MidletHarness.key(MidletHarness.FIRE);
    }

    @Test
    public void aSavedDailyGameResumesForItsOwnDayOrIsDropped() throws Exception {
        // Starts from an empty calendar and lastMenuFlag 0, written to the record so the restarts
        // below read the same state.
        Arrays.fill(CalendarGame.dayCompletion, NONE);
        CalendarGame.lastMenuFlag = 0;
        CalendarGame.writeSave();
        DailyGameTest.openCalendar();
        if (CalendarGame.todayDate >= 7) {
            MidletHarness.key(MidletHarness.UP);   // a day of last week
        }
        // After an UP, todayDate holds the chosen day, so the later checks show the saved game
        // scores its own day and not today.
        int day = CalendarGame.todayDate;
        MidletHarness.key(MidletHarness.FIRE);
        DailyGameTest.waitForState(6);
        String dealt = DailyGameTest.deck();
        fromGameMenu(83);   // save and quit
        assertEquals(2, CalendarGame.lastMenuFlag);

        DailyGameTest.restart();
        openDailyGame();
        MidletHarness.waitForScreen(28);   // continue where you left off?
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        DailyGameTest.waitForState(6);
        assertEquals(72, GameScreen.screenState);
        // The resumed game has the deck that was saved.
        assertEquals(dealt, DailyGameTest.deck());
        DailyGameTest.giveUp(40);
        // Giving up scores 40 on the chosen day, and the month total becomes 40.
        assertEquals(40, CalendarGame.dayCompletion[day]);
        assertEquals(40, CalendarGame.totalScore);

        DailyGameTest.restart();
        DailyGameTest.openCalendar();
        MidletHarness.key(MidletHarness.FIRE);
        DailyGameTest.waitForState(6);
        fromGameMenu(83);
        DailyGameTest.restart();
        openDailyGame();
        MidletHarness.waitForScreen(28);
        // Declining to continue leads to screen 29, and confirming there drops the saved game.
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitForScreen(29);   // start again?
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.waitForScreen(7);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        DailyGameTest.restart();
        DailyGameTest.openCalendar();   // the dropped game is not offered again
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitForScreen(1);
    }

    @Test
    public void recordOneIsReadBackTheSame() throws Exception {
        call("computeToday");
        int[] days = new int[62];
        for (int i = 0; i < 62; i++) {
            days[i] = i % 5 == 0 ? NONE : i * 523;   // up to 31903: both bytes in use
        }
        System.arraycopy(days, 0, CalendarGame.dayCompletion, 0, 62);
        CalendarGame.dailyGamesFinished = 17;
        CalendarGame.lastMenuFlag = 2;
        CalendarGame.todayDate = 12;
        CalendarGame.unlockedMask = 0x0c05;
        CalendarGame.dayStreak = 3;
        CalendarGame.writeSave();
        // Kept so it can be compared with a second save after loading.
        byte[] written = AppProps.loadRecord(1);

        Arrays.fill(CalendarGame.dayCompletion, 0);
        CalendarGame.dailyGamesFinished = 0;
        CalendarGame.lastMenuFlag = 0;
        CalendarGame.todayDate = 0;
        CalendarGame.unlockedMask = 0;
        CalendarGame.dayStreak = 0;
        CalendarGame.loadSave();   // the restore of a new start

        assertArrayEquals(days, CalendarGame.dayCompletion);
        assertEquals(17, CalendarGame.dailyGamesFinished);
        assertEquals(2, CalendarGame.lastMenuFlag);
        assertEquals("the day of a saved daily game", 12, CalendarGame.todayDate);
        assertEquals(0x0c05, CalendarGame.unlockedMask);
        assertEquals(3, CalendarGame.dayStreak);
        CalendarGame.writeSave();
        // A second write after loading must give the same bytes, so loadSave and writeSave
        // round-trip these fields exactly.
        assertArrayEquals(written, AppProps.loadRecord(1));
    }
}
