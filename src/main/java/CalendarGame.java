/*
 * Runs a calendar of daily game challenges, a ring-shaped tile board that picks games by
 * difficulty, server-backed ranking, message and registration screens, name and year entry, and a
 * 4×4 trophy grid, all as static state shared across screens. Each screen pairs a per-frame input
 * method, which changes shared fields such as the cursor row and column, view month, board phase
 * and input buffers, with a draw method that reads them. Draw methods also record geometry such as
 * gridLeft, gridTop and cellSize, which the next frame's tap tests reuse. A sliding message panel
 * (screenState, scrollAnimation) overlays every screen and is advanced by tickFrame; sendRequest
 * queues a server command, and processServerReply runs it once the panel has finished sliding in.
 * initialize must run before loadSave or resetSave, because it computes today's date and allocates
 * the arrays they fill, and loadSave and writeSave share one 175-byte record layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CalendarGame {
    /**
     * Rows of message text visible at once: 5 on tall screens, 4 otherwise. It is also the page
     * step used when confirming through a long message.
     */
    public static int visibleRows;
    private static int backgroundSprite;
    private static int tileSprite;
    /**
     * Season-dependent sprite indexes set by computeToday: A (16 + seasonIndex) is tiled along the
     * bottom edge by drawGrid, and B (20 + seasonIndex) is drawn once at the bottom-right corner.
     */
    public static int monthImageA;
    public static int monthImageB;
    /**
     * Bit 0 is set once the board's first-time intro notice has been shown, so later entries show
     * only the short hint.
     */
    static byte saveFlags;
    /**
     * Trophies already earned; trophy n uses bit n-1. The low byte is saved at offset 2 and the
     * high byte at offset 3.
     */
    static int unlockedMask;
    static int unlockedTrophy;
    /**
     * Trophy bits earned but not yet announced; openTrophies moves them one at a time into
     * unlockedMask.
     */
    static int pendingUnlocks;
    static int hourOfDay;
    /**
     * After computeToday returns, this holds today's 0-based day within currentMonth, not a count
     * from 1970. loadSave, writeSave, the calendar and the day-score checks all compare day
     * indexes against it.
     */
    static int daysSinceEpoch;
    static int currentMonth;
    static int currentYear;
    /**
     * After computeToday, the weekday (Monday = 0) of the first day of the current month, not of
     * today.
     */
    static int dayOfWeek;
    /**
     * Consecutive-day counter kept by loadSave; it stops growing at 4, and a further consecutive
     * day at 4 awards trophy 10 instead.
     */
    static int dayStreak;
    static int seasonIndex;
    /**
     * 0-based index of the highlighted calendar day, computed as row*7 + column -
     * viewFirstWeekday. It is negative or past the month's end on padding cells, is used as the
     * dayCompletion and shuffledTiles index, and is saved at offset 168.
     */
    static int todayDate;
    static int viewMonth;
    static int viewYear;
    /**
     * Weekday (0-6) of day 1 of the viewed month, i.e. the grid column where day index 0 appears.
     */
    static int viewFirstWeekday;
    /**
     * Index of the bottom grid row; computeSlots sets it so every day of the viewed month fits,
     * with extra room on the calendar screen for the wide score cell.
     */
    static int lastRowIndex;
    /**
     * Month whose total is being submitted, sent as an argument of the score requests.
     */
    static int submittedMonth;
    /**
     * One entry per day of the viewed month: the game id sits in bits 24 and up, and a random seed
     * in the low 24 bits (see computeSlots).
     */
    static int[] shuffledTiles = new int[31];
    /**
     * Day scores: entries 0-30 belong to the current month and 31-61 to the previous month. Values
     * of 17185 mean empty, and 17186 makes drawCalendar draw a corner marker.
     */
    static int[] dayCompletion = new int[62];
    /**
     * Sum of the current month's recorded scores, rebuilt by updateTotal; it is shown in the
     * calendar's summary cell and sent to the server.
     */
    static int totalScore = 0;
    /**
     * Cursor cell in the calendar grid; handleInput and handleCalendarInput move it, and todayDate
     * is derived from it.
     */
    static int todayColumn;
    static int todayRow;
    /**
     * Stored at save offset 5 and cleared by resetSave.
     */
    static int dailyGamesFinished;
    /**
     * Hit-test geometry written by drawCalendar or drawKeyboard, whichever drew last.
     * handleCalendarInput and pickKeyboardChar read it, so a screen must have been drawn before
     * its taps are tested.
     */
    static int gridTop;
    static int gridHeight;
    static int gridLeft;
    static int cellWidth;
    static int cellSize;
    static int inputFieldY;
    /**
     * Tops of the name and year panels, recorded by drawPage in touch mode and hit-tested by
     * handleNameInput.
     */
    static int nameFieldY;
    static int yearFieldY;
    /**
     * Touch text-entry target: 0 none, 1 name, 2 year, 3 community message.
     */
    static int inputMode;
    /**
     * Keyboard key that drawKeyboard highlights for one frame after pickKeyboardChar accepts it;
     * -1 for none.
     */
    static int lastPickedIndex;
    /**
     * Touch keyboard layout with 42 characters, 7 per row over 6 rows; a tapped key's character is
     * keyboardChars[row*7 + column].
     */
    static final char[] keyboardChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '!', '?', 'a', 'b',
            'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
            'x', 'y', 'z', '@', ' '};
    /**
     * Screen height left after the bottom bar and the optional footer images.
     */
    static int contentHeight;
    static int footerHeight;
    static int sideMargin;
    static int bottomBarHeight;
    static int separatorHeight;
    static int lineCount;
    static int firstLine;
    static int textColorIndex;
    /**
     * Time the current board phase or round began; the picked-game phase waits 2000 ms from it.
     */
    static long phaseStartTime;
    static int rowHeight;
    /**
     * Message panel state: 0 hidden, 1 shown, 2 sliding out. updateScroll returns it to 0 once the
     * slide completes.
     */
    static int screenState;
    /**
     * When this is 88, closing the last page of a paged message runs screen state 44.
     */
    static int messageContext;
    static int messageIcon;
    /**
     * Paged messages advance by whole pages with the left key (updateFinishing) instead of
     * scrolling; showMessage clears this flag.
     */
    static boolean pagedMessage;
    static int panelWidth;
    /**
     * Horizontal slide offset of the message panel in fixed point with 10 fractional bits;
     * drawMessage shifts the panel left by scrollAnimation >> 10 pixels.
     */
    static int scrollAnimation;
    /**
     * Command ids shown on the soft keys while a message is visible; -1 leaves a key empty.
     */
    static int leftCommand;
    static int rightCommand;
    /**
     * Pixel offsets into the wrapped message text; scrollPosition eases toward scrollTarget when
     * paging down.
     */
    static int scrollPosition;
    static int scrollTarget;
    /**
     * Y just below the header title row and its bar; the calendar, ranking, keyboard and trophy
     * layouts start here.
     */
    static int headerBottom;
    /**
     * A third of the spare vertical space, recomputed by drawCalendar and drawTrophies and reused
     * by the tap tests of the same screens.
     */
    static int bottomOffset;
    /**
     * On non-touch name entry, 0 is the name row and 1 the year row; on the trophy screen, the
     * selected trophy index 0-15.
     */
    static int cursorSlot;
    static int scrollDistance;
    static int scrollRange;
    /**
     * Frames remaining in a direction's pressed state, counted down by decayTimers; drawPage shows
     * the pressed arrow frame while the timer is nonzero.
     */
    static int rightHoldTimer;
    static int leftHoldTimer;
    static int upHoldTimer;
    static int downHoldTimer;
    static int pendingArg;
    /**
     * Game ids for the board, three per difficulty; launchSelectedGame picks index difficulty*3 +
     * tile level.
     */
    private static int[] gameIds = {1, 2, 4, 9, 3, 7, 6, 11, 8, 10, 12, 5};
    static byte lastMenuFlag;
    /**
     * Board position: page is the ring (0 centre, 3 outer) and slot the tile within it; prevPage
     * and prevSlot hold the tile before the last move.
     */
    static int currentPage;
    static int currentSlot;
    /**
     * Board difficulty 0-3; it chooses sprites, theme colours and the three games offered.
     * bestDifficulty is the highest value reached.
     */
    static byte difficulty;
    static byte bestDifficulty;
    private static int prevPage;
    private static int prevSlot;
    /**
     * Spin state: position is a slot index in fixed point with 10 fractional bits around the
     * current ring, and speed is added to it each frame.
     */
    private static int spinSpeed;
    private static int spinPosition;
    /**
     * Frame counter used for blinking; bit 2 toggles the highlight every 4 frames.
     */
    private static int blinkCounter;
    private static int candidateCount;
    /**
     * Up to six reachable tiles as {page, slot} pairs; six is the most that collectCandidates can
     * add, from a tile on page 2.
     */
    public static int[][] moveCandidates = new int[6][];
    /**
     * Board phase: 0 spins until confirmed, 1 spins down, 2 waits for a move choice, and 3 shows
     * the picked game for 2000 ms. 4 and 5 reshuffle the board once no message is shown, 6 starts
     * the game when the notice closes, and 7 is set by shuffleTiles and when leaving mid-spin.
     */
    static int phase;
    /**
     * Saved at offsets 8 and 9 and cleared by shuffleTiles; updateBoard resets an unfinished board
     * on exit only while it is zero.
     */
    static int bestScore;
    static boolean overlayBlocked = false;
    private static int scrollX;
    /**
     * Encoded ticker text listing the current difficulty's games; tickerX is the scroll position
     * and tickerWidth the repeat distance.
     */
    static byte[] tickerBytes;
    static int tickerX;
    static int tickerWidth;
    /**
     * True from sendRequest until the reply is handled or checkServerAck fails; the input handlers
     * then only poll for the reply.
     */
    private static boolean waitingForServer = false;
    /**
     * Twelve colours used in groups of four, indexed by difficulty: +0 fills the board, +4 fills
     * the fallback bottom bar, and +8 draws the fallback ring lines.
     */
    private static final int[] themeColors;
    /**
     * Multi-tap state: lastKeyIndex is the key whose character is still pending (-1 for none),
     * keyCycle is its position in keyCycles, inputLength is the cursor index, inputStartTime is
     * the last key time, and keyPressCount counts calls since that key.
     */
    static int lastKeyIndex;
    static int keyCycle;
    static int inputLength;
    static long inputStartTime;
    static int keyPressCount;
    static boolean keyConsumed;
    /**
     * Player name of 8 characters; resetSave fills it with spaces, and registration sends all 8.
     */
    static char[] nameBuffer;
    /**
     * Chosen birth year; -1 until startNameEntry defaults it to the current year.
     */
    static int pickedYear;
    static boolean serverAck;
    /**
     * When set, handleCommunityInput issues a message-list request on its next frame and clears
     * the flag.
     */
    static boolean pendingRequest;
    /**
     * Shared text buffer of 32 characters: touch name and year editing, plus community messages up
     * to 31 characters followed by a terminator.
     */
    static char[] inputBuffer;
    /**
     * Up to 10 wrapped community messages with their line counts; null slots are skipped when
     * drawing.
     */
    static String[] messageLines;
    static int[] messageLineCounts;
    /**
     * Server command waiting to be run by processServerReply; -1 means none.
     */
    static short serverCommand;
    /**
     * Speech-box geometry from computeScoreLayout; the box width is a whole number of middle tiles
     * plus padding on both sides.
     */
    static int boxWidth;
    static int boxX;
    static int textWidth;
    static int boxPadding;
    static int listGap;
    /**
     * Screen state to enter after a successful registration.
     */
    static int lastScreenMenu;
    /**
     * Ranking rows: indexes 0-4 hold the top list, and 5-7 hold the rows around the player's own
     * rank.
     */
    static boolean[] scoreIsOwn;
    static String[] scoreNames;
    static int[] scoreValues;
    static int scoreCount;
    /**
     * Rank of the first row in the player's own section, parsed from the reply.
     */
    static int myRank;
    static int ownRowCount;
    /**
     * Rank of the row marked as the player's own; if it falls inside the top list, the own section
     * is hidden.
     */
    static int ownRank;
    /**
     * Last server reply; element 0 is the status line checked for "ACK", and element 1 carries the
     * payload that is parsed.
     */
    static String[] serverResponse;
    private static int[][] rowPositions;
    /**
     * Centre of the selected trophy, stored by drawTrophies for the unlock particles.
     */
    static int cursorCenterX;
    static int cursorCenterY;
    /**
     * Level of each board tile per page: 0-2 choose a game for the current difficulty, while 15
     * and 16 mark taken tiles that cannot be entered again.
     */
    private static byte[][] tileLevels;
    /**
     * Board tile positions as x,y pairs per page, relative to centerX and to centerY -
     * tileCoords[0][1], so the single page-0 tile lands at the screen centre.
     */
    static int[][] tileCoords;
    /**
     * Characters cycled through by each numeric key in multi-tap entry, built in initialize.
     */
    static char[][] keyCycles;
    /**
     * Non-leap month lengths; every caller adds the extra February day itself when (year & 3) ==
     * 0.
     */
    static final int[] monthLengths;
    /**
     * Encoded text of the current message and the line count of the last wrapText call.
     */
    protected static byte[] currentText;
    private static int wrapLineCount;
    /**
     * Encoded trophy title and subtitle for the selection, plus the subtitle width used to space
     * its scrolling copies.
     */
    private static byte[] titleImage;
    private static byte[] subtitleImage;
    private static int subtitleWidth;

    static {
        int[] eventTable = {1, 3, -1, 0, 25, 4, 3, 2010, 0, 29, 24, 3, 2011, 0, 29, 14, 6, -1, 0, 33, 25, 11, -1, 0, 35,
                6, 0, -1, 0, 36, 17, 2, -1, 0, 37, 4, 6, -1, 1, 25, 1, 11, -1, 1, 30, 14, 1, -1, 1, 36, 23, 3, -1, 2,
                26, 18, 11, -1, 2, 27, 1, 6, -1, 2, 29, 20, 6, -1, 2, 32, 13, 11, -1, 2, 33, 6, 11, -1, 2, 34, 31, 9,
                -1, 2, 35, 5, 10, -1, 2, 36, 26, 0, -1, 2, 37, 21, 5, -1, 3, 28, 16, 1, 2010, 3, 29, 13, 9, -1, 3, 32,
                1, 7, 2010, 3, 33, 1, 0, -1, 3, 34};
        // Colours in three groups of four, one entry per difficulty in each group.
        themeColors = new int[]{-4859553, -7677126, -4150199, -2823186, -3085698, -11441, -1530522, -7084035, -8881295,
                -9209493, -10122620, -13157316};
        // Start-up sentinels: no year chosen, no acknowledgement, no pending command.
        pickedYear = -1;
        serverAck = false;
        serverCommand = -1;
        rowPositions = new int[12][];
        // Four pages holding 1, 4, 8 and 8 tiles, 21 in all, which is the number of levels
        // shuffleTiles deals out.
        tileCoords = new int[][]{{-1, 162}, {24, 136, 24, 189, -24, 189, -24, 136},
                {-1, 88, 48, 111, 66, 162, 48, 214, -1, 235, -48, 214, -66, 162, -48, 111},
                {47, 60, 100, 111, 100, 214, 47, 265, -48, 265, -100, 211, -100, 111, -48, 60}};
        // Non-leap lengths; February is adjusted where used.
        monthLengths = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] letterKeys = {109, 114, 116, 121, 102, 103, 104, 118, 98, 110};
    }

    /**
     * Allocates the working arrays, computes today's date and screen-dependent row count, deals a
     * fresh board and builds the multi-tap table. It must run before loadSave, resetSave or any
     * screen.
     */
    public static void initialize() {
        pendingUnlocks = 0;
        for (int i = 0; i < 12; i++) {
            rowPositions[i] = new int[6];
        }
        // The date comes first, because the season images and all day indexes depend on it.
        computeToday();
        screenState = 0;
        // Tall screens show five message rows, others four.
        visibleRows = 5;
        if (!Device.tallScreen) {
            visibleRows = 4;
        }
        for (int i = 0; i < 6; i++) {
            moveCandidates[i] = new int[2];
        }
        int length;
        // One level byte per tile, i.e. half the number of coordinates on each page.
        tileLevels = new byte[length = tileCoords.length][];
        for (int i = 0; i < length; i++) {
            tileLevels[i] = new byte[tileCoords[i].length >> 1];
        }
        // Needs tileLevels allocated just above; loadSave may later replace these levels with
        // saved ones.
        shuffleTiles();
        ServerClient.configure();
        // The name holds 8 characters; the 32-character input buffer leaves room for 31 characters
        // and a terminator.
        nameBuffer = new char[8];
        inputBuffer = new char[32];
        messageLines = new String[10];
        messageLineCounts = new int[10];
        scoreIsOwn = new boolean[8];
        scoreNames = new String[8];
        scoreValues = new int[8];
        // characters cycled through by each numeric key, the last one being the digit itself
        keyCycles = new char[9][];
        // Letters are handed out in order across keys 1-8, so key index 1 gets a, b, c and then
        // its digit '2'.
        char letter = 'a';
        for (int key = 0; key < 9; key++) {
            int count = 4;
            // Key indexes 6 and 8 carry four letters (p-s and w-z), so their cycles have five
            // entries.
            if (key == 6 || key == 8) {
                count++;
            }
            keyCycles[key] = new char[count];
            // Key index 0 cycles punctuation and ends with '1'.
            if (key == 0) {
                keyCycles[key][0] = '.';
                keyCycles[key][1] = '!';
                keyCycles[key][2] = '?';
                keyCycles[key][3] = '1';
            } else {
                for (int i = 0; i < count; i++) {
                    if (i == count - 1) {
                        // key + 49 is the digit one higher than the index, e.g. index 1 gives '2'.
                        keyCycles[key][i] = (char) (key + 49);
                    } else {
                        keyCycles[key][i] = letter;
                        letter++;
                    }
                }
            }
        }
    }

    /**
     * Converts the clock in milliseconds to days and hours since 1970, then to year, month,
     * day-of-month index and the weekday of the month's first day. It also picks the season
     * sprites. daysSinceEpoch is reused and ends as today's 0-based day in the month.
     */
    private static void computeToday() {
        // Milliseconds become seconds here, and the two divisions that follow give whole hours.
        daysSinceEpoch = (int) (AppProps.currentTime() / 1000L);
        daysSinceEpoch /= 60;
        daysSinceEpoch /= 60;
        int hours = daysSinceEpoch;
        daysSinceEpoch /= 24;
        // Hour of the day, taken as what is left after removing whole days from the hour count.
        hourOfDay = hours - daysSinceEpoch * 24;
        // 1970-01-01 was a Thursday, so adding 3 makes Monday 0.
        dayOfWeek = (daysSinceEpoch + 3) % 7;
        currentYear = 1970;
        // Subtracts whole years while more than a year remains; any year divisible by 4 counts as
        // a leap year. The result is the 0-based day of the year.
        while (daysSinceEpoch > ((currentYear & 3) == 0 ? 365 : 364)) {
            if ((currentYear & 3) == 0) {
                daysSinceEpoch--;
            }
            daysSinceEpoch -= 365;
            currentYear++;
        }
        // Walks the months subtracting their lengths; it stops at the first month the remaining
        // days do not fill. Example: day 40 of a non-leap year leaves 9 after January, and 9 - 28
        // < 0, so February with index 9 (February 10).
        currentMonth = 0;
        int remaining;
        do {
            remaining = daysSinceEpoch - monthLengths[currentMonth];
            if (currentMonth == 1 && (currentYear & 3) == 0) {
                remaining--;
            }
            if (remaining >= 0) {
                currentMonth++;
                daysSinceEpoch = remaining;
            }
        } while (remaining >= 0);
        // weekday of the first day of the current month
        dayOfWeek -= daysSinceEpoch % 7;
        // Java's % can go negative, so the weekday is wrapped back into 0-6.
        if (dayOfWeek < 0) {
            dayOfWeek += 7;
        }
        // Maps March-May to 0, June-August to 1, September-November to 2 and December-February to
        // 3; for example January gives (0+10)%12/3 = 3.
        seasonIndex = (currentMonth + 10) % 12 / 3;
        monthImageA = 16 + seasonIndex;
        monthImageB = 20 + seasonIndex;
    }

    /**
     * Caches row, bar and footer sizes from the loaded sprites and screen size; the message,
     * calendar and ranking layouts use them.
     */
    public static void computeLayout() {
        rowHeight = SpriteManager.actors[0].height();
        bottomBarHeight = SpriteManager.barTable[5];
        separatorHeight = SpriteManager.barTable[4];
        // Side margin is a sixteenth of the screen width.
        sideMargin = GameCanvas.screenWidth >> 4;
        contentHeight = GameCanvas.screenHeight - bottomBarHeight;
        // The footer image pair reserves both heights plus a 2-pixel gap only when loaded.
        if (SpriteManager.isLoaded(SpriteManager.topRow)) {
            footerHeight = SpriteManager.images[SpriteManager.topRow].frameHeight(0)
                    + SpriteManager.images[SpriteManager.bottomRow].frameHeight(0) + 2;
        } else {
            footerHeight = 0;
        }
        contentHeight -= footerHeight;
        // The message panel spans 90% of the screen width.
        panelWidth = GameCanvas.screenWidth * 90 / 100;
        // Header area: top offset, one text row, and twice the bar height.
        headerBottom = SpriteManager.barTable[8] + rowHeight + (SpriteManager.barTable[9] << 1);
    }

    /**
     * Sizes the speech boxes to a whole number of middle tiles. Example: width 176, tile 8,
     * padding 6 gives (176-8-6-12)/8 = 18 tiles, textWidth 144, boxWidth 156, listGap (6-2)*2 = 8.
     */
    public static void computeScoreLayout() {
        boxPadding = SpriteManager.images[35].frameWidth(0);
        int tileWidth = SpriteManager.images[35].frameWidth(1);
        boxX = boxPadding;
        boxWidth = GameCanvas.screenWidth - tileWidth - boxX;
        boxWidth -= boxPadding << 1;
        boxWidth /= tileWidth;
        textWidth = boxWidth * tileWidth;
        boxWidth = textWidth + (boxPadding << 1);
        // The subtraction binds before the shift, so this is (boxPadding - 2) * 2.
        listGap = boxPadding - 2 << 1;
    }

    /**
     * Counts each direction's hold timer down by one per frame toward zero.
     */
    public static void decayTimers() {
        if (rightHoldTimer > 0) {
            rightHoldTimer--;
        }
        if (leftHoldTimer > 0) {
            leftHoldTimer--;
        }
        if (upHoldTimer > 0) {
            upHoldTimer--;
        }
        if (downHoldTimer > 0) {
            downHoldTimer--;
        }
    }

    /**
     * Per-frame update shared by all screens: hold timers, the message panel animation and scroll,
     * and the blink counter.
     */
    public static void tickFrame() {
        decayTimers();
        updateScroll();
        blinkCounter++;
    }

    /**
     * Animates the message panel and handles its scrolling. State 2 slides it out until off
     * screen; state 1 slides it in, then eases toward a scroll target, follows held up and down
     * keys, and pages or closes on confirm.
     */
    private static void updateScroll() {
        if (screenState != 0) {
            if (screenState == 2) {
                // Moves half the remaining distance to the off-screen offset each frame. With
                // panelWidth 158, the first frame jumps from 0 to 79 pixels.
                scrollAnimation += (panelWidth << 10) - scrollAnimation >> 1;
                // Closing completes once within a pixel of the panel width, because halving never
                // reaches the target exactly.
                if (scrollAnimation >> 10 >= panelWidth - 1) {
                    screenState = 0;
                    return;
                }
            } else {
                // Halving toward zero slides a newly shown panel back in from wherever the last
                // close left it.
                scrollAnimation >>= 1;
                // Negative or zero when all lines fit, which disables scrolling below.
                int maxScroll = (lineCount - visibleRows) * rowHeight;
                // When the screen shows its own command and the text is at its end, the keys are
                // left for that command.
                if (GameScreen.hasCommand && scrollPosition >= maxScroll) {
                    return;
                }
                // Paged messages use whole-page stepping with the soft keys instead.
                if (pagedMessage) {
                    updateFinishing();
                    return;
                }
                if (!waitingForServer) {
                    // Eases toward the target by half the gap, capped at 16 pixels per frame, and
                    // snaps once within 2.
                    if (scrollTarget > scrollPosition) {
                        int step;
                        if ((step = scrollTarget - scrollPosition >> 1) > 16) {
                            step = 16;
                        }
                        scrollPosition += step;
                        if (scrollTarget - scrollPosition < 2) {
                            scrollPosition = scrollTarget;
                            return;
                        }
                    } else {
                        if (maxScroll > 0) {
                            // Held keys scroll 2 pixels per frame. Going down stops one pixel
                            // short of maxScroll, so reaching the end takes a confirm.
                            if (AppProps.isHeld(Canvas.DOWN)) {
                                scrollPosition += 2;
                                if (scrollPosition >= maxScroll) {
                                    scrollPosition = maxScroll - 1;
                                }
                                firstLine = scrollPosition / rowHeight;
                            } else if (AppProps.isHeld(Canvas.UP)) {
                                scrollPosition -= 2;
                                if (scrollPosition < 0) {
                                    scrollPosition = 0;
                                }
                                // Scrolling up also drags the target along, so the easing above
                                // does not pull the view back down.
                                scrollTarget = scrollPosition;
                                firstLine = scrollPosition / rowHeight;
                            }
                        }
                        // Fire, the left soft key or any tap on the screen counts as confirm.
                        boolean confirmed = isConfirmPressed();
                        if (Device.touchEnabled
                                && GameCanvas.tapInRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                            confirmed = true;
                        }
                        if (confirmed) {
                            if (scrollPosition < maxScroll) {
                                // Confirm before the end pages down by a full screen of rows,
                                // clamped to the end; confirm at the end closes the panel.
                                scrollTarget = scrollPosition + visibleRows * rowHeight;
                                if (scrollTarget > maxScroll) {
                                    scrollTarget = maxScroll;
                                    return;
                                }
                            } else {
                                screenState = 2;
                                AppProps.requestRepaint();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pages through a paged message. The left key shows the next visibleRows lines or closes after
     * the last page; the right key closes at once.
     */
    private static void updateFinishing() {
        if (GameCanvas.consumeLeftPress()) {
            // Already on the last page: close, and for context 88 switch to screen state 44.
            if (firstLine + visibleRows >= lineCount) {
                screenState = 2;
                switch (messageContext) {
                    case 88:
                        GameScreen.runState(44);
                        break;
                    default:
                        break;
                }
                AppProps.requestRepaint();
                return;
            }
            firstLine += visibleRows;
            // After stepping onto the last page, the left command changes to 6.
            if (firstLine + visibleRows >= lineCount) {
                leftCommand = 6;
                return;
            }
        } else if (GameCanvas.consumeRightPress()) {
            screenState = 2;
            if (firstLine + visibleRows >= lineCount) {
                AppProps.requestRepaint();
            }
        }
    }

    /**
     * True when fire is pressed; otherwise tries the left soft key, which consumeLeftPress
     * consumes, so a left press is used up only when fire was not pressed.
     */
    private static boolean isConfirmPressed() {
        if (AppProps.isPressed(Canvas.FIRE)) {
            return true;
        }
        return GameCanvas.consumeLeftPress();
    }

    /**
     * Starts a fresh text entry: no pending multi-tap key, cursor at 0, timer restarted, buffer
     * zeroed and queued keys dropped.
     */
    public static void resetInput(char[] buffer) {
        lastKeyIndex = -1;
        keyCycle = 0;
        inputLength = 0;
        inputStartTime = AppProps.currentTime();
        keyPressCount = 0;
        keyConsumed = false;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = '\0';
        }
        GameCanvas.clearKeyQueue();
    }

    /**
     * Closes any message, cancels the server wait and restarts the round timer.
     */
    static void resetRound() {
        // A visible or already-closing message is sent into its slide-out.
        if (screenState != 0) {
            screenState = 2;
        }
        waitingForServer = false;
        // Screen width scaled by 32.
        scrollRange = GameCanvas.screenWidth << 5;
        scrollDistance = scrollRange;
        AppProps.requestRepaint();
        phaseStartTime = AppProps.currentTime();
    }

    /**
     * Draws the bar under the header text. When the previous month is reachable, it leaves a gap
     * at the centre for an arrow.
     */
    public static void drawHeader(Graphics graphics) {
        short top = SpriteManager.barTable[8];
        short barHeight = SpriteManager.barTable[9];
        graphics.setColor(-1506722);
        // These are the same tests that allow UP on the top row to go back a month: on the
        // calendar screen only from the current month, and on state 45 from any month after
        // January.
        if (viewMonth == currentMonth && GameScreen.screenState == 7 || GameScreen.screenState == 45 && viewMonth > 0) {
            SpriteImage arrows;
            int frame;
            if (Device.touchEnabled) {
                arrows = SpriteManager.images[15];
                frame = 4;
            } else {
                arrows = SpriteManager.images[14];
                frame = 0;
            }
            int arrowWidth = arrows.frameWidth(frame);
            // Two bar halves stop one arrow width either side of centre.
            graphics.fillRect(0, top + rowHeight, GameCanvas.centerX - arrowWidth, barHeight);
            graphics.fillRect(GameCanvas.centerX + arrowWidth, top + rowHeight, GameCanvas.centerX - arrowWidth, barHeight);
            arrows.drawFrame(graphics, GameCanvas.centerX, top + rowHeight + barHeight, frame, 0);
            return;
        }
        // No arrow needed, so the bar spans the full width.
        graphics.fillRect(0, top + rowHeight, GameCanvas.screenWidth, barHeight);
    }

    /**
     * Draws the two footer images centred horizontally, bottomRow at y and topRow below it after a
     * 2-pixel gap, which matches the footerHeight reserved in computeLayout.
     */
    public static void drawFooter(Graphics graphics, int y) {
        int x = GameCanvas.screenWidth - SpriteManager.images[SpriteManager.topRow].frameWidth(0) >> 1;
        SpriteManager.images[SpriteManager.topRow].draw(graphics, x,
                y + SpriteManager.images[SpriteManager.bottomRow].frameHeight(0) + 2, 0);
        SpriteManager.images[SpriteManager.bottomRow].draw(graphics, x, y, 0);
    }

    /**
     * Draws the bottom strip. When the season images are loaded it tiles monthImageA right to
     * left, optionally with monthImageB anchored at the bottom-right corner; otherwise it draws a
     * one-pixel line over a bar in the difficulty's bar colour.
     */
    static void drawGrid(Graphics graphics, boolean withCorner) {
        if (SpriteManager.isLoaded(monthImageA)) {
            int tile = SpriteManager.images[monthImageA].width();
            int x = GameCanvas.screenWidth - tile;
            // With the corner image, tiling starts further left by that image's width.
            if (withCorner && SpriteManager.isLoaded(monthImageB)) {
                x -= SpriteManager.images[monthImageB].width();
                SpriteManager.images[monthImageB].draw(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
            }
            // Continues until a tile lies wholly off the left edge.
            for (; x + tile >= 0; x -= tile) {
                SpriteManager.images[monthImageA].draw(graphics, x,
                        GameCanvas.screenHeight - SpriteManager.images[monthImageA].frameHeight(0), 0);
            }
        } else {
            short barHeight = SpriteManager.barTable[5];
            int y = GameCanvas.screenHeight - barHeight;
            graphics.setColor(-1);
            graphics.fillRect(0, y, GameCanvas.screenWidth, 1);
            // Uses the second group of themeColors, indexed by difficulty.
            graphics.setColor(themeColors[difficulty + 4]);
            graphics.fillRect(0, y + 1, GameCanvas.screenWidth, barHeight - 1);
        }
    }

    /**
     * Restarts the hold timer for a direction (1 right, 2 left, 3 up, 4 down) and clears the
     * opposite one. Horizontal directions also zero scrollDistance. arg is stored for later use.
     */
    public static void startKeyRepeat(int direction, int arg) {
        switch (direction) {
            case 1:
                rightHoldTimer = 5;
                leftHoldTimer = 0;
                scrollDistance = 0;
                break;
            case 2:
                leftHoldTimer = 5;
                rightHoldTimer = 0;
                scrollDistance = 0;
                break;
            case 3:
                upHoldTimer = 5;
                downHoldTimer = 0;
                break;
            case 4:
                downHoldTimer = 5;
                upHoldTimer = 0;
                break;
            default:
                break;
        }
        pendingArg = arg;
    }

    /**
     * Encodes text in the given font and wraps it to width; drawMessage and updateScroll use the
     * resulting line count.
     */
    private static void loadText(String text, int width, int font) {
        currentText = SpriteManager.actors[font].encode(text);
        lineCount = SpriteManager.actors[font].wrapLines(currentText, width);
    }

    /**
     * Restores progress from record 1 and updates the day streak against today's date.
     * computeToday and initialize must have run first, because this reads today's fields and
     * overwrites tileLevels.
     */
    public static void loadSave() {
        // In debug mode nothing is loaded, and the values from initialize or resetSave stay.
        if (!Device.debugMode) {
            byte[] data = AppProps.loadRecord(1);
            saveFlags = data[0];
            dayStreak = data[6];
            // Bytes 10-12 hold the last saved date: 0-based day of the month, month, and year
            // minus 2009.
            byte savedDay = data[10];
            byte savedMonth = data[11];
            int savedYear = data[12] + 2009;
            // Both dates become 0-based days of their years for the streak comparison. Example:
            // day index 9 of March in a leap year gives 9 + 31 + 29 = 69.
            int savedDayOfYear = daysBefore(savedDay, savedMonth, savedYear);
            int todayOfYear = daysBefore(daysSinceEpoch, currentMonth, currentYear);
            bestScore = data[8] & 0xff;
            // Little-endian 16-bit values: low byte first, high byte second.
            bestScore |= data[9] << 8;
            unlockedMask = data[2] & 0xff;
            unlockedMask |= data[3] << 8;
            // The streak continues when today is exactly one day of the year later, or when today
            // is January 1 and the save was December 31 of the previous year. Otherwise it
            // restarts at 1, unless today is the saved day itself.
            if (todayOfYear - savedDayOfYear != 1
                    && (todayOfYear != 0 || savedDay != 30 || savedMonth != 11 || currentYear - savedYear != 1)) {
                if (todayOfYear != savedDayOfYear || currentYear != savedYear) {
                    dayStreak = 1;
                }
            } else if (dayStreak == 4) {
                unlockFlag(10);
            } else {
                dayStreak++;
            }
            bestDifficulty = data[7];
            lastMenuFlag = data[4];
            dailyGamesFinished = data[5];
            todayDate = data[168];
            // 62 scores of two bytes each fill offsets 13-136.
            int offset = 13;
            for (int i = 0; i < dayCompletion.length; i++) {
                int low = data[offset] & 0xff;
                offset++;
                int value = low | data[offset] << 8 & 0xff00;
                offset++;
                dayCompletion[i] = value;
            }
            // Must follow the load, because it moves or clears the history according to how many
            // months passed since the save.
            shiftHistory(savedMonth, savedYear);
            currentPage = data[137];
            currentSlot = data[138];
            prevPage = data[139];
            prevSlot = data[140];
            difficulty = data[141];
            phase = data[142];
            // Each of the four pages is stored as a length byte followed by its levels, filling
            // offsets 143-167 for pages of 1, 4, 8 and 8 tiles.
            int pos = 143;
            for (int page = 0; page < 4; page++) {
                byte count = data[pos++];
                tileLevels[page] = new byte[count];
                for (int i = 0; i < count; i++) {
                    tileLevels[page][i] = data[pos++];
                }
            }
        }
    }

    /**
     * Aligns the loaded score history with the current month using a month count from January
     * 2009, then recomputes the total.
     */
    private static void shiftHistory(int savedMonth, int savedYear) {
        int savedIndex = (savedYear - 2009) * 12 + savedMonth;
        int currentIndex = (currentYear - 2009) * 12 + currentMonth;
        // A save dated in the future marks every day with 17186.
        if (savedIndex > currentIndex) {
            fillHistory(17186);
        } else if (currentIndex - savedIndex > 1) {
            fillHistory(17185);
        } else if (currentIndex - savedIndex == 1) {
            for (int i = 0; i < 31; i++) {
                dayCompletion[i + 31] = dayCompletion[i];
                dayCompletion[i] = 17185;
            }
        }
        updateTotal();
    }

    /**
     * Sums the current month's recorded scores and queues trophies 11 and 12 at totals of 10000
     * and 25000.
     */
    private static void updateTotal() {
        totalScore = 0;
        // values of 17185 and above mean no score is recorded for the day
        for (int i = 0; i < 31; i++) {
            if (dayCompletion[i] < 17185) {
                totalScore += dayCompletion[i];
            }
        }
        // Both thresholds are checked, so a total of 25000 or more queues both trophies;
        // unlockFlag skips ones already earned.
        if (totalScore >= 10000) {
            unlockFlag(11);
        }
        if (totalScore >= 25000) {
            unlockFlag(12);
        }
    }

    /**
     * Writes the same marker into both month halves and zeroes the total without rechecking
     * trophies.
     */
    private static void fillHistory(int value) {
        for (int i = 0; i < dayCompletion.length; i++) {
            dayCompletion[i] = value;
        }
        totalScore = 0;
    }

    /**
     * Adds the lengths of the months before month to day, adding February's extra day in years
     * divisible by 4; with a 0-based day this gives the 0-based day of the year.
     */
    private static int daysBefore(int day, int month, int year) {
        for (int i = 0; i < month; i++) {
            day += monthLengths[i];
            if ((year & 3) == 0 && i == 1) {
                day++;
            }
        }
        return day;
    }

    /**
     * Puts every persistent value back to a new-player state and deals a new board; nameBuffer
     * must already be allocated by initialize.
     */
    public static void resetSave() {
        unlockedMask = 0;
        bestScore = 0;
        dailyGamesFinished = 0;
        dayStreak = 1;
        computeToday();
        saveFlags = 0;
        // The key "NEW" makes score submission in handleInput go through registration first.
        ServerClient.playerKey = "NEW";
        for (int i = 0; i < 8; i++) {
            nameBuffer[i] = ' ';
        }
        difficulty = 0;
        bestDifficulty = 0;
        // Also resets the board pages, slots, phase and bestScore.
        shuffleTiles();
        // Clears all 13 rows of 8 entries in GameCanvas.scoreTable.
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 8; j++) {
                GameCanvas.scoreTable[i][j] = 0;
            }
        }
        fillHistory(17185);
        lastMenuFlag = 0;
    }

    /**
     * Packs all persistent state into the 175-byte layout that loadSave reads and stores it as
     * record 1; nothing is written in debug mode.
     */
    public static void writeSave() {
        if (!Device.debugMode) {
            // Byte 1 is always written as zero.
            byte[] data = new byte[175];
            data[1] = 0;
            data[0] = saveFlags;
            data[2] = (byte) (unlockedMask & 0xff);
            data[3] = (byte) (unlockedMask >> 8 & 0xff);
            data[4] = lastMenuFlag;
            data[5] = (byte) dailyGamesFinished;
            data[6] = (byte) dayStreak;
            data[7] = bestDifficulty;
            data[8] = (byte) (bestScore & 0xff);
            data[9] = (byte) (bestScore >> 8);
            // daysSinceEpoch holds today's day-of-month index here, so the date saved is today's,
            // as loadSave expects.
            data[10] = (byte) daysSinceEpoch;
            data[11] = (byte) currentMonth;
            data[12] = (byte) (currentYear - 2009);
            // Each score is stored low byte first and keeps only 16 bits.
            int offset = 13;
            for (int i = 0; i < dayCompletion.length; i++) {
                data[offset] = (byte) (dayCompletion[i] & 0xff);
                offset++;
                data[offset] = (byte) (dayCompletion[i] >> 8 & 0xff);
                offset++;
            }
            data[137] = (byte) currentPage;
            data[138] = (byte) currentSlot;
            data[139] = (byte) prevPage;
            data[140] = (byte) prevSlot;
            data[141] = difficulty;
            data[142] = (byte) phase;
            // The length byte before each page's levels lets loadSave rebuild the arrays.
            int pos = 143;
            for (int page = 0; page < 4; page++) {
                int length = tileLevels[page].length;
                data[pos++] = (byte) length;
                for (int i = 0; i < length; i++) {
                    data[pos++] = tileLevels[page][i];
                }
            }
            // Selected calendar day, restored by loadSave at offset 168.
            data[168] = (byte) todayDate;
            AppProps.saveRecord(1, data);
        }
    }

    /**
     * Shows the current month with the cursor on today. Example: first weekday 3 and day index 9
     * give cell 12, which is column 5 of row 1.
     */
    static void showCurrentMonth() {
        computeToday();
        todayDate = daysSinceEpoch;
        viewMonth = currentMonth;
        viewYear = currentYear;
        viewFirstWeekday = dayOfWeek;
        int cell = todayDate + viewFirstWeekday;
        todayColumn = cell % 7;
        todayRow = cell / 7;
        computeSlots();
    }

    /**
     * On the calendar screen, deals one game id and seed to each day of the viewed month, then
     * sets lastRowIndex to leave room for the summary cell. Elsewhere it only sets the last row
     * that holds a day.
     */
    private static void computeSlots() {
        if (GameScreen.screenState == 7) {
            int days = daysInMonth();
            // The generator is seeded from month times year before dealing, then game ids 1-12 are
            // assigned in turn and shuffled.
            GameCanvas.seedRandom(viewMonth * viewYear);
            int game = 1;
            // each slot keeps the game id in the top byte and a random seed in the low 24 bits
            for (int i = 0; i < days; i++) {
                shuffledTiles[i] = game << 24 | GameCanvas.randomFraction(8388608) & 0xffffff;
                if (++game > 12) {
                    game = 1;
                }
            }
            // Each day swaps with a random day of the month.
            for (int i = 0; i < days; i++) {
                int other = GameCanvas.randomFraction(days);
                int swap = shuffledTiles[other];
                shuffledTiles[other] = shuffledTiles[i];
                shuffledTiles[i] = swap;
            }
            // The summary cell occupies columns 3-6 of the last row, so row 4 is enough only if
            // every day ends by cell 30. Example: 30 days starting on weekday 1 end at cell 30,
            // row 4 column 2; starting on weekday 2 would need row 5.
            lastRowIndex = 5;
            if (daysInMonth() + viewFirstWeekday <= 31) {
                lastRowIndex--;
                return;
            }
        } else {
            // Row of the month's last day, e.g. 31 days from weekday 6 gives (31+6-1)/7 = 5.
            lastRowIndex = (daysInMonth() + viewFirstWeekday - 1) / 7;
        }
    }

    /**
     * Calendar screen input: polls a pending server reply, lets an open message close, and moves
     * the cursor within the current and previous month. Selecting a playable day starts its game;
     * selecting the summary cell submits the month's score.
     */
    public static void handleInput() {
        // While a request is pending only the reply is handled; checkServerAck shows an error and
        // ends the wait on failure.
        if (waitingForServer) {
            processServerReply();
            if (serverCommand == -1 && checkServerAck()) {
                return;
            }
        } else {
            // An open message takes all input until confirmed.
            if (screenState == 1) {
                checkFinish();
                return;
            }
            boolean selected = false;
            // Day index before moving, used to play a click only when the selection changes.
            int previousDay = todayRow * 7 + todayColumn - viewFirstWeekday;
            // From the top row, UP leaves the current month only for the previous one; there is no
            // way further back.
            if (AppProps.isPressed(Canvas.UP)) {
                if (todayRow == 0) {
                    if (viewMonth == currentMonth) {
                        previousMonth();
                    }
                } else {
                    todayRow--;
                }
            } else if (AppProps.isPressed(Canvas.DOWN)) {
                // From the last row, DOWN returns only from the previous month to the current one.
                if (todayRow == lastRowIndex) {
                    if (viewMonth != currentMonth) {
                        nextMonth();
                    }
                } else {
                    todayRow++;
                }
            } else if (AppProps.isPressed(Canvas.LEFT)) {
                // On the last row, column 3 stands for the whole summary cell, so left and right
                // cycle through columns 0-3 only. Example: LEFT from column 5 lands on 2, and LEFT
                // from 0 wraps to 3.
                if (todayRow == lastRowIndex) {
                    if (todayColumn >= 3) {
                        todayColumn = 2;
                    } else if (todayColumn > 0) {
                        todayColumn--;
                    } else {
                        todayColumn = 3;
                    }
                } else if (todayColumn > 0) {
                    todayColumn--;
                } else {
                    todayColumn = 6;
                }
            } else if (AppProps.isPressed(Canvas.RIGHT)) {
                if (todayRow == lastRowIndex) {
                    if (todayColumn <= 2) {
                        todayColumn++;
                    } else {
                        todayColumn = 0;
                    }
                } else if (todayColumn < 6) {
                    todayColumn++;
                } else {
                    todayColumn = 0;
                }
            }
            // Any key bit in this mask selects the highlighted day.
            if ((GameCanvas.keysPressed & 0x20210) != 0) {
                selected = true;
            }
            if (Device.touchEnabled) {
                // Touch geometry matches drawCalendar in score mode: cells of size+1 pixels,
                // centred, starting below the weekday labels.
                int step = headerHeight() + 1;
                int left = GameCanvas.screenWidth - 7 * step - 1 >> 1;
                int top = headerBottom + rowHeight + bottomOffset;
                int oldColumn = todayColumn;
                int oldRow = todayRow;
                // A tap above the grid goes back a month, and a tap between the grid and the
                // bottom bar goes forward, under the same month limits as the keys.
                if (GameCanvas.tapInRegion(left, 0, left + step * 7, top) && viewMonth == currentMonth) {
                    previousMonth();
                }
                if (GameCanvas.tapInRegion(left, top + step * (lastRowIndex + 1), left + step * 7,
                        GameCanvas.screenHeight - bottomBarHeight) && viewMonth != currentMonth) {
                    nextMonth();
                }
                // A tap in the grid moves the cursor there; a double tap on the cell already
                // selected also selects it.
                if (GameCanvas.tapInRegion(left, top, left + step * 7, top + step * (lastRowIndex + 1))) {
                    todayColumn = (AppProps.touchX - left) / step;
                    todayRow = (AppProps.touchY - top) / step;
                    if (GameCanvas.isDoubleTap && oldColumn == todayColumn && oldRow == todayRow) {
                        selected = true;
                    }
                }
            }
            // May fall outside 0..days-1 when the cursor is on a padding cell or the summary cell.
            todayDate = todayRow * 7 + todayColumn - viewFirstWeekday;
            if (todayDate != previousDay) {
                SoundPlayer.playEffect(3);
            }
            if (selected) {
                // Only days of the current month up to today can be played.
                if (viewMonth == currentMonth && todayDate >= 0 && todayDate <= daysSinceEpoch) {
                    // The top byte picks the game and the low 24 bits reseed the generator, so
                    // each day's game and seed come from computeSlots.
                    int game = shuffledTiles[todayDate] >> 24;
                    GameCanvas.seedRandom(shuffledTiles[todayDate] & 0xffffff);
                    GameCanvas.startGame(game, 2);
                    SoundPlayer.playEffect(6);
                    return;
                }
                // Without a player key, registration (state 30) runs first and returns to state
                // 31; otherwise state 31 opens and the score submission is queued.
                if (Device.menuEntryEnabled && todayRow == lastRowIndex && todayColumn >= 3) {
                    submittedMonth = viewMonth;
                    if (ServerClient.playerKey.compareTo("NEW") == 0) {
                        lastScreenMenu = 31;
                        GameScreen.runState(30);
                        GameCanvas.keysPressed = 0;
                        return;
                    }
                    GameScreen.runState(31);
                    sendRequest((short) 773);
                    return;
                }
                SoundPlayer.playEffect(7);
            }
        }
    }

    /**
     * Draws the month grid with weekday labels and the month-year title. In score mode it also
     * colours each day by status, draws the summary cell on the last row and a footer label for
     * the selection. It records the grid geometry for tap tests and draws the cursor.
     */
    public static void drawCalendar(Graphics graphics, boolean scoreMode) {
        int cursorX = 0;
        int cursorY = 0;
        int days = daysInMonth();
        cellSize = headerHeight();
        // Seven cells with a 1-pixel gap each, centred on the screen.
        gridLeft = GameCanvas.screenWidth - 7 * (cellSize + 1) - 1 >> 1;
        int y = headerBottom;
        if (!scoreMode) {
            drawText(graphics, AppProps.getString(153), GameCanvas.centerX, y, 1, 0);
            y += rowHeight;
        }
        // A third of the height left after six rows (and the footer rule in score mode) goes above
        // the labels; the rest is shared elsewhere. Negative space is clamped to 0.
        bottomOffset = GameCanvas.screenHeight - bottomBarHeight - y - rowHeight - (cellSize + 1) * 6;
        if (scoreMode) {
            bottomOffset -= SpriteManager.barTable[4];
        }
        if (bottomOffset < 0) {
            bottomOffset = 0;
        } else {
            bottomOffset /= 3;
        }
        int labelY = y + bottomOffset;
        // Month name from string 96 + viewMonth, lowercased and followed by the year, drawn near
        // the top right.
        drawText(graphics, new StringBuffer().append(AppProps.getString(96 + viewMonth).toLowerCase()).append(" ")
                .append(viewYear).toString(), GameCanvas.screenWidth - SpriteManager.barTable[7], SpriteManager.barTable[8], 8, 0);
        // Weekday labels come from strings 89-95, one centred on each column.
        for (int i = 0; i < 7; i++) {
            drawText(graphics, AppProps.getString(89 + i), gridLeft + i * (cellSize + 1) + (cellSize >> 1), labelY, 1, 0);
        }
        int rowY = labelY + rowHeight;
        boolean wideCursor = false;
        gridTop = rowY;
        for (int row = 0; row <= lastRowIndex; row++) {
            int cellX = gridLeft;
            int column = 0;
            while (column < 7) {
                int day = row * 7 + column - viewFirstWeekday;
                // Score mode reserves columns 3-6 of the last row for the summary cell, which the
                // else path below draws once.
                if (row != lastRowIndex || column < 3 || !scoreMode) {
                    if (day >= 0 && day < days) {
                        int frame;
                        // Frame groups in sprite 33 are 11 wide, a background followed by digits
                        // 0-9: base 0 plain, 22 for days with a recorded score, and 11 for future
                        // days and previous-month days.
                        if (!scoreMode) {
                            frame = 0;
                        } else if (viewMonth == currentMonth && daysSinceEpoch >= day) {
                            if (dayCompletion[day] < 17185) {
                                frame = 22;
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 11;
                        }
                        SpriteManager.images[33].drawFrame(graphics, cellX, rowY, frame, 0);
                        // The digit for n is frame base + 1 + n, which is why the base is stepped
                        // past the background here.
                        frame++;
                        int textX = cellX + 1;
                        int textY = rowY + (cellSize - SpriteManager.images[33].frameHeight(1) >> 1);
                        // Single-digit days are days 1-9, i.e. index below 9; larger numbers draw
                        // two glyphs with a 1-pixel gap, centred together.
                        if (day < 9) {
                            int digit = frame + (day + 1);
                            int digitX = textX + (cellSize - SpriteManager.images[33].frameWidth(digit) >> 1);
                            SpriteManager.images[33].drawFrame(graphics, digitX, textY, digit, 0);
                        } else {
                            int tens = frame + (day + 1) / 10;
                            int ones = frame + (day + 1) % 10;
                            int tensWidth = SpriteManager.images[33].frameWidth(tens) + 1;
                            int onesWidth = SpriteManager.images[33].frameWidth(ones);
                            int digitX = textX + (cellSize - tensWidth - onesWidth >> 1);
                            SpriteManager.images[33].drawFrame(graphics, digitX, textY, tens, 0);
                            SpriteManager.images[33].drawFrame(graphics, digitX + tensWidth, textY, ones, 0);
                        }
                        // Days marked 17186 get a small triangle of cellSize/4 rows in the
                        // top-left corner; the previous month reads its half at index + 31.
                        if (scoreMode && (viewMonth == currentMonth ? dayCompletion[day] : dayCompletion[day + 31]) == 17186) {
                            graphics.setColor(-65536);
                            int size = cellSize / 4;
                            for (int i = 0; i < size; i++) {
                                if (i == 0) {
                                    graphics.fillRect(cellX + 3, rowY + 2 + i, size - i - 1, 1);
                                } else {
                                    graphics.fillRect(cellX + 2, rowY + 2 + i, size - i, 1);
                                }
                            }
                        }
                    } else {
                        // Cells before day 1 or after the last day get the dimmed background only.
                        SpriteManager.images[33].drawFrame(graphics, cellX, rowY, 11, 0);
                    }
                    if (day == todayDate) {
                        cursorX = cellX;
                        cursorY = rowY;
                    }
                    cellX += cellSize + 1;
                    column++;
                    continue;
                }
                // Draws sprite 33 frames from 33 to the end side by side as the summary cell, with
                // the month total centred at twice the cell size.
                if (column == 3) {
                    int partX = cellX;
                    for (int part = 33; part < SpriteManager.images[33].frameCount(); part++) {
                        SpriteManager.images[33].drawFrame(graphics, partX, rowY, part, 0);
                        partX += SpriteManager.images[33].frameWidth(part);
                    }
                    // The cursor widens to cover the summary cell when the selection lies at or
                    // after its first column.
                    if (todayDate + viewFirstWeekday >= lastRowIndex * 7 + 3) {
                        cursorX = cellX;
                        cursorY = rowY;
                        wideCursor = true;
                    }
                    drawText(graphics, new Integer(totalScore).toString(), cellX + (cellSize << 1),
                            rowY + (cellSize >> 1), 3, 1);
                }
                break;
            }
            // Row 0 always holds 7 cells, so its width is the full grid width used by the tap
            // tests.
            if (row == 0) {
                cellWidth = cellX - gridLeft;
            }
            rowY += cellSize + 1;
        }
        gridHeight = rowY - gridTop;
        int footerTop = GameCanvas.screenHeight - bottomBarHeight - separatorHeight - bottomOffset;
        int arrowY = footerTop + separatorHeight;
        // A down arrow shows when moving forward is possible: from the previous month on the
        // calendar, or before December on state 45.
        if (scoreMode && viewMonth != currentMonth || GameScreen.screenState == 45 && viewMonth < 11) {
            if (Device.touchEnabled) {
                SpriteManager.images[15].drawFrame(graphics, GameCanvas.centerX, arrowY, 5, 0);
            } else {
                SpriteManager.images[14].drawFrame(graphics, GameCanvas.centerX, arrowY, 2, 0);
            }
        }
        if (scoreMode) {
            drawRule(graphics, footerTop);
            int textY = footerTop + (SpriteManager.images[34].height() - rowHeight >> 1);
            // The footer shows the summary label when the summary cell is selected; otherwise, for
            // a real day, the day's game name (or "?" for future days) plus its score when one is
            // recorded.
            if (Device.menuEntryEnabled && todayRow == lastRowIndex && todayColumn >= 3) {
                drawText(graphics, AppProps.getString(152), GameCanvas.centerX, textY, 1, 1);
            } else if (todayDate >= 0 && todayDate < days && scoreMode) {
                int completion = viewMonth == currentMonth ? dayCompletion[todayDate] : dayCompletion[todayDate + 31];
                String label;
                if (viewMonth == currentMonth && todayDate > daysSinceEpoch) {
                    label = "?";
                } else {
                    label = AppProps.getString(26 + (shuffledTiles[todayDate] >> 24) - 1);
                }
                if (completion < 17185) {
                    label = new StringBuffer().append(label).append(" - ").append(completion).toString();
                }
                drawText(graphics, label, GameCanvas.centerX, textY, 1, 1);
            }
        }
        // A wide cursor spans four cells and their gaps: (cellSize+1)*4 - 1.
        drawBox(graphics, cursorX, cursorY, wideCursor ? (cellSize + 1) * 4 - 1 : cellSize, cellSize);
    }

    /**
     * Length of viewMonth in viewYear, treating any year divisible by 4 as leap.
     */
    private static int daysInMonth() {
        int days = monthLengths[viewMonth];
        if ((viewYear & 3) == 0 && viewMonth == 1) {
            days++;
        }
        return days;
    }

    /**
     * Advances the view one month, wrapping December to January of the next year. The first
     * weekday moves on by the old month's length, e.g. a 31-day month starting on 5 gives (5+31)%7
     * = 1 for the next.
     */
    private static void nextMonth() {
        int days = daysInMonth();
        if (viewMonth == 11) {
            viewMonth = 0;
            viewYear++;
        } else {
            viewMonth++;
        }
        // The old month's length must be read before viewMonth changes, which is why it is fetched
        // first.
        viewFirstWeekday += days;
        viewFirstWeekday %= 7;
        computeSlots();
        // The cursor lands on the top row of the new month.
        todayRow = 0;
    }

    /**
     * Steps the view back one month, wrapping January to December of the previous year. The first
     * weekday moves back by the new month's length.
     */
    private static void previousMonth() {
        if (viewMonth == 0) {
            viewMonth = 11;
            viewYear--;
        } else {
            viewMonth--;
        }
        // Uses the length of the month being entered, because its first day lies that many days
        // before the old month's first day.
        int days = daysInMonth();
        viewFirstWeekday -= days;
        viewFirstWeekday %= 7;
        // Java's % keeps the sign, so a negative weekday is wrapped into 0-6.
        if (viewFirstWeekday < 0) {
            viewFirstWeekday += 7;
        }
        computeSlots();
        // computeSlots has already set lastRowIndex for the new month, so the cursor lands on its
        // bottom row.
        todayRow = lastRowIndex;
    }

    /**
     * Stores the selected day's score only if none is recorded yet, returns whether it did, and
     * refreshes the total and trophies.
     */
    public static boolean recordDayScore(int value) {
        if (dayCompletion[todayDate] >= 17185) {
            dayCompletion[todayDate] = value;
            updateTotal();
            return true;
        }
        return false;
    }

    /**
     * Deals a new board: seven each of levels 0, 1 and 2, shuffled over the 21 tiles. The player
     * is put back on the outer ring with phase 7.
     */
    public static void shuffleTiles() {
        int length = tileCoords.length;
        int[] levels = new int[21];
        // 21 entries, one per tile of the 1 + 4 + 8 + 8 tiles.
        for (int i = 0; i < 21; i += 3) {
            levels[i] = 0;
            levels[i + 1] = 1;
            levels[i + 2] = 2;
        }
        // Each entry swaps with a random entry of the array.
        for (int i = 0; i < 21; i++) {
            int other = GameCanvas.randomFraction(21);
            int swap = levels[i];
            levels[i] = levels[other];
            levels[other] = swap;
        }
        int next = 0;
        // Pages are filled in order, each from its last slot down, consuming exactly 21 levels.
        for (int page = 0; page < length; page++) {
            for (int slot = tileLevels[page].length - 1; slot >= 0; slot--) {
                int level = levels[next++];
                tileLevels[page][slot] = (byte) level;
            }
        }
        // The last page is the outer ring, where play begins.
        currentPage = tileLevels.length - 1;
        prevPage = currentPage;
        currentSlot = 0;
        prevSlot = 0;
        // bestScore is cleared here too, which updateBoard tests when leaving.
        phase = 7;
        bestScore = 0;
    }

    /**
     * Per-frame board logic. It handles leaving with the right key and scrolls the ticker, then by
     * phase spins and slows the selector, waits for a move choice by key or tap, delays before the
     * chosen game, and deals a new board when play ends.
     */
    public static void updateBoard() {
        // Leaving is refused while a game is being announced (phase 3), and the right key is not
        // consumed while a message is open.
        if (screenState != 1 && GameCanvas.consumeRightPress() && phase != 3) {
            // An unfinished spin or choice is reset so the board restarts from slot 0 on return.
            if (bestScore == 0 && phase < 3) {
                phase = 7;
                currentSlot = 0;
                writeSave();
            }
            GameScreen.runState(1);
            return;
        }
        if (screenState == 1) {
            return;
        }
        // The ticker moves 3 pixels per frame and wraps after one copy's width.
        tickerX -= 3;
        if (tickerX < -tickerWidth) {
            tickerX += tickerWidth;
        }
        if (phase != 0 && phase != 1) {
            // Phase 6 starts the chosen game only after the announcement message has closed.
            if (phase == 6) {
                if (screenState == 0) {
                    GameCanvas.startGame(GameCanvas.startId, 3);
                    return;
                }
            } else if (phase != 4 && phase != 5) {
                // After 2000 ms in phase 3 the game is announced with string 168 plus its name,
                // and phase 6 waits for that notice to close.
                if (phase == 3) {
                    if (AppProps.currentTime() - phaseStartTime > 2000L) {
                        phase = 6;
                        showNotice(new StringBuffer().append(AppProps.getString(168))
                                .append(AppProps.getString(26 + GameCanvas.startId - 1)).toString());
                        return;
                    }
                } else {
                    // Number keys 1..candidateCount choose the matching numbered marker drawn by
                    // drawCandidates.
                    if (screenState == 0) {
                        int choice = GameCanvas.nextKey();
                        // Without a key, a tap within one tile frame height of a candidate, on
                        // both axes, chooses it; with overlaps, the later candidate wins.
                        if (Device.touchEnabled && choice == -1) {
                            int originY = GameCanvas.centerY - tileCoords[0][1];
                            int radius = SpriteManager.images[tileSprite].frameHeight(0);
                            for (int i = 0; i < candidateCount; i++) {
                                int page = moveCandidates[i][0];
                                int index = moveCandidates[i][1] << 1;
                                if (Math.abs(GameCanvas.pointerX - (GameCanvas.centerX + tileCoords[page][index])) < radius
                                        && Math.abs(GameCanvas.pointerY - (originY + tileCoords[page][index + 1])) < radius) {
                                    choice = i + 1;
                                }
                            }
                        }
                        // Moving records the old tile so a lost game can step back, then launches
                        // the new tile's game.
                        if (choice >= 1 && choice <= candidateCount) {
                            choice--;
                            blinkCounter = 0;
                            prevPage = currentPage;
                            prevSlot = currentSlot;
                            currentPage = moveCandidates[choice][0];
                            currentSlot = moveCandidates[choice][1];
                            candidateCount = 0;
                            launchSelectedGame();
                        }
                    }
                    AppProps.requestRepaint();
                }
            } else if (screenState == 0) {
                shuffleTiles();
                writeSave();
                GameScreen.runState(1);
                return;
            }
        } else {
            // Phases 0 and 1 spin around the current ring. With 10 fractional bits, total is the
            // ring length in fixed point.
            int total = tileLevels[currentPage].length << 10;
            int oldSlot = spinPosition >> 10;
            // Wraps past the last slot back to slot 0.
            spinPosition += spinSpeed;
            if (spinPosition >= total) {
                spinPosition -= total;
            }
            // skip slots whose tile is already taken
            do {
                currentSlot = spinPosition >> 10;
                if (tileLevels[currentPage][currentSlot] >= 15) {
                    spinPosition += 1024;
                    if (spinPosition >= total) {
                        spinPosition -= total;
                    }
                }
            } while (tileLevels[currentPage][currentSlot] >= 15);
            // A tick sounds each time the selector reaches a new slot.
            if (currentSlot != oldSlot) {
                SoundPlayer.playEffect(8);
            }
            // Phase 0 spins at constant speed until confirmed by fire, the left key or a tap.
            if (phase == 0) {
                if (screenState == 0) {
                    boolean confirmed = isConfirmPressed();
                    if (Device.touchEnabled
                            && GameCanvas.tapInRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                        confirmed = true;
                    }
                    if (confirmed) {
                        phase = 1;
                        return;
                    }
                }
            } else {
                // Phase 1 loses 16 speed per frame. From 1024 that is 64 more frames, covering
                // 16*(1+…+64) = 33280 units, about 32.5 slots plus skipped ones, before the slot
                // where it stops is launched.
                spinSpeed -= 16;
                prevPage = currentPage;
                prevSlot = currentSlot;
                if (spinSpeed <= 0) {
                    launchSelectedGame();
                    SoundPlayer.playEffect(9);
                    return;
                }
            }
        }
    }

    /**
     * Picks the game for the current tile from difficulty and tile level, then enters phase 3 to
     * announce it.
     */
    private static void launchSelectedGame() {
        phaseStartTime = AppProps.currentTime();
        phase = 3;
        // Levels 0-2 within the difficulty's three entries, e.g. difficulty 2 and level 1 give
        // gameIds[7].
        int index = difficulty * 3 + tileLevels[currentPage][currentSlot];
        GameCanvas.startId = gameIds[index];
        GameCanvas.mode = 3;
    }

    /**
     * Prepares the board on entry or on return from a game. It loads the difficulty's sprites and
     * sets the ticker, starts a spin on first entry, and applies the game result (moving on,
     * stepping back, finishing or raising difficulty). It then shows a phase hint and saves.
     */
    public static void enterBoard(boolean firstEntry) {
        backgroundSprite = 24 + difficulty;
        tileSprite = 28 + difficulty;
        SpriteManager.markVisible(backgroundSprite);
        SpriteManager.markVisible(tileSprite);
        SpriteManager.markVisible(32);
        // Loads every marked sprite before continuing, one per call until none remain.
        while (SpriteManager.loadOneMarked()) {}
        int first = difficulty * 3;
        // The ticker names the three games of this difficulty, in gameIds order.
        setTicker(new StringBuffer().append(AppProps.getString(165)).append(AppProps.getString(26 + gameIds[first] - 1))
                .append(AppProps.getString(166)).append(AppProps.getString(26 + gameIds[first + 1] - 1))
                .append(AppProps.getString(167)).append(AppProps.getString(26 + gameIds[first + 2] - 1)).toString());
        // First entry starts a constant spin from slot 0; only the very first time does the longer
        // intro text also show.
        if (firstEntry) {
            phase = 0;
            spinPosition = 0;
            spinSpeed = 1024;
            candidateCount = 0;
            if ((saveFlags & 1) == 0) {
                saveFlags |= 1;
                writeSave();
                int hint = 161;
                if (Device.touchEnabled) {
                    hint = 163;
                }
                showNotice(new StringBuffer().append(AppProps.getString(169)).append(AppProps.getString(170)).append("\n\n")
                        .append(AppProps.getString(hint)).toString());
            } else {
                int hint = 161;
                if (Device.touchEnabled) {
                    hint = 163;
                }
                showNotice(AppProps.getString(hint));
            }
        }
        // A result of 2 on the centre tile completes the board: phase 5, a per-difficulty trophy,
        // and the next difficulty up to 3. Elsewhere it offers the next moves.
        if (SolitaireGame.resultKind == 2) {
            SolitaireGame.resultKind = 0;
            if (currentPage == 0) {
                phase = 5;
                switch (difficulty) {
                    case 0:
                        unlockFlag(8);
                        break;
                    case 1:
                        unlockFlag(9);
                        break;
                    case 2:
                        unlockFlag(14);
                        break;
                    case 3:
                        unlockFlag(15);
                        break;
                    default:
                        break;
                }
                // Difficulty stops at 3, and bestDifficulty follows the highest value reached.
                if (difficulty < 3) {
                    difficulty++;
                    if (difficulty > bestDifficulty) {
                        bestDifficulty = difficulty;
                    }
                }
            } else {
                refreshCandidates();
            }
        } else if (SolitaireGame.resultKind == 1) {
            SolitaireGame.resultKind = 0;
            if (currentPage == 0) {
                phase = 4;
            } else if (prevPage == tileLevels.length - 1 && currentPage == tileLevels.length - 1) {
                int open = 0;
                int lastOpen = -1;
                for (int i = 0; i < tileLevels[currentPage].length; i++) {
                    if (tileLevels[currentPage][i] < 15) {
                        open++;
                        lastOpen = i;
                    }
                }
                if (open == 1) {
                    currentSlot = lastOpen;
                    launchSelectedGame();
                } else if (open == 0) {
                    phase = 4;
                } else {
                    // The new spin starts at the tile just played.
                    phase = 0;
                    spinPosition = currentSlot << 10;
                    spinSpeed = 1024;
                }
            } else {
                // Losing further in returns to the previous tile and offers its moves again.
                currentPage = prevPage;
                currentSlot = prevSlot;
                refreshCandidates();
            }
        } else if (phase == 2) {
            collectCandidates();
        }
        // Re-entries show the hint for the current phase; touch devices get their own wording for
        // phases 0 and 2.
        if (!firstEntry) {
            int hint = -1;
            switch (phase) {
                case 0:
                    if (Device.touchEnabled) {
                        hint = 163;
                        break;
                    }
                    hint = 161;
                    break;
                case 2:
                    if (Device.touchEnabled) {
                        hint = 162;
                        break;
                    }
                    hint = 159;
                    break;
                case 4:
                    hint = 158;
                    break;
                case 5:
                    hint = 164;
                    break;
                default:
                    break;
            }
            if (hint > 0) {
                showNotice(AppProps.getString(hint));
            }
        }
        // Saves on every entry, including the updated board, phase and difficulty.
        writeSave();
    }

    /**
     * Rebuilds the moves from the current tile: phase 2 if any are open, otherwise the board ends
     * with phase 4.
     */
    private static void refreshCandidates() {
        collectCandidates();
        if (candidateCount > 0) {
            phase = 2;
            return;
        }
        phase = 4;
    }

    /**
     * Draws the board backdrop: the difficulty's background sprite centred, or failing that the
     * ring connections as lines. Then it draws the white header band and the header bar.
     */
    public static void drawBackground(Graphics graphics) {
        if (SpriteManager.isLoaded(backgroundSprite)) {
            // The full-screen colour fill runs when the midlet asks for full clears, or when the
            // sprite is shorter than the screen.
            if (BoxALMidlet.clearFullScreen) {
                graphics.setColor(themeColors[difficulty]);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (SpriteManager.images[backgroundSprite].height() < GameCanvas.screenHeight) {
                graphics.setColor(themeColors[difficulty]);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            SpriteManager.images[backgroundSprite].draw(graphics, GameCanvas.centerX, GameCanvas.centerY, 3);
        } else {
            graphics.setColor(themeColors[difficulty]);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Offset that puts the centre tile at the screen centre, as in drawTiles.
            int originY = GameCanvas.centerY - tileCoords[0][1];
            short lineWidth = SpriteManager.barTable[9];
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(themeColors[difficulty + 8]);
            // Each outer tile i joins inner tiles i and i+1, and those two inner tiles are joined
            // to each other.
            for (int i = 0; i < tileCoords[3].length; i += 2) {
                int outerX = tileCoords[3][i] + GameCanvas.centerX;
                int outerY = tileCoords[3][i + 1] + originY;
                int innerX = tileCoords[2][i] + GameCanvas.centerX;
                int innerY = tileCoords[2][i + 1] + originY;
                // & 0xf wraps the coordinate index within the 16 values of an 8-tile ring, so the
                // last tile connects back to the first.
                int nextX = tileCoords[2][i + 2 & 0xf] + GameCanvas.centerX;
                int nextY = tileCoords[2][i + 3 & 0xf] + originY;
                SpriteManager.drawLine(graphics, outerX, outerY, lineWidth, innerX, innerY, lineWidth);
                SpriteManager.drawLine(graphics, outerX, outerY, lineWidth, nextX, nextY, lineWidth);
                SpriteManager.drawLine(graphics, innerX, innerY, lineWidth, nextX, nextY, lineWidth);
            }
            // Page-1 tile t joins page-2 tiles 2t, 2t+1 and 2t+2 and the centre tile, matching its
            // moves in collectCandidates.
            for (int i = 0; i < tileCoords[1].length; i += 2) {
                // Coordinate index of page-2 tile 2t: tile t sits at i = 2t, so i << 1 = 4t.
                int ring = i << 1;
                int x = tileCoords[1][i] + GameCanvas.centerX;
                int y = tileCoords[1][i + 1] + originY;
                SpriteManager.drawLine(graphics, x, y, lineWidth, tileCoords[2][ring] + GameCanvas.centerX,
                        tileCoords[2][ring + 1] + originY, lineWidth);
                SpriteManager.drawLine(graphics, x, y, lineWidth, tileCoords[2][ring + 2 & 0xf] + GameCanvas.centerX,
                        tileCoords[2][ring + 3 & 0xf] + originY, lineWidth);
                SpriteManager.drawLine(graphics, x, y, lineWidth, tileCoords[2][ring + 4 & 0xf] + GameCanvas.centerX,
                        tileCoords[2][ring + 5 & 0xf] + originY, lineWidth);
                SpriteManager.drawLine(graphics, x, y, lineWidth, tileCoords[0][0] + GameCanvas.centerX,
                        tileCoords[0][1] + originY, lineWidth);
            }
        }
        // The white band covers the header text row so the scrolling ticker has a clean
        // background.
        graphics.setColor(-1);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, SpriteManager.barTable[8] + rowHeight);
        drawHeader(graphics);
    }

    /**
     * Draws every tile with a frame for its level or taken state, highlights the current tile
     * (blinking while choosing or announcing), and then draws the numbered candidate markers.
     */
    public static void drawTiles(Graphics graphics) {
        int originY = GameCanvas.centerY - tileCoords[0][1];
        for (int page = 0; page < tileCoords.length; page++) {
            for (int i = 0; i < tileCoords[page].length; i += 2) {
                byte level;
                byte frame;
                // Levels 0-2 use frames 0-2 directly; taken markers 15 and 16 use frames 3 and 4.
                if ((level = tileLevels[page][i >> 1]) == 15) {
                    frame = 3;
                } else if (level == 16) {
                    frame = 4;
                } else {
                    frame = level;
                }
                SpriteManager.images[tileSprite].drawFrame(graphics, GameCanvas.centerX + tileCoords[page][i],
                        tileCoords[page][i + 1] + originY, frame, 0);
                // Blinks in phases 2 and 3 by showing only when bit 2 of blinkCounter is set, i.e.
                // 4 frames on and 4 off.
                if (page == currentPage && i >> 1 == currentSlot && (phase != 3 && phase != 2 || (blinkCounter & 4) != 0)) {
                    SpriteManager.images[32].drawFrame(graphics, GameCanvas.centerX + tileCoords[page][i],
                            tileCoords[page][i + 1] + originY, 6, 0);
                }
            }
        }
        drawCandidates(graphics);
    }

    /**
     * Lists the open tiles reachable from the current tile into moveCandidates. The neighbours per
     * ring match the lines drawBackground joins, and the centre page has none.
     */
    private static void collectCandidates() {
        candidateCount = 0;
        switch (currentPage) {
            // From page 1, slot s reaches the centre and page-2 slots 2s, 2s+1 and 2s+2; the last
            // one wraps to 0 for s = 3.
            case 1:
                {
                    int outer = currentSlot << 1;
                    addCandidate(0, 0);
                    addCandidate(2, outer);
                    addCandidate(2, outer + 1);
                    addCandidate(2, outer + 2);
                    return;
                }
            case 2:
                // Even page-2 slots touch two page-1 tiles (s/2 - 1 and s/2), odd ones only s/2.
                // The tile also reaches its page-2 neighbours and outer tiles s-1 and s, giving up
                // to six moves.
                if ((currentSlot & 1) == 0) {
                    addCandidate(1, (currentSlot >> 1) - 1);
                }
                addCandidate(1, currentSlot >> 1);
                addCandidate(2, currentSlot - 1);
                addCandidate(2, currentSlot + 1);
                addCandidate(3, currentSlot - 1);
                addCandidate(3, currentSlot);
                return;
            // Outer slot s reaches page-2 slots s and s+1.
            case 3:
                addCandidate(2, currentSlot);
                addCandidate(2, currentSlot + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Marks the current tile with a level, e.g. the taken values 15 or 16 that block later moves
     * onto it.
     */
    static void setTileLevel(byte level) {
        tileLevels[currentPage][currentSlot] = level;
    }

    /**
     * Wraps an out-of-range slot around its ring and records the move only if that tile is not
     * taken. Example: slot -1 on page 1 becomes 3.
     */
    private static void addCandidate(int page, int slot) {
        if (slot >= tileLevels[page].length) {
            slot = 0;
        } else if (slot < 0) {
            slot = tileLevels[page].length - 1;
        }
        if (tileLevels[page][slot] < 15) {
            moveCandidates[candidateCount][0] = page;
            moveCandidates[candidateCount][1] = slot;
            candidateCount++;
        }
    }

    /**
     * Draws frame i of sprite 32 on candidate i, the number the player presses to choose it.
     */
    private static void drawCandidates(Graphics graphics) {
        int originY = GameCanvas.centerY - tileCoords[0][1];
        for (int i = 0; i < candidateCount; i++) {
            int page = moveCandidates[i][0];
            int index = moveCandidates[i][1] << 1;
            int x = GameCanvas.centerX + tileCoords[page][index];
            int y = originY + tileCoords[page][index + 1];
            SpriteManager.images[32].drawFrame(graphics, x, y, i, 0);
        }
    }

    /**
     * Shows a board notice with command 4 on the left and icon 0.
     */
    private static void showNotice(String text) {
        showMessage(text, 4, -1, 0);
        AppProps.requestRepaint();
    }

    /**
     * Encodes the ticker text; the repeat distance is its width plus a quarter screen, and it
     * starts just off the right edge.
     */
    private static void setTicker(String text) {
        tickerBytes = SpriteManager.actors[0].encode(text);
        tickerWidth = SpriteManager.actors[0].width(tickerBytes) + (GameCanvas.screenWidth >> 2);
        tickerX = GameCanvas.screenWidth;
    }

    /**
     * Draws the ticker text repeatedly from tickerX across the header row so the loop has no gap.
     */
    public static void drawTicker(Graphics graphics) {
        if (tickerBytes != null) {
            for (int x = tickerX; x < GameCanvas.screenWidth; x += tickerWidth) {
                drawImage(graphics, tickerBytes, x, SpriteManager.barTable[8], 0, 0);
            }
        }
    }

    /**
     * Shows string textId with the given soft-key commands and icon.
     */
    public static void showMessageById(int textId, int left, int right, int icon) {
        showMessage(AppProps.getString(textId), left, right, icon);
    }

    /**
     * Wraps the text to the panel minus its frame and opens the panel at the top of the text. Text
     * longer than visibleRows lines replaces the caller's commands with 4 and none.
     */
    private static void showMessage(String text, int left, int right, int icon) {
        // The sound plays only when no message was already showing.
        if (screenState == 0) {
            SoundPlayer.playEffect(5);
        }
        loadText(text, panelWidth - SpriteManager.images[11].frameWidth(1), 0);
        screenState = 1;
        firstLine = 0;
        scrollPosition = 0;
        scrollTarget = 0;
        pagedMessage = false;
        messageIcon = icon;
        if (lineCount > visibleRows) {
            leftCommand = 4;
            rightCommand = -1;
        } else {
            leftCommand = left;
            rightCommand = right;
        }
        AppProps.requestRepaint();
    }

    /**
     * Closes an open message on fire, the left key or a tap, but only after its slide-in has
     * finished.
     */
    private static void checkFinish() {
        if (scrollAnimation == 0) {
            boolean confirmed = isConfirmPressed();
            if (Device.touchEnabled && GameCanvas.tapInRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                confirmed = true;
            }
            if (confirmed) {
                screenState = 2;
            }
        }
    }

    /**
     * Draws the message panel from 9-part tiles of sprite 11, sized to the visible lines plus one
     * row and placed around two thirds of the screen height. It also draws scroll arrows, the icon
     * and the clipped, scrolled text, all shifted left by the slide offset.
     */
    public static void drawMessage(Graphics graphics) {
        int startX = 0;
        int tile = SpriteManager.images[11].frameWidth(0);
        // A partial last column is handled by starting left of 0, so the panel's right edge lands
        // exactly at panelWidth.
        int columns = panelWidth / tile;
        int shownLines = lineCount <= visibleRows ? lineCount : visibleRows;
        // One extra row of height leaves room for the icon at the top.
        int textHeight = rowHeight * (shownLines + 1);
        int rows = textHeight / tile;
        if (textHeight % tile != 0) {
            rows++;
        }
        // Example: panelWidth 158 with 8-pixel tiles gives 19 columns plus one, starting at x =
        // -2.
        if (panelWidth % tile != 0) {
            startX = -(tile - panelWidth % tile);
            columns++;
        }
        int top;
        // Centres the text block on two thirds of the height, but never lets it overlap the bottom
        // bar.
        if ((top = GameCanvas.screenHeight * 2 / 3 - (textHeight >> 1)) + textHeight > GameCanvas.screenHeight - bottomBarHeight) {
            top = GameCanvas.screenHeight - bottomBarHeight - textHeight;
        }
        int slide = scrollAnimation >> 10;
        int x = startX - slide;
        for (; columns > 0; columns--) {
            // The last column uses the right-edge frames, which are one higher than the left and
            // middle ones.
            int edge = columns == 1 ? 1 : 0;
            int y = top;
            SpriteManager.images[11].drawFrame(graphics, x, top, 0 + edge, 0);
            for (int i = 0; i < rows - 2; i++) {
                y += tile;
                SpriteManager.images[11].drawFrame(graphics, x, y, 2 + edge, 0);
            }
            SpriteManager.images[11].drawFrame(graphics, x, y + tile, 4 + edge, 0);
            x += tile;
        }
        int maxScroll;
        // Up and down arrows appear only when there is text above or below the visible window.
        if ((maxScroll = (lineCount - visibleRows) * rowHeight) > 0) {
            if (scrollPosition > 0) {
                SpriteManager.images[14].drawFrame(graphics, panelWidth - (tile >> 1) - slide, top + textHeight - tile - 1, 0, 0);
            }
            if (scrollPosition < maxScroll - 1) {
                SpriteManager.images[14].drawFrame(graphics, panelWidth - (tile >> 1) - slide, top + textHeight - tile + 1, 2, 0);
            }
        }
        SpriteManager.images[12].drawFrame(graphics, (panelWidth >> 1) - slide, top, messageIcon, 0);
        // Text is centred vertically in the tiled area and drawn with the scroll offset, clipped
        // to visibleRows rows.
        int textY = top + (tile * rows - shownLines * rowHeight >> 1);
        SpriteManager.actors[0].drawParagraph(graphics, currentText,
                (panelWidth - (SpriteManager.images[11].frameWidth(1) - 6) >> 1) - slide, textY, textColorIndex,
                visibleRows * rowHeight, scrollPosition, 1);
        resetClip(graphics);
    }

    /**
     * Marks a request as pending and shows a waiting message with no commands; processServerReply
     * makes the request once the panel has slid in.
     */
    private static void sendRequest(short command) {
        waitingForServer = true;
        serverCommand = command;
        showMessageById(command == 514 ? 150 : 147, -1, -1, 1);
    }

    /**
     * Runs the pending server command once the message panel has stopped sliding. Some commands
     * chain into the next one; each finishes by setting serverCommand to -1, after which the
     * caller checks the acknowledgement.
     */
    private static void processServerReply() {
        // Nothing is sent while the panel is still sliding in.
        if (scrollAnimation == 0 && serverCommand != -1) {
            switch (serverCommand) {
                // Posts the typed text; on success it chains to the message-list command and
                // clears the input.
                case 513:
                    serverResponse = ServerClient.requestWithArgs(serverCommand, charsToStringUntilNull(inputBuffer));
                    if (checkServerAck()) {
                        serverCommand = 514;
                        resetInput(inputBuffer);
                        return;
                    }
                    serverCommand = -1;
                    return;
                // Asks for 10 messages and rebuilds the message list from the reply.
                case 514:
                    serverResponse = ServerClient.requestWithArgs(serverCommand, new Integer(10).toString());
                    fillMessageList();
                    serverCommand = -1;
                    return;
                // Submits the month total with submittedMonth, joined by the literal "%09", then
                // chains to command 781 on the next call.
                case 773:
                    serverResponse = ServerClient.requestWithArgs(serverCommand,
                            new StringBuffer().append(String.valueOf(totalScore)).append("%09")
                                    .append(String.valueOf(submittedMonth)).toString());
                    serverCommand = 781;
                    return;
                // Loads up to three rows around the player's own rank into slots 5-7. It then
                // loads the top five into slots 0-4 and hides the own section when the own row is
                // already in the top list.
                case 781:
                    serverResponse = ServerClient.requestWithArgs((short) 781,
                            new StringBuffer().append("1%091%09").append(String.valueOf(submittedMonth)).toString());
                    scoreCount = 0;
                    if (checkServerAck() && serverResponse.length > 1) {
                        // The ranking request runs only after an acknowledged reply with a payload
                        // line.
                        ownRowCount = parseScoreRows(5, 8);
                        serverResponse = ServerClient.requestWithArgs((short) 778,
                                new StringBuffer().append(String.valueOf(5)).append("%09")
                                        .append(String.valueOf(submittedMonth)).toString());
                        if (checkServerAck()) {
                            scoreCount = parseScoreRows(0, 5);
                        }
                        if (ownRank <= scoreCount) {
                            ownRowCount = 0;
                        }
                    }
                    serverCommand = -1;
                    return;
                default:
                    // Any other command is sent without arguments.
                    serverResponse = ServerClient.request(serverCommand);
                    serverCommand = -1;
                    break;
            }
        }
    }

    /**
     * Rebuilds the community list from an acknowledged reply. Payload rows are taken from last to
     * first, shown as "field1: field3" wrapped to the box width, and unused slots are cleared.
     */
    private static void fillMessageList() {
        if (checkServerAck()) {
            int row = serverResponse.length - 1;
            int line = 0;
            // Row 0 is the status line, so the loop stops before it.
            for (; row > 0; row--) {
                String[] fields;
                // Rows with fewer than four tab-separated fields are skipped.
                if ((fields = ServerClient.splitTabs(serverResponse[row])).length > 3) {
                    messageLines[line] = wrapText(new StringBuffer().append(fields[1].toLowerCase()).append(": ")
                            .append(fields[3].toLowerCase()).toString(), textWidth, 2);
                    messageLineCounts[line] = wrapLineCount;
                    line++;
                }
            }
            for (; line < messageLines.length; line++) {
                messageLines[line] = null;
            }
        }
    }

    /**
     * Starts name entry on the name row with an empty multi-tap state; the year defaults to this
     * year only the first time.
     */
    public static void startNameEntry() {
        cursorSlot = 0;
        resetInput(nameBuffer);
        if (pickedYear == -1) {
            pickedYear = currentYear;
        }
    }

    /**
     * Opens the registration calendar on January of pickedYear by stepping back one month at a
     * time from today. Example: from March 2011 to 1990 this takes 254 steps. The cursor sits on
     * day 1.
     */
    public static void resetCalendarView() {
        computeToday();
        todayDate = 0;
        viewMonth = currentMonth;
        viewYear = currentYear;
        viewFirstWeekday = dayOfWeek;
        // Stops at January of pickedYear, which is assumed not to be later than the current year.
        while (viewYear > pickedYear || viewMonth != 0) {
            previousMonth();
        }
        int cell = todayDate + viewFirstWeekday;
        todayColumn = cell % 7;
        todayRow = cell / 7;
        computeSlots();
    }

    /**
     * Name and year entry. On touch, tapping a field edits it in inputBuffer with the keyboard;
     * left confirms the edit or continues to state 45, and right deletes or goes back. Without
     * touch, multi-tap edits the name, and the arrow keys change the year between 1900 and the
     * current year.
     */
    public static void handleNameInput() {
        if (Device.touchEnabled) {
            // With no field being edited, a tap on either panel starts editing a copy of its
            // value.
            if (inputMode == 0) {
                int fieldHeight = textHeight(1);
                if (GameCanvas.tapInRegion(0, nameFieldY, GameCanvas.screenWidth, nameFieldY + fieldHeight)) {
                    setInputMode(1);
                    inputLength = 0;
                    // inputLength ends just past the last non-terminator character of the name.
                    for (int i = 0; i < 8; i++) {
                        inputBuffer[i] = nameBuffer[i];
                        if (inputBuffer[i] != '\0') {
                            inputLength = i + 1;
                        }
                    }
                    inputBuffer[8] = '\0';
                    GameScreen.setMessage(143);
                    GameScreen.commandKeyA = 4;
                    GameScreen.commandKeyB = -1;
                }
                if (GameCanvas.tapInRegion(0, yearFieldY, GameCanvas.screenWidth, yearFieldY + fieldHeight)) {
                    setInputMode(2);
                    inputLength = 4;
                    // The year is split into four digit characters, each digit plus 48; 1985
                    // becomes '1','9','8','5'.
                    inputBuffer[0] = (char) (pickedYear / 1000 + 48);
                    inputBuffer[1] = (char) (pickedYear / 100 % 10 + 48);
                    inputBuffer[2] = (char) (pickedYear / 10 % 10 + 48);
                    inputBuffer[3] = (char) (pickedYear % 10 + 48);
                    inputBuffer[4] = '\0';
                    GameScreen.setMessage(144);
                    GameScreen.commandKeyA = 4;
                    GameScreen.commandKeyB = -1;
                }
            } else {
                // While editing, a keyboard tap adds a character. For the year, the left command
                // appears only for four digits between 1900 and 2009.
                pickKeyboardChar();
                if (inputMode == 2) {
                    int year = parseYearInput();
                    if (inputLength == 4 && year >= 1900 && year <= 2009) {
                        GameScreen.commandKeyA = 4;
                    } else {
                        GameScreen.commandKeyA = -1;
                    }
                }
                if (inputLength > 0) {
                    GameScreen.commandKeyB = 185;
                } else {
                    GameScreen.commandKeyB = -1;
                }
            }
            // Right leaves the screen when no field is being edited (state 1 after state 43,
            // otherwise 7), and deletes a character while editing.
            if (GameCanvas.consumeRightPress()) {
                if (inputMode == 0) {
                    if (lastScreenMenu == 43) {
                        GameScreen.runState(1);
                    } else {
                        GameScreen.runState(7);
                    }
                } else if (inputLength > 0) {
                    inputLength--;
                    inputBuffer[inputLength] = '\0';
                }
            }
            // Left commits the edit. An empty name hides the left command, and an invalid year
            // keeps the year field open.
            if (GameCanvas.consumeLeftPress()) {
                if (inputMode != 0) {
                    boolean invalid = false;
                    int leftKey = 4;
                    switch (inputMode) {
                        case 1:
                            for (int i = 0; i < 8; i++) {
                                nameBuffer[i] = inputBuffer[i];
                            }
                            if (nameBuffer[0] == '\0') {
                                leftKey = -1;
                            }
                            break;
                        case 2:
                            {
                                if (inputLength != 4) {
                                    invalid = true;
                                    break;
                                }
                                int year;
                                if ((year = parseYearInput()) >= 1900 && year <= 2009) {
                                    pickedYear = year;
                                    break;
                                }
                                invalid = true;
                                break;
                            }
                        default:
                            break;
                    }
                    if (!invalid) {
                        inputMode = 0;
                        GameScreen.setMessage(145);
                        GameScreen.commandKeyA = leftKey;
                        GameScreen.commandKeyB = 3;
                        return;
                    }
                } else if (nameBuffer[0] != ' ' && nameBuffer[0] != '\0') {
                    SoundPlayer.playEffect(2);
                    GameScreen.runState(45);
                    return;
                }
            }
        } else {
            if (nameBuffer[0] != '\0' && nameBuffer[0] != ' ') {
                GameScreen.commandKeyA = 4;
            } else {
                GameScreen.commandKeyA = -1;
            }
            if (GameCanvas.consumeRightPress()) {
                if (lastScreenMenu == 43) {
                    GameScreen.runState(1);
                } else {
                    GameScreen.runState(7);
                }
            } else if (GameCanvas.consumeLeftPress()) {
                if (nameBuffer[0] != ' ' && nameBuffer[0] != '\0') {
                    SoundPlayer.playEffect(2);
                    GameScreen.runState(45);
                }
            } else if (cursorSlot == 0) {
                if (!checkNameKey(nameBuffer, false)) {
                    if (nameBuffer[0] == '\0') {
                        GameScreen.commandKeyA = 186;
                    } else {
                        GameScreen.commandKeyA = 4;
                    }
                    if ((GameCanvas.keysPressed & 8) != 0) {
                        cursorSlot++;
                        lastKeyIndex = -1;
                    } else if ((GameCanvas.keysPressed & 1) != 0 && inputLength > 0) {
                        inputLength--;
                        lastKeyIndex = -1;
                    } else if ((GameCanvas.keysPressed & 2) != 0 && inputLength < 7) {
                        inputLength++;
                        lastKeyIndex = -1;
                    } else if (AppProps.wasPressed(0)) {
                        nameBuffer[inputLength] = ' ';
                        lastKeyIndex = -1;
                    }
                }
                if (nameBuffer[0] == '\0') {
                    GameScreen.commandKeyA = 186;
                } else {
                    GameScreen.commandKeyA = 4;
                }
            } else if (AppProps.isPressed(Canvas.UP)) {
                cursorSlot--;
            } else if (AppProps.isPressed(Canvas.LEFT) && pickedYear > 1900) {
                leftHoldTimer = 5;
                pickedYear--;
            } else if (AppProps.isPressed(Canvas.RIGHT) && pickedYear < currentYear) {
                rightHoldTimer = 5;
                pickedYear++;
            }
            // A name starting with a blank or terminator always shows command 186 on the left.
            if (nameBuffer[0] == '\0' || nameBuffer[0] == ' ') {
                GameScreen.commandKeyA = 186;
            }
        }
    }

    /**
     * Birth-date calendar for registration. Confirming a day sends the registration request; once
     * acknowledged it stores the new player key, sends the date and then the name, requests
     * scores, and returns to lastScreenMenu. Navigation stays within January to December of
     * pickedYear.
     */
    public static void handleCalendarInput() {
        if (waitingForServer) {
            processServerReply();
            // The registration reply carries the new player key in its payload line.
            if (serverCommand == -1 && checkServerAck()) {
                ServerClient.playerKey = serverResponse[1];
                GameCanvas.writeSaveHeader();
                // Day and month are raised by one for display and put back right after. Example:
                // index 4 in month 8 with year 1985 becomes "05/09/1985".
                todayDate++;
                viewMonth++;
                String dayPrefix;
                if (todayDate < 10) {
                    dayPrefix = "0";
                } else {
                    dayPrefix = "";
                }
                String day = new StringBuffer().append(dayPrefix).append(new Integer(todayDate).toString()).toString();
                String date = new StringBuffer().append(day).append("/").toString();
                if (viewMonth < 10) {
                    date = new StringBuffer().append(date).append("0").toString();
                }
                String dayMonth = new StringBuffer().append(date).append(new Integer(viewMonth).toString()).toString();
                todayDate--;
                viewMonth--;
                String dayMonthSep = new StringBuffer().append(dayMonth).append("/").toString();
                // Each step runs only if the previous reply was acknowledged; a failure shows the
                // error and stops the chain.
                serverResponse = ServerClient.requestWithArgs((short) 260,
                        new StringBuffer().append(dayMonthSep).append(new Integer(pickedYear).toString()).toString());
                if (checkServerAck()) {
                    // Sends all 8 name characters, including padding.
                    serverResponse = ServerClient.requestWithArgs((short) 258, charsToString(nameBuffer));
                    if (checkServerAck()) {
                        requestScores();
                        if (checkServerAck()) {
                            GameScreen.runState(lastScreenMenu);
                            // If registration began from score submission, that submission is
                            // queued straight away.
                            if (lastScreenMenu == 31) {
                                sendRequest((short) 773);
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            if (screenState == 1) {
                checkFinish();
                return;
            }
            // Right backs out to state 44.
            if (GameCanvas.consumeRightPress()) {
                GameScreen.runState(44);
                return;
            }
            // Confirm registers the highlighted day only when it is a real day of the month.
            if (isConfirmPressed()) {
                if (todayDate >= 0 && todayDate < daysInMonth()) {
                    sendRequest((short) 257);
                    return;
                }
            } else {
                // Month changes stop at January and December; columns do not wrap.
                if (AppProps.isPressed(Canvas.UP)) {
                    if (todayRow == 0) {
                        if (viewMonth > 0) {
                            previousMonth();
                        }
                    } else {
                        todayRow--;
                    }
                } else if (AppProps.isPressed(Canvas.DOWN)) {
                    if (todayRow == lastRowIndex) {
                        if (viewMonth < 11) {
                            nextMonth();
                        }
                    } else {
                        todayRow++;
                    }
                } else if (AppProps.isPressed(Canvas.LEFT) && todayColumn > 0) {
                    todayColumn--;
                } else if (AppProps.isPressed(Canvas.RIGHT) && todayColumn < 6) {
                    todayColumn++;
                }
                todayDate = todayRow * 7 + todayColumn - viewFirstWeekday;
                // Uses the geometry recorded by the last drawCalendar call; taps on the lower edge
                // are clamped into the grid.
                if (Device.touchEnabled) {
                    if (GameCanvas.tapInRegion(gridLeft, gridTop, gridLeft + cellWidth, gridTop + gridHeight)) {
                        int offsetX = AppProps.touchX - gridLeft;
                        int row = (AppProps.touchY - gridTop) / (cellSize + 1);
                        int column = offsetX / (cellSize + 1);
                        if (row > lastRowIndex) {
                            row = lastRowIndex;
                        }
                        if (column >= 7) {
                            column = 6;
                        }
                        // Tapping the highlighted day again confirms it; tapping another day moves
                        // the cursor there.
                        if (row == todayRow && column == todayColumn) {
                            if (todayDate >= 0 && todayDate < daysInMonth()) {
                                sendRequest((short) 257);
                            }
                        } else {
                            todayColumn = column;
                            todayRow = row;
                        }
                    }
                    // A tap above the grid goes back a month, or wraps from January to December.
                    if (GameCanvas.tapInRegion(gridLeft, 0, gridLeft + cellWidth, gridTop)) {
                        if (viewMonth > 0) {
                            previousMonth();
                        } else {
                            // Eleven forward steps reach December of the same year.
                            for (int i = 0; i < 11; i++) {
                                nextMonth();
                            }
                            todayRow = lastRowIndex;
                        }
                    }
                    // A tap below the grid goes forward a month, or wraps from December back to
                    // January with eleven steps.
                    if (GameCanvas.tapInRegion(gridLeft, gridTop + gridHeight, gridLeft + cellWidth,
                            GameCanvas.screenHeight - SpriteManager.barTable[5])) {
                        if (viewMonth < 11) {
                            nextMonth();
                            return;
                        }
                        for (int i = 0; i < 11; i++) {
                            previousMonth();
                        }
                        todayRow = 0;
                    }
                }
            }
        }
    }

    /**
     * Community message screen. It polls pending requests, fetches the list when asked, edits a
     * message with multi-tap or the touch keyboard, posts it (or refreshes) with left, and uses
     * right to delete, leave the keyboard or exit.
     */
    public static void handleCommunityInput() {
        if (waitingForServer) {
            processServerReply();
            if (serverCommand == -1 && checkServerAck()) {
                screenState = 2;
                waitingForServer = false;
                return;
            }
        } else {
            // A queued list request goes out before any input is read.
            if (pendingRequest) {
                sendRequest((short) 514);
                pendingRequest = false;
                return;
            }
            // Right deletes the last character first; an empty buffer leaves keyboard mode, and
            // only then the screen.
            if (GameCanvas.consumeRightPress()) {
                if (inputLength > 0) {
                    inputLength--;
                    inputBuffer[inputLength] = '\0';
                    return;
                }
                if (inputMode != 0) {
                    setInputMode(0);
                    return;
                }
                GameScreen.runState(1);
                return;
            }
            // Left posts the text when there is any, otherwise it just refreshes the list.
            if (GameCanvas.consumeLeftPress()) {
                if (inputBuffer[0] != '\0') {
                    sendRequest((short) 513);
                } else {
                    sendRequest((short) 514);
                }
                inputMode = 0;
                SoundPlayer.playEffect(13);
                return;
            }
            // Spaces are allowed in messages, unlike names.
            checkNameKey(inputBuffer, true);
            if (Device.touchEnabled) {
                // A tap on the input field opens the touch keyboard; later taps type characters.
                if (inputMode == 0) {
                    int fieldHeight = textHeight(1);
                    if (GameCanvas.tapInRegion(0, inputFieldY, GameCanvas.screenWidth, inputFieldY + fieldHeight)) {
                        setInputMode(3);
                    }
                } else {
                    pickKeyboardChar();
                }
            }
            // The soft-key labels depend on whether any text has been typed.
            if (inputLength > 0) {
                GameScreen.commandKeyA = 148;
                GameScreen.commandKeyB = 185;
                return;
            }
            GameScreen.commandKeyA = 149;
            GameScreen.commandKeyB = 3;
        }
    }

    /**
     * Draws the message list as speech boxes stacked upward from just above the input field. Boxes
     * alternate left and right, and drawing stops once the space under the header is used up.
     */
    public static void drawCommunityMessages(Graphics graphics) {
        int fieldHeight = textHeight(1);
        int fieldTop = GameCanvas.screenHeight - bottomBarHeight - fieldHeight - SpriteManager.images[35].frameHeight(9);
        short barHeight = SpriteManager.barTable[9];
        // The list starts above a separator bar placed one bar height above the input field.
        int y = fieldTop - (barHeight << 1);
        graphics.setColor(-1506722);
        graphics.fillRect(0, y, GameCanvas.screenWidth, barHeight);
        int listTop = SpriteManager.barTable[8] + rowHeight + barHeight;
        // The clip keeps boxes that rise too high out of the header.
        graphics.setClip(0, listTop, GameCanvas.screenWidth, y - listTop);
        for (int i = 0; i < 10 && y > listTop; i++) {
            if (messageLines[i] != null) {
                int tail = 1;
                int x;
                // Even entries sit on the left with a left tail, odd ones on the right with a
                // right tail.
                if ((i & 1) == 0) {
                    x = boxX;
                } else {
                    x = GameCanvas.screenWidth - boxX - boxWidth;
                    tail = 2;
                }
                int height = textHeight(messageLineCounts[i]);
                // Each box moves y up by its height plus half the list gap, so later entries
                // appear higher.
                y -= height + (listGap >> 1);
                drawPanel(graphics, x, y, boxWidth, messageLineCounts[i], tail, false);
                int textY = (height - messageLineCounts[i] * rowHeight >> 1) + y + 1;
                int textX = x + boxPadding;
                // fillMessageList always inserts ": ", so the colon is found. The whole line is
                // drawn in font 2, then the name before it is redrawn over it in font 0.
                int colon = messageLines[i].indexOf(58);
                drawText(graphics, messageLines[i], textX, textY, 0, 2);
                drawText(graphics, messageLines[i].substring(0, colon), textX, textY, 0, 0);
            }
        }
        resetClip(graphics);
    }

    /**
     * Draws the touch input box with inputBuffer's text. The text shifts left when too long, an
     * underline marks a pending multi-tap character, and a blinking bar marks the cursor
     * otherwise.
     */
    public static void drawNameEntry(Graphics graphics, int x, int y, int tail) {
        int fieldHeight = textHeight(1);
        drawPanel(graphics, x, y, boxWidth, 1, tail, true);
        int textX = x + boxPadding;
        String text = charsToStringUntilNull(inputBuffer);
        int width;
        // keep the end of long input visible
        if ((width = SpriteManager.actors[2].stringWidth(text) + 1) > textWidth - 3) {
            // Example: with textWidth 144, a 160-pixel string moves 19 pixels left so its end
            // stays visible.
            textX -= width - (textWidth - 3);
        }
        graphics.setColor(-1506722);
        // The underline sits under the character still being cycled; otherwise a bar blinks, shown
        // while bit 3 of the frame count is set.
        if (lastKeyIndex != -1) {
            int charWidth = SpriteManager.actors[2].stringWidth(new StringBuffer().append("").append(inputBuffer[inputLength]).toString());
            graphics.fillRect(textX + width - 2 - charWidth, y + boxPadding + rowHeight - 2, charWidth + 2, 2);
        } else if ((GameCanvas.frameCount & 8) != 0) {
            graphics.fillRect(textX + width, y + boxPadding, 3, rowHeight);
        }
        if (inputBuffer[0] != '\0') {
            // The clip confines the shifted text to the box's inner width.
            graphics.setClip(boxX + boxPadding, 0, textWidth, GameCanvas.screenHeight);
            drawText(graphics, text, textX, y + (fieldHeight - rowHeight >> 1), 0, 2);
            resetClip(graphics);
        }
    }

    /**
     * Draws a box from a 3×3 tile set (frames 0-8) with a whole number of middle tiles. An
     * optional tail goes below-left (1) or below-right (2); input boxes use frame 10 for the first
     * right-edge tile.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int lines, int tail, boolean input) {
        SpriteImage panel = SpriteManager.images[input ? 36 : 35];
        int innerWidth = width - (boxPadding << 1);
        int topHeight = panel.frameHeight(0);
        int middleHeight = panel.frameHeight(3);
        int middleWidth = panel.frameWidth(1);
        int columns = innerWidth / middleWidth;
        // Middle rows fill the height textHeight gives for the line count, minus the padding that
        // the corner tiles cover.
        int rows = (textHeight(lines) - (boxPadding << 1)) / middleHeight;
        panel.drawFrame(graphics, x, y, 0, 0);
        int leftY = y + topHeight;
        for (int i = 0; i < rows; i++) {
            panel.drawFrame(graphics, x, leftY, 3, 0);
            leftY += middleHeight;
        }
        panel.drawFrame(graphics, x, leftY, 6, 0);
        int columnX = x + boxPadding;
        for (; columns > 0; columns--) {
            panel.drawFrame(graphics, columnX, y, 1, 0);
            int cellY = y + topHeight;
            for (int i = 0; i < rows; i++) {
                panel.drawFrame(graphics, columnX, cellY, 4, 0);
                cellY += middleHeight;
            }
            panel.drawFrame(graphics, columnX, cellY, 7, 0);
            columnX += middleWidth;
        }
        panel.drawFrame(graphics, columnX, y, 2, 0);
        int rightY = y + topHeight;
        for (int i = 0; i < rows; i++) {
            panel.drawFrame(graphics, columnX, rightY, input && i == 0 ? 10 : 5, 0);
            rightY += middleHeight;
        }
        panel.drawFrame(graphics, columnX, rightY, 8, 0);
        // The tail hangs below the bottom edge, raised by barTable[11].
        int tailY = rightY + (topHeight - SpriteManager.barTable[11]);
        if (tail == 1) {
            panel.drawFrame(graphics, x + boxPadding, tailY, 9, 0);
            return;
        }
        if (tail == 2) {
            panel.drawFrame(graphics, columnX + boxPadding, tailY, 10, 8);
        }
    }

    /**
     * Height of a speech box for a number of text lines, rounded up to whole middle tiles plus
     * padding. Example: rowHeight 12, listGap 8, tile 4, padding 6 give one line (12-8)/4 = 1 row,
     * so 4 + 12 = 16.
     */
    public static int textHeight(int lines) {
        int tile = SpriteManager.images[35].frameHeight(3);
        int inner = lines * rowHeight - listGap;
        int rows = inner / tile;
        if (inner % tile != 0) {
            rows++;
        }
        return rows * tile + (boxPadding << 1);
    }

    /**
     * Copies every character, including terminators and padding.
     */
    private static String charsToString(char[] chars) {
        String text = "";
        for (int i = 0; i < chars.length; i++) {
            text = new StringBuffer().append(text).append(chars[i]).toString();
        }
        return text;
    }

    /**
     * One frame of text entry into buffer, returning true when a character was typed. A full
     * keyboard types directly; otherwise numeric keys use multi-tap with an 800 ms commit pause,
     * plus keys for delete, '0' and space. The cursor never moves past the last slot, so that slot
     * is overwritten.
     */
    private static boolean checkNameKey(char[] buffer, boolean allowSpace) {
        long elapsed = AppProps.currentTime() - inputStartTime;
        keyPressCount++;
        int last = buffer.length - 1;
        // On devices with a keyboard, the last key code is read and cleared on each call.
        if (BoxALMidlet.hasKeyboard) {
            if (inputLength > last) {
                return false;
            }
            int key = AppProps.lastKey();
            AppProps.clearKey(0);
            if (key == 8 && inputLength >= 0) {
                // On the final slot the cursor stays put while that slot holds a character, so the
                // first backspace clears it in place and the next one moves back.
                if (inputLength > 0 && (inputLength != last || buffer[inputLength] == '\0')) {
                    inputLength--;
                }
                buffer[inputLength] = '\0';
                return false;
            }
            if (key == 32 && allowSpace) {
                buffer[inputLength] = ' ';
                if (inputLength < last) {
                    inputLength++;
                }
                return true;
            }
            // Only lowercase letters, digits, '!', '.' and '?' are accepted.
            if (key >= 97 && key <= 122 || key >= 48 && key <= 57 || key == 33 || key == 46 || key == 63) {
                buffer[inputLength] = (char) key;
                AppProps.requestRepaint();
                if (inputLength < last) {
                    inputLength++;
                }
                return true;
            }
            return false;
        }
        // multi-tap: a pause commits the current character
        if (elapsed > 800L && keyPressCount >= 4 && lastKeyIndex != -1) {
            // The pending character is committed only after an 800 ms pause and at least four
            // calls since the key; the cursor then moves on unless already on the last slot.
            lastKeyIndex = -1;
            keyCycle = 0;
            if (inputLength < last) {
                inputLength++;
            }
        }
        int key;
        if ((key = GameCanvas.nextKey()) != -1) {
            if (!keyConsumed) {
                // nextKey numbers keys from 1; subtracting one indexes keyCycles, so the first key
                // cycles ".!?1".
                key--;
                inputStartTime = AppProps.currentTime();
                keyPressCount = 0;
                // A different key commits the pending character and starts the new key at its
                // first entry.
                if (key != lastKeyIndex) {
                    advanceInputCursor(last);
                } else if (elapsed < 800L || keyPressCount < 4) {
                    keyCycle++;
                    if (keyCycle >= keyCycles[key].length) {
                        keyCycle = 0;
                    }
                }
                buffer[inputLength] = keyCycles[key][keyCycle];
                lastKeyIndex = key;
            }
            AppProps.requestRepaint();
            return true;
        }
        // Clear drops a pending character or, with none pending, deletes back one; on the last
        // slot of a name the stored character is cleared as well.
        if (AppProps.isPressed(Canvas.GAME_C)) {
            if (lastKeyIndex == -1) {
                if (inputLength > 0) {
                    if (inputLength == buffer.length - 1 && !allowSpace) {
                        buffer[inputLength] = '\0';
                    }
                    inputLength--;
                    SoundPlayer.playEffect(12);
                }
            } else {
                lastKeyIndex = -1;
                keyCycle = 0;
            }
            buffer[inputLength] = '\0';
        } else if (AppProps.wasPressed(0) && inputLength < last) {
            advanceInputCursor(last);
            if (!keyConsumed && inputLength < last) {
                buffer[inputLength] = '0';
                inputLength++;
                lastKeyIndex = -1;
                SoundPlayer.playEffect(11);
            }
        } else if (AppProps.isPressed(Canvas.GAME_D) && inputLength < last && buffer[inputLength] != ' ') {
            advanceInputCursor(last);
            if (!keyConsumed && inputLength < last) {
                buffer[inputLength] = ' ';
                inputLength++;
                buffer[inputLength] = '\0';
                lastKeyIndex = -1;
            }
        } else {
            // keyConsumed is cleared when a frame has none of these keys.
            keyConsumed = false;
        }
        return false;
    }

    /**
     * Commits a pending multi-tap character by moving the cursor forward, unless on the last slot,
     * and resets the cycle.
     */
    private static void advanceInputCursor(int last) {
        if (lastKeyIndex != -1 && inputLength < last) {
            inputLength++;
        }
        keyCycle = 0;
    }

    /**
     * Draws name and year entry. On touch it shows two tappable panels and records their y
     * positions; otherwise it shows 8 letter cells and 4 year digits with a cursor box, plus
     * arrows on the year row.
     */
    public static void drawPage(Graphics graphics) {
        int cellFrame = SpriteManager.images[33].frameWidth(0);
        int cell = cellFrame - 5;
        int y = headerBottom;
        if (Device.touchEnabled) {
            drawText(graphics, AppProps.getString(143), GameCanvas.centerX, y, 1, 0);
            int nameY = y + (rowHeight + (cell >> 1));
            int halfField = textHeight(1) >> 1;
            // Stored so handleNameInput can hit-test the name panel.
            nameFieldY = nameY;
            int fieldX = GameCanvas.screenWidth - boxWidth >> 1;
            drawPanel(graphics, fieldX, nameY, boxWidth, 1, 0, false);
            drawText(graphics, charsToStringUntilNull(nameBuffer), GameCanvas.centerX, nameY + halfField, 3, 2);
            int labelY = nameY + (cell + (cell >> 1));
            drawText(graphics, AppProps.getString(144), GameCanvas.centerX, labelY, 1, 0);
            int yearY = labelY + (rowHeight + (cell >> 1));
            yearFieldY = yearY;
            drawPanel(graphics, fieldX, yearY, boxWidth, 1, 0, false);
            drawText(graphics, new StringBuffer().append("").append(pickedYear).toString(), GameCanvas.centerX,
                    yearY + halfField, 3, 2);
            return;
        }
        // Eight cells of cell+1 pixels, centred.
        int x = GameCanvas.screenWidth - 8 * (cell + 1) - 1 >> 1;
        drawText(graphics, AppProps.getString(143), GameCanvas.centerX, y, 1, 0);
        int nameY = y + (rowHeight + (cell >> 1));
        for (int i = 0; i < 8; i++) {
            SpriteManager.images[33].drawFrame(graphics, x, nameY, 0, 0);
            drawText(graphics, String.valueOf(nameBuffer[i]), x + (cell >> 1), nameY + (cell >> 1), 3, 2);
            // The cursor box marks the letter at inputLength while the name row is active.
            if (i == inputLength && cursorSlot == 0) {
                drawBox(graphics, x, nameY, cell, cell);
            }
            x += cell + 1;
        }
        int yearX = GameCanvas.screenWidth - 4 * (cell + 1) - 1 >> 1;
        int labelY = nameY + (cell + (cell >> 1));
        drawText(graphics, AppProps.getString(144), GameCanvas.centerX, labelY, 1, 0);
        int yearY = labelY + (rowHeight + (cell >> 1));
        // On the year row, a box spans the four digit cells, flanked by arrows that show a pressed
        // frame while a hold timer runs.
        if (cursorSlot == 1) {
            int width = cell * 3 + cellFrame;
            drawBox(graphics, yearX, yearY, width + 3, SpriteManager.images[33].frameHeight(0));
            int arrowY = yearY + (cell >> 1);
            SpriteManager.images[14].drawFrame(graphics, yearX - 6, arrowY, leftHoldTimer == 0 ? 7 : 3, 0);
            SpriteManager.images[14].drawFrame(graphics, yearX + width + 6, arrowY, rightHoldTimer == 0 ? 5 : 1, 0);
        }
        // Digits come from pickedYear divided by 1000, 100 and 10 and then pickedYear itself, each
        // mod 10; 1985 gives 1, 9, 8, 5.
        int divisor = 1000;
        for (int i = 0; i < 4; i++) {
            SpriteManager.images[33].drawFrame(graphics, yearX, yearY, 0, 0);
            int value;
            if (i == 3) {
                value = pickedYear;
            } else {
                value = pickedYear / divisor;
                divisor /= 10;
            }
            drawText(graphics, String.valueOf(value % 10), yearX + (cell >> 1), yearY + (cell >> 1), 3, 2);
            yearX += cell + 1;
        }
    }

    /**
     * Touch-only text entry view: the input box at the top and the keyboard under it.
     */
    public static void drawKeyboardPanel(Graphics graphics) {
        if (Device.touchEnabled) {
            drawNameEntry(graphics, GameCanvas.screenWidth - boxWidth >> 1, headerBottom, 0);
            drawKeyboard(graphics);
        }
    }

    /**
     * Draws the 7-column touch keyboard under the input box and records its geometry for
     * pickKeyboardChar, replacing whatever the calendar stored there.
     */
    private static void drawKeyboard(Graphics graphics) {
        if (Device.touchEnabled) {
            // The keyboard uses the same cell size as the calendar.
            cellSize = SpriteManager.barTable[3];
            gridLeft = GameCanvas.screenWidth - 7 * cellSize >> 1;
            int y = headerBottom + textHeight(1) + listGap;
            resetClip(graphics);
            gridTop = y;
            int index = 0;
            for (int row = 0; row < 6; row++) {
                int x = gridLeft;
                for (int column = 0; column < 7 && index < keyboardChars.length; column++) {
                    // On screen state 44 the space key is left out; its cell stays blank but keeps
                    // its position.
                    if (GameScreen.screenState != 44 || keyboardChars[index] != ' ') {
                        int frame = 0;
                        int font = 0;
                        // Year entry dims keys other than digits; the key just picked is
                        // highlighted for one draw.
                        if (inputMode == 2 && (keyboardChars[index] < '0' || keyboardChars[index] > '9')) {
                            frame = 11;
                            font = 2;
                        } else if (lastPickedIndex == column + row * 7) {
                            lastPickedIndex = -1;
                            frame = 22;
                        }
                        SpriteManager.images[33].drawFrame(graphics, x, y, frame, 0);
                        int textX = x + (cellSize >> 1);
                        int textY = y + (cellSize >> 1);
                        drawText(graphics, String.valueOf(keyboardChars[index]), textX, textY, 3, font);
                        index++;
                    }
                    x += cellSize + 1;
                }
                // Row 0 holds 7 keys, so its width bounds the tappable area.
                if (row == 0) {
                    cellWidth = x - gridLeft;
                }
                y += cellSize + 1;
            }
            gridHeight = y - gridTop;
        }
    }

    /**
     * Turns a tap on the keyboard into a character appended to inputBuffer. The cap is 8 for names
     * (no spaces), 4 for the year (digits only) and 31 otherwise.
     */
    private static void pickKeyboardChar() {
        if (Device.touchEnabled && GameCanvas.tapInRegion(gridLeft, gridTop, gridLeft + cellWidth, gridTop + gridHeight)) {
            int column = (AppProps.touchX - gridLeft) / (cellSize + 1);
            int row = (AppProps.touchY - gridTop) / (cellSize + 1);
            // Row and column give the index into keyboardChars, 7 keys per row.
            int index = row * 7 + column;
            int maxLength;
            switch (inputMode) {
                case 1:
                    if (keyboardChars[index] == ' ') {
                        return;
                    }
                    maxLength = 8;
                    break;
                case 2:
                    maxLength = 4;
                    break;
                default:
                    maxLength = 31;
                    break;
            }
            // Characters past the cap, or non-digits during year entry, are ignored.
            if (inputLength < maxLength && (inputMode != 2 || keyboardChars[index] >= '0' && keyboardChars[index] <= '9')) {
                inputBuffer[inputLength] = keyboardChars[index];
                lastPickedIndex = index;
                inputLength++;
            }
        }
    }

    /**
     * Input modes change only on touch devices; the keyboard highlight is cleared with each
     * change.
     */
    private static void setInputMode(int mode) {
        if (Device.touchEnabled) {
            inputMode = mode;
            lastPickedIndex = -1;
        }
    }

    /**
     * Reads four digit characters from inputBuffer as a number, e.g. "1985" becomes 1985; returns
     * -1 unless touch is enabled and exactly four are typed.
     */
    private static int parseYearInput() {
        if (Device.touchEnabled && inputLength == 4) {
            return (inputBuffer[0] - 48) * 1000 + (inputBuffer[1] - 48) * 100 + (inputBuffer[2] - 48) * 10
                    + (inputBuffer[3] - 48);
        }
        return -1;
    }

    /**
     * Finishes a pending server command and closes the message on acknowledgement; with nothing
     * pending, right returns to the calendar.
     */
    public static void updateResultWait() {
        if (serverCommand != -1) {
            processServerReply();
            if (serverCommand == -1 && checkServerAck()) {
                screenState = 2;
                waitingForServer = false;
                return;
            }
        } else if (GameCanvas.consumeRightPress()) {
            GameScreen.runState(7);
        }
    }

    /**
     * Lays out the top list, and the player's own section when ranked beyond it, in the space
     * under the header. It drops top rows until they fit, spreads spare space as row gaps of at
     * most half a row, and centres the block.
     */
    public static void drawRanking(Graphics graphics) {
        // The own section is drawn only when there is a top list and the own rank lies beyond it.
        boolean showOwn = myRank >= scoreCount && scoreCount > 0;
        int rows = scoreCount;
        int available = GameCanvas.screenHeight - bottomBarHeight - headerBottom;
        // Heights are counted in half rows: two per row, plus one for the separator before the own
        // section.
        int halfLines = scoreCount * 2;
        if (showOwn) {
            halfLines += 1 + ownRowCount * 2;
        }
        // Each dropped top row frees two half rows.
        for (; halfLines * rowHeight > available * 2; halfLines -= 2) {
            rows--;
        }
        // spare and halfLines are both doubled, so spare / halfLines is the gap per row in pixels.
        // Example: available 160, rowHeight 12, five rows give spare 200 and gap 20, capped at 6.
        int spare = available * 2 - halfLines * rowHeight;
        int gap = 0;
        if (halfLines > 0 && (gap = spare / halfLines) > rowHeight >> 1) {
            gap = rowHeight >> 1;
        }
        int lineStep = rowHeight + gap;
        // Half the leftover space goes above the block (leftover is doubled, hence /4), plus one
        // gap; with the example above that is 6 + 35 pixels.
        int endY = drawRankRows(graphics, headerBottom + gap + (spare - gap * halfLines) / 4, lineStep, 0, rows, 1);
        if (showOwn) {
            int lineWidth = GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3);
            graphics.setColor(-14671840);
            graphics.fillRect(GameCanvas.screenWidth - lineWidth >> 1, endY + (lineStep >> 2) - 1, lineWidth,
                    SpriteManager.barTable[9]);
            drawRankRows(graphics, endY + (lineStep >> 1), lineStep, 5, ownRowCount, myRank);
        }
    }

    /**
     * Draws count rows from index first as rank, name and score, numbering from rank; it returns
     * the y after the last row.
     */
    private static int drawRankRows(Graphics graphics, int y, int step, int first, int count, int rank) {
        // Rank labels are right-aligned to the width of the largest own-section label.
        int numberWidth = SpriteManager.actors[0].stringWidth(new StringBuffer().append(myRank + ownRowCount - 1).append(".").toString());
        int margin = GameCanvas.screenWidth >> 4;
        for (int i = first; i < count + first; i++) {
            // The player's own row uses font 0, others font 2.
            int font = scoreIsOwn[i] ? 0 : 2;
            drawText(graphics, new StringBuffer().append(rank).append(".").toString(), margin + numberWidth, y, 8, font);
            drawText(graphics, scoreNames[i], margin + numberWidth + SpriteManager.barTable[7], y, 0, font);
            drawText(graphics, String.valueOf(scoreValues[i]), GameCanvas.screenWidth - margin, y, 8, font);
            y += step;
            rank++;
        }
        return y;
    }

    /**
     * Parses the payload line "rank#name:score#name:score…" into the score arrays from index up to
     * limit and returns the number of rows read. Example: "12#ann:300#*bob:250#cy:200" at index 5
     * sets myRank 12 and reads three rows; bob, marked '*', gets ownRank 13.
     */
    private static int parseScoreRows(int index, int limit) {
        int pos = serverResponse[1].indexOf(35);
        boolean ownRows = index == 5;
        // Only the own-section reply's leading rank is stored, as myRank.
        if (ownRows) {
            myRank = Integer.parseInt(serverResponse[1].substring(0, pos));
        }
        pos++;
        int count = 0;
        int colon;
        // entries look like "name:score" separated by '#', the player's own entry starts with '*'
        do {
            if ((colon = serverResponse[1].indexOf(58, pos)) != -1) {
                // A '*' before a name marks the player's row; it is skipped before the name is
                // taken.
                if (serverResponse[1].substring(pos).startsWith("*")) {
                    if (ownRows) {
                        ownRank = myRank + count;
                    }
                    scoreIsOwn[index] = true;
                    pos++;
                } else {
                    scoreIsOwn[index] = false;
                }
                scoreNames[index] = serverResponse[1].substring(pos, colon).toLowerCase();
                colon++;
                int hash;
                // The last entry has no '#' after it; colon becomes -1 to end the loop.
                if ((hash = serverResponse[1].indexOf(35, colon)) == -1) {
                    scoreValues[index] = Integer.parseInt(serverResponse[1].substring(colon));
                    colon = -1;
                } else {
                    scoreValues[index] = Integer.parseInt(serverResponse[1].substring(colon, hash));
                }
                // The next entry starts after the '#'.
                pos = hash + 1;
                index++;
                count++;
            }
        } while (colon != -1 && index < limit);
        return count;
    }

    /**
     * True only when the last request returned status 512 and a first line of "ACK". Otherwise it
     * shows error message 146 and ends the server wait.
     */
    private static boolean checkServerAck() {
        serverAck = ServerClient.lastStatus == 512 && serverResponse[0].compareTo("ACK") == 0;
        if (!serverAck) {
            showMessageById(146, 4, -1, 1);
            waitingForServer = false;
        }
        return serverAck;
    }

    /**
     * Sends the current month total with command 773 and no month argument.
     */
    private static void requestScores() {
        serverResponse = ServerClient.requestWithArgs((short) 773, new Integer(totalScore).toString());
    }

    /**
     * Word-wraps text to maxWidth in the given font, returning lines joined by "\n" and setting
     * wrapLineCount. Existing newlines are kept, and a word too wide for a line is split with a
     * hyphen. Example: "ab cd" where only "ab" fits becomes "ab\ncd" with 2 lines.
     */
    private static String wrapText(String text, int maxWidth, int font) {
        int length = text.length();
        // lineStart is the start of the current line; wordEnd is just past the words accepted on
        // it, including their trailing space.
        int lineStart = 0;
        int wordEnd = 0;
        int newline = text.indexOf("\n", 0);
        String result = "";
        wrapLineCount = 0;
        while (lineStart < length) {
            // Everything left fits, so it becomes the final line.
            if (wordEnd >= length) {
                result = new StringBuffer().append(result).append(text.substring(lineStart, wordEnd)).toString();
                wrapLineCount++;
                lineStart = length;
                continue;
            }
            int space;
            if ((space = text.indexOf(" ", wordEnd)) == -1) {
                space = length;
            }
            // A newline comes before the next space, so the line up to the newline is emitted,
            // after first breaking before the last accepted word if that line is too wide.
            if (newline != -1 && space > newline) {
                if (SpriteManager.actors[font].stringWidth(text.substring(lineStart, newline)) > maxWidth) {
                    result = new StringBuffer().append(result).append(text.substring(lineStart, wordEnd - 1)).append("\n").toString();
                    wrapLineCount++;
                    lineStart = wordEnd;
                }
                result = new StringBuffer().append(result).append(text.substring(lineStart, newline)).append("\n").toString();
                wrapLineCount++;
                wordEnd = lineStart = newline + 1;
                newline = text.indexOf("\n", lineStart);
                continue;
            }
            // Adding the next word overflows, so the line breaks before it; wordEnd - 1 drops the
            // trailing space.
            if (SpriteManager.actors[font].stringWidth(text.substring(lineStart, space)) > maxWidth) {
                // No word fits yet, so the single word must be split.
                if (wordEnd == lineStart) {
                    // a single word wider than the line is hyphenated
                    int limit = maxWidth - SpriteManager.actors[font].stringWidth("-");
                    int count = 0;
                    do {
                        count++;
                    } while (SpriteManager.actors[font].stringWidth(text.substring(lineStart, lineStart + count)) < limit);
                    // The loop ends one character past the width limit, so the count steps back by
                    // one.
                    count--;
                    result = new StringBuffer().append(result).append(text.substring(lineStart, lineStart + count))
                            .append("-\n").toString();
                    wrapLineCount++;
                    wordEnd = lineStart += count;
                    continue;
                }
                result = new StringBuffer().append(result).append(text.substring(lineStart, wordEnd - 1)).append("\n").toString();
                wrapLineCount++;
                lineStart = wordEnd;
                continue;
            }
            // The word fits; the line extends past it and its following space.
            wordEnd = space == length ? space : space + 1;
        }
        return result;
    }

    /**
     * Copies characters up to the first terminator, or the whole array if there is none.
     */
    private static String charsToStringUntilNull(char[] chars) {
        String text = "";
        for (int i = 0; i < chars.length && chars[i] != '\0'; i++) {
            text = new StringBuffer().append(text).append(chars[i]).toString();
        }
        return text;
    }

    /**
     * Queues trophy flag (1-16, using bit flag-1) for announcement unless it was already earned;
     * flag 10 uses bit 0x200.
     */
    static void unlockFlag(int flag) {
        if (!isFlagSet(flag)) {
            pendingUnlocks |= 1 << flag - 1;
        }
    }

    /**
     * Tests whether trophy flag has been earned, using bit flag-1 of unlockedMask.
     */
    private static boolean isFlagSet(int flag) {
        if ((unlockedMask & 1 << flag - 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens the trophy grid on the first trophy. When showUnlock is set and trophies are pending,
     * it announces the lowest pending one: it marks it earned, selects it, plays a sound and
     * saves.
     */
    public static void openTrophies(boolean showUnlock) {
        cursorSlot = 0;
        unlockedTrophy = 0;
        if (showUnlock && pendingUnlocks != 0) {
            int flag = 1;
            int bit = 1;
            // Finds the lowest pending bit, counting the trophy number alongside.
            while ((pendingUnlocks & bit) == 0) {
                bit <<= 1;
                flag++;
            }
            // The bit moves from pending to earned, so each trophy is announced once.
            pendingUnlocks ^= bit;
            unlockedMask |= bit;
            unlockedTrophy = flag;
            cursorSlot = flag - 1;
            SoundPlayer.playEffect(10);
            writeSave();
        }
        updateSelectionText();
    }

    /**
     * Encodes the selected trophy's title (string 110 + slot) and subtitle (126 + slot), adding
     * string 142 during an announcement, and restarts the subtitle scroll from the right edge.
     */
    private static void updateSelectionText() {
        titleImage = SpriteManager.actors[0].encode(AppProps.getString(110 + cursorSlot));
        String subtitle = AppProps.getString(126 + cursorSlot);
        if (unlockedTrophy != 0) {
            subtitle = new StringBuffer().append(subtitle).append(" - ").append(AppProps.getString(142)).toString();
        }
        subtitleImage = SpriteManager.actors[1].encode(subtitle);
        subtitleWidth = SpriteManager.actors[1].width(subtitleImage);
        scrollX = GameCanvas.screenWidth;
    }

    /**
     * Moves the trophy cursor over the 4×4 grid, wrapping at the edges. During an announcement it
     * only spawns particles at the trophy drawTrophies last centred.
     */
    public static void handleTrophyInput() {
        if (unlockedTrophy == 0) {
            int previous = cursorSlot;
            // Up and down wrap between top and bottom rows by adding or removing 16.
            if (AppProps.isPressed(Canvas.UP)) {
                cursorSlot -= 4;
                if (cursorSlot < 0) {
                    cursorSlot += 16;
                }
            } else if (AppProps.isPressed(Canvas.DOWN)) {
                cursorSlot += 4;
                if (cursorSlot >= 16) {
                    cursorSlot -= 16;
                }
            } else if (AppProps.isPressed(Canvas.LEFT)) {
                // Left and right wrap within the row. Example: 4 LEFT gives 7, and 7 RIGHT gives
                // 8, which wraps back to 4.
                if (cursorSlot % 4 == 0) {
                    cursorSlot += 3;
                } else {
                    cursorSlot--;
                }
            } else if (AppProps.isPressed(Canvas.RIGHT)) {
                cursorSlot++;
                if (cursorSlot % 4 == 0) {
                    cursorSlot -= 4;
                }
            }
            if (Device.touchEnabled) {
                // Icons overlap by 3 pixels, so the hit grid uses frame size minus 3, matching
                // drawTrophies.
                int iconWidth = SpriteManager.images[37].frameWidth(0) - 3;
                int iconHeight = SpriteManager.images[37].frameHeight(0) - 3;
                int left = GameCanvas.screenWidth - iconWidth * 4 >> 1;
                int top = headerBottom + bottomOffset;
                if (GameCanvas.tapInRegion(left, top, left + iconWidth * 4, top + iconHeight * 4)) {
                    int column = (AppProps.touchX - left) / iconWidth;
                    int row = (AppProps.touchY - top) / iconHeight;
                    cursorSlot = row * 4 + column;
                }
            }
            if (cursorSlot != previous) {
                updateSelectionText();
                SoundPlayer.playEffect(3);
                return;
            }
        } else {
            Effects.spawnParticle(0, cursorCenterX, cursorCenterY);
        }
    }

    /**
     * Draws the 4×4 trophy grid with earned icons lit and the cursor box (hidden during an
     * announcement). Under it come the selected title, a rule and the subtitle scrolling 3 pixels
     * per frame.
     */
    public static void drawTrophies(Graphics graphics) {
        int iconWidth = SpriteManager.images[37].frameWidth(0) - 3;
        int iconHeight = SpriteManager.images[37].frameHeight(0) - 3;
        int top = headerBottom;
        // A third of the height left after the grid, title row and rule is placed above the grid
        // and again below it.
        bottomOffset = GameCanvas.screenHeight - bottomBarHeight - headerBottom - rowHeight - iconHeight * 4
                - SpriteManager.barTable[4];
        if (bottomOffset < 0) {
            bottomOffset = 0;
        } else {
            bottomOffset /= 3;
        }
        int y = top + bottomOffset;
        int cursorX = 0;
        int cursorY = 0;
        int flag = 1;
        for (int row = 0; row < 4; row++) {
            int x = GameCanvas.screenWidth - iconWidth * 4 >> 1;
            for (int column = 0; column < 4; column++) {
                // Trophy numbers run 1-16 across rows, matching isFlagSet's bits.
                int frame = isFlagSet(flag) ? 1 : 0;
                SpriteManager.images[37].drawFrame(graphics, x, y, frame, 0);
                if (cursorSlot == row * 4 + column) {
                    cursorX = x;
                    cursorY = y;
                }
                flag++;
                x += iconWidth;
            }
            y += iconHeight;
        }
        if (unlockedTrophy == 0) {
            drawBox(graphics, cursorX, cursorY, iconWidth, iconHeight);
        }
        // Stored for handleTrophyInput, which spawns announcement particles there.
        cursorCenterX = cursorX + (iconWidth >> 1);
        cursorCenterY = cursorY + (iconHeight >> 1);
        int titleY = y + bottomOffset;
        drawImage(graphics, titleImage, GameCanvas.centerX, titleY, 1, 0);
        int tickX = scrollX;
        int ruleY = titleY + rowHeight;
        drawRule(graphics, ruleY);
        int spacing = subtitleWidth + (GameCanvas.screenWidth >> 2);
        int textY = ruleY + (SpriteManager.images[34].height() - rowHeight >> 1);
        for (; tickX < GameCanvas.screenWidth; tickX += spacing) {
            drawImage(graphics, subtitleImage, tickX, textY, 0, 1);
        }
        scrollX -= 3;
        // The subtitle repeats every width plus a quarter screen, so the position wraps by that
        // spacing.
        if (scrollX <= -spacing) {
            scrollX += spacing;
        }
    }

    /**
     * Draws a horizontal rule at y by tiling sprite 34, or, if it is not loaded, as a band with
     * one-pixel edges in separatorHeight.
     */
    private static void drawRule(Graphics graphics, int y) {
        if (SpriteManager.isLoaded(34)) {
            int tile = SpriteManager.images[34].width();
            for (int x = 0; x < GameCanvas.screenWidth; x += tile) {
                SpriteManager.images[34].draw(graphics, x, y, 0);
            }
        } else {
            graphics.setColor(249, 219, 238);
            graphics.fillRect(0, y, GameCanvas.screenWidth, 1);
            graphics.fillRect(0, y + separatorHeight - 1, GameCanvas.screenWidth, 1);
            graphics.setColor(243, 40, 130);
            graphics.fillRect(0, y + 1, GameCanvas.screenWidth, separatorHeight - 2);
        }
    }

    /**
     * Draws a two-layer highlight around the w×h area: 3-pixel bars centred on its edges, then a
     * 1-pixel outline one pixel outside.
     */
    private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
        int width = w;
        int height = h;
        graphics.setColor(-490819);
        graphics.fillRect(x - 2, y - 1, 3, height + 2);
        graphics.fillRect(x + width - 1, y - 1, 3, height + 2);
        graphics.fillRect(x - 1, y - 2, width + 2, 3);
        graphics.fillRect(x - 1, y + height - 1, width + 2, 3);
        // The inner outline is drawn on a rectangle grown by one pixel on each side.
        width += 2;
        height += 2;
        x--;
        y--;
        graphics.setColor(-849026);
        graphics.fillRect(x, y, 1, height);
        graphics.fillRect(x + width - 1, y, 1, height);
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y + height - 1, width, 1);
    }

    /**
     * Restores a full-screen clip after clipped drawing.
     */
    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Returns barTable[3], which drawCalendar and handleInput use as the calendar cell size.
     */
    private static int headerHeight() {
        return SpriteManager.barTable[3];
    }

    /**
     * Draws pre-encoded text bytes with font actor font at the given anchor.
     */
    public static void drawImage(Graphics graphics, byte[] image, int x, int y, int anchor, int font) {
        SpriteManager.actors[font].drawText(graphics, image, x, y, anchor, false);
    }

    /**
     * Draws a String with font actor font at the given anchor; 0 is left, 1 centred, 8
     * right-aligned as used on this screen.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int anchor, int font) {
        SpriteManager.actors[font].drawString(graphics, text, x, y, anchor, false);
    }
}
