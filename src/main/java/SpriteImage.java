/*
 * Parses the text pack /res.dat into a static table of integer arrays keyed by resource id, then
 * builds images whose frames hold only sizes and draws each frame as an outlined rectangle.
 * loadPack must run before hasResource or create, since both read the shared table. create expands
 * one pack entry into per-frame widths and heights. setFrame, tint and drawFrame then read and
 * change that per-image state, while the remaining static calls do nothing.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An image of the resource pack /res.dat. The game ships no art: the pack
 * gives each image's frame sizes, and every frame is drawn as a blank
 * placeholder, a plain rectangle with a one-pixel outline.
 *
 * /res.dat is text, one image a line: the resource id, then groups of
 * "frame width, frame height, frame count"; a '*' before the id means the
 * frames are centred on the point when drawn with anchor 0.
 */
public final class SpriteImage {

    /**
     * Maps an Integer id to its parsed values: index 0 holds 1 for a '*' id and 0 otherwise, and
     * width, height and count triples follow.
     */
    private static Hashtable pack = new Hashtable();

    private int[] frameWidths;
    private int[] frameHeights;
    private boolean centred;
    private int alpha = 255;
    private int currentFrame;

    static void loadPack(String path) {
        try {
            InputStream in = SpriteImage.class.getResourceAsStream(path);
            StringBuffer sb = new StringBuffer();
            int c;
            // Each byte becomes one char, so the pack is read as single-byte text.
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
            String text = sb.toString();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                // Blank lines and lines starting with '#' are skipped.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    Vector words = new Vector();
                    int w = 0;
                    while (w < line.length()) {
                        int sp = line.indexOf(' ', w);
                        if (sp < 0) {
                            sp = line.length();
                        }
                        // Runs of spaces give empty slices, which this test drops.
                        if (sp > w) {
                            words.addElement(line.substring(w, sp));
                        }
                        w = sp + 1;
                    }
                    int[] values = new int[words.size()];
                    // Index 0 is kept for the centred flag, so parsing starts at the second word;
                    // for "*12 16 16 4" values becomes [1, 16, 16, 4] under key 12.
                    for (int i = 1; i < values.length; i++) {
                        values[i] = Integer.parseInt((String) words.elementAt(i));
                    }
                    String id = (String) words.elementAt(0);
                    // The flag doubles as the offset that strips the '*' before the id is parsed.
                    values[0] = id.charAt(0) == '*' ? 1 : 0;
                    pack.put(new Integer(Integer.parseInt(id.substring(values[0]))), values);
                }
            }
        } catch (Exception e) {
        }
    }

    static boolean hasResource(int resId) {
        return pack.containsKey(new Integer(resId));
    }

    static SpriteImage create(int resId, int flags) {
        int[] values = (int[]) pack.get(new Integer(resId));
        int count = 0;
        // Every third value from index 3 is a frame count; for values [0, 10, 8, 2, 20, 8, 1] the
        // total is 3 frames.
        for (int i = 3; i < values.length; i += 3) {
            count += values[i];
        }
        SpriteImage image = new SpriteImage();
        image.centred = values[0] == 1;
        image.frameWidths = new int[count];
        image.frameHeights = new int[count];
        int frame = 0;
        // Each triple repeats its size for its count, so that entry gives widths [10, 10, 20] and
        // heights [8, 8, 8].
        for (int i = 1; i + 2 < values.length; i += 3) {
            for (int j = 0; j < values[i + 2]; j++, frame++) {
                image.frameWidths[frame] = values[i];
                image.frameHeights[frame] = values[i + 1];
            }
        }
        return image;
    }

    /**
     * Only the alpha is kept and the colour parts are ignored; any alpha but 255 makes drawFrame
     * skip the fill.
     */
    void tint(int r, int g, int b, int a) {
        alpha = a;
    }

    // the placeholder frames need no pixel data
    void load() {
    }

    static void release(int resId) {
    }

    void setFrame(int frame) {
        currentFrame = frame;
    }

    // placeholders are drawn at their pack size whatever the screen
    static void setScreenSize(int w, int h) {
    }

    static void rebuild() {
    }

    int frameCount() {
        return frameWidths.length;
    }

    int frameWidth(int frame) {
        return frameWidths[frame];
    }

    int frameHeight(int frame) {
        return frameHeights[frame];
    }

    /**
     * width and height report frame 0 only, whatever the current frame is.
     */
    int width() {
        return frameWidths[0];
    }

    int height() {
        return frameHeights[0];
    }

    void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(g, x, y, currentFrame, anchor);
    }

    void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        // Anchor 0 means top-left unless the pack marked the image centred.
        if (anchor == 0 && centred) {
            anchor = Graphics.HCENTER | Graphics.VCENTER;
        }
        // HCENTER takes precedence over RIGHT; a 16-pixel frame drawn with HCENTER at x 40 starts
        // at 32.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if (alpha == 255) {
            g.setColor(0xF4F0E8);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0x606060);
        // The outline is one pixel smaller than the frame so it stays inside the w by h area that
        // fillRect covers.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
