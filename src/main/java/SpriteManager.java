/*
 * Manages a table of image slots, where each slot pairs a resource id with option bits and
 * per-slot flag bits record requested, kept and loaded. selectTables must run first, since it sets
 * the tables and allocates fresh images and flags. The mark methods then request slots,
 * loadOneMarked loads one pending slot per call, clearUnpinned withdraws requests that are not
 * kept, and releaseUnused frees slots that are neither requested nor kept. loadSprites builds
 * actors from six-value rows. The drawing methods paint the loading screen (slot 1's image or a
 * gradient, plus a progress bar) and lines whose thickness tapers between endpoints.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
  /**
   * Slot i reads its resource id at 2i and its option bits at 2i+1: 0x100 sets a frame taken from
   * the low byte, 0x200 and 0x400 add load flags, and 0x800 tints the image.
   */
  static short[] resourceTable;
  static short[] layoutTable;
  static short[] barTable;
  static SpriteImage[] images;
  // Per-resource bits: 1 loaded, 2 requested, 4 kept.
  static int[] flags;
  static int count;
  static Actor[] actors;
  static int actorCount;
  static int topRow;
  static int bottomRow;
  static int[] spriteData = {0, 1, 0, 15270494, -2, 0, 0, 1, 0, 16777215, -2, 0, 0, 1, 0, 7368816, -2, 0, 2, 3, 0, 15270494, 0, 0}; // Actor rows of six values each, read by loadSprites.
  static short[] barLayout = {16, 4, 100, 29, 26, 29, 4, 4, 4, 3, 3, 2}; // Entry 1 is the bar thickness used by drawBar.
  static short[] layoutSizes = {28, 43, 4, 10, 2, 14};
  // Pairs of resource id and option bits; -1 marks an empty slot.
  static short[] resourceDefaults = new short[] {4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 19, 0, 20, 0, 21, 0, 22, 0, 23, 0, 24, 0, 25, 0, 26, 0, 27, 0, 28, 0, 29, 0, 30, 0, 31, 0, 33, 0, 34, 0, 35, 0, 36, 0, 32, 0, 38, 0, 37, 0, 39, 0, 40, 0, 41, 0, 42, 0, 43, 0, 44, 0, 50, 0, 51, 0, 52, 0, 53, 0, 54, 0, 55, 0, 56, 0, 57, 0, 58, 0, 59, 0, 60, 0, 61, 0, 70, 0, 75, 2048, 71, 0, 76, 2048, 72, 0, 77, 2048, 73, 0, 78, 2048, 74, 0, 79, 2048, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 85, 0, 86, 0, 87, 0, 88, 0, 89, 0, 90, 0, 91, 0, 92, 0, 93, 0, 94, 0, 95, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 62, 0, 63, 2048, 64, 2048, 65, 0, 66, 0, 67, 0, 68, 0, 69, 0, -1, 0, -1, 0};

  SpriteManager() {}
   
  /**
   * Only modes 2 and 3 assign tables; any other mode keeps the tables set earlier. Every call
   * replaces images and flags, dropping all loaded and requested state.
   */
  public static void selectTables(int mode)
  {
    switch (mode)
    {
    default:
      break;
    case 2: 
      
    case 3: 
      resourceTable = resourceDefaults;
      layoutTable = layoutSizes;
      barTable = barLayout;
    }
    count = resourceTable.length >> 1;
    images = new SpriteImage[count];
    flags = new int[count];
  }
  
  public static void loadSprites(int mode)
  {
    int[] rows = null;
    switch (mode)
    {
    default:
      break;
    case 2: 
      rows = spriteData;
    }
    // The 24 values of spriteData give four actors.
    actorCount = (rows.length / 6);
    actors = new Actor[actorCount];
    for (int i = actorCount - 1; i >= 0; i--)
    {
      int base = i * 6;
      int style = rows[(base++)];
      int kind = rows[(base++)];
      int extra = rows[(base++)];
      int color = rows[(base++)];
      int layer = rows[(base++)];
      int pose = rows[(base++)];
      // A negative kind leaves that actor slot null.
      if (kind < 0) continue;
      // The row order is style, kind, extra, color, while the constructor takes kind, style,
      // color, extra.
      actors[i] = new Actor(kind, style, color, extra, true);
      actors[i].setPose(pose);
      actors[i].setLayer(layer);
    }
  }
  
  static void initLayout(int mode)
  {
    // Both rows are slot indices pinned as requested and kept, so they survive clearUnpinned and
    // releaseUnused; bottomRow is 9 for modes below 6 or from 20 up, else 8.
    topRow = GameCanvas.languageIndex + 2;
    bottomRow = 8;
    if ((mode < 6) || (mode >= 20)) bottomRow = 9;
    markPinned(topRow);
    markPinned(bottomRow);
  }
  
  static void markFlags(short[] ids, int extraFlags)
  {
    // Setting bits with OR makes repeated ids harmless.
    for (int i = 0; i < ids.length; i++) flags[ids[i]] |= 0x2 | extraFlags;
  }
  
  static void markVisible(int index)
  {
    flags[index] |= 2;
  }
  
  static void markPinned(int index)
  {
    flags[index] |= 6;
  }
  
  static void clearUnpinned()
  {
    // -3 clears only the requested bit, so a loaded image stays in memory until releaseUnused
    // frees it.
    for (int i = 0; i < flags.length; i++) if ((flags[i] & 0x4) == 0) flags[i] &= -3;
  }
  
  static int countMarked()
  {
    int i = 0;
    // Counts slots that are requested but not yet loaded, which are the loads still pending.
    for (int j = 0; j < flags.length; j++) if ((flags[j] & 0x3) == 2) i++;
    return i;
  }
  
  static boolean loadOneMarked()
  {
    // Loads the highest-index pending slot and returns true even when that load failed; a failure
    // zeroes the flags so the slot is not retried. False means nothing is pending, so repeated
    // calls drain the pending slots one image at a time.
    for (int i = flags.length - 1; i >= 0; i--) if ((flags[i] & 0x3) == 2)
      {
        if (loadImage(i)) flags[i] |= 1;
          else flags[i] = 0;
        return true;
      }
    return false;
  }
  
  static boolean loadImage(int index)
  {
    // The slot index is doubled to address its pair; an id of -1 is an empty slot, and a resource
    // whose AppProps type is not 1 is not loaded.
    index <<= 1;
    short resource = resourceTable[index];
    short options = resourceTable[(index + 1)];
    if (resource == -1) return false;
    if (AppProps.resourceType(resource) != 1) return false;
    int loadFlags = 0;
    // Option bits map to SpriteImage load flags: 0x200 to 8192 and 0x400 to 16384.
    if ((options & 0x200) != 0) loadFlags |= 8192;
    if ((options & 0x400) != 0) loadFlags |= 16384;
    boolean translucent = (options & 0x800) != 0;
    try
    {
      images[index >> 1] = SpriteImage.create(resource, loadFlags);
      if (translucent) images[index >> 1].tint(256, 256, 256, 128);
      images[index >> 1].load();
    }
    catch (Throwable t)
    {
      // A failure in creation, tint or load leaves the slot's image null.
      new StringBuffer().append("LoadGFX(): ").append(t).toString();images[index >> 1] = null;
      return false;
    }
    return true;
  }
  
  static void releaseUnused()
  {
    // Frees each slot with neither the requested nor the kept bit, calling SpriteImage.release for
    // every non-empty such slot whether or not it was loaded.
    for (int j = 0; j < flags.length; j++) if ((flags[j] & 0x6) == 0)
      {
        flags[j] &= -2;
        images[j] = null;
        short resource;
        if ((resource = resourceTable[(j << 1)]) != -1) SpriteImage.release(resource);
      }
  }
  
  static void applyFrameFlags()
  {
    for (int i = 0; i < count; i++)
    {
      if ((flags[i] & 0x1) == 0) continue;
      short s;
      // Only loaded slots with option 0x100 get a frame; options 0x105 would select frame 5.
      if (((s = resourceTable[((i << 1) + 1)]) & 0x100) == 0) continue;
      images[i].setFrame(s & 0xFF);
    }
  }
  
  public static boolean isLoaded(int index)
  {
    // Indices at or past count report unloaded instead of failing.
    if (index >= count) return false;
    if ((flags[index] & 0x1) != 0) return true;
    return false;
  }
  
  static void drawLoadingScreen(Graphics graphics, int progress)
  {
    drawScreenBackground(graphics);
    drawBar(graphics, progress, false);
  }
  
  static void drawScreenBackground(Graphics graphics)
  {
    if (isLoaded(1))
    {
      // Tile image 1 around the centre where it is smaller than the screen.
      int w = images[1].width();
      int h = images[1].height();
      images[1].draw(graphics, GameCanvas.centerX, GameCanvas.centerY, 3);
      // Anchor 3 centres each copy, and the copies cover at most a three-by-three block of tiles
      // around the centre.
      if ((w < GameCanvas.screenWidth) && (h < GameCanvas.screenHeight))
      {
        images[1].draw(graphics, GameCanvas.centerX - w, GameCanvas.centerY - h, 3);
        images[1].draw(graphics, GameCanvas.centerX + w, GameCanvas.centerY + h, 3);
        images[1].draw(graphics, GameCanvas.centerX + w, GameCanvas.centerY - h, 3);
        images[1].draw(graphics, GameCanvas.centerX - w, GameCanvas.centerY + h, 3);
      }
      if (w < GameCanvas.screenWidth)
      {
        images[1].draw(graphics, GameCanvas.centerX - w, GameCanvas.centerY, 3);
        images[1].draw(graphics, GameCanvas.centerX + w, GameCanvas.centerY, 3);
      }
      if (h < GameCanvas.screenHeight)
      {
        images[1].draw(graphics, GameCanvas.centerX, GameCanvas.centerY - h, 3);
        images[1].draw(graphics, GameCanvas.centerX, GameCanvas.centerY + h, 3);
      }
    }
    else
    {
      // Vertical colour gradient in 8.8 fixed point.
      int dr = 17920 / GameCanvas.screenHeight;
      int dg = 10752 / GameCanvas.screenHeight;
      int db = 31744 / GameCanvas.screenHeight;
      int r = 47360;
      int g = 54528;
      int b = 33536;
      // When clearFullScreen is set, a fixed 240 by 320 area is cleared to black whatever the
      // actual screen size.
      if (BoxALMidlet.clearFullScreen)
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
      }
      for (int y = 0; y < GameCanvas.screenHeight; y++)
      {
        graphics.setColor(r >> 8, g >> 8, b >> 8);
        graphics.fillRect(0, y, GameCanvas.screenWidth, 1);
        r += dr;
        g += dg;
        b += db;
      }
    }
  }
  
  private static void drawBar(Graphics g, int h, boolean up)
  {
    // Thickness comes from barTable[1], so selectTables must have set barTable; with barLayout it
    // is 4.
    short bTh = barTable[1];
    int top;
    // The bar sits bTh from the top, or four thicknesses above the bottom: a height of 320 with
    // bTh 4 gives top 304.
    if (up) top = bTh;
      else top = GameCanvas.screenHeight - (bTh << 2);
    int left = GameCanvas.screenWidth >> 3;
    // The bar spans the middle three quarters of the width: a width of 240 gives left 30 and bar
    // 180.
    int bar = GameCanvas.screenWidth - (left << 1);
    g.setColor(60, 90, 0);
    g.drawRect(left - 2, top - 1, bar + 3, bTh + bTh + 1);
    g.setColor(120, 180, 0);
    // h is progress out of 256: h 128 on a 180 bar fills 90 pixels plus 2, as a lighter stripe
    // over a darker one, each bTh high.
    g.fillRect(left - 1, top, (bar = bar * h >> 8) + 2, bTh);
    g.setColor(90, 135, 0);
    g.fillRect(left - 1, top + bTh, bar + 2, bTh);
  }
  
  /**
   * Picks the major axis: a mostly horizontal line is drawn as one vertical span per column,
   * otherwise as one horizontal span per row, with span width interpolated from w0 to w1.
   */
  public static void drawLine(Graphics graphics, int x0, int y0, int w0, int x1, int y1, int w1)
  {
    int dx;
    if ((dx = x0 - x1) < 0) dx = -dx;
    int dy;
    if ((dy = y0 - y1) < 0) dy = -dy;
    if (dx > dy) drawColumnSpans(graphics, x0, y0, w0, x1, y1, w1);
    else drawRowSpans(graphics, x0, y0, w0, x1, y1, w1);
  }
  
  private static void drawRowSpans(Graphics g, int x0, int y0, int w0, int x1, int y1, int w1)
  {
    int k;
    // Swaps the endpoints so the rows run downward.
    if ((k = y1 - y0) < 0)
    {
      drawRowSpans(g, x1, y1, w1, x0, y0, w0);
      return;
    }
    // Span edges are in 8.8 fixed point, centred on the pixel: x0 10 and w0 4 give a = 2176 (8.5),
    // so the first span starts at 8 and is 4 wide.
    int a = (x0 << 8) + 128 - (w0 << 7);
    int b = a + (w0 << 8);
    int c = (x1 << 8) + 128 - (w1 << 7);
    int d = c + (w1 << 8);
    int da = 0;
    int db = 0;
    if (k > 0)
    {
      da = (c - a) / k;
      db = (d - b) / k;
    }
    // Row y1 itself is not drawn, and equal endpoints draw nothing.
    for (int i0 = y0; i0 < y1; i0++)
    {
      g.fillRect(a >> 8, i0, b - a >> 8, 1);
      a += da;
      b += db;
    }
  }
  
  private static void drawColumnSpans(Graphics g, int x0, int y0, int w0, int x1, int y1, int w1)
  {
    int k;
    if ((k = x1 - x0) < 0)
    {
      drawColumnSpans(g, x1, y1, w1, x0, y0, w0);
      return;
    }
    // Same scheme as drawRowSpans with x and y swapped.
    int a = (y0 << 8) + 128 - (w0 << 7);
    int b = a + (w0 << 8);
    int c = (y1 << 8) + 128 - (w1 << 7);
    int d = c + (w1 << 8);
    int da = 0;
    int db = 0;
    if (k > 0)
    {
      da = (c - a) / k;
      db = (d - b) / k;
    }
    for (int i0 = x0; i0 < x1; i0++)
    {
      g.fillRect(i0, a >> 8, 1, b - a >> 8);
      a += da;
      b += db;
    }
  }
}
