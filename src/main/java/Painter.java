import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layered drawing queue and image cache. Every draw call queues one entry with its layer (the
 * last argument); GameCanvas.renderSprites sorts the entries stably by spriteKey and draws each
 * with drawSprite, at the end of paint. Queued coordinates are relative to the view origin
 * (Layout.offsetX, Layout.offsetY). Images are named by number and loaded from "/img/<id>.png";
 * tile images (400 * layer + n) registered by loadTileImages first try "/img/tile_<name>.png".
 * Transforms 0..3 are flip flags: bit 0 mirrors left-right, bit 1 flips top-bottom.
 */
public class Painter {

    static final byte IMAGE = 0, REGION = 1, TEXT = 2, OUTLINED = 3, RECT = 4, ROUNDRECT = 5, ARC = 6, LINE = 7, CLIPPED = 8;

    public static int spriteCount;
    public static int[] spriteOrder = new int[1024];
    public static int[] spriteKey = new int[1024];
    static byte[] spriteKind = new byte[1024];
    static int[][] spriteData = new int[1024][10];
    static String[] spriteText = new String[1024];

    static Hashtable images = new Hashtable();
    static Hashtable tileNames = new Hashtable();
    static Random random = new Random();

    // Game transform (bit 0 mirror, bit 1 flip) -> MIDP Sprite transform.
    static final int[] TRANS = { 0, 2, 1, 3 };

    // Queues an entry and returns its data row; d[0] x, d[1] y, d[2] anchor.
    static int[] add(byte kind, int layer, int x, int y, int anchor) {
        if (spriteCount == spriteKey.length) {
            int n = spriteCount * 2;
            int[] order = new int[n], key = new int[n];
            byte[] kinds = new byte[n];
            int[][] data = new int[n][];
            String[] texts = new String[n];
            System.arraycopy(spriteOrder, 0, order, 0, spriteCount);
            System.arraycopy(spriteKey, 0, key, 0, spriteCount);
            System.arraycopy(spriteKind, 0, kinds, 0, spriteCount);
            System.arraycopy(spriteData, 0, data, 0, spriteCount);
            System.arraycopy(spriteText, 0, texts, 0, spriteCount);
            for (int i = spriteCount; i < n; i++)
                data[i] = new int[10];
            spriteOrder = order;
            spriteKey = key;
            spriteKind = kinds;
            spriteData = data;
            spriteText = texts;
        }
        int i = spriteCount++;
        spriteOrder[i] = i;
        spriteKey[i] = layer;
        spriteKind[i] = kind;
        int[] d = spriteData[i];
        d[0] = x;
        d[1] = y;
        d[2] = anchor;
        return d;
    }

    // ---- images ----

    public static void drawImage(int id, int x, int y, int anchor, byte transform, int layer) {
        int[] d = add(IMAGE, layer, x, y, anchor);
        d[3] = id;
        d[4] = transform;
    }

