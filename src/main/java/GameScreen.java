/*
 * Drives the menu and message screens. runState clears the shared static state and fills three
 * parallel row lists: menuRows holds encoded text, rowFlags holds row meanings and rowRects holds
 * row boxes. The rows come either from a small byte-coded page script or from per-screen code, and
 * layoutRows then places them and works out scrolling. handleInput runs each frame and passes
 * keys, touch drags and soft-region taps to handleNavigation, which moves the selection, cycles
 * option rows and arms a short countdown that ends in runState opening the chosen screen. paint
 * draws the title, the rows, the scrollbar and screen-specific CalendarGame views from the same
 * statics. enterState must run before the others, because it allocates the lists and option arrays
 * they read.
 */
import javax.microedition.lcdui.Graphics;

// Menu and message screens: scripted pages, option rows, scrolling text.
public final class GameScreen {

    /**
     * Number of values each option row can take. cycleOption wraps an option's index inside this
     * count. Entry 2 is lowered to 2 on the first enterState in some builds, and applyOption then
     * doubles that option's value.
     */
    private static byte[] maxIndexes = new byte[] {
        12, 13, 3, 2, 2
    };
    /**
     * While true, enterState allocates savedRows and the option arrays and seeds the option values
     * from GameCanvas. It is cleared after that first pass.
     */
    static boolean firstRun = true;
    /**
     * The first default entry goes to state 21 instead of the main menu, and this flag is then
     * cleared so later entries go to state 1.
     */
    static boolean introPending = true;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int titleFontHeight;
    static int textLineHeight;
    /**
     * Top of the row area when no header icons are shown. layoutRows uses contentHeight instead
     * when menuGlyphs is set, and both are measured against listHeight, the bottom limit of the
     * rows.
     */
    static int cardY;
    static int contentHeight;
    static int listHeight;
    static int scrollY;
    static int scrollHeight;
    static int scrollThumbH;
    static int scrollThumbX;
    static int scrollThumbY;
    static boolean scrolling;
    static int cardWidth;
    static boolean menuGlyphs;
    static boolean messageActive;
    static boolean wrapSelection;
    static boolean menuSubmenu;
    static boolean singleLine;
    static boolean hasPendingA;
    static boolean hasPendingF;
    static boolean hasPendingC;
    static boolean hasPendingD;
    static boolean hasPendingB;
    static boolean hasCommand;
    /**
     * Dialog id and argument stored by setCommandLater. runState passes them to
     * CalendarGame.showMessageById, together with the soft keys, once layout is done.
     */
    static int commandA;
    static int commandB;
    /**
     * Target state of the confirm or left command; confirm uses it before it looks at the selected
     * row. When it is 0, confirming acts on the selected row instead.
     */
    static int pendingSlot;
    /**
     * Target state of the back command. The back key and the back regions do nothing while it is
     * 0.
     */
    static int selectedB;
    /**
     * Soft-key label codes handed to GameCanvas.setSoftLabels. They stay 0 when setCommandA or
     * setCommandB turned the command into a touch region instead.
     */
    static int commandKeyA;
    static int commandKeyB;
    /**
     * Shared key-repeat countdown for the next and previous directions, counted in frames of
     * handleNavigation.
     */
    static int cursorBlinkTimer;
    static byte[] tmpArr;
    static TextList menuRows;
    /**
     * Bit layout of each rowFlags entry. 0x10000 marks a small-font text line, 0x20000 a
     * left-aligned title and 0x40000 a right-aligned value. 0x80000 marks an option row whose low
     * byte is the option index. Any row with neither 0x10000 nor 0x80000 is selectable, and its
     * whole value is the state number or argument that confirming it passes on.
     */
    static IntList rowFlags;
    static IntArrayList rowRects;
    /**
     * Per option: isOption holds the current value index, selectBase holds the string id of value
     * 0, and selectText holds the encoded label for the current value. paintRows draws selectText
     * in place of the row's own text.
     */
    static int[] isOption;
    static int[] selectBase;
    static byte[][] selectText;
    /**
     * Row drawn highlighted in addition to selectedA. It is set during touch hit-testing while
     * GameCanvas reports scrolling and is reset to -1 each navigation frame.
     */
    static int hiliteRow;
    /**
     * Last selected row for each screen state below 14. It is written when a countdown opens a new
     * screen and read back by runState so returning to a menu keeps its cursor.
     */
    static int[] savedRows;
    static int screenState;
    static int selectedA;
    static int itemRowCount;
    static int textRowCount;
    /**
     * firstRow is the y of the first item row, subrowTop the y of the first text line, and
     * topRowHeight and lastSubrow the pixel heights of the visible item rows and text lines.
     */
    static int firstRow;
    static int subrowTop;
    static int topRowHeight;
    static int lastSubrow;
    static boolean scrollable;
    static boolean scrollableSubs;
    static int commandType;
    /**
     * Scroll offsets. firstSelectRows is the first visible item row. firstSelectSubrows is used
     * both as the first menuRows index drawn as text and as the line count subtracted from
     * subrowTop.
     */
    static int firstSelectRows;
    static int firstSelectSubrows;
    static int visibleRows;
    static int visibleSubrows;
    /**
     * Vertical distance between item rows: the row sprite height plus the padding from
     * barTable[6]. Both paintRows and the touch hit test use it to turn firstSelectRows into a
     * pixel shift.
     */
    static int rowPitch;
    /**
     * Frames left before runState(pendingRow) is called. A back action uses 1 and a row selection
     * usually uses 3; while it is above 0, handleNavigation ignores all other input.
     */
    static int hintOverlay;
    static int pendingRow;
    static int scrollPxPos = 0;
    /**
     * Counts up from 1 after each screen change and is cleared by handleInput when it reaches 8.
     */
    static int statusTop;
    static int rowHeight;

    /**
     * Sprite id lists passed to SpriteManager.markFlags by runState, chosen by commandType, so
     * that a screen's sprites are loaded before it shows.
     */
    static short[] mainMenuMask = {1, 14, 10, 11, 12, 13, 15, 87, 84, 92, 93
    };
    static short[] gridMask = {33, 34
    };
    static short[] gridFireMask = {35, 36
    };
    static short[] alphaFireMask = {34, 37, 38
    };
    static short[] alphaMask = {87, 84, 92, 93
    };
    static short[] hotspotMask = {71, 72, 73, 74, 75, 76, 77, 78
    };

    /**
     * Page scripts run by runScript. Opcodes 1 to 6 take no operand, 7 to 14 take one and 15 and
     * up take two, and opcode 2 ends the script. Here 21,17,10 adds a row showing string 17 whose
     * selection opens state 10. Each 12,n hides the next instruction unless checkFlag(n) holds,
     * and 15,1,0 sets the left soft command.
     */
    private static byte[] mainMenuPage = {
        1, 21, 17, 10, 12, 4, 21, 15, 7, 12, 5, 21, 16, 8, 12, 6, 21, 19, 41, 21,
        20, 11, 21, 38, 3, 21, 39, 5, 21, 45, 6, 25, 46, 24, 26, 47, 24, 12,
        7, 21, 48, 20, 15, 1, 0, 2
    };
    /**
     * Traced: title 18; commandType 4 for sprite loading; an option row for option 0 whose labels
     * start at string 26; confirm to state 100, which starts the chosen game; back to state 1.
     */
    private static byte[] chooseGamePage = {
        9, 18, 7, 4, 22, 26, 0, 15, 1, 100, 16, 3, 1, 2
    };
    private static byte[] gameMenuPage = {
        9, 8, 12, 8, 21, 4, 60, 21, 41, 62, 12, 9, 21, 42, 61, 21, 40, 69, 21, 39,
        5, 21, 38, 4, 12, 1, 21, 43, 43, 21, 83, 26, 21, 84, 25, 15, 1, 0,
        13, 8, 16, 4, 60, 2
    };
    private static byte[] optionsPage = {
        9, 38, 12, 2, 22, 53, 2, 13, 2, 22, 50, 2, 22, 57, 4, 21, 69, 14, 15, 1,
        0, 16, 3, 1, 2
    };
    private static byte[] gameOptionsPage = {
        9, 38, 12, 2, 22, 53, 2, 13, 2, 22, 50, 2, 16, 3, 1, 2
    };
    private static byte[] helpPage = {
        1, 21, 40, 12, 21, 70, 17, 21, 71, 18, 26, 72, 19, 15, 1, 0, 16, 3, 1, 2
    };
    private static byte[] aboutPage = {
        9, 45, 5, 10, 66, 10, 67, 10, 68, 16, 3, 1, 2
    };
    private static byte[] resetDataPage = {
        9, 69, 10, 59, 15, 7, 56, 16, 6, 3, 4, 2
    };
    /**
     * Rows carry flags 0 to 11 and are not opened as states. Confirm goes to state 49, and
     * runState hands it the selected row's flags as the rule index.
     */
    private static byte[] rulesPage = {
        9, 40, 21, 26, 0, 21, 27, 1, 21, 28, 2, 21, 29, 3, 21, 30, 4, 21,
        31, 5, 21, 32, 6, 21, 33, 7, 21, 34, 8, 21, 35, 9, 21, 36, 10, 21,
        37, 11, 15, 1, 49, 16, 3, 5, 2
    };
    private static byte[] fullVersionPage = {
        9, 72, 10, 79, 16, 3, 5, 2
    };
    /**
     * 20,60,2 defers a CalendarGame dialog for string 60 with argument 2. 15,7,57 sets confirm to
     * state 57 and 16,6,1 sets back to state 1, and the other yes/no pages below follow the same
     * shape.
     */
    private static byte[] exitPage = {
        1, 20, 60, 2, 15, 7, 57, 16, 6, 1, 4, 2
    };
    private static byte[] soundQuestionPage = {
        1, 20, 49, 2, 15, 7, 65, 16, 6, 66, 4, 2
    };
    private static byte[] demoOverPage = {
        9, 47, 12, 3, 10, 64, 13, 3, 10, 65, 12, 3, 15, 5, 58, 16,
        2, 57, 4, 2
    };
    private static byte[] openLinkPage = {
        1, 20, 63, 2, 15, 7, 58, 16, 6, 1, 4, 2
    };
    private static byte[] giveUpPage = {
        1, 20, 62, 2, 15, 7, 63, 16, 6, 1, 4, 2
    };
    private static byte[] saveQuitPage = {
        1, 20, 82, 2, 15, 7, 64, 16, 6, 1, 4, 2
    };
    private static byte[] resumeGamePage = {
        1, 20, 85, 2, 15, 7, 70, 16, 6, 71, 4, 2
    };
    private static byte[] resumeDailyPage = {
        1, 20, 85, 2, 15, 7, 72, 16, 6, 29, 4, 2
    };
    private static byte[] startAgainPage = {
        1, 20, 86, 2, 15, 7, 73, 16, 6, 1, 4, 2
    };
    private static byte[] registerPage = {
        1, 20, 88, 2, 15, 7, 44, 16, 6, 1, 4, 2
    };
    // Page scripts indexed by screen state.
    private static byte[][] pageScript = {
        null, GameScreen.mainMenuPage, GameScreen.gameMenuPage, GameScreen.optionsPage,
        GameScreen.gameOptionsPage, GameScreen.helpPage, GameScreen.aboutPage,
        null, null, null,

        GameScreen.chooseGamePage, null, GameScreen.rulesPage,
        null, GameScreen.resetDataPage, null,
        null, null, null,

        GameScreen.fullVersionPage, GameScreen.exitPage, GameScreen.soundQuestionPage,
        null, GameScreen.demoOverPage, GameScreen.openLinkPage,
        GameScreen.giveUpPage, GameScreen.saveQuitPage, GameScreen.resumeGamePage,
        GameScreen.resumeDailyPage, GameScreen.startAgainPage, GameScreen.registerPage
    };

