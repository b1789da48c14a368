/**
 * Sound. The game ships no audio: the calls its screens make are kept and
 * play nothing.
 */
public final class SoundPlayer {

    static void init() {
    }

    static void update() {
    }

    static void setEnabled(boolean on) {
    }

    static void stop() {
    }

    static void pause() {
    }

    static void resume() {
    }

    static void playMusic(int id, boolean repeat) {
    }

    // no audio: an effect has nothing to play
    static void playEffect(int id) {
    }
}
