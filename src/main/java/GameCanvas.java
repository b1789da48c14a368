/*
 * Runs the game one update at a time and draws each frame. updateFrame reads keys and touch, holds
 * everything while paused, advances a clock that leaves out paused time, then steps a numbered
 * state machine: the boot, loading and game-load states spread their work over several updates,
 * menu states hand off to GameScreen, and state 6 runs the active SolitaireGame. render lays out
 * the screen on its first call, then paints whatever renderState selects, with effects, touch
 * strips and soft-key labels on top. changeState moves between states: exitState cleans up the old
 * state, then enterState sets the labels and renderState for the new one. All fields are static,
 * so input bits, labels, the score table and the random generator are shared with other classes
 * through the class itself.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen.
 *
 * <p>Central coordinator: application lifecycle, input, state
 * management, timing, shared services (random numbers, score table,
 * soft-key bar) and rendering dispatch.</p>
 */
public final class GameCanvas extends AppProps {

    /**
     * The tap margin pads the soft-key labels from the screen edges and lifts the loading footer;
     * the inset widens each soft-key touch strip past its label.
     */
    private static final int LAYOUT_TAP_MARGIN = 2, LAYOUT_INSET = 4;

    /**
     * Game created by startGame; state 6 updates it and renderState 9 paints it, so startGame must
     * run before either is reached.
     */
    static SolitaireGame activeScene;
    /**
     * Top-level state stepped by updateFrame; set through changeState, except exitApp, which sets
     * 1 directly.
     */
    static int state;
    /**
     * Values given to startGame; with designFlag above 0, mode 3 makes state 5 mark images by
     * difficulty rather than by season.
     */
    static int startId, mode;
    /**
     * Step within the current state; enterState resets it to 0, and the loading states advance it
     * once per update.
     */
    static int subState;
    /**
     * During boot, the time the logo appeared; in state 1, the time after which the app exits.
     */
    static long deadline;
    /**
     * Chooses what drawFrame paints; set by enterState, and moved from logo to loading screen
     * during boot.
     */
    static int renderState;
    static long frameTime = 1L;   // game time without the time spent paused
    static long timeOffset;       // total time spent paused

    static int frameCount;
    static int frameDelta;    // milliseconds since last frame

    static int frameTicks = 2;

    static int screenWidth, screenHeight, centerX, centerY;

    /**
     * Keys down now, kept by onKeyPressed and onKeyReleased: 1, 2, 4 and 8 for the mapped
     * direction codes, 0x10, 0x400000 and 0x800000 for other mapped codes, and 4096 << d for digit
     * d.
     */
    static int keysHeld = 0;
    /**
     * Rebuilt by each readInput: keys that went down since the last call, plus soft-key bits 0x200
     * and 0x400 and the double-tap bit 0x1000000.
     */
    static int keysPressed;
    /**
     * keysHeld as of this readInput, carrying the double-tap bit while the repeated keys stay
     * held.
     */
    static int keysSnapshot;
    static int prevKeys;

    /**
     * Double-tap tracking: lastKeyMask and lastKeyTime describe the last new press, and the flag
     * holds while that press continues a double tap.
     */
    static boolean doubleTapFlag = false;
    static int lastKeyMask;
    static long lastKeyTime;

    /**
     * Set by setSoftKey; the next readInput turns each into one keysPressed bit and clears it.
     */
    static boolean softLeftFlag;
    static boolean softRightFlag;


    /**
     * pointerX and pointerY hold the last press position until tapInRegion consumes it or
     * updatePointer expires it, -1 meaning none; lastPointerX and lastPointerY hold the previous
     * touch sample for drag sums.
     */
    static int pointerX, pointerY, lastPointerX, lastPointerY;
    static int gestureKeys, gestureKeysHeld;   // key bits made by touch gestures
    /**
     * Drag distance summed since the press; zeroed on press and on release.
     */
    static int dragDx, dragDy;
    static int dragStartX, dragStartY;
    /**
     * readInput calls left before an unconsumed press position is dropped.
     */
    static int pointerTimeout;
    static boolean pointerDown = false;
    /**
     * True when this press came within DOUBLE_TAP_MS of the previous one.
     */
    static boolean isDoubleTap = false;
    static long lastTouchTime;
    private static final int DOUBLE_TAP_MS = 500;


    /**
     * Up to eight touch strips along the bottom edge, each with a bit mask of ACTIVE, PRESSED and
     * CLICKED.
     */
    private static final int MAX_REGIONS = 8;
    private static final int REGION_ACTIVE = 1, REGION_PRESSED = 2, REGION_CLICKED = 4;
    /**
     * Image index per strip, masked to 0..255 when drawn.
     */
    static int[] regionImageIds = {71, 72, 73, 74, 75, 76, 77, 78};
    static int[] regionStates = new int[MAX_REGIONS];
    /**
     * 0 anchors the strip at the left edge, 1 at the right; set by activateRegion.
     */
    static int[] regionSides = new int[MAX_REGIONS];
    /**
     * One size shared by every strip for hit testing in updateRegions.
     */
    static int regionWidth;
    static int regionHeight;

    /**
     * Soft-key commands saved by pauseGame and restored when the pause ends.
     */
    static int pausedLeftCmd, pausedRightCmd;

    /**
     * 13 rows of 8 ints, allocated by resetGame and stored in record 2 as 416 bytes.
     */
    public static int[][] scoreTable;

