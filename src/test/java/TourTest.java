/*
 * Plays one tour through the running MIDlet by key presses: open the tour, stop the wheel, give up
 * the dealt game, return to the board, take the first candidate, then save and quit and resume.
 * Each quit ends the demo on screen 23, so restartAndOpenTour resets the board statics by hand and
 * restarts the program, and the board seen after a restart comes from the saved records. Board
 * statics are read directly or by reflection; the frame lock is taken only where statics are
 * written or a frame is painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The solitaire tour played through the MIDlet, as a user would, demo edition (a game ends on screen 23). */
public class TourTest extends MidletHarness {

    /**
     * Game id per tile level: a tile of level L starts game GAME_IDS[L], whose name is string 26 +
     * id - 1.
     */
    static final int[] GAME_IDS = {1, 2, 4, 9, 3, 7, 6, 11, 8, 10, 12, 5};

    static Object field(String name) throws Exception {
        Field f = CalendarGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object frameLock() throws Exception {
        Field f = AppProps.class.getDeclaredField("frameLock");
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Wrapped notices carry line breaks and runs of spaces; flattening them lets a whole message
     * be compared with its string.
     */
    static String noticeText() {
        return new String(CalendarGame.currentText).replace('\n', ' ').replaceAll(" +", " ");
    }

    /** Presses FIRE until the board's message panel has gone. */
    static void dismissNotice() throws Exception {
        // At most ten presses; the wait then requires the panel state to reach 0.
        for (int i = 0; i < 10 && CalendarGame.screenState == 1; i++) {
            key(FIRE);
        }
        waitFor("the notice to close", new Condition() {
            public boolean met() {
                return CalendarGame.screenState == 0;
            }
        });
    }

    static void waitForPhase(final int phase) throws Exception {
        waitFor("board phase " + phase, new Condition() {
            public boolean met() {
                return CalendarGame.phase == phase;
            }
        });
    }

    static void waitForPlay() throws Exception {
        waitFor("the game to be played", new Condition() {
            public boolean met() {
                return GameCanvas.state == 6;
            }
        });
    }

    /** In-game menu (right soft key), the row with text id, then the confirming left soft key: the demo ends on 23. */
    static void inGameMenu(int textId) throws Exception {
        key(SOFT_RIGHT);
        waitFor("the in-game menu", new Condition() {
            public boolean met() {
                return GameCanvas.state == 7 && GameScreen.screenState == 2;
            }
        });
        // Moves down until the selected row shows the wanted text, so the row order does not
        // matter.
        while (!menuRows()[GameScreen.selectedA].equals(text(textId))) {
            key(DOWN);
        }
        key(FIRE);
        key(SOFT_LEFT);
        waitForScreen(23);
    }

    /** The demo quits after a game: the program starts again with fresh statics and the records kept. */
    static void restartAndOpenTour() throws Exception {
        // Shuffling resets the board statics while the frame thread is held, so tiles, phase and
        // candidates seen after the restart must come from the records.
        synchronized (frameLock()) {
            CalendarGame.shuffleTiles();
            CalendarGame.lastMenuFlag = 0;
            SolitaireGame.resultKind = 0;
            GameCanvas.changeState(0);
        }
        waitForScreen(1);
        // The main menu row with text 16 opens the tour; screen 8 asks, with string 85, whether to
        // continue.
        while (!menuRows()[GameScreen.selectedA].equals(text(16))) {
            key(DOWN);
        }
        key(FIRE);
        waitForScreen(8);
        assertEquals(AppProps.getString(85), noticeText());
        key(SOFT_LEFT);   // yes, continue
    }

    @Test
    public void tourSpinsPlaysLosesOffersCandidatesAndResumesASavedGame() throws Exception {
        start();
        waitForScreen(21);
        key(SOFT_LEFT);
        waitForScreen(1);
        // Two steps down select the third row of the main menu.
        key(DOWN);
        key(DOWN);
        key(FIRE);   // solitaire tour
        waitForScreen(9);
        assertEquals(0, CalendarGame.difficulty);
        assertEquals(0, CalendarGame.phase);
        String ticker = new String(CalendarGame.tickerBytes);
        // The ticker names the games of levels 0 to 2, none at its very start.
        for (int i = 0; i < 3; i++) {
            assertTrue(ticker, ticker.indexOf(AppProps.getString(26 + GAME_IDS[i] - 1)) > 0);
        }
        dismissNotice();
        // Ten frames of spinning before FIRE.
        frames(10);
        key(FIRE);   // stops the wheel
        waitForPhase(3);
        int page = CalendarGame.currentPage, slot = CalendarGame.currentSlot;
        byte[][] tiles = (byte[][]) field("tileLevels");
        assertEquals(3, page);
        int game = GAME_IDS[tiles[page][slot]];
        waitForPhase(6);
        assertEquals(AppProps.getString(168) + AppProps.getString(26 + game - 1), noticeText());
        dismissNotice();
        waitForPlay();
        assertEquals(3, GameCanvas.mode);
        assertEquals(game, GameCanvas.startId);

        inGameMenu(84);   // give up
        restartAndOpenTour();
        waitForScreen(9);
        tiles = (byte[][]) field("tileLevels");
        // After giving up, the tile is marked 16 as lost, and phase 2 offers two candidates, the
        // first on page 2 at the same slot.
        assertEquals(16, tiles[3][slot]);
        assertEquals(2, CalendarGame.phase);
        assertEquals(2, field("candidateCount"));
        assertEquals(2, CalendarGame.moveCandidates[0][0]);
        assertEquals(slot, CalendarGame.moveCandidates[0][1]);
        // Paints one frame into an off-screen image under the lock, running the board's drawing
        // with candidates shown; the pixels are not checked.
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        synchronized (frameLock()) {
            GameScreen.paint(image.getGraphics());   // background, tiles, candidates, ticker
        }
        dismissNotice();
        // Key 1 takes the first candidate.
        key('1');
        waitForPhase(3);
        assertEquals(2, CalendarGame.currentPage);
        assertEquals(slot, CalendarGame.currentSlot);
        game = GAME_IDS[tiles[2][slot]];
        waitForPhase(6);
        dismissNotice();
        waitForPlay();
        assertEquals(game, GameCanvas.startId);

        inGameMenu(83);   // save and quit
        // Record 5 holds the saved game; its first byte is the game id.
        byte[] saved = AppProps.loadRecord(5);
        assertNotNull(saved);
        assertEquals(game, saved[0]);
        restartAndOpenTour();
        // Resuming goes straight back into play, in tour mode with the saved game and screen state
        // 52.
        waitForPlay();
        assertEquals(52, GameScreen.screenState);
        assertEquals(3, GameCanvas.mode);
        assertEquals(game, GameCanvas.startId);
    }
}
