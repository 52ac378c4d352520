/*
 * Loads one save slot from an RMS record store into shared static game state, and draws the shop
 * carousel, the skill grid with its upgrade dialog, the party status list and auto-scrolling text.
 * It also holds one pending dialog callback and applies item use and skill upgrades. Static fields
 * such as frameCounter, gridIndex, activeIndex, pendingItemType, scrollOffset and blinkTimer carry
 * selection and animation between paint calls. Handlers elsewhere set them and the draw methods
 * here read them. Several draw methods advance their own timers on each call, so they expect to be
 * called once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏Canvas，承载游戏渲染
 */
public final class GameCanvas extends Canvas {
    /**
     * Pixel width of one character. drawWrappedText divides by it to get characters per line, and
     * the upgrade dialog uses it to place the cost after a 7-character label.
     */
    public static int charWidth = 20;
    /**
     * Read modulo 4 in paintShopPage to nudge the arrow images by one pixel for two ticks out of
     * every four; it is not advanced here.
     */
    public static int blinkTick = 0;
    static byte pendingAction;

    GameData game;
    byte auxByte;

    static byte attackMode;
    static byte MAX_SLOTS = 15;
    /**
     * Reads slot classId into recordHeaders, recordBuf and recordFlags. When forceAll is set it
     * also reads the whole saved game in a fixed field order, which must match whatever wrote the
     * record. It returns true on success, and false for an empty slot or any exception. On the
     * exception path the record store is not closed here.
     */
    public boolean loadRecord(int classId, boolean forceAll) {
        openRecords();
        try {
            // RMS record IDs start at 1, so slot 0 is stored in record 1.
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(classId + 1));
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < recordHeaders[classId].length; i++)
                recordHeaders[classId][i] = dis.readByte();
            // The length is a signed byte, so only lengths 0 to 127 give a valid array; a larger
            // stored value becomes negative and the throw ends in the catch, returning false.
            byte len = dis.readByte();
            recordBuf[classId] = new byte[len];
            recordFlags[classId] = new byte[len];
            for (int i = 0; i < recordBuf[classId].length; i++)
                recordBuf[classId][i] = dis.readByte();
            for (int i = 0; i < recordFlags[classId].length; i++)
                recordFlags[classId][i] = dis.readByte();
            // Without forceAll only the short slot summary is read, which is enough to list slots
            // without loading a game.
            if (forceAll) {
                // A zero in header byte 1 marks an empty slot: the game is cleared, the streams
                // and store are closed, and false tells the caller nothing was loaded.
                if (recordHeaders[classId][1] == 0) {
                    game.clearAll();
                    bais.close();
                    dis.close();
                    recordStore.closeRecordStore();
                    return false;
                }
                Config.configBytes = new byte[300];
                for (int i = 0; i < 300; i++)
                    Config.configBytes[i] = dis.readByte();
                GameData.cameraX = dis.readShort();
                GameData.cameraY = dis.readShort();
                GameData.zoom = dis.readShort();
                GameData.soundOn = dis.readBoolean();
                GameData.difficulty = dis.readByte();
                saveVersion = dis.readByte();
                Layout.layoutX = dis.readInt();
                Layout.layoutY = dis.readInt();
                Layout.layoutZ = dis.readInt();
                GameData.chapter = dis.readByte();
                // Each blob is stored as a short length followed by raw bytes; a length of 0 is
                // restored as null rather than an empty array.
                short saveA = dis.readShort();
                if (saveA == 0)
                    GameData.saveBlobA = null;
                else {
                    GameData.saveBlobA = new byte[saveA];
                    dis.read(GameData.saveBlobA);
                }
                short saveB = dis.readShort();
                if (saveB == 0)
                    GameData.saveBlobB = null;
                else {
                    GameData.saveBlobB = new byte[saveB];
                    dis.read(GameData.saveBlobB);
                }
                GameData.gold = dis.readInt();
                // Each list is emptied first so a load replaces rather than appends. It is stored
                // as a short count followed by that many fixed-width rows of shorts (2 for bag
                // items, 7 for skills, 4 for entries, 2 for achievements), and each row becomes
                // its own short[] element.
                GameData.bagItems.removeAllElements();
                short bagSize = dis.readShort();
                if (bagSize > 0) {
                    short[][] bagBuf = new short[bagSize][2];
                    for (int i = 0; i < bagBuf.length; i++) {
                        for (int k = 0; k < bagBuf[i].length; k++)
                            bagBuf[i][k] = dis.readShort();
                        GameData.bagItems.addElement(bagBuf[i]);
                    }
                }
                GameData.skills.removeAllElements();
                short skillSize = dis.readShort();
                if (skillSize > 0) {
                    short[][] skillBuf = new short[skillSize][7];
                    for (int i = 0; i < skillBuf.length; i++) {
                        for (int k = 0; k < skillBuf[i].length; k++)
                            skillBuf[i][k] = dis.readShort();
                        GameData.skills.addElement(skillBuf[i]);
                    }
                }
                GameData.entries.removeAllElements();
                short encyclSize = dis.readShort();
                if (encyclSize > 0) {
                    short[][] encyclBuf = new short[encyclSize][4];
                    for (int i = 0; i < encyclBuf.length; i++) {
                        for (int k = 0; k < encyclBuf[i].length; k++)
                            encyclBuf[i][k] = dis.readShort();
                        GameData.entries.addElement(encyclBuf[i]);
                    }
                }
                GameData.achievements.removeAllElements();
                short achieveSize = dis.readShort();
                if (achieveSize > 0) {
                    short[][] achieveBuf = new short[achieveSize][2];
                    for (int i = 0; i < achieveBuf.length; i++) {
                        for (int k = 0; k < achieveBuf[i].length; k++)
                            achieveBuf[i][k] = dis.readShort();
                        GameData.achievements.addElement(achieveBuf[i]);
                    }
                }
                // Party size is one byte, followed by that many unit ids.
                GameData.partyIds = new byte[dis.readByte()];
                for (int i = 0; i < GameData.partyIds.length; i++)
                    GameData.partyIds[i] = dis.readByte();
                // Exactly three unit records follow. Each record also carries the recipe, Stats
                // and play-time fields, which are static or shared, so every pass overwrites them
                // and the third unit's copy is what remains.
                for (int i = 0; i < 3; i++) {
                    GameData.units[i].level = dis.readByte();
                    // The stat value is not stored; it is rebuilt from the unit's class and the
                    // level just read.
                    GameData.units[i].stat = Globals.computeStat((int) GameData.units[i].classId, (int) GameData.units[i].level);
                    GameData.units[i].hp = dis.readShort();
                    GameData.units[i].mp = dis.readShort();
                    GameData.units[i].exp = dis.readShort();
                    for (int a = 0; a < GameData.units[i].skillSlots.length; a++)
                        for (int k = 0; k < GameData.units[i].skillSlots[a].length; k++)
                            GameData.units[i].skillSlots[a][k] = dis.readShort();
                    GameData.units[i].buffs = null;
                    // A buff count of 0 leaves buffs null; otherwise count rows of 4 bytes follow.
                    byte buffLen = dis.readByte();
                    if (buffLen != 0) {
                        GameData.units[i].buffs = new byte[buffLen][4];
                        for (int a = 0; a < GameData.units[i].buffs.length; a++)
                            for (int k = 0; k < GameData.units[i].buffs[a].length; k++)
                                GameData.units[i].buffs[a][k] = dis.readByte();
                    }
                    GameData.units[i].skillPoints = dis.readShort();
                    for (int a = 0; a < GameData.units[i].bagSlots.length; a++)
                        for (int k = 0; k < GameData.units[i].bagSlots[a].length; k++)
                            GameData.units[i].bagSlots[a][k] = dis.readByte();
                    GameData.units[i].clearBuffs();
                    RecipeData.recipeIds = null;
                    dis.read(RecipeData.ingredientsA);
                    dis.read(RecipeData.ingredientsB);
                    // The recipe count is a signed byte; zero or less leaves recipeIds null and no
                    // id bytes are read.
                    short recipeLen = dis.readByte();
                    if (recipeLen > 0) {
                        RecipeData.recipeIds = new byte[recipeLen];
                        dis.read(RecipeData.recipeIds);
                    }
                    RecipeData.unlocked = dis.readBoolean();
                    RecipeData.craftable = dis.readBoolean();
                    RecipeData.hidden = dis.readBoolean();
                    RecipeData.favorite = dis.readBoolean();
                    RecipeData.tier = dis.readByte();
                    RecipeData.rank = dis.readByte();
                    RecipeData.known = dis.readBoolean();
                    RecipeData.seen = dis.readBoolean();
                    Stats.exp = dis.readInt();
                    Stats.agility = dis.readInt();
                    Stats.intellect = dis.readInt();
                    Stats.luck = dis.readInt();
                    game.playTime = dis.readInt();
                    game.stepCount = dis.readInt();
                }
            }
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * The on flag picks both the frame style (160 versus 168) and the text colour (black versus
     * white) so a selected button reads as inverted. The text is anchored at the button centre
     * plus one pixel to the right.
     */
    public void drawLabeledButton(int x, int y, int w, int h, int idx, boolean on, String text) {
        drawFrame(on ? (short) 160 : (short) 168, Resources.frameImage, x, y, w, h, 0x909090, idx);
        Painter.drawText((byte) 4, text, x + w / 2 + 1, y + h / 2, 33, on ? 0 : 0xFFFFFF, idx);
    }

