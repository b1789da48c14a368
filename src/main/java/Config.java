public final class Config {
    // target frame period in milliseconds; the animations step GameScreen2.defaultOption ticks a frame
    static int frameDuration = 33;
}
