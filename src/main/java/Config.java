/**
 * frameDuration 33 gives about 30 frames a second.
 */
public final class Config {
    // target frame period in milliseconds; the animations step GameCanvas.frameTicks ticks a frame
    static int frameDuration = 33;
}
