public final class Config {
    // target frame period in milliseconds; the animations step GameCanvas.defaultOption ticks a frame
    static int frameDuration = 33;
}