    protected static final byte KEY_SELECT = 5;
    protected static final byte TYPE_G = 34;
    /**
     * Draws one button per levelCaps entry and then a final purchase button at index
     * levelCaps.length. The valid range of frameCounter here is therefore 0 to levelCaps.length.
     * With four caps, rows sit at py+28, +58, +88 and +118, and the purchase button sits at
     * py+148.
     */
    public void drawShopMenu(int ox, int oy) {
        clearView();
        int px = ox + 92;
        int py = oy + 78;
        drawPanel2(px, py, 1);
        int y = 28, btnH = 30, gap = 80;
        for (int i = 0; i < levelCaps.length; i++) {
            int bx = ox + 180 - gap;
            int by = py + y + i * btnH;
            boolean selected = frameCounter == i;
            // The label is looked up by the cap value, not by the loop index, so levelCaps entries
            // must be valid indexes into ScreenManager.labels.
            drawLabeledButton(bx, by, 160, 28, 11, selected, ScreenManager.labels[levelCaps[i]] + (!ScreenManager.isUnlocked(levelCaps[i]) ? "(已开通)" : ""));
        }
        int shopIdx = levelCaps.length;
        drawLabeledButton(ox + 180 - gap, py + y + shopIdx * btnH, 160, 28, 11, frameCounter == shopIdx, "购买法器");
        drawArrows(ox, oy, 0, 1, true);
    }

