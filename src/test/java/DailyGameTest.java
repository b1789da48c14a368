/*
 * Drives the calendar's daily game end to end through the running MIDlet. It opens the calendar
 * from the main menu and checks that the cursor box and the footer mark today's cell and game. It
 * then plays that game, gives it up with a set score, and reads the score back from memory and
 * from saved record 1. Next it clears the in-memory calendar and restarts, checking that the
 * stored score reappears, that the same deck is dealt, and that a second give-up leaves the first
 * score untouched. The helpers share the game classes' static state, and each waits on a screen or
 * canvas state that the step before it reaches, so they only work in the order the test calls
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The daily game as a player meets it, from the MIDlet start, on the date of the run. */
public class DailyGameTest {

    /** Keeps the strings the calendar draws and the top-left corner of the cursor box. */
    static class Screen extends Graphics {
        /**
         * Every drawString argument in call order, so the assertions use contains rather than
         * positions.
         */
        Vector texts = new Vector();
        /**
         * The cursor fields start at -1 so that only the first matching fillRect is recorded;
         * color holds the last colour set by either overload.
         */
        int color, cursorX = -1, cursorY = -1;

        public void drawString(String s, int x, int y, int anchor) {
            texts.addElement(s);
        }

        public void setColor(int c) {
            color = c;
        }

        public void setColor(int r, int g, int b) {
            // Packs the channels as 0xRRGGBB, e.g. (255, 0, 0) gives 0xFF0000, so fillRect
            // compares one int whichever setColor was used.
            color = r << 16 | g << 8 | b;
        }

        public void fillRect(int x, int y, int w, int h) {
            // The offsets +2 and +1 map this bar's corner to the corner the test computes from
            // gridLeft and gridTop.
            if (color == -490819 && cursorX < 0) {   // first bar of CalendarGame.drawBox
                cursorX = x + 2;
                cursorY = y + 1;
            }
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void setFont(Font f) {
        }
    }

    static Screen drawCalendar() {
        Screen s = new Screen();
        // Reads calendar state that the running MIDlet set up, so openCalendar must have run
        // first.
        CalendarGame.drawCalendar(s, true);
        return s;
    }

    static void openCalendar() throws Exception {
        MidletHarness.waitForScreen(1);
        // Checks that the main menu's second row is the calendar entry before the loop below aims
        // at row 1.
        assertEquals(MidletHarness.text(15), MidletHarness.menuRows()[1]);
        // Steps toward row 1 from whichever side the selection is on; key waits frames, so
        // selectedA is updated before each check.
        while (GameScreen.selectedA != 1) {
            MidletHarness.key(GameScreen.selectedA < 1 ? MidletHarness.DOWN : MidletHarness.UP);
        }
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.waitForScreen(7);
        // Two more frames let the calendar's view state settle before drawCalendar reads it.
        MidletHarness.frames(2);
    }

    static void waitForState(final int state) throws Exception {
        // Polls GameCanvas.state until it equals state, failing after waitFor's timeout.
        MidletHarness.waitFor("canvas state " + state, new MidletHarness.Condition() {
            public boolean met() {
                return GameCanvas.state == state;
            }
        });
    }

    /** The deck of the game in play, in dealt order, without the face-up and position bits. */
    static String deck() {
        int[] cards = new int[SolitaireGame.deckSize];
        for (int i = 0; i < cards.length; i++) {
            // 0x3ff keeps bits 0 to 9, so two deals of the same cards compare equal whatever their
            // other bits hold.
            cards[i] = SolitaireGame.cardValues[i] & 0x3ff;
        }
        return Arrays.toString(cards);
    }

    /** Ends the game in play through the in-game menu: right soft key, "give up", yes. */
    static void giveUp(int points) throws Exception {
        SolitaireGame.score = points;   // stands in for the points a player would have made
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        waitForState(7);
        // Finds the give-up row by its text rather than a fixed index; DOWN is then pressed until
        // the selection reaches it.
        int row = Arrays.asList(MidletHarness.menuRows()).indexOf(MidletHarness.text(84));
        while (GameScreen.selectedA != row) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        // FIRE picks give up and SOFT_LEFT confirms it.
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        MidletHarness.waitForScreen(23);   // the demo edition ends the program after a game
    }

