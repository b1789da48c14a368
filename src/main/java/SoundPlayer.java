/**
 * Sound state. The game ships no audio: this keeps the state its callers
 * use (enabled, music track, paused) and plays nothing.
 */
public final class SoundPlayer {

    static boolean enabled;
    static boolean paused;
    static int track = -1;

    static void init() {
        paused = false;
        track = -1;
    }

    static void update() {
    }

    static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    static void stop() {
        track = -1;
    }

    static void pause() {
        paused = true;
    }

    static void resume() {
        paused = false;
    }

    static void playMusic(int id, boolean repeat) {
        if (enabled) {
            track = id;
        }
    }

    // no audio: an effect has nothing to play
    static void playEffect(int id) {
    }
}