    // 空实现
    static void ignoreIndex(int index) {}

    /**
     * Draws the two soft-key labels at the bottom corners of the 360-pixel view; passing null for
     * either side leaves that corner empty.
     */
    public void drawFooterHints(String leftText, String rightText) {
        if (leftText != null)
            Painter.drawText((byte) 4, leftText, Layout.originX + 2, Layout.originY + 360 - 2, 36, 0xFFF8A9, 500);
        if (rightText != null)
            Painter.drawText((byte) 4, rightText, Layout.originX + 360 - 2, Layout.originY + 360 - 2, 40, 0xFFF8A9, 500);
    }

    int auxInt;
    final byte shopKind;
    protected static final byte maxFrames = 61;
    protected static final byte indexCount = 99;
    static final int ZERO = 0;
    /**
     * Values index ScreenManager.labels and are passed to ScreenManager.isUnlocked by
     * drawShopMenu.
     */
    byte levelCaps[] = {2, 3, 4, 6};
    /**
     * optionNames, shopIconIds and descriptions are parallel arrays indexed by frameCounter on the
     * shop page, so they must keep the same length.
     */
    String optionNames[] = {"名剑风流", "篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿",};
    /**
     * Counts paints on the shop page from 0 to 50; it drives the red progress bar and the
     * automatic advance to the next option.
     */
    byte pulseTimer;
    short shopIconIds[] = {229, 230, 231, 232};
    /**
     * Pause countdown for drawWrappedText: while it is positive the text holds still, and at the
     * bottom its expiry snaps the text back to the top.
     */
    static byte blinkTimer = 15;

