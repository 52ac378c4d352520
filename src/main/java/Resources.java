/**
 * Slice tables of the UI art. A slice is {srcX, srcY, w, h}.
 * frame: 3-slice frames (images 159, 160, 161, 163, 167, 168, 348; a 16x16 atlas each):
 *   [0] top-left corner, [1] top edge tile, [2] left edge tile.
 * tab, header, label, slot: 2-slice bars (images 164, 165, 166, 169/170; 16 px wide each):
 *   [0] left cap, [1] middle tile.
 */
public class Resources {

    public static byte[][] frame = { { 0, 0, 8, 8 }, { 8, 0, 8, 8 }, { 0, 8, 8, 8 } };

    public static byte[][] tab = { { 0, 0, 8, 19 }, { 8, 0, 8, 19 } };
    public static byte[][] header = { { 0, 0, 8, 23 }, { 8, 0, 8, 23 } };
    public static byte[][] label = { { 0, 0, 8, 20 }, { 8, 0, 8, 20 } };
    public static byte[][] slot = { { 0, 0, 8, 20 }, { 8, 0, 8, 20 } };

    /** Task table, one {title, text} row per task id; filled by GameData from /data/tasks.txt. */
    public static String[][] names;
}
