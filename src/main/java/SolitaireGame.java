/*
 * Runs twelve solitaire variants, numbered 1 to 12, on one shared array of piles. startGame picks
 * a builder for the variant. The builder allocates piles in order, lays them out, and deals from a
 * seeded shuffle. After that, update drives a phase machine each frame (opening deal, waiting for
 * flights, idle, holding cards, dragging, game over), and paint draws the board. Cards are indices
 * into cardValues, linked into piles through nextCard and prevCard. moveTopCard and moveStack take
 * cards out of their pile at once but land them only when the queued flight ends, so
 * finishPendingMoves must run before code that needs settled piles. Every recorded move is packed
 * into undoHistory, which serves both undo and saving: a save keeps only the seed, the time and
 * that history, and loading replays the history on the same deal.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireGame
{
    /**
     * 1-based variant number. It selects the builder, layout and rules, the tip list
     * cardSets[variant - 1] and the title string variant + 25. Variants 9 and 10 reuse the
     * builders and layouts of 1 and 2 but differ in dealing rules.
     */
    int variant;

    /**
     * State for update: 0 opening deal, 1 waiting for flights and scripts, 2 automatic move
     * script, 3 idle and waiting for a pick, 4 cards held by keypad or tap, 5 cards dragged by
     * touch, 8 game over. Any other value makes update do nothing for the board.
     */
    static int phase;
    /**
     * Serialized save. startGame reads its seed so the same deal is made, and the next update
     * replays the stored moves and then sets this to null.
     */
    static byte[] savedGame;

    /**
     * Score is rebuilt from pile contents by recomputeScore each time the board settles; it is
     * never added to move by move.
     */
    static int score;
    /**
     * Milliseconds carried toward the next whole second of elapsedSeconds.
     */
    static int subSecondAccum;
    static int elapsedSeconds;
    /**
     * Result of the game: 1 given up, 2 won, 3 saved.
     */
    static int resultKind;
    static boolean timerRunning;
    /**
     * Counts undos and restarts. finishGame grants undoBonus only while this is still zero.
     */
    static int turnCounter;
    static int timeBonusBase;
    /**
     * The four values below are filled by finishGame or giveUp for the result screen.
     */
    static int timeBonus;
    static int undoBonus;
    static int totalScore;
    static byte[] gameTitle;

    /**
     * Written into the save record; loadGame reads past it.
     */
    static int drawCount;
    /**
     * Seed of the current deal. The shuffle depends on it alone, so storing it is enough to
     * rebuild the deal.
     */
    static int gameSeed;
    static int stackCount;
    /**
     * Next free pile index while a builder allocates piles. The order of the deal* calls therefore
     * fixes each group's index range.
     */
    static int slotCursor;
    static int tableauCount;
    static int reserveCount;
    static int foundationCount;
    /**
     * All piles of the current board. Move records pack pile indices and card counts into eight
     * bits each, so both must stay below 256.
     */
    static ItemChain[] stacks;
    /**
     * First index of each pile group, or -1 when the variant has no such group; initStacks resets
     * them.
     */
    static int tableauStart;
    static int reserveStart;
    static int foundationStart;
    static int stockIndex;
    static int wasteIndex;
    /**
     * Pile that holds cards while they are picked up, dragged or carried by a script.
     */
    static int heldIndex;
    /**
     * Pile the held cards came from. recordMove writes it instead of the held pile when flag 16 is
     * set, so undo returns cards to their real origin.
     */
    static int sourceIndex;
    /**
     * Pile with keypad focus, or -1 for none.
     */
    static int currentIndex;
    /**
     * Last pile given focus; navigation starts again from it when focus is cleared.
     */
    static int homeIndex;
    /**
     * Uncovered reserve piles, sorted left to right, that keypad navigation walks in variants 5
     * and 7.
     */
    private static int[] pileOrder;
    private static int orderCount;
    private static int orderCursor;
    /**
     * Current pile that stays in pileOrder although it is no longer playable; navigation steps
     * over it.
     */
    private static int excludedPile;
    /**
     * Cursor rest point used while no pile has focus.
     */
    static int homeX;
    static int homeY;
    /**
     * Piles entered by the up, down, left and right keys when nothing has focus; -1 means that key
     * enters nothing.
     */
    static int pileSlotA;
    static int pileSlotB;
    static int pileSlotC;
    static int pileSlotD;
    /**
     * Packed move records. One player action is one entry without bit 1 followed by any entries
     * with bit 1; entries with bit 8 store variant 8 auto-deal switches.
     */
    static IntList undoHistory;
    /**
     * Number of player actions, counted by recordMove and lowered by undo; recordStats stores it
     * on a win.
     */
    static int historyCount;
    /**
     * Number of tableau piles filled by completed runs in variants 3 and 11. chooseNextPhase
     * recounts it each time.
     */
    private static int dealtCount;
    /**
     * Reserve pile that the up key returns to from the stock in variants 3 and 4.
     */
    private static int lastTableau;
    /**
     * Variant 8 only: true while cards are dealt from the waste into empty grid piles
     * automatically.
     */
    private static boolean autoPlay;
    /**
     * Variant 5 only: set by a drop so checkPyramidDone looks for two top cards summing to 13;
     * cleared by a quick tap on the stock.
     */
    private static boolean pairCheck;
    static int deckSize;
    /**
     * Face of each card index, packed as (suit << 8) | rank with rank 1..13, so no face is 0;
     * paint code uses 0 to mean the card back.
     */
    static int[] cardValues;
    /**
     * Links between card indices inside a pile. Flights of runs walk nextCard, and the run checks
     * walk prevCard downward from the top.
     */
    static int[] nextCard;
    static int[] prevCard;
    /** Active card-animation records (12-int arrays). */
    static IntArrayList animations;

    /** Drag state: the pile under the touch point. */
    static int touchPileIndex;
    /** Drag state: 1/2 = press on a pile, 4 = carrying cards, 5 = scrolling the board. */
    static int touchState;
    /** Drag state: 0 = none, 1 = key select, 2 = tap, 3 = drag. */
    static int touchMode;
    /** Time the cards were picked up; a quick second tap auto-moves them. */
    static long touchStartMillis;

    /**
     * Soft region lit as an indicator, or -1; update switches it only when it changes.
     */
    static int lastIndicatorIndex;
    /**
     * Sprite index of the card back; paintCard draws it for value 0.
     */
    static int backIconIndex;
    /**
     * Background sprite and optional overlay; bgIndexB 0 means no overlay, which paint checks.
     */
    static int bgIndexA;
    static int bgIndexB;
    static int iconRowA;
    static int iconRowB;

    static Image boardImage;
    static int cardWidth;
    static int cardHeight;
    static int marginA;
    static int stackSpacing;
    static int minSpacing;
    static int maxSpacing;
    /**
     * Half the horizontal pitch between piles. Piles are placed on every second column, so a row
     * of n piles spans 2n - 1 columns.
     */
    int columnWidth;
    /**
     * Vertical gap between card rows, at most a quarter card height and capped in startGame so
     * four rows fit.
     */
    int rowGap;
    int topBarHeight;
    int bottomY;
    int areaHeight;
    /**
     * How far the board may scroll left or right when it is wider than the screen; 0 disables
     * scrolling.
     */
    static int scrollRange;
    /**
     * Horizontal shift added by every drawing call; pointer coordinates subtract it to get board
     * positions.
     */
    static int scrollOffset;
    static int targetScroll;
    /**
     * scrollOffset in 8.8 fixed point, so easing can move by fractions of a pixel; targetScroll
     * uses the same scale.
     */
    static int scrollFixed;
    /**
     * Step of the eased scroll in 8.8 fixed point, doubled each frame and reset to 0 on arrival.
     */
    static int scrollAccel;
    /**
     * Pointer position in board coordinates, refreshed each update on touch devices.
     */
    static int pointerX;
    static int pointerY;
    /**
     * When set, the board scrolls to follow the cursor. It starts on for keypad devices and is
     * turned off by touch scrolling.
     */
    static boolean autoScroll;
    /**
     * Key-repeat countdown shared by all four directions in update.
     */
    static int repeatCounter;
    /**
     * Origin of the row being laid out, set by layoutTableau and layoutRow and moved by the layout
     * methods.
     */
    int startX;
    int startY;
    /**
     * frameCount advances once each time frameTimer gathers 8 frame ticks.
     */
    static int frameCount;
    static int frameTimer;
    static byte[] winImage;

    /**
     * Cursor target mode: 1 aims at the pile anchor, 2 at the pile position while carrying cards;
     * paint draws the cursor only when this is above 0.
     */
    static int moveMode;
    static int cursorX;
    static int cursorY;
    static int cursorFrame;
    static int cursorPose;
    /**
     * Running cursor script or null; scriptPos is the next byte to read.
     */
    static byte[] animScript;
    static int scriptPos;
    /**
     * Frame ticks since the last script step; stepScript acts only after 2.
     */
    static int scriptDelay;
    /**
     * Frame ticks left before the idle script starts.
     */
    static int idleCounter;
    /**
     * Parameters of the running script: cards to move, pile they come from, pile they go to, and
     * flags passed on to recordMove.
     */
    static int scriptCount;
    static int scriptSource;
    static int scriptTarget;
    static int scriptFlags;
    /**
     * Set by script op 19; releases flights that wait with animation bit 16.
     */
    static boolean scriptAutoFlag;
    /**
     * What the last script move was: 0 automatic move, 1 draw from stock, 2 waste back to stock.
     * Script op 18 and paintCardStack read it.
     */
    static int moveKind;

    static byte[] helpScript;
    static byte[] idleScript;
    static byte[] pickupScript;
    static byte[] dropScript;
    static byte[] autoMoveScript;
    static byte[] dealScript;
    static byte[] returnScript;

    /**
     * 1 while a tip page is pending or shown; the board clock stays stopped while it is set and
     * the phase is past 1.
     */
    static int hintActive;
    /**
     * Tip panel state: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
     */
    static int hintMode;
    static int[] hintCards;
    static int hintIndex;
    /**
     * Horizontal shift of the tip panel during its slide, in pixels.
     */
    static int slideOffset;
    static TextList hintList;
    static byte[] hintText;
    /**
     * First shown line and number of lines that fit in the tip panel.
     */
    static int hintScroll;
    static int hintVisibleLines;
    /**
     * Arrow and scroll-bar positions saved by paintHint, so that handleHintInput can test taps
     * against what was drawn.
     */
    static int hintArrowLeftX;
    static int hintArrowRightX;
    static int hintArrowY;
    static int arrowSize;
    static boolean hintDragging;
    static int scrollBarX;
    static int scrollBarLength;
    static int scrollBarHeight;
    static int scrollBarY;

    /**
     * Tip string ids, one list per variant. Entries of 0 are stepped over by moveHintCursor; every
     * list starts and ends with a non-zero id, so that loop always stops inside the array.
     */
    public static int[] cardSetA;
    public static int[] cardSetB;
    public static int[] cardSetC;
    public static int[] cardSetD;
    public static int[] cardSetE;
    public static int[] cardSetF;
    public static int[] cardSetG;
    public static int[] cardSetH;
    public static int[] cardSetI;
    public static int[] cardSetJ;
    public static int[] cardSetK;
    public static int[] cardSetL;
    /** Tip page string ids, one list per variant. */
    public static int[][] cardSets;

    /**
     * Sprite ids whose flags markGameImages clears before it marks the sprites used by the current
     * board.
     */
    static final short[] gameImageIds = {
        84, 92, 93, 85, 86, 53,
        54, 55, 56, 57, 58, 59,
        60, 61, 62, 63, 64, 65,
        66, 67, 68, 69, 38
    };

    /**
     * Scoring rule set by setScoreRule: points for a non-empty tableau pile, points per extra card
     * in it, and points per scored reserve.
     */
    static int scoreBase;
    static int scoreStep;
    static int scoreExtra;
    /**
     * Size of one tip panel tile, taken from sprite 11 in startHint.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int winAnimTick;
    private static int winAnimFrame;
    private static int winSparkTimer;
    /**
     * Variant 8: for each cell of the 4x4 grid, the rank 11..13 card that may enter it; -1 cells
     * accept none of those ranks.
     */
    private static int[] courtRanks;

    static {
        // Cursor scripts interpreted by stepScript; each one is read until its negative byte.
        helpScript = new byte[] {
            53, 0, 1, 2, 3, 4, 4, 19, 3, 3, 2, 1, 0, -1
        };
        idleScript = new byte[] {
            57, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4,
            5, 6, 7, 8, 9, 53, 0, -1
        };
        pickupScript = new byte[] {
            55, 0, 1, 16, 2, 3, -1
        };
        dropScript = new byte[] {
            17, 55, 0, 53, 0, -1
        };
        autoMoveScript = new byte[] {
            61, 0, 16, 46, 116, 1, 44, 120, 2, 38, 124, 3, 18, 35, 123,
            4, 41, 119, 5, 44, 115, 6, 48, 112, 17, 7, 8, 9, 10, 53, 0, -1
        };
        dealScript = new byte[] {
            59, 0, 1, 16, 40, 2, 36, 3, 18, 35, 4, 41, 5, 48,
            20, 6, 7, 53, 0, -1
        };
        returnScript = new byte[] {
            53, 0, -1
        };
        // Tip lists for cardSets, in variant order.
        cardSetA = new int[] {
            230, 231, 232, 233, 234
        };
        cardSetB = new int[] {
            226, 227, 228, 0, 0, 229
        };
        cardSetC = new int[] {
            222, 223, 224, 225
        };
        cardSetD = new int[] {
            202, 203, 204, 205
        };
        cardSetE = new int[] {
            217, 218, 219, 220, 221
        };
        cardSetF = new int[] {
            206, 207, 208
        };
        cardSetG = new int[] {
            240, 241, 242, 243
        };
        cardSetH = new int[] {
            193, 0, 195, 196, 197
        };
        cardSetI = new int[] {
            235, 236, 237, 238, 239
        };
        cardSetJ = new int[] {
            198, 199, 200, 0, 0, 201
        };
        cardSetK = new int[] {
            213, 214, 215, 216
        };
        cardSetL = new int[] {
            209, 210, 211, 0, 0, 212
        };
        cardSets = new int[][] {
            cardSetA, cardSetB, cardSetC, cardSetD, cardSetE, cardSetF,
            cardSetG, cardSetH, cardSetI, cardSetJ, cardSetK, cardSetL
        };
        // Indexed row by row over the grid that layoutVariantH builds.
        courtRanks = new int[] {
            13, 11, 11, 13, 12, -1, -1, 12, 12, -1, -1, 12, 13, 11, 11, 13
        };
    }

    /**
     * Chooses the sprites for this board: a negative offset picks the fixed default set; otherwise
     * back, background and icon indices are shifted by offset and there is no overlay.
     */
    public static void markGameImages(int offset)
    {
        if (Device.softRegions)
        {
            GameCanvas.clearRegions();
        }
        SpriteManager.markFlags(gameImageIds, 0);
        int base;
        if (offset < 0)
        {
            base = 87;
            bgIndexA = 39;
            bgIndexB = 40;
            iconRowA = 45;
            iconRowB = 49;
        }
        else
        {
            base = 88 + offset;
            bgIndexA = 41 + offset;
            bgIndexB = 0;
            iconRowA = 45 + offset;
            iconRowB = 49 + offset;
        }
        backIconIndex = base;
        SpriteManager.markVisible(backIconIndex);
        SpriteManager.markVisible(bgIndexA);
        // bgIndexB 0 stands for no overlay, so sprite 0 is never marked through it.
        if (bgIndexB > 0)
        {
            SpriteManager.markVisible(bgIndexB);
        }
        SpriteManager.markVisible(iconRowA);
        SpriteManager.markVisible(iconRowB);
    }

    /**
     * Allocates a screen-sized off-screen image for the board.
     */
    public static void createBoardImage()
    {
        boardImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        boardImage.getGraphics();
    }

    /**
     * Sets up a new or resumed game. It resets metrics and state, fixes the seed, builds the
     * variant's piles and deals. The builder must run before dealInitialCards, because the deal
     * needs the pile ranges.
     */
    public final void startGame()
    {
        undoHistory = new IntList();
        animations = new IntArrayList();
        cardWidth = SpriteManager.layoutTable[0];
        cardHeight = SpriteManager.layoutTable[1];
        marginA = SpriteManager.layoutTable[2];
        stackSpacing = SpriteManager.layoutTable[3];
        minSpacing = SpriteManager.layoutTable[4];
        maxSpacing = SpriteManager.layoutTable[5];
        // Example: card height 50 with areaHeight 260 gives rowGap 12 and maxGap 260/4 - 50 = 15,
        // so 12 stays. With areaHeight 220 maxGap is 5, so rowGap drops to 5.
        rowGap = cardHeight / 4;
        scrollRange = 0;
        scrollOffset = 0;
        scrollFixed = 0;
        scrollAccel = 0;
        autoScroll = !Device.touchEnabled;
        topBarHeight = SpriteManager.barTable[8] + CalendarGame.rowHeight + SpriteManager.barTable[9];
        bottomY = GameCanvas.screenHeight - CalendarGame.bottomBarHeight;
        areaHeight = bottomY - topBarHeight;
        int maxGap = (areaHeight >> 2) - cardHeight;
        if (maxGap < 1)
        {
            maxGap = 1;
        }
        if (maxGap < rowGap)
        {
            rowGap = maxGap;
        }
        // Mode 0 reserves two more header rows and uses the default card back; other modes clear
        // soft regions and reset the indicator.
        if (GameCanvas.mode == 0)
        {
            topBarHeight += CalendarGame.rowHeight << 1;
            backIconIndex = 87;
        }
        else
        {
            GameCanvas.clearRegions();
            lastIndicatorIndex = -1;
        }
        currentIndex = -1;
        homeIndex = -1;
        touchPileIndex = -1;
        touchState = 0;
        touchMode = 0;
        phase = 0;
        resultKind = 0;
        timerRunning = false;
        elapsedSeconds = 0;
        subSecondAccum = 0;
        score = 0;
        turnCounter = 0;
        // A pending save supplies its seed, so the same deal is made before update replays the
        // saved moves.
        if (savedGame != null)
        {
            gameSeed = readSavedSeed();
        }
        else
        {
            gameSeed = GameCanvas.nextRandom();
        }
        // Seeding here makes the idle-timer draw in resetCursor come from the game seed; the deal
        // itself reseeds again in dealInitialCards.
        GameCanvas.seedRandom(gameSeed);
        resetCursor();
        cursorX = homeX = GameCanvas.centerX;
        cursorY = homeY = GameCanvas.screenHeight * 2 / 3;
        pileSlotA = -1;
        pileSlotB = -1;
        pileSlotC = -1;
        pileSlotD = -1;
        gameTitle = SpriteManager.actors[0].encode(AppProps.getString(variant + 26 - 1));
        // Queues the variant's tip list; the page opens only once the opening deal has settled.
        startHint(cardSets[variant - 1]);
        switch (variant)
        {
            case 1:
            case 9:
                buildVariantA();
                break;
            case 2:
            case 10:
                buildVariantB();
                break;
            case 3:
                buildVariantC();
                break;
            case 4:
                buildVariantD();
                break;
            case 5:
                buildVariantE();
                break;
            case 6:
                buildVariantF();
                break;
            case 7:
                buildVariantG();
                break;
            case 8:
                buildVariantH();
                break;
            case 11:
                buildVariantI();
                break;
            case 12:
                buildVariantJ();
                break;
            default:
                break;
        }
        // Builders only allocate, link and place piles; all cards are dealt here.
        dealInitialCards();
    }

    /**
     * Places every pile for the current variant from screen metrics. Builders call it after
     * allocating, and layoutTableau may raise scrollRange as a side effect.
     */
    public final void updateLayout()
    {
        switch (variant)
        {
            case 1:
            case 9:
                layoutVariantA();
                break;
            case 2:
            case 10:
                layoutVariantB();
                break;
            case 3:
                layoutVariantC();
                break;
            case 4:
                layoutVariantD();
                break;
            case 5:
                layoutVariantE();
                break;
            case 6:
                layoutVariantF();
                break;
            case 7:
                layoutVariantG();
                break;
            case 8:
                layoutVariantH();
                break;
            case 11:
                layoutVariantI();
                break;
            case 12:
                layoutVariantJ();
                break;
            default:
                break;
        }
        if (Device.softRegions)
        {
            GameCanvas.activateRegion(4);
        }
    }

    /**
     * Fills cardValues with ranks 1..13 cycling through four suit offsets per layout, then
     * allocates the link arrays. Example for layout 4: indices 0..12 get 769..781 (suit 3), 13..25
     * get 257..269 (suit 1), 26..38 get 1..13 (suit 0), 39..51 get 513..525 (suit 2). Layout 2
     * over 104 cards alternates suits 0 and 2 in eight runs of 13; layout 1 gives every card suit
     * 2.
     */
    private static void initDeck(int count, int layout)
    {
        int i;
        int v;
        int j;
        int[] counts;
        deckSize = count;
        cardValues = new int[count];
        nextCard = new int[count];
        prevCard = new int[count];
        counts = new int[4];
        if (layout == 1)
        {
            counts[0] = 512;
            counts[1] = 512;
            counts[2] = 512;
            counts[3] = 512;
        }
        else if (layout == 2)
        {
            counts[0] = 0;
            counts[1] = 512;
            counts[2] = 0;
            counts[3] = 512;
        }
        else
        {
            counts[0] = 768;
            counts[1] = 256;
            counts[2] = 0;
            counts[3] = 512;
        }
        i = 1;
        v = 0;
        j = 0;
        while (j < count)
        {
            cardValues[j] = counts[v] + i;
            i++;
            if (i > 13)
            {
                i = 1;
                v++;
                v &= 3;
            }
            j++;
        }
    }

    /**
     * Swaps each position with a position drawn from the seeded stream. Given the same seed and
     * starting order, the same deal always results.
     */
    private static void shuffleDeck()
    {
        int i;
        int j;
        int tmp;
        int n;
        n = deckSize;
        i = 0;
        while (i < n)
        {
            j = GameCanvas.randomFraction(n);
            tmp = cardValues[i];
            cardValues[i] = cardValues[j];
            cardValues[j] = tmp;
            i++;
        }
    }

    /**
     * Creates count empty piles and resets allocation. The deal* methods that follow take indices
     * from slotCursor in call order.
     */
    private static void initStacks(int count)
    {
        stackCount = count;
        stacks = new ItemChain[stackCount];
        for (int i = 0; i < stackCount; i++)
        {
            stacks[i] = new ItemChain(i);
        }
        slotCursor = 0;
        tableauStart = -1;
        reserveStart = -1;
        foundationStart = -1;
        stockIndex = -1;
        wasteIndex = -1;
    }

    /**
     * Allocates the next count piles as kind 3 (the tableau group) and configures each with a and
     * b.
     */
    private static void dealRow(int count, int a, int b)
    {
        tableauCount = count;
        tableauStart = slotCursor;
        slotCursor += count;
        for (int i = 0; i < tableauCount; i++)
        {
            stacks[tableauStart + i].configure(3, a, b);
        }
    }

    /**
     * Allocates the next count piles as kind 5 (the reserve group).
     */
    private static void dealReserve(int count, int a, int b)
    {
        reserveCount = count;
        reserveStart = slotCursor;
        slotCursor += count;
        for (int i = 0; i < reserveCount; i++)
        {
            stacks[reserveStart + i].configure(5, a, b);
        }
    }

    /**
     * Allocates the next count piles as kind 4 (the foundation group).
     */
    private static void dealFoundation(int count, int a, int b)
    {
        foundationCount = count;
        foundationStart = slotCursor;
        slotCursor += count;
        for (int i = 0; i < foundationCount; i++)
        {
            stacks[foundationStart + i].configure(4, a, b);
        }
    }

    /**
     * Allocates the stock and, when asked, the waste directly after it, so wasteIndex is
     * stockIndex + 1 in those variants.
     */
    private static void dealStock(int a, boolean withWaste)
    {
        stockIndex = slotCursor++;
        stacks[stockIndex].configure(1, a, 9999);
        if (withWaste)
        {
            wasteIndex = slotCursor++;
            stacks[wasteIndex].configure(2, 1310720, 9999);
        }
    }

    /**
     * Allocates the held pile (kind 6) that carries picked-up cards.
     */
    private static void dealWaste()
    {
        heldIndex = slotCursor++;
        stacks[heldIndex].configure(6, 0, 9999);
    }

    /**
     * Sizes columns for count half-columns, clamps them between half the card width plus
     * minSpacing and half the card width plus maxSpacing, and centres the row. Example: screen
     * 240, minSpacing 4, maxSpacing 10, card width 30, count 14: 236/14 = 16, raised to 17; startX
     * = (240 - 12*17)/2 = 18. The indent 18 - 17 = 1 is not negative, so no scrolling is needed.
     */
    private void layoutTableau(int count, int top)
    {
        int visible;
        columnWidth = (GameCanvas.screenWidth - minSpacing) / count;
        visible = cardWidth + minSpacing >> 1;
        int maxVisible = cardWidth + maxSpacing >> 1;
        if (columnWidth < visible)
        {
            columnWidth = visible;
        }
        if (columnWidth > maxVisible)
        {
            columnWidth = maxVisible;
        }
        startX = (GameCanvas.screenWidth - (count - 2) * columnWidth) / 2;
        startY = top;
        int indent = startX - visible;
        // A negative indent means the row is wider than the screen; scrollRange then lets the
        // board shift far enough to show the outer piles.
        if (indent < 0)
        {
            scrollRange = -indent + minSpacing;
        }
    }

    /**
     * Evenly divides the screen into count columns and centres them, without clamping or scroll.
     */
    private void layoutRow(int count, int top)
    {
        columnWidth = GameCanvas.screenWidth / count;
        startX = (GameCanvas.screenWidth - (count - 1) * columnWidth) / 2;
        startY = top;
    }

    /**
     * Places tableau piles starting at half-column row, two half-columns apart; kind is passed to
     * setOrigin.
     */
    private void placeTableauRow(int row, int kind)
    {
        for (int i = 0; i < tableauCount; i++)
        {
            stacks[tableauStart + i].setOrigin(startX + (row + (i << 1)) * columnWidth, startY, kind);
        }
    }

    /**
     * Stacks tableau piles in one column, each a card height plus rowGap lower than the last.
     */
    private void placeTableauColumn(int column, int kind)
    {
        int x = startX + column * columnWidth;
        int y = startY;
        for (int i = 0; i < tableauCount; i++)
        {
            stacks[tableauStart + i].setOrigin(x, y, kind);
            y += cardHeight + rowGap;
        }
    }

    private void placeReserveRow(int row, int kind)
    {
        for (int i = 0; i < reserveCount; i++)
        {
            stacks[reserveStart + i].setOrigin(startX + (row + (i << 1)) * columnWidth, startY, kind);
        }
    }

    private void placeFoundationRow(int row, int kind)
    {
        for (int i = 0; i < foundationCount; i++)
        {
            stacks[foundationStart + i].setOrigin(startX + (row + (i << 1)) * columnWidth, startY, kind);
        }
    }

    /**
     * Places the stock at the given half-column and, if there is a waste, the waste one pile pitch
     * (two half-columns) to its right.
     */
    private void placeStock(int column, int kind, int wasteKind)
    {
        int x = startX + column * columnWidth;
        stacks[stockIndex].setOrigin(x, startY, kind);
        if (wasteIndex >= 0)
        {
            stacks[wasteIndex].setOrigin(x + (columnWidth << 1), startY, wasteKind);
        }
    }

    /**
     * Parks the stock two card heights below the bottom edge, out of view, for variants that deal
     * everything at once.
     */
    private static void placeStockTop()
    {
        stacks[stockIndex].setOrigin(GameCanvas.centerX, GameCanvas.screenHeight + (cardHeight << 1), 2);
    }

    /**
     * Puts every card index into the stock face down in index order, which is the shuffled order
     * of cardValues.
     */
    private static void placeAllCards()
    {
        ItemChain stock = stacks[stockIndex];
        for (int i = 0; i < deckSize; i++)
        {
            stock.placeCard(i, true);
        }
    }

    /**
     * Deals the stock's top card to a reserve pile, adding flag 4 so that undo turns the card with
     * turnTop(0) when it goes back. Does nothing once the stock is empty.
     */
    private static void placeReserveCard(int index, boolean hidden, int flags)
    {
        if (!stacks[stockIndex].isEmpty())
        {
            moveTopCard(stockIndex, reserveStart + index, hidden, flags | 4);
        }
    }

    /**
     * Shuffles from the seed and deals the variant's opening layout. Deal moves are recorded and
     * then dropped by clearMoveHistory, so the history starts empty.
     */
    private void dealInitialCards()
    {
        // Variant 8 keeps the focus set by buildVariantH.
        if (variant != 8)
        {
            currentIndex = -1;
            setSourceStack(-1);
        }
        // Lands any previous flights first, so that the piles are reset and empty before the new
        // deal begins.
        finishPendingMoves();
        // the deal follows the seed alone, so that a save (which keeps only the seed) replays on the same deal
        GameCanvas.seedRandom(gameSeed);
        shuffleDeck();
        placeAllCards();
        switch (variant)
        {
            case 1:
            case 9:
                // Row r deals to piles r..6, so pile c gets c + 1 cards (28 in all) and only the
                // card with row == col lands face up.
                for (int row = 0; row < 7; row++)
                {
                    for (int col = row; col < 7; col++)
                    {
                        placeReserveCard(col, row != col, 0);
                    }
                }
                break;
            case 2:
            case 10:
                // 52 cards round-robin over eight reserves by i & 7: piles 0..3 get seven cards
                // and piles 4..7 get six, all face up.
                for (int i = 0; i < 52; i++)
                {
                    placeReserveCard(i & 7, false, 0);
                }
                break;
            case 3:
                dealtCount = 0;
                // i % 10 over 54 cards: piles 0..3 get six cards and 4..9 get five. Only indices
                // 44..53 are face up, and those are exactly the last card of each pile.
                for (int i = 0; i < 54; i++)
                {
                    placeReserveCard(i % 10, i < 44, 0);
                }
                // Counts the deals left in the stock: the 50 remaining cards make five deals of
                // ten, and dealFromStock lowers this by one per deal.
                stacks[stockIndex].scrollOffset = 5;
                break;
            case 4:
                // Five cards face up on each of the seven reserves, then one card from the stock
                // starts the single tableau pile.
                for (int row = 0; row < 5; row++)
                {
                    for (int col = 0; col < 7; col++)
                    {
                        placeReserveCard(col, false, 0);
                    }
                }
                dealFromStock();
                break;
            case 5:
                // One card face up on each of the 28 pyramid piles; keypad focus starts on the
                // leftmost uncovered pile.
                for (int i = 0; i < 28; i++)
                {
                    placeReserveCard(i, false, 0);
                }
                collectMovablePyramid();
                orderCursor = 0;
                homeIndex = pileOrder[orderCursor];
                break;
            case 6:
                // The same 28-card triangle as variant 1, then 24 more face-up cards, four on each
                // of piles 1..6.
                for (int row = 0; row < 7; row++)
                {
                    for (int col = row; col < 7; col++)
                    {
                        placeReserveCard(col, row != col, 0);
                    }
                }
                for (int row = 0; row < 4; row++)
                {
                    for (int col = 1; col < 7; col++)
                    {
                        placeReserveCard(col, false, 0);
                    }
                }
                break;
            case 7:
                // One card on each of the 28 peak piles and one card to the tableau, then
                // navigation starts on the leftmost uncovered pile.
                for (int i = 0; i < 28; i++)
                {
                    placeReserveCard(i, false, 0);
                }
                dealFromStock();
                collectMovableTriPeaks();
                orderCursor = 0;
                homeIndex = pileOrder[orderCursor];
                break;
            case 8:
                // Variant 8 starts with one card on the waste and automatic dealing switched on.
                drawCards(1);
                autoPlay = true;
                break;
            case 11:
                dealtCount = 0;
                // Seven cards on each of seven piles; the first three rows of piles 0..3 are face
                // down.
                for (int row = 0; row < 7; row++)
                {
                    for (int col = 0; col < 7; col++)
                    {
                        placeReserveCard(col, row < 3 && col < 4, 0);
                    }
                }
                break;
            case 12:
                // Six face-up cards on each of eight reserves, then four cards straight to the
                // foundations.
                for (int i = 0; i < 48; i++)
                {
                    placeReserveCard(i & 7, false, 0);
                }
                for (int i = 0; i < 4; i++)
                {
                    moveTopCard(stockIndex, foundationStart + i, false, 0);
                }
                break;
            default:
                break;
        }
        clearMoveHistory();
    }

    /**
     * Handles a tap on the stock. When the stock is empty, variants 1 and 9 recycle the waste and
     * the others do nothing. Otherwise each variant deals its own amount.
     */
    private void dealFromStock()
    {
        if (stockIndex < 0)
        {
            return;
        }
        ItemChain stock = stacks[stockIndex];
        if (stock.isEmpty())
        {
            if (variant == 1 || variant == 9)
            {
                returnWasteToStock();
            }
            return;
        }
        switch (variant)
        {
            case 1:
                drawCards(3);
                return;
            case 3:
                // Variant 3 deals one card onto each of the ten reserves. The first card is
                // recorded as a new action and the other nine with bit 1, so one undo takes back
                // all ten.
                stock.scrollOffset--;
                {
                    int flags = 0;
                    for (int i = 0; i < 10; i++)
                    {
                        placeReserveCard(i, false, flags);
                        flags |= 1;
                    }
                }
                break;
            case 4:
            // Variants 4 and 7 turn one card onto the single tableau pile.
            case 7:
                moveTopCard(stockIndex, tableauStart, false, 4);
                return;
            case 5:
            case 9:
                drawCards(1);
                return;
            case 11:
                {
                    // Variant 11 deals one card to each of reserves 0..2 as one undoable action.
                    int flags = 0;
                    for (int i = 0; i < 3; i++)
                    {
                        placeReserveCard(i, false, flags);
                        flags |= 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves count cards from stock to waste. A negative count means the same number with flag bit
     * 1, so the draw is chained to the previous action. The count is cut to the stock size.
     * Variant 8 moves one card directly; the others run dealScript with moveKind 1.
     */
    private void drawCards(int count)
    {
        // The waste's scrollOffset is set to its size before the draw; replayMove repeats this for
        // records with bit 32, which both flag values here carry.
        stacks[wasteIndex].scrollOffset = stacks[wasteIndex].size;
        int flags = 36;
        if (count < 0)
        {
            count = -count;
            flags = 37;
        }
        if (count > stacks[stockIndex].size)
        {
            count = stacks[stockIndex].size;
        }
        if (variant == 8)
        {
            if (!stacks[stockIndex].isEmpty())
            {
                moveTopCard(stockIndex, wasteIndex, false, flags);
            }
        }
        else
        {
            moveKind = 1;
            startScript(dealScript, stockIndex, count, flags);
            scriptTarget = wasteIndex;
        }
        // During the opening deal the phase stays 0, so the clock and history clearing still wait
        // for the deal to end.
        if (phase != 0)
        {
            phase = 1;
        }
    }

    /**
     * Sends the whole waste back to the stock through dealScript with moveKind 2. Flag 64 makes
     * undo set the stock's scrollOffset to its last card and makes a replay call turnTop(0) on the
     * stock.
     */
    private static void returnWasteToStock()
    {
        int count = stacks[wasteIndex].size;
        moveKind = 2;
        startScript(dealScript, wasteIndex, count, 64);
        scriptTarget = stockIndex;
        phase = 1;
    }

    /**
     * Takes the top card now and queues its flight; the card joins toIndex only when the flight
     * ends in finishAnimation. Nothing happens if popCard gives a negative index.
     */
    private static void moveTopCard(int fromIndex, int toIndex, boolean faceDown, int flags)
    {
        int i = stacks[fromIndex].popCard();
        if (i >= 0)
        {
            int animFlags = 8;
            // Flag 256 is removed before recording, so it never reaches the history. It becomes
            // animation bit 16, which holds the flight until a script reaches op 19.
            if ((flags & 256) != 0)
            {
                flags &= ~256;
                animFlags = 24;
            }
            if (faceDown)
            {
                animFlags |= 2;
            }
            // The move is recorded before the flight, so the history already holds it if the
            // flights are cut short by finishPendingMoves.
            recordMove(fromIndex, toIndex, 1, flags);
            queueAnimation(i, fromIndex, toIndex, animFlags);
            if (phase != 0)
            {
                phase = 1;
            }
        }
    }

    /**
     * Moves count cards as one run: recorded, taken out of fromIndex now, and landed when a single
     * flight ends. A count of 1 goes through moveTopCard instead, which leaves phase 0 alone. A
     * run always sets phase 1.
     */
    private static void moveStack(int fromIndex, int toIndex, int count, int flags)
    {
        if (count == 1)
        {
            moveTopCard(fromIndex, toIndex, false, flags);
            return;
        }
        recordMove(fromIndex, toIndex, count, flags);
        int i = stacks[fromIndex].popRun(count);
        int animFlags = 12;
        if (toIndex == stockIndex)
        {
            // Runs sent to the stock fly face down (animation bit 2).
            animFlags = 14;
        }
        queueAnimation(i + (count << 16), fromIndex, toIndex, animFlags);
        phase = 1;
    }

    /**
     * Deals a fresh game of the same variant without rebuilding piles: every pile is emptied, the
     * deck is rebuilt in its first order and a new deal is made. turnCounter rises, so this game
     * cannot earn the undo bonus.
     */
    public final void restartGame()
    {
        finishPendingMoves();
        for (int i = 0; i < stackCount; i++)
        {
            stacks[i].reset();
        }
        score = 0;
        elapsedSeconds = 0;
        subSecondAccum = 0;
        timerRunning = false;
        turnCounter++;
        // a new seed and the deck in its first order, as startGame has them: a later save replays on this deal
        gameSeed = GameCanvas.nextRandom();
        // The deck must be back in its initial order before shuffling, or the new seed would not
        // reproduce the deal on a later load.
        initDeck(deckSize, variant == 3 ? 2 : 4);
        dealInitialCards();
        phase = 0;
    }

    /**
     * Takes back the latest player action. Entries are popped from the end and each move is
     * reversed without animation, until an entry without bit 1 has been undone.
     */
    public final void undo()
    {
        if (undoHistory.size() == 0)
        {
            return;
        }
        turnCounter++;
        finishPendingMoves();
        boolean done = false;
        while (!done)
        {
            int count = undoHistory.size();
            if (count > 0)
            {
                int packed = undoHistory.get(count - 1);
                undoHistory.removeAt(count - 1);
                int flags;
                // Bit 8 entries are variant 8 auto-deal switches. Undoing one restores autoPlay,
                // and the loop goes on to the move below it.
                if (((flags = packed & 0xFF) & 8) != 0)
                {
                    undoAutoPlay(packed >> 8);
                    continue;
                }
                // The fields are read in reverse: destIndex gets the recorded origin and the local
                // sourceIndex (which hides the field) the recorded target, so cards go back from
                // where they went to where they came from.
                int destIndex = packed >> 24 & 0xFF;
                int sourceIndex = packed >> 16 & 0xFF;
                int cardCount;
                if ((cardCount = packed >> 8 & 0xFF) == 1)
                {
                    int val = stacks[sourceIndex].popCard();
                    stacks[destIndex].placeCard(val, false);
                }
                else if (cardCount > 1)
                {
                    int seq = stacks[sourceIndex].popRun(cardCount);
                    stacks[destIndex].pushRun(seq, cardCount, false);
                }
                // Bits 2 and 4 (automatic moves and stock deals) make the returning card turn with
                // turnTop(0) on the pile it returns to.
                if ((flags & 6) != 0)
                {
                    stacks[destIndex].turnTop(0);
                }
                // Bit 64, from returnWasteToStock, makes the refilled waste show from its last
                // card.
                if ((flags & 64) != 0)
                {
                    stacks[destIndex].scrollOffset = stacks[destIndex].size - 1;
                }
                // An entry without bit 1 is where the action began, so the loop ends here and one
                // action is taken off historyCount.
                if ((flags & 1) == 0)
                {
                    historyCount--;
                    done = true;
                    if (variant != 8)
                    {
                        // Focus follows the pile the cards returned to, except in variant 8.
                        currentIndex = destIndex;
                    }
                    moveMode = 1;
                }
            }
            else
            {
                done = true;
            }
        }
        setSourceStack(-1);
        resetPileStates();
    }

    /**
     * Packs a variant 8 auto-deal switch as value << 8 | 8: value 1 means dealing started and
     * value 2 means it stopped.
     */
    private static void recordAutoPlay(int value)
    {
        undoHistory.add(value << 8 | 8);
    }

    /**
     * Reverses a switch: undoing a stop (2) turns dealing back on, and undoing a start (1) turns
     * it off.
     */
    private static void undoAutoPlay(int value)
    {
        autoPlay = value == 2;
    }

    /**
     * Applies one saved record directly, without animation or recording, while loadGame rebuilds a
     * saved position.
     */
    private void replayMove(int packed)
    {
        int flags;
        if (((flags = packed & 0xFF) & 8) != 0)
        {
            redoAutoPlay(packed >> 8);
            return;
        }
        int fromIndex = packed >> 24 & 0xFF;
        int toIndex = packed >> 16 & 0xFF;
        int cardCount = packed >> 8 & 0xFF;
        // Bit 32 marks a draw from the stock; the waste scroll is reset as drawCards does before
        // drawing.
        if ((flags & 32) != 0)
        {
            stacks[wasteIndex].scrollOffset = stacks[wasteIndex].size;
        }
        if (cardCount == 1)
        {
            int val = stacks[fromIndex].popCard();
            stacks[toIndex].placeCard(val, false);
        }
        else if (cardCount > 1)
        {
            int cards = stacks[fromIndex].popRun(cardCount);
            stacks[toIndex].pushRun(cards, cardCount, false);
        }
        // Bit 64 (waste returned to stock) turns the destination's top with argument 0; bit 2
        // turns the source's top with argument 1.
        if ((flags & 64) != 0)
        {
            stacks[toIndex].turnTop(0);
        }
        if ((flags & 2) != 0)
        {
            stacks[fromIndex].turnTop(1);
        }
    }

    /**
     * Replays a switch as recorded: value 1 turns dealing on and 2 turns it off.
     */
    private static void redoAutoPlay(int value)
    {
        autoPlay = value == 1;
    }

    private static void clearMoveHistory()
    {
        undoHistory.clear();
        historyCount = 0;
    }

    /** Packs a move as (from << 24 | to << 16 | count << 8 | flags) into the undo history. */
    private static void recordMove(int fromIndex, int destIndex, int cardCount, int flags)
    {
        // Flag 128 marks moves that only put cards back, such as failed drops and returns of held
        // cards; they are never recorded.
        if ((flags & 128) != 0)
        {
            return;
        }
        if ((flags & 16) != 0)
        {
            fromIndex = sourceIndex;
        }
        // Example: from 5, to 9, 3 cards, flags 16 packs as 0x05090310. Indices 128 and above turn
        // the int negative, which is why readers mask each field with 0xFF.
        int packed = fromIndex << 24 | destIndex << 16 | cardCount << 8 | flags;
        if ((flags & 1) == 0)
        {
            historyCount++;
        }
        undoHistory.add(packed);
    }

    /**
     * Advances one frame. delta is the elapsed time in milliseconds. The steps are: replay a
     * pending save, run the clock, build the direction mask, then drive either the tip page or the
     * phase machine, then step flights and scripts, soft keys and scrolling.
     */
    public final void update(int delta)
    {
        int j;
        // The save is replayed here rather than in startGame so that the builder and deal have run
        // first; clearing savedGame makes it happen only once.
        if (savedGame != null)
        {
            loadGame();
            savedGame = null;
        }
        if (timerRunning)
        {
            // A negative delta is taken as whole seconds (delta / 1000 truncates toward zero) and
            // its remainder is dropped. For example, -2500 lowers the clock by 2 and adds nothing
            // to subSecondAccum.
            if (delta < 0)
            {
                elapsedSeconds += delta / 1000;
                delta = 0;
            }
            subSecondAccum += delta;
            // Example: 700 carried plus delta 450 gives 1150, so one second is counted and 150 is
            // carried.
            while (subSecondAccum >= 1000)
            {
                elapsedSeconds++;
                subSecondAccum -= 1000;
                // Demo builds end play after 120 seconds by switching to state 4.
                if (Device.isDemo && elapsedSeconds >= 120)
                {
                    GameCanvas.changeState(4);
                    return;
                }
            }
        }
        frameTimer += GameCanvas.frameTicks;
        if (frameTimer >= 8)
        {
            frameTimer = 0;
            frameCount++;
        }
        if (Device.softRegions)
        {
            GameCanvas.activateRegion(4);
            if (GameCanvas.consumeRegionTap(4))
            {
                GameCanvas.changeState(7);
                return;
            }
        }
        if (Device.touchEnabled)
        {
            // Drawing adds scrollOffset, so subtracting it puts the pointer in the same board
            // coordinates as pile positions.
            pointerX = AppProps.touchX - scrollOffset;
            pointerY = AppProps.touchY;
        }
        // j collects directions: 1 left, 2 right, 4 up, 8 down, as handleInput and handleHintInput
        // read them. A fresh press fires at once and sets the counter to 5. A held key fires when
        // the counter runs out and then every third frame, so a press at frame 0 repeats at frames
        // 5, 8 and 11.
        j = 0;
        if ((GameCanvas.keysPressed & 0x100008) != 0)
        {
            j = 8;
            repeatCounter = 5;
        }
        else if ((GameCanvas.keysSnapshot & 0x100008) != 0)
        {
            repeatCounter--;
            if (repeatCounter <= 0)
            {
                j = 8;
                repeatCounter = 3;
            }
        }
        if ((GameCanvas.keysPressed & 0x4004) != 0)
        {
            j |= 4;
            repeatCounter = 5;
        }
        else if ((GameCanvas.keysSnapshot & 0x4004) != 0)
        {
            repeatCounter--;
            if (repeatCounter <= 0)
            {
                j |= 4;
                repeatCounter = 3;
            }
        }
        if ((GameCanvas.keysPressed & 0x10001) != 0)
        {
            j |= 1;
            repeatCounter = 5;
        }
        else if ((GameCanvas.keysSnapshot & 0x10001) != 0)
        {
            repeatCounter--;
            if (repeatCounter <= 0)
            {
                j |= 1;
                repeatCounter = 3;
            }
        }
        if ((GameCanvas.keysPressed & 0x40002) != 0)
        {
            j |= 2;
            repeatCounter = 5;
        }
        else if ((GameCanvas.keysSnapshot & 0x40002) != 0)
        {
            repeatCounter--;
            if (repeatCounter <= 0)
            {
                j |= 2;
                repeatCounter = 3;
            }
        }
        // This key leaves at once to state 7, as a tap on soft region 4 does above.
        if ((GameCanvas.keysPressed & 0x400) != 0)
        {
            GameCanvas.changeState(7);
            return;
        }
        // While the tip panel is on screen, input goes to it and the board's phase machine is
        // skipped.
        if (hintMode != 0)
        {
            handleHintInput(j);
        }
        else if (hintActive != 0 && phase != 0 && phase != 1)
        {
            // Once the opening deal has settled, a pending tip opens: moveHintCursor(0) loads page
            // one and starts the slide-in, and the clock pauses.
            timerRunning = false;
            moveHintCursor(0);
        }
        if (hintMode == 0)
        {
            switch (phase)
            {
                case 0:
                case 1:
                    // While flights run, only the opening deal can be hurried: the select key
                    // lands every queued card at once.
                    if (animations.size() > 0)
                    {
                        if (phase == 0 && (GameCanvas.keysPressed & 0x20210) != 0)
                        {
                            finishPendingMoves();
                        }
                    }
                    else
                    if (animScript == null)
                    {
                        // The first settle after the deal starts the clock and drops the deal's
                        // moves from the history, so undo can never take back the deal.
                        if (phase == 0)
                        {
                            timerRunning = true;
                            clearMoveHistory();
                        }
                        if (hintActive != 0)
                        {
                            timerRunning = false;
                            moveHintCursor(0);
                        }
                        else
                        {
                            // Piles are refreshed before findAutoMove reads their counters. A
                            // pending automatic move wins over the end-of-move checks, which run
                            // only when none is found.
                            resetPileStates();
                            if (!findAutoMove())
                            {
                                phase = chooseNextPhase();
                                recomputeScore();
                            }
                        }
                    }
                    break;

                case 2:
                    // After an automatic move's script ends, the same search runs again, so
                    // automatic moves chain until none is left.
                    if (animScript == null)
                    {
                        resetPileStates();
                        if (!findAutoMove())
                        {
                            phase = chooseNextPhase();
                            recomputeScore();
                        }
                    }
                    break;

                case 3:
                    int kind = -1;
                    if (Device.touchEnabled)
                    {
                        // touchState 5 is a board scroll driven by updateSlide; it ends when the
                        // pointer is released.
                        if (touchState == 5)
                        {
                            if (!GameCanvas.pointerDown)
                            {
                                touchState = 0;
                            }
                        }
                        else
                        if (touchState != 0)
                        {
                            int result = 0;
                            if (touchPileIndex >= 0)
                            {
                                // The touched pile interprets the gesture: result 3 is a finished
                                // tap, 4 is the start of a drag, and any other value becomes the
                                // new touch state.
                                result = stacks[touchPileIndex].processInput(touchState);
                            }
                            switch (result)
                            {
                                case 3:
                                    kind = touchPileIndex;
                                    touchState = 0;
                                    touchMode = 2;
                                    break;

                                case 4:
                                    {
                                        int depth;
                                        // A drag needs a selected depth and, in variants 5 and 7,
                                        // an uncovered pile. The run goes straight into the held
                                        // pile without a script and follows the pointer in phase
                                        // 5.
                                        if ((depth = stacks[touchPileIndex].focusDepth) > 0 && !isBlockedPile(stacks[touchPileIndex]))
                                        {
                                            setCurrentStack(-1);
                                            sourceIndex = touchPileIndex;
                                            phase = 5;
                                            touchState = 4;
                                            touchMode = 3;
                                            int card = stacks[touchPileIndex].popRun(depth);
                                            stacks[heldIndex].pushRun(card, depth, false);
                                            stacks[heldIndex].setOrigin(pointerX, pointerY, 8);
                                        }
                                        else
                                        {
                                            touchState = 0;
                                        }
                                        break;
                                    }

                                default:
                                    touchState = result;
                                    break;
                            }
                        }
                        // With no gesture under way, the first touched pile other than the held
                        // pile starts one (state 2 while pressed, 1 after release). A press on
                        // empty board starts a scroll instead.
                        if (touchState == 0)
                        {
                            for (int k = 0; k < stackCount; k++)
                            {
                                if (k == heldIndex || !stacks[k].isTouched())
                                {
                                    continue;
                                }
                                setTouchStack(k);
                                touchState = GameCanvas.pointerDown ? 2 : 1;
                                stacks[k].processInput(touchState);
                                break;
                            }

                            if (touchState == 0 && GameCanvas.pointerDown)
                            {
                                touchState = 5;
                            }
                        }
                    }
                    // Keys are read only when no touch gesture is active. Select picks the focused
                    // pile; direction keys go first to that pile through handleKeys, and if it
                    // does not use them, handleInput moves focus.
                    if (touchState == 0)
                    {
                        if ((GameCanvas.keysPressed & 0x20210) != 0)
                        {
                            kind = currentIndex;
                            touchMode = 1;
                            autoScroll = true;
                        }
                        else
                        if ((j & 0x15400f) != 0)
                        {
                            boolean flag = false;
                            if (currentIndex >= 0)
                            {
                                flag = stacks[currentIndex].handleKeys(j);
                            }
                            if (!flag)
                            {
                                handleInput(j);
                            }
                        }
                    }
                    // The chosen pile goes to the variant's tap rule first. If that does not
                    // handle it, a stock tap deals, and a pile with selectable cards is picked up
                    // by pickupScript, which lifts focusDepth cards at its op 16.
                    if (kind >= 0 && !tryPlaceOnTarget(kind))
                    {
                        if (kind == stockIndex)
                        {
                            dealFromStock();
                            phase = 1;
                        }
                        if (stacks[kind].selectableCount > 0)
                        {
                            startScript(pickupScript, kind, stacks[kind].focusDepth, 0);
                            phase = 4;
                            // The pick-up time lets phase 4 treat a second tap within 500 ms as a
                            // request for an automatic move.
                            touchStartMillis = AppProps.currentTime();
                        }
                    }
                    break;

                case 4:
                    kind = -1;
                    if (Device.touchEnabled)
                    {
                        // With touch, the pile where the pointer was released is the drop target.
                        kind = findDragPile();
                    }
                    if (kind < 0)
                    {
                        if ((GameCanvas.keysPressed & 0x20210) != 0)
                        {
                            kind = currentIndex;
                            autoScroll = true;
                        }
                        else
                        if ((j & 0x15400f) != 0)
                        {
                            handleInput(j);
                        }
                    }
                    // Unless the cards are being dragged, they ease toward the cursor's target:
                    // the pile anchor in moveMode 1, or half a card below the pile position in
                    // moveMode 2.
                    if (touchMode != 3 && currentIndex >= 0)
                    {
                        int heldX = stacks[heldIndex].originX;
                        int heldY = stacks[heldIndex].originY;
                        int tx = cursorX;
                        int ty = cursorY;
                        if (moveMode == 1)
                        {
                            tx = stacks[currentIndex].anchorX;
                            ty = stacks[currentIndex].anchorY;
                        }
                        else
                        if (moveMode == 2)
                        {
                            tx = stacks[currentIndex].posX;
                            ty = stacks[currentIndex].posY + (cardHeight >> 1);
                        }
                        if (heldX != tx)
                        {
                            heldX += easeStep(tx - heldX);
                        }
                        if (heldY != ty)
                        {
                            heldY += easeStep(ty - heldY);
                        }
                        stacks[heldIndex].originX = heldX;
                        stacks[heldIndex].originY = heldY;
                    }
                    // Variants 5 and 8 may consume the drop themselves; otherwise the shared rule
                    // below runs.
                    if (kind >= 0 && !acceptDrop(kind))
                    {
                        // A drop on the source pile puts the cards back. If that second tap comes
                        // within 500 ms of the pick-up, the top card also goes to the first
                        // tableau pile that accepts it.
                        if (kind == sourceIndex)
                        {
                            if (!stacks[heldIndex].isEmpty())
                            {
                                int count = stacks[heldIndex].size;
                                int first = stacks[heldIndex].popRun(count);
                                stacks[sourceIndex].pushRun(first, count, false);
                                startScript(returnScript, -1, 0, 0);
                                phase = 1;
                            }
                            int target;
                            if (AppProps.currentTime() - touchStartMillis <= 500L && (target = findMatchingTableau(sourceIndex)) >= 0)
                            {
                                moveTopCard(sourceIndex, target, false, 0);
                                startScript(helpScript, sourceIndex, 0, 0);
                                phase = 1;
                            }
                            setSourceStack(-1);
                        }
                        else
                        {
                            // On another pile, the drop script carries the run there if the pile
                            // accepts it. Otherwise the script takes it back to the source with
                            // flag 128, so the failed try is not recorded.
                            ItemChain held = stacks[heldIndex];
                            ItemChain dest = stacks[kind];
                            int first = held.headIndex;
                            int count;
                            if ((count = held.size) > 0 && dest.canAccept(first, count))
                            {
                                startScript(dropScript, kind, count, 0);
                                phase = 1;
                            }
                            if (phase != 1)
                            {
                                startScript(dropScript, sourceIndex, count, 128);
                                phase = 1;
                            }
                        }
                    }
                    break;

                case 5:
                    if (Device.touchEnabled)
                    {
                        // While the pointer stays down, the held run follows it; the drop is
                        // decided on release.
                        if (GameCanvas.pointerDown)
                        {
                            stacks[heldIndex].originX = pointerX;
                            stacks[heldIndex].originY = pointerY;
                            break;
                        }
                        kind = -1;
                        int best = 999999;
                        int cx = stacks[heldIndex].originX;
                        int cy = stacks[heldIndex].originY;

                        // Picks the pile nearest the held run by x plus y distance, among piles
                        // within one card width and one card height, skipping the held pile and
                        // kind 0 piles. Example: run at (100, 200), pile at (110, 190), card 30 by
                        // 40: the distance is 20, so the pile qualifies.
                        for (int p = 0; p < stackCount; p++)
                        {
                            ItemChain pile;
                            if ((pile = stacks[p]).kind != 6 && pile.kind != 0)
                            {
                                int xd = pile.posX - cx;
                                if (xd < 0)
                                {
                                    xd = -xd;
                                }
                                int yd = pile.posY - cy;
                                if (yd < 0)
                                {
                                    yd = -yd;
                                }
                                int dist;
                                if (xd < cardWidth && yd < cardHeight && (dist = xd + yd) < best)
                                {
                                    best = dist;
                                    kind = p;
                                }
                            }
                        }
                        if (kind >= 0)
                        {
                            // Variant 8 sends every touch drop back to the source pile.
                            if (rejectsDrop(kind))
                            {
                                break;
                            }
                            int first = stacks[heldIndex].headIndex;
                            int count = stacks[heldIndex].size;
                            // An accepted drop is recorded with flag 16, so the history shows the
                            // move from sourceIndex rather than from the held pile.
                            if (stacks[kind].canAccept(first, count))
                            {
                                moveStack(heldIndex, kind, count, 16);
                                touchState = 0;
                                touchMode = 0;
                                phase = 1;
                                break;
                            }
                        }
                        // No pile in reach, or a pile that refuses the cards: the run flies back
                        // to its source and is not recorded.
                        moveStack(heldIndex, sourceIndex, stacks[heldIndex].size, 128);
                        touchState = 0;
                        touchMode = 0;
                        phase = 1;
                    }
                    break;

                // At game over, select leaves to state 4.
                case 8:
                    if ((GameCanvas.keysPressed & 0x20210) != 0)
                    {
                        GameCanvas.changeState(4);
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
        // Flights and scripts step after input, so a move begun this frame starts at once.
        updateAnimations();
        int labels = 0;
        int labelFlags = 8;
        if (hintMode != 0)
        {
            labelFlags = 0;
            if (hintMode == 2)
            {
                labels = 4;
            }
        }
        else
        switch (phase)
        {
            case 0:
                labels = 10;
                break;

            case 3:
                labels = 1;
                break;

            case 4:
                labels = 9;
                break;

            case 8:
                labels = 4;
                labelFlags = 0;
                break;

            default:
                break;
        }
        GameCanvas.setSoftLabels(labels, labelFlags);
        // On soft-region devices outside mode 0, region 4 is live during play. It is off before
        // the deal settles, on the tip page and at game over. Region 0 is lit on the shown tip
        // page and at game over, and is switched only when it changes.
        if (Device.softRegions && GameCanvas.mode != 0)
        {
            int indicator = -1;
            boolean active = true;
            if (hintMode != 0)
            {
                active = false;
                if (hintMode == 2)
                {
                    indicator = 0;
                }
            }
            else
            switch (phase)
            {
                case 0:
                    active = false;
                    break;

                case 8:
                    indicator = 0;
                    active = false;
                    break;

                default:
                    break;
            }
            if (active)
            {
                GameCanvas.activateRegion(4);
            }
            else
            {
                GameCanvas.clearRegion(4);
            }
            if (indicator != lastIndicatorIndex)
            {
                if (lastIndicatorIndex >= 0)
                {
                    GameCanvas.clearRegion(lastIndicatorIndex);
                }
                lastIndicatorIndex = indicator;
                if (lastIndicatorIndex >= 0)
                {
                    GameCanvas.activateRegion(lastIndicatorIndex);
                }
            }
        }
        // Scrolling runs only while the clock runs, so the board holds still on the tip page and
        // after the game ends.
        if (timerRunning)
        {
            updateSlide();
        }
    }

    /**
     * Per-frame horizontal scrolling of a board wider than the screen:
     * pointer drags while scrolling or carrying cards, otherwise easing
     * towards the cursor when autoScroll is set.
     */
    private static void updateSlide()
    {
        // A layout that fits the screen leaves scrollRange at 0, so no scrolling happens.
        if (scrollRange == 0)
        {
            return;
        }
        if (Device.touchEnabled)
        {
            // Scroll gesture: the offset follows the drag, is clamped to plus or minus
            // scrollRange, and is copied into scrollFixed so that easing later starts from here.
            if (touchState == 5)
            {
                scrollOffset += GameCanvas.dragDx;
                GameCanvas.dragDx = 0;
                int scrollLimit;
                if (scrollOffset > (scrollLimit = scrollRange))
                {
                    scrollOffset = scrollLimit;
                }
                else
                if (scrollOffset < -scrollLimit)
                {
                    scrollOffset = -scrollLimit;
                }
                scrollFixed = scrollOffset << 8;
                autoScroll = false;
                return;
            }
            if (touchState == 4)
            {
                if (GameCanvas.pointerDown)
                {
                    int i1 = GameCanvas.dragDx;
                    GameCanvas.dragDx = 0;
                    int i2 = AppProps.touchX - GameCanvas.centerX;
                    int k2 = GameCanvas.centerX << 1;
                    // While carrying cards, the pointer's distance from the centre sets a target
                    // offset. Example: centerX 120, touch x 200, scrollRange 40 gives
                    // -(80*40*3)/240 = -40. The drag then moves the offset only toward that target
                    // and never past it.
                    int i3 = -i2 * scrollRange * 3 / k2;
                    if (i3 > scrollRange)
                    {
                        i3 = scrollRange;
                    }
                    else
                    if (i3 < -scrollRange)
                    {
                        i3 = -scrollRange;
                    }
                    if (i3 > scrollOffset && i1 < 0)
                    {
                        scrollOffset -= i1;
                        if (scrollOffset > i3)
                        {
                            scrollOffset = i3;
                        }
                    }
                    else
                    if (i3 < scrollOffset && i1 > 0)
                    {
                        scrollOffset -= i1;
                        if (scrollOffset < i3)
                        {
                            scrollOffset = i3;
                        }
                    }
                    scrollFixed = scrollOffset << 8;
                }
                autoScroll = false;
                return;
            }
        }
        // With no touch gesture, the board follows the cursor. A cursor two thirds of the
        // half-width from the centre reaches the full range. Example: centerX 120, cursor x 160,
        // range 30: 40*30/80 = 15, so the target is -15 pixels (-3840 in fixed point).
        if (autoScroll)
        {
            int i = cursorX - GameCanvas.centerX;
            int k = GameCanvas.centerX * 2 / 3;
            i *= scrollRange;
            i /= k;
            if (i > scrollRange)
            {
                i = scrollRange;
            }
            if (i < -scrollRange)
            {
                i = -scrollRange;
            }
            targetScroll = -i << 8;
            int j = targetScroll - scrollFixed;
            int l = j / 2;
            if (l < 0)
            {
                l = -l;
            }
            // The step doubles each frame, stays at least one pixel (256) and at most half the
            // remaining distance, so the scroll speeds up and then eases in. Reaching the target
            // resets the step to 0.
            scrollAccel *= 2;
            if (scrollAccel > l)
            {
                scrollAccel = l;
            }
            if (scrollAccel < 256)
            {
                scrollAccel = 256;
            }
            if (scrollFixed < targetScroll)
            {
                scrollFixed += scrollAccel;
                if (scrollFixed > targetScroll)
                {
                    scrollFixed = targetScroll;
                    scrollAccel = 0;
                }
            }
            if (scrollFixed > targetScroll)
            {
                scrollFixed -= scrollAccel;
                if (scrollFixed < targetScroll)
                {
                    scrollFixed = targetScroll;
                    scrollAccel = 0;
                }
            }
            scrollOffset = scrollFixed >> 8;
        }
    }

    /**
     * Ends the game as a win and fills the result values. Example: score 300, no undo or restart,
     * 245 seconds gives 300 + 1000 + 1000 + 755 = 3055. The time bonus cannot go below 0, so games
     * past 1000 seconds get none.
     */
    private void finishGame()
    {
        winImage = SpriteManager.actors[0].encode(AppProps.getString(80));
        phase = 8;
        resultKind = 2;
        timeBonusBase = 1000;
        if (turnCounter == 0)
        {
            undoBonus = 1000;
        }
        else
        {
            undoBonus = 0;
        }
        timeBonus = 1000 - elapsedSeconds;
        if (timeBonus < 0)
        {
            timeBonus = 0;
        }
        totalScore = score + undoBonus + timeBonusBase + timeBonus;
        // Statistics are kept both for the variant and in row 0 for all variants together.
        recordStats(variant, true);
        recordStats(0, true);
        updateStatistics();
        resetWinAnim();
    }

    /**
     * Ends the game as a loss with no bonuses; the total is the score alone, and both statistic
     * rows count a played game.
     */
    public final void giveUp()
    {
        phase = 8;
        resultKind = 1;
        timeBonusBase = 0;
        timeBonus = 0;
        undoBonus = 0;
        totalScore = score;
        recordStats(variant, false);
        recordStats(0, false);
        updateStatistics();
    }

    /**
     * Stores the position as variant, seed, seconds, drawCount and the full move history. Held
     * cards are put back unrecorded first, and the board is settled, so the history describes
     * complete piles.
     */
    public final void saveGame()
    {
        if (!stacks[heldIndex].isEmpty())
        {
            moveStack(heldIndex, sourceIndex, stacks[heldIndex].size, 128);
        }
        finishPendingMoves();
        resultKind = 3;
        int recordId = 3;
        int savedFlag = 1;
        // Each mode saves to its own record, 3, 4 or 5, and sets its own bit in lastMenuFlag.
        // updateStatistics clears that bit once the game ends.
        if (GameCanvas.mode == 2)
        {
            recordId = 4;
            savedFlag = 2;
        }
        else if (GameCanvas.mode == 3)
        {
            recordId = 5;
            savedFlag = 4;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeByte(variant);
            dos.writeInt(gameSeed);
            dos.writeInt(elapsedSeconds);
            dos.writeInt(drawCount);
            int count = undoHistory.size();
            dos.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                dos.writeInt(undoHistory.get(i));
            }

            // A failure anywhere before this line skips both the record and the flag.
            AppProps.saveRecord(recordId, baos.toByteArray());
            CalendarGame.lastMenuFlag |= savedFlag;
            dos.close();
        }
        catch (Throwable e) { }
    }

    /**
     * Reads the seed that follows the variant byte; if the data cannot be read, 0 is returned and
     * used as the seed.
     */
    private static int readSavedSeed()
    {
        int result = 0;
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(savedGame);
            DataInputStream dis = new DataInputStream(bais);
            dis.readByte();
            result = dis.readInt();
            dis.close();
        }
        catch (Throwable e) { }
        return result;
    }

    /**
     * Rebuilds a saved position on the deal that startGame already made from the saved seed. Each
     * stored move is applied again in order, without animation, and kept as history.
     */
    private void loadGame()
    {
        // The deal's cards are still in flight at this point and belong to no pile; they must land
        // before any replayed move can pop them.
        finishPendingMoves();
        clearMoveHistory();
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(savedGame);
            DataInputStream dis = new DataInputStream(bais);
            dis.readByte();
            dis.readInt();
            int saved = dis.readInt();
            // Skips drawCount; only the seconds and the history are restored.
            dis.readInt();
            int count = dis.readInt();
            undoHistory.clear();
            for (int i = 0; i < count; i++)
            {
                int packed = dis.readInt();
                undoHistory.add(packed);
                replayMove(packed);
            }
            finishPendingMoves();
            elapsedSeconds = saved;
            subSecondAccum = 0;
            hintActive = 0;
            // The phase is chosen as if the last move had just settled. The tip is dropped and the
            // clock restarts.
            phase = chooseNextPhase();
            recomputeScore();
            timerRunning = true;
            dis.close();
        }
        catch (Throwable e) { }
    }

    /**
     * Stops the clock and posts the result to the current mode, then writes the score table and
     * the save. Each branch clears the saved-game bit that saveGame set for that mode.
     */
    private static void updateStatistics()
    {
        timerRunning = false;
        if (GameCanvas.mode == 3)
        {
            CalendarGame.lastMenuFlag &= -5;
            // Mode 3 adds the elapsed seconds, or 600 for a loss, to bestScore, capped at 360.
            int bonus = elapsedSeconds;
            if (resultKind == 2)
            {
                CalendarGame.setTileLevel((byte)15);
            }
            else
            {
                bonus = 600;
                CalendarGame.setTileLevel((byte)16);
            }
            CalendarGame.bestScore += bonus;
            if (CalendarGame.bestScore > 360)
            {
                CalendarGame.bestScore = 360;
            }
            CalendarGame.phase = 2;
        }
        else
        if (GameCanvas.mode == 2)
        {
            CalendarGame.lastMenuFlag &= -3;
            // Mode 2 counts the day as finished when recordDayScore accepts the total; at 29
            // finished games, flag 5 is unlocked instead of counting further.
            if (CalendarGame.recordDayScore(totalScore))
            {
                if (CalendarGame.dailyGamesFinished == 29)
                {
                    CalendarGame.unlockFlag(5);
                } else
                {
                    CalendarGame.dailyGamesFinished++;
                }
            }
        }
        else
        if (GameCanvas.mode == 1)
        {
            CalendarGame.lastMenuFlag &= -2;
        }
        GameCanvas.writeScoreTable();
        CalendarGame.writeSave();
        GameCanvas.playSound(300);
    }

    /**
     * Updates one statistics row: [0] played, [1] won, [2] last winning time, [3] total winning
     * time, [4] last winning move count, [5] total moves, [6] best score, [7] total score. Rows 6
     * and 0 also unlock flags when their thresholds are met.
     */
    private static void recordStats(int index, boolean won)
    {
        int[] statsRef = GameCanvas.scoreTable[index];
        statsRef[0]++;
        if (won)
        {
            statsRef[1]++;
            statsRef[3] += elapsedSeconds;
            statsRef[2] = elapsedSeconds;
            statsRef[5] += historyCount;
            statsRef[4] = historyCount;
        }
        statsRef[7] += score;
        if (score > statsRef[6])
        {
            statsRef[6] = score;
        }
        if (index == 6)
        {
            if (statsRef[1] > 0)
            {
                CalendarGame.unlockFlag(7);
                return;
            }
        }
        else if (index == 0)
        {
            int wins;
            if ((wins = statsRef[1]) > 0)
            {
                CalendarGame.unlockFlag(1);
            }
            if (wins >= 5)
            {
                CalendarGame.unlockFlag(2);
            }
            if (wins >= 10)
            {
                CalendarGame.unlockFlag(3);
            }
            if (wins >= 200)
            {
                CalendarGame.unlockFlag(16);
            }
            if (statsRef[0] >= 50)
            {
                CalendarGame.unlockFlag(4);
            }
            if (won && elapsedSeconds < 60)
            {
                CalendarGame.unlockFlag(6);
            }
            if (statsRef[3] >= 36000)
            {
                CalendarGame.unlockFlag(13);
            }
        }
    }

    /**
     * Decides what follows a settled board. A variant check may start another chained move and
     * return 1 to wait for it, declare a win and return 8, or return 3 for idle play.
     */
    private int chooseNextPhase() {
        // runs out fill the piles from the first: count them again, since undo and a resumed game do not keep dealtCount
        for (dealtCount = 0; dealtCount < tableauCount && !stacks[tableauStart + dealtCount].isEmpty(); dealtCount++) { }
        switch (variant) {
            case 3: return checkSpiderRuns();
            case 4: return checkEmptyReserveRow();
            case 5: return checkPyramidDone();
            case 7: return checkTriPeaksDone();
            case 8: return checkKingsCorners();
            case 11: return checkSuitRun();
            default: {
                // Shared win rule: the game is won when the first four tableau piles hold the
                // whole deck.
                int total = 0;
                for (int k = 0; k < 4; k++) {
                    total += stacks[tableauStart + k].size;
                }
                if (total == deckSize) {
                    finishGame();
                    return 8;
                }
                return 3;
            }
        }
    }

    /**
     * Searches piles in index order for the first one with flag bit 0x01000000, secondaryCount 0
     * and primaryCount above 0, and runs autoMoveScript on it with one card. Flags 3 chain the
     * move to the action before it (bit 1), so undo takes both back together, and bit 2 makes undo
     * turn the returning card.
     */
    private static boolean findAutoMove()
    {
        for (int i = 0; i < stackCount; i++)
        {
            if ((stacks[i].flags & 0x01000000) != 0 && stacks[i].secondaryCount == 0 && stacks[i].primaryCount > 0)
            {
                setCurrentStack(i);
                setSourceStack(i);
                cursorX = stacks[i].posX;
                cursorY = stacks[i].posY;
                moveKind = 0;
                startScript(autoMoveScript, i, 1, 3);
                phase = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * Variant tap rules. true means the tap was fully handled and no pick-up follows.
     */
    private boolean tryPlaceOnTarget(int index) {
        switch (variant) {
            case 4: return tryPlaceReserve(index);
            case 5: return tryPlacePyramid(index);
            case 7: return tryPlaceTriPeaks(index);
            case 8: return tryPlaceKings(index);
            default: return false;
        }
    }

    /**
     * Variant drop rules for phase 4. true means the drop was consumed and the shared drop rule is
     * skipped.
     */
    private boolean acceptDrop(int index) {
        switch (variant) {
            case 5: return acceptPyramidDrop(index);
            case 8: return acceptKingsDrop(index);
            default: return false;
        }
    }

    /**
     * Variant 8 sends every touch drop back to its source.
     */
    private boolean rejectsDrop(int index) {
        if (variant == 8) return returnHeldCards();
        return false;
    }

    /**
     * For the quick second tap: returns the first tableau pile, other than from, that accepts
     * from's top card alone, or -1. A pile with secondaryCount 0 yields -1 straight away.
     */
    private static int findMatchingTableau(int from) {
        if (stacks[from].secondaryCount > 0)
        {
            int tail = stacks[from].tailIndex;
            for (int k = 0; k < tableauCount; k++)
            {
                if (from != tableauStart + k && stacks[tableauStart + k].canAccept(tail, 1))
                {
                    return tableauStart + k;
                }
            }
        }
        return -1;
    }

    /**
     * In variants 5 and 7, a pile with a coverIndex stays blocked while either reserve pile at
     * cover or cover + 1 still holds cards. Example: pyramid pile 0 has cover 1, so it opens only
     * once reserves 1 and 2 are both empty. Piles with cover -1 are never blocked.
     */
    private boolean isBlockedPile(ItemChain pile) {
        if (variant == 5 || variant == 7) {
            int cover = pile.coverIndex;
            if (cover < 0) return false;
            if (!stacks[reserveStart + cover].isEmpty()) return true;
            if (!stacks[reserveStart + cover + 1].isEmpty()) return true;
        }
        return false;
    }

    /**
     * Lets every pile recompute its state; update does this before findAutoMove reads the
     * counters.
     */
    private static void resetPileStates()
    {
        for (int i = 0; i < stackCount; i++)
        {
            stacks[i].refresh();
        }
    }

    /**
     * Returns the first pile that reports a release, or -1.
     */
    private static int findDragPile()
    {
        for (int i = 0; i < stackCount; i++)
        {
            if (stacks[i].isReleased())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Links piles a + i to b + i for i below count, both ways, for keypad navigation. Example:
     * (tableauStart, tableauStart + 1, 3, false) chains four piles left to right.
     */
    private static void linkPiles(int a, int b, int count, boolean vertical)
    {
        for (int i = 0; i < count; i++)
        {
            if (vertical)
            {
                stacks[a + i].downLink = b + i;
                stacks[b + i].upLink = a + i;
            }
            else
            {
                stacks[a + i].rightLink = b + i;
                stacks[b + i].leftLink = a + i;
            }
        }
    }

    /**
     * Sets the piles entered by up, down, left and right when nothing has focus.
     */
    private static void setHotSpots(int up, int down, int left, int right)
    {
        pileSlotA = up;
        pileSlotB = down;
        pileSlotC = left;
        pileSlotD = right;
    }

    /**
     * Moves keypad focus. Bit 1 of layoutFlags marks the focused pile, homeIndex remembers it,
     * onFocus runs on the new pile, and the idle timer restarts. -1 clears focus but keeps
     * homeIndex.
     */
    private static void setCurrentStack(int index)
    {
        if (currentIndex >= 0)
        {
            stacks[currentIndex].layoutFlags &= -2;
        }
        currentIndex = index;
        if (currentIndex >= 0)
        {
            homeIndex = currentIndex;
            stacks[currentIndex].layoutFlags |= 1;
            stacks[currentIndex].onFocus();
        }
        resetIdleTimer();
    }

    /**
     * Touch version of setCurrentStack: moves the bit-1 mark to the touched pile and focuses it
     * directly, without onFocus, homeIndex or an idle-timer restart.
     */
    private static void setTouchStack(int index)
    {
        if (touchPileIndex >= 0)
        {
            stacks[touchPileIndex].layoutFlags &= -2;
        }
        touchPileIndex = index;
        currentIndex = index;
        if (touchPileIndex >= 0)
        {
            stacks[touchPileIndex].layoutFlags |= 1;
        }
    }

    /**
     * Marks the pile the held cards came from with bit 2 of layoutFlags and clears the mark on the
     * previous one.
     */
    private static void setSourceStack(int index)
    {
        if (sourceIndex >= 0)
        {
            stacks[sourceIndex].layoutFlags &= -3;
        }
        sourceIndex = index;
        if (sourceIndex >= 0)
        {
            stacks[sourceIndex].layoutFlags |= 2;
        }
    }

    /**
     * Moves keypad focus by variant. Variants 3, 4, 5 and 7 have their own rules; the others
     * follow pile links, or the hot spots when nothing has focus. autoScroll is turned on when
     * focus lands on a new pile.
     */
    private void handleInput(int keyMask)
    {
        int prevIndex = currentIndex;
        switch (variant)
        {
            case 3:
                selectTableauPile(keyMask);
                break;

            case 4:
                selectReservePile(keyMask);
                break;

            case 5:
                navigatePyramid(keyMask);
                break;

            case 7:
                navigateTriPeaks(keyMask);
                break;

            default:
                {
                    int newDest = -1;
                    // When several directions are set at once, the later checks win: down over up
                    // over right over left.
                    if (currentIndex < 0)
                    {
                        if ((keyMask & 0x10001) != 0)
                        {
                            newDest = pileSlotC;
                        }
                        if ((keyMask & 0x40002) != 0)
                        {
                            newDest = pileSlotD;
                        }
                        if ((keyMask & 0x4004) != 0)
                        {
                            newDest = pileSlotA;
                        }
                        if ((keyMask & 0x100008) != 0)
                        {
                            newDest = pileSlotB;
                        }
                    }
                    else
                    {
                        ItemChain cur = stacks[currentIndex];
                        if ((keyMask & 0x10001) != 0)
                        {
                            newDest = cur.leftLink;
                        }
                        if ((keyMask & 0x40002) != 0)
                        {
                            newDest = cur.rightLink;
                        }
                        if ((keyMask & 0x4004) != 0)
                        {
                            newDest = cur.upLink;
                        }
                        if ((keyMask & 0x100008) != 0)
                        {
                            newDest = cur.downLink;
                        }
                    }
                    // A missing link (-1) leaves focus where it is.
                    if (newDest >= 0)
                    {
                        setCurrentStack(newDest);
                    }
                    break;
                }
        }
        if (currentIndex != prevIndex && currentIndex >= 0)
        {
            autoScroll = true;
        }
    }

    /**
     * Counts how many cards may move at once: one plus one per empty
     * foundation, doubled for each empty reserve (other than excluded)
     * when allowReserves is set.
     */
    public static int countMovable(int excluded, boolean allowReserves)
    {
        // Example: two empty foundations and one empty reserve other than excluded gives (1 + 2) *
        // 2 = 6 cards; with allowReserves false it stays 3.
        int count = 1;
        for (int i = 0; i < foundationCount; i++)
        {
            if (stacks[i + foundationStart].isEmpty())
            {
                count++;
            }
        }
        if (allowReserves)
        {
            for (int i = 0; i < reserveCount; i++)
            {
                if (i + reserveStart != excluded && stacks[i + reserveStart].isEmpty())
                {
                    count <<= 1;
                }
            }
        }
        return count;
    }

    /**
     * Sets the three weights used by recomputeScore and recomputeKingsScore.
     */
    private static void setScoreRule(int base, int perCard, int perFoundation)
    {
        scoreBase = base;
        scoreStep = perCard;
        scoreExtra = perFoundation;
    }

    /**
     * Rebuilds the score from the piles. Each non-empty tableau pile of n cards scores base + step
     * * (n - 1), each reserve adds countSequenced times extra, and the sum is doubled. Example
     * with rule 10, 20, 5: a 3-card tableau pile gives 50, and two sequenced reserve cards give
     * 10, so the score is 120. Variants 7 and 8 use their own rules.
     */
    private void recomputeScore()
    {
        switch (variant)
        {
            case 7:
                recomputeTriPeaksScore();
                return;
            case 8:
                recomputeKingsScore();
                return;
            default:
                break;
        }
        int points = 0;
        for (int i = 0; i < tableauCount; i++)
        {
            int length;
            if ((length = stacks[tableauStart + i].size) > 0)
            {
                points += scoreBase + scoreStep * (length - 1);
            }
        }
        if (scoreExtra > 0)
        {
            for (int i = 0; i < reserveCount; i++)
            {
                points += stacks[reserveStart + i].countSequenced() * scoreExtra;
            }
        }
        score = points * 2;
    }

    /**
     * Queues the variant's tip list unless the mode is 0. The panel stays hidden until update
     * opens it after the deal, and the list object is reused across games.
     */
    private static void startHint(int[] cards)
    {
        if (GameCanvas.mode == 0) {
            return;
        }
        hintActive = 1;
        hintCards = cards;
        SpriteImage panel;
        cellWidth = (panel = SpriteManager.images[11]).frameWidth(0);
        cellHeight = panel.frameHeight(0);
        if (hintList == null) {
            hintList = new TextList();
        }
        hintMode = 0;
    }

    /**
     * Input while the tip page is visible: close, left/right to page,
     * up/down to scroll, and taps on the arrows and the scroll bar.
     */
    private void handleHintInput(int pressed) {
        // Select and a tap on region 0 both start the slide-out and restart the clock.
        CalendarGame.tickFrame();
        if ((GameCanvas.keysPressed & 0x20210) != 0)
        {
            stopHint(false);
            hintActive = 0;
            timerRunning = true;
        }
        if ((pressed & 1) != 0)
        {
            moveHintCursor(-1);
        }
        if ((pressed & 2) != 0)
        {
            moveHintCursor(1);
        }
        if ((pressed & 4) != 0)
        {
            scrollHint(-1);
        }
        if ((pressed & 8) != 0)
        {
            scrollHint(1);
        }
        // Touch: the page arrows page like left and right; for text longer than the panel, a press
        // on the scroll bar starts a drag that scrolls whole lines.
        if (Device.touchEnabled)
        {
            if (GameCanvas.tapInRegion(hintArrowLeftX - arrowSize, hintArrowY - arrowSize,
                hintArrowLeftX + arrowSize, hintArrowY + arrowSize))
            {
                moveHintCursor(-1);
            }
            if (GameCanvas.tapInRegion(hintArrowRightX - arrowSize,
                hintArrowY - arrowSize, hintArrowRightX + arrowSize,
                hintArrowY + arrowSize))
            {
                moveHintCursor(1);
            }
            if (hintList.size() > hintVisibleLines)
            {
                if (hintDragging)
                {
                    if (!GameCanvas.pointerDown)
                    {
                        hintDragging = false;
                    }
                    else
                    {
                        // One line of text maps to scrollBarLength / total pixels of drag, and a
                        // line scrolls once the drag passes two thirds of that. Example: bar 60,
                        // 10 lines: step 6, threshold 4, so a 13-pixel drag scrolls two lines and
                        // leaves 1.
                        int lineStep = scrollBarLength / hintList.size();
                        int dragThreshold = lineStep * 2 / 3;
                        while (GameCanvas.dragDy > dragThreshold && hintScroll < hintList.size() - hintVisibleLines)
                        {
                            hintScroll++;
                            GameCanvas.dragDy -= lineStep;
                        }
                        while (GameCanvas.dragDy < -dragThreshold && hintScroll > 0)
                        {
                            hintScroll--;
                            GameCanvas.dragDy += lineStep;
                        }
                    }
                }
                else
                {
                    // The press must land within 10 pixels of the bar's x and inside its height.
                    if (GameCanvas.tapInRegion(scrollBarX - 10, scrollBarY,
                        scrollBarX + 10, scrollBarY + scrollBarHeight))
                    {
                        hintDragging = true;
                    }
                }
            }
        }
        if (Device.softRegions && GameCanvas.consumeRegionTap(0))
        {
            stopHint(false);
            hintActive = 0;
            timerRunning = true;
        }
    }

    /** Steps hintIndex by delta (0 resets it), skipping unused entries, and reloads the page. */
    private static void moveHintCursor(int delta) {
        // 0 reopens page one. The loops step past 0 entries: in a list with two zeros after index
        // 2, one step right from index 2 lands on index 5.
        if (delta == 0) {
            hintIndex = 0;
        } else if (delta > 0 && hintIndex < hintCards.length - 1) {
            do { hintIndex++; } while (hintCards[hintIndex] == 0);
            CalendarGame.startKeyRepeat(4, 0);
        } else if (delta < 0 && hintIndex > 0) {
            do { hintIndex--; } while (hintCards[hintIndex] == 0);
            CalendarGame.startKeyRepeat(3, 0);
        }
        String message = AppProps.getString(hintCards[hintIndex]);
        hintList.clear();
        int listWidth = cellWidth * 8;
        // The page title comes from string 187 + hintIndex; the body is wrapped to the width of
        // eight tiles.
        hintText = SpriteManager.actors[0].encode(AppProps.getString(187 + hintIndex));
        GameScreen.wrapText(message, listWidth, hintList, 3);
        hintScroll = 0;
        int listHeight = cellHeight * 6;
        // Lines that fit under the title in six tile rows. Example: tile height 20, title font 15,
        // line height 14 gives (120 - 16) / 14 = 7.
        hintVisibleLines = (listHeight - (GameScreen.titleFontHeight + 1)) / GameScreen.textLineHeight;

        // Paging while the panel is shown keeps it in place; only from hidden or sliding-out does
        // it slide in again from the right edge.
        if (hintMode == 0 || hintMode == 3) {
            slideOffset = GameCanvas.screenWidth;
            hintMode = 1;
        }
    }

    /** Scrolls the tip body; pass 0 to clamp without moving. */
    private static void scrollHint(int delta) {
        hintScroll += delta;
        // When the text is shorter than the panel, maxScroll is negative; the final check still
        // brings hintScroll back to 0.
        int maxScroll = hintList.size() - hintVisibleLines;
        if (hintScroll > maxScroll) {
            hintScroll = maxScroll;
        }
        if (hintScroll < 0) {
            hintScroll = 0;
        }
    }

    /**
     * Hides the tip page; immediate skips the slide-out animation.
     */
    private void stopHint(boolean immediate) {
        // The slide-out starts at 1 and doubles each paint until it passes the screen width, and
        // then endHint runs.
        if (immediate) {
            endHint();
        } else if (hintMode == 2 || hintMode == 1) {
            hintMode = 3;
            slideOffset = 1;
        }
    }

    /** Returns the game to its normal state and releases the tip data. */
    private static void endHint() {
        hintMode = 0;
        hintText = null;
        hintList.clear();
    }

    /**
     * Draws the sliding tip panel: background tiles, title, page arrows,
     * the visible text lines and, for long texts, a scroll bar.
     */
    private void paintHint(Graphics g2) {
        if (hintMode == 0) return;
        // The slide is stepped during painting. In: from a screen width of 176 the offset goes 88,
        // 44, 22, 11, 5, 2, 1, 0, and then the panel counts as shown. Out: 1, 2, 4 and so on up to
        // 256, and then the panel is gone.
        if (hintMode == 1) {
            slideOffset /= 2;
            if (slideOffset == 0) hintMode = 2;
        } else if (hintMode == 3) {
            slideOffset *= 2;
            if (slideOffset >= GameCanvas.screenWidth) { endHint(); return; }
        }

        int xo = -slideOffset;
        // The panel is six tile rows tall and sits on the bottom bar: a top band, four middle
        // bands and a bottom band.
        int top = GameCanvas.screenHeight - cellHeight * 6 - CalendarGame.bottomBarHeight;
        int y = top;
        paintHintBand(g2, xo, y, 0);
        y += cellHeight;
        for (int i = 0; i < 4; i++) {
            paintHintBand(g2, xo, y, 2);
            y += cellHeight;
        }
        paintHintBand(g2, xo, y, 4);

        y = top + (cellHeight >> 2);
        int half = cellWidth * 8 / 2;
        int x = half - slideOffset;
        SpriteManager.actors[0].drawEncoded(g2, hintText, x, y, 1, null, 0, 0);

        // The page arrows sit three eighths of the panel width either side of the centred title;
        // their centres are kept for touch hit tests.
        int cardShift = half * 3 / 4;
        int arrowOffset = GameScreen.titleFontHeight / 2;
        hintArrowLeftX = x - cardShift;
        hintArrowRightX = x + cardShift;
        hintArrowY = y + arrowOffset;

        SpriteImage arrows;
        int arrowBase;
        int arrowFocus;
        int spriteSize;
        if (Device.touchEnabled) {
            arrows = SpriteManager.images[15];
            arrowBase = 0;
            arrowFocus = 1;
            spriteSize = 2;
            arrowSize = arrows.frameWidth(0);
        } else {
            arrows = SpriteManager.images[14];
            arrowBase = 3;
            arrowFocus = 1;
            spriteSize = 4;
        }
        // Each arrow frame moves on by spriteSize when its hold timer is 0.
        if (CalendarGame.downHoldTimer == 0) {
            arrowFocus += spriteSize;
        }
        if (CalendarGame.upHoldTimer == 0) {
            arrowBase += spriteSize;
        }
        // An arrow shows only when another page lies that way, or while its hold timer is still
        // running.
        if (hintIndex < hintCards.length - 1 || CalendarGame.downHoldTimer > 0) {
            arrows.drawFrame(g2, hintArrowRightX, hintArrowY, arrowFocus, 0);
        }
        if (hintIndex > 0 || CalendarGame.upHoldTimer > 0) {
            arrows.drawFrame(g2, hintArrowLeftX, hintArrowY, arrowBase, 0);
        }

        x = xo + (cellWidth >> 2);
        int total = hintList.size();
        y = y + (GameScreen.titleFontHeight + 1);
        int firstLine = y;
        int i = hintScroll;
        for (int drawn = 0; i < total && drawn < hintVisibleLines; drawn++, i++) {
            byte[] st = hintList.get(i);
            SpriteManager.actors[3].drawEncoded(g2, st, x, y, 0, null, 0, 0);
            y += GameScreen.textLineHeight;
        }
        // Example of the scroll bar for long texts: 5 visible of 10 lines, line height 12: track
        // 60, thumb 30, and at hintScroll 3 the thumb starts 18 pixels down.
        if (total > hintVisibleLines) {
            scrollBarLength = GameScreen.textLineHeight * hintVisibleLines;
            scrollBarHeight = scrollBarLength * hintVisibleLines / total;
            scrollBarY = firstLine + hintScroll * scrollBarLength / total;
            scrollBarX = cellWidth * 9 - slideOffset;
            SpriteImage track = SpriteManager.images[13];
            // Track and thumb are each drawn as a top cap, middle pieces every half cap size, and
            // an end cap.
            short size = SpriteManager.barTable[0];
            int end = firstLine + scrollBarLength - size;
            track.drawFrame(g2, scrollBarX, firstLine, 0, 0);
            int cy = firstLine + size;
            while (cy < end) {
                track.drawFrame(g2, scrollBarX, cy, 2, 0);
                cy += size / 2;
            }
            track.drawFrame(g2, scrollBarX, end, 4, 0);
            end = scrollBarY + scrollBarHeight - size;
            track.drawFrame(g2, scrollBarX, scrollBarY, 1, 0);
            int thumbTop = scrollBarY + size;
            while (thumbTop < end) {
                track.drawFrame(g2, scrollBarX, thumbTop, 3, 0);
                thumbTop += size / 2;
            }
            track.drawFrame(g2, scrollBarX, end, 5, 0);
        }
    }

    /** Draws one row of the tip panel: eight body tiles and an end tile. */
    private static void paintHintBand(Graphics g, int x, int y, int frame) {
        int bx = x;
        for (int i = 0; i < 8; i++) {
            SpriteManager.images[11].drawFrame(g, bx, y, frame, 0);
            bx += cellWidth;
        }
        SpriteManager.images[11].drawFrame(g, bx, y, frame + 1, 0);
    }

    /**
     * Queues a card flight: [0] card (or first card + count << 16), [1] flags,
     * [2..4] source pile and position, [5..7] target pile and position,
     * [8] elapsed ticks, [9] duration, [10..11] current position.
     */
    private static void queueAnimation(int value, int fromIndex, int toIndex, int flags)
    {
        int[] anim = new int[12];
        anim[0] = value;
        anim[1] = flags;
        anim[2] = fromIndex;
        anim[3] = stacks[fromIndex].posX;
        anim[4] = stacks[fromIndex].posY;
        anim[5] = toIndex;
        anim[6] = stacks[toIndex].posX;
        // The target y asks the pile for its next card slot, passing whether the card lands face
        // down.
        anim[7] = stacks[toIndex].nextCardY((flags & 2) != 0);
        anim[10] = anim[3];
        anim[11] = anim[4];
        int xd = anim[6] - anim[3];
        if (xd < 0)
        {
            xd = -xd;
        }
        int yd = anim[7] - anim[4];
        if (yd < 0)
        {
            yd = -yd;
        }
        // The distance is estimated as the longer axis plus half the shorter, then scaled so that
        // one screen width takes 16 ticks. Example: screen 240, dx 120, dy 40: 140 * 16 / 240 = 9,
        // so the duration is 11 ticks.
        int dist;
        if (xd > yd)
        {
            dist = xd + yd / 2;
        }
        else
        {
            dist = yd + xd / 2;
        }
        dist = (dist << 4) / GameCanvas.screenWidth;
        anim[8] = 0;
        anim[9] = dist + 2;
        animations.add(anim);
    }

    private void updateAnimations()
    {
        // Only one waiting bit-8 flight is released per frame, so flights queued together leave
        // one after another in queue order.
        int i = 1;
        stepScript();
        for (int j = 0; j < animations.size(); j++)
        {
            int[] anim;
            if (((anim = animations.get(j))[1] & 1) != 0)
            {
                continue;
            }
            // Flights with bit 16 stay put until script op 19 sets scriptAutoFlag; the bit is then
            // cleared for good.
            if ((anim[1] & 0x10) != 0)
            {
                if (!scriptAutoFlag)
                {
                    continue;
                }
                anim[1] &= -17;
            }
            // A released flight starts at tick 1 this frame; others add this frame's ticks.
            if ((anim[1] & 8) != 0)
            {
                if (i > 0)
                {
                    i--;
                    anim[1] &= -9;
                    anim[8] = 1;
                }
            }
            else
            {
                anim[8] += GameCanvas.frameTicks;
            }
            // At its duration the flight lands its cards and is marked done with bit 1; before
            // that its position is interpolated from start to target.
            if (anim[8] >= anim[9])
            {
                finishAnimation(anim);
                anim[1] |= 1;
            }
            else
            {
                anim[10] = Effects.interpolate(anim[3], anim[6], anim[8], anim[9], 4);
                anim[11] = Effects.interpolate(anim[4], anim[7], anim[8], anim[9], 4);
            }
        }

        int[] anim;
        // Only finished records at the head are removed. A finished flight behind a running one
        // stays, marked with bit 1, so it is neither landed nor painted twice.
        while (animations.size() > 0 && ((anim = animations.get(0))[1] & 1) != 0)
        {
            animations.removeAt(0);
        }
    }

    /**
     * Lands a flight's cards on their target: one card, or a run whose first card is in the low 16
     * bits and whose count is in the high bits. Bit 2 lands them face down.
     */
    private static void finishAnimation(int[] anim)
    {
        if ((anim[1] & 1) != 0)
        {
            return;
        }
        int toIndex = anim[5];
        int value = anim[0];
        boolean faceDown = (anim[1] & 2) != 0;
        if ((anim[1] & 4) == 0)
        {
            stacks[toIndex].placeCard(value, faceDown);
            return;
        }
        stacks[toIndex].pushRun(value & 0xFFFF, value >> 16, faceDown);
    }

    /**
     * Brings the board to rest. Scripts run to their end first, because their ops still pick up
     * and drop cards. Cards left in the held pile go back unrecorded. Every queued flight then
     * lands in queue order, and pile states and the cursor are reset. Undo, save, restart and load
     * call this before they read or rewrite piles.
     */
    public final void finishPendingMoves()
    {
        runScriptsUntilIdle();
        if (!stacks[heldIndex].isEmpty())
        {
            // The return queues a flight of its own; the loop below lands it together with the
            // rest.
            moveStack(heldIndex, sourceIndex, stacks[heldIndex].size, 128);
            touchState = 0;
            touchMode = 0;
        }
        while (animations.size() > 0)
        {
            int[] anim;
            finishAnimation(anim = animations.get(0));
            animations.removeAt(0);
        }
        resetPileStates();
        resetCursor();
    }

    /**
     * Draws cards in flight at their interpolated positions, with the back for face-down flights;
     * runs are drawn downward by stackSpacing following nextCard.
     */
    private static void paintAnimations(Graphics g)
    {
        for (int j = 0; j < animations.size(); j++)
        {
            int[] anim;
            if (((anim = animations.get(j))[1] & 1) != 0)
            {
                continue;
            }
            int x = anim[10];
            int y = anim[11];
            int value = anim[0];
            if ((anim[1] & 4) == 0)
            {
                int face = 0;
                if ((anim[1] & 2) == 0)
                {
                    face = cardValues[value];
                }
                paintCard(g, face, x, y);
            }
            else
            {
                int i = value >> 16;
                int idx = value & 0xFFFF;
                for (int k = 0; k < i; k++)
                {
                    int t = 0;
                    if ((anim[1] & 2) == 0)
                    {
                        t = cardValues[idx];
                    }
                    if (t >= 0)
                    {
                        paintCard(g, t, x, y);
                        y += stackSpacing;
                        idx = nextCard[idx];
                    }
                }
            }
        }
    }

    /**
     * Returns the cursor to its resting sprite and pose, drops any running script, re-arms the
     * idle timer, and aims the cursor at pile anchors.
     */
    private static void resetCursor()
    {
        cursorFrame = 53;
        cursorPose = 0;
        animScript = null;
        resetIdleTimer();
        moveMode = 1;
    }

    /**
     * Starts a cursor script. scriptTarget begins equal to the source; callers that move cards
     * elsewhere set scriptTarget after this call. A source of -1 leaves focus alone.
     */
    private static void startScript(byte[] script, int source, int count, int packedFlags)
    {
        animScript = script;
        scriptPos = 0;
        scriptSource = source;
        scriptTarget = source;
        scriptCount = count;
        scriptFlags = packedFlags;
        scriptAutoFlag = false;
        if (source >= 0)
        {
            setCurrentStack(source);
        }
    }

    /**
     * Runs the current script to its end in one call. The delay is forced past its threshold
     * before each step, and each step runs up to the next pose op, so only the negative end byte
     * stops the loop.
     */
    private static void runScriptsUntilIdle()
    {
        while (animScript != null)
        {
            scriptDelay = 60;
            stepScript();
        }
    }

    /**
     * Example: a draw of 0 gives (30 + 0) * 60 = 1800 frame ticks before the idle script runs.
     */
    private static void resetIdleTimer()
    {
        idleCounter = (30 + GameCanvas.randomFraction(50)) * 60;
    }

    /**
     * Runs the hand-cursor script: negative ends it, below 16 sets the pose
     * and waits, 16..31 are actions, 32..49 the held-card pose, 50..63 the
     * cursor sprite, below 96 an x offset and above a y offset.
     */
    private static void stepScript()
    {
        // With no script running, the idle countdown starts the idle script once it reaches 0.
        if (animScript == null)
        {
            idleCounter -= GameCanvas.frameTicks;
            if (idleCounter <= 0)
            {
                startScript(idleScript, -1, 0, 0);
            }
            return;
        }
        // Ops run at most once per 2 frame ticks; each step carries on until a pose op or the end,
        // so pose ops are where the script waits.
        scriptDelay += GameCanvas.frameTicks;
        if (scriptDelay < 2)
        {
            return;
        }
        scriptDelay = 0;
        boolean done = false;
        do
        {
            if (done)
            {
                return;
            }
            byte op = animScript[scriptPos++];
            if (op < 0)
            {
                animScript = null;
                resetIdleTimer();
                done = true;
                continue;
            }
            if (op < 16)
            {
                cursorPose = op;
                done = true;
                continue;
            }
            if (op < 32)
            {
                switch (op)
                {
                    // Op 16 lifts scriptCount cards from scriptSource into the held pile. Whether
                    // the source's secondaryCount was 0 is passed as pushRun's third argument, the
                    // one finishAnimation uses for face-down. Runs of more than one keep the
                    // source's render bit 8, the held pile starts at the source position, and the
                    // source is marked.
                    case 16:
                        if (BoxALMidlet.soundOn)
                        {
                            SoundPlayer.playEffect(2);
                        }
                        if (scriptCount > 0)
                        {
                            boolean wasEmpty = stacks[scriptSource].secondaryCount == 0;
                            int value = stacks[scriptSource].popRun(scriptCount);
                            int stackFlags = 0;
                            if (scriptCount > 1)
                            {
                                stackFlags = stacks[scriptSource].renderFlags & 0x8;
                            }
                            stacks[heldIndex].pushRun(value, scriptCount, wasEmpty);
                            stacks[heldIndex].setOrigin(stacks[scriptSource].posX, stacks[scriptSource].posY, stackFlags);
                            moveMode = 2;
                            setSourceStack(scriptSource);
                        }
                        continue;

                    // Op 17 drops the held cards on scriptTarget. Flag 16 makes recordMove store
                    // sourceIndex as the origin, which is why the source is cleared only after
                    // moveStack.
                    case 17:
                        if (scriptCount > 0)
                        {
                            moveStack(heldIndex, scriptTarget, scriptCount, scriptFlags | 0x10);
                            setSourceStack(-1);
                        }
                        moveMode = 1;
                        continue;

                    case 18:
                        // Op 18 turns the held top card: with argument 0 when returning the waste
                        // (moveKind 2), else with argument 1.
                        if (moveKind == 2)
                        {
                            stacks[heldIndex].turnTop(0);
                        }
                        else
                        {
                            stacks[heldIndex].turnTop(1);
                        }
                        continue;

                    case 19:
                        scriptAutoFlag = true;
                        continue;

                    // Op 20 sends the held cards to scriptTarget one flight each, face down when
                    // the held pile's secondaryCount was 0. Each card is recorded as a one-card
                    // move from scriptSource; the first opens a new action and the rest carry bit
                    // 1.
                    case 20:
                        if (scriptCount > 0)
                        {
                            boolean wasReturn = stacks[heldIndex].secondaryCount == 0;
                            setSourceStack(-1);
                            int cnt = stacks[heldIndex].size;
                            for (int k = 0; k < cnt; k++)
                            {
                                int card;
                                if ((card = stacks[heldIndex].popCard()) >= 0)
                                {
                                    int flags = 0;
                                    if (wasReturn)
                                    {
                                        flags = 2;
                                    }
                                    queueAnimation(card, heldIndex, scriptTarget, flags);
                                    recordMove(scriptSource, scriptTarget, 1, scriptFlags);
                                    scriptFlags |= 1;
                                }
                            }
                        }
                        moveMode = 1;
                        continue;

                    default:
                        continue;
                }
            }
            // Ops 32..49 set the held pile's extra offset to (op - 32) & 15, so op 36 gives 4.
            if (op < 50)
            {
                stacks[heldIndex].extraOffset = op - 32 & 0xF;
                continue;
            }
            if (op < 64)
            {
                cursorFrame = op;
                continue;
            }
            // Ops 64..95 shift the held cards by (op - 80) sixteenths of a card width: op 88 moves
            // them half a card right.
            if (op < 96)
            {
                stacks[heldIndex].offsetX = (op - 80) * cardWidth >> 4;
                continue;
            }
            // Ops 96..127 shift them vertically by (op - 112) sixteenths of a card height: op 104
            // lifts them half a card.
            stacks[heldIndex].offsetY = (op - 112) * cardHeight >> 4;
        } while (true);
    }

    /**
     * When the sprite after cursorFrame is loaded, it is drawn first at the same spot and pose,
     * beneath the cursor sprite.
     */
    private static void paintCursor(Graphics g)
    {
        if (SpriteManager.isLoaded(cursorFrame + 1))
        {
            SpriteManager.images[cursorFrame + 1].drawFrame(g, cursorX + scrollOffset, cursorY, cursorPose, 0);
        }
        SpriteManager.images[cursorFrame].drawFrame(g, cursorX + scrollOffset, cursorY, cursorPose, 0);
    }

    private static void resetWinAnim()
    {
        winAnimTick = 0;
        winAnimFrame = 0;
        winSparkTimer = 0;
    }

    public final void paint(Graphics g)
    {
        SpriteImage bg = SpriteManager.images[bgIndexA];
        SpriteImage bgOverlay = null;
        if (bgIndexB != 0)
        {
            bgOverlay = SpriteManager.images[bgIndexB];
        }
        // The background is tiled across only when it is at least as tall as the screen; otherwise
        // the screen is filled with one colour.
        int bgHeight = bg == null ? 0 : bg.height();
        int i;
        if (bg != null && bgHeight >= GameCanvas.screenHeight)
        {
            int bgStep = bg.width();
            for (i = 0; i <= GameCanvas.screenWidth; i += bgStep)
            {
                bg.draw(g, i, GameCanvas.centerY, 2);
            }

            if (bgOverlay != null)
            {
                bgOverlay.draw(g, GameCanvas.centerX, GameCanvas.screenHeight * 7 / 10, 3);
            }
        }
        else
        {
            g.setColor(-14639072);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Header: a light strip holding the title (centred), score (left) and time (right), then a
        // coloured band below it.
        short pad = SpriteManager.barTable[7];
        short barTop = SpriteManager.barTable[8];
        g.setColor(-1);
        g.fillRect(0, 0, GameCanvas.screenWidth, barTop + CalendarGame.rowHeight);
        g.setColor(-1506722);
        g.fillRect(0, barTop + CalendarGame.rowHeight, GameCanvas.screenWidth, SpriteManager.barTable[9]);
        SpriteManager.actors[0].drawText(g, gameTitle, GameCanvas.centerX, barTop, 1, false);
        String scoreText = new Integer(score).toString();
        SpriteManager.actors[0].drawString(g, scoreText, pad, barTop, 0, false);
        String timeText = GameCanvas.formatTime(elapsedSeconds);
        SpriteManager.actors[0].drawString(g, timeText, GameCanvas.screenWidth - pad, barTop, 8, false);
        // On the shown tip page, the piles that the page is about are highlighted: page 1 tableau,
        // 2 reserves, 3 stock, 4 waste, 5 foundations.
        if (hintMode == 2)
        {
            switch (hintIndex)
            {
                case 1:
                    for (i = 0; i < tableauCount; i++)
                    {
                        stacks[tableauStart + i].paintHighlight(g);
                    }

                    break;

                case 2:
                    for (i = 0; i < reserveCount; i++)
                    {
                        stacks[reserveStart + i].paintHighlight(g);
                    }

                    break;

                case 3:
                    stacks[stockIndex].paintHighlight(g);
                    break;

                case 4:
                    stacks[wasteIndex].paintHighlight(g);
                    break;

                case 5:
                    for (i = 0; i < foundationCount; i++)
                    {
                        stacks[foundationStart + i].paintHighlight(g);
                    }

                    break;

                default:
                    break;
            }
        }
        paintPiles(g);
        paintAnimations(g);
        // The cursor eases toward the focused pile each frame, or toward its rest point, and is
        // drawn over piles and flights.
        if (moveMode > 0)
        {
            int targetX;
            int targetY;
            if (currentIndex >= 0)
            {
                if (moveMode == 1)
                {
                    targetX = stacks[currentIndex].anchorX;
                    targetY = stacks[currentIndex].anchorY;
                }
                else
                {
                    targetX = stacks[currentIndex].posX;
                    targetY = stacks[currentIndex].posY;
                }
            }
            else
            {
                targetX = homeX;
                targetY = homeY;
            }
            if (cursorX != targetX)
            {
                cursorX += easeStep(targetX - cursorX);
            }
            if (cursorY != targetY)
            {
                cursorY += easeStep(targetY - cursorY);
            }
            paintCursor(g);
        }
        paintHint(g);
        // At game over, a won board animates sprite 63 one frame per 6 ticks and spawns a sparkle
        // somewhere in the middle half of the screen every 16 plus Effects.nextInt(32) ticks.
        if (phase == 8)
        {
            if (resultKind == 2)
            {
                SpriteManager.images[63].drawFrame(g, GameCanvas.centerX, GameCanvas.centerY, winAnimFrame, 0);
                winAnimTick += GameCanvas.frameTicks;
                if (winAnimTick >= 6)
                {
                    winAnimTick = 0;
                    if (++winAnimFrame >= SpriteManager.images[63].frameCount())
                    {
                        winAnimFrame = 0;
                    }
                }
                winSparkTimer -= GameCanvas.frameTicks;
                if (winSparkTimer <= 0)
                {
                    int sx = GameCanvas.screenWidth >> 2;
                    int sy = GameCanvas.screenHeight >> 2;
                    Effects.spawnParticle(1, sx + Effects.nextInt(sx << 1), sy + Effects.nextInt(sy << 1));
                    winSparkTimer = 16 + Effects.nextInt(32);
                }
            }
            i = GameCanvas.centerX;
            int textY = GameCanvas.screenHeight * 3 / 4;
            // The result text is drawn twice, first offset by 2 pixels in a second font and then
            // on top.
            SpriteManager.actors[2].drawEncoded(g, winImage, i + 2, textY + 2, 1, null, 0, 0);
            SpriteManager.actors[1].drawEncoded(g, winImage, i, textY, 1, null, 0, 0);
        }
        CalendarGame.drawGrid(g, false);
    }

    public static void paintPiles(Graphics g)
    {
        for (int i = 0; i < stackCount; i++)
        {
            stacks[i].paint(g);
        }
    }

    /**
     * Moves half the remaining distance plus this frame's ticks, never past the target. Example:
     * with 1 tick, 10 gives a step of 6 and 1 gives 1, so the cursor always arrives.
     */
    private static int easeStep(int delta)
    {
        int abs;
        int step;
        if (delta < 0)
        {
            abs = -delta;
        }
        else
        {
            abs = delta;
        }
        if ((step = abs / 2 + GameCanvas.frameTicks) > abs)
        {
            step = abs;
        }
        if (delta < 0)
        {
            step = -step;
        }
        return step;
    }

    /**
     * Draws the card back sprite shifted by the board scroll.
     */
    static void paintBack(Graphics g, int centerX, int centerY)
    {
        SpriteManager.images[85].drawFrame(g, centerX + scrollOffset, centerY, 0, 0);
    }

    /**
     * Draws a card packed as (suit << 8) | rank centered at (centerX,
     * centerY); value 0 draws the card back.
     */
    static void paintCard(Graphics g, int value, int centerX, int centerY)
    {
        // Example: 770 is rank 2 of suit 3, so frame 3 * 13 + 2 - 1 = 40 of sprite 84.
        if (value == 0)
        {
            SpriteManager.images[backIconIndex].drawFrame(g, centerX + scrollOffset, centerY, 0, 0);
            return;
        }
        int rank = value & 0xFF;
        int suit = value >> 8 & 3;
        int frame = suit * 13 + rank - 1;
        SpriteManager.images[84].drawFrame(g, centerX + scrollOffset, centerY, frame, 0);
    }

    /**
     * Draws a card squeezed to foreshorten/16 of its width (while moveKind is
     * set) or of its height, one clipped one-pixel strip at a time.
     */
    static void paintCardStack(Graphics g, int firstCell, int centerX, int centerY, int foreshorten)
    {
        // The strip count divides step and shrink, so foreshorten must leave at least one pixel.
        int fc = firstCell;
        int cx = centerX + scrollOffset;
        int cy = centerY;
        SpriteImage img;
        int frame;
        if (fc == 0)
        {
            img = SpriteManager.images[backIconIndex];
            frame = 0;
        }
        else
        {
            int rank = fc & 0xFF;
            int suit = fc >> 8 & 3;
            img = SpriteManager.images[84];
            frame = suit * 13 + rank - 1;
        }
        // Each one-pixel strip draws the whole card shifted so the strips sample evenly spread
        // columns (or rows). Example: card 32 wide, foreshorten 8: 16 strips, step 256, start
        // shift 8 pixels, so strip k shows card column 2k and the card looks half as wide.
        if (moveKind != 0)
        {
            int strip = cardWidth * foreshorten >> 4;
            int startX = cx - (strip >> 1);
            int step = (cardWidth - strip << 8) / strip;
            int shrink = cardWidth - strip << 7;
            for (int idx = 0; idx < strip; idx++)
            {
                g.setClip(startX + idx, 0, 1, GameCanvas.screenHeight);
                img.drawFrame(g, cx + (shrink >> 8), cy, frame, 0);
                shrink -= step;
            }

        } else
        {
            int strip = cardHeight * foreshorten >> 4;
            int startY = cy - (strip >> 1);
            int step = (cardHeight - strip << 8) / strip;
            int shrink = cardHeight - strip << 7;
            for (int idx = 0; idx < strip; idx++)
            {
                g.setClip(0, startY + idx, GameCanvas.screenWidth, 1);
                img.drawFrame(g, cx, cy + (shrink >> 8), frame, 0);
                shrink -= step;
            }

        }
        // The clip is restored to the full screen for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Variants 1 and 9. Allocation order gives stock 0, waste 1, tableau 2..5, reserves 6..12 and
     * held 13, filling all 14 piles.
     */
    private void buildVariantA()
    {
        setScoreRule(10, 20, 5);
        initStacks(14);
        initDeck(52, 4);
        dealStock(262144, true);
        dealRow(4, 1118466, 13);
        dealReserve(7, 20980228, 9999);
        dealWaste();
        // Keypad map: stock, waste and the four tableau piles form a top row, and the seven
        // reserves form a bottom row.
        linkPiles(stockIndex, wasteIndex, 1, false);
        linkPiles(wasteIndex, tableauStart, 1, false);
        linkPiles(tableauStart, tableauStart + 1, 3, false);
        linkPiles(reserveStart, reserveStart + 1, 6, false);
        linkPiles(wasteIndex, reserveStart + 2, 1, true);
        // This runs after the line above, and stock + 1 is the waste. The waste's down link
        // therefore ends on reserve 1, while reserve 2's up link still points at the waste.
        linkPiles(stockIndex, reserveStart, 2, true);
        linkPiles(tableauStart, reserveStart + 3, 4, true);
        // From no focus: up enters reserve 3, left reserve 0 and right reserve 6; down enters
        // nothing.
        setHotSpots(reserveStart + 3, -1, reserveStart, reserveStart + 6);
        homeIndex = stockIndex;
        updateLayout();
    }

    /**
     * Seven pile columns over 14 half-columns: stock at 0, waste at 2 and tableau at 6..12, with
     * reserves one card row lower at 0..12.
     */
    private void layoutVariantA()
    {
        layoutTableau(14, topBarHeight + (cardHeight >> 1) + rowGap);
        placeStock(0, 4, 32);
        placeTableauRow(6, 4);
        startY += cardHeight + rowGap;
        placeReserveRow(0, 8);
    }

    /**
     * Variants 2 and 10: stock 0 (no waste), foundations 1..4, tableau 5..8, reserves 9..16 and
     * held 17. Variant 10 configures its reserves differently.
     */
    private void buildVariantB()
    {
        setScoreRule(10, 20, 5);
        initStacks(18);
        initDeck(52, 4);
        dealStock(0, false);
        dealFoundation(4, 1114112, 1);
        dealRow(4, 1118466, 13);
        if (variant == 10)
        {
            dealReserve(8, 2626048, 9999);
        }
        else
        {
            dealReserve(8, 4727296, 9999);
        }
        dealWaste();
        updateLayout();
        // The four foundations and the four tableau piles allocated right after them are linked as
        // one row of eight, each linked down to the reserve below it.
        linkPiles(foundationStart, foundationStart + 1, 7, false);
        linkPiles(reserveStart, reserveStart + 1, 7, false);
        linkPiles(foundationStart, reserveStart, 8, true);
        setHotSpots(reserveStart + 4, -1, reserveStart, reserveStart + 7);
        homeIndex = reserveStart;
    }

    /**
     * The stock is parked off screen. The top row uses 17 half-columns, with foundations at 0..6
     * and tableau at 9..15; the reserves use 16 half-columns one row lower.
     */
    private void layoutVariantB()
    {
        placeStockTop();
        layoutTableau(17, topBarHeight + (cardHeight >> 1) + rowGap);
        placeFoundationRow(0, 4);
        placeTableauRow(9, 4);
        layoutTableau(16, startY + cardHeight + rowGap);
        placeReserveRow(0, 8);
    }

    /**
     * Variant 3: 104 cards. Stock 0, tableau 1..8 for completed runs, reserves 9..18 and held 19.
     * Focus returns to the middle reserve, and the cursor rests at mid-screen.
     */
    private void buildVariantC()
    {
        setScoreRule(5, 10, 5);
        initStacks(20);
        initDeck(104, 2);
        dealStock(262144, false);
        dealRow(8, 131072, 13);
        dealReserve(10, 18874880, 9999);
        dealWaste();
        linkPiles(reserveStart, reserveStart + 1, 9, false);
        homeIndex = reserveStart;
        lastTableau = reserveStart + 5;
        cursorY = homeY = GameCanvas.screenHeight / 2;
        updateLayout();
    }

    /**
     * The eight tableau piles sit in a bottom row of 32 narrow columns with the stock at column
     * 20; the ten reserves fill a row under the header.
     */
    private void layoutVariantC()
    {
        layoutRow(32, bottomY - (cardHeight >> 1) - rowGap);
        placeTableauRow(0, 0);
        placeStock(20, 64, 0);
        layoutTableau(20, topBarHeight + (cardHeight >> 1) + rowGap);
        placeReserveRow(0, 12);
    }

    /**
     * Keypad navigation: left/right follow the pile links, up returns to
     * the last pile, down jumps to the stock.
     */
    private static void selectTableauPile(int keyMask)
    {
        // Left and right follow pile links and remember the pile. Up from the stock, or with no
        // focus, returns to that pile; down jumps to the stock.
        int pile = -1;
        if (currentIndex >= 0)
        {
            ItemChain tableau = stacks[currentIndex];
            if ((keyMask & 0x10001) != 0)
            {
                pile = tableau.leftLink;
            }
            if ((keyMask & 0x40002) != 0)
            {
                pile = tableau.rightLink;
            }
        }
        if (pile >= 0)
        {
            setCurrentStack(pile);
            lastTableau = pile;
            return;
        }
        if ((keyMask & 0x4004) != 0 && (currentIndex == stockIndex || currentIndex < 0))
        {
            setCurrentStack(lastTableau);
        }
        if ((keyMask & 0x100008) != 0 && currentIndex != stockIndex)
        {
            setCurrentStack(stockIndex);
        }
    }

    /** Moves a completed 13-card run to the next free tableau pile. */
    private int checkSpiderRuns()
    {
        for (int i = 0; i < reserveCount; i++)
        {
            if (stacks[reserveStart + i].selectableCount == 13)
            {
                // The run is moved as bit 1, chained to the move that completed it, so one undo
                // takes both back; returning 1 makes update wait for the flight and check again.
                moveStack(reserveStart + i, tableauStart + dealtCount, 13, 1);
                dealtCount++;
                return 1;
            }
        }
        // All eight tableau piles filled means every card is in a run.
        if (dealtCount == tableauCount)
        {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Variant 4: stock 0, one tableau pile 1, reserves 2..8 and held 9. Focus returns to reserve
     * 3.
     */
    private void buildVariantD()
    {
        setScoreRule(0, 20, 0);
        initStacks(10);
        initDeck(52, 4);
        dealStock(262144, false);
        dealRow(1, 68608, 9999);
        dealReserve(7, 1310720, 9999);
        dealWaste();
        updateLayout();
        linkPiles(reserveStart, reserveStart + 1, 6, false);
        lastTableau = reserveStart + 3;
    }

    /**
     * Reserves go under the header. Stock and tableau go lower by a card height, four fan steps
     * and half a card, but never below the bottom bar.
     */
    private void layoutVariantD()
    {
        layoutTableau(14, topBarHeight + (cardHeight >> 1) + rowGap);
        placeReserveRow(0, 8);
        startY += cardHeight + stackSpacing * 4 + (cardHeight >> 1);
        int limit = bottomY - (cardHeight >> 1);
        if (startY > limit)
        {
            startY = limit;
        }
        placeStock(0, 4, 0);
        placeTableauRow(2, 16);
    }

    /**
     * Variant 4 taps: a reserve tap sends its top card to the tableau when the tableau accepts it,
     * and reserves are never picked up. Taps elsewhere get the usual handling.
     */
    private static boolean tryPlaceReserve(int index)
    {
        ItemChain pile;
        if ((pile = stacks[index]).kind == 5)
        {
            if (pile.size > 0)
            {
                int top = pile.tailIndex;
                if (stacks[tableauStart].canAccept(top, 1))
                {
                    moveTopCard(index, tableauStart, false, 0);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same navigation as selectTableauPile, for variant 4.
     */
    private static void selectReservePile(int keyMask)
    {
        int pile = -1;
        if (currentIndex >= 0)
        {
            ItemChain cur = stacks[currentIndex];
            if ((keyMask & 0x10001) != 0)
            {
                pile = cur.leftLink;
            }
            if ((keyMask & 0x40002) != 0)
            {
                pile = cur.rightLink;
            }
        }
        if (pile >= 0)
        {
            setCurrentStack(pile);
            lastTableau = pile;
            return;
        }
        if ((keyMask & 0x4004) != 0 && (currentIndex == stockIndex || currentIndex < 0))
        {
            setCurrentStack(lastTableau);
        }
        if ((keyMask & 0x100008) != 0 && currentIndex != stockIndex)
        {
            setCurrentStack(stockIndex);
        }
    }

    /**
     * Variant 4 is won once every reserve is empty.
     */
    private int checkEmptyReserveRow()
    {
        int total = 0;
        for (int i = 0; i < reserveCount; i++)
        {
            total += stacks[reserveStart + i].size;
        }
        if (total == 0)
        {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Variant 5: stock 0, waste 1, one tableau pile 2 for removed cards, 28 pyramid piles 3..30
     * and held 31.
     */
    private void buildVariantE()
    {
        pileOrder = new int[8];
        setScoreRule(0, 20, 0);
        initStacks(32);
        initDeck(52, 4);
        dealStock(17907712, true);
        // The waste's flags are replaced after dealStock configured it.
        stacks[wasteIndex].flags = 1130496;
        dealRow(1, 131072, 9999);
        dealReserve(28, 1064992, 2);
        dealWaste();
        updateLayout();
    }

    private void layoutVariantE()
    {
        layoutTableau(14, topBarHeight + (cardHeight >> 1) + rowGap);
        int y = startY;
        placeStock(0, 4, 4);
        placeTableauRow(12, 0);
        // Row 0 is centred. Each row starts one half-column further left and places its piles one
        // full pitch apart, which forms the triangle.
        int rowX = GameCanvas.screenWidth >> 1;
        int rowStep = cardHeight * 2 / 3;
        // Six row steps must fit below the top row. Example: area 300, card 60, gap 10: 230 / 6 =
        // 38, below the default of 40.
        int maxStep = (areaHeight - cardHeight - rowGap) / 6;
        if (rowStep > maxStep)
        {
            rowStep = maxStep;
        }
        int pile = 0;
        int cover = 1;
        // Seven rows forming a triangle; each pile records the first of the two piles covering it.
        for (int row = 0; row < 7; row++)
        {
            int x = rowX;
            for (int col = 0; col <= row; col++)
            {
                stacks[reserveStart + pile].setOrigin(x, y, 0);
                // Example: row 1 piles get covers 3 and 4, so pile 1 waits on piles 3 and 4 and
                // pile 2 on piles 4 and 5. The bottom row has no cover.
                stacks[reserveStart + pile].coverIndex = row < 6 ? cover + col : -1;
                pile++;
                x += columnWidth * 2;
            }
            rowX -= columnWidth;
            y += rowStep;
            cover += row + 2;
        }
    }

    private int checkPyramidDone()
    {
        // After a drop, any pile other than the tableau whose top two cards sum to 13 sends both
        // to the tableau, chained to the drop. Example: a 6 on a 7.
        if (pairCheck)
        {
            for (int i = 0; i < stackCount; i++)
            {
                if (i != tableauStart && stacks[i].secondaryCount >= 2)
                {
                    int top = stacks[i].tailIndex;
                    int below = prevCard[top];
                    if ((cardValues[top] & 0xff) + (cardValues[below] & 0xff) == 13)
                    {
                        moveStack(i, tableauStart, 2, 1);
                        return 1;
                    }
                }
            }
        }
        collectMovablePyramid();
        // The game is won when every card has reached the tableau pile.
        if (stacks[tableauStart].size == deckSize)
        {
            finishGame();
            return 8;
        }
        return 3;
    }

    /** Collects the uncovered piles into pileOrder, sorted left to right. */
    private void collectMovablePyramid()
    {
        orderCount = 0;
        // The current pile starts as excluded and is kept out of the exclusion if it is still
        // uncovered and holds cards.
        excludedPile = currentIndex;
        for (int i = 0; i < reserveCount; i++)
        {
            ItemChain pile;
            if (!(pile = stacks[reserveStart + i]).isEmpty() && !isBlockedPile(pile))
            {
                pileOrder[orderCount] = reserveStart + i;
                if (reserveStart + i == excludedPile)
                {
                    excludedPile = -1;
                }
                orderCount++;
            }
        }
        // A current reserve that is no longer playable is still appended, so the cursor keeps its
        // place; navigation steps over it.
        if (excludedPile >= 0 && stacks[excludedPile].kind == 5)
        {
            pileOrder[orderCount++] = excludedPile;
        }
        // Bubble sort by x origin, so the left and right keys follow screen order.
        for (int i = orderCount - 1; i > 0; i--)
        {
            for (int k = 0; k < i; k++)
            {
                if (stacks[pileOrder[k]].originX > stacks[pileOrder[k + 1]].originX)
                {
                    int tmp = pileOrder[k];
                    pileOrder[k] = pileOrder[k + 1];
                    pileOrder[k + 1] = tmp;
                }
            }
        }
        for (int i = 0; i < orderCount; i++)
        {
            if (pileOrder[i] == currentIndex)
            {
                orderCursor = i;
            }
        }
    }

    /**
     * Variant 5 keys. On a pyramid pile, up goes to the waste and left or right step through
     * pileOrder, skipping the excluded pile. On the waste, left goes to the stock; on the stock,
     * right goes to the waste. Down from either enters the leftmost pile.
     */
    private static void navigatePyramid(int keyMask)
    {
        if (currentIndex < 0)
        {
            setCurrentStack(homeIndex);
            return;
        }
        boolean left = (keyMask & 0x10001) != 0;
        boolean right = (keyMask & 0x40002) != 0;
        boolean up = (keyMask & 0x4004) != 0;
        boolean down = (keyMask & 0x100008) != 0;
        ItemChain cur = stacks[currentIndex];
        int previous = orderCursor;
        if (cur.kind == 5)
        {
            if (up)
            {
                setCurrentStack(wasteIndex);
                return;
            }
            if (left)
            {
                if (orderCursor > 0)
                {
                    orderCursor--;
                }
                if (pileOrder[orderCursor] == excludedPile)
                {
                    if (orderCursor == 0)
                    {
                        orderCursor++;
                    }
                    else
                    {
                        orderCursor--;
                    }
                }
            }
            if (right)
            {
                if (orderCursor < orderCount - 1)
                {
                    orderCursor++;
                }
                if (pileOrder[orderCursor] == excludedPile)
                {
                    if (orderCursor == orderCount - 1)
                    {
                        orderCursor--;
                    }
                    else
                    {
                        orderCursor++;
                    }
                }
            }
            if (orderCursor != previous)
            {
                setCurrentStack(pileOrder[orderCursor]);
                return;
            }
        }
        else if (cur.kind == 2)
        {
            if (left)
            {
                setCurrentStack(stockIndex);
            }
            if (down)
            {
                orderCursor = 0;
                setCurrentStack(pileOrder[orderCursor]);
                return;
            }
        }
        else if (cur.kind == 1)
        {
            if (right)
            {
                setCurrentStack(wasteIndex);
            }
            if (down)
            {
                orderCursor = 0;
                setCurrentStack(pileOrder[orderCursor]);
            }
        }
    }

    /**
     * Variant 5 taps: covered pyramid piles ignore the tap, and a top rank of 13 goes straight to
     * the tableau. Other taps pick up as usual.
     */
    private boolean tryPlacePyramid(int index)
    {
        ItemChain pile;
        if ((pile = stacks[index]).kind == 5 && isBlockedPile(pile))
        {
            return true;
        }
        int value;
        if (pile.secondaryCount > 0 && ((value = cardValues[pile.tailIndex]) & 0xff) == 13)
        {
            moveTopCard(index, tableauStart, false, 0);
            return true;
        }
        return false;
    }

    /**
     * A drop on the stock puts the held cards back; if it comes within 500 ms of the pick-up, it
     * also deals and turns off the pair check. Drops on covered pyramid piles are consumed.
     */
    private boolean acceptPyramidDrop(int index)
    {
        boolean handled = false;
        pairCheck = true;
        ItemChain pile = stacks[index];
        if (index == stockIndex)
        {
            if (!stacks[heldIndex].isEmpty())
            {
                int count = stacks[heldIndex].size;
                int first = stacks[heldIndex].popRun(count);
                stacks[sourceIndex].pushRun(first, count, false);
                startScript(returnScript, -1, 0, 0);
                phase = 1;
                handled = true;
            }
            if (AppProps.currentTime() - touchStartMillis <= 500L)
            {
                dealFromStock();
                pairCheck = false;
                handled = true;
            }
        }
        if (pile.kind == 5 && isBlockedPile(pile))
        {
            handled = true;
        }
        return handled;
    }

    /**
     * Variant 6: stock 0 (no waste), tableau 1..4, reserves 5..11 and held 12.
     */
    private void buildVariantF()
    {
        setScoreRule(10, 20, 5);
        initStacks(13);
        initDeck(52, 4);
        dealStock(262144, false);
        dealRow(4, 1118466, 13);
        dealReserve(7, 25174532, 9999);
        dealWaste();
        // The tableau piles form a vertical column. Reserve 6 leads right into it, and every
        // tableau pile leads left back to reserve 6.
        linkPiles(tableauStart, tableauStart + 1, 3, true);
        linkPiles(reserveStart, reserveStart + 1, 6, false);
        linkPiles(reserveStart + 6, tableauStart, 1, false);
        for (int i = 0; i < 4; i++)
        {
            stacks[tableauStart + i].leftLink = reserveStart + 6;
        }
        setHotSpots(reserveStart + 3, -1, reserveStart, reserveStart + 6);
        updateLayout();
    }

    /**
     * Seven reserves across 17 half-columns, the tableau column at half-column 15, and the stock
     * parked off screen.
     */
    private void layoutVariantF()
    {
        layoutTableau(17, topBarHeight + (cardHeight >> 1) + rowGap);
        placeReserveRow(0, 8);
        placeTableauColumn(15, 4);
        placeStockTop();
    }

    /**
     * Variant 7: stock 0, one tableau pile 1, 28 peak piles 2..29 and held 30.
     */
    private void buildVariantG()
    {
        pileOrder = new int[10];
        setScoreRule(0, 20, 0);
        initStacks(31);
        initDeck(52, 4);
        dealStock(262144, false);
        dealRow(1, 68608, 9999);
        dealReserve(28, 1310720, 9999);
        dealWaste();
        updateLayout();
    }

    /**
     * Peak rows are rowStep / 3 apart, with rowStep at most two fifths of twice the area height.
     * Example: card 50, area 200: 2 * 50 * 5 = 500 is over 400, so rowStep becomes 80 and the rows
     * sit 26 pixels apart.
     */
    private void layoutVariantG()
    {
        layoutTableau(20, topBarHeight + (cardHeight >> 1) + rowGap);
        int rowStep;
        if ((rowStep = cardHeight * 2) * 5 > areaHeight * 2)
        {
            rowStep = areaHeight * 2 / 5;
        }
        placeReserveGroup(0, 1, 3, 3);
        placeReserveGroup(1, 1, 9, 5);
        placeReserveGroup(2, 1, 15, 7);
        startY += rowStep / 3;
        placeReserveGroup(3, 2, 2, 9);
        placeReserveGroup(5, 2, 8, 12);
        placeReserveGroup(7, 2, 14, 15);
        startY += rowStep / 3;
        placeReserveGroup(9, 3, 1, 18);
        placeReserveGroup(12, 3, 7, 21);
        placeReserveGroup(15, 3, 13, 24);
        startY += rowStep / 3;
        placeReserveGroup(18, 10, 0, -1);
        startY += rowStep;
        if (startY > bottomY - (cardHeight >> 1) - rowGap)
        {
            startY = bottomY - (cardHeight >> 1) - rowGap;
        }
        layoutRow(16, startY);
        placeStock(1, 4, 0);
        placeTableauRow(3, 16);
    }

    /**
     * Places count reserves starting at first, two half-columns apart from the given column. Pile
     * first + i is covered by cover + i and cover + i + 1; -1 leaves them uncovered.
     */
    private void placeReserveGroup(int first, int count, int column, int cover)
    {
        for (int i = 0; i < count; i++)
        {
            stacks[reserveStart + first + i].setOrigin(startX + (column + 2 * i) * columnWidth, startY, 0);
            stacks[reserveStart + first + i].coverIndex = cover < 0 ? cover : cover + i;
        }
    }

    /**
     * Variant 7 taps: covered piles ignore the tap, and an uncovered top card goes to the tableau
     * when the tableau accepts it. Peak piles are never picked up.
     */
    private boolean tryPlaceTriPeaks(int index)
    {
        ItemChain pile;
        if ((pile = stacks[index]).kind == 5)
        {
            if (isBlockedPile(pile))
            {
                return true;
            }
            if (pile.size > 0)
            {
                int top = pile.tailIndex;
                if (stacks[tableauStart].canAccept(top, 1))
                {
                    moveTopCard(index, tableauStart, false, 0);
                }
            }
            return true;
        }
        return false;
    }

    /** Collects the uncovered piles into pileOrder, sorted left to right. */
    private void collectMovableTriPeaks()
    {
        // Same scan, exclusion and left-to-right sort as collectMovablePyramid.
        orderCount = 0;
        excludedPile = currentIndex;
        for (int i = 0; i < reserveCount; i++)
        {
            ItemChain pile;
            if (!(pile = stacks[reserveStart + i]).isEmpty() && !isBlockedPile(pile))
            {
                pileOrder[orderCount] = reserveStart + i;
                if (reserveStart + i == excludedPile)
                {
                    excludedPile = -1;
                }
                orderCount++;
            }
        }
        if (excludedPile >= 0 && stacks[excludedPile].kind == 5)
        {
            pileOrder[orderCount++] = excludedPile;
        }
        for (int i = orderCount - 1; i > 0; i--)
        {
            for (int k = 0; k < i; k++)
            {
                if (stacks[pileOrder[k]].originX > stacks[pileOrder[k + 1]].originX)
                {
                    int tmp = pileOrder[k];
                    pileOrder[k] = pileOrder[k + 1];
                    pileOrder[k + 1] = tmp;
                }
            }
        }
        for (int i = 0; i < orderCount; i++)
        {
            if (pileOrder[i] == currentIndex)
            {
                orderCursor = i;
            }
        }
    }

    /**
     * Variant 7 keys: on a peak pile, down goes to the stock and left or right step through
     * pileOrder past the excluded pile; up from the stock enters the leftmost uncovered pile.
     */
    private static void navigateTriPeaks(int keyMask)
    {
        if (currentIndex < 0)
        {
            setCurrentStack(homeIndex);
            return;
        }
        boolean left = (keyMask & 0x10001) != 0;
        boolean right = (keyMask & 0x40002) != 0;
        boolean up = (keyMask & 0x4004) != 0;
        boolean down = (keyMask & 0x100008) != 0;
        ItemChain cur = stacks[currentIndex];
        int previous = orderCursor;
        if (cur.kind == 5)
        {
            if (down)
            {
                setCurrentStack(stockIndex);
                return;
            }
            if (left)
            {
                if (orderCursor > 0)
                {
                    orderCursor--;
                }
                if (pileOrder[orderCursor] == excludedPile)
                {
                    if (orderCursor == 0)
                    {
                        orderCursor++;
                    }
                    else
                    {
                        orderCursor--;
                    }
                }
            }
            if (right)
            {
                if (orderCursor < orderCount - 1)
                {
                    orderCursor++;
                }
                if (pileOrder[orderCursor] == excludedPile)
                {
                    if (orderCursor == orderCount - 1)
                    {
                        orderCursor--;
                    }
                    else
                    {
                        orderCursor++;
                    }
                }
            }
            if (orderCursor != previous)
            {
                setCurrentStack(pileOrder[orderCursor]);
                return;
            }
        }
        else if (cur.kind == 1 && up)
        {
            orderCursor = 0;
            setCurrentStack(pileOrder[orderCursor]);
        }
    }

    /**
     * Refreshes pileOrder first, so navigation matches the board; the game is won when all peak
     * piles are empty.
     */
    private int checkTriPeaksDone()
    {
        collectMovableTriPeaks();
        int total = 0;
        for (int i = 0; i < reserveCount; i++)
        {
            total += stacks[reserveStart + i].size;
        }
        if (total == 0)
        {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Cleared peak piles score by depth: 60 each for 0..2, 50 for 3..8, 30 for 9..17 and 20 for
     * 18..27, then doubled. Clearing all of them gives 950 * 2 = 1900.
     */
    private static void recomputeTriPeaksScore()
    {
        int points = 0;
        for (int i = 0; i < 3; i++)
        {
            if (stacks[reserveStart + i].isEmpty())
            {
                points += 60;
            }
        }
        for (int i = 3; i < 9; i++)
        {
            if (stacks[reserveStart + i].isEmpty())
            {
                points += 50;
            }
        }
        for (int i = 9; i < 18; i++)
        {
            if (stacks[reserveStart + i].isEmpty())
            {
                points += 30;
            }
        }
        for (int i = 18; i < 28; i++)
        {
            if (stacks[reserveStart + i].isEmpty())
            {
                points += 20;
            }
        }
        score = points * 2;
    }

    /**
     * Variant 11: stock 0, tableau 1..4, reserves 5..11 and held 12, linked like variant 1 without
     * a waste.
     */
    private void buildVariantI()
    {
        setScoreRule(10, 20, 5);
        initStacks(13);
        initDeck(52, 4);
        dealStock(262144, false);
        dealRow(4, 131330, 13);
        dealReserve(7, 25170436, 9999);
        dealWaste();
        linkPiles(stockIndex, tableauStart, 1, false);
        linkPiles(tableauStart, tableauStart + 1, 3, false);
        linkPiles(reserveStart, reserveStart + 1, 6, false);
        linkPiles(stockIndex, reserveStart, 1, true);
        linkPiles(tableauStart, reserveStart + 3, 4, true);
        setHotSpots(reserveStart + 3, -1, reserveStart, reserveStart + 6);
        homeIndex = tableauStart;
        updateLayout();
    }

    /**
     * Stock at half-column 0 and tableau at 6..12, with reserves one card row lower.
     */
    private void layoutVariantI()
    {
        layoutTableau(14, topBarHeight + (cardHeight >> 1) + rowGap);
        placeStock(0, 4, 0);
        placeTableauRow(6, 4);
        startY += cardHeight + rowGap;
        placeReserveRow(0, 8);
    }

    /** Moves a complete ascending same-suit run of 13 to the next free tableau pile. */
    private int checkSuitRun()
    {
        for (int i = 0; i < reserveCount; i++)
        {
            ItemChain pile;
            if ((pile = stacks[reserveStart + i]).selectableCount >= 13)
            {
                int card = pile.tailIndex;
                int value;
                int suit = (value = cardValues[card]) >> 8 & 3;
                int rank = value & 0xff;
                int length = 1;
                // Walks down from the top card through prevCard: each card below must be one rank
                // higher and of the same suit. Example: an ace of suit 1 over a two of suit 1
                // counts 2; a three of suit 2 next stops the count.
                for (int k = 0; k < 12; k++)
                {
                    card = prevCard[card];
                    int next = cardValues[card];
                    int lastRank = rank;
                    if ((rank = next & 0xff) != lastRank + 1 || (next >> 8 & 3) != suit)
                    {
                        break;
                    }
                    length++;
                }
                if (length == 13)
                {
                    // A full run moves chained to the last move, into the next free tableau pile.
                    moveStack(reserveStart + i, tableauStart + dealtCount, 13, 1);
                    dealtCount++;
                    return 1;
                }
            }
        }
        if (dealtCount == tableauCount)
        {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Variant 12: stock 0, foundations 1..8, tableau 9..12, reserves 13..20 and held 21.
     */
    private void buildVariantJ()
    {
        setScoreRule(10, 20, 5);
        initStacks(22);
        initDeck(52, 4);
        dealStock(0, false);
        dealFoundation(8, 1114112, 1);
        dealRow(4, 1118466, 13);
        dealReserve(8, 2626048, 9999);
        dealWaste();
        updateLayout();
        linkPiles(foundationStart, foundationStart + 1, 7, false);
        linkPiles(reserveStart, reserveStart + 1, 7, false);
        // The tableau column is reached from the right end of both rows (foundation 7 and reserve
        // 7) and leads left back to reserve 7.
        linkPiles(tableauStart, tableauStart + 1, 3, true);
        linkPiles(foundationStart, reserveStart, 8, true);
        linkPiles(foundationStart + 7, tableauStart, 1, false);
        linkPiles(reserveStart + 7, tableauStart + 1, 1, false);
        stacks[tableauStart + 2].leftLink = reserveStart + 7;
        stacks[tableauStart + 3].leftLink = reserveStart + 7;
        setHotSpots(reserveStart + 4, -1, reserveStart + 1, reserveStart + 7);
        homeIndex = reserveStart;
    }

    /**
     * Eight foundations across 18 half-columns, the tableau column at half-column 16, and the
     * reserves one card row lower.
     */
    private void layoutVariantJ()
    {
        placeStockTop();
        layoutTableau(18, topBarHeight + (cardHeight >> 1) + rowGap);
        placeFoundationRow(0, 4);
        placeTableauColumn(16, 4);
        startY += cardHeight + rowGap;
        placeReserveRow(0, 8);
    }

    /**
     * Variant 8: stock 0, waste 1, one tableau pile 2 for cleared cards, 16 grid piles 3..18 and
     * held 19. Rows of four are linked across and each cell down to the cell below.
     */
    private void buildVariantH()
    {
        setScoreRule(10, 10, 50);
        initStacks(20);
        initDeck(52, 4);
        dealStock(262144, true);
        dealRow(1, 131072, 9999);
        dealReserve(16, 1114112, 1);
        dealWaste();
        updateLayout();
        linkPiles(reserveStart, reserveStart + 1, 3, false);
        linkPiles(reserveStart + 4, reserveStart + 5, 3, false);
        linkPiles(reserveStart + 8, reserveStart + 9, 3, false);
        linkPiles(reserveStart + 12, reserveStart + 13, 3, false);
        linkPiles(reserveStart, reserveStart + 4, 12, true);
        // Focus starts on grid cell 10; dealInitialCards leaves focus alone for this variant.
        setCurrentStack(reserveStart + 10);
    }

    /**
     * A 4x4 grid, two half-columns and one card row apart, starting at the first column; the stock
     * and waste sit to its right, and the tableau is parked below the screen.
     */
    private void layoutVariantH()
    {
        layoutTableau(12, topBarHeight + (cardHeight >> 1) + rowGap);
        placeStock(8, 4, 32);
        int y = startY;
        for (int row = 0; row < 4; row++)
        {
            int x = startX;
            for (int col = 0; col < 4; col++)
            {
                int pile = 4 * row + col;
                stacks[reserveStart + pile].setOrigin(x, y, 260);
                stacks[reserveStart + pile].coverIndex = courtRanks[pile];
                x += columnWidth << 1;
            }
            y += cardHeight + rowGap;
        }
        stacks[tableauStart].setOrigin(GameCanvas.centerX, GameCanvas.screenHeight + (cardHeight << 1), 2);
    }

    /**
     * Switches variant 8 automatic dealing. While on, it stops once stock and waste are empty or
     * all 16 cells are filled, and otherwise draws when the waste is empty. While off, dealing
     * resumes when the check below passes. Each switch is recorded so that undo can reverse it.
     * The game is won with stock and waste empty and at least 40 cards cleared.
     */
    private int checkKingsCorners()
    {
        if (autoPlay)
        {
            if (stacks[wasteIndex].isEmpty() && stacks[stockIndex].isEmpty())
            {
                autoPlay = false;
            }
            else
            {
                // Dealing stops when all 16 cells are filled.
                int filled = 0;
                for (int i = 0; i < 16; i++)
                {
                    if (!stacks[reserveStart + i].isEmpty())
                    {
                        filled++;
                    }
                }
                if (filled == 16)
                {
                    autoPlay = false;
                }
                else if (stacks[wasteIndex].isEmpty())
                {
                    drawCards(-1);
                }
            }
            if (!autoPlay)
            {
                recordAutoPlay(2);
            }
        }
        else
        {
            int[] rankCounts = new int[14];
            for (int i = 0; i < 16; i++)
            {
                if (!stacks[reserveStart + i].isEmpty())
                {
                    rankCounts[cardValues[stacks[reserveStart + i].tailIndex] & 0xff]++;
                }
            }
            // Dealing resumes only when no pair summing to ten (and no ten) is showing.
            autoPlay = true;
            if (rankCounts[10] > 0)
            {
                autoPlay = false;
            }
            if (rankCounts[9] > 0 && rankCounts[1] > 0)
            {
                autoPlay = false;
            }
            if (rankCounts[8] > 0 && rankCounts[2] > 0)
            {
                autoPlay = false;
            }
            if (rankCounts[7] > 0 && rankCounts[3] > 0)
            {
                autoPlay = false;
            }
            if (rankCounts[6] > 0 && rankCounts[4] > 0)
            {
                autoPlay = false;
            }
            if (rankCounts[5] > 1)
            {
                autoPlay = false;
            }
            if (autoPlay)
            {
                recordAutoPlay(1);
            }
            if (autoPlay && stacks[wasteIndex].isEmpty())
            {
                drawCards(-1);
            }
        }
        // Rank 11..13 cards never reach the tableau, so 40 cleared cards means every other card is
        // gone.
        if (stacks[wasteIndex].isEmpty() && stacks[stockIndex].isEmpty() && stacks[tableauStart].size >= 40)
        {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Variant 8 score: the usual tableau points plus scoreExtra for each cell topped by a rank
     * 11..13 card, doubled. Example with rule 10, 10, 50: 20 cleared cards give 10 + 190 = 200,
     * and three such cells add 150, so the score is 700.
     */
    private static void recomputeKingsScore()
    {
        int points = 0;
        for (int i = 0; i < tableauCount; i++)
        {
            int length;
            if ((length = stacks[tableauStart + i].size) > 0)
            {
                points += scoreBase + scoreStep * (length - 1);
            }
        }
        if (scoreExtra > 0)
        {
            for (int i = 0; i < reserveCount; i++)
            {
                ItemChain pile;
                if (!(pile = stacks[reserveStart + i]).isEmpty() && (cardValues[pile.tailIndex] & 0xff) >= 11)
                {
                    points += scoreExtra;
                }
            }
        }
        score = points * 2;
    }

    /**
     * Variant 8 taps. Cells outside the grid ignore taps. While dealing, a tap on an empty cell
     * places the waste card there, but a rank 11..13 card only goes to a cell whose courtRanks
     * entry matches. Otherwise a 10 is cleared alone, a card below 10 is picked up, and higher
     * ranks ignore the tap.
     */
    private static boolean tryPlaceKings(int index)
    {
        ItemChain pile;
        if ((pile = stacks[index]).kind != 5)
        {
            return true;
        }
        if (autoPlay)
        {
            if (pile.isEmpty() && !stacks[wasteIndex].isEmpty())
            {
                int rank;
                if ((rank = cardValues[stacks[wasteIndex].tailIndex] & 0xff) >= 11 && pile.coverIndex != rank)
                {
                    return true;
                }
                startScript(helpScript, index, 0, 0);
                moveTopCard(wasteIndex, index, false, 0);
                return true;
            }
        }
        else if (!pile.isEmpty())
        {
            int rank;
            if ((rank = cardValues[pile.tailIndex] & 0xff) == 10)
            {
                startScript(helpScript, index, 0, 0);
                // Flag 256 holds the flight until the help script reaches op 19.
                moveTopCard(index, tableauStart, false, 256);
                return true;
            }
            if (rank < 10)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Variant 8 drops onto a filled cell. If the two ranks sum to 10, both cards are cleared; the
     * held card is recorded as chained and from its real source (flags 17). Otherwise the card
     * goes back unrecorded.
     */
    private static boolean acceptKingsDrop(int index)
    {
        ItemChain pile;
        if ((pile = stacks[index]).kind == 5 && !pile.isEmpty())
        {
            int rank = cardValues[pile.tailIndex] & 0xff;
            int heldRank;
            if ((heldRank = cardValues[stacks[heldIndex].tailIndex] & 0xff) + rank == 10)
            {
                startScript(dropScript, -1, 0, 128);
                moveTopCard(index, tableauStart, false, 0);
                moveTopCard(heldIndex, tableauStart, false, 17);
                phase = 1;
            }
            else
            {
                startScript(dropScript, sourceIndex, 1, 128);
            }
            // sourceIndex is cleared only after the moves above, because recordMove reads it for
            // flag 16.
            setSourceStack(-1);
        }
        return true;
    }

    /**
     * Sends the held cards back to their source unrecorded and ends the touch gesture.
     */
    private static boolean returnHeldCards()
    {
        moveStack(heldIndex, sourceIndex, stacks[heldIndex].size, 128);
        touchState = 0;
        touchMode = 0;
        phase = 1;
        return true;
    }
}