    /**
     * Shared selection index used by the shop menu and shop page; drawShopMenu allows one more
     * value than there are options.
     */
    static int frameCounter = 0;
    /**
     * scrollOffset is the pixel shift of scrolling text and scrollStep counts scroll frames; both
     * are static, so only one scrolling text can animate at a time.
     */
    static int scrollOffset, scrollStep;
    /**
     * Selected cell of the 3 by 5 skill grid, 0 to 14, in column-major order: column gridIndex /
     * 5, row gridIndex % 5.
     */
    static int gridIndex;
    static final byte MODE_HOME = 2;
    /**
     * The one pending dialog callback and its text, kept together by showDialog and dismissDialog.
     */
    static Stats dialogTarget;
    static String dialogText2;
    static int pendingItemId;
    static int pendingItemType;
    static int activeIndex;
    static int attackCounter = 0;
    static boolean animating;
    static int menuTab;
    /**
     * One row per save slot, filled by loadRecord; headers have 4 bytes and the other two arrays
     * get the length read from the record.
     */
    static byte[][] recordHeaders = new byte[saveSlotCount][4];
    static byte[][] recordBuf = new byte[saveSlotCount][];
    static byte[][] recordFlags = new byte[saveSlotCount][];
    static byte saveVersion;
    static RecordStore recordStore;
    static int selectedItemIndex = -1;
    static int lastPress = -1;

    /**
     * Shop carousel: icon, name, wrapped description, one dot per option with the current one
     * taken from the other sprite row, and a red bar that grows 2 px per paint. After 51 paints it
     * wraps frameCounter to the next option, so frameCounter must stay below optionNames.length
     * when this page is shown.
     */
    public void paintShopPage(Graphics g, int x, int y) {
        drawBackground(g, 0);
        Painter.drawImage(shopIconIds[frameCounter], x + 92, y + 30, 20, (byte) 0, 1);
        Painter.drawText((byte) 4, optionNames[frameCounter], x + 180, y + 90, 0x10 | 1, 0xFFFFFF, 1);
        String desc[] = wrapText(descriptions[frameCounter], 10);
        for (int i = 0; i < desc.length; i++)
            Painter.drawText((byte) 4, desc[i], x + 180, y + 120 + i * 25, 0x10 | 1, 0xFFFFFF, 1);
        Painter.drawText((byte) 4, "免费下载(不含通信费)", x + 180, y + 170, 0x10 | 1, 0xFFFFFF, 1);
        int dotSize = 29, dotGap = 10;
        // Multiplication binds first, so with 4 options this is 29*4 + 10*4 - 1 = 155, giving
        // dotStartX = (360 - 155) / 2 = 102.
        int totalW = dotSize * optionNames.length + dotGap * optionNames.length - 1;
        int dotStartX = (360 - totalW) / 2;
        for (int i = 0; i < optionNames.length; i++)
            Painter.drawImageRegion(235, x + dotStartX + i * (dotGap + dotSize), y + 210,
                    i * dotSize, frameCounter == i ? 0 : dotSize, dotSize, dotSize, 20, (byte) 0, 1);
        Painter.drawImage(234, x + 127, y + 255, 20, (byte) 0, 1);
        Painter.drawRect((byte) 1, x + 130, y + 258, pulseTimer * 2, 3, true, 20, 0xFF0000, 1);
        Painter.drawImage(233, x + 3 + (blinkTick % 4 < 2 ? 0 : -1), y + 220, 20, (byte) 0, 1);
        Painter.drawImage(233, x + 360 - 18 + (blinkTick % 4 < 2 ? 0 : 1), y + 220, 20, (byte) 1, 1);
        // The bar reaches 100 px at pulseTimer 50; the next paint resets it and advances, wrapping
        // from the last option back to 0.
        if (++pulseTimer > 50) {
            pulseTimer = 0;
            frameCounter = frameCounter == optionNames.length - 1 ? 0 : frameCounter + 1;
        }
        drawFooterHints("免费下载", "返回菜单");
    }
    /**
     * Draws a vertical track and a thumb image, and draws nothing once cur reaches total. The
     * thumb position comes from len, not cur: y + (step - 11) * len / (total - 1). For example,
     * step 100, len 2 and total 5 give y + 44. total must be above 1 when drawn, or the division
     * is by zero.
     */
    static void drawProgressBar(int x, int y, int step, int cur, int total, int len, int idx) {
        if (cur >= total)
            return;
        Painter.drawRect((byte) 1, x, y, 7, step, true, 20, 0, idx);
        Painter.drawRect((byte) 1, x + 1, y + 1, 4, step - 3, false, 20, 0xA6A3A3, idx);
        Painter.drawRect((byte) 1, x, y, 6, step - 1, false, 20, 0x1D1D1D, idx);
        Painter.drawImage(318, x, y + (step - 11) * len / (total - 1), 20, (byte) 0, idx);
    }
    /**
     * Restarts scrolling text at the top with a 10-frame pause, shorter than the 15-frame pause
     * used after each pass.
     */
    static void resetScroll() {
        scrollStep = 0;
        blinkTimer = 10;
        scrollOffset = 0;
    }