    static int animTick = 0;
    private static TextList textSink;
    private static int textFontIndex;
    static int textLineCount;

    GameScreen() {}

    /**
     * Derives the screen metrics that layoutRows and paint use from the canvas size and from
     * loaded sprite and font sizes. It runs again on each enterState and on update outside canvas
     * state 0, so a screen resize is picked up.
     */
    private static void computeCardLayout() {
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        centerX = screenWidth >> 1;
        cardWidth = screenWidth * 3 / 4;
        CalendarGame.computeLayout();

        // On soft-region devices each touch region is 1.5 times the size of sprite 73, once that
        // sprite is loaded.
        if (Device.softRegions && SpriteManager.images[73] != null) {
            GameCanvas.regionWidth = SpriteManager.images[73].width() * 3 / 2;
            GameCanvas.regionHeight = SpriteManager.images[73].height() * 3 / 2;
        }

        titleFontHeight = SpriteManager.actors[0].height();
        textLineHeight = SpriteManager.actors[3].height();
        int textY = titleFontHeight / 2;
        // Card region vertical band (top margin, tile strip, bottom margin).
        cardY = SpriteManager.barTable[8] + CalendarGame.rowHeight + SpriteManager.barTable[9] + textY;
        // The 2 matches the gap paint leaves between the two header icons. paint puts the bottom
        // icon at y 4 and the top icon at 4 + bottom height + 2, so contentHeight starts the rows
        // just below both icons plus half a title line.
        int cardExtra = 2;
        if (SpriteManager.topRow != 0) {
            if (SpriteManager.images[SpriteManager.topRow] != null) {
                cardExtra += SpriteManager.images[SpriteManager.topRow].height();
            }
            if (SpriteManager.images[SpriteManager.bottomRow] != null) {
                cardExtra += SpriteManager.images[SpriteManager.bottomRow].height();
            }
        }
        contentHeight = 4 + cardExtra + textY;
        // Bottom limit for row layout: the screen height less one and a half title-font lines.
        // layoutRows measures available space from the chosen top down to here.
        listHeight = screenHeight - titleFontHeight - textY;
        rowHeight = SpriteManager.images[10].height();
    }

    /**
     * Entry point from the canvas. It builds fresh row lists, maps the canvas entry reason to a
     * screen state, recomputes layout and opens that screen. Entry 4 opens the language list,
     * entry 2 opens the in-game menu in submenu mode, entry 3 follows a finished game, and any
     * other value opens the sound question once and the main menu after that.
     */
    public static void enterState(int state) {
        menuRows = new TextList();
        rowFlags = new IntList();
        rowRects = new IntArrayList();
        menuSubmenu = false;
        menuGlyphs = false;
        if (firstRun) {
            // The same condition that makes checkFlag(2) true and makes applyOption double the
            // sound value, so the sound option then has two values instead of three.
            if (!BoxALMidlet.basicEdition || BoxALMidlet.extendedAudio) {
                maxIndexes[2] = 2;
            }

            savedRows = new int[14];
            isOption = new int[5];
            selectBase = new int[5];
            selectText = new byte[5][];
            // With two sound values the stored level is halved for display. A level of 2 shows as
            // index 1, and applyOption turns index 1 back into 2.
            isOption[2] = maxIndexes[2] == 2 ? GameCanvas.soundLevel >> 1 : GameCanvas.soundLevel;
            isOption[3] = GameCanvas.vibrationFlag;
            isOption[4] = GameCanvas.designFlag;
            firstRun = false;
        }

        int newState;

        switch (state) {
            case 4:
                if (BoxALMidlet.extendedAudio) {
                    AppProps.showSplash = false;
                }
                newState = 40;
                break;
            case 2:
                menuSubmenu = true;
                newState = 2;
                break;
            case 3:
                // Drops the sprites not pinned, then loads every marked sprite synchronously
                // before the result screen is chosen.
                SpriteManager.clearUnpinned();
                SpriteManager.releaseUnused();
                AppProps.loadingAssets = true;
                while (SpriteManager.loadOneMarked()) {}

                if (Device.isDemo) {
                    newState = 23;
                } else {
                    SoundPlayer.playMusic(0, true);
                    // A resultKind of 3 returns to the main menu, and mode 1 with no score or no
                    // history reopens the game chooser. Every other result shows the score screen
                    // 48.
                    if (SolitaireGame.resultKind == 3) {
                        newState = 1;
                    } else if (GameCanvas.mode == 1 && (SolitaireGame.score == 0 || SolitaireGame.historyCount == 0)) {
                        newState = 10;
                    } else {
                        newState = 48;
                    }
                }
                break;
            default:
                if (introPending) {
                    AppProps.showSplash = false;
                    newState = 21;
                    introPending = false;
                } else {
                    newState = 1;
                    SoundPlayer.playMusic(0, true);
                }
                break;
        }

        // Discards key presses made before the switch so they do not act on the new screen.
        GameCanvas.keysPressed = 0;
        computeCardLayout();
        runState(newState);
    }

    /**
     * Clears the screen state and drops the row lists. enterState must run again before the next
     * runState, since clearState and layoutRows use these lists.
     */
    public static void reset() {
        clearState();
        menuRows = null;
        rowFlags = null;
        rowRects = null;
    }

    /**
     * Called on layout changes. It recomputes metrics and, with setupArg, relays the rows, scrolls
     * so the selection is visible, and re-registers any soft-region commands the current screen
     * had set up.
     */
    public static void update(boolean setupArg) {
        if (GameCanvas.state != 0) {
            computeCardLayout();
        }

        if (setupArg) {
            layoutRows();
            firstSelectRows = 0;

            // Smallest scroll that shows the selection. With selectedA 10 and 8 visible rows it
            // stops at 3, because rows 3 to 10 are then visible.
            while (selectedA >= firstSelectRows + visibleRows) {
                firstSelectRows++;
            }

            // The hasPending flags stay set from the screen's first setup, so each region is bound
            // again with the same target it had.
            if (hasPendingA) {
                setNewCommandD(pendingSlot);
            }
            if (hasPendingF) {
                setNewCommandE(selectedB);
            }
            if (hasPendingC) {
                setNewCommandC(pendingSlot);
            }
            if (hasPendingD) {
                setNewCommandA(selectedB);
            }
            if (hasPendingB) {
                setNewCommandB(pendingSlot);
            }
        }
    }

