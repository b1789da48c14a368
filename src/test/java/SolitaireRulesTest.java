import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the 12 quick-game variants, played on SolitaireGame directly (as the game chooser deals its
 * preview, mode 0) with the MIDlet's frame loop held off. Card values: (suit << 8) | rank; suits 0 and 1 are
 * one colour, 2 and 3 the other.
 */
public class SolitaireRulesTest {

    /**
     * Key bit for fire, as step() puts it in keysPressed.
     */
    static final int FIRE = 0x10;
    /**
     * Read from AppProps by reflection; each test holds it so the MIDlet's frame thread cannot run
     * a frame while the test drives the game directly.
     */
    static Object frameLock;
    static SolitaireGame game;

    /** Pile layout after the deal, "kind:face-down/face-up" per pile ("xN" repeats). */
    static final String[] DEALS = {null,
        "1:24/0 2:0/0 3:0/0x4 5:0/1 5:1/1 5:2/1 5:3/1 5:4/1 5:5/1 5:6/1 6:0/0",
        "1:0/0 4:0/0x4 3:0/0x4 5:0/7x4 5:0/6x4 6:0/0",
        "1:50/0 3:0/0x8 5:5/1x4 5:4/1x6 6:0/0",
        "1:16/0 3:0/1 5:0/5x7 6:0/0",
        "1:23/1 2:0/0 3:0/0 5:0/1x28 6:0/0",
        "1:0/0 3:0/0x4 5:0/1 5:1/5 5:2/5 5:3/5 5:4/5 5:5/5 5:6/5 6:0/0",
        "1:23/0 3:0/1 5:0/1x28 6:0/0",
        "1:51/0 2:0/1 3:0/0 5:0/0x16 6:0/0",
        "1:24/0 2:0/0 3:0/0x4 5:0/1 5:1/1 5:2/1 5:3/1 5:4/1 5:5/1 5:6/1 6:0/0",
        "1:0/0 4:0/0x4 3:0/0x4 5:0/7x4 5:0/6x4 6:0/0",
        "1:3/0 3:0/0x4 5:3/4x4 5:0/7x3 6:0/0",
        "1:0/0 4:0/1x4 4:0/0x4 3:0/0x4 5:0/6x8 6:0/0"};

    /**
     * Per variant a legal and an illegal move: {variant, source pile, cards, target pile, value of the lowest
     * card taken, value of the target's top card (-1: empty), legal}.
     */
    static final int[][] MOVES = {
        {1, 7, 1, 8, 0x206, 0x007, 1}, {1, 7, 1, 8, 0x106, 0x007, 0},     // Klondike: down, other colour
        {2, 9, 1, 1, 0x105, -1, 1}, {2, 9, 1, 10, 0x105, 0x006, 0},       // FreeCell: to a free cell; same colour
        {3, 9, 1, 10, 0x004, 0x205, 1}, {3, 9, 1, 10, 0x006, 0x205, 0},   // Spider: down in any suit
        {4, 2, 1, 1, 0x00D, 0x101, 1}, {4, 2, 1, 1, 0x00D, 0x10B, 0},     // Golf: one up or down, K-A wraps
        {5, 24, 1, 25, 0x006, 0x207, 1}, {5, 24, 1, 25, 0x006, 0x208, 0}, // Pyramid: a pair making 13 goes out
        {6, 11, 2, 5, 0x20A, 0x00B, 1}, {6, 11, 2, 5, 0x10A, 0x00B, 0},   // Yukon: any face-up card with those on it
        {7, 20, 1, 1, 0x205, 0x006, 1}, {7, 20, 1, 1, 0x205, 0x008, 0},   // TriPeaks: one up or down
        {8, 1, 1, 3, 0x00D, -1, 1}, {8, 1, 1, 4, 0x00D, -1, 0},           // Kings in the Corners: K to a corner only
        {9, 6, 1, 2, 0x001, -1, 1}, {9, 6, 1, 2, 0x002, -1, 0},           // Klondike: foundations start with an A
        {10, 9, 1, 10, 0x305, 0x306, 1}, {10, 9, 1, 10, 0x005, 0x306, 0}, // Baker's Game: down in suit
        {11, 5, 1, 6, 0x104, 0x105, 1}, {11, 5, 1, 6, 0x204, 0x105, 0},   // Scorpion: down in suit
        {12, 13, 1, 14, 0x208, 0x209, 1}, {12, 13, 1, 1, 0x208, 0x00C, 0}, // Eight Off: down in suit; a full cell
    };