    /**
     * Text that fits in maxH is drawn in place at 21 px per line. Longer text is drawn clipped and
     * shifted up by scrollOffset. Each call either counts down the pause or scrolls 1 px, until
     * the offset reaches 21 * (totalLines - linesPerPage). Then it pauses 15 frames and jumps back
     * to the top. For example, maxW 120 with charWidth 20 gives 5 characters per line, and a
     * 12-character string gives 3 lines. maxW must be at least two character widths, or
     * charsPerLine is 0 and the division fails.
     */
    public static void drawWrappedText(String str, int x, int y, int maxW, int maxH, int color, int layer) {
        int charsPerLine = maxW / charWidth - 1;
        int linesPerPage = maxH / 21;
        int totalLines = (str.length() + charsPerLine - 1) / charsPerLine;
        if (totalLines <= linesPerPage)
            drawTextLines(str, x, y, color, layer, charsPerLine, 20);
        else {
            drawClippedTextLines(str, x, y - scrollOffset, x, y, maxW, maxH, color, layer, charsPerLine, 20);
            if (blinkTimer > 0) {
                blinkTimer--;
                // Only a pause that ends at the bottom resets to the top; a pause that ends at
                // offset 0 simply lets scrolling start on the next call.
                if (blinkTimer == 0 && scrollOffset >= 21 * (totalLines - linesPerPage)) {
                    blinkTimer = 15;
                    scrollStep = 0;
                    scrollOffset = 0;
                }
            } else {
                scrollStep++;
                scrollOffset = 1 * scrollStep;
                if (scrollOffset >= 21 * (totalLines - linesPerPage))
                    blinkTimer = 15;
            }
        }
    }
    /**
     * Draws the unit's portrait, skill points and a 3-column, 5-row grid of its first 15 bagSlots.
     * In each slot, [0] indexes GameData.skillDefs and [1] is the current level. The selected cell
     * gets an orange outline and a blinking red one, and its name and description appear below in
     * one-line scrolling text.
     */
    void drawSkillDetail(Globals unit, int x, int y, int layer) {
        clearView();
        int px = x + 92, py = y + 78;
        drawPanel2(px, py, layer);
        drawHeader(py + 2, 6, layer, 80);
        drawBar((short) 166, Resources.headerImage, px + 10, py + 29, 62, layer);
        // Each class occupies a 13-pixel row in image 350, so classId * 13 selects the portrait
        // strip.
        Painter.drawImageRegion(350, px + 10 + 31 - 19, py + 29 + 6, 0, unit.classId * 13, 37, 13, 20, (byte) 0, layer);

        drawScrollBarAlt((short) 164, Resources.panelImage, px + 74, py + 30, 92, layer);
        Painter.drawImage(243, px + 95, py + 33, 20, (byte) 0, layer);
        Painter.drawNumber(unit.skillPoints, 239, 0, px + 136, py + 45, 7, 10, 1, 1, layer);
        int gx = px + 10, gy = py + 54;
        for (int col = 0; col < 3; col++) {
            drawFrame((short) 159, Resources.frameImage, gx + 53 * col, gy, 49, 85, 0x373535, layer);
            for (int st = 0; st < 5; st++) {
                Painter.drawRoundRect((byte) 0, gx + 53 * col + 4, gy + 5 + 15 * st, 41, 14, 2, 2, true, 20, 0, layer);
                // 技能图标
                Painter.drawImageRegion(334, gx + 53 * col + 6, gy + 5 + 15 * st + 2, 12 * GameData.skillDefs[unit.bagSlots[st + col * 5][0]].iconId, 0, 12, 12, 20, (byte) 0, layer);
                // 技能等级数字
                Painter.drawFraction((int) unit.bagSlots[st + col * 5][1], (int) GameData.skillDefs[unit.bagSlots[st + col * 5][0]].iconFrame, 237, gx + 53 * col + 30, gy + 16 + 15 * st, 0, layer);
            }
        }
        // Cell k is drawn at column k / 5 and row k % 5, matching the loop's st + col * 5
        // ordering.
        Painter.drawRoundRect((byte) 0, gx + 53 * (gridIndex / 5) + 4, gy + 5 + 15 * (gridIndex % 5), 40, 13, 4, 4, false, 20, 0xFF6C00, layer);
        // True for two ticks out of every four, which makes the outer outline blink.
        if (GameMIDlet.blinkCounter % 4 / 2 == 0)
            Painter.drawRoundRect((byte) 0, gx + 53 * (gridIndex / 5) + 4 - 1, gy + 5 + 15 * (gridIndex % 5) - 1, 42, 15, 6, 6, false, 20, 0x930C03, layer);
        int infoY = py + 141, infoH = 48;
        drawFrame((short) 168, Resources.frameImage, gx, infoY, 156, infoH, 0x282726, layer);
        Painter.drawOutlinedText((byte) 4, new StringBuffer().append(GameData.skillDefs[unit.bagSlots[gridIndex][0]].displayName).append("：").toString(), gx + 5, infoY + 3, 20, 0, 0xBCFF00, layer);
        drawWrappedText(new StringBuffer().append(GameData.skillDefs[unit.bagSlots[gridIndex][0]].description).append("。").toString(), gx + 5, infoY + 3 + 21, 120, 21, 0xEDDE90, layer);
        Painter.drawImage(60, px + 88 - 40, py + 202, 36, (byte) 0, layer);
        drawArrows(x, y, 0, 1, true);
        Painter.drawText((byte) 4, "C：帮助", x + 2, y + 360 - 2, 36, 0xFF0000, layer);
    }
    /**
     * Shows the cost as the selected row plus one, the same amount applySkillUpgrade deducts. For
     * example, gridIndex 7 is row 2 and costs 3 points.
     */
    void drawUpgradeDialog(Globals unit, int x, int y, int layer) {
        drawSkillDetail(unit, x, y, layer);
        int dx = x + 98, dy = y + 145;
        drawFrame((short) 160, Resources.frameImage, dx, dy, 164, 70, 0x909090, layer);
        Painter.drawText((byte) 4, "升级所需潜力:", dx + 4, dy + 4, 20, 0, layer);
        Painter.drawText((byte) 4, new StringBuffer().append("").append(gridIndex % 5 + 1).toString(), dx + charWidth * 7 + 4, dy + 4, 20, 0xFF0000, layer);
        Painter.drawText((byte) 4, "是否升级？", dx + 4, dy + 4 + 21, 20, 0xFF0000, layer);
        Painter.drawText((byte) 4, "是", dx + 4, dy + 4 + 42, 20, 0, layer);
        Painter.drawText((byte) 4, "否", dx + 164 - 4, dy + 4 + 42, 24, 0, layer);
    }