    /**
     * Opens a screen. It clears the old state, fills rows and commands for the new state (often by
     * running its page script), loads the sprites needed, lays out the rows and sets the soft
     * keys. Several states act immediately instead, by starting a game, saving or switching canvas
     * state, and these return early.
     */
    static void runState(int state) {
        int args = 0;
        int followup = 0;
        // The selected row's flags are read before clearState empties rowFlags. That lets a target
        // state use the row that led to it: the difficulty in 9, the rule index in 49 and the
        // language in 50.
        if (selectedA >= 0 && selectedA < rowFlags.size()) {
            args = rowFlags.get(selectedA);
        }

        clearState();
        CalendarGame.resetRound();

        screenState = state;

        // Pending unlocks met during canvas state 4 detour to the trophy screen 42, which keeps
        // the requested state as its confirm target so the screen opens once the trophies are
        // dismissed.
        if (CalendarGame.pendingUnlocks != 0 && GameCanvas.state == 4) {
            followup = screenState;
            screenState = 42;
        }

        switch (screenState) {
            // In submenu mode state 1 shows the game menu script of state 2, and state 3 below
            // shows the in-game options of state 4.
            case 1:
                if (menuSubmenu) {
                    screenState = 2;
                }
                runScript(pageScript[screenState]);
                break;
            case 3:
                if (menuSubmenu) {
                    screenState = 4;
                }
                runScript(pageScript[screenState]);
                break;
            case 7:
                if ((CalendarGame.lastMenuFlag & 0x2) != 0) {
                    screenState = 28;
                    runScript(pageScript[screenState]);
                } else {
                    if (GameCanvas.screenWidth < 144) {
                        setMessage(186);
                    } else {
                        setMessage(15);
                    }

                    setCommandA(1, 0);
                    setCommandB(3, 1);
                    commandType = 1;
                    CalendarGame.showCurrentMonth();
                }
                break;
            case 8:
                // When phase 7 has only difficulty 0 available, the board opens at once. Otherwise
                // there is one row per reachable difficulty, with flags equal to the difficulty,
                // and confirm goes to state 9, which reads that flag through args.
                if (CalendarGame.phase == 7) {
                    if (CalendarGame.bestDifficulty == 0) {
                        CalendarGame.enterBoard(true);
                        commandType = 2;
                        screenState = 9;
                        setCommandB(3, 1);
                        return;
                    }

                    for (int i = 0; i <= CalendarGame.bestDifficulty; i++) {
                        showMessageById(154 + i, i);
                    }

                    setCommandA(1, 9);
                } else {
                    setCommandLater(85, 2);
                    setCommandA(7, 52);
                    setCommandB(6, 53);
                }
                break;
            case 9:
                // args is the flags of the row selected on state 8, which is the difficulty index.
                CalendarGame.difficulty = (byte) args;
                CalendarGame.enterBoard(true);
                commandType = 2;
                setCommandB(3, 1);
                return;
            case 10:
                if ((CalendarGame.lastMenuFlag & 0x1) != 0) {
                    screenState = 27;
                }
                runScript(pageScript[screenState]);
                break;
            case 11:
                setMessage(20);
                setCommandB(3, 1);
                addStatistics();
                break;
            case 17:
                setMessage(70);
                if (Device.touchEnabled) {
                    addMessageById(74);
                } else {
                    addMessageById(73);
                }
                setCommandB(3, 5);
                break;
            case 18:
                setMessage(71);
                addMessageById(78);
                if (Device.brandLink && !Device.isDemo) {
                    addWrappedMessage("\n- " + Device.brandName + AppProps.getString(75));
                }
                if (Device.isDemo) {
                    addWrappedMessage("\n- " + Device.brandName + AppProps.getString(76));
                }
                addMessageById(77);
                setCommandB(3, 5);
                break;
            case 31:
                setMessage(151);
                setCommandB(3, 7);
                break;
            case 40:
                // selectedLevel is set to each language index before string 0 is fetched for that
                // row. After the loop it is reset to the language of row 0, the initial selection.
                boolean[] languages = AppProps.languages;
                for (int i = 0; i < languages.length; i++) {
                    if (languages[i]) {
                        AppProps.selectedLevel = (byte) i;
                        showMessageById(0, i);
                    }
                }
                selectedA = 0;
                args = rowFlags.get(selectedA);
                AppProps.selectedLevel = (byte) args;
                setCommandA(1, 50);
                break;
            case 41:
                setMessage(19);
                setCommandB(3, 1);
                commandType = 3;
                CalendarGame.openTrophies(false);
                break;
            case 42:
                setMessage(19);
                setCommandA(4, followup);
                commandType = 3;
                CalendarGame.openTrophies(true);
                break;
            case 43:
                // A player key equal to "NEW" sends the player to state 30 first, and
                // lastScreenMenu records 43 as the screen to come back to.
                if (ServerClient.playerKey.compareTo("NEW") == 0) {
                    CalendarGame.lastScreenMenu = 43;
                    runState(30);
                    return;
                }

                setMessage(43);
                setCommandA(149, 0);
                setCommandB(3, 4);
                CalendarGame.resetInput(CalendarGame.inputBuffer);
                CalendarGame.pendingRequest = true;
                commandType = 5;
                break;
            case 44:
                setMessage(145);
                setCommandA(4, 45);
                setCommandB(3, 1);
                // The body text is wrapped with font 0 to the full screen width, unlike
                // addWrappedMessage, which uses font 3 and cardWidth. Each line is still flagged
                // as a text line.
                wrapText(AppProps.getString(143), GameCanvas.screenWidth, menuRows, 0);
                for (int i = 0; i < textLineCount; i++) {
                    rowFlags.add(65536);
                }
                if (Device.touchEnabled) {
                    commandType = 5;
                } else {
                    commandType = 1;
                }
                CalendarGame.startNameEntry();
                break;
            case 45:
                setCommandA(4, 45);
                setCommandB(3, 1);
                CalendarGame.resetCalendarView();
                break;
            case 48:
                setMessage(26 + GameCanvas.startId - 1);
                if (SolitaireGame.resultKind == 2 && GameCanvas.mode == 2) {
                    addMessageById(172);
                    addWrappedMessage("\n");
                    addTitledMessage(173, GameCanvas.formatTime(SolitaireGame.elapsedSeconds));
                    addWrappedMessage("\n");
                    addTitledMessage(174, new Integer(SolitaireGame.score).toString());
                    addTitledMessage(175, new Integer(SolitaireGame.timeBonusBase).toString());
                    addTitledMessage(176, new Integer(SolitaireGame.timeBonus).toString());
                    addTitledMessage(177, new Integer(SolitaireGame.undoBonus).toString());
                    addWrappedMessage("\n");
                    addTitledMessage(178, new Integer(SolitaireGame.totalScore).toString());
                } else {
                    addTitledMessage(174, new Integer(SolitaireGame.score).toString());
                    addWrappedMessage("\n");
                    addTitledMessage(173, GameCanvas.formatTime(SolitaireGame.elapsedSeconds));
                }

                // The result screen's confirm goes back to the chooser (10) by default, to the
                // calendar (7) for mode 2 and to state 52 for mode 3.
                int menuTarget = 10;
                if (GameCanvas.mode == 2) {
                    menuTarget = 7;
                } else if (GameCanvas.mode == 3) {
                    menuTarget = 52;
                }
                setCommandA(4, menuTarget);
                break;
            case 49:
                setMessage(26 + args);
                // Each positive card in the chosen set adds a heading string 187 + i and then the
                // text of that card, with a blank line between sections after the first.
                int[] cards = SolitaireGame.cardSets[args];
                for (int i = 0; i < cards.length; i++) {
                    int card = cards[i];
                    if (card > 0) {
                        if (i > 0) {
                            addWrappedMessage("\n");
                        }
                        addWrappedMessage("- " + AppProps.getString(187 + i) + " -");
                        addMessageById(card);
                    }
                }
                setCommandB(3, 12);
                break;
            case 50:
                GameCanvas.languageIndex = args;
                GameCanvas.changeState(3);
                return;
            case 52:
                if ((CalendarGame.lastMenuFlag & 0x4) != 0) {
                    // Bit 0x4 of lastMenuFlag selects resuming the game saved in record 5. Without
                    // it the board is entered fresh, as state 9 does.
                    byte[] game = AppProps.loadRecord(5);
                    GameCanvas.startGame(game[0], 3);
                    SolitaireGame.savedGame = game;
                    return;
                } else {
                    CalendarGame.enterBoard(false);
                    commandType = 2;
                    setCommandB(3, 1);
                    screenState = 9;
                    return;
                }
            case 53:
                setCommandLater(86, 2);
                setCommandA(7, 54);
                setCommandB(6, 1);
                break;
            case 54:
                // Masks with -5, -2 and -3 clear bits 0x4, 0x1 and 0x2 of lastMenuFlag, the same
                // bits that cases 52, 10 and 7 test.
                CalendarGame.lastMenuFlag &= -5;
                CalendarGame.shuffleTiles();
                runState(8);
                return;
            case 55:
                break;
            case 56:
                CalendarGame.resetSave();
                GameCanvas.writeSaveHeader();
                CalendarGame.writeSave();
                GameCanvas.writeScoreTable();
                showTextPage(69, 61);
                break;
            case 57:
                GameCanvas.changeState(1);
                SoundPlayer.stop();
                return;
            case 58:
                GameCanvas.changeState(8);
                SoundPlayer.stop();
                return;
            case 60:
                GameCanvas.changeState(6);
                return;
            case 61:
                GameCanvas.activeScene.restartGame();
                GameCanvas.changeState(6);
                return;
            case 62:
                GameCanvas.activeScene.undo();
                GameCanvas.changeState(6);
                return;
            case 63:
                GameCanvas.activeScene.giveUp();
                GameCanvas.changeState(4);
                return;
            case 64:
                GameCanvas.activeScene.saveGame();
                CalendarGame.writeSave();
                GameCanvas.changeState(4);
                return;
            case 65:
                // Choosing sound on from silence sets the level to 2, shown as index 1 when the
                // option has two values and index 2 when it has three.
                if (GameCanvas.soundLevel == 0) {
                    GameCanvas.soundLevel = 2;
                    isOption[2] = maxIndexes[2] == 2 ? 1 : 2;
                }
                SoundPlayer.setEnabled(true);
                SoundPlayer.playMusic(0, true);
                screenState = 1;
                runScript(pageScript[1]);
                break;
            case 66:
                GameCanvas.soundLevel = 0;
                isOption[2] = 0;
                SoundPlayer.setEnabled(false);
                screenState = 1;
                runScript(pageScript[1]);
                break;
            case 69:
                SolitaireGame.hintActive = 2;
                GameCanvas.changeState(6);
                return;
            case 70:
                byte[] game = AppProps.loadRecord(3);
                GameCanvas.startGame(game[0], 1);
                SolitaireGame.savedGame = game;
                return;
            case 71:
                CalendarGame.lastMenuFlag &= -2;
                screenState = 10;
                runScript(pageScript[screenState]);
                break;
            case 72:
                byte[] dailyGame = AppProps.loadRecord(4);
                GameCanvas.startGame(dailyGame[0], 2);
                SolitaireGame.savedGame = dailyGame;
                return;
            case 73:
                CalendarGame.lastMenuFlag &= -3;
                CalendarGame.writeSave();
                runState(7);
                return;
            case 100:
                // Seeds the game's random source from the current time and starts the game kind
                // chosen on option 0, where index 0 is kind 1.
                GameCanvas.seedRandom((int) AppProps.currentTime());
                GameCanvas.startGame(1 + isOption[0], 1);
                return;
            default:
                runScript(pageScript[screenState]);
                break;
        }

        // Screens that set commandType load their sprite set now. Outside submenu mode unpinned
        // sprites are dropped first, and unused sprites are released after marking, so only the
        // new set stays loaded.
        if (commandType != 0) {
            if (!menuSubmenu) {
                SpriteManager.clearUnpinned();
            }

            switch (commandType) {
                case 1:
                    SpriteManager.markFlags(gridMask, 0);
                    break;
                case 3:
                    SpriteManager.markFlags(alphaFireMask, 0);
                    break;
                case 4:
                    SpriteManager.markFlags(alphaMask, 0);
                    break;
                case 5:
                    SpriteManager.markFlags(gridFireMask, 0);
                    if (Device.touchEnabled) {
                        SpriteManager.markVisible(33);
                    }
                    break;
                default:
                    break;
            }

            if (!menuSubmenu) {
                SpriteManager.releaseUnused();
            }
            while (SpriteManager.loadOneMarked()) {}
        }

        // Only states below 14 have a slot in savedRows. Any other screen opens with row 0
        // selected.
        selectedA = 0;
        if (screenState < 14) {
            selectedA = savedRows[screenState];
        }

        layoutRows();
        // A deferred dialog hands control to CalendarGame here, skipping the scroll and soft-key
        // setup below.
        if (hasCommand) {
            CalendarGame.showMessageById(commandA, commandKeyA, commandKeyB, commandB);
            return;
        }

        firstSelectRows = 0;
        while (selectedA >= firstSelectRows + visibleRows) {
            firstSelectRows++;
        }

        // Text scrolling starts at index itemRowCount, which is the first text row in menuRows
        // since item rows are added before text lines.
        firstSelectSubrows = itemRowCount;
        if (Device.touchEnabled) {
            GameCanvas.gestureKeysHeld = 0;
        }

        GameCanvas.keysPressed = 0;
        GameCanvas.setSoftLabels(commandKeyA, commandKeyB);
    }