    /** Starts the program again on the records it left: a fresh start holds no calendar in memory. */
    static void restart() throws Exception {
        // Zeroes the day scores, the month total and today's date, so anything the calendar shows
        // after the restart can only come from the records it loads.
        Arrays.fill(CalendarGame.dayCompletion, 0);
        CalendarGame.totalScore = 0;
        CalendarGame.todayDate = 0;
        GameCanvas.clearRegions();
        GameScreen.introPending = true;
        GameCanvas.subState = 0;
        // Going back to state 0 with introPending set makes the canvas run its boot again.
        GameCanvas.state = 0;
        // Screen 21 is the first-start dialog; the left soft key answers it.
        MidletHarness.waitForScreen(21);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
    }

    @Test
    public void todaysGameIsScoredOnceAndDealsTheSameCardsAfterARestart() throws Exception {
        MidletHarness.start();
        MidletHarness.waitForScreen(21);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        openCalendar();

        // Day of the month in GMT minus one, so the first of the month is 0; the next line checks
        // that todayDate counts the same way.
        int today = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals(today, CalendarGame.todayDate);
        // Adds the weekday offset of the month's first day: with offset 3 and today 9, cell 12
        // sits in row 12 / 7 = 1, column 12 % 7 = 5.
        int cell = today + CalendarGame.viewFirstWeekday;
        // Neighbouring cells lie cellSize plus one pixel apart.
        int step = CalendarGame.cellSize + 1;
        Screen shown = drawCalendar();
        assertEquals("the cursor box marks today", CalendarGame.gridLeft + cell % 7 * step, shown.cursorX);
        assertEquals(CalendarGame.gridTop + cell / 7 * step, shown.cursorY);
        // The game id is the top byte of today's tile; game names start at text 26, so id 1 reads
        // text 26.
        int game = CalendarGame.shuffledTiles[today] >> 24;
        String name = AppProps.getString(26 + game - 1);
        assertTrue("footer " + shown.texts, shown.texts.contains(name));

        MidletHarness.key(MidletHarness.FIRE);
        waitForState(6);
        assertEquals(2, GameCanvas.mode);
        assertEquals(game, GameCanvas.startId);
        String dealt = deck();
        giveUp(321);
        // The given-up score becomes the day's completion value, is added to the month total and
        // counts as one finished daily game.
        assertEquals(321, CalendarGame.dayCompletion[today]);
        assertEquals(321, CalendarGame.totalScore);
        assertEquals(1, CalendarGame.dailyGamesFinished);
        byte[] saved = AppProps.loadRecord(1);
        // Record 1 keeps each day's score as two bytes, low byte first, from offset 13: for today
        // 4 it reads bytes 21 and 22, and 321 = 0x141 is stored as 0x41, 0x01.
        assertEquals(321, saved[13 + 2 * today] & 0xff | (saved[14 + 2 * today] & 0xff) << 8);

        restart();
        openCalendar();
        shown = drawCalendar();
        // The footer now shows the game name followed by " - 321", so the score was reloaded from
        // record 1.
        assertTrue("footer " + shown.texts, shown.texts.contains(name + " - 321"));
        assertTrue("month total " + shown.texts, shown.texts.contains("321"));

        MidletHarness.key(MidletHarness.FIRE);
        waitForState(6);
        assertEquals("the same day deals the same cards", dealt, deck());
        giveUp(999);
        // A second give-up with 999 leaves the day score, the total and the count as they were.
        assertEquals("a day is scored once", 321, CalendarGame.dayCompletion[today]);
        assertEquals(321, CalendarGame.totalScore);
        assertEquals(1, CalendarGame.dailyGamesFinished);
    }
}