    /**
     * Raises the selected slot's level by one and deducts row + 1 skill points. It does not check
     * the balance, so the caller must confirm enough points first. The skill's effectType then
     * chooses a stat buff, learning a passive skill, or a call to clearBuffs.
     */
    void applySkillUpgrade(Globals unit) {
        unit.bagSlots[gridIndex][1]++;
        unit.skillPoints -= gridIndex % 5 + 1;
        SkillDef def = GameData.skillDefs[unit.bagSlots[gridIndex][0]];
        byte effectId = def.skillId;
        switch (def.effectType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                int buffIdx = unit.findBuffSlot(effectId);
                unit.buffs[buffIdx][2] = def.effectType;
                // The level was already raised, so the buff uses the new level: effectValue 3 at
                // level 4 stores 12. The cast to byte wraps products above 127.
                unit.buffs[buffIdx][3] = (byte) (def.effectValue * unit.bagSlots[gridIndex][1]);
                break;
            case 15:
                byte id = def.skillId;
                unit.learnSkill(id);
                startText(new StringBuffer().append("获得技能#G").append(GameData.passiveDefs[id].name).toString());
                break;
            default:
                unit.clearBuffs();
                break;
        }
    }
    /**
     * Any dialog already pending is closed first, so its onClose runs with its own text before the
     * new one is stored.
     */
    public static void showDialog(Stats caller, String text) {
        dismissDialog();
        dialogTarget = caller;
        dialogText2 = text;
    }