    /**
     * Pushes the current value of an option into the game settings. setOption calls it with
     * writeSave false to apply the initial value, and key or tap changes call it with true. Sound,
     * vibration and design write the save header only when their value really changed.
     */
    private static void applyOption(int option, boolean writeSave) {
        int value = isOption[option];
        boolean updateOption = value != 0;
        boolean dirty = false;

        switch (option) {
            case 0:
                // Option 0 starts a game of the chosen kind whatever writeSave is, so the chooser
                // on state 10 can paint its piles behind the rows.
                GameCanvas.startGame(1 + value, 0);
                GameCanvas.activeScene.startGame();
                GameCanvas.activeScene.finishPendingMoves();
                break;
            case 1:
                // On the statistics screen a changed game selection rebuilds the page through
                // runState(11). The initial setOption call passes false, so building the page does
                // not recurse.
                if (writeSave) {
                    runState(11);
                }
                break;
            case 2:
                // In two-value builds index 1 becomes sound level 2 and index 0 stays 0. Music
                // plays only at level 2, and any other level stops sound.
                if (!BoxALMidlet.basicEdition || BoxALMidlet.extendedAudio) {
                    value <<= 1;
                }
                if (GameCanvas.soundLevel != value) {
                    GameCanvas.soundLevel = (byte) value;
                    SoundPlayer.setEnabled(updateOption);
                    if (value == 2) {
                        if (menuSubmenu) {
                            SoundPlayer.playMusic(1, true);
                        } else {
                            SoundPlayer.playMusic(0, true);
                        }
                    } else {
                        SoundPlayer.stop();
                    }
                    dirty = true;
                }
                break;
            case 3:
                if (GameCanvas.vibrationFlag != value) {
                    GameCanvas.vibrationFlag = (byte) value;
                    if (updateOption) {
                        GameCanvas.playSound(100);
                    }
                    dirty = true;
                }
                break;
            case 4:
                if (GameCanvas.designFlag != value) {
                    GameCanvas.designFlag = (byte) value;
                    dirty = true;
                }
                break;
            default:
                break;
        }

        if (dirty) {
            GameCanvas.writeSaveHeader();
        }
    }

    /**
     * Back command through region 3. The hasPending flag lets update bind it again after a
     * relayout, and the target is stored only when regions exist, so other devices keep it in
     * commandKeyB's slot.
     */
    private static void setNewCommandA(int key) {
        hasPendingD = true;
        if (Device.softRegions) {
            selectedB = key;
            GameCanvas.activateRegion(3);
        }
    }

    /**
     * Confirm command through region 2. A tap there goes to pendingSlot, or to the selected row
     * when pendingSlot is 0.
     */
    private static void setNewCommandB(int select) {
        hasPendingB = true;
        if (Device.softRegions) {
            pendingSlot = select;
            GameCanvas.activateRegion(2);
        }
    }

    /**
     * Both this and setNewCommandD bind region 0 to pendingSlot, so whichever is called last owns
     * the region.
     */
    private static void setNewCommandC(int select) {
        hasPendingC = true;
        if (Device.softRegions) {
            pendingSlot = select;
            GameCanvas.activateRegion(0);
        }
    }

    private static void setNewCommandD(int key) {
        hasPendingA = true;
        if (Device.softRegions) {
            pendingSlot = key;
            GameCanvas.activateRegion(0);
        }
    }

    /**
     * Back-style command through region 1. handleNavigation treats a tap on it like region 3 and
     * goes to selectedB.
     */
    private static void setNewCommandE(int back) {
        hasPendingF = true;
        if (Device.softRegions) {
            selectedB = back;
            GameCanvas.activateRegion(1);
        }
    }

    /**
     * Builds the statistics rows for the game chosen on option 1. Row 0 of that game's score table
     * is games played and row 1 games won. Entries 6 and 7 are shown only after at least one game,
     * with 7 divided by played. The two time entries need a win and a game index above 0, and the
     * second is divided by wins.
     */
    private static void addStatistics() {
        int gameID = isOption[1];
        int[] scores = GameCanvas.scoreTable[gameID];

        int played = scores[0];
        int won = scores[1];
        setOption(25, 1);
        addTitledMessage(179, "" + played);
        addTitledMessage(180, "" + won);
        if (played > 0) {
            addTitledMessage(181, "" + scores[6]);
            addTitledMessage(182, "" + (scores[7] / played));
        }
        if (won > 0 && gameID > 0) {
            addTitledMessage(183, GameCanvas.formatTime(scores[2]));
            addTitledMessage(184, GameCanvas.formatTime(scores[3] / won));
        }
    }

