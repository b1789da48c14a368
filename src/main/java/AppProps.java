/*
 * Runs the game's frame loop on its own thread and forwards canvas events to abstract hooks that
 * the subclass implements. run calls updateFrame and paint calls render under the same lock, so an
 * update and a drawing never overlap. After each repaint the loop sleeps until nextFrame, which
 * resetFrameTimer and endFrame keep one frame period ahead. Key presses and pointer positions are
 * stored in static fields before the hooks run, and isPressed and isHeld test key bits kept in
 * GameCanvas. The remaining static helpers cover texts, record stores, descriptor properties and
 * platform calls.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas base of GameCanvas: the frame loop, key and pointer input,
 * pause, texts, records and descriptor properties.
 */
public abstract class AppProps extends Canvas implements Runnable {

    /**
     * Set by the constructor, so the static helpers reach the most recently created canvas.
     */
    static AppProps canvas;
    /**
     * volatile because quit and the MIDlet's destroyApp clear it from other threads while run
     * polls it.
     */
    static volatile boolean running;
    private static final Object frameLock = new Object();
    /**
     * Absolute time in ms at which the next frame should start.
     */
    private static long nextFrame;

    /**
     * Refreshed in each paint, so they hold the size of the last drawn frame.
     */
    static int canvasWidth, canvasHeight;
    /**
     * -1 until the first pointer event arrives.
     */
    static int touchX = -1, touchY = -1;
    static boolean hasPointer;
    private static int lastKeyCode;

    static long pauseAdjust;
    static boolean loading;
    static boolean loadingAssets;
    static boolean showSplash = true;

    static boolean[] languages;
    static byte selectedLevel;
    /**
     * Filled by loadTextResource. Text id n is line n of the file.
     */
    private static String[] texts;

    protected AppProps() {
        canvas = this;
    }

    public abstract void updateFrame();

    abstract void render(Graphics g);

    protected abstract void onKeyPressed(int code);

    protected abstract void onKeyReleased(int code);

    abstract void onPointerPressed();

    abstract void onPointerReleased();

    protected abstract void pauseGame();

    protected abstract void resumeGame();

    abstract void setSoftKey(boolean right);

    public void run() {
        // Sets running itself, so clearing it before the thread starts does not stop the loop.
        running = true;
        resetFrameTimer();
        while (running) {
            synchronized (frameLock) {
                updateFrame();
            }
            repaint();
            serviceRepaints();
            // The sleep targets nextFrame rather than a fixed period, so a slow update shortens
            // the wait. At least 1 ms is slept even when the frame is late.
            long wait = nextFrame - currentTime();
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // Holds frameLock so render never sees a frame that run is still updating.
        synchronized (frameLock) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            render(g);
        }
    }

    static void resetFrameTimer() {
        nextFrame = currentTime() + Config.frameDuration;
        loadingAssets = false;
    }

    /**
     * Advances from the previous target, not from now, to keep a steady rate. If the target has
     * fallen behind, it snaps to now, so missed frames are not rushed. E.g. with 33 ms, target
     * 1000 and now 1100: 1033 is behind, so the target becomes 1100.
     */
    static void endFrame() {
        long now = currentTime();
        nextFrame += Config.frameDuration;
        if (nextFrame < now) {
            nextFrame = now;
        }
    }