    /**
     * Created by resetGame, so randomFraction, seedRandom and nextRandom need boot step 1 to have
     * run.
     */
    private static Random random;

    private static final int QUEUE_SIZE = 16;
    /**
     * Digits in press order for nextKey; at most 16 are kept and further presses are dropped.
     */
    public static int[] keyQueue = new int[QUEUE_SIZE];
    public static int keyQueueSize;

    /**
     * Command ids behind the soft-key labels. A label is drawn only for ids above 0, but readInput
     * tests the touch strip for a side whenever its id is not -1, so after setSoftLabels(0, 0) the
     * strips still respond with no label shown.
     */
    static int softLeftCmd = -1;
    static int softRightCmd = -1;
    /**
     * Recomputed on every drawFrame from the font height and the bar table.
     */
    static int softLabelY = 0;
    /**
     * Encoded label text and its pixel width, rebuilt only when setSoftLabels gets a new command.
     */
    static byte[] leftLabel = null;
    static int leftLabelWidth;
    static byte[] rightLabel = null;
    static int rightLabelWidth;

    static Image logoImage;
    static int logoWidth, logoHeight;

    /**
     * Quarter-turn step of the loading spinner, cycling 0..3 once per drawLoading.
     */
    public static int spinFrame;


    /**
     * Bulk-load counters for state 3; loadProgress is scaled so that 256 means done.
     */
    static int resourceIndex;
    static int resourceCount;
    static int loadProgress = 0;

    /**
     * Makes the first render lay out the screen from the canvas size.
     */
    private static boolean needsInit = true;

    /**
     * Above 0 means paused: updateFrame only waits for input, and drawFrame shows the pause text
     * at depth 1. pauseStart is when the pause began, less AppProps.pauseAdjust.
     */
    static int pauseDepth = 0;
    static long pauseStart;


    /**
     * Starts in boot state 0 at step 0, with nothing drawn yet.
     */
    public GameCanvas() {
        state = 0;
        subState = 0;
        renderState = 0;
    }

    /**
     * Clears input and the pause total, seeds the random generator from the current time, and
     * allocates a zeroed 13 by 8 score table that readScoreTable later fills.
     */
    private static void resetGame() {
        keysPressed = 0;
        pointerY = pointerX = -1;
        AppProps.touchY = AppProps.touchX = -1;
        timeOffset = 0;
        random = new Random(currentTime());
        scoreTable = new int[13][];
        for (int i = 0; i < 13; i++)
            scoreTable[i] = new int[8];
    }

    /**
     * Stores size and centre, sets the aspect flags, then has images, GameScreen and any active
     * game rebuild for the new size.
     */
    private static void layoutScreen(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        // At least 9:8 sets wideScreen and at least 8:9 sets tallScreen. For 240x320, 1920 < 2880
        // so it is not wide, and 2560 >= 2160 so it is tall; a square screen sets neither, since
        // 8w < 9w.
        Device.wideScreen = screenWidth * 8 >= screenHeight * 9;
        Device.tallScreen = screenHeight * 8 >= screenWidth * 9;

        SpriteImage.setScreenSize(screenWidth, screenHeight);

        SpriteImage.rebuild();
        GameScreen.update(state == 4);

        if (activeScene != null) {
            activeScene.updateLayout();
        }
    }