    /**
     * Computes a box for every row and decides how many item rows and text lines fit and whether
     * each group scrolls. Item rows stack with padding from y 0, and text lines stack without
     * padding from a separate y 0. Both are offset later by firstRow or subrowTop when drawn.
     * States 43 and, on touch devices, 44 use CalendarGame's own layout instead.
     */
    private static void layoutRows() {
        int top = menuGlyphs ? contentHeight : cardY;
        int availHeight = listHeight - top;

        short rowYPadding = SpriteManager.barTable[6];
        rowPitch = rowHeight + rowYPadding;

        int rowCount = menuRows.size();

        rowRects.clear();
        itemRowCount = 0;
        textRowCount = 0;

        int rowChoice = 0;
        int rowY = 0;
        int subrowY = 0;

        if (screenState != 43 && (!Device.touchEnabled || screenState != 44)) {
            for (int i = 0; i < rowCount; i++) {
                byte[] rowBytes = menuRows.get(i);
                int prevRowFlags = rowChoice;
                rowChoice = rowFlags.get(i);
                int actorNum = 0;
                int lineHeight = rowHeight;
                short linePadding = rowYPadding;

                // Text lines use the small font and stack without padding.
                if ((rowChoice & 0x10000) != 0) {
                    actorNum = 3;
                    lineHeight = textLineHeight;
                    linePadding = 0;
                    textRowCount++;
                } else {
                    itemRowCount++;
                }

                int rowWidth = SpriteManager.actors[actorNum].width(rowBytes);
                int rowX;

                // Left titles start one eighth of the width in, right values end one sixteenth
                // from the right edge, and all other rows are centered.
                if ((rowChoice & 0x20000) != 0) {
                    rowX = screenWidth >> 3;
                } else if ((rowChoice & 0x40000) != 0) {
                    // A right-aligned value shares the line of the preceding left-aligned title.
                    if ((prevRowFlags & 0x20000) != 0) {
                        subrowY -= lineHeight;
                        textRowCount--;
                    }
                    rowX = screenWidth - (screenWidth >> 4) - rowWidth;
                } else {
                    rowX = centerX - (rowWidth >> 1);
                }

                // The box has x at indexes 0 and 2 and y at 1 and 3. The y values are relative to
                // the group top and ignore scrolling.
                int[] rect = new int[4];
                rect[0] = rowX;
                rect[2] = rowX + rowWidth;

                if ((rowChoice & 0x10000) != 0) {
                    rect[1] = subrowY;
                    rect[3] = subrowY + lineHeight;
                    subrowY += lineHeight;
                } else {
                    rect[1] = rowY;
                    rect[3] = rowY + lineHeight;
                    rowY += lineHeight + linePadding;
                }

                rowRects.add(rect);
            }

            scrollable = false;
            scrollableSubs = false;

            if (textRowCount == 0) {
                if (itemRowCount > 0) {
                    // n rows need n heights plus n-1 paddings. With 200 px available, rows of 20
                    // and padding 4, (200+4)/24 gives 8, and 8 rows take 188 px. The spare 12 px
                    // shifts the list down 6 px, except on state 10, which keeps its rows at the
                    // top.
                    int rowsThatFit = (availHeight + rowYPadding) / (rowHeight + rowYPadding);
                    if (itemRowCount > rowsThatFit) {
                        scrollable = true;
                        visibleRows = rowsThatFit;
                    } else {
                        visibleRows = itemRowCount;
                    }

                    topRowHeight = visibleRows * rowHeight + (visibleRows - 1) * rowYPadding;
                    firstRow = top;
                    int spare = availHeight - topRowHeight;

                    if (spare > 0 && screenState != 10) {
                        firstRow += spare >> 1;
                    }
                }
            } else {
                if (itemRowCount > 0) {
                    firstRow = top;
                    // With items present, the text block starts one blank row pitch below the last
                    // item. availHeight still holds the space measured from the original top.
                    top += (itemRowCount + 1) * (rowHeight + rowYPadding);
                }

                // Text lines have no padding, so the count that fits is a plain division by the
                // line height.
                int rowsThatFit = availHeight / textLineHeight;
                if (textRowCount > rowsThatFit) {
                    scrollableSubs = true;
                    visibleSubrows = rowsThatFit;
                } else {
                    visibleSubrows = textRowCount;
                }

                lastSubrow = visibleSubrows * textLineHeight;

                if (itemRowCount > 0) {
                    subrowTop = top;
                } else {
                    subrowTop = top;
                    int spare = availHeight - lastSubrow;

                    if (spare > 0) {
                        subrowTop += spare >> 1;
                    }
                }
            }

            // Thumb length is proportional to the visible share. A 188 px track showing 8 of 12
            // rows gets a 125 px thumb. Text scrolling takes priority when both groups overflow.
            if (scrollableSubs) {
                scrollY = subrowTop;
                scrollHeight = lastSubrow;
                scrollThumbH = (scrollHeight * visibleSubrows) / textRowCount;
            } else if (scrollable) {
                scrollY = firstRow;
                scrollHeight = topRowHeight;
                scrollThumbH = (scrollHeight * visibleRows) / itemRowCount;
            }

            scrolling = false;
            return;
        }

        CalendarGame.computeScoreLayout();
    }

    /**
     * Interprets a page script from its first byte until opcode 2. Operands are read from the
     * opcode value before any skip test, so a skipped instruction still consumes its bytes and the
     * next opcode lines up.
     */
    private static void runScript(byte[] script) {
        int pos = 0;
        int args8 = 0;
        int args16 = 0;
        boolean skip = false;

        int cmd;
        do {
            cmd = script[pos++];
            if (cmd > 6) {
                args8 = script[pos++];
            }
            if (cmd > 14) {
                args16 = script[pos++];
            }
            // A skip set by opcode 12 or 13 suppresses exactly one following instruction and is
            // then cleared.
            if (skip) {
                skip = false;
            } else {
                switch (cmd) {
                    case 1:
                        menuGlyphs = true;
                        break;
                    case 3:
                        wrapSelection = true;
                        break;
                    case 4:
                        singleLine = true;
                        break;
                    case 5:
                        addWrappedMessage(Device.appTitle);
                        if (Device.isDemo) {
                            addWrappedMessage("Demo " + Device.appVersion + "\n\n");
                        } else {
                            addWrappedMessage(Device.appVersion + "\n\n");
                        }
                        break;
                    case 7:
                        commandType = args8;
                        break;
                    case 9:
                        setMessage(args8);
                        break;
                    case 10:
                        addMessageById(args8);
                        break;
                    case 12:
                        skip = !checkFlag(args8);
                        break;
                    case 13:
                        skip = checkFlag(args8);
                        break;
                    case 15:
                        setCommandA(args8, args16);
                        break;
                    case 16:
                        setCommandB(args8, args16);
                        break;
                    case 20:
                        setCommandLater(args8, args16);
                        break;
                    case 21:
                        showMessageById(args8, args16);
                        break;
                    case 22:
                        setOption(args8, args16);
                        break;
                    case 25:
                        if (!Device.isDemo && Device.brandLink) {
                            addMessage(Device.brandName, args16);
                        }
                        break;
                    case 26:
                        if (Device.isDemo && Device.demoBrandLink) {
                            addMessage(Device.brandName, args16);
                        }
                        break;
                    default:
                        break;
                }
            }
        } while (cmd != 2);
    }

    /**
     * Script conditions for opcodes 12 and 13. Ids 4 to 7 are always true, flags 1, 3 and 8 come
     * from Device, 2 follows the build edition and audio settings, and 9 is true in mode 1. Any
     * other id is false.
     */
    private static boolean checkFlag(int i) {
        boolean b = false;
        switch (i) {
            case 1:
                b = Device.menuEntryEnabled;
                break;
            case 2:
                if (BoxALMidlet.basicEdition && !BoxALMidlet.extendedAudio) {
                    break;
                }
                b = true;
                break;
            case 3:
                b = Device.extraEntryEnabled;
                break;
            case 4:
                b = true;
                break;
            case 5:
                b = true;
                break;
            case 6:
                b = true;
                break;
            case 7:
                b = true;
                break;
            case 8:
                b = Device.softRegions;
                break;
            case 9:
                b = GameCanvas.mode == 1;
                break;
            default:
                break;
        }
        return b;
    }

    /**
     * Title, body text and a confirm that returns to state 3.
     */
    private static void showTextPage(int titleId, int textId) {
        setMessage(titleId);
        addMessageById(textId);
        setCommandA(4, 3);
    }

    /**
     * Resets everything a screen may have set, so each runState starts from defaults: wrap-around
     * on, no commands, an empty row list, no countdown and no pending regions. It also resets
     * Effects, the CalendarGame ticker and, on soft-region devices, all touch regions.
     */
    private static void clearState() {
        menuGlyphs = false;
        messageActive = false;
        wrapSelection = true;
        singleLine = false;
        hasCommand = false;
        commandType = 0;
        commandKeyA = 0;
        commandKeyB = 0;
        pendingSlot = 0;
        selectedB = 0;
        tmpArr = null;
        menuRows.clear();
        rowFlags.clear();
        itemRowCount = 0;
        textRowCount = 0;
        selectedA = 0;
        hintOverlay = 0;
        pendingRow = 0;
        hasPendingA = false;
        hasPendingF = false;
        hasPendingC = false;
        hasPendingD = false;
        hasPendingB = false;
        Effects.reset();
        CalendarGame.tickerBytes = null;
        if (Device.softRegions) {
            GameCanvas.clearRegions();
        }
    }

    /**
     * Sets the screen title, which paint draws via CalendarGame. Ids 46 and 47 show the device
     * brand name instead of a string. Text is lower-cased before encoding with font 0.
     */
    static void setMessage(int msgID) {
        messageActive = true;
        String text = msgID != 47 && msgID != 46 ? AppProps.getString(msgID) : Device.brandName;

        tmpArr = SpriteManager.actors[0].encode(text.toLowerCase());
    }

    /**
     * Sets the left or confirm command. On touch devices with soft regions, commands 1, 4 and 7
     * become tap regions instead of soft-key labels, which leaves commandKeyA at 0. All other
     * combinations set the label and target directly.
     */
    private static void setCommandA(int command, int arg) {
        if (Device.touchEnabled && Device.softRegions) {
            switch (command) {
                case 1:
                    setNewCommandB(arg);
                    return;
                case 4:
                    setNewCommandC(arg);
                    return;
                case 7:
                    setNewCommandD(arg);
                    return;
                default:
                    break;
            }
        }

        commandKeyA = command;
        pendingSlot = arg;
    }

    /**
     * Sets the back command. Commands 3 and 6 become regions on touch devices with soft regions.
     * Otherwise the label goes to commandKeyB and the target to selectedB, which the back key
     * uses.
     */
    private static void setCommandB(int command, int arg) {
        if (Device.touchEnabled && Device.softRegions) {
            switch (command) {
                case 3:
                    setNewCommandA(arg);
                    return;
                case 6:
                    setNewCommandE(arg);
                    return;
                default:
                    break;
            }
        }

        commandKeyB = command;
        selectedB = arg;
    }

    /**
     * Adds an option row. It records the string base, builds the label for the current value with
     * a zero step, applies the value and appends the row with flag 0x80000 plus the option index.
     */
    private static void setOption(int base, int row) {
        selectBase[row] = base;
        cycleOption(row, 0);
        applyOption(row, false);
        menuRows.add(selectText[row]);
        rowFlags.add(524288 | row);
    }

