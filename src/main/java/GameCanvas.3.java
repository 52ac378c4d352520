/*
 * Draws the pages of a party menu on an MIDP Canvas: a party overview with action tabs, a
 * character stat page, an equipment view, an equipment candidate list, a synthesis confirmation
 * panel and a bag list. Each page shifts the given origin by (92, 78), paints the shared 176x204
 * panel through drawPanel2, then fills it from GameData statics and this object's cursor fields.
 * The candidate list needs buildFilteredList to have filled filteredIndices first, and the bag
 * page needs setItems to have supplied items and itemTable. Scrolling lists show four rows
 * starting at scrollOffset3, and the highlight sits at (index - scrollOffset3) * 22.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas
extends Canvas {
    /**
     * Used to centre text on a row: a row centred at y draws its text at y - fontHeight / 2, which
     * is y - 11 with the default.
     */
    public static int fontHeight = 22;
    /**
     * The bag and synthesis pages place their value column charWidth * 5 + 4 pixels right of the
     * label, which is 104 with the default.
     */
    public static int charWidth = 20;
    static final int COLOR_BORDER = 0x909090;
    static final int ZERO = 0;
    protected static final byte MODE_INTRO = -5;
    protected static final byte DIR_RIGHT = 5;
    protected static final byte FRAMES = 8;
    protected static final byte MODE_BATTLE = 27;
    protected static final byte MODE_BATTLE_TALK = 29;
    protected static final byte MODE_BATTLE_TALK_ADD = 30;
    protected static final byte MODE_SHOP_BUY = 34;
    protected static final byte ITEM_KIND_MAX = 55;
    protected static final byte X_OFFSET = -52;
    /**
     * Read by drawScrollArrow: for two of every four tick values the comparison arrow is raised
     * one pixel, so it bobs.
     */
    public static int blinkTick = 0;
    static byte pendingAction;
    GameData gameData;
    static boolean pendingFlag;
    byte actionIndex;
    /**
     * Each value picks a 13-pixel row of the tab label image in drawTab, so value 2 is never shown
     * as a tab.
     */
    byte[] actionOptions = {0, 1, 3, 4, 5, 6, 7, 8};
    /**
     * Indexed by a hero's typeId, so the stat, equipment and candidate pages accept typeId only in
     * the range 0 to 2.
     */
    short[] iconIds = {202, 203, 204};
    byte selectedSlot;
    int itemIndex;
    /**
     * The first visible row, shared by the candidate list (over itemIndex) and the bag list (over
     * listIndex).
     */
    int scrollOffset3;
    /**
     * Entry 0 is the reserved -1 placeholder. Later entries are indexes into GameData.categories.
     */
    short[] filteredIndices;
    byte cursorIndex;
    int listIndex;
    /**
     * Elements are short[] where [0] indexes itemTable and [1] is the count shown right-aligned in
     * the bag list.
     */
    Vector items;
    ShopItem[] itemTable;
    byte itemSlot;
    byte subCursor;
    static final byte LEFT_START_OF_MENU_QUICK = 14;
    static byte menuLimit = 15;
    int rowCount = 6;
    byte subIndex;
    static final byte STEP = 1;
    static int exitCount;
    static int tempParam;
    int costAmount;
    int windowPosition;
    short currentItemId;
    static final byte MODE_PAUSE = 2;

    /**
     * The middle-tile count is a ceiling division. For example, with cap width 8, tile width 10
     * and n3 = 62, (62 - 16 + 9) / 10 gives 5 tiles starting at n + 8. The caps are drawn after
     * the tiles so they sit over any tile overrun at either end.
     */
    static void drawScrollBar(short s, byte[][] byArray, int n, int n2, int n3, int n4) {
        int n5;
        int n6 = (n3 - byArray[0][2] * 2 + byArray[1][2] - 1) / byArray[1][2];
        for (n5 = 0; n5 < n6; ++n5) {
            Painter.draw(s, n + byArray[0][2] + n5 * byArray[1][2], n2, byArray[1], 20, (byte)0, n4);
        }
        Painter.draw(s, n, n2, byArray[0], 20, (byte)0, n4);
        Painter.draw(s, n + n3, n2, byArray[0], 24, (byte)1, n4);
    }

    /**
     * Same as drawScrollBar except that the right-hand cap is drawn with transform 3 instead of 1.
     */
    static void drawScrollBarAlt(short s, byte[][] byArray, int n, int n2, int n3, int n4) {
        int n5;
        int n6 = (n3 - byArray[0][2] * 2 + byArray[1][2] - 1) / byArray[1][2];
        for (n5 = 0; n5 < n6; ++n5) {
            Painter.draw(s, n + byArray[0][2] + n5 * byArray[1][2], n2, byArray[1], 20, (byte)0, n4);
        }
        Painter.draw(s, n, n2, byArray[0], 20, (byte)0, n4);
        Painter.draw(s, n + n3, n2, byArray[0], 24, (byte)3, n4);
    }

    /**
     * Fills the 176x204 background, then repeats the side piece every 68 pixels (offsets 0, 68 and
     * 136) down both edges. The piece on the right edge at n + 176 uses transform 1. Image 222
     * caps the top and bottom, at n2 and n2 + 204.
     */
    void drawPanel2(int n, int n2, int n3) {
        Painter.draw((byte)1, n, n2, 176, 204, true, 20, 4868168, n3);
        for (int i = 0; i < 3; ++i) {
            Painter.draw(9, n, n2 + 68 * i, 20, (byte)0, n3);
            Painter.draw(9, n + 176, n2 + 68 * i, 24, (byte)1, n3);
        }
        Painter.draw(222, n, n2, 20, (byte)0, n3);
        Painter.draw(222, n, n2 + 204, 36, (byte)0, n3);
    }

    /**
     * Always draws three card frames 57 pixels apart, but fills one card per entry of
     * GameData.partyOrder. The tabs stack 21 pixels apart in the right column, and the one at
     * actionIndex is drawn highlighted.
     */
    private void drawItemPage(int n, int n2, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        for (int i = 0; i < 3; ++i) {
            GameCanvas.drawFrame((short)159, Layout.frame, n4 + 11, n5 + 17 + i * 57, 105, 56, 3618101, n3);
        }
        for (int i = 0; i < GameData.partyOrder.length; ++i) {
            this.drawItemCard(n4 + 11, n5 + 17 + i * 57, GameData.heroes[GameData.partyOrder[i]], n3);
        }
        for (int i = 0; i < this.actionOptions.length; ++i) {
            this.drawTab(n4 + 145, n5 + 17 + 21 * i, this.actionOptions[i], n3, i == this.actionIndex);
        }
        this.drawGoldBar(n4 + 53, n5 + 187, n3);
        this.drawArrows(n, n2, 0, 1, true);
    }

    /**
     * A selected tab is 56 pixels wide and an unselected one 52, both centred on n. The label
     * comes from source column 30 when selected and from row n3 * 13, so option 3 reads row 39.
     */
    void drawTab(int n, int n2, int n3, int n4, boolean bl) {
        int n5 = bl ? 28 : 26;
        GameCanvas.drawScrollBarAlt((short)164, Layout.tab, n - n5, n2, n5 * 2, n4);
        Painter.draw(221, n - 15, n2 + 3, bl ? 30 : 0, n3 * 13, 30, 13, 20, (byte)0, n4);
    }

    void drawItemCard(int n, int n2, Globals globals, int n3) {
        this.drawItemInfo(n + 5, n2 + 5, globals, n3);
        Painter.draw(215, n + 58, n2 + 6, 0, 0, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.portrait, 236, 0, n + 95, n2 + 17, 8, 10, 1, 1, n3);
        this.drawStatusBars(globals, n + 61, n2 + 22, n3);
    }

    /**
     * The bar of width n4 is centred on Screen.centerX + 180 at height n. The label is the
     * 15-pixel row n2 of image 344, so n2 = 2 reads source y 30.
     */
    void drawHeader(int n, int n2, int n3, int n4) {
        int n5 = Screen.centerX + 180;
        GameCanvas.drawScrollBar((short)165, Layout.header, n5 - n4 / 2, n, n4, n3);
        Painter.draw(344, n5 - 31, n + 4, 0, 15 * n2, 61, 15, 20, (byte)0, n3);
    }

    /**
     * typeId selects a 39-pixel column of image 14 and a 13-pixel row of image 350. The offsets 20
     * and 19 centre those 39- and 37-pixel pieces on n + 26.
     */
    private void drawItemInfo(int n, int n2, Globals globals, int n3) {
        GameCanvas.drawFrame((short)160, Layout.frame, n, n2, 52, 25, 0x909090, n3);
        GameCanvas.drawFrame((short)163, Layout.frame, n, n2 + 24, 52, 24, 0, n3);
        Painter.draw(14, n + 26 - 20, n2 + 2, globals.typeId * 39, 0, 39, 31, 20, (byte)0, n3);
        Painter.draw(350, n + 26 - 19, n2 + 29, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
    }

    /**
     * Each of the three bars is 65 * value / max pixels of integer width, so hp 30 of maxHp 120
     * draws 16 pixels. The maxima must be nonzero. The six stat labels form a 2x3 grid at column i
     * % 2 * 72 and row i / 2 * 22. For example, i = 3 lands at (72, 22) and reads label row 5 * 11
     * = 55.
     */
    private void drawSynthesisPage(int n, int n2, Globals globals, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 1, n3, 80);
        GameCanvas.drawScrollBar((short)166, Layout.label, n4 + 10, n5 + 29, 62, n3);
        Painter.draw(350, n4 + 10 + 31 - 19, n5 + 29 + 6, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
        GameCanvas.drawFrame((short)167, Layout.frame, n4 + 10, n5 + 52, 62, 61, 0, n3);
        Painter.draw(this.iconIds[globals.typeId], n4 + 10 + 3, n5 + 52 + 2, 20, (byte)0, n3);
        GameCanvas.drawScrollBarAlt((short)164, Layout.tab, n4 + 74, n5 + 30, 92, n3);
        Painter.draw(215, n4 + 95, n5 + 33, 0, 13, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.portrait, 239, 0, n4 + 128, n5 + 45, 7, 10, 1, 1, n3);
        int n6 = n4 + 74;
        int n7 = n5 + 51;
        GameCanvas.drawFrame((short)159, Layout.frame, n6, n7, 92, 62, 3618101, n3);
        for (int i = 0; i < 3; ++i) {
            Painter.draw(29, n6 + 3, n7 + 5 + 20 * i, 0, 13 * i, 13, 13, 20, (byte)0, n3);
            Painter.draw(218, n6 + 17, n7 + 9 + 20 * i, 0, 0, 71, 8, 20, (byte)0, n3);
        }
        Painter.draw(218, n6 + 20, n7 + 11, 0, 8, 65 * globals.hp / globals.maxHp, 4, 20, (byte)0, n3);
        Painter.draw(218, n6 + 20, n7 + 11 + 20, 0, 12, 65 * globals.mp / globals.maxMp, 4, 20, (byte)0, n3);
        Painter.draw(218, n6 + 20, n7 + 11 + 40, 0, 16, 65 * globals.exp / globals.maxExp, 4, 20, (byte)0, n3);
        Painter.draw(globals.hp, globals.maxHp, 237, n6 + 53, n7 + 13, 0, n3);
        Painter.draw(globals.mp, globals.maxMp, 237, n6 + 53, n7 + 13 + 20, 0, n3);
        Painter.draw(globals.exp, globals.maxExp, 237, n6 + 53, n7 + 13 + 40, 0, n3);
        int n8 = n4 + 10;
        int n9 = n5 + 115;
        GameCanvas.drawFrame((short)168, Layout.frame, n8, n9, 156, 75, 2631462, n3);
        byte[] byArray = new byte[]{1, 11, 0, 5, 3, 4};
        for (int i = 0; i < byArray.length; ++i) {
            Painter.draw(248, n8 + 8 + i % 2 * 72, n9 + 6 + i / 2 * 22, 20, (byte)0, n3);
            Painter.draw(30, n8 + 8 + i % 2 * 72 + 3, n9 + 6 + i / 2 * 22 + 4, 0, byArray[i] * 11, 23, 11, 20, (byte)0, n3);
        }
        Painter.draw(globals.equip1, 241, 0, n8 + 64, n9 + 21, 7, 10, 0, false, n3);
        Painter.draw(globals.equip2, 241, 0, n8 + 64 + 72, n9 + 21, 7, 10, 0, false, n3);
        Painter.draw(globals.equip3, 241, 0, n8 + 64, n9 + 21 + 22, 7, 10, 0, false, n3);
        Painter.draw(globals.equip4, 241, 0, n8 + 64 + 72, n9 + 21 + 22, 7, 10, 0, false, n3);
        Painter.draw(globals.equip5, 241, 0, n8 + 64, n9 + 21 + 44, 7, 10, 0, false, n3);
        Painter.draw(globals.equip6, 241, 0, n8 + 64 + 72, n9 + 21 + 44, 7, 10, 0, false, n3);
        Painter.draw(60, n4 + 88 - 40, n5 + 202, 36, (byte)0, n3);
        this.drawArrows(n, n2, -1, 1, true);
    }

    /**
     * One 22-pixel row per equipTable entry. Its icon is taken from a four-entry table, so at most
     * four slots can be drawn. An id of -1 in column 0 marks an empty slot and leaves the row
     * without a name. The stat labels depend on selectedSlot (0 to 3), and the six values come
     * from columns 1 to 6 of that slot's row. They are skipped when the slot is empty.
     */
    private void drawEquipPage(int n, int n2, Globals globals, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 2, n3, 80);
        GameCanvas.drawScrollBar((short)166, Layout.label, n4 + 10, n5 + 29, 62, n3);
        Painter.draw(350, n4 + 10 + 31 - 19, n5 + 29 + 6, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
        GameCanvas.drawFrame((short)167, Layout.frame, n4 + 10, n5 + 52, 62, 61, 0, n3);
        Painter.draw(this.iconIds[globals.typeId], n4 + 10 + 3, n5 + 52 + 2, 20, (byte)0, n3);
        GameCanvas.drawScrollBarAlt((short)164, Layout.tab, n4 + 74, n5 + 30, 92, n3);
        Painter.draw(215, n4 + 95, n5 + 33, 0, 13, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.portrait, 239, 0, n4 + 128, n5 + 45, 7, 10, 1, 1, n3);
        int n6 = n4 + 74;
        int n7 = n5 + 26;
        GameCanvas.drawFrame((short)159, Layout.frame, n6, n7, 92, 93, 3618101, n3);
        byte[] byArray = new byte[]{0, 1, 2, 2};
        for (int i = 0; i < globals.equipTable.length; ++i) {
            Painter.draw(115, n6 + 3, n7 + 4 + 22 * i, 0, 19 * byArray[i], 19, 19, 20, (byte)0, n3);
            GameCanvas.drawScrollBar((short)(i == this.selectedSlot ? 170 : 169), Layout.slot, n6 + 23, n7 + 3 + 22 * i, 66, n3);
            // Rows with an empty slot skip only the name; the icon and the slot bar are already
            // drawn.
            if (globals.equipTable[i][0] == -1) continue;
            Painter.draw((byte)4, GameData.itemInfos[globals.equipTable[i][0]].name, n6 + 56, n7 + 13 - fontHeight / 2 + 22 * i, 17, 14144980, n3);
        }
        int n8 = n4 + 10;
        int n9 = n5 + 121;
        GameCanvas.drawFrame((short)168, Layout.frame, n8, n9, 156, 69, 2631462, n3);
        byte[] byArray2 = null;
        switch (this.selectedSlot) {
            case 0: {
                byArray2 = new byte[]{1, 0, 3, 2, 10, 9};
                break;
            }
            case 1: {
                byArray2 = new byte[]{11, 5, 7, 8, 6, 9};
                break;
            }
            case 2: 
            case 3: {
                byArray2 = new byte[]{1, 11, 0, 5, 4, 9};
                break;
            }
        }
        for (int i = 0; i < byArray2.length; ++i) {
            Painter.draw(248, n8 + 8 + i % 2 * 72, n9 + 4 + i / 2 * 21, 20, (byte)0, n3);
            Painter.draw(30, n8 + 8 + i % 2 * 72 + 3, n9 + 4 + i / 2 * 21 + 4, 0, byArray2[i] * 11, 23, 11, 20, (byte)0, n3);
            if (globals.equipTable[this.selectedSlot][0] < 0) continue;
            Painter.draw(globals.equipTable[this.selectedSlot][i + 1], 241, 0, n8 + 64 + i % 2 * 72, n9 + 19 + i / 2 * 21, 7, 10, 0, false, n3);
        }
        Painter.draw(60, n4 + 88 - 40, n5 + 202, 36, (byte)0, n3);
        this.drawArrows(n, n2, 0, 1, true);
    }

    /**
     * The list shows up to four filteredIndices entries from scrollOffset3 onward. Each non-zero
     * entry leads through GameData.categories to an element whose [0] indexes GameData.itemInfos.
     * The stat area lists the candidate's six values with an arrow against the equipped ones. An
     * empty current slot counts as 0.
     */
    private void drawSlotPage(int n, int n2, Globals globals, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 2, n3, 80);
        GameCanvas.drawScrollBar((short)166, Layout.label, n4 + 10, n5 + 29, 62, n3);
        Painter.draw(350, n4 + 10 + 31 - 19, n5 + 29 + 6, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
        GameCanvas.drawFrame((short)167, Layout.frame, n4 + 10, n5 + 52, 62, 61, 0, n3);
        Painter.draw(this.iconIds[globals.typeId], n4 + 10 + 3, n5 + 52 + 2, 20, (byte)0, n3);
        GameCanvas.drawScrollBarAlt((short)164, Layout.tab, n4 + 74, n5 + 30, 92, n3);
        Painter.draw(215, n4 + 95, n5 + 33, 0, 13, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.portrait, 239, 0, n4 + 128, n5 + 45, 7, 10, 1, 1, n3);
        int n6 = n4 + 74;
        int n7 = n5 + 26;
        GameCanvas.drawFrame((short)159, Layout.frame, n6, n7, 92, 93, 3618101, n3);
        Painter.draw((byte)0, n6 + 4, n7 + 3 + 22 * (this.itemIndex - this.scrollOffset3), 72, 21, 2, 2, true, 20, 12138793, n3);
        this.drawProgressBar(n6 + 80, n7 + 5, 84, 4, this.filteredIndices.length, this.itemIndex, n3);
        for (int i = this.scrollOffset3; i < Math.min(this.scrollOffset3 + 4, this.filteredIndices.length); ++i) {
            // Entry 0 is the "unequip" choice
            String string = i == 0 ? "\u5378\u4e0b" : GameData.itemInfos[((short[])GameData.categories.elementAt(this.filteredIndices[i]))[0]].name;
            Painter.draw((byte)4, string, n6 + 6, n7 + 13 - fontHeight / 2 + 22 * (i - this.scrollOffset3), 20, 14144980, n3);
        }
        int n8 = n4 + 10;
        int n9 = n5 + 121;
        GameCanvas.drawFrame((short)168, Layout.frame, n8, n9, 156, 69, 2631462, n3);
        byte[] byArray = null;
        switch (this.selectedSlot) {
            case 0: {
                byArray = new byte[]{1, 0, 3, 2, 10, 9};
                break;
            }
            case 1: {
                byArray = new byte[]{11, 5, 7, 8, 6, 9};
                break;
            }
            case 2: 
            case 3: {
                byArray = new byte[]{1, 11, 3, 5, 4, 9};
                break;
            }
        }
        short[] sArray = null;
        // With itemIndex 0 the placeholder is selected, sArray stays null and only the stat labels
        // are drawn.
        if (this.itemIndex > 0) {
            sArray = (short[])GameData.categories.elementAt(this.filteredIndices[this.itemIndex]);
        }
        for (int i = 0; i < byArray.length; ++i) {
            Painter.draw(248, n8 + 8 + i % 2 * 72, n9 + 4 + i / 2 * 21, 20, (byte)0, n3);
            Painter.draw(30, n8 + 8 + i % 2 * 72 + 3, n9 + 4 + i / 2 * 21 + 4, 0, byArray[i] * 11, 23, 11, 20, (byte)0, n3);
            if (sArray == null) continue;
            Painter.draw(sArray[i + 1], 241, 0, n8 + 64 + i % 2 * 72, n9 + 19 + i / 2 * 21, 7, 10, 0, false, n3);
            // Compare the candidate's stat with the currently equipped one
            this.drawScrollArrow(globals.equipTable[this.selectedSlot][0] == -1 ? 0 : globals.equipTable[this.selectedSlot][i + 1], sArray[i + 1], n8 + 65 + i % 2 * 72, n9 + 19 + i / 2 * 21, n3);
        }
        Painter.draw(60, n4 + 88 - 40, n5 + 202, 36, (byte)0, n3);
        this.drawArrows(n, n2, 0, 1, true);
    }

    // Collects the inventory indices of all items of the given category; index 0 is reserved
    private void buildFilteredList(int n) {
        // Counts matching entries first so the array can be sized exactly, then fills it in a
        // second pass. n2 starts at 1 for the placeholder. For example, if the categories entries
        // match, miss, match, the result is {-1, 0, 2}.
        int n2 = 1;
        for (int i = 0; i < GameData.categories.size(); ++i) {
            int n3 = ((short[])GameData.categories.elementAt(i))[0];
            if (GameData.itemInfos[n3].category == n) {
                ++n2;
            }
        }
        this.filteredIndices = new short[n2];
        this.filteredIndices[0] = -1;
        int n4 = 1;
        for (int i = 0; i < GameData.categories.size(); ++i) {
            int n5 = ((short[])GameData.categories.elementAt(i))[0];
            if (GameData.itemInfos[n5].category != n) continue;
            this.filteredIndices[n4] = (short)i;
            ++n4;
        }
    }

    /**
     * Draws nothing when the old and new values are equal. Otherwise it picks source x 0 when the
     * new value n2 is larger and 8 when it is smaller, so old 10 and new 14 reads x 0.
     */
    private void drawScrollArrow(int n, int n2, int n3, int n4, int n5) {
        if (n == n2) {
            return;
        }
        Painter.draw(346, n3, n4 - (blinkTick % 4 < 2 ? 0 : 1), n2 - n > 0 ? 0 : 8, 0, 8, 11, 36, (byte)0, n5);
    }

    /**
     * Reads the row of Layout.slotTable for the current hero's typeId, at column selectedSlot.
     */
    private byte getSelectedValue() {
        byte by = GameData.heroes[GameData.partyOrder[GameData.partyIndex]].typeId;
        return Layout.slotTable[by][this.selectedSlot];
    }

    /**
     * A linear scan that returns true at the first match and false for an empty array.
     */
    private boolean contains(byte[] byArray, byte by) {
        for (int i = 0; i < byArray.length; ++i) {
            if (by != byArray[i]) continue;
            return true;
        }
        return false;
    }

    /**
     * The recipe at listIndex supplies its kind ([0]), current level ([2]) and formula input
     * ([3]). Both lines show the level n value beside the n + 1 value, so level 3 shows +3 and +4.
     * The left column starts 9 pixels in, n4 + 88 is the panel's horizontal centre, and the right
     * column is placed 14 pixels inside the right edge. The cost shown is costAmount as set
     * elsewhere.
     */
    void drawSynthesisPanel(int n, int n2, int n3) {
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        short[] sArray = (short[])GameData.recipes.elementAt(this.listIndex);
        String string = GameData.itemKinds[sArray[0]].name;
        int n6 = n4 + 9;
        int n7 = n5 + 30;
        Painter.draw((byte)4, "\u5408\u6210\u7cbe\u9b44", n4 + 88, n7, 17, 16179357, n3);
        Painter.draw((byte)4, string + "+" + sArray[2], n6, n7 + 25, 20, 0, n3);
        Painter.draw((byte)4, "->", n4 + 88, n7 + 25, 17, 65280, n3);
        Painter.draw((byte)4, string + "+" + (sArray[2] + 1), n4 + 176 - 14, n7 + 25, 24, 0, n3);
        Painter.draw((byte)4, "\u7075:" + Formula.format(sArray[3], sArray[2]), n6, n7 + 50, 20, 0, n3);
        Painter.draw((byte)4, "->", n4 + 88, n7 + 50, 17, 65280, n3);
        Painter.draw((byte)4, "\u7075:" + Formula.format(sArray[3], sArray[2] + 1), n4 + 176 - 14, n7 + 50, 24, 0, n3);
        Painter.draw((byte)4, "\u62e5\u6709\u91d1\u94b1:", n6, n7 + 75, 20, 0, n3);
        Painter.draw((byte)4, "" + GameData.gold, n6 + charWidth * 5 + 4, n7 + 75, 20, 14144980, n3);
        Painter.draw((byte)4, "\u5408\u6210\u8d39\u7528:", n6, n7 + 100, 20, 0, n3);
        Painter.draw((byte)4, "" + this.costAmount, n6 + charWidth * 5 + 4, n7 + 100, 20, 0xFF0000, n3);
        Painter.draw((byte)4, "\u662f\u5426\u5408\u6210\uff1f", n6, n7 + 125, 20, 0, n3);
        this.drawArrows(n, n2, 0, 1, true);
    }

    /**
     * Resets listIndex and scrollOffset3 so a shorter new list cannot start with the cursor past
     * its end. cursorIndex is left unchanged.
     */
    void setItems(Vector vector, ShopItem[] shopItemArray) {
        this.items = vector;
        this.itemTable = shopItemArray;
        this.listIndex = 0;
        this.scrollOffset3 = 0;
    }

    /**
     * Four tabs whose sprite columns switch on cursorIndex. The rows are drawn from items, with a
     * small icon whose source x is 80 when itemTable is GameData.shopTable and 144 otherwise. The
     * row at listIndex is drawn in colour 0 and the others in a grey value.
     */
    void drawBagPage(int n, int n2, int n3) {
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 4, n3, 80);
        for (int i = 0; i < 4; ++i) {
            Painter.draw(171, n4 + 26 + 31 * i, n5 + 26, i == this.cursorIndex ? 0 : 31, 0, 31, 19, 20, (byte)0, n3);
            Painter.draw(31, n4 + 29 + 31 * i, n5 + 29, i == this.cursorIndex ? 25 : 0, 13 * i, 25, 13, 20, (byte)0, n3);
        }
        Painter.draw(37, n4 + 9, n5 + 38, 20, (byte)0, n3);
        Painter.draw(37, n4 + 9 + 79, n5 + 38, 20, (byte)1, n3);
        int n6 = n4 + 12;
        int n7 = n5 + 49;
        GameCanvas.drawFrame((short)167, Layout.frame, n6, n7, 152, 106, 0, n3);
        Painter.draw((byte)0, n6 + 8, n7 + 7 + 22 * (this.listIndex - this.scrollOffset3), 124, 22, 2, 2, true, 20, 12138793, n3);
        for (int i = this.scrollOffset3; i < Math.min(this.scrollOffset3 + 4, this.items.size()); ++i) {
            short[] sArray = (short[])this.items.elementAt(i);
            int n8 = n7 + 10 + 22 * (i - this.scrollOffset3);
            Painter.draw(207, n6 + 9, n8, (this.itemTable.equals(GameData.shopTable) ? 5 : 9) * 16, 0, 16, 16, 20, (byte)0, n3);
            Painter.draw((byte)4, this.itemTable[sArray[0]].name, n6 + 30, n7 + 18 - fontHeight / 2 + 22 * (i - this.scrollOffset3), 20, i == this.listIndex ? 0 : 10921638, n3);
            Painter.draw((byte)4, sArray[1] + "", n6 + 128, n7 + 18 - fontHeight / 2 + 22 * (i - this.scrollOffset3), 24, i == this.listIndex ? 0 : 10921638, n3);
        }
        this.drawProgressBar(n6 + 138, n7 + 7, 92, 4, this.items.size(), this.listIndex, n3);
        int n9 = n4 + 12;
        int n10 = n5 + 157;
        GameCanvas.drawFrame((short)168, Layout.frame, n9, n10, 152, 30, 2631462, n3);
        // The guard is needed because elementAt(listIndex) on an empty Vector throws
        // ArrayIndexOutOfBoundsException.
        if (this.items.size() > 0) {
            short[] sArray = (short[])this.items.elementAt(this.listIndex);
            drawWrappedText(this.itemTable[sArray[0]].description, n9 + 5, n10 + 3, 120, 24, 14144980, n3);
        }
        // The left arrow argument is 0 on the first tab and -1 on the others.
        this.drawArrows(n, n2, this.cursorIndex == 0 ? 0 : -1, 1, true);
    }
}
