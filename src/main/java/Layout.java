/**
 * The 360x360 view: its origin (offsetX, offsetY; queued drawings are placed relative to it) and
 * size, plus a few screen values the game saves or reads.
 */
public class Layout {

    public static int offsetX;
    public static int offsetY;
    public static int width = 360;
    public static int height = 360;

    /** Saved with the game (three ints after the party data). */
    public static int posX;
    public static int posY;
    public static int posZ;
    public static boolean isNew;

    /** Equipment category for [hero typeId][equip slot]: weapon, armour, accessory, accessory
     *  (the slot labels of drawEquipPage/drawSlotPage). */
    public static byte[][] slotTable = {
        { 0, 2, 4, 4 },
        { 1, 3, 4, 4 },
        { 1, 3, 4, 4 },
    };

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
}
