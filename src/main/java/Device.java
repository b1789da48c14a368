/**
 * What the device and the descriptor allow: touch, on-screen buttons,
 * edition and the brand link.
 */
public final class Device {

    // the touch user interface: set when the canvas has pointer events or one arrives
    static boolean touchEnabled;
    // the on-screen soft-key buttons (images 71-78)
    static boolean softRegions;
    /**
     * Wide when width/height >= 9/8, tall when height/width >= 9/8; a near-square screen is
     * neither. GameCanvas.layoutScreen sets both.
     */
    static boolean wideScreen, tallScreen;
    static boolean exitPrompt;
    static String exitTarget;
    static boolean debugMode = false;
    static boolean isDemo = true;
    static String brandName;
    static boolean brandLink, demoBrandLink;
    static boolean menuEntryEnabled = true;
    static boolean extraEntryEnabled;
    static String appTitle, appVersion;

    static void init() {
        // Needs AppProps.canvas, so init runs only after the canvas exists.
        touchEnabled = softRegions = AppProps.canvas.hasPointerEvents();
        appTitle = AppProps.getProp("MIDlet-Name");
        appVersion = AppProps.getProp("MIDlet-Version");
        brandName = AppProps.getProp("MIDlet-Vendor");
        exitTarget = AppProps.getProp("MIDlet-Info-URL");
        // The brand links and the extra entry show only when the descriptor gives MIDlet-Info-URL.
        brandLink = demoBrandLink = extraEntryEnabled = exitTarget != null;
        // One language only: index 0.
        AppProps.languages = new boolean[] {true};
    }

    static void setLanguage(int lang) {
        AppProps.selectedLevel = (byte) lang;
    }
}
