/*
 * Checks the tour board's rules by writing CalendarGame's statics directly and calling its entry
 * points while holding the frame lock, so the MIDlet's frame thread cannot step the board in the
 * middle of a test. board() clears every tile and places the player, enterAfter() writes the
 * tile's result and re-enters the board with an outcome, and candidates() reads back the offered
 * moves; each test then compares phases, positions and candidate lists. Tile values 0 to 2 are the
 * dealt levels, 15 marks a won tile and 16 a lost one, as the statistics test shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the tour board (CalendarGame), run on the frame thread's lock of a started MIDlet. */
public class TourRulesTest extends MidletHarness {

    static Object lock;

    /**
     * Boots the MIDlet and passes screen 21 with the left soft key to reach screen 1, so every
     * test starts from the main menu; the lock is a private static of AppProps, read by
     * reflection.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitForScreen(21);
        key(SOFT_LEFT);
        waitForScreen(1);
        Field f = AppProps.class.getDeclaredField("frameLock");
        f.setAccessible(true);
        lock = f.get(null);
    }

    /**
     * Reads a private static of CalendarGame; get(null) works only because the field is static.
     */
    static Object field(String name) throws Exception {
        Field f = CalendarGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static byte[][] tiles() throws Exception {
        return (byte[][]) field("tileLevels");
    }

    /** An open board of level 0, standing on page/slot, coming from prevPage/prevSlot. */
    static void board(int page, int slot, int prevPage, int prevSlot) throws Exception {
        // Every tile goes back to level 0, so marks left by an earlier test or shuffle can neither
        // block nor add candidates.
        byte[][] t = tiles();
        for (int p = 0; p < t.length; p++) {
            for (int s = 0; s < t[p].length; s++) {
                t[p][s] = 0;
            }
        }
        CalendarGame.currentPage = page;
        CalendarGame.currentSlot = slot;
        // prevPage and prevSlot are private, so reflection sets them; they give the tile the
        // player came from, which a loss on the inner ring returns to.
        Field f = CalendarGame.class.getDeclaredField("prevPage");
        f.setAccessible(true);
        f.setInt(null, prevPage);
        f = CalendarGame.class.getDeclaredField("prevSlot");
        f.setAccessible(true);
        f.setInt(null, prevSlot);
        // Difficulty and unlock state start at 0 so the trophy test can see what one centre win
        // adds.
        CalendarGame.difficulty = 0;
        CalendarGame.bestDifficulty = 0;
        CalendarGame.pendingUnlocks = 0;
        CalendarGame.unlockedMask = 0;
    }

    /** Re-enters the board after a game with that outcome (0 none, 1 lost, 2 won); the tile shows level. */
    static void enterAfter(int outcome, int level) throws Exception {
        // The current tile gets the mark a finished game leaves, 15 after a win and 16 after a
        // loss, before the board is re-entered in phase 2.
        tiles()[CalendarGame.currentPage][CalendarGame.currentSlot] = (byte) level;
        CalendarGame.phase = 2;
        SolitaireGame.resultKind = outcome;
        CalendarGame.enterBoard(false);
        // The outcome is consumed: enterBoard leaves resultKind at 0.
        assertEquals(0, SolitaireGame.resultKind);
    }

    /** The offered candidates as {page, slot} pairs. */
    static int[][] candidates() throws Exception {
        // candidateCount is private; only that many rows of moveCandidates are copied.
        int n = ((Integer) field("candidateCount")).intValue();
        int[][] c = new int[n][];
        for (int i = 0; i < n; i++) {
            c[i] = new int[] {CalendarGame.moveCandidates[i][0], CalendarGame.moveCandidates[i][1]};
        }
        return c;
    }

    @Test
    public void shuffleDealsSevenTilesOfEachLevelAndStartsOnTheOuterRing() throws Exception {
        synchronized (lock) {
            // Shuffling is random, so twenty deals are checked; each must spread 21 tiles as seven
            // of each level 0 to 2, put the player on page 3 in phase 7 and reset bestScore from 5
            // to 0.
            for (int round = 0; round < 20; round++) {
                CalendarGame.bestScore = 5;
                CalendarGame.shuffleTiles();
                int[] count = new int[3];
                byte[][] t = tiles();
                for (int p = 0; p < t.length; p++) {
                    for (int s = 0; s < t[p].length; s++) {
                        // A leftover 15 or 16 would index past the three counters and throw, so
                        // this also proves every tile was redealt.
                        count[t[p][s]]++;
                    }
                }
                assertArrayEquals(new int[] {7, 7, 7}, count);
                assertEquals(3, CalendarGame.currentPage);
                assertEquals(7, CalendarGame.phase);
                assertEquals(0, CalendarGame.bestScore);
            }
        }
    }

    @Test
    public void candidatesOnEachRingWrapAtTheEndsAndSkipTakenTiles() throws Exception {
        synchronized (lock) {
            // From page 1 slot 3, coming from 2/6, the offers are the centre 0/0 and page 2 slots
            // 6, 7 and 0, the last wrapping past 7; the tile just left is offered again.
            board(1, 3, 2, 6);
            enterAfter(0, 15);
            assertArrayEquals(new int[][] {{0, 0}, {2, 6}, {2, 7}, {2, 0}}, candidates());
            // From 2/0 the offers are inner 1/3 and 1/0, ring neighbours 2/7 and 2/1, and outer
            // 3/7 and 3/0, each pair wrapping at slot 0.
            board(2, 0, 3, 0);
            enterAfter(0, 15);
            assertArrayEquals(new int[][] {{1, 3}, {1, 0}, {2, 7}, {2, 1}, {3, 7}, {3, 0}}, candidates());
            // With 3/7 won and 2/0 lost, both drop out of the offers from 2/7, leaving 1/3, 2/6
            // and 3/6.
            board(2, 7, 3, 7);
            tiles()[3][7] = 15;
            tiles()[2][0] = 16;
            enterAfter(0, 15);
            assertArrayEquals(new int[][] {{1, 3}, {2, 6}, {3, 6}}, candidates());
            // On the outer ring only page 2 slots 7 and 0 are offered, no neighbour on page 3.
            board(3, 7, 3, 7);
            enterAfter(0, 15);
            assertArrayEquals(new int[][] {{2, 7}, {2, 0}}, candidates());
            board(0, 0, 1, 0);
            enterAfter(0, 15);
            assertEquals(0, candidates().length);
        }
    }

    @Test
    public void aWinOffersCandidatesALossStepsBackOrSpinsAgain() throws Exception {
        synchronized (lock) {
            // A win on outer tile 3/4 keeps phase 2 and offers 2/4 and 2/5.
            board(3, 4, 3, 4);
            enterAfter(2, 15);
            assertEquals(2, CalendarGame.phase);
            assertArrayEquals(new int[][] {{2, 4}, {2, 5}}, candidates());

            board(2, 4, 3, 4);   // lost on the inner ring: back to the tile it came from
            tiles()[3][4] = 15;
            enterAfter(1, 16);
            assertEquals(3, CalendarGame.currentPage);
            assertEquals(4, CalendarGame.currentSlot);
            assertEquals(2, CalendarGame.phase);
            // Back on 3/4, the lost 2/4 is skipped, so only 2/5 is left.
            assertArrayEquals(new int[][] {{2, 5}}, candidates());

            board(3, 2, 3, 2);   // lost on the outer ring: the wheel spins again
            enterAfter(1, 16);
            // Phase 0 is the spinning wheel; the player stays on page 3.
            assertEquals(0, CalendarGame.phase);
            assertEquals(3, CalendarGame.currentPage);

            board(3, 2, 3, 2);   // one outer tile left: its game is launched
            for (int s = 0; s < 8; s++) {
                tiles()[3][s] = 16;
            }
            // Slot 5, at level 1, is the only outer tile not lost, so phase 3 launches it at once;
            // level 1 gives game id 2.
            tiles()[3][5] = 1;
            enterAfter(1, 16);
            assertEquals(3, CalendarGame.phase);
            assertEquals(5, CalendarGame.currentSlot);
            assertEquals(2, GameCanvas.startId);

            board(2, 1, 2, 0);   // won, but nowhere to go: the tour is over
            // With 1/0, 2/0, 2/2, 3/0 and 3/1 taken, a win on 2/1 leaves no candidate and phase 4
            // ends the tour.
            tiles()[1][0] = tiles()[2][0] = tiles()[2][2] = 16;
            tiles()[3][0] = tiles()[3][1] = 15;
            enterAfter(2, 15);
            assertEquals(4, CalendarGame.phase);
        }
    }

    @Test
    public void winningTheCentreUnlocksTheTrophyAndOpensTheNextDifficulty() throws Exception {
        synchronized (lock) {
            // Trophy number per difficulty 0 to 3; the expected mask is 1 << (trophy - 1), as
            // minus binds tighter than the shift, so difficulty 0 gives bit 7, value 128.
            int[] trophy = {8, 9, 14, 15};
            for (int d = 0; d < 4; d++) {
                // Each round wins the centre 0/0, entered from 1/2, at difficulty d; phase 5
                // follows and both difficulties rise by one, stopping at 3.
                board(0, 0, 1, 2);
                CalendarGame.difficulty = (byte) d;
                CalendarGame.bestDifficulty = (byte) d;
                enterAfter(2, 15);
                assertEquals(5, CalendarGame.phase);
                assertEquals(1 << trophy[d] - 1, CalendarGame.pendingUnlocks);
                assertEquals(d < 3 ? d + 1 : 3, CalendarGame.difficulty);
                assertEquals(d < 3 ? d + 1 : 3, CalendarGame.bestDifficulty);
            }
            // A lost centre ends the tour in phase 4 with no unlock; the difficulty board() set to
            // 0 is not raised.
            board(0, 0, 1, 2);
            enterAfter(1, 16);
            assertEquals(4, CalendarGame.phase);
            assertEquals(0, CalendarGame.pendingUnlocks);
            assertEquals(0, CalendarGame.difficulty);
        }
    }

    @Test
    public void aTourResultMarksTheTileNotTheDailyScore() throws Exception {
        // updateStatistics is private and static, hence reflection and invoke(null).
        Method stats = SolitaireGame.class.getDeclaredMethod("updateStatistics");
        stats.setAccessible(true);
        synchronized (lock) {
            int mode = GameCanvas.mode;
            // Mode 3 is the mode TourTest sees while a tour game is played; the old mode is put
            // back at the end.
            GameCanvas.mode = 3;
            // A copy of the daily completions, to show a tour result leaves them unchanged.
            int[] daily = CalendarGame.dayCompletion.clone();
            board(2, 3, 3, 3);
            CalendarGame.bestScore = 0;
            CalendarGame.lastMenuFlag = 4;
            SolitaireGame.elapsedSeconds = 100;
            SolitaireGame.resultKind = 2;
            // A win after 100 seconds marks tile 2/3 with 15, keeps phase 2, sets bestScore to 100
            // and clears bit 4 of lastMenuFlag.
            stats.invoke(null);
            assertEquals(15, tiles()[2][3]);
            assertEquals(2, CalendarGame.phase);
            assertEquals(100, CalendarGame.bestScore);
            assertEquals(0, CalendarGame.lastMenuFlag & 4);
            CalendarGame.currentSlot = 4;
            SolitaireGame.resultKind = 1;
            // A loss on 2/4 with the same 100 seconds marks 16 and lifts bestScore from 100 to
            // 360.
            stats.invoke(null);
            assertEquals(16, tiles()[2][4]);
            assertEquals(360, CalendarGame.bestScore);
            assertArrayEquals(daily, CalendarGame.dayCompletion);
            GameCanvas.mode = mode;
            SolitaireGame.resultKind = 0;
        }
    }

    @Test
    public void recordOneKeepsBoardPhaseAndDifficulty() throws Exception {
        synchronized (lock) {
            board(3, 5, 3, 5);
            byte[][] t = tiles();
            byte[][] kept = new byte[t.length][];
            // A mix of levels and a won and a lost tile, so a save dropping any value would show.
            t[1][1] = 1;
            t[3][3] = 2;
            t[3][5] = 15;
            t[2][5] = 16;
            // Rows are cloned one by one; cloning only the outer array would share rows with
            // tileLevels and compare them with themselves.
            for (int p = 0; p < t.length; p++) {
                kept[p] = t[p].clone();
            }
            CalendarGame.difficulty = 2;
            CalendarGame.phase = 2;
            CalendarGame.bestScore = 300;
            CalendarGame.writeSave();

            // Shuffling and zeroing the difficulty overwrite the tiles, phase, score and
            // difficulty, so the checks below pass only if loadSave restores them.
            CalendarGame.shuffleTiles();
            CalendarGame.difficulty = 0;
            CalendarGame.loadSave();
            assertEquals(2, CalendarGame.difficulty);
            assertEquals(2, CalendarGame.phase);
            assertEquals(3, CalendarGame.currentPage);
            assertEquals(5, CalendarGame.currentSlot);
            assertEquals(300, CalendarGame.bestScore);
            // Rows are read again through tiles() after loading.
            for (int p = 0; p < t.length; p++) {
                assertArrayEquals(kept[p], tiles()[p]);
            }
        }
    }
}
