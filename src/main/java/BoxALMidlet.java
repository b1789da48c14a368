import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it full screen and
 * starts its frame loop.
 */
public final class BoxALMidlet extends MIDlet {

    static BoxALMidlet instance;

    static int doubleTapWindow = -999;   // -999: the canvas uses its default window
    static boolean clearFullScreen;
    static boolean basicEdition;
    static boolean extendedAudio;
    static boolean soundOn = true;
    static boolean hasKeyboard;

    private GameCanvas canvas;

    public BoxALMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each pause; the canvas and its frame thread are created only
        // the first time, and later calls only show it again.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clearing running ends the frame loop after its current frame.
        SoundPlayer.stop();
        AppProps.running = false;
    }
}