    /**
     * Both fields are cleared only after the callback runs, and a call with nothing pending does
     * nothing.
     */
    public static void dismissDialog() {
        if (dialogTarget == null)
            return;
        dialogTarget.onClose(dialogText2);
        dialogTarget = null;
        dialogText2 = null;
    }

    /**
     * usageMode 2 items are refused with a message. Items 21 and 22 are handled at once, each
     * calling addItem with a count of 1 and switching to state 12 or 7. Any other item is recorded
     * in pendingItemId and pendingItemType, and play moves to state 49 with activeIndex 0 so a
     * target can be chosen on drawUnitList.
     */
    public static void useItem(int itemId) {
        if (GameData.itemDefs[itemId].usageMode == 2)
            startText("无法使用");
        else
            switch (itemId) {
                case 21:
                    GameData.addItem(GameData.bagItems, itemId, 1);
                    attackMode = 0;
                    switchState((byte) 12);
                    startText(new StringBuffer().append("使用了#B").append(GameData.itemDefs[itemId].displayName).toString());
                    break;
                case 22:
                    GameData.addItem(GameData.bagItems, itemId, 1);
                    Layout.isNew = false;
                    startText(new StringBuffer().append("使用了#B").append(GameData.itemDefs[itemId].displayName).toString());
                    switchState((byte) 7);
                    break;
                default:
                    pendingItemId = itemId;
                    pendingItemType = GameData.itemDefs[itemId].itemType;
                    switchState((byte) 49);
                    activeIndex = 0;
                    break;
            }
    }