    /**
     * Steps an option's index by delta, wrapping at both ends, and rebuilds its label. With 3
     * values, index 2 + 1 wraps to 0 and index 0 - 1 wraps to 2. A delta of 0 only clamps and
     * refreshes.
     */
    private static void cycleOption(int i, int delta) {
        int idx = isOption[i] + delta;

        byte max = maxIndexes[i];
        if (idx < 0) {
            idx = max - 1;
        }
        if (idx >= max) {
            idx = 0;
        }
        isOption[i] = idx;
        String str = AppProps.getString(selectBase[i] + idx);
        selectText[i] = SpriteManager.actors[0].encode(str.toLowerCase());
    }

    /**
     * Defers a CalendarGame dialog until runState finishes layout. It also turns on menuGlyphs so
     * the rows sit below the header icons.
     */
    private static void setCommandLater(int commandA_, int commandB_) {
        menuGlyphs = true;
        hasCommand = true;
        commandA = commandA_;
        commandB = commandB_;
    }

    private static void showMessageById(int topMsg, int rowFlags_) {
        String text = AppProps.getString(topMsg);
        addMessage(text, rowFlags_);
    }

    /**
     * Adds one unwrapped line in the title font. rowFlags gets the entry at the same index, so the
     * two lists stay parallel.
     */
    private static void addMessage(String text, int rowFlags_) {
        menuRows.add(SpriteManager.actors[0].encode(text.toLowerCase()));
        rowFlags.add(rowFlags_);
    }

    private static void addMessageById(int id) {
        addWrappedMessage(AppProps.getString(id));
    }

    private static void addWrappedMessage(String text) {
        wrapText(text, cardWidth, menuRows, 3);
        for (int i = 0; i < textLineCount; i++) {
            rowFlags.add(65536);
        }
    }

    /**
     * Adds a title and value pair: a left title flagged 0x30000 followed by a right value flagged
     * 0x50000. layoutRows then puts the value on the title's line.
     */
    private static void addTitledMessage(int topMsgID, String bottomText) {
        menuRows.add(SpriteManager.actors[3].encode(AppProps.getString(topMsgID).trim().toLowerCase()));
        rowFlags.add(196608);
        menuRows.add(SpriteManager.actors[3].encode(bottomText.trim().toLowerCase()));
        rowFlags.add(327680);
        textLineCount++;
    }

    /**
     * Per-frame update for the menu screens. Calendar, board, ranking, trophy, community, name and
     * calendar-input screens get their own CalendarGame handlers, and the rest use
     * handleNavigation. The soft keys are then refreshed for canvas states 4, 7 and 2.
     */
    static void handleInput() {
        CalendarGame.tickFrame();
        // Advances the post-switch counter started by handleNavigation and stops it after it
        // reaches 8.
        if (statusTop != 0 && ++statusTop == 8) {
            statusTop = 0;
        }

        switch (screenState) {
            case 7:
                CalendarGame.handleInput();
                handleNavigation();
                break;
            case 9:
                CalendarGame.updateBoard();
                break;
            case 31:
                CalendarGame.updateResultWait();
                break;
            case 41:
            case 42:
                CalendarGame.handleTrophyInput();
                handleNavigation();
                break;
            case 43:
                CalendarGame.handleCommunityInput();
                break;
            case 44:
                CalendarGame.handleNameInput();
                break;
            case 45:
                CalendarGame.handleCalendarInput();
                break;
            default:
                handleNavigation();
                break;
        }

        if (GameCanvas.state == 4 || GameCanvas.state == 7 || GameCanvas.state == 2) {
            // While CalendarGame shows its own overlay, its commands take the soft keys instead of
            // this screen's.
            if (CalendarGame.screenState == 1) {
                GameCanvas.setSoftLabels(CalendarGame.leftCommand, CalendarGame.rightCommand);
                return;
            }
            GameCanvas.setSoftLabels(commandKeyA, commandKeyB);
        }
    }

