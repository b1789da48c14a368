import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The sparkles of a win and of a new trophy, animation easing,
 * and a random source of its own (GameCanvas's is seeded per deal).
 */
public final class Effects {

    private static final int MAX = 48;

    private static Random random;
    private static int[] posX = new int[MAX], posY = new int[MAX];
    private static int[] speedX = new int[MAX], speedY = new int[MAX];
    private static int[] life = new int[MAX];
    private static int[] kind = new int[MAX];

    static void init() {
        random = new Random();
        reset();
    }

    static void reset() {
        for (int i = 0; i < MAX; i++) {
            life[i] = 0;
        }
    }

    static int nextInt(int n) {
        // Masking the sign bit keeps the result in 0..n-1; n must be positive.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * Position from a to b at step t of n; mode 4 eases out, any other
     * mode is linear.
     */
    static int interpolate(int a, int b, int t, int n, int mode) {
        // Returns b once t reaches n, and for n <= 0, which would otherwise divide by zero.
        if (t >= n || n <= 0) {
            return b;
        }
        // p is the progress in 1/256: t = 1, n = 4 gives 64. Easing turns that into 256 - (192 *
        // 192 >> 8) = 112, about 44% of the way instead of 25%.
        int p = (t << 8) / n;
        if (mode == 4) {
            int q = 256 - p;
            p = 256 - (q * q >> 8);
        }
        return a + ((b - a) * p >> 8);
    }

    static void spawnParticle(int type, int x, int y) {
        // Positions are in 1/256 pixel. When all 48 slots are alive the particle is dropped.
        for (int i = 0; i < MAX; i++) {
            if (life[i] <= 0) {
                kind[i] = type;
                posX[i] = x << 8;
                posY[i] = y << 8;
                // Horizontal speed -2..+2 px a frame; vertical -3..+1 px, so most particles start
                // upwards. Life is 12-23 frames.
                speedX[i] = nextInt(1024) - 512;
                speedY[i] = nextInt(1024) - 768;
                life[i] = 12 + nextInt(12);
                return;
            }
        }
    }

    static void update() {
        for (int i = 0; i < MAX; i++) {
            if (life[i] > 0) {
                life[i]--;
                posX[i] += speedX[i];
                posY[i] += speedY[i];
                // Gravity: 48/256 px a frame added to the vertical speed.
                speedY[i] += 48;
            }
        }
    }

    static void draw(Graphics g, int dx, int dy) {
        for (int i = 0; i < MAX; i++) {
            if (life[i] > 0) {
                g.setColor(kind[i] == 0 ? 0xFFE070 : 0xFFFFFF);
                // 3 px while more than 8 frames remain, then 2 px.
                int size = life[i] > 8 ? 3 : 2;
                g.fillRect((posX[i] >> 8) + dx - 1, (posY[i] >> 8) + dy - 1, size, size);
            }
        }
    }
}