    static void requestRepaint() {
        canvas.repaint();
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Needs loadTextResource first, and id must be below the number of lines read.
     */
    static String getString(int id) {
        return texts[id];
    }

    static String getProp(String name) {
        // getAppProperty gives null when the descriptor lacks the attribute.
        return BoxALMidlet.instance.getAppProperty(name);
    }

    // the texts of /language: one line a text id, '|' breaks a line
    static void loadTextResource(String path, String unused, int lang) {
        Vector lines = new Vector();
        try {
            InputStream in = AppProps.class.getResourceAsStream(path);
            StringBuffer line = new StringBuffer();
            int c;
            // Each byte is taken as one char, so the file is read as single-byte text. '\r' is
            // dropped so that CRLF files give the same lines.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a trailing newline is still kept.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
        } catch (Exception e) {
        }
        // A missing resource or read error leaves only the lines read until then, possibly none.
        texts = new String[lines.size()];
        lines.copyInto(texts);
        // The language index goes into selectedLevel, as Device.setLanguage also does.
        selectedLevel = (byte) lang;
    }

    static int resourceType(int resId) {
        return SpriteImage.hasResource(resId) ? 1 : 0;
    }

    // record id n is the record store "boxal" + n
    static byte[] loadRecord(int id) {
        // Reads record 1, the only one saveRecord writes. Gives null when the store does not
        // exist, since it is opened without create, or on any failure.
        try {
            RecordStore rs = RecordStore.openRecordStore("boxal" + id, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("boxal" + id, true);
            // The first addRecord of a new store makes record 1, and later saves overwrite record
            // 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void openExitTarget(String url) {
        if (url != null) {
            try {
                BoxALMidlet.instance.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }

    static void quit() {
        // Cleared first so the frame loop stops after its current frame.
        running = false;
        BoxALMidlet.instance.notifyDestroyed();
    }

    static void vibrate(int ms) {
        Display.getDisplay(BoxALMidlet.instance).vibrate(ms);
    }

    // a framework setting that nothing here depends on
    static void setOption(int value) {
    }

    static void performDeferred(int index, int count, boolean enabled) {
        if (enabled) {
            SoundPlayer.playEffect(index);
        }
    }

    static int mapKey(int keyCode) {
        // These codes are checked before getGameAction, so they map to C and D whatever the
        // platform reports for them. A code the platform rejects gives 0.
        if (keyCode == -8 || keyCode == '*') {
            return GAME_C;
        }
        if (keyCode == '#') {
            return GAME_D;
        }
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    // game actions (UP, LEFT, RIGHT, DOWN, FIRE, GAME_C, GAME_D) as GameCanvas key bits
    private static int actionBits(int action) {
        // E.g. FIRE gives 0x10. An action with no bit gives 0, which makes isPressed and isHeld
        // false for it.
        switch (action) {
            case UP:
                return 4;
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case DOWN:
                return 8;
            case FIRE:
                return 0x10;
            case GAME_C:
                return 0x800000;
            case GAME_D:
                return 0x400000;
            default:
                return 0;
        }
    }

    static boolean isPressed(int action) {
        return (GameCanvas.keysPressed & actionBits(action)) != 0;
    }

    static boolean isHeld(int action) {
        return (GameCanvas.keysSnapshot & actionBits(action)) != 0;
    }

    static boolean wasPressed(int digit) {
        // Digits use the bits from 0x1000 upward: digit 0 is 0x1000, digit 3 is 0x8000 and digit 9
        // is 0x200000. This keeps them clear of the GAME_C and GAME_D bits.
        return (GameCanvas.keysPressed & (0x1000 << digit)) != 0;
    }

    static int lastKey() {
        return lastKeyCode;
    }

    static void clearKey(int code) {
        // lastKey returns this code until the next key press.
        lastKeyCode = code;
    }

    protected void keyPressed(int keyCode) {
        // Recorded for every key, soft keys included. -6 and -21 call setSoftKey(false), -7 and
        // -22 call setSoftKey(true), and none of these four reach onKeyPressed.
        lastKeyCode = keyCode;
        if (keyCode == -6 || keyCode == -21) {
            setSoftKey(false);
        } else if (keyCode == -7 || keyCode == -22) {
            setSoftKey(true);
        } else {
            onKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // Soft keys are not filtered here, so onKeyReleased sees them too.
        onKeyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        // Stays true once any pointer press has arrived.
        hasPointer = true;
        onPointerPressed();
    }

    /**
     * A drag only moves the position; no hook runs.
     */
    protected void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
    }

    protected void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        onPointerReleased();
    }

    protected void hideNotify() {
        // Pause and resume follow the canvas leaving and returning to the screen; the MIDlet's
        // pauseApp does nothing.
        pauseGame();
    }

    protected void showNotify() {
        resumeGame();
    }
}