    /**
     * One update. Order matters: input first, then pause handling, which returns before the clock,
     * the states, Effects.update and endFrame, then sound, the clock, the state step and the frame
     * end.
     */
    public final void updateFrame() {
        frameCount++;

        // Boot state 0 skips input, touch strips, pause checks and sound, since Device and the
        // sprites are not loaded yet.
        if (state != 0) {
            if (AppProps.hasPointer) {
                Device.touchEnabled = true;
            }
            readInput();
            if (Device.softRegions) {
                updateRegions();
            }
            if (pauseDepth > 0) {
                boolean skip = false;
                // While paused, any new key or any tap on the screen ends the pause. The paused
                // span joins timeOffset so frameTime does not jump, and the saved labels come
                // back.
                if (Device.touchEnabled && tapInRegion(0, 0, screenWidth, screenHeight)) {
                    skip = true;
                }
                if (keysPressed != 0) {
                    skip = true;
                }
                if (skip) {
                    timeOffset += currentTime() - pauseStart;
                    pauseDepth = 0;
                    setSoftLabels(pausedLeftCmd, pausedRightCmd);
                    resumeGame();
                }
                return;
            }
            SoundPlayer.update();
        }
        // frameTime leaves out paused time; frameDelta is the gap since the last update, e.g. 1000
        // then 1050 gives 50.
        long lastUpdate = frameTime;
        frameTime = currentTime() - timeOffset;
        frameDelta = (int) (frameTime - lastUpdate);
        switch (state) {
            case 0:
                switch (subState) {
                    // Boot runs over four updates: logo, then core data and saves, then first
                    // images, then the choice of next state.
                    case 0:
                        loadLogo();
                        deadline = currentTime();
                        renderState = 1;
                        subState++;
                        break;
                    case 1:
                        pauseDepth = 0;
                        resetGame();
                        Device.init();
                        SpriteImage.loadPack("/res.dat");
                        SpriteManager.selectTables(2);
                        subState++;
                        break;
                    case 2:
                        CalendarGame.initialize();
                        Effects.init();
                        setDefaultOptions();
                        loadSaveData();
                        SpriteManager.loadSprites(2);
                        subState++;
                        break;
                    case 3:
                        SpriteManager.loadImage(0);
                        // A negative languageIndex leads to state 2 with two extra images loaded;
                        // otherwise language loading goes on in state 3.
                        if (languageIndex < 0) {
                            SpriteManager.loadImage(10);
                            SpriteManager.loadImage(14);
                            changeState(2);
                        } else {
                            changeState(3);
                        }
                        break;
                }
                break;

            case 1:
                // Exit screen: it quits once deadline passes. With the exit prompt, soft-left
                // opens Device.exitTarget before quitting, and soft-right quits at once.
                if (currentTime() >= deadline) {
                    exitApp();
                    break;
                }

                if (Device.exitPrompt) {
                    if ((keysPressed & 0x200) != 0) {
                        AppProps.openExitTarget(Device.exitTarget);
                        exitApp();
                    }
                    if ((keysPressed & 0x400) != 0) {
                        exitApp();
                    }
                }
                break;

            case 2:
            case 4:
            case 7:
                GameScreen.handleInput();
                break;

            case 3:
                switch (subState) {
                    case 0:
                        SpriteManager.initLayout(CalendarGame.hourOfDay);
                        break;

                    case 1:
                        // While loadOneMarked returns true, the decrement cancels the increment
                        // below, so step 1 loads one item per update; once it returns false, the
                        // loading screen is shown and the steps go on.
                        if (SpriteManager.loadOneMarked())
                            subState--;   // stay here until the queue is done
                        else
                            renderState = 2;
                        break;

                    case 2:
                        loadLanguage(languageIndex);
                        break;

                    case 3:
                        SoundPlayer.init();
                        initGameLoad();
                        break;

                    // Step 4 onward loads one item per update; progress is resourceIndex * 256 /
                    // resourceCount, e.g. 3 of 12 gives 64. After the last item the frame timer
                    // resets and state 4 begins.
                    default:  // load remaining resources, one per update
                        SpriteManager.loadOneMarked();
                        resourceIndex++;
                        loadProgress = (resourceIndex << 8) / resourceCount;
                        if (resourceIndex >= resourceCount) {
                            AppProps.resetFrameTimer();
                            changeState(4);
                        }
                        break;
                }
                subState++;
                break;

            // Game load: step 0 marks images for the chosen design, step 1 frees unused ones and
            // counts the work, and later steps load it.
            case 5:
                switch (subState) {
                    case 0: {
                        AppProps.loading = true;
                        SpriteManager.clearUnpinned();
                        int cmd = -1;
                        // With designFlag above 0 the mark uses difficulty in mode 3, or the
                        // season otherwise; without it the mark gets -1.
                        if (designFlag > 0) {
                            if (mode == 3) {
                                cmd = CalendarGame.difficulty;
                            } else {
                                cmd = CalendarGame.seasonIndex;
                            }
                        }
                        SolitaireGame.markGameImages(cmd);
                        subState++;
                        break;
                    }

                    case 1:
                        SoundPlayer.stop();
                        SpriteManager.releaseUnused();
                        SolitaireGame.createBoardImage();
                        // Counts the step just done plus the marked items, so subState doubles as
                        // progress: with 10 marked the count is 11, and subState 2 shows 2 * 256 /
                        // 11 = 46.
                        resourceCount = subState + SpriteManager.countMarked();
                        subState++;
                        break;

                    // Loads items in a loop for up to two frame durations per update, so the
                    // loading screen still repaints. When subState reaches resourceCount the game
                    // starts, the state becomes 6 and music begins.
                    default: {
                        long rt = currentTime();
                        boolean stillLoading = true;
                        while (stillLoading) {
                            SpriteManager.loadOneMarked();
                            loadProgress = (subState << 8) / resourceCount;
                            if (subState >= resourceCount) {
                                AppProps.loading = false;
                                AppProps.resetFrameTimer();
                                activeScene.startGame();
                                changeState(6);
                                SpriteManager.applyFrameFlags();
                                SoundPlayer.playMusic(1, true);
                                stillLoading = false;   // break loop when done
                            }
                            subState++;
                            // yield after twice the frame duration
                            if (currentTime() - rt > Config.frameDuration << 1) {
                                stillLoading = false;
                            }
                        }
                        break;
                    }

                }
                break;

            case 6:
                activeScene.update(frameDelta);
                break;

            case 8:
                AppProps.openExitTarget(Device.exitTarget);
                exitApp();
                break;

        }
        // Runs after every update that is not paused, boot included.
        Effects.update();
        AppProps.endFrame();
    }

    /**
     * Lays the screen out on the first call only, from the canvas size known at that point.
     */
    final void render(Graphics g) {
        if (needsInit) {
            layoutScreen(AppProps.canvasWidth, AppProps.canvasHeight);
            needsInit = false;
        }

        drawFrame(g);
    }

    private static void drawFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // While paused only depth 1 paints, and it paints only the pause text.
        if (pauseDepth > 0) {
            if (pauseDepth == 1) {
                drawPauseScreen(g);
            }
            return;
        }

