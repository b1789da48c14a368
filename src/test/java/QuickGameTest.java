import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class QuickGameTest extends MidletHarness {

    static void waitForPlay() throws Exception {
        waitFor("play", new Condition() {
            public boolean met() {
                // Play means state 6, phase 3, no animation running and no animation script
                // pending. Moves are made and checked only then.
                return GameCanvas.state == 6 && SolitaireGame.phase == 3 && SolitaireGame.animations.size() == 0
                    && SolitaireGame.animScript == null;
            }
        });
    }

    static void waitForPhase(final int phase) throws Exception {
        waitFor("phase " + phase, new Condition() {
            public boolean met() {
                return SolitaireGame.phase == phase && SolitaireGame.animScript == null;
            }
        });
    }

    /** Opens the in-game menu with the right soft key and picks the row with this text. */
    static void menu(int textId) throws Exception {
        key(SOFT_RIGHT);
        waitFor("the in-game menu", new Condition() {
            public boolean met() {
                return GameCanvas.state == 7 && GameScreen.screenState == 2;
            }
        });
        int row = Arrays.asList(menuRows()).indexOf(text(textId));
        // A missing row fails here. Otherwise indexOf's -1 would skip the loop and pick row 0.
        assertTrue(row >= 0);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void tap(ItemChain pile) throws Exception {
        // posX is in board coordinates, and adding scrollOffset gives the screen x the pointer
        // must hit.
        int x = pile.posX + SolitaireGame.scrollOffset;
        AppProps.canvas.pointerPressed(x, pile.posY);
        frames(3);
        AppProps.canvas.pointerReleased(x, pile.posY);
        frames(3);
    }

    @Test
    public void playsFreeCellFromTheMenuThenResumesItAfterSaveAndQuit() throws Exception {
        start();
        waitForScreen(21);
        key(SOFT_LEFT);
        waitForScreen(1);
        key(FIRE);                      // quick game
        waitForScreen(10);
        key(RIGHT);                     // Klondike (draw 3) -> FreeCell, its board drawn under the row
        assertEquals(text(27), new String(GameScreen.selectText[0]));
        assertEquals(2, GameCanvas.activeScene.variant);
        // A FreeCell board has 18 stacks.
        assertEquals(18, SolitaireGame.stackCount);
        key(SOFT_LEFT);                 // play
        waitFor("the tip page over the dealt game", new Condition() {
            public boolean met() {
                return GameCanvas.state == 6 && SolitaireGame.hintMode == 2;
            }
        });
        key(FIRE);
        waitForPlay();

        // by keys: the first column's top card to the free cell above it
        ItemChain column = SolitaireGame.stacks[SolitaireGame.reserveStart];
        ItemChain cell = SolitaireGame.stacks[SolitaireGame.foundationStart];
        ItemChain nextCell = SolitaireGame.stacks[SolitaireGame.foundationStart + 1];
        int card = column.tailIndex;
        // LEFT then FIRE picks up the column's top card, and phase 4 lasts while it is held. UP
        // then FIRE drops it on the cell.
        key(LEFT);
        key(FIRE);
        waitForPhase(4);
        key(UP);
        key(FIRE);
        waitForPlay();
        // The column has one card fewer, and that card is now on top of the cell.
        assertEquals(6, column.size);
        assertEquals(card, cell.tailIndex);

        // by the pointer: tap the card in the cell, then the next cell
        tap(cell);
        waitForPhase(4);
        tap(nextCell);
        waitForPlay();
        assertTrue("a tap picks up the card in the cell", cell.isEmpty());
        assertEquals(card, nextCell.tailIndex);

        menu(41);                       // undo
        waitForPlay();
        assertEquals(card, cell.tailIndex);
        assertTrue(nextCell.isEmpty());

        // Snapshot of the piles, which the resumed game must match exactly.
        String saved = SolitaireRulesTest.piles();
        menu(83);                       // save and quit, then yes
        waitForScreen(26);
        key(SOFT_LEFT);
        waitForScreen(23);              // the demo edition ends after a game
        assertNotNull(AppProps.loadRecord(3));
        // Bit 0 of lastMenuFlag is set while a saved game waits to be resumed. Giving up clears
        // it, as checked below.
        assertEquals(1, CalendarGame.lastMenuFlag & 1);

        java.lang.reflect.Field lock = AppProps.class.getDeclaredField("frameLock");
        lock.setAccessible(true);
        // runState is called between frames under the game's frame lock.
        synchronized (lock.get(null)) {
            GameScreen.runState(10);    // the quick game again, as after a new start of the program
        }
        waitForScreen(27);              // resume the saved game?
        key(SOFT_LEFT);
        waitForPlay();
        assertEquals(2, GameCanvas.activeScene.variant);
        assertEquals(saved, SolitaireRulesTest.piles());

        menu(84);                       // give up, then yes
        waitForScreen(25);
        key(SOFT_LEFT);
        waitForScreen(23);
        // The resumed game is counted once when given up, as played and not won.
        assertEquals(1, GameCanvas.scoreTable[2][0]);     // played
        assertEquals(0, GameCanvas.scoreTable[2][1]);     // won
        assertNotNull(AppProps.loadRecord(2));
        assertEquals(0, CalendarGame.lastMenuFlag & 1);

        synchronized (lock.get(null)) {
            GameScreen.runState(10);
        }
        waitForScreen(10);
        key(SOFT_LEFT);                 // a new FreeCell game, left alone
        waitFor("the tip page", new Condition() {
            public boolean met() {
                return GameCanvas.state == 6 && SolitaireGame.hintMode == 2;
            }
        });
        key(FIRE);
        waitForPlay();
        // Moves the clock near the demo limit, so the game ends without a move from the test.
        SolitaireGame.elapsedSeconds = 118;
        waitForScreen(23);              // the demo limit ends it, unrecorded
        // The played count is still 1: the game ended by the limit adds nothing.
        assertEquals(1, GameCanvas.scoreTable[2][0]);
    }
}