    /**
     * Turns one frame of input into actions. A running countdown blocks all input until it fires.
     * After that come region taps, touch drags and row taps, then the back key, the confirm key,
     * option left and right, and finally movement up and down.
     */
    private static void handleNavigation() {
        int keys = GameCanvas.keysPressed;
        int held = GameCanvas.keysSnapshot;

        // Touch gestures are merged into the key bits and then cleared, so each gesture is used
        // once.
        if (Device.touchEnabled) {
            keys |= GameCanvas.gestureKeys;
            GameCanvas.gestureKeys = 0;
            held |= GameCanvas.gestureKeysHeld;
            GameCanvas.gestureKeysHeld = 0;
        }

        if (hintOverlay > 0) {
            hintOverlay--;
            if (hintOverlay == 0) {
                GameCanvas.keysPressed = 0;
                // The selection is saved only if it is past row 0, so a stale value in savedRows
                // is not overwritten by 0.
                if (selectedA > 0 && screenState < 14) {
                    savedRows[screenState] = selectedA;
                }
                statusTop = 1;
                runState(pendingRow);
            }
            return;
        }

        // Region taps are checked in order 3, 1 and 0, and a later tap overrides the target of an
        // earlier one. Any resulting target plays a sound and ends the frame.
        if (Device.softRegions) {
            int type = 0;
            if (GameCanvas.consumeRegionTap(3)) {
                pendingRow = selectedB;
                hintOverlay = 1;
                type = 4;
            }
            if (GameCanvas.consumeRegionTap(1)) {
                pendingRow = selectedB;
                hintOverlay = 1;
                type = 4;
            }
            if (GameCanvas.consumeRegionTap(0)) {
                pendingRow = pendingSlot;
                hintOverlay = 1;
                type = 2;
            }
            if (pendingRow != 0) {
                SoundPlayer.playEffect(type);
                return;
            }

            // Region 2 confirms. It goes to pendingSlot when one is set; otherwise it opens the
            // selected row's target with a 3-frame countdown, but only for rows that are neither
            // text nor options.
            if (GameCanvas.consumeRegionTap(2)) {
                if (pendingSlot > 0) {
                    hintOverlay = 1;
                    pendingRow = pendingSlot;
                    SoundPlayer.playEffect(2);
                    return;
                }
                int args;
                if (selectedA >= 0 && rowFlags != null && selectedA < rowFlags.size()
                        && ((args = rowFlags.get(selectedA)) & 0x90000) == 0) {
                    hintOverlay = 3;
                    pendingRow = args;
                    SoundPlayer.playEffect(2);
                }
                return;
            }
        }

        hiliteRow = -1;

        if (Device.touchEnabled) {
            if (scrolling) {
                if (!GameCanvas.pointerDown) {
                    scrolling = false;
                } else if (scrollableSubs) {
                    // One row's share of the track is a step, and dragging past two thirds of a
                    // step scrolls one row. With a 120 px track and 12 lines, a step is 10 and the
                    // threshold 6: a drag of 25 scrolls 2 lines and leaves 5 pending.
                    int step = scrollHeight / textRowCount;
                    int dragSize = step * 2 / 3;
                    while (GameCanvas.dragDy > dragSize && firstSelectSubrows < textRowCount - visibleSubrows) {
                        firstSelectSubrows++;
                        GameCanvas.dragDy -= step;
                    }
                    while (GameCanvas.dragDy < -dragSize && firstSelectSubrows > 0) {
                        firstSelectSubrows--;
                        GameCanvas.dragDy += step;
                    }
                } else if (scrollable) {
                    int step = scrollHeight / itemRowCount;
                    int dragSize = step * 2 / 3;
                    while (GameCanvas.dragDy > dragSize && firstSelectRows < itemRowCount - visibleRows) {
                        firstSelectRows++;
                        GameCanvas.dragDy -= step;
                        // Item scrolling drags the selection along so it stays inside the visible
                        // rows.
                        if (selectedA < firstSelectRows) {
                            selectedA = firstSelectRows;
                        }
                    }
                    while (GameCanvas.dragDy < -dragSize && firstSelectRows > 0) {
                        firstSelectRows--;
                        GameCanvas.dragDy += step;
                        if (selectedA > firstSelectRows + visibleRows - 1) {
                            selectedA = firstSelectRows + visibleRows - 1;
                        }
                    }
                }
            } else if (GameCanvas.tapInRegion(scrollThumbX - 10, scrollThumbY, scrollThumbX + 10, scrollThumbY + scrollThumbH)) {
                scrolling = true;
            }

            // The same scroll shift paintRows applies, so hit tests match the drawn rows.
            int choiceY = firstRow - firstSelectRows * rowPitch;
            for (int j = firstSelectRows; j < firstSelectRows + visibleRows && j < itemRowCount; j++) {
                int[] rowRect = rowRects.get(j);
                int rowFlag = rowFlags.get(j);

                if (GameCanvas.isScrolling()) {
                    hiliteRow = j;
                }

                int rowY1 = rowRect[1] - scrollPxPos + choiceY;
                int rowY2 = rowRect[3] + scrollPxPos + choiceY;
                int hotspotWidth = SpriteManager.images[10].frameWidth(0);

                if ((rowFlag & 0x80000) != 0) {
                    int option = rowFlag & 0xFF;
                    // Left half of an option row steps back, right half steps forward.
                    if (GameCanvas.tapInRegion(0, rowY1, hotspotWidth >> 1, rowY2)) {
                        if (selectedA != j) {
                            selectedA = j;
                            CalendarGame.scrollDistance = 0;
                        } else {
                            cycleOption(option, -1);
                            applyOption(option, true);
                            CalendarGame.startKeyRepeat(3, j);
                            SoundPlayer.playEffect(3);
                        }
                    } else if (GameCanvas.tapInRegion(hotspotWidth >> 1, rowY1, hotspotWidth, rowY2)) {
                        if (selectedA != j) {
                            selectedA = j;
                            CalendarGame.scrollDistance = 0;
                        } else {
                            cycleOption(option, 1);
                            applyOption(option, true);
                            CalendarGame.startKeyRepeat(4, j);
                            SoundPlayer.playEffect(3);
                        }
                    }
                } else if (GameCanvas.tapInRegion(0, rowY1, hotspotWidth, rowY2)) {
                    if (selectedA == j) {
                        if (pendingSlot > 0) {
                            pendingRow = pendingSlot;
                            hintOverlay = 3;
                            SoundPlayer.playEffect(2);
                            return;
                        }

                        if ((rowFlag & 0x90000) == 0) {
                            pendingRow = rowFlag;
                            hintOverlay = 3;
                            SoundPlayer.playEffect(2);
                            return;
                        }
                    } else {
                        selectedA = j;
                        CalendarGame.scrollDistance = 0;
                    }
                    return;
                }
            }
        }

        // Back key, bit 1024. It starts a 1-frame countdown to selectedB when one is set and is
        // otherwise ignored.
        if ((GameCanvas.keysPressed & 1024) != 0) {
            if (selectedB > 0) {
                pendingRow = selectedB;
                hintOverlay = 1;
                SoundPlayer.playEffect(4);
            }
            return;
        }

        // Pages with singleLine confirm only on bit 512; other pages also accept the other bits in
        // this mask.
        int hotspotKey = singleLine ? 512 : 131600;
        if ((GameCanvas.keysPressed & hotspotKey) != 0) {
            if (pendingSlot > 0) {
                hintOverlay = 1;
                pendingRow = pendingSlot;
                SoundPlayer.playEffect(2);
                return;
            }

            int args;
            if (selectedA >= 0 && rowFlags != null && selectedA < rowFlags.size()
                    && ((args = rowFlags.get(selectedA)) & 0x90000) == 0) {
                hintOverlay = 3;
                pendingRow = args;
                SoundPlayer.playEffect(2);
            }
            return;
        }

        // The next and previous directions each combine two key bits. The same masks are tested
        // against the held snapshot to drive key repeat.
        boolean next = (keys & 0x100008) != 0;
        boolean previous = (keys & 0x4004) != 0;
        boolean nextHeld = (held & 0x100008) != 0;
        boolean previousHeld = (held & 0x4004) != 0;

        // Held keys repeat after a short delay.
        if (next) {
            // A new press arms 5 frames. A held key counts down and fires when it reaches 0, then
            // re-arms at 2, so holding gives a step on the 5th frame and then every 2nd frame.
            cursorBlinkTimer = 5;
        } else if (nextHeld && --cursorBlinkTimer <= 0) {
            next = true;
            cursorBlinkTimer = 2;
        }

        if (previous) {
            cursorBlinkTimer = 5;
        } else if (previousHeld && --cursorBlinkTimer <= 0) {
            previous = true;
            cursorBlinkTimer = 2;
        }

        // With a single item row, left and right act on it even if selectedA points elsewhere.
        int row = selectedA;
        if (itemRowCount == 1) {
            row = 0;
        }

        int rowFlag;
        if (rowFlags != null && row >= 0 && row < rowFlags.size()
                && ((rowFlag = rowFlags.get(row)) & 0x80000) != 0) {
            int keysCheck = 0;
            // Right and left step the focused option by +1 and -1. Both at once cancel out, and
            // then nothing changes or plays.
            if ((keys & 0x40002) != 0) {
                CalendarGame.startKeyRepeat(4, row);
                keysCheck++;
            }

            if ((keys & 0x10001) != 0) {
                CalendarGame.startKeyRepeat(3, row);
                keysCheck--;
            }

            if (keysCheck != 0) {
                cycleOption(rowFlag & 0xFF, keysCheck);
                applyOption(rowFlag & 0xFF, true);
                SoundPlayer.playEffect(3);
            }
        }

        // When the text overflows, up and down scroll the text instead of moving the selection. A
        // step back ends the frame.
        if (scrollableSubs) {
            if (next && firstSelectSubrows < textRowCount - visibleSubrows) {
                firstSelectSubrows++;
            }

            if (previous && firstSelectSubrows > 0) {
                firstSelectSubrows--;
                return;
            }
        } else if (itemRowCount > 0) {
            int previousRow = selectedA;
            int direction = 0;

            // Moving past the last row wraps to row 0 when wrapSelection is set, and so does
            // moving back past row 0. Otherwise the cursor stops at the end. The scroll offset
            // follows so the new row is visible.
            if (next) {
                direction = 2;
                if (selectedA < itemRowCount - 1) {
                    selectedA++;
                    if (selectedA > firstSelectRows + visibleRows - 1) {
                        firstSelectRows = selectedA - visibleRows + 1;
                    }
                } else if (wrapSelection) {
                    selectedA = 0;
                    firstSelectRows = 0;
                }
            }

            if (previous) {
                direction = 1;
                if (selectedA > 0) {
                    selectedA--;
                    if (selectedA < firstSelectRows) {
                        firstSelectRows = selectedA;
                    }
                } else if (wrapSelection) {
                    // With 12 rows and 8 visible, wrapping back from row 0 selects row 11 and
                    // scrolls to offset 4.
                    selectedA = itemRowCount - 1;
                    if (firstSelectRows < itemRowCount - visibleRows) {
                        firstSelectRows = itemRowCount - visibleRows;
                    }
                }
            }

            // On the language screen each move switches selectedLevel to the row's language and
            // clears the soft labels.
            if (selectedA != previousRow) {
                CalendarGame.startKeyRepeat(direction, selectedA);
                SoundPlayer.playEffect(3);
                if (screenState == 40) {
                    AppProps.selectedLevel = (byte) rowFlags.get(selectedA);
                    GameCanvas.setSoftLabels(0, 0);
                }
            }
        }
    }

    /**
     * Draws a frame in layers: background and grid, the header icons when menuGlyphs is set, the
     * blinking demo label, the title, the screen body, and last any CalendarGame overlay so it
     * sits on top.
     */
    public static void paint(Graphics g) {
        animTick++;

        SpriteManager.drawScreenBackground(g);
        CalendarGame.drawGrid(g, menuGlyphs);

        if (menuGlyphs && SpriteManager.topRow != 0) {
            boolean topLoaded = SpriteManager.isLoaded(SpriteManager.topRow);
            boolean bottomLoaded = SpriteManager.isLoaded(SpriteManager.bottomRow);
            int iconX = 0;

            // Both icons share one x, centered on the width of the top icon when it is loaded and
            // otherwise on the bottom one. The bottom icon is drawn at y 4 and the top icon below
            // it.
            if (topLoaded) {
                iconX = GameCanvas.screenWidth - SpriteManager.images[SpriteManager.topRow].frameWidth(0) >> 1;
            } else if (bottomLoaded) {
                iconX = GameCanvas.screenWidth - SpriteManager.images[SpriteManager.bottomRow].frameWidth(0) >> 1;
            }

            if (topLoaded) {
                SpriteManager.images[SpriteManager.topRow].draw(g, iconX, 4 + (bottomLoaded ? SpriteManager.images[SpriteManager.bottomRow].frameHeight(0) + 2 : 0), 0);
            }

            if (bottomLoaded) {
                SpriteManager.images[SpriteManager.bottomRow].draw(g, iconX, 4, 0);
            }
        }

        // The demo label on the main menu shows while bit 4 of the frame count is clear, so it
        // alternates 4 frames on and 4 frames off.
        if (Device.isDemo && screenState == 1 && (GameCanvas.frameCount & 4) == 0) {
            int x = GameCanvas.screenWidth - SpriteManager.barTable[7];
            int y = SpriteManager.barTable[8];
            SpriteManager.actors[0].drawString(g, AppProps.getString(13).toLowerCase(), x, y, 8, false);
        }

        if (messageActive) {
            CalendarGame.drawHeader(g);
            CalendarGame.drawImage(g, tmpArr, SpriteManager.barTable[7], SpriteManager.barTable[8], 0, 0);
        }

        switch (screenState) {
            case 7:
                CalendarGame.drawCalendar(g, true);
                break;
            case 9:
                CalendarGame.drawBackground(g);
                CalendarGame.drawTiles(g);
                CalendarGame.drawTicker(g);
                break;
            case 10:
                if (GameCanvas.activeScene != null) {
                    SolitaireGame.paintPiles(g);
                    CalendarGame.drawGrid(g, false);
                }
                paintRows(g);
                break;
            case 31:
                CalendarGame.drawRanking(g);
                break;
            case 41:
            case 42:
                CalendarGame.drawTrophies(g);
                break;
            case 43:
                if (CalendarGame.inputMode != 0) {
                    CalendarGame.drawKeyboardPanel(g);
                } else {
                    CalendarGame.drawCommunityMessages(g);
                    CalendarGame.inputFieldY = GameCanvas.screenHeight - CalendarGame.bottomBarHeight - CalendarGame.textHeight(1) - SpriteManager.images[35].frameHeight(9);
                    CalendarGame.drawNameEntry(g, CalendarGame.boxX, CalendarGame.inputFieldY, 1);
                }
                break;
            case 44:
                if (CalendarGame.inputMode != 0) {
                    CalendarGame.drawKeyboardPanel(g);
                } else {
                    CalendarGame.drawPage(g);
                }
                break;
            case 45:
                CalendarGame.drawHeader(g);
                CalendarGame.drawCalendar(g, false);
                break;
            default:
                paintRows(g);
                break;
        }

        CalendarGame.keyPressCount++;
        if (CalendarGame.screenState != 0) {
            CalendarGame.drawMessage(g);
        }
    }