    /**
     * Draws one card per party member with portrait, HP and MP fractions and filled bars. Bar
     * width is value * (w - 9) / max: for example, 30 of 60 HP with w 52 fills 21 px. maxHp and
     * maxMp must be non-zero. When pendingItemType is 2 every card is highlighted; otherwise only
     * the card at activeIndex is.
     */
    public void drawUnitList(int x, int y, int layer) {
        int panelX = x + 92, panelY = y + 78;
        int bx = panelX + 5, by = panelY + 90 + 3;
        drawFrame((short) 168, Resources.frameImage, bx, by - 3, 166, 47, 0x282726, layer);
        for (int i = 0; i < GameData.partyIds.length; i++) {
            byte w = 52, h = 41;
            drawFrame((short) 161, Resources.frameImage, bx + 3 + 54 * i, by, w, h, 0x74281E, layer);
            Painter.drawImageRegion(350, bx + 29 - 18 + 55 * i, by + 3, 0, 13 * GameData.partyIds[i], 37, 13, 20, (byte) 0, layer);
            Globals unit = GameData.units[GameData.partyIds[i]];
            // HP与MP数值
            Painter.drawFraction(unit.hp, unit.maxHp, 237, bx + 29 + 55 * i, by + 24, 0, layer);
            Painter.drawFraction(unit.mp, unit.maxMp, 237, bx + 29 + 55 * i, by + 34, 0, layer);
            // HP填充进度条
            Painter.drawRect((byte) 1, bx + 7 + 55 * i, by + 24, unit.hp * (w - 9) / unit.maxHp, 3, true, 20, 0xC20B01, layer);
            // MP填充进度条
            Painter.drawRect((byte) 1, bx + 7 + 55 * i, by + 34, unit.mp * (w - 9) / unit.maxMp, 3, true, 20, 0x423FC0, layer);
            for (int b = 0; b < 2; b++)
                Painter.drawRect((byte) 1, bx + 7 + 55 * i, by + 10 * b + 24, w - 10, 2, false, 20, 0, layer);
            if (pendingItemType == 2 || i == activeIndex) {
                Painter.drawRect((byte) 0, bx + 3 + 54 * i, by, w - 1, h - 1, false, 20, 0x57F7FD, layer);
                if (GameMIDlet.blinkCounter % 4 / 2 == 0)
                    Painter.drawRect((byte) 0, bx + 3 + 54 * i - 1, by - 1, w + 1, h + 1, false, 20, 0x167FCB, layer);
            }
        }
    }

    /**
     * Clears attack, animation, tab and item-selection state and then switches to state 51; -1 in
     * selectedItemIndex and lastPress means nothing is selected.
     */
    static void resetSelection() {
        attackCounter = 0;
        animating = false;
        menuTab = 0;
        selectedItemIndex = -1;
        lastPress = -1;
        switchState((byte) 51);
    }
    /**
     * Collects the indexes of GameData.entries rows whose first short passes matchesFilter. It
     * returns null, not an empty array, when none match, so callers must check for null. Indexes
     * are stored as shorts, so they must stay within the short range.
     */
    short[] filterIndices(int filterType) {
        Vector result = new Vector();
        for (int i = 0; i < GameData.entries.size(); i++)
            if (matchesFilter(filterType, ((short[]) GameData.entries.elementAt(i))[0]))
                result.addElement(new StringBuffer().append("").append(i).toString());
        if (result.size() == 0)
            return null;
        short[] ptrs = new short[result.size()];
        for (int i = 0; i < ptrs.length; i++)
            ptrs[i] = Short.parseShort(result.elementAt(i).toString());
        result = null;
        return ptrs;
    }
    /**
     * Filter -1 accepts every entry. Filters 0 and 1, and 2 and 3, each share one type group.
     * Filter 4 mixes types from both groups plus type 10. Any other filter value matches nothing.
     */
    boolean matchesFilter(int filterType, int entryType) {
        switch (filterType) {
            case -1:
                return true;
            case 0:
            case 1:
                return entryType == 0 || entryType == 4
                        || entryType == 6 || entryType == 7
                        || entryType == 8;
            case 2:
            case 3:
                return entryType == 1 || entryType == 2 || entryType == 3
                        || entryType == 5 || entryType == 9;
            case 4:
                return entryType == 0 || entryType == 1 || entryType == 4
                        || entryType == 5 || entryType == 10;
        }
        return false;
    }
}