        switch (renderState) {

            // Switches to the loading screen once the logo has shown for 2 seconds and image 0 is
            // loaded.
            case 1:
                drawLogo(g, false);
                if (currentTime() - deadline >= 2000L && SpriteManager.isLoaded(0)) {
                    renderState = 2;
                }
                break;

            case 2:
                drawLoading(g);
                break;

            case 6:
                SpriteManager.drawLoadingScreen(g, loadProgress);
                break;

            case 7:
                GameScreen.paint(g);
                break;

            case 9:
                activeScene.paint(g);
                break;

            case 10:
                GameScreen.paint(g);
                break;

            case 11:
                drawLogo(g, true);
                break;

            default:
                break;
        }
        // Boot draws no effects, strips or labels, since none of their resources exist yet.
        if (state == 0) {
            return;
        }

        Effects.draw(g, 0, 0);

        if (Device.softRegions) {
            drawRegions(g);
        }

        int font = getFontIndex();
        int fontH = SpriteManager.actors[font].height();
        softLabelY = screenHeight - fontH - SpriteManager.barTable[10];

        // Right-aligned inside the margin: width 240 and label 40 give x = 240 - 2 - 40 = 198.
        int rightX = screenWidth - LAYOUT_TAP_MARGIN - rightLabelWidth;

