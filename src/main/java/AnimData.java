/**
 * Sprite geometry tables. Rect rows are {srcX, srcY, w, h};
 * offset rows are {left, right, top, bottom} extents around the anchor point, so a sprite is drawn
 * with its bottom-left at (x - off[0], y + off[3]) (or off[1] when mirrored).
 * Frame tables for Painter.drawFrame: frames[f] = {part, dx, dy}, parts[p] = a rect; every
 * animation here is a sheet of equal cells (rows of up to 128 / w cells), one part per frame.
 */
public class AnimData {

    // map sparkle, image 214: 8 cells of 16x16; battle sparkle, image 154: 5 cells of 16x16
    public static byte[][] sparkleFrames = frames(8);
    public static byte[][] sparkleParts = strip(8, 16, 16);
    public static byte[][] sparkleOffsets = offsets(8, 16, 16);
    public static byte[][] sparkleRects = strip(5, 16, 16);

    // ball, image 44: 6 cells of 24x24 (5 per row)
    public static byte[][] ballFrames = frames(6);
    public static byte[][] ballParts = strip(6, 24, 24);
    public static byte[][] ballOffsets = offsets(6, 24, 24);

    // arrow, image 47: 8 cells of 24x24 (5 per row)
    public static byte[][] arrowFrames = frames(8);
    public static byte[][] arrowParts = strip(8, 24, 24);
    public static byte[][] arrowOffsets = offsets(8, 24, 24);

    // spirit, image 51: 19 cells of 24x32 (5 per row)
    public static byte[][] spiritFrames = frames(19);
    public static byte[][] spiritParts = strip(19, 24, 32);
    public static byte[][] spiritOffsets = offsets(19, 24, 32);

    // weather particles, image 201: 2 kinds x 4 steps, cells of 8x8
    public static byte[][] weatherRects = strip(8, 8, 8);

    // battle status bars, image 15: [0] frame of the 47-px bars, [3] frame of the 62-px bars
    public static byte[][] barFrames = { { 0, 0, 51, 8 }, { 0, 0, 51, 8 }, { 0, 16, 66, 8 }, { 0, 16, 66, 8 } };

    // battle cursor per unit spriteId: {x offset, lift above the unit's y}
    public static byte[][] cursorOffsets = new byte[64][];

    static {
        for (int i = 0; i < cursorOffsets.length; i++)
            cursorOffsets[i] = new byte[] { 0, 70 };
    }

    static byte[][] frames(int n) {
        byte[][] t = new byte[n][];
        for (int i = 0; i < n; i++)
            t[i] = new byte[] { (byte) i, 0, 0 };
        return t;
    }

    // n cells of w x h, laid out in rows of up to 128 / w cells (so source x and y fit a byte)
    static byte[][] strip(int n, int w, int h) {
        int cols = 128 / w;
        byte[][] t = new byte[n][];
        for (int i = 0; i < n; i++)
            t[i] = new byte[] { (byte) (i % cols * w), (byte) (i / cols * h), (byte) w, (byte) h };
        return t;
    }

    static byte[][] offsets(int n, int w, int h) {
        byte[][] t = new byte[n][];
        for (int i = 0; i < n; i++)
            t[i] = new byte[] { (byte) (w / 2), (byte) (w - w / 2), (byte) h, 0 };
        return t;
    }
}
