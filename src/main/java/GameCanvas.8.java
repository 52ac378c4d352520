/*
 * Runs the game screen's overlay drawing, its save and message storage, and its record-store I/O.
 * Message text is parsed into parallel character and colour rows, then slid across the screen over
 * several frames, with the frame index kept in animStep. drawFadeSprite slides a sprite the same
 * way. Queued sprites are insertion-sorted by depth before drawing. A saveGame call runs one step
 * of the save, so repeated calls snapshot the game state, open the record store and serialise it
 * into record save+1. Record 3 of the same store holds ScreenManager.smsBuffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    public static int lineHeight = 22;
    public static int charWidth = 20;
    protected static final byte KEY_SELECT = 5;
    protected static final byte maxFrames = 61;
    /**
     * Current screen state. showNotify and hideNotify treat values of zero or less as states they
     * must not replace.
     */
    static byte state = -5;
    static int frameCounter = 0;
    static byte pendingAction;
    GameData game;
    static boolean dirty;
    int scrollOffset3;
    boolean keyHeld;
    boolean fireHeld;
    boolean confirmed;
    static byte MAX_SLOTS = 15;
    static boolean keyHandled;
    public static boolean selectHeld = false;
    static char[][] textLines = new char[2][];
    public static boolean fadeIn;
    public static byte animStep;
    static boolean fadingOut;
    static int visibleCount;
    int savedScreen;
    byte lastState;
    byte selectedTab;
    int recipeIndex;
    static char[][] detailLines = new char[2][];
    byte[] currentList;
    static RecordStore recordStore;
    static boolean featureLocked;
    static boolean bonusLocked;
    /**
     * Per-slot save data, indexed by the save argument of saveGame: a 4-byte month/day/hour/minute
     * header, the party id array and each member's level.
     */
    static byte[][] recordHeaders = new byte[saveSlotCount][4];
    static byte[][] recordBuf = new byte[saveSlotCount][];
    static byte[][] recordFlags = new byte[saveSlotCount][];
    Calendar calendar;
    byte saveStep;
    static byte saveVersion;
    boolean exitRequested;
    final byte itemKind;

    /**
     * Any key release clears all held-key flags, whatever the state. Only state 7 also passes the
     * key on to the game logic.
     */
    public void keyReleased(int keyCode) {
        keyHandled = false;
        keyHeld = false;
        fireHeld = false;
        selectHeld = false;
        switch (state) {
            case 7:
                game.handleKeyRelease(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Called once per frame. frameCounter counts the calls. Starting from 0, the table is reset on
     * the second call, when the counter is 1. The sixth call pushes the counter to 6 and switches
     * to state 2.
     */
    private void drawWaitDialog(int x, int y) {
        clearView();
        int baseX = 110;
        int baseY = 168;
        drawFrame((short)348, Resources.frames, x + baseX, y + baseY, 140, 24, 0x282726, 1);
        Painter.drawText((byte)4, "请稍后", x + baseX + 70, y + baseY + 12, 33, 0xFFFFFF, 2);
        if (frameCounter == 1) {
            Painter.resetTable(new int[0]);
        }
        if (++frameCounter > 5) {
            switchState((byte)2);
        }
    }

    // A '#' followed by one character sets the colour code for the characters after it.
    public static void parseCharTable(String str, char[][] table) {
        // First pass sizes the output: every '#' removes itself and the colour character after it.
        // For example, "ab#Bcd" has length 6 and gives 4 characters. This assumes every '#' is
        // followed by one character that is not '#'.
        int len = str.length();
        int count = len;
        for (int i = 0; i < len; i++) {
            if (str.charAt(i) == '#') {
                count -= 2;
            }
        }
        table[0] = new char[count];
        table[1] = new char[count];
        int k = 0;
        // Characters before the first '#' get colour 'A'. So "ab#Bcd" gives a,b with 'A' and c,d
        // with 'B'.
        char currentColor = 'A';
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch == '#') {
                // Skips past the '#' and reads the next character as the new colour. A '#' at the
                // very end of the string would make charAt throw.
                i++;
                currentColor = str.charAt(i);
            } else {
                table[0][k] = ch;
                table[1][k] = currentColor;
                k++;
            }
        }
    }

    /**
     * The parameter holds the message text, not a state value. It restarts the slide animation at
     * step 0 with text mode set and fadingOut cleared.
     */
    public static void startText(String state) {
        animStep = 0;
        parseCharTable(state, textLines);
        fadeIn = true;
        fadingOut = false;
    }

    public void drawTextFade(Graphics g) {
        if (textLines == null) {
            return;
        }
        int totalChars = textLines[0].length;
        // Text wraps at 11 characters per row, rounding up. For example, 25 characters give 3 rows
        // and a box height of 22*3+4 = 70.
        int rowCount = totalChars / 11 + ((totalChars % 11 == 0) ? 0 : 1);
        int boxHeight = 22 * rowCount + 4;
        int baseX = Layout.originX;
        int baseY = Layout.originY + 180;
        // Centres the text in the 360-wide box. Multiplication runs before division, so a full row
        // of 11 at charWidth 20 gives 180 - 110 = 70. A single row of 5 gives 180 - 50 = 130.
        int textX = baseX + (180 - charWidth * ((rowCount > 1) ? 11 : totalChars) / 2);
        int textY = baseY - boxHeight / 2 + 12 - lineHeight / 2;
        // Horizontal slide offsets for each animStep. Steps 0 to 3 slide in from the right to rest
        // at offset 0, and steps 4 to 7 slide out to the left.
        int[] offsets = {180, 90, 45, 0, -45, -90, -180, -360};
        drawFrame((short)348, Resources.frames, baseX + offsets[animStep], baseY - boxHeight / 2, 360, boxHeight, 0x282726, 9999);
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; row * 11 + col < totalChars && col < 11; col++) {
                Painter.drawText((byte)4, textLines[0][row * 11 + col] + "", textX + col * charWidth + offsets[animStep], textY + lineHeight * row, 20, colorOf(textLines[1][row * 11 + col]), 9999);
            }
        }
        // The step stops advancing by itself once it reaches the resting offset at index 3.
        if (animStep != 3) {
            animStep++;
        }
        // animStep equal to the array length means the slide-out is over. The dialog is dismissed
        // and text mode ends.
        if (animStep == offsets.length) {
            dismissDialog();
            fadeIn = false;
            if (exitRequested) {
                exitRequested = false;
            }
        }
    }

    /**
     * Starts the same slide sequence as startText, but with fadingOut set, for the sprite version
     * in drawFadeSprite.
     */
    public static void startFade() {
        fadingOut = true;
        animStep = 0;
        fadeIn = true;
    }

    public void drawFadeSprite(Graphics g) {
        int x = Layout.originX + 180 - 64;
        int y = Layout.originY + 180 - 56;
        int[] offsets = {180, 90, 45, 0, -45, -90, -180, -360};
        Painter.drawIcon(172, x + offsets[animStep], y, 20, (byte)0, 9999);
        // Picks one of three 36-pixel-wide frames from the sheet using GameMIDlet.tick % 3, so the
        // sprite cycles through source x = 0, 36, 72 as ticks pass.
        Painter.drawIconFrame(328, x + offsets[animStep] + 64 - 18, y + 57, 36 * (GameMIDlet.tick % 3), 0, 36, 45, 36, (byte)0, 9999);
        if (animStep != 3) {
            animStep++;
        }
        // When the slide-out ends, both flags are cleared and the game is told the fade finished.
        if (animStep == offsets.length) {
            fadingOut = false;
            fadeIn = false;
            game.onFadeComplete();
        }
    }

    /**
     * Sprites are queued elsewhere in Painter. Here they are ordered, drawn and then dequeued by
     * zeroing spriteCount. visibleCount keeps how many were drawn this frame.
     */
    private void renderSprites(Graphics g) {
        sortSprites();
        visibleCount = Painter.spriteCount;
        for (int i = 0; i < Painter.spriteCount; i++) {
            Painter.drawSprite(g, Painter.spriteOrder[i]);
        }
        Painter.spriteCount = 0;
    }

    // Insertion sort of the queued sprites by their depth key.
    private void sortSprites() {
        int first = 0;
        for (int i = 1; i < Painter.spriteCount; i++) {
            // The inner shift runs only when an element is smaller than the one before it. The
            // comparison is strict, so sprites with equal keys keep their queue order.
            if (Painter.spriteKey[Painter.spriteOrder[i]] < Painter.spriteKey[Painter.spriteOrder[i - 1]]) {
                int item = Painter.spriteOrder[i];
                int j = i - 1;
                do {
                    Painter.spriteOrder[j + 1] = Painter.spriteOrder[j];
                } while (--j >= 0 && Painter.spriteKey[item] < Painter.spriteKey[Painter.spriteOrder[j]]);
                Painter.spriteOrder[j + 1] = item;
            }
        }
    }

    public void showNotify() {
        // When the canvas becomes visible, it moves to state 9 and keeps the old state in
        // lastState. States 9, 99, 115 and non-positive states are left as they are.
        if (state != 9 && state != 99 && state != 115 && state > 0) {
            lastState = state;
            state = 9;
        }
        repaint();
    }

    public void hideNotify() {
        // In state 115 the state is kept. Only the current track is stored in savedScreen, and
        // track 0 is played. Other eligible states go to state 9 with lastState saved, and audio
        // stops.
        if (state == 115) {
            savedScreen = Audio.currentTrack;
            Audio.playTrack(0);
        } else if (state != 9 && state != 99 && state != 115 && state > 0) {
            lastState = state;
            state = 9;
            Audio.stopAudio();
        }
        repaint();
    }

    void drawDetailPanel(int x, int y, int alpha) {
        clearView();
        int panelX = x + 92;
        int panelY = y + 78;
        drawPanel2(panelX, panelY, alpha);
        drawHeader(panelY + 2, 7, alpha, 80);
        int innerX = panelX + 9;
        int innerY = panelY + 41;
        drawFrame((short)163, Resources.frames, innerX, innerY, 158, 73, 0, alpha);
        // The highlight moves with recipeIndex relative to the scroll window. recipeIndex must lie
        // between scrollOffset3 and scrollOffset3+2 for the box to fall inside the 3-row list
        // frame.
        Painter.drawBox((byte)0, innerX + 4, innerY + 4 + 21 * (recipeIndex - scrollOffset3), 140, 21, 2, 2, true, 20, 0xB93929, alpha);
        if (currentList != null) {
            // Shows at most 3 rows starting at scrollOffset3, capped by the list length. Each
            // row's name comes from the first entry of Resources.names for that id.
            for (int row = scrollOffset3; row < Math.min(scrollOffset3 + 3, currentList.length); row++) {
                Painter.drawText((byte)4, Resources.names[currentList[row]][0], innerX + 6, innerY + 15 + 21 * (row - scrollOffset3) - lineHeight / 2, 20, (row == recipeIndex) ? 0 : 0xA6A6A6, alpha);
            }
            drawProgressBar(innerX + 146, innerY + 6, 60, 3, currentList.length, recipeIndex, alpha);
        }
        int bottomX = panelX + 9;
        int bottomY = panelY + 115;
        drawFrame((short)168, Resources.frames, bottomX, bottomY, 158, 74, 0x282726, alpha);
        if (currentList != null) {
            // Detail text wraps at 150/charWidth columns, which is 7 at charWidth 20. Character i
            // goes to column i % 7 and row i / 7.
            int columns = 150 / charWidth;
            for (int i = 0; i < detailLines[0].length; i++) {
                Painter.drawText((byte)4, "" + detailLines[0][i], bottomX + 4 + i % columns * charWidth, bottomY + 4 + i / columns * lineHeight, 20, colorOf(detailLines[1][i]), alpha);
            }
        }
        int tabX = panelX + 9;
        int tabY = panelY + 26;
        for (int tab = 0; tab < 2; tab++) {
            // The selected tab is drawn with alpha+1 and takes the second source column of icon
            // sheet 31.
            Painter.drawIconFrame(341, tabX, tabY, 0, 19 * tab, 57, 19, 20, (byte)0, alpha + ((tab == selectedTab) ? 1 : 0));
            Painter.drawIconFrame(31, tabX + 24 * tab + 4, tabY + 3, 25 * ((tab == selectedTab) ? 1 : 0), 13 * (4 + tab), 25, 13, 20, (byte)0, alpha + ((tab == selectedTab) ? 1 : 0));
        }
        drawArrows(x, y, -1, 1, true);
    }

    public void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("sg_tjsx");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open failures are swallowed. If the open fails, recordStore keeps its previous value and
     * later calls work on that.
     */
    private static void openRecords() {
        try {
            recordStore = RecordStore.openRecordStore("sg_tjsx", true);
        } catch (Exception e) {
        }
    }

    private static void closeRecords() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * On a fresh store, adds records in order so they get ids 1, 2 and 3. Ids 1 and 2 are 4-byte
     * placeholders for save slots 0 and 1 (saveGame writes to save+1). Id 3 is the SMS buffer used
     * by readSmsRecord and writeSmsRecord.
     */
    static void initRecords() {
        openRecords();
        try {
            if (recordStore.getNumRecords() >= 1) {
                return;
            }
            byte[] initial = {0, 0, 0, 0};
            recordStore.addRecord(initial, 0, initial.length);
            recordStore.addRecord(initial, 0, initial.length);
            recordStore.addRecord(ScreenManager.smsBuffer, 0, ScreenManager.smsBuffer.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    static void loadFlags() {
        if (!ScreenManager.hasFlag(1)) {
            // Without flag 1, levelCode is forced to 99. Flags 3 and 2 decide whether the bonus
            // and the feature stay locked.
            Globals.levelCode = 99;
        }
        bonusLocked = !ScreenManager.hasFlag(3);
        featureLocked = !ScreenManager.hasFlag(2);
    }

    static void readSmsRecord() {
        openRecords();
        try {
            // Copies record 3 into smsBuffer, up to the buffer's length. If record 3 does not
            // exist, the current buffer is added as a new record instead. Any other error is
            // ignored, and the store is always closed in finally.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
            stream.read(ScreenManager.smsBuffer);
            stream.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(ScreenManager.smsBuffer, 0, ScreenManager.smsBuffer.length);
            } catch (RecordStoreException e2) {
                System.out.println("readSmsDB addRecord error!");
            }
        } catch (Exception e) {
        } finally {
            closeRecords();
        }
    }

    public static void writeSmsRecord() {
        openRecords();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            stream1.write(ScreenManager.smsBuffer);
            byte[] data = stream.toByteArray();
            // Overwrites record 3 with the buffer. If that id is missing, the buffer is appended
            // instead. The finally block always closes the store.
            recordStore.setRecord(3, data, 0, data.length);
            stream.close();
            stream1.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(ScreenManager.smsBuffer, 0, ScreenManager.smsBuffer.length);
            } catch (RecordStoreException e2) {
                System.out.println("writeSmsDB addRecord error!");
            }
        } catch (Exception e) {
        } finally {
            closeRecords();
        }
    }

    /**
     * Returns null rather than an empty array when the vector is empty. saveGame then writes a
     * count of 0. The element arrays themselves go into the result, not copies.
     */
    public short[][] toShortArrays(Vector vector) {
        int size = vector.size();
        if (size == 0) {
            return null;
        }
        short[][] result = new short[size][];
        for (int i = 0; i < size; i++) {
            result[i] = (short[])vector.elementAt(i);
        }
        return result;
    }

    void fillSaveSlot(int save) {
        // Calendar fields 2, 5, 11 and 12 are month, day of month, hour of day and minute. The
        // month is zero-based, hence the +1, giving 1 to 12.
        recordHeaders[save][0] = (byte)(calendar.get(2) + 1);
        recordHeaders[save][1] = (byte)calendar.get(5);
        recordHeaders[save][2] = (byte)calendar.get(11);
        recordHeaders[save][3] = (byte)calendar.get(12);
        // Stores the same partyIds array, not a copy, so later party changes show up in this slot
        // until it is refilled.
        recordBuf[save] = GameData.partyIds;
        recordFlags[save] = new byte[GameData.partyIds.length];
        for (int i = 0; i < GameData.partyIds.length; i++) {
            recordFlags[save][i] = GameData.heroes[GameData.partyIds[i]].level;
        }
    }

    /**
     * A step machine called repeatedly, one step per call. Step 2 snapshots the active actor and
     * fills the slot. Step 3 opens the store. Step 4 writes the record. Steps 0, 1, 5, 6 and 7
     * only advance. The method returns true once saveStep reaches 8 and does not reset saveStep
     * itself.
     */
    public boolean saveGame(int save) {
        calendar = Calendar.getInstance();
        switch (saveStep) {
            default:
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
                break;
            case 2:
                GameData.applyStats(GameData.actors[GameData.activeActor].getX(), GameData.actors[GameData.activeActor].getY(), GameData.actors[GameData.activeActor].frame, GameData.actors[GameData.activeActor].team);
                fillSaveSlot(save);
                break;
            case 3:
                openRecords();
                break;
            case 4:
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream stream1 = new DataOutputStream(stream);
                    for (int i = 0; i < recordHeaders[save].length; i++) {
                        stream1.writeByte(recordHeaders[save][i]);
                    }
                    // The party count is written as one byte, then the ids, then one level per id.
                    // A loader must read the count before both arrays.
                    stream1.writeByte(recordBuf[save].length);
                    for (int i = 0; i < recordBuf[save].length; i++) {
                        stream1.writeByte(recordBuf[save][i]);
                    }
                    for (int i = 0; i < recordFlags[save].length; i++) {
                        stream1.writeByte(recordFlags[save][i]);
                    }
                    for (int i = 0; i < 300; i++) {
                        stream1.writeByte(Config.settings[i]);
                    }
                    stream1.writeShort(game.mapX);
                    stream1.writeShort(game.mapY);
                    stream1.writeShort(game.mapId);
                    stream1.writeBoolean(game.paused);
                    stream1.writeByte(game.activeActor);
                    stream1.writeByte(saveVersion);
                    stream1.writeInt(Layout.posX);
                    stream1.writeInt(Layout.posY);
                    stream1.writeInt(Layout.posZ);
                    stream1.writeByte(game.difficulty);
                    // Optional blobs are written as a short length then the bytes. A length of 0
                    // stands for null.
                    if (game.flagBlob == null) {
                        stream1.writeShort(0);
                    } else {
                        stream1.writeShort(game.flagBlob.length);
                        stream1.write(game.flagBlob);
                    }
                    if (game.extraBlob == null) {
                        stream1.writeShort(0);
                    } else {
                        stream1.writeShort(game.extraBlob.length);
                        stream1.write(game.extraBlob);
                    }
                    stream1.writeInt(game.gold);
                    // Each list is written as a short array count followed by all the shorts. No
                    // per-array length is written, so a reader must already know each array's
                    // size.
                    short[][] bagArr = toShortArrays(GameData.bagItems);
                    if (bagArr != null) {
                        stream1.writeShort(bagArr.length);
                        for (int hero = 0; hero < bagArr.length; hero++) {
                            for (int row = 0; row < bagArr[hero].length; row++) {
                                stream1.writeShort(bagArr[hero][row]);
                            }
                        }
                    } else {
                        stream1.writeShort(0);
                    }
                    short[][] countArr = toShortArrays(GameData.bagCounts);
                    if (countArr != null) {
                        stream1.writeShort(countArr.length);
                        for (int hero = 0; hero < countArr.length; hero++) {
                            for (int row = 0; row < countArr[hero].length; row++) {
                                stream1.writeShort(countArr[hero][row]);
                            }
                        }
                    } else {
                        stream1.writeShort(0);
                    }
                    short[][] storedArr = toShortArrays(GameData.storedItems);
                    if (storedArr != null) {
                        stream1.writeShort(storedArr.length);
                        for (int hero = 0; hero < storedArr.length; hero++) {
                            for (int row = 0; row < storedArr[hero].length; row++) {
                                stream1.writeShort(storedArr[hero][row]);
                            }
                        }
                    } else {
                        stream1.writeShort(0);
                    }
                    short[][] equipArr = toShortArrays(GameData.equipItems);
                    if (equipArr != null) {
                        stream1.writeShort(equipArr.length);
                        for (int hero = 0; hero < equipArr.length; hero++) {
                            for (int row = 0; row < equipArr[hero].length; row++) {
                                stream1.writeShort(equipArr[hero][row]);
                            }
                        }
                    } else {
                        stream1.writeShort(0);
                    }
                    stream1.writeByte(GameData.partyIds.length);
                    for (int i = 0; i < GameData.partyIds.length; i++) {
                        stream1.writeByte(GameData.partyIds[i]);
                    }
                    // Exactly three heroes are written, whatever the party size. Each gets level,
                    // hp, mp, exp, the gear grid, a skills byte-count (0 when null), rank and the
                    // slot grid. The recipe, stat and reputation fields follow inside the same
                    // loop.
                    for (int hero = 0; hero < 3; hero++) {
                        stream1.writeByte(GameData.heroes[hero].level);
                        stream1.writeShort(GameData.heroes[hero].hp);
                        stream1.writeShort(GameData.heroes[hero].mp);
                        stream1.writeShort(GameData.heroes[hero].exp);
                        for (int row = 0; row < GameData.heroes[hero].gear.length; row++) {
                            for (int col = 0; col < GameData.heroes[hero].gear[row].length; col++) {
                                stream1.writeShort(GameData.heroes[hero].gear[row][col]);
                            }
                        }
                        if (GameData.heroes[hero].skills != null) {
                            stream1.writeByte(GameData.heroes[hero].skills.length);
                            for (int row = 0; row < GameData.heroes[hero].skills.length; row++) {
                                for (int col = 0; col < GameData.heroes[hero].skills[row].length; col++) {
                                    stream1.writeByte(GameData.heroes[hero].skills[row][col]);
                                }
                            }
                        } else {
                            stream1.writeByte(0);
                        }
                        stream1.writeShort(GameData.heroes[hero].rank);
                        for (int row = 0; row < GameData.heroes[hero].slots.length; row++) {
                            for (int col = 0; col < GameData.heroes[hero].slots[row].length; col++) {
                                stream1.writeByte(GameData.heroes[hero].slots[row][col]);
                            }
                        }
                        stream1.write(RecipeData.recipeIds);
                        stream1.write(RecipeData.recipeCounts);
                        if (RecipeData.recipeExtra == null) {
                            stream1.writeByte(0);
                        } else {
                            stream1.writeByte(RecipeData.recipeExtra.length);
                            stream1.write(RecipeData.recipeExtra);
                        }
                        stream1.writeBoolean(RecipeData.learned);
                        stream1.writeBoolean(RecipeData.crafted);
                        stream1.writeBoolean(RecipeData.failed);
                        stream1.writeBoolean(RecipeData.locked);
                        stream1.writeByte(RecipeData.level);
                        stream1.writeByte(RecipeData.rank);
                        stream1.writeBoolean(RecipeData.known);
                        stream1.writeBoolean(RecipeData.hidden);
                        stream1.writeInt(Stats.attack);
                        stream1.writeInt(Stats.defense);
                        stream1.writeInt(Stats.speed);
                        stream1.writeInt(Stats.luck);
                        stream1.writeInt(this.game.reputation);
                        stream1.writeInt(this.game.karma);
                    }
                    byte[] data = stream.toByteArray();
                    stream.close();
                    stream1.close();
                    try {
                        // Record id is save+1, so slot 0 maps to record 1. If setRecord throws,
                        // for example when the id does not exist yet, the data is appended with
                        // addRecord.
                        recordStore.setRecord(save + 1, data, 0, data.length);
                    } catch (Exception e) {
                        recordStore.addRecord(data, 0, data.length);
                    }
                    recordStore.closeRecordStore();
                    break;
                } catch (Exception e) {
                    saveStep = 0;
                    confirmed = false;
                    startText("\u4fdd\u5b58\u51fa\u9519\uff01");
                    return false;
                }
            case 8:
                return true;
        }
        // Every step except 8 and a failed step 4 ends here, so each call moves the save on by
        // exactly one step.
        saveStep++;
        return false;
    }
}
