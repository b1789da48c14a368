/*
 * Draws game text with one MIDP system font in one colour. Strings are turned into byte arrays of
 * one char each, wrapLines breaks them in place at spaces, and drawParagraph, drawText and
 * drawEncoded render them. Every one of those draws decodes the bytes back to a String and goes
 * through drawString, which converts the anchor into a top-anchored position. drawWrapped ties the
 * steps together: encode, wrap, then draw the block centred on y.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game (SpriteManager.actors): texts are encoded to one byte
 * a character and drawn with the MIDP system font in the font's colour.
 */
public final class Actor {

    /**
     * Chosen once in the constructor and always proportional bold. Kind 3 gets the small size and
     * every other kind gets medium.
     */
    private Font font;
    private int color;

    Actor(int kind, int style, int color, int extra, boolean proportional) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, kind == 3 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        this.color = color;
    }

    // glyph attributes of the bitmap fonts: the system font has none
    void setPose(int pose) {
    }

    void setLayer(int layer) {
    }

    static String substring(String s, int from, int to) {
        if (to > s.length()) {
            to = s.length();
        }
        if (from > to) {
            from = to;
        }
        return s.substring(from, to);
    }

    /**
     * Keeps only the low 8 bits of each char, so a char above 255 loses its upper byte.
     */
    byte[] encode(String s) {
        byte[] text = new byte[s.length()];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) s.charAt(i);
        }
        return text;
    }

    private static String decode(byte[] text, int from, int to) {
        StringBuffer sb = new StringBuffer(to - from);
        for (int i = from; i < to; i++) {
            // The & 0xFF turns bytes 128-255 back into chars 128-255 rather than negative values,
            // so encode and decode round-trip every char below 256.
            sb.append((char) (text[i] & 0xFF));
        }
        return sb.toString();
    }

    int height() {
        return font.getHeight();
    }

    int width(byte[] text) {
        // Measures the whole array, line breaks included, as one string.
        return font.stringWidth(decode(text, 0, text.length));
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Wraps the text in place to the width: the space where a line ends
     * becomes a line break. Returns the number of lines.
     */
    int wrapLines(byte[] text, int maxWidth) {
        // Starts at 1 because even an empty text is one line.
        int lines = 1;
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++) {
            // '|' also breaks a line in the game's texts. It is rewritten to '\n' here, so
            // drawParagraph only has to look for '\n'.
            if (text[i] == '\n' || text[i] == '|') {
                text[i] = '\n';
                lines++;
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if (text[i] == ' ') {
                lastSpace = i;
            }
            // Breaks only at a space after the line start, so a line with no inner space is never
            // split however wide it is. Width is measured up to the current char, so the last
            // space before the overflow becomes the break. E.g. in "aa bb cc" with room for "aa
            // bb", 'c' at index 6 overflows and text[5] becomes '\n'.
            if (lastSpace > start && font.stringWidth(decode(text, start, i + 1)) > maxWidth) {
                text[lastSpace] = '\n';
                lines++;
                start = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return lines;
    }

    /** Draws the lines of a wrapped text from y - scrollY, clipped to clipHeight. */
    void drawParagraph(Graphics g, byte[] text, int x, int y, int colorIndex, int clipHeight, int scrollY, int anchor) {
        // Saves the caller's clip so it can be restored once the paragraph is drawn.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect intersects with the current clip: a band clipHeight tall from y, spanning from
        // x 0 to the old clip's right edge.
        g.clipRect(0, y, cx + cw, clipHeight);
        // scrollY moves every line up, so lines scrolled above y fall outside the band.
        int lineY = y - scrollY;
        int start = 0;
        // Runs up to i == length so the last line, which has no '\n', is drawn too.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                drawString(g, decode(text, start, i), x, lineY, anchor, false);
                lineY += font.getHeight();
                start = i + 1;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    void drawText(Graphics g, byte[] text, int x, int y, int anchor, boolean shadow) {
        if (text != null) {
            drawString(g, decode(text, 0, text.length), x, y, anchor, shadow);
        }
    }

    void drawEncoded(Graphics g, byte[] text, int x, int y, int anchor, int[] colors, int from, int length) {
        drawText(g, text, x, y, anchor, false);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, boolean shadow) {
        // Graphics always receives TOP, so centre and bottom anchors move y up by half or all of
        // the font height. Any other vertical anchor is drawn as TOP.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        int h = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            h = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            h = Graphics.RIGHT;
        }
        g.setFont(font);
        // The black shadow is drawn first, one pixel down and right, so the coloured text covers
        // it.
        if (shadow) {
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | h);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | h);
    }

    /** Word-wraps the text to the width and draws it line by line. */
    void drawWrapped(Graphics g, String s, int x, int y, int maxWidth, int anchor) {
        byte[] text = encode(s);
        int lines = wrapLines(text, maxWidth);
        // Starts half the block's height above y to centre it, and clips to exactly the lines'
        // height with no scroll. E.g. 3 lines of height 16 start at y - 24 with a clip 48 tall.
        drawParagraph(g, text, x, y - lines * font.getHeight() / 2, 0, lines * font.getHeight(), 0, anchor);
    }
}