        // Commands of 0 or -1 leave that side without a label.
        if (softLeftCmd > 0) {
            drawText(g, leftLabel, LAYOUT_TAP_MARGIN, softLabelY, font, 0);
        }
        if (softRightCmd > 0) {
            drawText(g, rightLabel, rightX, softLabelY, font, 0);
        }
    }

    private static int getFontIndex() {
        return 0;
    }

    /**
     * Any failure leaves logoImage null, and drawLogo then paints only the white background.
     */
    private static void loadLogo() {
        String path = "/c2m_logo.png";
        try {
            logoImage = Image.createImage(path);
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
        } catch (Throwable _t) {
            logoImage = null;
        }
    }

    private static void clearLogo() {
        logoImage = null;
    }

    private static void drawLogo(Graphics g, boolean finalOp) {
        fillScreen(g, 0xFFFFFF);
        if (logoImage != null) {
            g.drawImage(logoImage, (screenWidth - logoWidth) >> 1, (screenHeight - logoHeight) >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * White screen with image 0 centred, the calendar footer raised by two row-image heights plus
     * the margin, and a spinner in the bottom-right corner advancing a quarter turn on each call.
     */
    private static void drawLoading(Graphics g) {
        fillScreen(g, 0xFFFFFF);

        SpriteManager.images[0].draw(g, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

        int waitY = SpriteManager.images[SpriteManager.topRow].frameHeight(0)
                + SpriteManager.images[SpriteManager.bottomRow].frameHeight(0) + LAYOUT_TAP_MARGIN;

        CalendarGame.drawFooter(g, screenHeight - waitY);

        spinFrame++;
        if (spinFrame == 4) {
            spinFrame = 0;
        }
        int sx = screenWidth - 24;
        int sy = screenHeight - 24;
        drawSpinner(g, sx, sy, spinFrame);
    }

    /**
     * A 22 px light ring around a 20 px dark disc, with an 18 px light 90-degree wedge. Negative
     * start angles turn clockwise in fillArc, so frame 1 spans -90 to 0 and each frame moves the
     * wedge a quarter turn.
     */
    private static void drawSpinner(Graphics g, int sx, int sy, int frame) {
        g.setColor(0xD6D06F);
        g.fillArc(sx - 1, sy - 1, 22, 22, 0, 360);
        g.setColor(0x3B0724);
        g.fillArc(sx, sy, 20, 20, 0, 360);
        g.setColor(0xD6D06F);
        g.fillArc(sx + 1, sy + 1, 18, 18, -frame * 90, 90);
    }

    /**
     * White screen with string 12 wrapped to three quarters of the screen width around the centre.
     */
    private static void drawPauseScreen(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        SpriteManager.actors[3].drawWrapped(g, AppProps.getString(12), centerX, centerY, screenWidth * 3 / 4, Graphics.HCENTER);
    }


    /**
     * Creates a fresh game for the score id and drops any saved game. Mode 0 only prepares it; any
     * other mode starts the state 5 load at once.
     */
    static void startGame(int scoreId, int gameMode) {
        activeScene = new SolitaireGame();
        mode = gameMode;
        startId = scoreId;
        activeScene.variant = scoreId;
        SolitaireGame.savedGame = null;

        if (gameMode != 0) {
            changeState(5);
        }
    }

    /**
     * exitState runs while state still holds the old value, and enterState receives that old value
     * as prevState.
     */
    static void changeState(int newState) {
        exitState(state);
        enterState(newState, state);
    }

    /**
     * Leaving boot frees the logo; leaving state 4 resets GameScreen.
     */
    private static void exitState(int state) {
        switch (state) {
            case 0:
                clearLogo();
                return;
            case 4:
                GameScreen.reset();
                break;
            default:
                break;
        }
    }

    private static void enterState(int newState, int prevState) {
        state = newState;
        subState = 0;
        switch (newState) {
            // Shows the logo again: for 4 s with exit prompt labels (command 5 in debug mode, 46
            // otherwise), or for 2 s with no labels.
            case 1:
                loadLogo();
                if (Device.exitPrompt) {
                    if (Device.debugMode) {
                        setSoftLabels(5, 2);
                    } else {
                        setSoftLabels(46, 2);
                    }
                    deadline = currentTime() + 4000L;
                } else {
                    setSoftLabels(0, 0);
                    deadline = currentTime() + 2000L;
                }
                renderState = 11;
                return;

            case 2:
                GameScreen.enterState(4);
                renderState = 7;
                return;

            case 3:
                setSoftLabels(0, 0);
                return;

            case 4:
                // Coming back from state 6 or 7 opens GameScreen view 3; any other origin opens
                // view 0.
                GameScreen.enterState(prevState != 6 && prevState != 7 ? 0 : 3);
                renderState = 7;
                return;

            case 5:
                setSoftLabels(0, 0);
                loadProgress = 0;
                renderState = 6;
                return;

            // The right soft key gets command 8 unless touch strips stand in for the soft keys.
            case 6:
                GameScreen.savedRows[2] = 0;
                if (Device.softRegions) {
                    setSoftLabels(0, 0);
                } else {
                    setSoftLabels(0, 8);
                }
                SoundPlayer.resume();
                renderState = 9;
                return;

            case 7:
                SoundPlayer.pause();
                GameScreen.enterState(2);
                renderState = 10;
                return;

            case 8:
                setSoftLabels(0, 0);
                renderState = 11;
                break;

            default:
                break;
        }
    }

    /**
     * Marks state 1, then has the MIDlet destroy itself and the app quit.
     */
    private static void exitApp() {
        state = 1;
        BoxALMidlet.instance.destroyApp(false);
        AppProps.quit();
    }

    /**
     * Turns keysHeld into this frame's presses, handles soft-key taps, adds soft-key and
     * double-tap bits, and finally updates the pointer, so a press can be consumed by a soft-key
     * strip before any other hit test this frame.
     */
    private void readInput() {
        keysSnapshot = keysHeld;
        int newPresses = keysHeld & ~prevKeys;
        keysPressed = newPresses;
        prevKeys = keysHeld;

        if (Device.touchEnabled) {
            // hit strips for the soft-key labels
            int regionY = screenHeight - SpriteManager.barTable[5];
            int leftRegionW = leftLabelWidth + LAYOUT_INSET;
            int rightRegionW = rightLabelWidth + LAYOUT_INSET;
            int minW = screenWidth / 3;
            if (leftRegionW < minW) {
                leftRegionW = minW;
            }
            if (rightRegionW < minW) {
                rightRegionW = minW;
            }
            int rightRegionX = screenWidth - rightRegionW;

            if (softLeftCmd != -1 && tapInRegion(0, regionY, leftRegionW, screenHeight)) {
                setSoftKey(false);
            }
            // tapInRegion takes maximum corners, so the right strip ends at rightRegionX +
            // rightRegionW, the screen width.
            if (softRightCmd != -1 && tapInRegion(rightRegionX, regionY, rightRegionX + rightRegionW, screenHeight)) {
                setSoftKey(true);
            }
        }

        if (softLeftFlag) {
            keysPressed |= 0x200;
        }
        if (softRightFlag) {
            keysPressed |= 0x400;
        }
        // Cleared so each soft-key request yields one press.
        softLeftFlag = false;
        softRightFlag = false;

        // the same key pressed again within the window sets the double-tap bit
        if (newPresses != 0) {
            // 400 ms unless BoxALMidlet.doubleTapWindow holds something other than -999.
            int window = (BoxALMidlet.doubleTapWindow != -999 ? BoxALMidlet.doubleTapWindow : 400);
            // Only an identical set of new keys counts. Right at 1000 and again at 1300 sets the
            // bit; a third press at 1500 compares with 1300 and counts too, because the mask is
            // kept.
            if (newPresses == lastKeyMask && currentTime() - lastKeyTime < window) {
                keysPressed |= 0x1000000;
                doubleTapFlag = true;
            } else {
                lastKeyMask = newPresses;
            }
            lastKeyTime = currentTime();
        }
        // The double-tap bit stays in keysSnapshot while exactly those keys remain held, and drops
        // as soon as they change.
        if (doubleTapFlag && keysSnapshot == lastKeyMask) {
            keysSnapshot |= 0x1000000;
        } else {
            doubleTapFlag = false;
        }
        if (Device.touchEnabled) {
            updatePointer();
        }
    }

    /**
     * A digit sets bit 4096 << digit, e.g. '3' sets 32768; digits 1-9 are also queued for nextKey.
     * For the mapped direction codes, pressing one clears its opposite (4 against 8, 1 against 2),
     * so both are never held together.
     */
    protected final void onKeyPressed(int code) {
        // digit keys also go to the queue read by nextKey()
        if (code >= '0' && code <= '9') {
            keysHeld |= 4096 << (code - '0');
            if (code != '0') queueKey(code - '0');   // '0' is read through wasPressed(0)
            return;
        }
        switch (AppProps.mapKey(code)) {
            case 1:
                keysHeld &= ~8;
                keysHeld |= 4;
                return;
            case 2:
                keysHeld &= ~2;
                keysHeld |= 1;
                return;
            case 5:
                keysHeld &= ~1;
                keysHeld |= 2;
                return;
            case 6:
                keysHeld &= ~4;
                keysHeld |= 8;
                return;
            case 8:
                keysHeld |= 0x10;
                return;
            case 11:
                keysHeld |= 0x800000;
                return;
            case 12:
                keysHeld |= 0x400000;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the bit set on press; releasing a direction does not restore its opposite.
     */
    protected final void onKeyReleased(int code) {
        if (code >= '0' && code <= '9') {
            keysHeld &= ~(4096 << (code - '0'));
            return;
        }
        switch (AppProps.mapKey(code)) {
            case 1:
                keysHeld &= ~4;
                return;
            case 2:
                keysHeld &= ~1;
                return;
            case 5:
                keysHeld &= ~2;
                return;
            case 6:
                keysHeld &= ~8;
                return;
            case 8:
                keysHeld &= ~0x10;
                return;
            case 11:
                keysHeld &= ~0x800000;
                return;
            case 12:
                keysHeld &= ~0x400000;
                break;
            default:
                break;
        }
    }

    /**
     * Asks the next readInput for one soft-key press.
     */
    final void setSoftKey(boolean isRight) {
        if (isRight) {
            softRightFlag = true;
        } else {
            softLeftFlag = true;
        }
    }

    /**
     * A side is re-encoded in lower case only when its command changes, so repeating the same ids
     * costs nothing; a command of 0 or less clears that label.
     */
    static void setSoftLabels(int leftCmd, int rightCmd) {
        Actor font = SpriteManager.actors[getFontIndex()];
        if (leftCmd != softLeftCmd) {
            softLeftCmd = leftCmd;
            if (leftCmd > 0) {
                leftLabel = font.encode(AppProps.getString(leftCmd).toLowerCase());
                leftLabelWidth = font.width(leftLabel);
            } else {
                leftLabel = null;
            }
        }
        if (rightCmd != softRightCmd) {
            softRightCmd = rightCmd;
            if (rightCmd > 0) {
                rightLabel = font.encode(AppProps.getString(rightCmd).toLowerCase());
                rightLabelWidth = font.width(rightLabel);
            } else {
                rightLabel = null;
            }
        }
    }

    public static void clearKeyQueue() {
        keyQueueSize = 0;
    }

    // adds a digit to the key queue; ignored when the queue is full
    private static void queueKey(int key) {
        if (keyQueueSize < QUEUE_SIZE)
            keyQueue[keyQueueSize++] = key;
    }

    /**
     * Removes and returns the oldest digit, shifting the rest down one place, or returns -1 when
     * the queue is empty.
     */
    private static int pollKey() {
        int key = -1;
        if (keyQueueSize > 0) {
            key = keyQueue[0];
            keyQueueSize--;
            for (int i = 0; i < keyQueueSize; i++) {
                keyQueue[i] = keyQueue[i + 1];
            }
        }
        return key;
    }

    public static int nextKey() {
        return pollKey();
    }

    /**
     * Reports a soft-left press once: clearing 0x200 hides it from later checks in the same frame.
     * consumeRightPress does the same for 0x400.
     */
    public static boolean consumeLeftPress() {
        if ((keysPressed & 0x200) != 0) {
            keysPressed &= ~0x200;
            return true;
        }
        return false;
    }

    public static boolean consumeRightPress() {
        if ((keysPressed & 0x400) != 0) {
            keysPressed &= ~0x400;
            return true;
        }
        return false;
    }

    /**
     * Stores the press for tapInRegion, zeroes the drag and flags a double tap within 500 ms of
     * the last press. Unless consumed, the position is dropped on the second updatePointer after
     * the press.
     */
    final void onPointerPressed() {
        pointerDown = true;
        lastPointerX = pointerX = AppProps.touchX;
        lastPointerY = pointerY = AppProps.touchY;
        dragDx = 0;
        dragDy = 0;
        long t = currentTime();
        isDoubleTap = (t - lastTouchTime) <= DOUBLE_TAP_MS;
        lastTouchTime = t;
        pointerTimeout = 2;
    }

    final void onPointerReleased() {
        pointerDown = false;
        dragDx = 0;
        dragDy = 0;
    }

    /**
     * While down, sums the movement between samples: x at 100, then 110, then 105 gives dragDx 5.
     */
    private static void updatePointer() {
        if (pointerTimeout > 0 && --pointerTimeout == 0) {
            pointerY = -1;
            pointerX = -1;
        }
        if (pointerDown) {
            dragDx += AppProps.touchX - lastPointerX;
            lastPointerX = AppProps.touchX;
            dragDy += AppProps.touchY - lastPointerY;
            lastPointerY = AppProps.touchY;
        }
    }

    /**
     * Half-open box, with minimums inclusive and maximums exclusive. A hit consumes the press, so
     * one tap fires at most one region, and the first caller to test it wins.
     */
    static boolean tapInRegion(int minX, int minY, int maxX, int maxY) {
        if (pointerX < 0 || pointerY < 0) {
            return false;
        }
        if (pointerX < minX) {
            return false;
        }
        if (pointerX >= maxX) {
            return false;
        }
        if (pointerY < minY) {
            return false;
        }
        if (pointerY >= maxY) {
            return false;
        }
        pointerY = -1;
        pointerX = -1;
        return true;
    }

    /**
     * Tests the live touch position while down, and does not consume it.
     */
    private static boolean isPointerInRect(int minX, int minY, int maxX, int maxY) {
        if (!pointerDown) {
            return false;
        }
        if (AppProps.touchX < minX) {
            return false;
        }
        if (AppProps.touchX >= maxX) {
            return false;
        }
        if (AppProps.touchY < minY) {
            return false;
        }
        if (AppProps.touchY >= maxY) {
            return false;
        }
        return true;
    }

    static boolean isScrolling() {
        return false;
    }

    /**
     * Same test as isPointerInRect, callable from other classes.
     */
    static boolean isPointerDownIn(int minX, int minY, int maxX, int maxY) {
        if (!pointerDown) {
            return false;
        }
        if (AppProps.touchX < minX) {
            return false;
        }
        if (AppProps.touchX >= maxX) {
            return false;
        }
        if (AppProps.touchY < minY) {
            return false;
        }
        if (AppProps.touchY >= maxY) {
            return false;
        }
        return true;
    }

    static void clearRegions() {
        for (int i = 0; i < MAX_REGIONS; i++) {
            regionStates[i] = 0;
        }
    }

    static void clearRegion(int id) {
        regionStates[id] = 0;
    }

    /**
     * Only an inactive region changes: it becomes ACTIVE alone, losing any PRESSED or CLICKED.
     * Regions 0 and 2 sit on the left and the others on the right.
     */
    static void activateRegion(int id) {
        if ((regionStates[id] & REGION_ACTIVE) == 0) {
            regionStates[id] = REGION_ACTIVE;
            switch (id) {
                case 0:
                case 2:
                    regionSides[id] = 0;
                    return;
                default:
                    regionSides[id] = 1;
                    break;
            }
        }
    }

    /**
     * Reports a click once and clears it. It also clears pointerDown, which stops drag sums and
     * isPointerDownIn hits until the next press.
     */
    static boolean consumeRegionTap(int id) {
        boolean tapped = (regionStates[id] & REGION_CLICKED) != 0;
        if (tapped) {
            regionStates[id] &= ~REGION_CLICKED;
            pointerDown = false;
            return true;
        }
        return false;
    }

    /**
     * Each active strip goes through a cycle. A tap inside marks it PRESSED; leaving the strip
     * while still down cancels it; a release while PRESSED turns it into CLICKED on the next
     * update. Strips are tested in index order, so a lower index takes a shared tap.
     */
    private static void updateRegions() {
        for (int i = 0; i < MAX_REGIONS; i++) {
            if ((regionStates[i] & REGION_ACTIVE) == 0) {
                continue;
            }
            int y2 = screenHeight;
            int y1 = screenHeight - regionHeight;
            int x1 = 0;
            if (regionSides[i] == 1) {
                x1 = screenWidth - regionWidth;
            }
            int x2 = x1 + regionWidth;

            if ((regionStates[i] & REGION_PRESSED) == 0) {
                // a tap inside the strip marks it pressed
                if (tapInRegion(x1, y1, x2, y2)) {
                    regionStates[i] |= REGION_PRESSED;
                }
            } else if (pointerDown) {
                // pressed and pointer still down: release PRESSED if pointer left the strip
                if (!isPointerInRect(x1, y1, x2, y2)) {
                    regionStates[i] &= ~REGION_PRESSED;
                }
            } else {
                // pressed and pointer now released: convert to CLICKED
                regionStates[i] = regionStates[i] & ~REGION_PRESSED | REGION_CLICKED;
            }
        }
    }

    /**
     * A pressed strip is drawn 1 px right and 2 px down as press feedback.
     */
    private static void drawRegions(Graphics g) {
        for (int i = 0; i < MAX_REGIONS; i++) {
            int state = regionStates[i];
            if ((state & REGION_ACTIVE) == 0) {
                continue;
            }
            int x = 0;
            int y = screenHeight;
            int regIndex = regionImageIds[i] & 0xff;
            int anchor = Graphics.BOTTOM;
            if (regionSides[i] == 1) {
                x = screenWidth;
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
            }
            if ((state & REGION_PRESSED) != 0) {
                x++;
                y += 2;
            }
            SpriteManager.images[regIndex].drawFrame(g, x, y, 0, anchor);
        }
    }

    /**
     * Pauses only from state 4 upward and only when not already paused. It saves the labels and
     * clears every key so nothing held carries over. pauseAdjust is taken off the start time, so
     * it is also added to timeOffset on resume.
     */
    protected final void pauseGame() {
        if (pauseDepth == 0 && state >= 4) {
            AppProps.resetFrameTimer();
            SoundPlayer.pause();
            pauseDepth = 1;
            long cur = currentTime();
            pauseStart = cur - AppProps.pauseAdjust;
            pausedLeftCmd = softLeftCmd;
            pausedRightCmd = softRightCmd;

            setSoftLabels(0, 0);
            keysHeld = 0;
            keysPressed = 0;
            keysSnapshot = 0;
        }
    }

    /**
     * Resumes sound only when no pause is pending; updateFrame clears pauseDepth after a key or
     * tap and then calls this.
     */
    protected final void resumeGame() {
        if (pauseDepth == 0) {
            SoundPlayer.resume();
        }
    }

    /**
     * Resets the clip first so the fill covers the whole screen.
     */
    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Marks menu images, plus hotspot images when touch strips are used, pins two month images,
     * and counts what state 3's bulk step will load.
     */
    private static void initGameLoad() {
        SpriteManager.markFlags(GameScreen.mainMenuMask, 4);
        if (Device.softRegions) {
            SpriteManager.markFlags(GameScreen.hotspotMask, 4);
        }
        SpriteManager.markPinned(CalendarGame.monthImageA);
        SpriteManager.markPinned(CalendarGame.monthImageB);
        loadProgress = 0;
        resourceIndex = 0;
        resourceCount = SpriteManager.countMarked();
    }

    private static void drawText(Graphics g, byte[] text, int x, int y, int fontId, int anchor) {
        SpriteManager.actors[fontId].drawText(g, text, x, y, anchor, false);
    }

    /**
     * Defaults; readSaveHeader replaces sound, vibration and design when record 0 is valid.
     */
    private static void setDefaultOptions() {
        AppProps.setOption(6);
        soundLevel = 2;
        SoundPlayer.setEnabled(true);
        vibrationFlag = 0;
        designFlag = 1;
    }


    /**
     * A missing or unrecognised header, or debug mode, writes a fresh header and calendar save and
     * calls writeScoreTable, which writes nothing in debug mode; otherwise scores and calendar are
     * read back.
     */
    private static void loadSaveData() {
        if (!readSaveHeader() || Device.debugMode) {
            writeSaveHeader();
            CalendarGame.resetSave();
            CalendarGame.writeSave();
            writeScoreTable();
        } else {
            readScoreTable();
            CalendarGame.loadSave();
        }
    }

    /**
     * Record 0 holds the marker 53 at byte 0, then sound, vibration and design, with byte 4
     * unused, and a 32-char player key from byte 5. A 0 at byte 5 keeps the current key.
     */
    private static boolean readSaveHeader() {
        byte[] data = AppProps.loadRecord(0);
        if (data == null) {
            return false;
        }
        if (data[0] != 53) {
            return false;
        }
        soundLevel = data[1];
        SoundPlayer.setEnabled(soundLevel > 0);
        vibrationFlag = data[2];
        designFlag = data[3];
        if (data[5] != 0) {
            ServerClient.playerKey = "";
            for (int i = 0; i < 32; i++) {
                ServerClient.playerKey = ServerClient.playerKey + (char) data[i + 5];
            }
        }
        return true;
    }

    /**
     * Writes 37 bytes. A key equal to NEW stores 0 at byte 5; any other key must have at least 32
     * chars, each cut to its low byte.
     */
    static void writeSaveHeader() {
        byte[] b = new byte[5 + 32];
        b[0] = 53;
        b[1] = soundLevel;
        b[2] = vibrationFlag;
        b[3] = designFlag;
        if (ServerClient.playerKey.compareTo("NEW") != 0) {
            char[] psPass = ServerClient.playerKey.toCharArray();
            for (int i = 0; i < 32; i++) {
                b[i + 5] = (byte) psPass[i];
            }
        } else {
            b[5] = 0;
        }
        AppProps.saveRecord(0, b);
    }

    /**
     * Each value takes four little-endian bytes, 416 in all, e.g. 0x10 0x27 0 0 reads as 10000.
     * The top byte is masked to 7 bits, so values are never negative; a missing record leaves the
     * zeros from resetGame.
     */
    private static void readScoreTable() {
        byte[] data = AppProps.loadRecord(2);
        if (data == null) {
            return;
        }
        int j = 0;
        for (int i = 0; i < 13; i++) {
            for (int k = 0; k < 8; k++) {
                int v = data[j++] & 0xff;
                v |= (data[j++] << 8) & 0xff00;
                v |= (data[j++] << 16) & 0xff0000;
                v |= (data[j++] << 24) & 0x7f000000;
                scoreTable[i][k] = v;
            }
        }
    }

    /**
     * Mirror of readScoreTable that drops bit 31, so -1 reads back as 0x7FFFFFFF.
     */
    static void writeScoreTable() {
        if (Device.debugMode) {
            return;
        }
        byte[] data = new byte[13 * 8 * 4];
        int j = 0;
        for (int i = 0; i < 13; i++) {
            for (int k = 0; k < 8; k++) {
                int v = scoreTable[i][k];
                data[j++] = (byte) (v);
                data[j++] = (byte) (v >> 8);
                data[j++] = (byte) (v >> 16);
                data[j++] = (byte) ((v >> 24) & 0x7f);
            }
        }
        AppProps.saveRecord(2, data);
    }

    /**
     * Only vibrates, and only when vibrationFlag is 1, passing the id to vibrate.
     */
    static void playSound(int id) {
        if (vibrationFlag == 1) {
            AppProps.vibrate(id);
        }
    }

    /**
     * Scales n by 16 random bits: (n * r) >> 16.
     */
    public static int randomFraction(int n) {
        // The result lies in 0..n-1 for positive n, e.g. n 52 and r 32768 give 26; n up to 32768
        // keeps n * 65535 within int range.
        return (n * (random.nextInt() & 0xFFFF)) >> 16;
    }

    /**
     * Reseeding makes the values that follow repeat for the same seed.
     */
    public static void seedRandom(int seed) {
        random.setSeed(seed);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * A negative value means no time. 125 gives 2:05 and 59 gives 0:59; minutes are not capped, so
     * 3600 gives 60:00.
     */
    public static String formatTime(int secs) {
        if (secs < 0) {
            return "--:--";
        }
        int min = secs / 60;
        secs -= min * 60;
        return (secs < 10) ? (min + ":0" + secs) : (min + ":" + secs);
    }


    private static void loadLanguage(int langId) {
        AppProps.loadTextResource("/language", null, langId);
        Device.setLanguage(langId);
    }

    /**
     * Below 0, boot goes to state 2 instead of loading a language in state 3.
     */
    static int languageIndex = 0;

    /**
     * Option bytes stored at offsets 1 to 3 of save record 0.
     */
    static byte soundLevel, vibrationFlag, designFlag;

}