    public static void drawRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int layer) {
        int[] d = add(REGION, layer, x, y, anchor);
        d[3] = id;
        d[4] = transform;
        d[5] = sx;
        d[6] = sy;
        d[7] = w;
        d[8] = h;
    }

    /** rect = {srcX, srcY, w, h}, copied when queued. */
    public static void drawSlice(int id, int x, int y, byte[] rect, int anchor, byte transform, int layer) {
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
    }

    /**
     * Multi-part sprite: frames[f] = {part, dx, dy, ...} with offsets from the bottom-left (x, y),
     * parts[p] = {srcX, srcY, w, h}. flipX mirrors the frame inside its bounding box.
     */
    public static void drawFrame(int id, byte[][] frames, byte[][] parts, int x, int y, int frameIndex, boolean flipX, int layer) {
        byte[] f = frames[frameIndex];
        int boxW = 0;
        for (int i = 0; i + 2 < f.length; i += 3)
            boxW = Math.max(boxW, f[i + 1] + parts[f[i]][2]);
        for (int i = 0; i + 2 < f.length; i += 3) {
            byte[] p = parts[f[i]];
            int dx = flipX ? boxW - f[i + 1] - p[2] : f[i + 1];
            drawSlice(id, x + dx, y + f[i + 2], p, 36, (byte)(flipX ? 1 : 0), layer);
        }
    }

    /** Draws a region at once into g (not queued); used for the map's tile buffer. */
    public static void paintRegion(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        Image img = getImage(id);
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0 && sx >= 0 && sy >= 0)
            g.drawRegion(img, sx, sy, w, h, TRANS[transform & 3], x, y, anchor);
    }

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            String name = (String) tileNames.get(key);
            if (name != null)
                img = load("/img/tile_" + name + ".png");
            if (img == null)
                img = load("/img/" + id + ".png");
            if (img == null)
                img = Image.createImage(16, 16);
            images.put(key, img);
        }
        return img;
    }

    static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    /** Empties the image cache except for the ids listed in keep. */
    public static void resetTable(int[] keep) {
        Hashtable kept = new Hashtable();
        for (int i = 0; i < keep.length; i++) {
            Object img = images.get(new Integer(keep[i]));
            if (img != null)
                kept.put(new Integer(keep[i]), img);
        }
        images = kept;
    }

    /** Registers the tile names of map layer `layer` (1-based) as image ids 400 * layer + n. */
    public static void loadTileImages(String[] names, int layer) {
        for (int n = 0; n < names.length; n++) {
            Integer key = new Integer(400 * layer + n);
            tileNames.put(key, names[n]);
            images.remove(key);
        }
    }

    // ---- text ----

    public static void drawText(byte tag, String text, int x, int y, int anchor, int color, int layer) {
        int[] d = add(TEXT, layer, x, y, anchor);
        d[3] = color;
        spriteText[spriteCount - 1] = text;
    }

    /** Text in textColor over a one-pixel outline in outlineColor. */
    public static void drawOutlinedString(byte tag, String text, int x, int y, int anchor, int outlineColor, int textColor, int layer) {
        int[] d = add(OUTLINED, layer, x, y, anchor);
        d[3] = textColor;
        d[4] = outlineColor;
        spriteText[spriteCount - 1] = text;
    }

    /** Text drawn only inside the clip rectangle (a scrolling text box). */
    public static void drawTextStyled(byte tag, String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int layer) {
        int[] d = add(CLIPPED, layer, x, y, anchor);
        d[3] = color;
        d[5] = clipX;
        d[6] = clipY;
        d[7] = clipW;
        d[8] = clipH;
        spriteText[spriteCount - 1] = text;
    }

    // ---- shapes (the first byte is the primitive tag) ----

    public static void drawRect(byte tag, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        int[] d = add(RECT, layer, x, y, anchor);
        d[3] = color;
        d[4] = fill ? 1 : 0;
        d[5] = w;
        d[6] = h;
    }

    /** Tag 2 is an arc (a, b = start and arc angle), anything else a round rect (a, b = arcs). */
    public static void drawRoundRect(byte tag, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int layer) {
        int[] d = add(tag == 2 ? ARC : ROUNDRECT, layer, x, y, anchor);
        d[3] = color;
        d[4] = fill ? 1 : 0;
        d[5] = w;
        d[6] = h;
        d[7] = a;
        d[8] = b;
    }

    public static void fillArc(byte tag, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int layer) {
        drawRoundRect((byte)2, x, y, w, h, startAngle, arcAngle, fill, anchor, color, layer);
    }

    public static void drawLine(byte tag, int x1, int y1, int x2, int y2, int color, int layer) {
        int[] d = add(LINE, layer, x1, y1, 0);
        d[3] = color;
        d[5] = x2;
        d[6] = y2;
    }

    // ---- bitmap numbers: glyph d at (d * digitW, srcY); 10 = '/', 11 = '-' ----

    static void drawGlyphs(String s, int id, int srcY, int x, int y, int digitW, int digitH, int gap, int layer) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int glyph = c == '/' ? 10 : c == '-' ? 11 : c - '0';
            drawRegion(id, x + i * (digitW + gap), y, glyph * digitW, srcY, digitW, digitH, 20, (byte)0, layer);
        }
    }

    /** value drawn left-aligned from (x, y); digits advance by digitW + gap. */
    public static void drawNumber(int value, int id, int srcY, int x, int y, int digitW, int digitH, int gap, boolean flag, int layer) {
        drawGlyphs(String.valueOf(value), id, srcY, x, y, digitW, digitH, gap, layer);
    }

    public static void drawNumber(int value, int id, int srcY, int x, int y, int digitW, int digitH, int gap, int flag, int layer) {
        drawGlyphs(String.valueOf(value), id, srcY, x, y, digitW, digitH, gap, layer);
    }

    /** "value/max" centred on x; the font image holds 12 glyphs (0-9, '/', '-') in one row. */
    public static void drawFraction(int value, int max, int id, int x, int y, int srcY, int layer) {
        String s = value + "/" + max;
        Image img = getImage(id);
        int w = img.getWidth() / 12;
        drawGlyphs(s, id, srcY, x - s.length() * w / 2, y, w, img.getHeight(), 0, layer);
    }

    // ---- generic overloads (same as the named methods) ----

    public static void draw(int id, int x, int y, int anchor, byte transform, int layer) {
        drawImage(id, x, y, anchor, transform, layer);
    }

    public static void draw(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int layer) {
        drawRegion(id, x, y, sx, sy, w, h, anchor, transform, layer);
    }

    public static void draw(int id, int x, int y, byte[] rect, int anchor, byte transform, int layer) {
        drawSlice(id, x, y, rect, anchor, transform, layer);
    }

    public static void draw(byte tag, String text, int x, int y, int anchor, int color, int layer) {
        drawText(tag, text, x, y, anchor, color, layer);
    }

    public static void draw(byte tag, String text, int x, int y, int anchor, int outlineColor, int textColor, int layer) {
        drawOutlinedString(tag, text, x, y, anchor, outlineColor, textColor, layer);
    }

    public static void draw(byte tag, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        drawRect(tag, x, y, w, h, fill, anchor, color, layer);
    }

    public static void draw(byte tag, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int layer) {
        drawRoundRect(tag, x, y, w, h, a, b, fill, anchor, color, layer);
    }

    public static void draw(int value, int id, int srcY, int x, int y, int digitW, int digitH, int gap, boolean flag, int layer) {
        drawNumber(value, id, srcY, x, y, digitW, digitH, gap, flag, layer);
    }

    public static void draw(int value, int id, int srcY, int x, int y, int digitW, int digitH, int gap, int flag, int layer) {
        drawNumber(value, id, srcY, x, y, digitW, digitH, gap, flag, layer);
    }

    public static void draw(int value, int max, int id, int x, int y, int srcY, int layer) {
        drawFraction(value, max, id, x, y, srcY, layer);
    }

    // ---- drawing one queued entry ----

    public static void drawSprite(Graphics g, int i) {
        int[] d = spriteData[i];
        int x = d[0] - Layout.offsetX, y = d[1] - Layout.offsetY, anchor = d[2];
        switch (spriteKind[i]) {
        case IMAGE: {
            Image img = getImage(d[3]);
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANS[d[4] & 3], x, y, anchor);
            break;
        }
        case REGION:
            paintRegion(g, d[3], x, y, d[5], d[6], d[7], d[8], anchor, d[4]);
            break;
        case OUTLINED:
            g.setColor(d[4]);
            g.drawString(spriteText[i], x - 1, y, anchor);
            g.drawString(spriteText[i], x + 1, y, anchor);
            g.drawString(spriteText[i], x, y - 1, anchor);
            g.drawString(spriteText[i], x, y + 1, anchor);
            // fall through: the text itself on top
        case TEXT:
            g.setColor(d[3]);
            g.drawString(spriteText[i], x, y, anchor);
            break;
        case RECT:
            g.setColor(d[3]);
            if (d[4] != 0)
                g.fillRect(x, y, d[5], d[6]);
            else
                g.drawRect(x, y, d[5], d[6]);
            break;
        case ROUNDRECT:
            g.setColor(d[3]);
            if (d[4] != 0)
                g.fillRoundRect(x, y, d[5], d[6], d[7], d[8]);
            else
                g.drawRoundRect(x, y, d[5], d[6], d[7], d[8]);
            break;
        case ARC:
            g.setColor(d[3]);
            if (d[4] != 0)
                g.fillArc(x, y, d[5], d[6], d[7], d[8]);
            else
                g.drawArc(x, y, d[5], d[6], d[7], d[8]);
            break;
        case LINE:
            g.setColor(d[3]);
            g.drawLine(x, y, d[5] - Layout.offsetX, d[6] - Layout.offsetY);
            break;
        case CLIPPED: {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(d[5] - Layout.offsetX, d[6] - Layout.offsetY, d[7], d[8]);
            g.setColor(d[3]);
            g.drawString(spriteText[i], x, y, anchor);
            g.setClip(cx, cy, cw, ch);
            break;
        }
        }
        spriteText[i] = null;
    }

    // ---- helpers ----

    /** true with probability percent / 100. */
    public static boolean chance(int percent) {
        return random.nextInt(100) < percent;
    }

    /** Number of decimal digits of n >= 0 (1 for 0). */
    public static int countDigits(int n) {
        int count = 1;
        while (n >= 10) {
            n /= 10;
            count++;
        }
        return count;
    }

    /** sin of an angle in degrees, fixed point with 1.0 = 65536. */
    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees % 360)) * 65536);
    }

    public static boolean checkFlag(int value, int bit) {
        return ((value >> bit) & 1) != 0;
    }
}