    /**
     * Draws the visible item rows, then the visible text lines, then a scrollbar if either group
     * overflows. Positions come from the boxes built by layoutRows plus the current scroll shift.
     */
    private static void paintRows(Graphics g) {
        int offsetY = firstRow - firstSelectRows * rowPitch;
        int maxRow = menuRows.size();
        int gap = rowHeight >> 1;
        int hiliteWidth = SpriteManager.images[10].frameWidth(0);
        int arrowWidth = SpriteManager.images[14].frameWidth(0);

        for (int i = firstSelectRows; i < firstSelectRows + visibleRows && i < itemRowCount; i++) {
            byte[] rowText = menuRows.get(i);
            int[] rect = rowRects.get(i);
            int rowChoice = rowFlags.get(i);
            boolean isChoice = false;

            if ((rowChoice & 0x80000) != 0) {
                isChoice = true;
                rowText = selectText[rowChoice & 0xFF];
            }

            boolean isHilite = false;
            if (i == selectedA || i == hiliteRow) {
                isHilite = true;
            }

            int indent = hiliteWidth * 4 / 5;
            int rowOffset = rect[1] + offsetY;
            int arrowOffset = 0;

            // The highlight bar slides in towards its target position.
            if (isHilite) {
                // The highlight slides in. scrollDistance is fixed-point with 10 fraction bits and
                // closes a quarter of the gap to scrollRange each frame. With a range of 40 px the
                // offset runs 0, 10, 17 and so on, and the bar, drawn from minus the range, ends
                // at x 0.
                arrowOffset = CalendarGame.scrollDistance >> 10;
                CalendarGame.scrollDistance += CalendarGame.scrollRange - CalendarGame.scrollDistance >> 2;
            }

            if (isHilite) {
                SpriteManager.images[10].draw(g, -(CalendarGame.scrollRange >> 10) + arrowOffset, rowOffset, 0);
            }

            if (isChoice) {
                SpriteImage spriteImage;
                int leftFrame;
                int rightFrame;
                int frameStep;

                if (Device.touchEnabled) {
                    spriteImage = SpriteManager.images[15];
                    leftFrame = 0;
                    rightFrame = 1;
                    frameStep = 2;
                } else {
                    spriteImage = SpriteManager.images[14];
                    leftFrame = 3;
                    rightFrame = 1;
                    frameStep = 4;
                }

                // A frame stays on its pressed look only while its hold timer runs for this row.
                // Otherwise frameStep is added, so on key devices the right arrow shows frame 5
                // instead of 1 and the left arrow frame 7 instead of 3.
                if (CalendarGame.downHoldTimer == 0 || CalendarGame.pendingArg != i) {
                    rightFrame = 1 + frameStep;
                }
                if (CalendarGame.upHoldTimer == 0 || CalendarGame.pendingArg != i) {
                    leftFrame += frameStep;
                }

                spriteImage.drawFrame(g, indent + arrowWidth + arrowWidth + arrowOffset, rowOffset + gap - 1, rightFrame, 0);
                spriteImage.drawFrame(g, arrowWidth + arrowOffset, rowOffset + gap - 1, leftFrame, 0);
            }

            // A highlighted row in a list of more than one gets two more arrow frames, 3 px above
            // and at the text line, with frames chosen by the left and right hold timers.
            if (isHilite && itemRowCount > 1) {
                SpriteManager.images[14].drawFrame(g, indent + arrowWidth + arrowOffset, rowOffset + gap - 3, CalendarGame.rightHoldTimer == 0 ? 4 : 0, 0);
                SpriteManager.images[14].drawFrame(g, indent + arrowWidth + arrowOffset, rowOffset + gap, CalendarGame.leftHoldTimer == 0 ? 6 : 2, 0);
            }

            SpriteManager.actors[0].drawEncoded(g, rowText, indent + arrowOffset, rowOffset + gap, 10, null, 0, 0);
        }

        // Text lines are shifted by firstSelectSubrows lines. When the text scrolls they move left
        // by one sixteenth of the width to clear the scrollbar.
        int rowY = subrowTop - firstSelectSubrows * textLineHeight;
        int itemOffset = scrollableSubs ? -(screenWidth >> 4) : 0;

        int nItemsVisible = 0;
        for (int rowIdx = firstSelectSubrows; nItemsVisible < visibleSubrows && rowIdx < maxRow; rowIdx++) {
            byte[] rowText = menuRows.get(rowIdx);
            int[] rect = rowRects.get(rowIdx);
            int rowChoice = rowFlags.get(rowIdx);
            SpriteManager.actors[3].drawEncoded(g, rowText, rect[0] + itemOffset, rect[1] + rowY, 0, null, 0, 0);

            // Left titles are not counted, so a title and value pair uses one of the visible
            // lines.
            if ((rowChoice & 0x20000) == 0) {
                nItemsVisible++;
            }
        }

        if (scrollableSubs || scrollable) {
            int position;
            if (scrollableSubs) {
                // The thumb offset is the scroll position's share of the track. Offset 4 of 12
                // rows on a 188 px track gives 62 px.
                position = firstSelectSubrows * scrollHeight / textRowCount;
            } else {
                position = firstSelectRows * scrollHeight / itemRowCount;
            }

            int x = screenWidth - (screenWidth >> 3);
            SpriteImage expected = SpriteManager.images[13];
            short scrollbarH = SpriteManager.barTable[0];
            int bottom = scrollY + scrollHeight - scrollbarH;
            expected.drawFrame(g, x, scrollY, 0, 0);

            // The track and the thumb are each an end cap, middle frames tiled every half cap
            // height, and an end cap. Track frames are 0, 2 and 4 and thumb frames are 1, 3 and 5.
            for (int y = scrollY + scrollbarH; y < bottom; y += scrollbarH / 2) {
                expected.drawFrame(g, x, y, 2, 0);
            }

            expected.drawFrame(g, x, bottom, 4, 0);
            int thumbBottom = scrollY + position + scrollThumbH - scrollbarH;
            expected.drawFrame(g, x, scrollY + position, 1, 0);

            for (int y = scrollY + position + scrollbarH; y < thumbBottom; y += scrollbarH / 2) {
                expected.drawFrame(g, x, y, 3, 0);
            }

            expected.drawFrame(g, x, thumbBottom, 5, 0);
            // The thumb position is stored for the next frame's touch hit test in
            // handleNavigation.
            scrollThumbX = x;
            scrollThumbY = scrollY + position;
        }
    }

    /**
     * Breaks text into lines that fit width pixels in font `layout` and appends each trimmed,
     * encoded line to sink, counting them in textLineCount. Spaces are soft break points; '|' and
     * characters below space force a break. A single word wider than the limit is emitted on its
     * own line. The sink and font are kept in statics for appendWord.
     */
    public static void wrapText(String text, int width, TextList sink, int layout) {
        textSink = sink;
        textFontIndex = layout;

        textLineCount = 0;
        int start = 0;
        int lastBreak = 0;
        int end = 0;
        boolean forceBreak = false;

        while (end < text.length()) {
            char ch = text.charAt(end);
            // Leading spaces of a line are skipped. A '|' or a control character marks a forced
            // break that is handled after the width check.
            if (ch <= ' ' || ch == '|') {
                if (ch >= ' ' && ch != '|') {
                    // Skip leading spaces of a line.
                    if (end == start) {
                        end++;
                        lastBreak = end;
                        start = end;
                        continue;
                    }
                } else {
                    forceBreak = true;
                }

                int lastEnd = end;
                int lineLen = measureWord(layout, text, start, end);

                // While the line up to this break is too wide, it emits the part up to the last
                // fitting break and measures again. When there is no earlier break, lastBreak
                // moves to end and the overlong word goes out whole.
                while (lineLen > width) {
                    if (start == lastBreak) {
                        lastBreak = end;
                    }
                    appendWord(text, start, lastBreak);
                    start = lastBreak;

                    if (text.charAt(start) == ' ') {
                        start++;
                    }

                    lastBreak = end;
                    if (end > start) {
                        lineLen = measureWord(layout, text, start, end);
                    } else {
                        lineLen = 0;
                    }
                    if (lineLen == 0) {
                        forceBreak = false;
                    }
                }

                lastBreak = lastEnd;
                if (forceBreak) {
                    appendWord(text, start, end);
                    lastBreak = end + 1;
                    start = end + 1;
                    forceBreak = false;
                }
            }

            end++;
        }

        // The tail after the last break is checked again. With a width that fits "the cat" but not
        // "the cat sat", the loop leaves start 0 and lastBreak 7, so "the cat" is emitted and then
        // "sat".
        if (end > start) {
            int lineLen = measureWord(layout, text, start, end);

            if (lineLen > width && start < lastBreak) {
                appendWord(text, start, lastBreak);
                start = lastBreak + 1;
            }

            if (start < end) {
                appendWord(text, start, end);
            }
        }
    }

    /**
     * Width in pixels of text[i, j) in the given font.
     */
    private static int measureWord(int format, String text, int i, int j) {
        return SpriteManager.actors[format].stringWidth(Actor.substring(text, i, j));
    }

    /**
     * Emits one line. Surrounding spaces are trimmed before encoding, and the line count used by
     * callers goes up.
     */
    private static void appendWord(String str, int i, int j) {
        String s = Actor.substring(str, i, j);
        textSink.add(SpriteManager.actors[textFontIndex].encode(s.trim()));
        textLineCount++;
    }

}