    @BeforeClass
    public static void boot() throws Exception {
        // The harness must be started before the lock field is read.
        MidletHarness.start();
        java.lang.reflect.Field f = AppProps.class.getDeclaredField("frameLock");
        f.setAccessible(true);
        frameLock = f.get(null);
    }

    /**
     * Piles right after the most recent deal(), so a later restart can be shown to deal
     * differently.
     */
    static String dealt;

    /**
     * The order matters: startGame(variant, 0) makes the scene, the seed is set, and only then
     * does game.startGame() deal. finishPendingMoves and settle leave the piles at rest before
     * they are recorded.
     */
    static void deal(int variant) {
        GameCanvas.startGame(variant, 0);
        game = GameCanvas.activeScene;
        GameCanvas.seedRandom(variant);
        game.startGame();
        game.finishPendingMoves();
        settle();
        dealt = piles();
    }

    /** One frame of play with these keys pressed (no time passes, so the demo limit stays away). */
    static void step(int keys) {
        GameCanvas.keysPressed = keys;
        // keysPressed is cleared after the frame, so a key acts for exactly one frame.
        GameCanvas.keysSnapshot = 0;
        game.update(0);
        GameCanvas.keysPressed = 0;
    }

    /**
     * Runs frames until the game is in phase 3 (play, as every fresh deal asserts) or 8 (won) with
     * no animation or script left. The 3000-frame bound turns a hang into a failed assertion.
     */
    static void settle() {
        for (int i = 0; i < 3000 && !((SolitaireGame.phase == 3 || SolitaireGame.phase == 8)
            && SolitaireGame.animations.size() == 0 && SolitaireGame.animScript == null); i++) {
            step(0);
        }
        assertTrue("settles", SolitaireGame.phase == 3 || SolitaireGame.phase == 8);
    }

    /** With the cursor on the pile, fire picks up (or plays) and fire on the target drops. */
    static void play(int src, int count, int dst) {
        // In Kings in the Corners, fire on the target plays the waste card at once, so the cursor
        // starts on the target rather than the source.
        boolean firesOnTarget = game.variant == 8 && src == SolitaireGame.wasteIndex;
        SolitaireGame.currentIndex = firesOnTarget ? dst : src;
        SolitaireGame.stacks[src].focusDepth = count;
        step(FIRE);
        // Phase 4 means the cards are held; variants that play on the first fire skip this branch.
        if (SolitaireGame.phase == 4) {
            // Waits up to 100 frames for the pick-up script, so heldIndex and the held pile's size
            // are final.
            for (int i = 0; i < 100 && SolitaireGame.animScript != null; i++) {
                step(0);
            }
            ItemChain held = SolitaireGame.stacks[SolitaireGame.heldIndex];
            assertEquals(count, held.size);
            // Flag bit 8 is expected only when more than one card is held.
            assertEquals("a run picked up by keys is fanned", count > 1 ? 8 : 0, held.renderFlags & 8);
            SolitaireGame.currentIndex = dst;
            step(FIRE);
        }
        settle();
    }

    /**
     * fromTop counts from 1, the top card. For example, fromTop 2 follows prevCard once, to the
     * card under the top. A value of 0 or 1 gives the top card.
     */
    static int card(int pile, int fromTop) {
        int c = SolitaireGame.stacks[pile].tailIndex;
        for (int i = 1; i < fromTop; i++) {
            c = SolitaireGame.prevCard[c];
        }
        return c;
    }

    /** Gives the card this value, swapping values with the card that has it. */
    static void put(int card, int value) {
        for (int j = 0; j < SolitaireGame.deckSize; j++) {
            if ((SolitaireGame.cardValues[j] & 0x3FFF) == value) {
                int v = SolitaireGame.cardValues[j];
                SolitaireGame.cardValues[j] = SolitaireGame.cardValues[card];
                SolitaireGame.cardValues[card] = v;
                return;
            }
        }
    }

    /**
     * Values were changed outside the game, so each pile is marked dirty before refresh to make it
     * rebuild.
     */
    static void refreshPiles() {
        for (int i = 0; i < SolitaireGame.stackCount; i++) {
            SolitaireGame.stacks[i].dirty = true;
            SolitaireGame.stacks[i].refresh();
        }
    }

    static int[] arranged;

    /** Deals the move's variant and gives the cards of the move their values. */
    static void arrange(int[] m) {
        deal(m[0]);
        // {card taken, its value, target's top card, its value}. The card taken is the lowest of
        // the run, m[2] cards from the top.
        arranged = new int[] {card(m[1], m[2]), m[4], SolitaireGame.stacks[m[3]].tailIndex, m[5]};
        rearrange();
    }

    /**
     * Kept separate so the same values can be put on the same cards again after a resumed deal.
     */
    static void rearrange() {
        for (int i = 0; i < 4; i += 2) {
            // A value of -1 leaves the target untouched, since an empty pile has no top card to
            // change.
            if (arranged[i + 1] >= 0) {
                put(arranged[i], arranged[i + 1]);
            }
        }
        refreshPiles();
    }

    /** Every pile: face-down count and its cards (index=value), bottom first. */
    static String piles() {
        // A fingerprint of every pile's face-down count and its cards with their values, compared
        // before and after a move.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < SolitaireGame.stackCount; i++) {
            ItemChain p = SolitaireGame.stacks[i];
            sb.append(p.primaryCount).append(':');
            for (int c = p.headIndex; c >= 0; c = SolitaireGame.nextCard[c]) {
                sb.append(c).append('=').append(SolitaireGame.cardValues[c] & 0x3FFF).append(',');
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    static String layout() {
        StringBuffer sb = new StringBuffer();
        String last = null;
        int repeat = 0;
        // Runs one pile past the end with null, so the last run of equal piles is still written.
        for (int i = 0; i <= SolitaireGame.stackCount; i++) {
            ItemChain p = i < SolitaireGame.stackCount ? SolitaireGame.stacks[i] : null;
            String s = p == null ? null : p.kind + ":" + p.primaryCount + "/" + p.secondaryCount;
            if (s != null && s.equals(last)) {
                repeat++;
                continue;
            }
            if (last != null) {
                // The "xN" suffix appears only for repeats. For example, four "3:0/0" piles in a
                // row give "3:0/0x4".
                sb.append(sb.length() > 0 ? " " : "").append(last).append(repeat > 1 ? "x" + repeat : "");
            }
            last = s;
            repeat = 1;
        }
        return sb.toString();
    }

    @Test
    public void eachVariantDealsItsLayout() {
        synchronized (frameLock) {
            for (int v = 1; v <= 12; v++) {
                deal(v);
                assertEquals("variant " + v, DEALS[v], layout());
                assertEquals(3, SolitaireGame.phase);
                assertTrue("variant " + v + " starts the clock", SolitaireGame.timerRunning);
            }
            // The loop left variant 12 in play. Starting and restarting without finishing the
            // pending moves must still settle to its deal.
            game.startGame();                                   // restarted while the deal is in flight
            game.restartGame();
            settle();
            assertEquals(DEALS[12], layout());
        }
    }

    @Test
    public void legalMovesArePlayedAndIllegalOnesRefused() {
        synchronized (frameLock) {
            for (int[] m : MOVES) {
                arrange(m);
                String before = piles();
                // The source's top card is the one that must end on top of the target. In Yukon it
                // is the upper card of the two taken.
                int moved = SolitaireGame.stacks[m[1]].tailIndex;
                play(m[1], m[2], m[3]);
                String what = "variant " + m[0] + " move " + m[1] + "->" + m[3];
                if (m[6] == 0) {
                    // A refused move must leave every pile and value exactly as before.
                    assertEquals(what + " refused", before, piles());
                    continue;
                }
                // Pyramid pairs leave for pile tableauStart. Golf and TriPeaks play onto pile 1.
                int target = m[0] == 5 ? SolitaireGame.tableauStart : m[0] == 4 || m[0] == 7 ? 1 : m[3];
                assertNotEquals(what, before, piles());
                assertEquals(what, moved, SolitaireGame.stacks[target].tailIndex);
            }
        }
    }

    @Test
    public void undoRestoresThePiles() {
        synchronized (frameLock) {
            // Only the even rows, the legal moves, are undone.
            for (int i = 0; i < MOVES.length; i += 2) {
                int[] m = MOVES[i];
                arrange(m);
                String before = piles();
                play(m[1], m[2], m[3]);
                game.undo();
                assertEquals("variant " + m[0], before, piles());
            }
        }
    }

    /** Saves, then starts the variant again from the save record as resuming does. */
    static void saveAndResume() {
        game.saveGame();
        GameCanvas.startGame(game.variant, 0);
        game = GameCanvas.activeScene;
        // savedGame must be set from record 3 before startGame, so the start resumes rather than
        // deals.
        SolitaireGame.savedGame = AppProps.loadRecord(3);
        game.startGame();
        step(0);
        settle();
    }

    @Test
    public void theSaveRecordReplaysToTheSamePiles() {
        synchronized (frameLock) {
            for (int i = 0; i < MOVES.length; i += 2) {
                int[] m = MOVES[i];
                arrange(m);
                play(m[1], m[2], m[3]);
                String saved = piles();
                saveAndResume();
                rearrange();            // the same cards get the same values on the replayed deal
                assertEquals("variant " + m[0], saved, piles());
                game.restartGame();     // new deal, then save at once
                // The new deal is finished and settled before saving, so the save holds a deal at
                // rest.
                game.finishPendingMoves();
                settle();
                saved = piles();
                // dealt is the deal made by arrange(), so an equal result would mean no new deal
                // took place.
                assertNotEquals("a new deal", dealt, saved);
                saveAndResume();
                assertEquals("variant " + m[0] + " after a new deal", saved, piles());
            }
        }
    }

    /**
     * Boards one move from the end: {variant, source, target, source card, target card (-2: the target is
     * K..2 in the source card's suit), then {first pile, piles, cards each}...}. The runs of Spider and
     * Scorpion already out stand as a resumed game has them.
     */
    static final int[][] ENDINGS = {
        {1, 6, 5, 0x00D, 0x00C, 2, 3, 13, 5, 1, 12, 6, 1, 1},
        {3, 10, 9, 0x001, -2, 1, 7, 13, 9, 1, 12, 10, 1, 1},
        {4, 2, 1, 0x002, 0x001, 1, 1, 51, 2, 1, 1},
        {5, 24, 25, 0x006, 0x207, 2, 1, 50, 24, 2, 1},
        {7, 20, 1, 0x006, 0x205, 1, 1, 51, 20, 1, 1},
        {8, 3, 4, 0x003, 0x207, 2, 1, 38, 3, 14, 1},
        {11, 6, 5, 0x001, -2, 1, 3, 13, 5, 1, 12, 6, 1, 1},
    };

    @Test
    public void aWinIsDetectedOnAnAlmostFinishedBoard() {
        synchronized (frameLock) {
            for (int[] e : ENDINGS) {
                int v = e[0];
                deal(v);
                for (int i = 0; i < SolitaireGame.stackCount; i++) {
                    SolitaireGame.stacks[i].reset();
                }
                // Card indices are given out in row order, 0 upward. Row 1: piles 2, 3 and 4 get
                // 13 cards each (0..38), pile 5 gets 12, and pile 6 gets 1, 52 in all.
                int c = 0;
                for (int k = 5; k < e.length; k += 3) {
                    for (int p = e[k]; p < e[k] + e[k + 1]; p++) {
                        for (int n = 0; n < e[k + 2]; n++) {
                            SolitaireGame.stacks[p].placeCard(c++, false);
                        }
                    }
                }
                if (e[4] == -2) {
                    int r = 13;
                    for (int x = SolitaireGame.stacks[e[2]].headIndex; x >= 0; x = SolitaireGame.nextCard[x]) {
                        // The target's cards, bottom first, get K down to 2 in the source card's
                        // suit; the 12 cards of pile 9 take 13..2.
                        put(x, (e[3] & 0x300) | r--);
                    }
                } else {
                    put(SolitaireGame.stacks[e[2]].tailIndex, e[4]);
                }
                // The source card is set last, so no swap made for the target can take its value
                // away.
                put(SolitaireGame.stacks[e[1]].tailIndex, e[3]);
                refreshPiles();
                SolitaireGame.phase = 1;
                settle();
                // Settling on the built board must not count it as won before the last move.
                assertEquals("variant " + v + " not over yet", 3, SolitaireGame.phase);
                // Wins are kept in column 1 and must grow by exactly one.
                int won = GameCanvas.scoreTable[v][1];
                play(e[1], 1, e[2]);
                assertEquals("variant " + v + " won", 8, SolitaireGame.phase);
                assertEquals(2, SolitaireGame.resultKind);
                assertEquals(AppProps.getString(80), new String(SolitaireGame.winImage));
                assertEquals(won + 1, GameCanvas.scoreTable[v][1]);
            }
        }
    }
}
