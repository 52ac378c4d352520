/*
 * Holds shared data for one Canvas subclass with no methods: a fixed screen size, fonts, RGB
 * colour values, raw key codes, byte action and command codes derived from them, and many static
 * and per-instance fields for menus, shops, text paging, saving, maps, paths and actor states.
 * Static fields exist once for the class, so every reader sees the same value, while instance
 * fields belong to one canvas object. Static initializers run top to bottom during class
 * initialization, which matters wherever a constant or an array size is built from an earlier
 * field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: fonts, colours, key codes, command codes and shared state.
public final class GameCanvas extends Canvas {


    public static byte modeFlag = 0;

    /** Viewport dimensions. */
    public static final int screenWidth = 360;
    /**
     * Both sides are compile-time constants of 360, fixed in code and independent of the device's
     * actual canvas size.
     */
    public static final int screenHeight = 360;

    // System face, plain style; small, medium and large size
    protected static final Font fontSmall = Font.getFont(0, 0, 8);
    protected static final Font fontDefault = Font.getFont(0, 0, 0);
    protected static final Font fontLarge = Font.getFont(0, 0, 16);
    /**
     * Unlike the fonts, these metrics are plain mutable statics starting at 22 and 20, set by hand
     * rather than measured from fontDefault.
     */
   /**
    * Used to centre text in a row: the text y is rowTop + 18 - lineHeight / 2, so with 22 the text
    * starts 7 pixels below the row top.
    */
  /**
   * Used to centre text rows vertically: row y minus half of this value.
   */
    public static int lineHeight = 22;
    /**
     * The bag and synthesis pages place their value column charWidth * 5 + 4 pixels right of the
     * label, which is 104 with the default.
     */
    /**
     * Pixel width of one character. drawWrappedText divides by it to get characters per line, and
     * the upgrade dialog uses it to place the cost after a 7-character label.
     */
    public static int charWidth = 20;

    // --- Color Constants ---
    static final int COLOR_CARD = 0x373535;
    static final int COLOR_BORDER = 0x909090;
    /**
     * stateIdle, ZERO and colorBlack all hold 0x000000, and colorShadow, colorDim and colorDeep
     * all hold 0x282726. Each is a separate constant, so changing one name's value leaves the
     * others as they are.
     */
    static final int stateIdle = 0x000000;
    static final int ZERO = 0x000000;
    static final int colorShadow = 0x282726;
    static final int colorMid = 0x74281E;
    static final int colorDim = 0x282726;
    static final int colorLight = 0xB93929;
    static final int colorGray = 0xA6A6A6;
    static final int colorBlack = 0x000000;
    /**
     * colorGold holds the same value as the first entry of colorPalette, 0xD7D5D4.
     */
    static final int colorGold = 0xD7D5D4;
    static final int colorDeep = 0x282726;
    static final int colorWhite = 0xFFFFFF;

    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_RIGHT_ALT = -11;
    /**
     * Number and symbol keys use their character codes, as MIDP Canvas reports them. KEY_1 to
     * KEY_9 are 49 to 57, KEY_STAR is 42 and KEY_POUND is 35. These are the same numbers as
     * ACTION_49 to ACTION_57, so a byte value alone cannot tell the two sets apart.
     */
    public static final byte KEY_1 = '1';
    public static final byte KEY_2 = '2';
    public static final byte KEY_3 = '3';
    public static final byte KEY_4 = '4';
    public static final byte KEY_5 = '5';
    public static final byte KEY_6 = '6';
    public static final byte KEY_7 = '7';
    public static final byte KEY_8 = '8';
    public static final byte KEY_9 = '9';
    public static final byte KEY_STAR = '*';
    public static final byte KEY_POUND = '#';

    // Key action constants
    protected static final byte ACTION_MINUS_5 = (byte) (KEY_FIRE & 0xFF);
    /**
     * Masking with 0xFF and casting back to byte returns the original negative value. For example,
     * KEY_FIRE is -5, -5 & 0xFF gives 251, and (byte) 251 is -5 again. So ACTION_MINUS_5 through
     * ACTION_MINUS_1 equal -5, -4, -3, -2 and -1.
     */
    protected static final byte ACTION_MINUS_4 = (byte) (KEY_RIGHT & 0xFF);
    protected static final byte ACTION_MINUS_3 = (byte) (KEY_LEFT & 0xFF);
    protected static final byte ACTION_MINUS_2 = (byte) (KEY_DOWN & 0xFF);
    protected static final byte ACTION_MINUS_1 = (byte) (KEY_UP & 0xFF);
    /**
     * The positive codes are plain numbers, with 2, 5 and 11 named anchorBottomLeft, KEY_SELECT
     * and TYPE_B. The sequence leaves 24, 26, 35 to 37, 41, 42, 45 and 58 unassigned.
     */
    protected static final byte ACTION_0 = 0;
    protected static final byte ACTION_1 = 1;
    protected static final byte anchorBottomLeft = 2;
    protected static final byte ACTION_3 = 3;
    protected static final byte ACTION_4 = 4;
    protected static final byte KEY_SELECT = 5;
    protected static final byte ACTION_6 = 6;
    protected static final byte ACTION_7 = 7;
    protected static final byte ACTION_8 = 8;
    protected static final byte ACTION_9 = 9;
    protected static final byte ACTION_10 = 10;
    protected static final byte TYPE_B = 11;
    protected static final byte ACTION_12 = 12;
    protected static final byte ACTION_13 = 13;
    protected static final byte ACTION_14 = 14;
    protected static final byte ACTION_15 = 15;
    protected static final byte ACTION_16 = 16;
    protected static final byte ACTION_17 = 17;
    protected static final byte ACTION_18 = 18;
    protected static final byte ACTION_19 = 19;
    protected static final byte ACTION_20 = 20;
    protected static final byte ACTION_21 = 21;
    protected static final byte ACTION_22 = 22;
    protected static final byte ACTION_23 = 23;
    protected static final byte ACTION_25 = 25;
    protected static final byte TYPE_D = 27;
    protected static final byte ACTION_28 = 28;
    protected static final byte TYPE_E = 29;
    protected static final byte TYPE_F = 30;
    protected static final byte ACTION_31 = 31;
    protected static final byte ACTION_32 = 32;
    protected static final byte ACTION_33 = 33;
    protected static final byte TYPE_G = 34;
    protected static final byte ACTION_38 = 38;
    protected static final byte ACTION_39 = 39;
    protected static final byte ACTION_40 = 40;
    protected static final byte ACTION_43 = 43;
    protected static final byte ACTION_44 = 44;
    protected static final byte ACTION_46 = 46;
    protected static final byte ACTION_47 = 47;
    protected static final byte ACTION_48 = 48;
    protected static final byte ACTION_49 = 49;
    protected static final byte ACTION_50 = 50;
    protected static final byte ACTION_51 = 51;
    protected static final byte ACTION_52 = 52;
    protected static final byte ACTION_53 = 53;
    protected static final byte ACTION_54 = 54;
    protected static final byte ITEM_KIND_MAX = 55;
    protected static final byte ACTION_56 = 56;
    protected static final byte ACTION_57 = 57;
    protected static final byte ACTION_59 = 59;
    protected static final byte ACTION_60 = 60;
    protected static final byte TYPE_H = 61;
    protected static final byte ACTION_62 = 62;
    /**
     * At 99, indexCount is the highest value in the action table, and CMD_OK is derived from it.
     */
    protected static final byte indexCount = 99;

    // Command indices
    protected static final byte CMD_LEFT = -50;
    /**
     * The command indices start at -50, well below the ACTION_MINUS_* range of -1 to -5, so their
     * byte values cannot coincide.
     */
    protected static final byte CMD_UP = -51;
    protected static final byte CMD_RIGHT = -52;
    /**
     * indexCount + 1 is 100, which still fits in a byte, whose maximum is 127. If indexCount rose
     * above 126, the cast would wrap the result to a negative number.
     */
    protected static final byte CMD_OK = (byte) (indexCount + 1);

    /**
     * Both key states start at ACTION_MINUS_5, which is -5.
     */
    static byte keyStateA = ACTION_MINUS_5;
    static byte keyStateB = ACTION_MINUS_5;
  /**
   * Per-screen counter that `switchState` resets to 0. It serves as the highlighted index in
   * `drawMenu`, the scroll position in `drawCredits` and the delay count in `showPleaseWait` and
   * `drawExiting`.
   */
  /**
   * Shared by the loading phases, the splash loader and the done screen; each one counts it up and
   * changes state when it passes its own threshold.
   */
  /**
   * Shared meaning: page index in `drawList` and `drawItemMenu`, frame number in `drawIntro` and
   * `drawWaitScreen`.
   */
	/**
	 * Reused as the cursor of every small fixed menu: 0..6 in state 2, 0..3 in state 3,
	 * 0..maxCursor-1 in states 5/6, 0..levelCaps.length in state 46, and indexes into craftIds and
	 * optionNames in states 63 and 115.
	 */
    /**
     * Shared selection index used by the shop menu and shop page; drawShopMenu allows one more
     * value than there are options.
     */
    static int frameCounter = 0;
    static int lastFrame = 0;
    /**
     * Read by drawScrollArrow: for two of every four tick values the comparison arrow is raised
     * one pixel, so it bobs.
     */
  /**
   * Advanced once per paint; `blinkTick % 3 == 0` picks the alternate colour on every third frame.
   */
    /**
     * Read modulo 4 in paintShopPage to nudge the arrow images by one pixel for two ticks out of
     * every four; it is not advanced here.
     */
    public static int blinkTick = 0;
    static byte pageIndex;

    GameData game;

    /**
     * As a static field, it holds at most one GameCanvas reference for the whole class and is null
     * until assigned.
     */
    static GameCanvas instance;

    static ScreenManager menuHandler;

    byte nextState;

    public static String[] creditLines;

    public static short creditIcon;

  /**
   * Set by `drawCredits` once the scroll has reached its end, and not cleared anywhere in this
   * class; while it is set the credits screen also draws its skip label.
   */
    static boolean dirty;

    // Intro animation state
    int introFrame = 0; // 当前首页位图索引
	/**
	 * Only its length matters here: it bounds the state-3 menu cursor to 0..3 with wrap-around.
	 */
    byte[] menuItems = {1, 2, 3, 4}; // 首页菜单项

    // Menu cursor state
    byte actionIndex;
    /**
     * Eight entries, 0, 1 and 3 through 8; the value 2 does not appear.
     */
    /**
     * Each value picks a 13-pixel row of the tab label image in drawTab, so value 2 is never shown
     * as a tab.
     */
	/**
	 * Its length of 8 bounds `actionIndex` in state 29, whose confirm switch handles indices 0..7.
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
   /**
    * Index of the first entry drawn in the visible window. The highlight row is listIndex minus
    * this value.
    */
  /**
   * Index of the first visible row in the three-row item list of `drawUnitDetail`.
   */
	/**
	 * Index of the first visible row for whichever list screen is active. Each screen keeps the
	 * cursor inside a window of 3, 4 or 5 rows from this offset, and it is reset to 0 whenever a
	 * list screen is entered.
	 */
    int scrollOffset3;
    /**
     * Entry 0 is the reserved -1 placeholder. Later entries are indexes into GameData.categories.
     */
	/**
	 * Rows of the state-40 equip list. Row 0 means unequip, and any other entry is an index into
	 * `GameData.equipment`.
	 */
    short[] filteredIndices;
   /**
    * Selected tab of the four-tab strip. In the material lists, a value of 1 also makes the count
    * column show 1.
    */
    byte cursorIndex;

   /**
    * Absolute index of the highlighted entry in the current list. In drawFilteredItemList it
    * indexes filterIndices instead of the materials Vector.
    */
    int listIndex;

    /**
     * Elements are short[] where [0] indexes itemTable and [1] is the count shown right-aligned in
     * the bag list.
     */
   /**
    * Each element is a short[] whose element 0 indexes itemTable. Equipment entries carry seven
    * values in the layout describeItem reads.
    */
    Vector items;

   /**
    * The array object is compared by reference (equals on arrays is identity) to choose between
    * equipment and consumable behaviour.
    */
    ShopItem[] itemTable;

    short[] itemIds;

   /**
    * Quantity chosen in the dialog, kept between 0 and maxQuantity by drawQuantityDialog. It is a
    * byte, which holds the cap of 99.
    */
    byte menuSelected;

   /**
    * While true, each drawQuantityDialog frame raises menuSelected by one.
    */
	/**
	 * This flag and `fireHeld` are only raised by the up and down keys on the quantity screens 39
	 * and 59. They do not change a value directly.
	 */
    boolean keyHeld;
   /**
    * While true, each drawQuantityDialog frame lowers menuSelected by one.
    */
    boolean fireHeld;
   /**
    * Table index of the item being bought or sold, taken from element 0 of the chosen entry.
    */
    int itemIndex2;
    int ownedCount;
   /**
    * Upper bound for menuSelected. It is 1 for equipment, and for consumables it is the remaining
    * stack room (buy) or the owned count (sell).
    */
    int maxQuantity;

  /**
   * Absolute index of the selected item row, not relative to `scrollOffset3`.
   */
    byte itemSlot;

    byte gold;

    boolean ended;

  /**
   * Selected save slot, 0 or 1; it highlights a frame and is the slot passed to `stepSave`.
   */
    static byte saveSlot;
  /**
   * While true, the save-slot screen draws the saving box and advances the save each paint.
   */
    boolean confirmed;
    int selectCount;

    long startTime;

  /**
   * Counted down by one each paint; `resetStage` sets it to 3.
   */
    static byte inputLockCount = 0;
    byte sortMode = 0;
    int pendingCount;

    /**
     * Eleven single-sentence hint strings, indexed 0 to 10.
     */
    String[] descriptions = new String[]{
            "对装备进行附魂，会极大的提高装备性能",
            "随身携带一些必要的药品，可以做到临危不乱",
            "角色的技能来源于灵枢，升级时记得查看灵枢",
            "使用神秘果可以随时存档",
            "战斗中按数字A键可以自动战斗，再次按下取消",
            "按下C键可以查看当前任务",
            "除升级外还可以使用潜能果来获得潜力点",
            "购买商城中的功能可以使您游戏更为轻松",
            "路过保存点的时候保存下游戏，是个很不错的选择",
            "战斗中也可以买恢复道具，但是价格稍高",
            "Boss可以更好的抵御异常状态"};

    String playerName;
    static byte menuPage;
    static String titleText;
    static boolean paused = false;

    // Menu/List selection state
    static int selectedIndex;

    static String footerText;

    static String[] itemLabels;
    static boolean hasSaveSlots;

    public static final int MAX_LINES = 10;
    /**
     * charGrid, textLines and wrapText each allocate only an outer array of two rows. Both inner
     * char arrays stay null until assigned, so indexing into a row before that throws
     * NullPointerException.
     */
  // 文本
    //[0] 字符, [1] 颜色标记
    static char[][] charGrid = new char[2][];

    // Game constants
    static final byte MAX_LEVEL = 14;
    static final byte DEFAULT_SLOT = 2;

    static int scrollOffset2;
  /**
   * Exclusive end of the revealed characters. It grows by one per `drawCharGrid` call.
   */
    static int textEnd;
    static int headIcon;
    static int headAlign;
  /**
   * Read and cleared by the next `drawCharGrid` call.
   */
    static boolean advanceRequested;
    static final byte LIST_ROWS = 22;
    /**
     * Unlike the neighbouring limits, MAX_SLOTS is not final, so its starting value of 15 can be
     * changed at run time.
     */
    static byte MAX_SLOTS = 15;
    static byte cursorStep;

    /**
     * Twelve entries alternate between a label and its value, with indices given in the trailing
     * comments. The title is split across entries 1 and 2, and the mail text across 8 and 9.
     */
    private static final String[] creditValues = {
            "游戏名称：", // 0
            "傲神-", // 1
            "风流至尊", // 2
            "示例工作室", // 3
            "版权所有", // 4
            "客服电话：", // 5
            "000-00000000", // 6
            "邮箱：", // 7
            "service@", // 8
            "mail.example", // 9
            "版本号：", // 10
            "V1.0.0" // 11
    };

    /**
     * Thirty-eight short lines of about six characters each. Entries 0 to 13 tell the background
     * story, and 15 to 37 describe the controls, with bracketed headings at 0 and 15.
     */
    private static final String[] storyLines = {
            "[故事背景]", // 0
            "涿鹿之战，蚩", // 1
            "尤刀枪不入，", // 2
            "英勇无比。黄", // 3
            "帝借助九仪天", // 4
            "尊之剑终斩下", // 5
            "蚩尤之首。其", // 6
            "后千年，蚩尤", // 7
            "一族不断侵回", // 8
            "人界妄想重新", // 9
            "夺回华夏大陆", // 10
            "黄帝子孙则以", // 11
            "修真与之抗衡", // 12
            "...", // 13
            "", // 14
            "[操作介绍]", // 15
            "方向上键：", // 16
            "-角色上移", // 17
            "方向下键：", // 18
            "-角色下移", // 19
            "方向左键：", // 20
            "-角色左移", // 21
            "方向右键：", // 22
            "-角色右移", // 23
            "确定键：", // 24
            "-确定选择", // 25
            "左软键：", // 26
            "跳过", // 27
            "/角色属性", // 28
            "菜单", // 29
            "右软键：", // 30
            "-返回", // 31
            "C键：", // 32
            "-任务快捷键", // 33
            "战斗中A键：", // 34
            "-自动战斗", // 35
            "游戏中请勿", // 36
            "横置游戏" // 37
    };

    int[] colorPalette = {0xD7D5D4, 0xFCE4A2, 0xFF00};
    /**
     * Has 39 entries, and the only 1 values are at positions 0 and 15, the same positions as the
     * bracketed headings in storyLines. Every value is 0 or 1, and both are valid indices into the
     * three-entry colorPalette.
     */
  /**
   * Per skill item, an index into `colorPalette`, read at the absolute item index. It needs at
   * least as many entries as `skillItems`.
   */
    int[] paletteIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Page count from the last `drawList` or `drawItemMenu` call. The `>>` arrow test reads it
   * afterwards.
   */
	/**
	 * Upper bound for the state-5/6 cursor, which stays in 0..maxCursor-1 and does not wrap.
	 */
    private int maxCursor;
    int visibleRows = 6;

    static boolean redrawNeeded;
    public static boolean selectHeld = false;
    static int craftMode;

    static char[][] textLines = new char[2][];
    public static boolean soundEnabled;
    public static byte animStep;
    public static final int PAGE_LINES = 11;
    static boolean fadingOut;
    static int visibleCount;
    int savedScreen;
    byte gridPage;
    byte selectedTab;
    int recipeIndex;
    static char[][] wrapText = new char[2][];

    byte[] currentList;

    static RecordStore recordStore;

    static boolean featureLocked;

    static boolean storeFlag;

    // Number of record slots; sizes the per-slot arrays below
    static byte slotCount = 2;

    /**
     * slotCount is declared above these arrays, so during class initialization it already reads 2
     * and each array gets two rows. If slotCount were moved below them, it would still read 0 and
     * the arrays would be empty. Assigning slotCount later does not resize them.
     */
  /**
   * Per slot, four header bytes, each drawn as a two-digit pair; a zero first byte marks the slot
   * as empty.
   */
    /**
     * One row per save slot, filled by loadRecord; headers have 4 bytes and the other two arrays
     * get the length read from the record.
     */
    static byte[][] recordHeaders = new byte[slotCount][4];

    /**
     * Unlike recordHeaders, whose rows are 4 bytes long, the rows of recordBuf and recordFlags are
     * null until allocated.
     */
  /**
   * Per-slot entry list, read until the first negative byte or the array end.
   */
    static byte[][] recordBuf = new byte[slotCount][];

  /**
   * Parallel to `recordBuf`; holds the number drawn under each entry.
   */
    static byte[][] recordFlags = new byte[slotCount][];

    Calendar calendar;
  /**
   * Save progress; the bar is full at 8 (width 80 * saveStep / 8).
   */
    byte saveStep;

    static byte saveVersion;

    /**
     * Four ascending caps: 2, 3, 4 and 6.
     */
	/**
	 * The state-46 cursor runs from 0 to levelCaps.length inclusive. The extra last position opens
	 * the purchase screen 63 instead of a level entry.
	 */
    byte[] levelCaps = {2, 3, 4, 6};

    /**
     * The char 's' widens to the byte value 115.
     */
    protected static final byte SAVE_MARK = 's';

    // --- String Arrays ---
    String[] iconLabels = {"名剑风流", "篮球高手-大灌篮",
            "武状元苏乞儿", "拳王2009-南拳北腿"};

    String[] equipNames = {"为情堕入魔道,八字真言无人能解",
            "大灌篮，给您球场上从未有过的体验！",
            "爆笑喜剧，梦幻人生尽在风流苏乞儿",
            "豪情万丈，南北功夫尽在雷霆之间"};

    byte promoIndex;
    /**
     * iconLabels and equipNames each hold four entries, the same count as promoImageIds (229 to
     * 232), so any index from 0 to 3 is valid in all three arrays.
     */
    short[] promoImageIds = {229, 230, 231, 232};
    static byte listLimit = 15;
    static int textScroll;
    static int textLength;
    static final byte ROW_COUNT = 21;
    static final byte SCROLL_STEP = 1;
    static int timer;
    static Actor currentActor;
    static String message;
    static int elapsed;
    static int interval;
    static int target;
    static int progress;
    static final int MAX_TICKS = 60;
    static int tick = 0;
    static boolean active;
    static int eventId;
    /**
     * Both start at -1, which lies outside every array's index range, before anything is assigned.
     */
    static int pendingIndex = -1;
    static int pendingValue = -1;
    static int resultCode;
    int offsetX;
    boolean visible;
    int offsetY;
    int width;
    int height;
    /**
     * At 63, TYPE_K continues the action table directly after ACTION_62.
     */
    protected static final byte TYPE_K = 63;
    /**
     * The values 5, 9, 10 and 11 are the same as KEY_SELECT, ACTION_9, ACTION_10 and TYPE_B.
     */
    byte[] tabActions = {5, 9, 10, 11};
    static int bonus;
    static final int MAX_AMOUNT = 20000;
    int gaugeValue = 0;
    /**
     * With the defaults, stepping gaugeValue from 0 up to gaugeMax 60 in increments of gaugeStep 2
     * takes 30 steps.
     */
    int gaugeMax = 60;
    int gaugeStep = 2;
    int gaugeHeight = 10;
    int gaugeWidth = 40;

    // Assigned once in the constructor
    final byte layoutTop;
    /**
     * As blank finals, each must be assigned exactly once on every constructor path, and the
     * compiler rejects any later assignment.
     */
    final byte layoutBottom;
    final byte layoutLeft;
    final byte layoutRight;
    final byte layoutGap;
    final byte layoutPad;

    /**
     * Each table is an array of short arrays, so rows may differ in length, and all of them are
     * null until loaded.
     */
    short[][] tileData;
    short[][] layerData;
    short[][] eventData;
    short[][] npcData;
    short[][] doorData;
    short[][] triggerData;
    String[] mapNames;
    boolean mapLoaded;
    boolean scrolling;
    short viewX;
    short viewY;
    short targetX;
    short targetY;
    short startX;
    short startY;
    short[][] pathData;
    short pathLength;
    int stepIndex;
    int stepCount;
    int stepDelay;
    /**
     * Six states numbered 0 to 5. stateTimer below is static, so every instance shares the same
     * timer.
     */
    static final byte STATE_IDLE = 0;
    static final byte STATE_MOVE = 1;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_HURT = 3;
    static final byte STATE_DEAD = 4;
    static final byte STATE_DONE = 5;
    static int stateTimer;

    /*
     * A full-screen MIDP canvas that draws each game screen from a small state machine. The static
     * `state`, `previousState` and `frameCounter` are shared by every screen, and `switchState` resets
     * the counter so each screen counts its frames from zero. Screens draw through `Painter` with a
     * layer number, inside a 360x360 area shifted by `Layout.offsetX/offsetY`. The constructor fills
     * in the tutorial step scripts and their text table, publishes the canvas in `instance` and
     * creates the `GameData`. `drawFrame` builds bordered panels out of corner and edge slices.
     */

	/**
	 * Intro animation driven by `introFrame`, which goes up once per call. For the first 60
	 * calls image 242 and the wavy sprite rise one pixel per frame; at count 30, for example, the
	 * image sits at `offsetY - 30`. From 60 the tiled image 208 is revealed, and from 95 the label
	 * and its bouncing side arrows are added.
	 */
	private void drawIntro2(Graphics graphics) {
		Layout.setOffset(0, 0);
		this.game.fillBackground(0, 0);
		Painter.drawImage(242, Layout.offsetX, Layout.offsetY - Math.min(introFrame * 1, 60), 20, (byte)0, 0);
		this.drawWavySprite((short)354, Layout.offsetX, Layout.offsetY - 70 + 420 - Math.min(introFrame * 1, 60));
		if (introFrame >= 60) {
			// Progress `(count-60)/3` with step 2 uncovers 2 pixels of each 8-pixel strip every 3
			// frames, so the strips are full at count 72.
			this.drawTiledImage((short)208, true, 8, 2, (introFrame - 60) / 3, Layout.offsetX, Layout.offsetY, 0);
		}
	
		if (introFrame >= 95) {
			int centerX = 180;
			int baseY = 339;
			// Maps `frameCounter` to a 15-pixel row of image 223; with `frameCounter` 2 the row is
			// 6, so the source y is 90.
			byte[] labelRows = new byte[]{1, 0, 6, 2, 3, 4, 5, 7};
			Painter.drawImage(211, centerX - 53, baseY - 12, 20, (byte)0, 10);
			Painter.drawRegion(223, centerX - 40, baseY - 8, 0, labelRows[frameCounter] * 15, 80, 15, 20, (byte)0, 10);
			// `introFrame % 8 / 4` is only ever 0 or 1, so the arrows move by 0 or 1 pixel,
			// changing every 4 frames. The left arrow moves left and the right one, drawn with
			// transform 1, moves right.
			byte bounce = (new byte[]{0, 1, 2, 1})[introFrame % 8 / 4];
			Painter.drawImage(224, centerX - 53 - 15 - bounce, baseY - 13, 20, (byte)0, 10);
			Painter.drawImage(224, centerX + 53 - 15 + bounce, baseY - 13, 20, (byte)1, 10);
			this.updateEmpty();
		}

		++introFrame;
	}


	  private void updateEmpty() {
	  }

  /**
   * Both start at -5, so the first `switchState` records -5 as the previous state.
   */
   /**
    * Screen state. These methods only read it (31 and 53 change the arrow arguments) and move to
    * 57 through switchState.
    */
  /**
   * The current screen, and the value `paint` switches on; it starts at the splash screen (-5).
   */
  /**
   * Starts at -5. On leaving state 9, music resumes only if the restored state is above -2.
   */
	/**
	 * Starts at -5, so the first key presses go to `StartScreen.keyPressed` until the state
	 * changes.
	 */
    /**
     * Current screen state. showNotify and hideNotify treat values of zero or less as states they
     * must not replace.
     */
  static byte state = -5;
	/**
	 * Screens -50, 4, 5, 6, 11's neighbours and 100 return here on their back key, so it must hold
	 * the screen that opened them.
	 */
  static byte previousState = -5;

    //剧本执行游标
  int lastTick;
  static final byte stateEmpty = 3;

  static final int BASE_X = 0;
  static final int BASE_Y = 0;
  static byte counterLimit = 15;

  // Step type codes used in the tutorial scripts below.
  final byte stepPoint;
  final byte stepText;
  final byte stepWait;
  final byte stepMark;
  final byte stepFocus;
  final byte stepStart;

  // Tutorial scripts: each entry starts with a step type; text steps index into tutorialTexts.
  short[][] talentTutorial;
  short[][] artifactTutorial;
  short[][] battleTutorial;
  short[][] cooldownTutorial;
  short[][] spiritTutorial;
  short[][] enchantTutorial;
  String[] tutorialTexts;
  short hintX1;
  short hintY1;
  short hintX2;
  short hintY2;
  short hintX3;
  short hintY3;
  int auxCounter;

  public GameCanvas() {
    stepPoint = 0;
    stepText = 1;
    stepWait = 2;
    stepMark = 3;
    stepFocus = 4;
    stepStart = 5;
    // The six step codes under their other names, and the unused kind bytes (blank finals).
    layoutTop = 0;
    layoutBottom = 1;
    layoutLeft = 2;
    layoutRight = 3;
    layoutGap = 4;
    layoutPad = 5;
    itemKind = 0;
    introFlag = 0;
    shopKind = 0;
    screenMode = 0;
    // Each row is a step: `{5,n}` start, `{0,x,y}` point, `{1,textIndex,flag}` text, `{3,x,y}`
    // mark, `{2,n}` wait and `{4,x,y}` focus. A point or mark with -1,-1 follows a positioned one,
    // matching the -1 that the hint fields start with.
    talentTutorial = new short[][]{{5, 1}, {0, 113, 29}, {1, 0, 1}, {0, -1, -1}, {1, 1, 1}, {3, 10, 54}, {1, 2, 1},
            {3, 63, 54}, {1, 3, 1}, {3, 116, 54}, {1, 4, 1}, {3, -1, -1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {1, 5, 1},
            {2, 1}, {0, 10, 54}, {1, 6, 1}};
    artifactTutorial = new short[][]{{5, 1}, {0, 62, 37}, {1, 7, 1}, {0, -1, -1}, {2, 4}, {2, 1}, {0, 121, 99}, {1, 8, 1}, {2, 1},
            {1, 9, 1}, {1, 24, 1}, {1, 36, 1}, {1, 35, 1}};
    battleTutorial = new short[][]{{0, 60, 60}, {1, 10, 1}, {0, 60, 17}, {1, 11, 1}, {0, 106, 60}, {1, 12, 1}, {0, 60, 105},
            {1, 13, 1}, {0, 18, 60}, {1, 14, 1}, {0, -1, -1}, {1, 15, 1}, {2, 2}, {2, 4}, {2, 1}, {2, 1}, {2, 4},
            {2, 4}};
    cooldownTutorial = new short[][]{{1, 16, 1}, {1, 17, 1}, {2, 2}, {2, 4}, {2, 1}, {2, 1}, {0, 102, 111}, {1, 18, 1},
            {0, -1, -1}, {1, 19, 1}};
    spiritTutorial = new short[][]{{1, 20, 0}, {0, 211, 237}, {1, 21, 0}, {2, 1}, {2, 4}, {0, 120, 3}, {1, 22, 1}, {0, -1, -1},
            {1, 23, 1}};
    enchantTutorial = new short[][]{{5, 1}, {1, 25, 1}, {0, 49, 117}, {1, 26, 1}, {0, -1, -1}, {2, 4}, {1, 27, 1}, {2, 4},
            {2, 3}, {0, 75, 117}, {1, 28, 1}, {0, -1, -1}, {2, 4}, {1, 29, 1}, {2, 4}, {2, 1}, {0, 62, 144},
            {1, 30, 1}, {0, -1, -1}, {4, 87, 92}, {1, 31, 1}, {0, 62, 53}, {1, 32, 1}, {1, 33, 1}, {1, 34, 1}};
    // Holds 37 entries, and the scripts refer to indices up to 36, so entries can only be appended
    // without shifting the text steps that point into it. The strings carry inline `#B`/`#A`
    // markers that are passed on as they are.
    tutorialTexts = new String[]{"\u8fd9\u91cc\u662f\u4eba\u7269\u5c1a\u672a\u5206\u914d\u7684#B\u6f5c\u80fd\u70b9#A\uff0c\u4eba\u7269\u5728\u5347\u7ea7\u65f6\u53ef\u81ea\u52a8\u83b7\u5f97#B1#A\u70b9\uff0c\u4e5f\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u7279\u6b8a\u9053\u5177#B\u6f5c\u80fd\u679c#A\u6765\u83b7\u5f97",
            "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709#B3\u4e2a#A\u5929\u8d4b\u7cfb\uff0c\u4ed6\u4eec\u5206\u522b\u662f",
            "#B\u5355\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97\u5f3a\u5927\u7684#B\u5355\u4f53\u653b\u51fb#A\u6280\u80fd",
            "#B\u7fa4\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u7fa4\u4f53\u4f24\u5bb3#A\u6027\u6280\u80fd",
            "#B\u8f85\u52a9#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u8f85\u52a9#A\u3001#B\u6062\u590d#A\u7c7b\u6280\u80fd",
            "\u6bcf\u4e2a\u7cfb\u6709#B5\u5c42#A\u5929\u8d4b\uff0c\u7531\u4e0a\u81f3\u4e0b\uff0c\u63d0\u5347\u6bcf\u5c42\u5929\u8d4b\u6240\u9700\u7684\u6f5c\u80fd\u70b9\u4f1a#B\u9010\u5c42\u589e\u591a",
            "\u63d0\u5347\u5929\u8d4b\u9700\u8981#B\u7531\u4e0a\u81f3\u4e0b#A\u9010\u5c42\u63d0\u5347\uff0c#B\u5929\u8d4b\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u8be5\u5929\u8d4b\u9700\u8981#B\u63d0\u5347\u7684\u6b21\u6570#A",
            "\u56db\u76f8\u7384\u4eea\u76d8\u4e0a\u53ef\u4ee5\u540c\u65f6\u88c5\u59074\u4ef6\u6cd5\u5668,\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6cd5\u5668\u9009\u62e9\u754c\u9762",
            "\u6cd5\u5668\u5206\u4e3a#B\u88ab\u52a8\u6cd5\u5b9d#A\u548c#B\u4e3b\u52a8\u6cd5\u5b9d#A2\u7c7b\uff0c#B\u88ab\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u5373\u53ef\uff0c\u65e0\u9700\u4f7f\u7528\u3002",
            "#B\u4e3b\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u4e4b\u540e\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u9009\u62e9#B\u5668#A\u8fdb\u884c\u4f7f\u7528",
            "\u9009\u62e9#B\u653b#A\u6307\u4ee4\uff0c\u4f7f\u7528\u666e\u901a\u653b\u51fb\u653b\u51fb\u654c\u4eba",
            "\u9009\u62e9#B\u5546#A\u6307\u4ee4\uff0c\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u8d2d\u4e70\u836f\u7269",
            "\u9009\u62e9#B\u7269#A\u6307\u4ee4\uff0c\u5728\u6218\u6597\u4e2d\u4f7f\u7528\u836f\u7269",
            "\u9009\u62e9#B\u5668#A\u6307\u4ee4\uff0c\u796d\u8d77\u6cd5\u5668\u5bf9\u654c\u4eba\u9020\u6210\u4f24\u5bb3",
            "\u9009\u62e9#B\u6280#A\u6307\u4ee4\uff0c\u4f7f\u7528\u6280\u80fd\u653b\u51fb\u654c\u4eba",
            "\u4e0b\u9762\u662f\u6280\u80fd\u6f14\u793a",
            "\u9700\u8981#B\u6ce8\u610f#A\u7684\u662f\uff0c\u6e38\u620f\u4e2d\u67d0\u4e9b\u6280\u80fd\u5728\u4f7f\u7528\u540e\u9700\u8981#B\u7b49\u5f85\u4e00\u6bb5\u65f6\u95f4#A\u624d\u80fd\u4f7f\u7528",
            "\u4f8b\u5982\u521a\u521a\u4f7f\u7528\u7684#B\u5e7b\u6708\u65a9",
            "\u6280\u80fd\u540e\u9762\u7684#B\u6f0f\u6597\u56fe\u6807#A\u8868\u793a\u8be5\u6280\u80fd\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528\uff0c#B\u6f0f\u6597\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u9700\u8981\u7b49\u5f85\u7684\u56de\u5408",
            "\u90a3\u4e48\u4e0b\u9762\u5c1d\u8bd5\u7528\u5176\u4ed6\u7684\u6280\u80fd\u8fdb\u884c\u653b\u51fb\u5427!",
            "\u88c5\u5907\u4e3b\u52a8\u6cd5\u5b9d\u540e\uff0c\u754c\u9762\u4e0a\u4f1a\u51fa\u73b0\u4e00\u4e2a\u7403\u4f53",
            "\u4e0a\u9762\u7684\u6570\u5b57\u8868\u793a\u56db\u76f8\u7384\u4eea\u76d8\u6240\u805a\u96c6\u7684#B\u7075\u6c14#A,\u4f7f\u7528\u6cd5\u5b9d\u65f6\u9700\u8981\u6d88\u8017\u7075\u6c14\uff0c#B\u7075\u6c14#A\u6bcf\u56de\u5408\u4f1a\u589e\u52a0\u4e00\u70b9\uff0c\u4e0a\u9650\u4e5d\u70b9",
            "\u8fd9\u4e2a\u6570\u5b57\u8868\u793a\u4f7f\u7528\u8be5\u6cd5\u5b9d\u6240\u9700\u7684#B\u7075\u6c14\u70b9\u6570",
            "\u9002\u65f6\u7684\u4f7f\u7528\u6cd5\u5b9d\u5c06\u4f1a\u4f7f\u6218\u6597\u66f4\u4e3a\u8f7b\u677e!",
            "\u6bcf\u79cd\u6cd5\u5b9d\u7684\u7528\u9014#B\u5404\u4e0d\u76f8\u540c#A\uff0c\u88c5\u5907\u4e0d\u540c\u7684\u6cd5\u5b9d\u53ef\u4ee5\u4f53\u9a8c\u4e0d\u540c\u7684\u6e38\u620f\u4e50\u8da3!",
            "\u6e38\u620f\u4e2d\u6240\u6709\u7684\u88c5\u5907\u90fd\u53ef\u4ee5\u7ecf\u8fc7#B\u9644\u9b42#A\u53d8\u7684#B\u66f4\u4e3a\u5f3a\u5927#A\uff0c\u9009\u7528\u4e0d\u540c\u7684\u7cbe\u9b44\u53ef\u4ee5\u6253\u9020\u51fa\u5b8c\u5168#B\u4e2a\u6027\u5316#A\u7684\u88c5\u5907\u751a\u81f3\u662f#B\u795e\u5668#A!",
            "\u60f3\u8981\u9644\u9b42\uff0c\u9996\u5148\u4fbf\u662f#B\u9009\u62e9\u88c5\u5907",
            "\u8fd9\u91cc\u5217\u51fa\u7684\u662f#B\u5305\u88f9\u91cc\u7684\u88c5\u5907#A\uff0c\u6240\u4ee5#B\u5df2\u88c5\u5907#A\u7684\u5fc5\u987b\u5148\u884c#B\u5378\u4e0b#A\u624d\u53ef\u4ee5\u8fdb\u884c\u9644\u9b42\uff0c\u8fd9\u4e00\u70b9\u9700\u8981\u6ce8\u610f!",
            "\u5176\u6b21\uff0c#B\u9009\u62e9\u7cbe\u9b44",
            "\u6bcf\u79cd\u88c5\u5907#B\u53ef\u9644\u9b42\u7684\u7cbe\u9b44#A\u5404\u4e0d\u76f8\u540c\u3002\u9009\u5b8c\u88c5\u5907\u4e4b\u540e\u7cfb\u7edf\u4f1a\u81ea\u52a8\u5217\u51fa\u53ef\u9644\u9b42\u7684\u7cbe\u9b44\u3002",
            "\u70b9\u51fb#B\u9644\u9b42#A\uff0c\u9009\u62e9\u786e\u5b9a\u4e4b\u540e",
            "\u4f1a\u51fa\u73b0\u4e00\u4e2a\u4e0a\u5347\u7684\u6c14\u69fd\uff0c\u5b83\u8868\u793a\u5f53\u524d\u7089\u4e2d\u7684#B\u706b\u5019#A\uff0c\u706b\u5019\u4f1a#B\u9010\u6e10\u5347\u9ad8",
            "\u5f53\u706b\u5019\u5230\u8fbe\u8fd9\u91cc\u65f6\u8868\u793a#B\u706b\u5019\u6b63\u597d#A\uff0c\u8fd9\u65f6\u70b9\u51fb\u786e\u5b9a\u4fbf\u4f1a\u8fbe\u5230#B\u5b8c\u7f8e#A\u9644\u9b42\u3002\u5426\u5219\uff0c\u706b\u5019\u8fc7\u9ad8\u6216\u8fc7\u4f4e\u90fd\u5c06\u4f7f\u88c5\u5907\u635f\u5931#B\u989d\u5916\u7684\u8574\u7075",
            "\u5f53\u88c5\u5907\u7684\u8574\u7075#B\u5c0f\u4e8e0#A\u65f6\uff0c\u88c5\u5907\u4fbf\u4f1a\u88ab#B\u6467\u6bc1#A\uff0c\u8fd9\u4e00\u70b9\u5207\u8bb0\u3002",
            "\u90a3\u4e48\uff0c\u4e0b\u9762\u5c31\u6765\u8bd5\u8bd5\u5427\uff01",
            "\u4e0b\u9762\u5c31\u5148\u5c06#B\u767d\u8292#A\u88c5\u5907\u4e0a\u5427",
            "\u53e6\u5916\uff0c\u5927\u90e8\u5206\u6cd5\u5b9d\u9700\u8981\u901a\u8fc7#B\u5267\u60c5\u83b7\u5f97#A\uff0c\u5c11\u6570\u6cd5\u5b9d\u53ef\u4ee5\u5728#B\u5546\u57ce#A\u4e2d\u8d2d\u4e70\u3002"};
    // All three hint positions start at -1,-1, the same pair the scripts use after a pointer.
    hintX1 = -1;
    hintY1 = -1;
    hintX2 = -1;
    hintY2 = -1;
    hintX3 = -1;
    hintY3 = -1;
    this.setFullScreenMode(true);
    // Stored statically so static code such as `switchState` and other classes can reach the one
    // canvas; it is set before `GameData` is created.
    instance = this;
    this.game = new GameData();
    // The record store: slots 0 and 1 are records 1 and 2, the purchase flags record 3.
    initRecords();
    readSmsRecord();
    loadFlags();
    SplashScreen.loadImages();
  }

  /**
   * Draws a wait message and, on the second call since the state was entered, moves to
   * `nextState`, so at least one frame of the message is painted. `nextState` must be set before
   * this screen is entered.
   */
  void showPleaseWait() {
	    this.game.fillBackground(0, 10);
	    Painter.drawText((byte)4, "请稍后", Layout.offsetX + 180, Layout.offsetY + 180, 33, 16777215, 10);
	    if (++frameCounter >= 2) {
	      switchState(this.nextState);
	    }

	  }

  /**
   * The counter is cleared and `previousState` saved before `onStateChanged` runs, so the hook
   * sees the new state with a zero counter. `selectHeld` is cleared so a held select key does not
   * carry over into the new screen.
   */
  public static void switchState(byte newState) {
	    frameCounter = 0;
	    previousState = state;
	    state = newState;
	    selectHeld = false;
	    onStateChanged();
	  }

  /** State-entry hook run by `switchState`; every screen does its own entry setup. */
  static void onStateChanged() {
  }

  public void clearView() {
	    GameData.fillBackground(0, 0);
	  }

  /**
   * Scrolling credits over a black 360x360 panel. A `creditIcon` of -1 means no icon is drawn and
   * the top cover band stays 20 pixels high instead of 280.
   */
  private void drawCredits(int x, int y) {
	    Painter.drawRect((byte)1, x, y, 360, 360, true, 20, 0, 0);
	    int coverHeight = 0;
	    if (creditIcon != -1) {
	      Painter.drawImage(creditIcon, x + 180 - 120, y + 180 - 75, 20, (byte)0, 20);
	      coverHeight = 260;
	    }

	    if (creditLines != null) {
	      // The two bands at layer 10 cover the text as it enters at the bottom and as it leaves
	      // under the icon.
	      Painter.drawRect((byte)1, x, y, 360, coverHeight + 20, true, 20, 0, 10);
	      Painter.drawRect((byte)1, x, y + 360 - 10, 360, 30, true, 20, 0, 10);
	      // Lines start 20 pixels below the panel, sit 23 pixels apart and rise 2 pixels per
	      // frame. With 10 lines `scrollEnd` is 125 frames, after which the text has moved 250
	      // pixels and `dirty` is set.
	      int scrollEnd = creditLines.length * 25 / 2;

	      for(int line = 0; line < creditLines.length; ++line) {
	        Painter.drawOutlinedString((byte)4, creditLines[line], x + 180, y + 360 + 20 + line * 23 - frameCounter * 2, 33, 0, 16775337, 2);
	      }

	      if (++frameCounter >= scrollEnd) {
	        dirty = true;
	      }
	    }

	    if (dirty) {
	      // Anchor 36 places the label by its bottom-left corner near the bottom edge, offset by
	      // half of `lineHeight`.
	      Painter.drawText((byte)4, "跳过", x + 12, y + 360 - 10 + lineHeight / 2, 36, 16777215, 20);
	    }

	  }

	  /**
	   * Reuses the shop page as the backdrop, then centres a single prompt line and labels the two
	   * soft keys.
	   */
	  private void drawSoundPrompt(Graphics graphics) {
	    this.fillBackground(graphics, 0);
	    String[] prompt = new String[]{"要打开声音吗？"};
	    Painter.drawText((byte)4, prompt[0], Layout.offsetX + 180, Layout.offsetY + 180, 0x20 | 1, 16777215, 50);
	    this.drawFooterHints("确定", "取消");
	  }

  // Draws the image in strips of stripSize, each strip revealed up to step * progress pixels.
  private void drawTiledImage(short imageId, boolean horizontal, int stripSize, int step, int progress, int x, int y, int layer) {
	    int width = Painter.getImage(imageId).getWidth();
	    int height = Painter.getImage(imageId).getHeight();
	    int strips;
	    int strip;
	    if (horizontal) {
	      // Rounds up so a partial last strip still gets drawn; a width of 100 with 8-pixel strips
	      // gives 13 strips.
	      strips = (width + stripSize - 1) / stripSize;

	      for(strip = 0; strip < strips; ++strip) {
	        Painter.drawRegion(imageId, x + strip * stripSize, y, strip * stripSize, 0, Math.min(step * progress, stripSize), height, 20, (byte)0, layer);
	      }
	    } else {
	      strips = (height + stripSize - 1) / stripSize;

	      for(strip = 0; strip < strips; ++strip) {
	        Painter.drawRegion(imageId, x, y + strip * stripSize, 0, strip * stripSize, width, Math.min(step * progress, stripSize), 20, (byte)0, layer);
	      }
	    }

	  }

  /**
   * Draws straight onto the `Graphics` rather than through `Painter` layers; anchor 17 centres the
   * text horizontally with its top at y 180.
   */
  public static void drawExitConfirm(Graphics graphics) {
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 360, 360);
	    graphics.setColor(16777215);
	    graphics.drawString("是否返回主菜单", 180, 180, 17);
	    SplashScreen.drawOptions("是", 16711680, "否", 65280);
	  }

  /**
   * Shows a framed message and calls `GameMIDlet.exitGame` on the eleventh call after entering the
   * state, since `switchState` starts the count at 0.
   */
  private void drawExiting(int x, int y) {
    this.clearView();
    int boxX = 110;
    int boxY = 168;
    drawFrame((short)348, Resources.frame, x + boxX, y + boxY, 140, 24, 2631462, 1);
    Painter.drawText((byte)4, "正在退出游戏", x + boxX + 70, y + boxY + 12, 33, 16777215, 2);
    if (++frameCounter > 10) {
      GameMIDlet.quitGame();
    }

  }

  /**
   * Here `frameCounter` is the highlighted item. That item gets an 88-pixel button instead of 80
   * and a label cut from x 49, 56 wide, instead of from x 0, 49 wide. Label rows are 14 pixels
   * tall per menu code, so item 2 with code 3 reads source y 42 and is drawn 46 pixels below
   * `itemsY`.
   */
  private void drawMenu(int x, int y, int layer) {
	    this.clearView();
	    int panelX = x + 92;
	    int panelY = y + 78;
	    drawPanel2(panelX, panelY, layer);
	    drawHeader(panelY + 2, 8, layer, 80);
	    int centerX = x + 180;
	    int itemsY = panelY + 44;

	    for(int item = 0; item < this.menuItems.length; ++item) {
	      int itemWidth = item == frameCounter ? 88 : 80;
	      drawScrollBarAlt((short)164, Resources.tab, centerX - itemWidth / 2, itemsY + 23 * item, itemWidth, layer);
	      Painter.drawRegion(32, centerX, itemsY + 3 + 23 * item, item == frameCounter ? 49 : 0, 14 * this.menuItems[item], item == frameCounter ? 56 : 49, 14, 17, (byte)0, layer);
	    }

	    this.drawArrows(x, y, 0, 1, true);
	  }

    public void drawCenteredText(String text) {
	    // With `lineHeight` 22 the text top is 8 pixels below the screen top, centred on x 180.
	    Painter.drawText((byte)4, text, Layout.offsetX + 180, Layout.offsetY + 19 - lineHeight / 2, 17, 13355979, 9999);
	  }

  /**
   * Each bar's fill width is scaled to 38 pixels, so hp 50 of 200 draws 9 pixels, and fixed 37x2
   * outlines are drawn at the same two heights as the numbers.
   */
  void drawStatusBars(Settings unit, int x, int y, int layer) {
	    Painter.drawFraction(unit.hp, unit.maxHp, 237, x + 18, y + 7, 0, layer);
	    Painter.drawFraction(unit.mp, unit.maxMp, 237, x + 18, y + 19, 0, layer);
	    Painter.drawRect((byte)1, x, y + 7, unit.hp * 38 / unit.maxHp, 3, true, 20, 12716801, layer);
	    Painter.drawRect((byte)1, x, y + 19, unit.mp * 38 / unit.maxMp, 3, true, 20, 4341696, layer);

	    for(int bar = 0; bar < 2; ++bar) {
	      Painter.drawRect((byte)1, x, y + 12 * bar + 7, 37, 2, false, 20, 0, layer);
	    }

	  }

  // parts[0] is the corner piece, parts[1] the horizontal edge, parts[2] the vertical edge.
  static void drawFrame(short imageId, byte[][] parts, int x, int y, int width, int height, int fillColor, int layer) {
    // The fill is inset by the vertical edge width and the horizontal edge height so the border
    // pieces cover its rim.
    Painter.drawRect((byte)1, x + parts[2][2], y + parts[1][3], width - parts[2][2] * 2, height - parts[1][3] * 2, true, 20, fillColor, layer);
    // Index 2 of a part is used as its width and index 3 as its height. The count rounds up, so a
    // width of 140 with 8-pixel corners and 10-pixel edges gives 13 edge tiles.
    int columns = (width - parts[0][2] * 2 + parts[1][2] - 1) / parts[1][2];
    for (int column = 0; column < columns; column++) {
      Painter.drawSlice(imageId, x + parts[0][2] + column * parts[1][2], y, parts[1], 20, (byte)0, layer);
      // The bottom and right pieces are placed at `y+height` and `x+width` with bottom- or
      // right-based anchors (36 and 24), so they hang inward from the far edge, with transforms 2
      // and 1.
      Painter.drawSlice(imageId, x + parts[0][2] + column * parts[1][2], y + height, parts[1], 36, (byte)2, layer);
    }

    int rows = (height - parts[0][3] * 2 + parts[2][3] - 1) / parts[2][3];
    for (int row = 0; row < rows; row++) {
      Painter.drawSlice(imageId, x, y + parts[0][3] + row * parts[2][3], parts[2], 20, (byte)0, layer);
      Painter.drawSlice(imageId, x + width, y + parts[0][3] + row * parts[2][3], parts[2], 24, (byte)1, layer);
    }

    // The corners are drawn last so they cover the ends of the tiled edges, including any tile
    // that runs past the available length.
    Painter.drawSlice(imageId, x, y, parts[0], 20, (byte)0, layer);
    Painter.drawSlice(imageId, x + width, y, parts[0], 24, (byte)1, layer);
    Painter.drawSlice(imageId, x, y + height, parts[0], 36, (byte)2, layer);
    Painter.drawSlice(imageId, x + width, y + height, parts[0], 40, (byte)3, layer);
  }

    /*
     * Draws the pages of a party menu on an MIDP Canvas: a party overview with action tabs, a
     * character stat page, an equipment view, an equipment candidate list, a synthesis confirmation
     * panel and a bag list. Each page shifts the given origin by (92, 78), paints the shared 176x204
     * panel through drawPanel2, then fills it from GameData statics and this object's cursor fields.
     * The candidate list needs buildFilteredList to have filled filteredIndices first, and the bag
     * page needs setItems to have supplied items and itemTable. Scrolling lists show four rows
     * starting at scrollOffset3, and the highlight sits at (index - scrollOffset3) * 22.
     */

    /**
     * Used to centre text on a row: a row centred at y draws its text at y - fontHeight / 2, which
     * is y - 11 with the default.
     */
    public static int fontHeight = 22;
    protected static final byte MODE_INTRO = -5;
    protected static final byte DIR_RIGHT = 5;
    protected static final byte FRAMES = 8;
    protected static final byte MODE_BATTLE = 27;
    protected static final byte MODE_BATTLE_TALK = 29;
    protected static final byte MODE_BATTLE_TALK_ADD = 30;
    protected static final byte MODE_SHOP_BUY = 34;
    protected static final byte X_OFFSET = -52;
	/**
	 * Any positive value blocks all key handling, just as a positive `inputLockCount` does.
	 */
    static byte pendingAction;
    GameData gameData;
    static boolean pendingFlag;
    byte subCursor;
    static final byte LEFT_START_OF_MENU_QUICK = 14;
    static byte menuLimit = 15;
    int rowCount = 6;
    byte subIndex;
    static final byte STEP = 1;
    static int exitCount;
    static int tempParam;
	/**
	 * Fee worked out before entering confirm state 52 or 61. Those states compare it with
	 * `GameData.money`.
	 */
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
            GameCanvas.drawFrame((short)159, Resources.frame, n4 + 11, n5 + 17 + i * 57, 105, 56, 3618101, n3);
        }
        for (int i = 0; i < GameData.party.length; ++i) {
            this.drawItemCard(n4 + 11, n5 + 17 + i * 57, GameData.units[GameData.party[i]], n3);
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
        GameCanvas.drawScrollBarAlt((short)164, Resources.tab, n - n5, n2, n5 * 2, n4);
        Painter.draw(221, n - 15, n2 + 3, bl ? 30 : 0, n3 * 13, 30, 13, 20, (byte)0, n4);
    }

    void drawItemCard(int n, int n2, Settings globals, int n3) {
        this.drawItemInfo(n + 5, n2 + 5, globals, n3);
        Painter.draw(215, n + 58, n2 + 6, 0, 0, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.level, 236, 0, n + 95, n2 + 17, 8, 10, 1, 1, n3);
        this.drawStatusBars(globals, n + 61, n2 + 22, n3);
    }

    /**
     * The bar of width n4 is centred on Screen.centerX + 180 at height n. The label is the
     * 15-pixel row n2 of image 344, so n2 = 2 reads source y 30.
     */
    void drawHeader(int n, int n2, int n3, int n4) {
        int n5 = Layout.offsetX + 180;
        GameCanvas.drawScrollBar((short)165, Resources.header, n5 - n4 / 2, n, n4, n3);
        Painter.draw(344, n5 - 31, n + 4, 0, 15 * n2, 61, 15, 20, (byte)0, n3);
    }

    /**
     * typeId selects a 39-pixel column of image 14 and a 13-pixel row of image 350. The offsets 20
     * and 19 centre those 39- and 37-pixel pieces on n + 26.
     */
    private void drawItemInfo(int n, int n2, Settings globals, int n3) {
        GameCanvas.drawFrame((short)160, Resources.frame, n, n2, 52, 25, 0x909090, n3);
        GameCanvas.drawFrame((short)163, Resources.frame, n, n2 + 24, 52, 24, 0, n3);
        Painter.draw(14, n + 26 - 20, n2 + 2, globals.typeId * 39, 0, 39, 31, 20, (byte)0, n3);
        Painter.draw(350, n + 26 - 19, n2 + 29, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
    }

    /**
     * Each of the three bars is 65 * value / max pixels of integer width, so hp 30 of maxHp 120
     * draws 16 pixels. The maxima must be nonzero. The six stat labels form a 2x3 grid at column i
     * % 2 * 72 and row i / 2 * 22. For example, i = 3 lands at (72, 22) and reads label row 5 * 11
     * = 55.
     */
    private void drawStatusPage(int n, int n2, Settings globals, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 1, n3, 80);
        GameCanvas.drawScrollBar((short)166, Resources.label, n4 + 10, n5 + 29, 62, n3);
        Painter.draw(350, n4 + 10 + 31 - 19, n5 + 29 + 6, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
        GameCanvas.drawFrame((short)167, Resources.frame, n4 + 10, n5 + 52, 62, 61, 0, n3);
        Painter.draw(this.iconIds[globals.typeId], n4 + 10 + 3, n5 + 52 + 2, 20, (byte)0, n3);
        GameCanvas.drawScrollBarAlt((short)164, Resources.tab, n4 + 74, n5 + 30, 92, n3);
        Painter.draw(215, n4 + 95, n5 + 33, 0, 13, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.level, 239, 0, n4 + 128, n5 + 45, 7, 10, 1, 1, n3);
        int n6 = n4 + 74;
        int n7 = n5 + 51;
        GameCanvas.drawFrame((short)159, Resources.frame, n6, n7, 92, 62, 3618101, n3);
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
        GameCanvas.drawFrame((short)168, Resources.frame, n8, n9, 156, 75, 2631462, n3);
        byte[] byArray = new byte[]{1, 11, 0, 5, 3, 4};
        for (int i = 0; i < byArray.length; ++i) {
            Painter.draw(248, n8 + 8 + i % 2 * 72, n9 + 6 + i / 2 * 22, 20, (byte)0, n3);
            Painter.draw(30, n8 + 8 + i % 2 * 72 + 3, n9 + 6 + i / 2 * 22 + 4, 0, byArray[i] * 11, 23, 11, 20, (byte)0, n3);
        }
        Painter.draw(globals.attack, 241, 0, n8 + 64, n9 + 21, 7, 10, 0, false, n3);
        Painter.draw(globals.defense, 241, 0, n8 + 64 + 72, n9 + 21, 7, 10, 0, false, n3);
        Painter.draw(globals.critPercent, 241, 0, n8 + 64, n9 + 21 + 22, 7, 10, 0, false, n3);
        Painter.draw(globals.evadePercent, 241, 0, n8 + 64 + 72, n9 + 21 + 22, 7, 10, 0, false, n3);
        Painter.draw(globals.comboPercent, 241, 0, n8 + 64, n9 + 21 + 44, 7, 10, 0, false, n3);
        Painter.draw(globals.resistPercent, 241, 0, n8 + 64 + 72, n9 + 21 + 44, 7, 10, 0, false, n3);
        Painter.draw(60, n4 + 88 - 40, n5 + 202, 36, (byte)0, n3);
        this.drawArrows(n, n2, -1, 1, true);
    }

    /**
     * One 22-pixel row per equipTable entry. Its icon is taken from a four-entry table, so at most
     * four slots can be drawn. An id of -1 in column 0 marks an empty slot and leaves the row
     * without a name. The stat labels depend on selectedSlot (0 to 3), and the six values come
     * from columns 1 to 6 of that slot's row. They are skipped when the slot is empty.
     */
    private void drawEquipPage(int n, int n2, Settings globals, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 2, n3, 80);
        GameCanvas.drawScrollBar((short)166, Resources.label, n4 + 10, n5 + 29, 62, n3);
        Painter.draw(350, n4 + 10 + 31 - 19, n5 + 29 + 6, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
        GameCanvas.drawFrame((short)167, Resources.frame, n4 + 10, n5 + 52, 62, 61, 0, n3);
        Painter.draw(this.iconIds[globals.typeId], n4 + 10 + 3, n5 + 52 + 2, 20, (byte)0, n3);
        GameCanvas.drawScrollBarAlt((short)164, Resources.tab, n4 + 74, n5 + 30, 92, n3);
        Painter.draw(215, n4 + 95, n5 + 33, 0, 13, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.level, 239, 0, n4 + 128, n5 + 45, 7, 10, 1, 1, n3);
        int n6 = n4 + 74;
        int n7 = n5 + 26;
        GameCanvas.drawFrame((short)159, Resources.frame, n6, n7, 92, 93, 3618101, n3);
        byte[] byArray = new byte[]{0, 1, 2, 2};
        for (int i = 0; i < globals.equipTable.length; ++i) {
            Painter.draw(115, n6 + 3, n7 + 4 + 22 * i, 0, 19 * byArray[i], 19, 19, 20, (byte)0, n3);
            GameCanvas.drawScrollBar((short)(i == this.selectedSlot ? 170 : 169), Resources.slot, n6 + 23, n7 + 3 + 22 * i, 66, n3);
            // Rows with an empty slot skip only the name; the icon and the slot bar are already
            // drawn.
            if (globals.equipTable[i][0] == -1) continue;
            Painter.draw((byte)4, GameData.equipmentTable[globals.equipTable[i][0]].name, n6 + 56, n7 + 13 - fontHeight / 2 + 22 * i, 17, 14144980, n3);
        }
        int n8 = n4 + 10;
        int n9 = n5 + 121;
        GameCanvas.drawFrame((short)168, Resources.frame, n8, n9, 156, 69, 2631462, n3);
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
    private void drawSlotPage(int n, int n2, Settings globals, int n3) {
        this.clearView();
        int n4 = n + 92;
        int n5 = n2 + 78;
        this.drawPanel2(n4, n5, n3);
        this.drawHeader(n5 + 2, 2, n3, 80);
        GameCanvas.drawScrollBar((short)166, Resources.label, n4 + 10, n5 + 29, 62, n3);
        Painter.draw(350, n4 + 10 + 31 - 19, n5 + 29 + 6, 0, globals.typeId * 13, 37, 13, 20, (byte)0, n3);
        GameCanvas.drawFrame((short)167, Resources.frame, n4 + 10, n5 + 52, 62, 61, 0, n3);
        Painter.draw(this.iconIds[globals.typeId], n4 + 10 + 3, n5 + 52 + 2, 20, (byte)0, n3);
        GameCanvas.drawScrollBarAlt((short)164, Resources.tab, n4 + 74, n5 + 30, 92, n3);
        Painter.draw(215, n4 + 95, n5 + 33, 0, 13, 25, 13, 20, (byte)0, n3);
        Painter.draw(globals.level, 239, 0, n4 + 128, n5 + 45, 7, 10, 1, 1, n3);
        int n6 = n4 + 74;
        int n7 = n5 + 26;
        GameCanvas.drawFrame((short)159, Resources.frame, n6, n7, 92, 93, 3618101, n3);
        Painter.draw((byte)0, n6 + 4, n7 + 3 + 22 * (this.itemIndex - this.scrollOffset3), 72, 21, 2, 2, true, 20, 12138793, n3);
        this.drawProgressBar(n6 + 80, n7 + 5, 84, 4, this.filteredIndices.length, this.itemIndex, n3);
        for (int i = this.scrollOffset3; i < Math.min(this.scrollOffset3 + 4, this.filteredIndices.length); ++i) {
            // Entry 0 is the "unequip" choice
            String string = i == 0 ? "\u5378\u4e0b" : GameData.equipmentTable[((short[])GameData.equipment.elementAt(this.filteredIndices[i]))[0]].name;
            Painter.draw((byte)4, string, n6 + 6, n7 + 13 - fontHeight / 2 + 22 * (i - this.scrollOffset3), 20, 14144980, n3);
        }
        int n8 = n4 + 10;
        int n9 = n5 + 121;
        GameCanvas.drawFrame((short)168, Resources.frame, n8, n9, 156, 69, 2631462, n3);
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
                byArray = new byte[]{1, 11, 0, 5, 4, 9};
                break;
            }
        }
        short[] sArray = null;
        // With itemIndex 0 the placeholder is selected, sArray stays null and only the stat labels
        // are drawn.
        if (this.itemIndex > 0) {
            sArray = (short[])GameData.equipment.elementAt(this.filteredIndices[this.itemIndex]);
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
        for (int i = 0; i < GameData.equipment.size(); ++i) {
            int n3 = ((short[])GameData.equipment.elementAt(i))[0];
            if (GameData.equipmentTable[n3].category == n) {
                ++n2;
            }
        }
        this.filteredIndices = new short[n2];
        this.filteredIndices[0] = -1;
        int n4 = 1;
        for (int i = 0; i < GameData.equipment.size(); ++i) {
            int n5 = ((short[])GameData.equipment.elementAt(i))[0];
            if (GameData.equipmentTable[n5].category != n) continue;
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
        byte by = GameData.units[GameData.party[GameData.memberIndex]].typeId;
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
        short[] sArray = (short[])GameData.gems.elementAt(this.listIndex);
        String string = GameData.gemDefs[sArray[0]].name;
        int n6 = n4 + 9;
        int n7 = n5 + 30;
        Painter.draw((byte)4, "\u5408\u6210\u7cbe\u9b44", n4 + 88, n7, 17, 16179357, n3);
        Painter.draw((byte)4, string + "+" + sArray[2], n6, n7 + 25, 20, 0, n3);
        Painter.draw((byte)4, "->", n4 + 88, n7 + 25, 17, 65280, n3);
        Painter.draw((byte)4, string + "+" + (sArray[2] + 1), n4 + 176 - 14, n7 + 25, 24, 0, n3);
        Painter.draw((byte)4, "\u7075:" + ItemFormula.wearCost(sArray[3], sArray[2]), n6, n7 + 50, 20, 0, n3);
        Painter.draw((byte)4, "->", n4 + 88, n7 + 50, 17, 65280, n3);
        Painter.draw((byte)4, "\u7075:" + ItemFormula.wearCost(sArray[3], sArray[2] + 1), n4 + 176 - 14, n7 + 50, 24, 0, n3);
        Painter.draw((byte)4, "\u62e5\u6709\u91d1\u94b1:", n6, n7 + 75, 20, 0, n3);
        Painter.draw((byte)4, "" + GameData.money, n6 + charWidth * 5 + 4, n7 + 75, 20, 14144980, n3);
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
        GameCanvas.drawFrame((short)167, Resources.frame, n6, n7, 152, 106, 0, n3);
        Painter.draw((byte)0, n6 + 8, n7 + 7 + 22 * (this.listIndex - this.scrollOffset3), 124, 22, 2, 2, true, 20, 12138793, n3);
        for (int i = this.scrollOffset3; i < Math.min(this.scrollOffset3 + 4, this.items.size()); ++i) {
            short[] sArray = (short[])this.items.elementAt(i);
            int n8 = n7 + 10 + 22 * (i - this.scrollOffset3);
            Painter.draw(207, n6 + 9, n8, (this.itemTable.equals(GameData.consumableTable) ? 5 : 9) * 16, 0, 16, 16, 20, (byte)0, n3);
            Painter.draw((byte)4, this.itemTable[sArray[0]].name, n6 + 30, n7 + 18 - fontHeight / 2 + 22 * (i - this.scrollOffset3), 20, i == this.listIndex ? 0 : 10921638, n3);
            Painter.draw((byte)4, sArray[1] + "", n6 + 128, n7 + 18 - fontHeight / 2 + 22 * (i - this.scrollOffset3), 24, i == this.listIndex ? 0 : 10921638, n3);
        }
        this.drawProgressBar(n6 + 138, n7 + 7, 92, 4, this.items.size(), this.listIndex, n3);
        int n9 = n4 + 12;
        int n10 = n5 + 157;
        GameCanvas.drawFrame((short)168, Resources.frame, n9, n10, 152, 30, 2631462, n3);
        // The guard is needed because elementAt(listIndex) on an empty Vector throws
        // ArrayIndexOutOfBoundsException.
        if (this.items.size() > 0) {
            short[] sArray = (short[])this.items.elementAt(this.listIndex);
            drawWrappedText(this.itemTable[sArray[0]].description, n9 + 5, n10 + 3, 120, 24, 14144980, n3);
        }
        // The left arrow argument is 0 on the first tab and -1 on the others.
        this.drawArrows(n, n2, this.cursorIndex == 0 ? 0 : -1, 1, true);
    }

    /*
     * Draws the tabbed material lists, the equipment bag, the shop list, the buy/sell quantity dialog
     * and the recipe list, and applies a purchase or sale to GameData. The list screens share the same
     * cursor model: listIndex is the absolute index of the highlighted entry and scrollOffset3 is the
     * first visible entry, with rows 22 pixels apart and a detail box for the highlighted entry drawn
     * below. setItems, setItemsByIds, showShopList or showBagList must run first to fill items and
     * itemTable. selectItemForBuy or selectItemForSell then sets itemIndex2, menuSelected and
     * maxQuantity. drawQuantityDialog changes menuSelected, and buyItem or sellItem applies it. Which
     * of GameData's add, remove and format calls is used depends on whether itemTable is the same
     * array object as equipmentTable or consumableTable.
     */
   protected static final byte MODE_5 = 5;
   protected static final byte MODE_11 = 11;
   protected static final byte MODE_55 = 55;
   protected static final byte MODE_NEG_50 = -50;
   protected static final byte MODE_NEG_51 = -51;
   static byte pendingState;
   static boolean globalFlag;
   static byte maxSlots = 15;
   final byte screenMode;
   short selectedId;
   int tickCount;
   static final byte MODE_2 = 2;

    /**
     * Material list layout: the tab strip, a four-row window over GameData.materials, a scroll
     * indicator and the description of the highlighted entry. A material entry holds [0] the
     * materialTable index, [1] a count, [2] the number shown after "+", and [3] the icon offset.
     */
    void drawItemListA(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        drawHeader(i1 + 2, 4, k, 80);
        // Tabs are 31 pixels apart. The selected tab uses source x 0 and the others use 31.
        for(int l1 = 0; l1 < 4; l1++)
            Painter.drawRegion(0xab, l + 26 + 31 * l1, i1 + 26, l1 != cursorIndex ? 31 : 0, 0, 31, 19, 20, (byte)0, k);

        for(int i2 = 0; i2 < 4; i2++)
            Painter.drawRegion(0x1f, l + 29 + 31 * i2, i1 + 29, i2 != cursorIndex ? 0 : 25, 13 * i2, 25, 13, 20, (byte)0, k);

        Painter.drawImage(37, l + 9, i1 + 38, 20, (byte)0, k);
        Painter.drawImage(37, l + 9 + 79, i1 + 38, 20, (byte)1, k);
        int j2 = l + 12;
        int k2 = i1 + 49;
        drawFrame((short)167, Resources.frame, j2, k2, 152, 106, 0, k);
        // Highlight y is k2 + 7 + 22 * (listIndex - scrollOffset3). For example, listIndex 5 with
        // scrollOffset3 3 puts it on the third visible row, at k2 + 51.
        Painter.drawRoundRect((byte)0, j2 + 8, (k2 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        // The loop stops at the list end, so a short or empty list draws fewer rows or none.
        for(int j3 = scrollOffset3; j3 < Math.min(scrollOffset3 + 4, GameData.gems.size()); j3++)
        {
            short aword[] = (short[])GameData.gems.elementAt(j3);
            // Icon source x is (6 + aword[3]) * 16. For example, aword[3] = 2 gives 128.
            Painter.drawRegion(207, j2 + 9, (k2 + 10) - 0 + 22 * (j3 - scrollOffset3), (6 + aword[3]) * 16, 0, 16, 16, 20, (byte)0, k);
            Painter.drawText((byte)4, (new StringBuffer()).append(GameData.gemDefs[aword[0]].name).append("+").append(aword[2]).toString(), (j2 + 30) - 0, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 20, j3 != listIndex ? 0xa6a6a6 : 0, k);
            Painter.drawText((byte)4, (new StringBuffer()).append(cursorIndex != 1 ? aword[1] : 1).append("").toString(), (j2 + 128) - 0, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 24, j3 != listIndex ? 0xa6a6a6 : 0, k);
        }

        drawProgressBar(j2 + 138, k2 + 7, 92, 4, GameData.gems.size(), listIndex, k);
        j2 = l + 12;
        k2 = i1 + 157;
        drawFrame((short)168, Resources.frame, j2, k2, 152, 30, 0x282726, k);
        // The empty check is needed because elementAt(listIndex) on an empty Vector throws
        // ArrayIndexOutOfBoundsException.
        if(GameData.gems.size() > 0)
        {
            short aword1[] = (short[])GameData.gems.elementAt(listIndex);
            drawWrappedText(ItemNameFormatter.describe(GameData.gemDefs[aword1[0]], aword1[3], aword1[2]), j2 + 5, k2 + 3, 120, 24, 0xd7d5d4, k);
        }
        drawArrows(i, j, state != 31 ? 0 : -1, 1, true);
    }

    /**
     * Same layout as drawItemListA, but rows go through filterIndices, so only the chosen
     * materials appear, in the order filterIndices gives.
     */
    void drawFilteredItemList(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        drawHeader(i1 + 2, 4, k, 80);
        for(int l1 = 0; l1 < 4; l1++)
            Painter.drawRegion(0xab, l + 26 + 31 * l1, i1 + 26, l1 != cursorIndex ? 31 : 0, 0, 31, 19, 20, (byte)0, k);

        for(int i2 = 0; i2 < 4; i2++)
            Painter.drawRegion(0x1f, l + 29 + 31 * i2, i1 + 29, i2 != cursorIndex ? 0 : 25, 13 * i2, 25, 13, 20, (byte)0, k);

        Painter.drawImage(37, l + 9, i1 + 38, 20, (byte)0, k);
        Painter.drawImage(37, l + 9 + 79, i1 + 38, 20, (byte)1, k);
        int j2 = l + 12;
        int k2 = i1 + 49;
        drawFrame((short)167, Resources.frame, j2, k2, 152, 106, 0, k);
        Painter.drawRoundRect((byte)0, j2 + 8, (k2 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        // Only the entries picked out by filterIndices are listed
        if(candidates != null)
        {
            // j3 counts positions in filterIndices. The materials entry is found one step later,
            // through filterIndices[j3].
            for(int j3 = scrollOffset3; j3 < Math.min(scrollOffset3 + 4, candidates.length); j3++)
            {
                short aword[] = (short[])GameData.gems.elementAt(candidates[j3]);
                Painter.drawRegion(207, j2 + 9, (k2 + 10) + 22 * (j3 - scrollOffset3), (6 + aword[3]) * 16, 0, 16, 16, 20, (byte)0, k);
                Painter.drawText((byte)4, (new StringBuffer()).append(GameData.gemDefs[aword[0]].name).append("+").append(aword[2]).toString(), j2 + 30, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 20, j3 != listIndex ? 0xa6a6a6 : 0, k);
                Painter.drawText((byte)4, (new StringBuffer()).append(cursorIndex != 1 ? aword[1] : 1).append("").toString(), j2 + 128, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 24, j3 != listIndex ? 0xa6a6a6 : 0, k);
            }

            drawProgressBar(j2 + 138, k2 + 7, 92, 4, candidates.length, listIndex, k);
        }
        j2 = l + 12;
        k2 = i1 + 157;
        drawFrame((short)168, Resources.frame, j2, k2, 152, 30, 0x282726, k);
        if(candidates != null)
        {
            short aword1[] = (short[])GameData.gems.elementAt(candidates[listIndex]);
            drawWrappedText(ItemNameFormatter.describe(GameData.gemDefs[aword1[0]], aword1[3], aword1[2]), j2 + 5, k2 + 3, 120, 24, 0xd7d5d4, k);
        }
        drawArrows(i, j, 0, 1, true);
    }

    /**
     * Equipment bag variant: rows show only the name and a category icon (16 * category). The
     * highlighted entry's bonuses come from describeItem.
     */
    void drawItemListB(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        drawHeader(i1 + 2, 4, k, 80);
        for(int l1 = 0; l1 < 4; l1++)
            Painter.drawRegion(0xab, l + 26 + 31 * l1, i1 + 26, l1 != cursorIndex ? 31 : 0, 0, 31, 19, 20, (byte)0, k);

        for(int i2 = 0; i2 < 4; i2++)
            Painter.drawRegion(0x1f, l + 29 + 31 * i2, i1 + 29, i2 != cursorIndex ? 0 : 25, 13 * i2, 25, 13, 20, (byte)0, k);

        Painter.drawImage(37, l + 9, i1 + 38, 20, (byte)0, k);
        Painter.drawImage(37, l + 9 + 79, i1 + 38, 20, (byte)1, k);
        int j2 = l + 12;
        int k2 = i1 + 49;
        drawFrame((short)167, Resources.frame, j2, k2, 152, 106, 0, k);
        Painter.drawRoundRect((byte)0, j2 + 8, (k2 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        for(int j3 = scrollOffset3; j3 < Math.min(scrollOffset3 + 4, GameData.equipment.size()); j3++)
        {
            short aword[] = (short[])GameData.equipment.elementAt(j3);
            Painter.drawRegion(207, j2 + 9, (k2 + 10) - 0 + 22 * (j3 - scrollOffset3), 16 * GameData.equipmentTable[aword[0]].category, 0, 16, 16, 20, (byte)0, k);
            Painter.drawText((byte)4, GameData.equipmentTable[aword[0]].name, (j2 + 30) - 0, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 20, j3 != listIndex ? 0xa6a6a6 : 0, k);
        }

        drawProgressBar(j2 + 138, k2 + 7, 92, 4, GameData.equipment.size(), listIndex, k);
        j2 = l + 12;
        k2 = i1 + 157;
        drawFrame((short)168, Resources.frame, j2, k2, 152, 30, 0x282726, k);
        if(GameData.equipment.size() > 0)
        {
            short aword1[] = (short[])GameData.equipment.elementAt(listIndex);
            drawWrappedText(describeItem(aword1), j2 + 5, k2 + 3, 120, 24, 0xd7d5d4, k);
        }
        drawArrows(i, j, state != 53 ? -1 : 0, 1, true);
    }

    // Builds the bonus summary of an equipment entry; the listed bonuses depend on the item's category
    public String describeItem(short aword[])
    {
        // Entry layout: [0] equipmentTable index, [1]–[5] bonus values, [6] always printed after
        // the leading label. Each bonus from [1] to [5] is appended, with a comma and sometimes
        // "%", only when it is above zero. Categories 0/1, 2/3 and 4 use different labels. For
        // example, {id, 12, 0, 5, 0, 0, 3} in category 0 gives the label and 3, then a segment
        // ending "+12", then one ending "+5%".
        switch(GameData.equipmentTable[aword[0]].category)
        {
        case 0:
        case 1:
            return (new StringBuffer()).append("\u8574\u7075").append(aword[6]).append(aword[1] <= 0 ? "" : (new StringBuffer()).append(",\u653B\u51FB+").append(aword[1]).toString()).append(aword[2] <= 0 ? "" : (new StringBuffer()).append(",\u66B4\u51FB+").append(aword[2]).append("%").toString()).append(aword[3] <= 0 ? "" : (new StringBuffer()).append(",\u8FDE\u51FB+").append(aword[3]).append("%").toString()).append(aword[4] <= 0 ? "" : (new StringBuffer()).append(",\u53CD\u51FB+").append(aword[4]).append("%").toString()).append(aword[5] <= 0 ? "" : (new StringBuffer()).append(",\u5438\u8840+").append(aword[5]).append("%").toString()).toString();

        case 2:
        case 3:
            return (new StringBuffer()).append("\u8574\u7075").append(aword[6]).append(aword[1] <= 0 ? "" : (new StringBuffer()).append(",\u9632\u5FA1+").append(aword[1]).toString()).append(aword[2] <= 0 ? "" : (new StringBuffer()).append(",\u56DE\u907F+").append(aword[2]).append("%").toString()).append(aword[3] <= 0 ? "" : (new StringBuffer()).append(",\u751F\u547D+").append(aword[3]).toString()).append(aword[4] <= 0 ? "" : (new StringBuffer()).append(",\u7075\u529B+").append(aword[4]).toString()).append(aword[5] <= 0 ? "" : (new StringBuffer()).append(",\u53CD\u4F24+").append(aword[5]).append("%").toString()).toString();

        case 4:
            return (new StringBuffer()).append("\u8574\u7075").append(aword[6]).append(aword[1] <= 0 ? "" : (new StringBuffer()).append(",\u653B\u51FB+").append(aword[1]).toString()).append(aword[2] <= 0 ? "" : (new StringBuffer()).append(",\u9632\u5FA1+").append(aword[2]).toString()).append(aword[3] <= 0 ? "" : (new StringBuffer()).append(",\u66B4\u51FB+").append(aword[3]).append("%").toString()).append(aword[4] <= 0 ? "" : (new StringBuffer()).append(",\u56DE\u907F+").append(aword[4]).append("%").toString()).append(aword[5] <= 0 ? "" : (new StringBuffer()).append(",\u6297\u6027+").append(aword[5]).append("%").toString()).toString();
        }
        // Categories outside 0–4 produce an empty string.
        return "";
    }

    void drawGoldBar(int i, int j, int k)
    {
        Painter.drawImage(0xe3, i, j, 20, (byte)0, k);
        Painter.drawNumber(GameData.money, 0xee, 0, i + 35, j + 11, 7, 10, 0, 3, k);
    }

    /**
     * Wraps each id in a one-element short[] so entries have the same shape as the shared
     * inventory Vectors (id at index 0). It resets the cursor but does not change state.
     */
    public void setItems(short aword[])
    {
        items = new Vector();
        for(int i = 0; i < aword.length; i++)
            items.addElement(new short[] {
                aword[i]
            });

        listIndex = 0;
        scrollOffset3 = 0;
        itemTable = GameData.consumableTable;
    }

    /**
     * Builds seven-element entries in describeItem's layout from table stats. Category 4 fills [1]
     * mainStat, [2] defense and [5] resistance; categories 0–3 fill only [1]. Every entry gets
     * spiritLevel in [6].
     */
    public void setItemsByIds(short aword[])
    {
        items = new Vector();
        short entry[] = null;
        for(int i = 0; i < aword.length; i++)
        {
            ItemInfo itemdesc = GameData.equipmentTable[aword[i]];
            switch(itemdesc.category)
            {
            case 4:
                entry = (new short[] {
                    aword[i], itemdesc.mainStat, itemdesc.defense, 0, 0, (short)itemdesc.resistance, itemdesc.spiritLevel
                });
                break;

            case 0:
            case 1:
            case 2:
            case 3:
                entry = (new short[] {
                    aword[i], itemdesc.mainStat, 0, 0, 0, 0, itemdesc.spiritLevel
                });
                break;
            }
            items.addElement(entry);
        }

        listIndex = 0;
        scrollOffset3 = 0;
        itemTable = GameData.equipmentTable;
    }

    /**
     * items becomes the same Vector as GameData.consumables, not a copy, so items added or removed
     * through GameData show up in this list at once.
     */
    public void showShopList()
    {
        items = GameData.consumables;
        listIndex = 0;
        scrollOffset3 = 0;
        switchState((byte)57);
        itemTable = GameData.consumableTable;
    }

    /**
     * Shares GameData.equipmentBag by reference in the same way, so sellItem's removals shrink
     * items directly.
     */
    public void showBagList()
    {
        items = GameData.equipment;
        listIndex = 0;
        scrollOffset3 = 0;
        switchState((byte)57);
        itemTable = GameData.equipmentTable;
    }

    /**
     * Shop and bag list with a five-row window. The detail box shows describeItem text for
     * equipment and the table description for consumables.
     */
    void drawDetailPanel(int i, int j, int k, int l)
    {
        int i1 = i + 92;
        int j1 = j + 78;
        drawPanel2(i1, j1, k);
        int k1 = i1 + 12;
        int l1 = j1 + 17;
        drawFrame((short)167, Resources.frame, k1, l1, 152, 126, 0, k);
        Painter.drawRoundRect((byte)0, k1 + 8, (l1 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        for(int i2 = scrollOffset3; i2 < Math.min(scrollOffset3 + 5, items.size()); i2++)
        {
            short aword[] = (short[])items.elementAt(i2);
            // Equipment rows use their category's icon column; every other row uses column 5.
            Painter.drawRegion(207, k1 + 9, (l1 + 10) - 0 + 22 * (i2 - scrollOffset3), 16 * (itemTable.equals(GameData.equipmentTable) ? GameData.equipmentTable[aword[0]].category : 5), 0, 16, 16, 20, (byte)0, k);
            Painter.drawText((byte)4, itemTable[aword[0]].name, (k1 + 30) - 0, ((l1 + 18) - lineHeight / 2) + 22 * (i2 - scrollOffset3), 20, i2 != listIndex ? 0xa6a6a6 : 0, k);
        }

        drawProgressBar(k1 + 138, l1 + 7, 112, 4, items.size(), listIndex, k);
        k1 = i1 + 12;
        l1 = j1 + 145;
        drawFrame((short)168, Resources.frame, k1, l1, 152, 42, 0x282726, k);
        if(items.size() > 0)
        {
            short aword1[] = (short[])items.elementAt(listIndex);
            String obj = "";
            if(itemTable.equals(GameData.equipmentTable))
                obj = describeItem(aword1);
            else
                obj = itemTable[aword1[0]].description;
            drawWrappedText(obj, k1 + 5, l1 + 3, 120, 36, 0xffffff, k);
        }
        drawGoldBar(i1 + 53, j1 + 187, k);
        drawArrows(i, j, 0, 1, true);
    }

    /**
     * The sale price is half of menuSelected times the unit price, with integer division: 3 units
     * at price 25 give 75 / 2 = 37. When menuSelected is 0 nothing changes.
     */
    void sellItem()
    {
        int i = (menuSelected * itemTable[itemIndex2].price) / 2;
        if(menuSelected != 0)
        {
            GameData.money += i;
            if(itemTable.equals(GameData.consumableTable))
            {
                // Consumables are removed by id and quantity.
                GameData.consume(GameData.consumables, itemIndex2, menuSelected);
                startText((new StringBuffer()).append("\u5356\u51FA#G").append(itemTable[itemIndex2].name).append("#AX").append(menuSelected).toString());
            } else
            {
                // Equipment is removed by passing the entry at listIndex. This relies on the
                // cursor not having moved since selectItemForSell.
                GameData.removeEquipment((short[])items.elementAt(listIndex));
                startText((new StringBuffer()).append("\u5356\u51FA#G").append(itemTable[itemIndex2].name).toString());
            }
            switchState((byte)57);
            // The removal shrank the list, so listIndex and scrollOffset3 are re-fitted to the new
            // size and the five-row window, and written back from the array.
            int aword[] = {
                listIndex, scrollOffset3, items.size(), 5
            };
            clampScroll(aword);
            listIndex = aword[0];
            scrollOffset3 = aword[1];
        }
    }

    /**
     * i is a price percentage: 4 units at price 30 with i = 120 cost 4 * 30 * 120 / 100 = 144. The
     * checks run in order. Too little gold calls exitIfDone. A maxQuantity of 0 shows a message. A
     * zero quantity does nothing. Otherwise gold is deducted and the item added.
     */
    void buyItem(int i)
    {
        int j = menuSelected * itemTable[itemIndex2].price * i / 100;
        if(GameData.money < j)
            exitIfDone();
        else
        if(maxQuantity == 0)
            startText("\u8BE5\u7269\u54C1\u5DF2\u6EE1\uFF01");
        else
        if(menuSelected != 0)
        {
            GameData.money -= j;
            if(itemTable.equals(GameData.consumableTable))
                GameData.addConsumable(GameData.consumables, GameData.consumableTable, itemIndex2, menuSelected, true);
            else
                GameData.addEquipment(itemIndex2, true);
        }
    }

    // A stack holds at most 99, so the buyable amount is what is still free
    void selectItemForBuy(int i)
    {
        // Defaults suit equipment: one unit, with a maximum of one. For consumables, owning 95
        // gives maxQuantity 4, and owning 99 gives 0, which buyItem then refuses.
        menuSelected = 1;
        ownedCount = 0;
        maxQuantity = 1;
        short aword[] = (short[])items.elementAt(i);
        itemIndex2 = aword[0];
        if(itemTable.equals(GameData.consumableTable))
        {
            ownedCount = GameData.countConsumable(GameData.consumables, GameData.consumableTable, itemIndex2);
            maxQuantity = 99 - ownedCount;
        }
    }

    /**
     * Same setup as buying, except that the cap for consumables is the amount owned, so a sale can
     * never remove more than the stack holds.
     */
    void selectItemForSell(int i)
    {
        menuSelected = 1;
        ownedCount = 1;
        maxQuantity = 1;
        short aword[] = (short[])items.elementAt(i);
        itemIndex2 = aword[0];
        if(itemTable.equals(GameData.consumableTable))
        {
            ownedCount = GameData.countConsumable(GameData.consumables, GameData.consumableTable, itemIndex2);
            maxQuantity = ownedCount;
        }
    }

    /**
     * l is the same price percentage that buyItem takes, so the unit and total prices shown match
     * what is charged. The five rows are 28 pixels apart. Drawing also applies held keys, so the
     * quantity changes by one per frame while a key is held.
     */
    public void drawQuantityDialog(int i, int j, int k, int l)
    {
        clearView();
        int i1 = i + 92;
        int j1 = j + 78;
        drawFrame((short)159, Resources.frame, i1, j1, 176, 204, 0x373535, k);
        int k1 = i1 + 20;
        int l1 = j1 + 35;
        int i2 = 28;
        for(int j2 = 0; j2 < 5; j2++)
            Painter.drawRoundRect((byte)0, k1, l1 + i2 * j2, 136, 23, 6, 6, true, 20, 0, k);

        String s = itemTable[itemIndex2].name;
        if(itemTable.equals(GameData.consumableTable))
            s = (new StringBuffer()).append(s).append("(").append(ownedCount).append(")").toString();
        Painter.drawText((byte)4, s, (i1 + 88) - 0, ((l1 + 12) - lineHeight / 2) + (i2 * 0), 17, 0xfce4a2, k);
        Painter.drawText((byte)4, "\u5355\u4EF7:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 1, 20, 0xd7d5d4, k);
        Painter.drawText((byte)4, (new StringBuffer()).append(itemTable[itemIndex2].price * l / 100).append("").toString(), (k1 + 136) - 5 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 1, 24, 0xd7d5d4, k);
        Painter.drawText((byte)4, "\u6570\u91CF:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 2, 20, 0xd7d5d4, k);
        Painter.drawText((byte)4, (new StringBuffer()).append(menuSelected).append("/").append(maxQuantity).toString(), (k1 + 136) - 20 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 2, 24, 0xd7d5d4, k);
        // The arrow images switch to their pressed frame (source y 9) while the matching key is
        // held.
        Painter.drawRegion(0, (k1 + 136) - 18, (l1 + 1 + i2 * 2) - 0, 0, keyHeld ? 9 : 0, 13, 9, 20, (byte)0, k);
        Painter.drawRegion(0, (k1 + 136) - 18, (l1 + 13 + i2 * 2) - 0, 13, fireHeld ? 9 : 0, 13, 9, 20, (byte)0, k);
        Painter.drawText((byte)4, "\u603B\u4EF7:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 3, 20, 0xd7d5d4, k);
        Painter.drawText((byte)4, (new StringBuffer()).append(menuSelected * itemTable[itemIndex2].price * l / 100).append("").toString(), (k1 + 136) - 5 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 3, 24, 0xd7d5d4, k);
        Painter.drawText((byte)4, "\u91D1\u94B1:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 4, 20, 0xd7d5d4, k);
        Painter.drawText((byte)4, (new StringBuffer()).append(GameData.money).append("").toString(), (k1 + 136) - 5 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 4, 24, 0xd7d5d4, k);
        drawArrows(i, j, 0, 1, true);
        // The clamps keep menuSelected between 0 and maxQuantity. For example, at 4/4 a held
        // increase stays at 4.
        if(keyHeld)
            menuSelected = (byte)Math.min(maxQuantity, menuSelected + 1);
        else
        if(fireHeld)
            menuSelected = (byte)Math.max(0, menuSelected - 1);
    }

    /**
     * Lists recipe names and values from RecipeData.activeIds. Every active entry is drawn from
     * the first row down, with no window limit, and the description of the highlighted recipe goes
     * in the box below.
     */
    void drawRecipeList(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        int j1 = l + 12;
        int k1 = i1 + 17;
        drawFrame((short)167, Resources.frame, j1, k1, 152, 106, 0, k);
        Painter.drawRoundRect((byte)0, j1 + 8, (k1 + 7) + 22 * (listIndex - scrollOffset3), 136, 22, 2, 2, true, 20, 0xb93929, k);
        if(KeySlotRegistry.activeMask != null)
        {
            for(int l1 = 0; l1 < KeySlotRegistry.activeMask.length; l1++)
            {
                // activeIds maps display rows to recipe ids. The names, values and descriptions
                // arrays are indexed by recipe id.
                Painter.drawText((byte)4, KeySlotRegistry.names[KeySlotRegistry.activeMask[l1]], (j1 + 9) - 0, ((k1 + 18) - lineHeight / 2) + 22 * l1, 20, l1 != listIndex ? 0xa6a6a6 : 0, k);
                Painter.drawText((byte)4, (new StringBuffer()).append(KeySlotRegistry.energyCost[KeySlotRegistry.activeMask[l1]]).append("").toString(), (j1 + 139) - 0, ((k1 + 18) - lineHeight / 2) + 22 * l1, 24, l1 != listIndex ? 0xa6a6a6 : 0, k);
            }

        }
        j1 = l + 12;
        k1 = i1 + 125;
        drawFrame((short)168, Resources.frame, j1, k1, 152, 62, 0x282726, k);
        if(KeySlotRegistry.activeMask != null)
            drawWrappedText(KeySlotRegistry.descriptions[KeySlotRegistry.activeMask[listIndex]], j1 + 5, k1 + 3, 120, 52, 0xffffff, k);
        drawArrows(i, j, 0, 1, true);
    }

    /*
     * A single canvas acts as the game's screen state machine, driven entirely by paint calls. Each
     * paint counts down the key and input-lock counters, advances the blink counter and the global and
     * game ticks, and then switches on the static `state` to one draw routine. After that it layers
     * script effects, fades and sprites on top. Loading screens spread their work across paints with
     * the shared `frameCounter`: frame 0 stamps the time, frame 1 loads data, and the remaining frames
     * only wait. Saving runs one `stepSave` step per paint while the save-slot screen is up.
     */
  static final int COLOR_HIGHLIGHT = 9474192;
  static final int COLOR_BLACK = 0;
  static final int COLOR_PANEL = 2631462;
  protected static final byte maxFrames = 61;
  static byte keyDelay;
  short[] itemCosts;
  /**
   * Time stamped on frame 0 of a loading sequence, checked after the loads on frame 1.
   */
  long stepStartTime;
  int bfIndex;
  String currentText;
  static byte NUM_LEVELS = 15;
  int defaultCount = 6;
  public static boolean fadeIn;
  static int scrollStep;
  static final byte MAX_ITEMS = 1;
  static int menuTab;
  int confirmIndex;
  final byte itemKind;
  static final byte MODE_HOME = 2;

  /**
   * Draws unit `p`: portrait, HP/MP bars, a three-row scrolling item list, and the selected item's
   * description. `showCount` picks between an item's count (with an icon) and its price. It
   * assumes `maxHp` and `maxMp` are positive. Bar width is 65 * hp / maxHp, so hp 30 of 120 gives
   * 1950 / 120 = 16 px.
   */
  void drawUnitDetail(Settings p, int col, int row, int panelSize, boolean showCount) {
    clearView();
    // Panel origin sits at (+92, +78) from the view offset, the same offset `paint` uses for
    // script effects.
    int baseX = col + 92;
    int baseY = row + 78;
    drawPanel2(baseX, baseY, panelSize);
    drawHeader(baseY + 2, 5, panelSize, 80);
    drawFrame((short) 167, Resources.frame, baseX + 10, baseY + 26, 62, 61, 0, panelSize);
    // `iconIds` has three entries, so `p.kind` must be 0 to 2.
    Painter.drawImage(iconIds[p.typeId], baseX + 10 + 3, baseY + 26 + 2, 20, (byte) 0, panelSize);
    drawScrollBarAlt((short) 164, Resources.tab, baseX + 74, baseY + 26, 92, panelSize);
    // Each kind is a 13-px strip in image 350, selected by `p.kind * 13`.
    Painter.drawRegion(350, baseX + 74 + 46 - 19, baseY + 26 + 3, 0, p.typeId * 13, 37, 13, 20, (byte) 0, panelSize);
    int fx = baseX + 74;
    int fy = baseY + 47;
    drawFrame((short) 159, Resources.frame, fx, fy, 92, 40, 3618101, panelSize);
    int i;
    // Two stat rows 17 px apart; row i takes icon strip `13 * (i + 1)` and a bar background.
    for (i = 0; i < 2; i++) {
      Painter.drawRegion(29, fx + 3, fy + 5 + 17 * i, 0, 13 * (i + 1), 13, 13, 20, (byte) 0, panelSize);
      Painter.drawRegion(218, fx + 17, fy + 9 + 17 * i, 0, 0, 71, 8, 20, (byte) 0, panelSize);
    }
    // hp and mp bars with their numbers
    Painter.drawRegion(218, fx + 20, fy + 11, 0, 12, 65 * p.hp / p.maxHp, 4, 20, (byte) 0, panelSize);
    Painter.drawRegion(218, fx + 20, fy + 11 + 17, 0, 16, 65 * p.mp / p.maxMp, 4, 20, (byte) 0, panelSize);
    Painter.drawFraction(p.hp, p.maxHp, 237, fx + 53, fy + 13, 0, panelSize);
    Painter.drawFraction(p.mp, p.maxMp, 237, fx + 53, fy + 13 + 17, 0, panelSize);
    int gx = baseX + 10;
    int gy = baseY + 88;
    drawFrame((short) 167, Resources.frame, gx, gy, 156, 80, 0, panelSize);
    // Highlight row is `itemSlot - scrollOffset3`; for example slot 4 with offset 2 is the third
    // visible row, at gy + 6 + 40.
    Painter.drawRoundRect((byte) 0, gx + 6, gy + 6 + 20 * (itemSlot - scrollOffset3), 130, 20, 2, 2, true, 20, 12138793, panelSize);
    if (p.skills != null) {
      // Draws at most three rows starting at `scrollOffset3`; the `min` stops short lists at their
      // length.
      for (i = scrollOffset3; i < Math.min(scrollOffset3 + 3, p.skills.length); i++) {
        // Item rows are read as [0] definition index, [1] count, [2] kind, [3] percent.
        SkillData it = GameData.skillDefs[p.skills[i][0]];
        Painter.drawText((byte) 4, it.name, gx + 8, gy + 15 - lineHeight / 2 + 20 * (i - scrollOffset3), 20, (i == itemSlot) ? 0 : 10921638, panelSize);
        
        String desc2;
        
        // A zero count falls back to showing the price even when `showCount` is set.
        if (showCount && p.skills[i][1] > 0) {
          Painter.drawImage(213, gx + 129 - 22, gy + 7 + 20 * (i - scrollOffset3), 20, (byte) 0, panelSize);
          desc2 = "" + p.skills[i][1];
        } else {
          int price = it.mpCost;
          // entries of kind 14 carry a discount in percent
          if (p.skills[i][2] == 14) {
            // Integer maths truncates: price 200 with 25 gives 200 * 75 / 100 = 150, and price 99
            // with 10 gives 89.
            price = price * (100 - p.skills[i][3]) / 100;
          }
          desc2 = "" + price;
        } 
        Painter.drawText((byte) 4, desc2, gx + 128 + 6, gy + 15 - lineHeight / 2 + 20 * (i - scrollOffset3), 24, (i == itemSlot) ? 0 : 10921638, panelSize);
      } 
      
      // Scroll bar for three visible rows over all items, positioned by `itemSlot`.
      drawProgressBar(gx + 140, gy + 7, 56, 3, 
          p.skills.length, itemSlot, panelSize);
    }
    gx = baseX + 10;
    gy = baseY + 159;
    drawFrame((short) 168, Resources.frame, gx, gy, 156, 31, 2631462, panelSize);
    // With no item list, the description is empty; otherwise `itemSlot` must index a row of
    // `p.items`.
    String desc = (p.skills == null) ? "" : GameData.skillDefs[p.skills[itemSlot][0]].description;
    drawWrappedText(desc, gx + 7, gy + 4, 120, 25, 15589008, panelSize);
    if (!showCount) {
      Painter.drawImage(60, baseX + 88 - 40, baseY + 202, 36, (byte) 0, panelSize);
    }
    
    drawArrows(col, row, 0, 1, true);
  }

  /**
   * Splits into fixed-width chunks using ceiling division. Length 25 with maxLen 11 gives 2 + 1 =
   * 3 lines: [0,11), [11,22), [22,25). An empty string gives an empty array. The count is held in
   * a byte, so it covers up to 127 lines.
   */
  public static String[] splitText(String s, int maxLen) {
    byte lineCount = (byte) (s.length() / maxLen + ((s
      .length() % maxLen == 0) ? 0 : 1));
    String[] lines = new String[lineCount];
    for (int i = 0; i < lineCount; i++)
      lines[i] = s.substring(i * maxLen, Math.min(i * maxLen + maxLen, s.length())); 
    return lines;
  }
  
  public void fillBackground(Graphics g, int c) {
    g.setColor(c);
    // Always fills 360×360, the only width `paint` accepts.
    g.fillRect(0, 0, 360, 360);
  }
  
  void drawCursor(int col, int row, int panelSize) {
    Painter.drawImage(36, col, row, 20, (byte) 0, panelSize);
  }
  
  /**
   * Draws the two save slots 53 px apart and highlights `saveSlot`. An occupied slot shows its
   * entry icons with numbers, followed by its header as digit glyphs; an empty slot shows centred
   * text. States 12 and 27 both land here; the arrow style is 10 for state 12 and 9 otherwise.
   */
  public void drawAttackSlots(int col, int row, int panelSize) {
    clearView();
    int baseX = col + 92;
    int baseY = row + 78;
    drawPanel2(baseX, baseY, panelSize);
    drawHeader(baseY + 2, (state == 12) ? 10 : 9, panelSize, 102);
    baseX += 20;
    baseY += 48;
    int slotW = 136;
    int i;
    for (i = 0; i < 2; i++) {
      if (saveSlot == i) {
        drawFrame((short) 160, Resources.frame, baseX, baseY + 53 * i, slotW, 43, 9474192, panelSize);
      } else {
        drawFrame((short) 168, Resources.frame, baseX, baseY + 53 * i, slotW, 43, 2631462, panelSize);
      } 
      
      if (recordHeaders[i][0] != 0) {
        int j;
        // The first negative byte ends the list; entries are 42 px apart.
        for (j = 0; j < recordBuf[i].length && recordBuf[i][j] >= 0; j++) {
          // Values 0–2 pick a 39-px column of image 14; any other value draws column 0.
          Painter.drawRegion(14, baseX + 5 + j * 42, baseY + 5 + 53 * i, (recordBuf[i][j] < 3 ? recordBuf[i][j] : (byte) 0) * 39, 0, 39, 21, 20, (byte) 0, panelSize);
          Painter.drawNumber(recordFlags[i][j], 343, 0, baseX + 45 + j * 42, baseY + 26 + i * 53, 7, 9, 1, false, panelSize);
        } 
        // digits of the record header; 11 and 10 are separator glyphs, -1 leaves a gap
        int[] parts = {
            recordHeaders[i][0] / 10, 
            recordHeaders[i][0] % 10, 11, 
            recordHeaders[i][1] / 10, 
            recordHeaders[i][1] % 10, -1, 
            recordHeaders[i][2] / 10, 
            recordHeaders[i][2] % 10, 10, 
            recordHeaders[i][3] / 10, 
            recordHeaders[i][3] % 10};
        // Each glyph is a 7-px column at x step 6. For example, a header byte 12 gives glyphs 1
        // and 2, and 5 gives 0 and 5.
        for (j = 0; j < parts.length; j++) {
          if (parts[j] >= 0)
            Painter.drawRegion(343, baseX + 64 + 6 * j, baseY + 29 + i * 53, parts[j] * 7, 0, 7, 9, 20, (byte) 0, panelSize); 
        } 
      } else {
        Painter.drawText((byte) 4, "无记录", baseX + slotW / 2, baseY + 5 + 53 * i + 17 - lineHeight / 2, 17, 16777215, panelSize);
      } 
    } 
    // Cursor sits beside the selected slot's frame.
    drawCursor(baseX + 111, baseY + 38 + 53 * saveSlot, panelSize);
    // The overlay itself advances the save, so saving progresses only while this screen is
    // painted.
    if (confirmed)
      drawSaving(col, row, panelSize); 
    
    drawArrows(col, row, 0, 1, true);
  }
  
  /**
   * Draws the box and bar, then runs one `stepSave` step per paint. When it returns true,
   * `saveStep` and `confirmed` reset, which removes the overlay from the next paint. The fill is
   * drawn before the outline; saveStep 4 gives 80 * 4 / 8 = 40 px.
   */
  void drawSaving(int col, int row, int panelSize) {
    int boxX = 130;
    int boxY = 160;
    int boxW = 100;
    int boxH = 40;
    drawFrame((short) 348, Resources.frame, col + boxX, row + boxY, boxW, boxH, 2631462, panelSize);
    Painter.drawText((byte) 4, "保存中", col + 
        boxX + 50, row + boxY + 14, 33, 16777215, panelSize);
    Painter.drawRect((byte) 1, col + 
        boxX + 10, row + boxY + boxH - 6, 80 * saveStep / 8, 3, true, 20, 16711680, panelSize);
    Painter.drawRect((byte) 1, col + 
        boxX + 10, row + boxY + boxH - 6, 80, 3, false, 20, 0, panelSize);
    // Called after drawing, so the bar shows the step reached on the previous paint.
    if (saveGame(saveSlot)) {
      saveStep = 0;
      confirmed = false;
    } 
  }
  
  /**
   * Shows a single line and switches to state 18 once `frameCounter` reaches 30; the count
   * continues from whatever value it held.
   */
  private void drawDoneScreen() {
    // Resets the layout offset so the text sits at absolute screen coordinates.
    Layout.setOffset(0, 0);
    clearView();
    String[] lines = { "完" };
    for (int i = 0; i < lines.length; i++)
      Painter.drawText((byte) 4, lines[i], 180, 150 + i * 20, 33, 16777215, 20); 
    if (++frameCounter >= 30) {
      switchState((byte) 18);
    }
  }

  private void drawDefault(Graphics g) {
    fillBackground(g, 0);
  }
  
  /**
   * Runs the loading phases. Phase -1 calls `loadStep` with each frame number for 21 frames and
   * then goes to state 2. Phase -4 loads map, sprite, font, sound and unit data, then moves to -3,
   * which loads items, skills, enemies, stages and scripts before going to -2.
   */
  private void drawTransition(Graphics g, int state) {
    switch (state) {
      case -1:
        fillBackground(g, 0);
        g.setColor(16711680);
        // Bar width is frameCounter * 128 / 20: frame 10 gives 64 px, and frame 20 fills the
        // 129-px outline.
        g.fillRect(116, 300, frameCounter * 128 / 20, 5);
        g.setColor(10460059);
        g.drawRect(115, 299, 129, 6);
        this.game.loadStep(frameCounter);
        if (++frameCounter >= 21) {
          switchState((byte) 2);
          // Both slots are read so that the load screen lists them; if either succeeds, the
          // counter (the main menu's cursor) is set to 1, the load entry, after the switch.
          if (loadRecord(0, true) | loadRecord(1, true)) {
            frameCounter = 1;
          } 
        } 
        break;

      case -3:
        fillBackground(g, 0);
        g.drawImage(Painter.getImage(34), 180, 180, 1 | 2);
        // Loads happen on frame 1; other frames only wait, so the phase takes about 20 paints
        // unless loading is slow.
        switch (frameCounter) {
          case 0:
            stepStartTime = System.currentTimeMillis();
            break;
          case 1:
            this.game.loadItems();
            this.game.loadSkills();
            this.game.loadEnemies();
            this.game.loadStages();
            GameData.loadScripts();
            // skip the rest of the wait once loading took two seconds
            if (System.currentTimeMillis() - stepStartTime >= 2000L)
              frameCounter = 20; 
            break;
          default:
            break;
        } 
        if (++frameCounter >= 20) {
          switchState((byte) -2);
        }
        break;
      case -4:
        fillBackground(g, 0);
        g.drawImage(Painter.getImage(322), 180, 180, 1 | 2);
        switch (frameCounter) {
          case 0:
            stepStartTime = System.currentTimeMillis();
            break;
          case 1:
            this.game.loadMap();
            this.game.loadSprites();
            this.game.loadFonts();
            this.game.loadSounds();
            this.game.loadUnits();
            // Same two-second rule as phase -3: a slow load skips straight to the state switch.
            if (System.currentTimeMillis() - stepStartTime >= 2000L)
              frameCounter = 20; 
            break;
          default:
            break;
        } 
        if (++frameCounter >= 20) {
          switchState((byte) -3);

          // Image 322 is drawn only in this phase, so it is released when the phase ends.
          Painter.releaseImage(322);
        } 
        break;
      default:
        break;
    } 

  }

  protected void paint(Graphics g) {
    // only portrait mode with a width of 360 is supported
    if (getWidth() != 360) {
      g.setColor(0);
      int w = getWidth();
      int h = getHeight();
      g.fillRect(0, 0, w, h);
      g.setColor(16711680);
      g.drawString("请勿横置游戏！", w / 2, h / 2, 17);
      return;
    } 
    // Counters tick before drawing, so each one drops by exactly one per paint.
    if (keyDelay > 0) {
      keyDelay--;
    }
    g.setFont(fontSmall);
    if (inputLockCount > 0) {
      inputLockCount--;
    }
    blinkTick++;
    // World and global ticks run before the state switch, so every screen draws the updated state.
    // blinkTick, advanced just above, is the per-paint tick (BattleManager reads it to blink the
    // auto-battle label).
    this.game.tick();
    switch (state) {
      case -52:
        SplashScreen.drawMorePrompt(g);
        break;
      case -51:
        SplashScreen.drawChannelPrompt(g);
        break;
      case -50:
        SplashScreen.drawExitPrompt(g);
        break;
      case -5:
        SplashScreen.drawLogoScreen(g);
        // The splash loads every data set on one frame, then clears `loading` and sets `loaded`
        // once the counter exceeds 20. That uses `>`, one frame later than the transition phases,
        // and the counter is reset to 0 here.
        if (SplashScreen.showingLogo) {
          switch (frameCounter) {
            case 0:
              stepStartTime = System.currentTimeMillis();
              break;
            case 1:
              this.game.loadMap();
              this.game.loadSprites();
              this.game.loadFonts();
              this.game.loadSounds();
              this.game.loadUnits();
              this.game.loadItems();
              this.game.loadSkills();
              this.game.loadEnemies();
              this.game.loadStages();
              GameData.loadScripts();
              if (System.currentTimeMillis() - stepStartTime >= 2000L) {
                frameCounter = 20;
              }
              break;
            default:
              break;
          } 
          if (++frameCounter > 20) {
            frameCounter = 0;
            SplashScreen.showingLogo = false;
            SplashScreen.pendingAction = true;
          } 
        } 
        break;
      case -4:
      case -3:
      case -1:
        drawTransition(g, state);
        break;
      case -2:
        drawSoundPrompt(g);
        break;
      case 0:
        fillBackground(g, 0);
        drawDefault(g);
        break;
      case 1:
        fillBackground(g, 0);
        drawTextScreen(g);
        break;
      case 2:
        // Restarts the current track on the main menu whenever the music was stopped.
        if (SoundPlayer.musicStopped != 0)
          SoundPlayer.play(SoundPlayer.currentTrack, -1); 
        fillBackground(g, 0);
        drawIntro2(g);
        break;
      case 3:
        drawMenu(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 4:
        drawVolumeMenu(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 5:
        drawItemMenu(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 6:
        drawMainMenu(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 7:
        this.game.updateWorld();
        this.game.drawWorld(g);
        break;
      case 8:
        fillBackground(g, 0);
        drawGameFailed(Layout.offsetX, Layout.offsetY);
        break;
      case 9:
        // Pause screen drawn straight to `Graphics`; its text blinks every third tick.
        g.setColor(0);
        g.fillRect(0,
          0, 360, 360);
        g.setColor(((blinkTick % 3 == 0) ?
          16711680 : 16777215));
        g.drawString("暂 停", 180, 160, 16 | 1);
        g.drawString("请竖屏游戏", 180, 200, 16 | 1);
        g.drawString("按右软键返回", 180, 240, 16 | 1);
        break;
      case 10:
        // States 10, 11 and 13 keep the world idling and drawn beneath their panel.
        this.game.updateIdle();
        this.game.drawWorld(g);
        drawCharGrid(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 11:
        this.game.updateIdle();
        this.game.drawWorld(g);
        drawPanel(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 12:
      case 27:
        drawAttackSlots(Layout.offsetX, Layout.offsetY, 10);
        break;
      case 13:
        this.game.updateIdle();
        this.game.drawWorld(g);
        drawWipe(g);
        break;
      case 14:
        drawIntro(g);
        break;
      case 15:
        // Switches to state 7 and then still draws the world once in this same paint.
        resetStage(g);
        this.game.updateIdle();
        this.game.drawWorld(g);
        break;
      case 16:
        fillBackground(g, 0);
        drawDoneScreen();
        break;
      case 17:
        fillBackground(g, 0);
        drawExiting(Layout.offsetX, Layout.offsetY);
        break;
      case 18:
        fillBackground(g, 0);
        drawWaitDialog(Layout.offsetX, Layout.offsetY);
        break;
      case 19:
        GameData.screen.update();
        GameData.screen.render();
        break;
      case 20:
        this.game.drawWorld(g);
        drawWaitScreen();
        break;
      case 21:
        GameData.screen.render();
        drawCharGrid(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 22:
        GameData.screen.update();
        GameData.screen.render();
        finishTransition();
        break;
      case 23:
        enterLevel();
        break;
      case 25:
        drawCredits(Layout.offsetX, Layout.offsetY);
        break;
      case 28:
        showPleaseWait();
        break;
      case 29:
        drawItemPage(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 30:
        // Unit pages always show the party member at `partyCursor`.
        drawEquipPage(Layout.offsetX, Layout.offsetY, GameData.units[GameData.party[GameData.memberIndex]], 10);
        break;
      case 31:
        clearView();
        // `cursorIndex` picks the sub-page: 1 shop, 2 sell, anything else the bag.
        switch (cursorIndex) {
          case 1:
            drawItemListB(Layout.offsetX, Layout.offsetY, 2);
            break;
          case 2:
            drawItemListA(Layout.offsetX, Layout.offsetY, 2);
            break;
          default:
            drawBagPage(Layout.offsetX, Layout.offsetY, 2);
            break;
        }
        break;
      case 32:
        drawUnitDetail(GameData.units[GameData.party[GameData.memberIndex]], Layout.offsetX, Layout.offsetY, 10, false);
        break;
      case 33:
        drawStatusPage(Layout.offsetX, Layout.offsetY, GameData.units[GameData.party[GameData.memberIndex]], 10);
        break;
      case 34:
        drawTaskPanel(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 38:
        clearView();
        drawDetailPanel(Layout.offsetX, Layout.offsetY, 10, 100);
        break;
      case 39:
        drawQuantityDialog(Layout.offsetX, Layout.offsetY, 10, 100);
        break;
      case 40:
        drawSlotPage(Layout.offsetX, Layout.offsetY, GameData.units[GameData.party[GameData.memberIndex]], 10);
        break;
      case 43:
        clearView();
        drawBagPage(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 46:
        drawShopMenu(Layout.offsetX, Layout.offsetY);
        break;
      case 47:
        drawSkillDetail(GameData.units[GameData.party[GameData.memberIndex]], Layout.offsetX, Layout.offsetY, 1);
        break;
      case 48:
        drawUpgradeDialog(GameData.units[GameData.party[GameData.memberIndex]], Layout.offsetX, Layout.offsetY, 1);
        break;
      case 49:
        clearView();
        drawBagPage(Layout.offsetX, Layout.offsetY, 2);
        drawUnitList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 50:
        drawUnitDetail(GameData.units[GameData.party[GameData.memberIndex]], Layout.offsetX, Layout.offsetY, 2, false);
        drawUnitList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 51:
        this.game.drawBattle(g);
        drawProgressPanel(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 52:
        this.game.drawBattle(g);
        drawEquipDetail(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 53:
        // States 53, 54 and 60 force `cursorIndex`, so later reads see the matching sub-page.
        cursorIndex = 1;
        this.game.drawBattle(g);
        drawItemListB(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 54:
        cursorIndex = 2;
        this.game.drawBattle(g);
        drawFilteredItemList(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 55:
        drawItemShop(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 56:
        drawSkillList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 57:
        clearView();
        drawDetailPanel(Layout.offsetX, Layout.offsetY, 10, 50);
        break;
      case 59:
        drawQuantityDialog(Layout.offsetX, Layout.offsetY, 10, 50);
        break;
      case 60:
        clearView();
        cursorIndex = 2;
        drawItemListA(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 61:
        clearView();
        drawSynthesisPanel(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 62:
        clearView();
        drawPurchaseConfirm(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 63:
        drawArtifactShop(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 99:
        menuHandler.draw(g, Layout.offsetX, Layout.offsetY);
        break;
      case 100:
        drawExitConfirm(g);
        break;
      case 115:
        paintShopPage(g, Layout.offsetX, Layout.offsetY);
        break;
      default:
        break;
    }

    // State 9 skips effects and fades but still reaches `renderSprites`.
    if (state != 9) {
      drawScriptEffects(Layout.offsetX + 92, Layout.offsetY + 78, 9999);
      // `fadeIn` gates both fades; `fadingOut` chooses the sprite fade over the text fade.
      if (fadeIn) {
        if (fadingOut) {
          drawFadeSprite(g);
        } else {
          drawTextFade(g);
        }
      }
    }
    renderSprites(g);
  }

  /**
   * Enters state 7, locks input for three paints, and zeroes the idle ticks while requesting a
   * redraw; `g` is not read.
   */
  private void resetStage(Graphics g) {
    switchState((byte) 7);
    inputLockCount = 3;
    this.game.idleTicks = 0;
    this.game.redraw = true;
  }
  
  private void drawGameFailed(int panelOffsetX, int panelOffsetY) {
    clearView();
    int baseX = 140;
    int baseY = 168;
    drawFrame((short) 348, Resources.frame, panelOffsetX + baseX, panelOffsetY + baseY, 80, 24, COLOR_PANEL, 1);
    Painter.drawText((byte) 4, "游戏失败", panelOffsetX + 
        180, panelOffsetY + baseY + 12, 33, 7208956, 2);
    // 360 - 0x1E = 330, which places the prompt 30 px above the bottom.
    Painter.drawText((byte) 4, "任意键返回", panelOffsetX + 
        180, panelOffsetY + 360 - 0x1E, 33, 
        (blinkTick % 3 == 0) ? 16777215 : 12301493, 2);
  }
  
  /**
   * Once the stage is loaded, switches to 13 and centres the view on the focus actor offset by
   * (+8, -8). Otherwise it shows the current tip and a progress bar 126 * loadProgress / 40 wide,
   * so progress 20 gives 63 px.
   */
  private void drawTextScreen(Graphics g) {
    if (this.game.isStageLoaded()) {
      switchState((byte) 13);
      
      GameData.map.centerCamera(GameData.actors[GameData.activeActor].x + 8, GameData.actors[GameData.activeActor].y - 8);
    } else {
      Layout.setOffset(0, 0);
      if (this.game.loadProgress != 1) {
        // Tips wrap every 11 characters at 42-px spacing; `currentText` must already be set.
        String[] lines = splitText(this.currentText, 11);
        for (int i = 0; i < lines.length; i++)
          Painter.drawText((byte) 4, lines[i], 180, 30 + i * 42, 33, 16775337, 3); 
      } else {
        // pick the next tip shown while loading
        this.currentText = this.descriptions[this.bfIndex++ % this.descriptions.length];
      } 
      Painter.drawRegion(219, 101, 290, 0, 0, 158, 23, 20, (byte) 0, 3);
      Painter.drawRegion(219, 117, 299, 0, 23, this.game.loadProgress * 126 / 40, 5, 20, (byte) 0, 3);
    } 
  }

  /**
   * Draws `text` in fixed chunks of `lineLength` characters, 21 px apart. For example, 30
   * characters with lineLength 12 gives lines of 12, 12 and 6. The do-while draws one empty line
   * for empty text. `lineLength` must be positive, or the start index never advances.
   */
  public static void drawTextLines(String text, int x, int y, int color, int panelSize, int lineLength, int anchor) {
    int lineCount = 0;
    int startIdx = 0;
    int len = text.length();
    int endIdx;
    do {
      endIdx = Math.min(startIdx + lineLength, len);
      String line = text.substring(startIdx, endIdx);
      Painter.drawText((byte) 4, line, x, y + lineCount * 21, anchor, color, panelSize);
      startIdx = endIdx;
      lineCount++;
    } while (endIdx < len);
  }

  /**
   * Same chunking as `drawTextLines` but styled. Note that `effectColor` is passed to the painter
   * before `effectParam`, which is not the order of this method's parameters.
   */
  public static void drawTextLinesAlt(String text, int x, int y, int anchor, int color, int panelSize, int effect, int effectParam, int styleFlags, int lineLength, int effectColor) {
    int lineCount = 0;
    int startIdx = 0;
    int len = text.length();
    int endIdx;
    do {
      endIdx = Math.min(startIdx + lineLength, len);
      String line = text.substring(startIdx, endIdx);
      Painter.drawTextStyled((byte) 6, line, x, y + lineCount * 21, anchor, color, panelSize, effect, effectColor, effectParam, styleFlags);
      startIdx = endIdx;
      lineCount++;
    } while (endIdx < len);
  }

    /*
     * Draws every screen of a 360-pixel-square game view (menus, dialog boxes, screen wipes, a waiting
     * screen) and routes key presses to the game. All screens share static state: `state` picks the
     * screen and changes through `switchState`, and `frameCounter` is both the page index in list
     * menus and the step count in the intro and wait animations. A dialog is set up by `openDialog`,
     * which fills `charGrid`. Each `drawCharGrid` call then reveals one more character, and
     * `advanceRequested` pages through the text until `closeDialog` runs. Keys are dropped unless the
     * canvas is 360 wide.
     */

    /** 游戏主画布：界面绘制与按键处理 */
  protected static final byte MARGIN_SMALL = 2;
  protected static final byte MARGIN_LARGE = 5;

  /**
   * Index of the first character on the current dialog page. A page holds 28 characters, two lines
   * of 14.
   */
  static int dialogScroll; // 对话滚动

  /**
   * Strip width of the wipes: 360 / 15 + 1 = 25 strips cover the screen.
   */
  static byte MAX_WIPE = 15; // 帘幕宽
  static byte slideStep; // 动画步骤

  // 配置
  /**
   * Screen restored when key -7 is pressed in state 9.
   */
  byte lastState;
  /**
   * When set, keys go to `handleActionKey` instead of `handleKey`.
   */
  boolean busy;

  // ===========================================================
  // / ================= -Graphics related- =========================

  /** 绘制面板 */
  public void drawPanel(int x, int y, int layer) {
    // Width fits 10 characters plus 8 px padding per side, and height is one line per label. With
    // 4 labels, h = 104, so the panel is centred at py = y + 128.
    int w = charWidth * 10 + 16, h = itemLabels.length * lineHeight + 16;
    int px = x + (360 - w) / 2;
    int py = y + (360 - h) / 2;

    // 背景框（使用精灵 id=167）和反色条标注当前选择
    drawFrame((short) 167, Resources.frame, px, py, w, h, 0, layer);
    // The filled bar sits behind the row at `selectedIndex`.
    Painter.draw((byte) 1, px + 8, py + 8 + lineHeight * selectedIndex, w - 16,
        lineHeight, true, 20, 0xb93929, layer);

    // 逐行绘制标签文字
    for (int i = 0; i < itemLabels.length; i++) {
      // Labels are centred at px + w/2. The selected one is black on the bar, the rest white.
      Painter.draw((byte) 4, itemLabels[i], px + w / 2, py + 8 + lineHeight / 2
          + lineHeight * i, 33, i == selectedIndex ? 0 : 0xffffff,
          layer);
    }

    // 底部提示文字
    if (!footerText.equals("null")) {
      drawTitleBar(x, y + 360, layer);
      // Only drawn when `footerText` is not the literal text "null", so the field must not be a
      // null reference. The text baseline is y + 317 with the default line height.
      drawTextLines(footerText, x + 10, y + 360 - 54 + lineHeight / 2,
          0xffffff, layer, 14, 36);
    }
  }

  /** 绘制底部区域 */
  static void drawTitleBar(int x, int y, int layer) {
    Painter.draw(16, x, y, 36, (byte) 0, layer);
  }

  /** 颜色代码字母映射为 RGB 颜色 */
  public static int colorOf(char ch) {
    // Any letter not listed falls back to 0x6dfffc.
    switch (ch) {
      case 'A':
        return 0xFFFFFF;
      case 'B':
        return 0xFF0000;
      case 'C':
        return 0xff6f18;
      case 'G':
        return 0x00FF00;
      case 'W':
        return 0xe6e8fa;
      case 'Y':
        return 0xf6e09d;
      default:
        return 0x6dfffc;
    }
  }

  /** 打开对话 */
  public static void openDialog(int icon, int align, String title, String text, boolean wide) {
    headIcon = icon; // 头像编号
    headAlign = align; // 头像对齐方式
    dialogScroll = 0;
    textEnd = 0;
    titleText = title;
    // A title equal to "null" means no title. Otherwise a full-width colon is appended.
    if (!titleText.equals("null")) {
      titleText = titleText + "：";
    }
    // `drawCharGrid` reads row 0 as the characters and row 1 as their colour letters, and both
    // rows must be the same length.
    parseCharTable(text, charGrid); // 取可播文字
    // Wide dialogs use state 21, others state 10.
    switchState(wide ? (byte) 21 : (byte) 10);
  }

  public static void drawCharGrid(int x, int y, int layer) {
    int len = charGrid[0].length;
    // 处理翻页请求：已播完则关闭对话，否则显示整页或翻到下一页
    if (advanceRequested) {
      advanceRequested = false;
      // A press after all text is shown closes the dialog. Otherwise the first press fills the
      // current page and the next starts a new page at `textEnd`. With 40 characters: press at
      // textEnd 10 gives 28, the next press moves the scroll to 28, reveal runs to 40, and a last
      // press closes.
      if (textEnd >= len) {
        closeDialog();
        return;
      }
      if (textEnd < dialogScroll + 28)
        textEnd = Math.min(dialogScroll + 28, len);
      else
        dialogScroll = textEnd;
    }

    // The bar is always drawn at layer 5000, whatever `layer` is passed.
    drawTitleBar(x, y + 360, 5000);
    int tx = x + 6;
    int ty = y + 360 - 34 + lineHeight / 2;

    if (!titleText.equals("null")) {
      Painter.draw((byte) 4, titleText, tx, ty - 22,
          36, 0x2f2b00, 0xf3e49e, layer + 1);
    }

    if (headIcon != 0) {
      // `headIcon` is one-based, so 3 looks up "head2". A lookup result of -1 draws no portrait.
      short icon = GameData.findIcon("head" + (headIcon - 1));
      if (icon != -1) {
        // Align 0 puts the portrait at the left edge. Any other value right-aligns it using the
        // image width, and align 1 also selects transform 0 instead of 1.
        Painter.draw(icon, x + (headAlign == 0 ? 0 : 360 - Painter.getImage(icon).getWidth()),
            y + 360 - 73, 36, headAlign == 1 ? (byte) 0 : (byte) 1, layer); // 头像
      }
    }

    // 每行 14 字，逐行绘制已播放的字
    int st = dialogScroll;
    int line = 0;
    int et;
    // Draws lines of 14 from `dialogScroll` up to `textEnd`, stepping 22 px per character
    // (`lineHeight`, not `charWidth`). The do-while runs once even when nothing is revealed yet.
    do {
      et = Math.min(st + 14, textEnd);
      for (int i = st; i < et; i++) {
        // A character with colour code 'A' uses the single-colour call. Every other character
        // uses the two-colour call with its row-1 colour.
        if (charGrid[1][i] != 'A') {
          Painter.draw((byte) 4, "" + charGrid[0][i], tx + (i - st) * lineHeight,
              ty + line * 22, 36, 0x000000, colorOf(charGrid[1][i]), layer);
        } else {
          Painter.draw((byte) 4, "" + charGrid[0][i], tx + (i - st) * lineHeight,
              ty + line * 22, 36, colorOf('A'), layer);
        }
      }
      st = et;
      ++line;
    } while (et < textEnd);
    // 逐字显示，直到本页结束
    if (textEnd < Math.min(dialogScroll + 28, len)) {
      textEnd++;
    }
  }

  public static void closeDialog() {
    // Dialogs always return to state 7.
    GameData.resetScene();
    switchState((byte) 7);
  }

  /** 帘幕动画 */
  private void drawIntro(Graphics g) {
    // 25 strips, each growing 3 px per frame after a delay of i frames, capped at 15. The wipe
    // ends once `frameCounter` passes 25 + 5 = 30.
    byte n = (byte) (360 / MAX_WIPE + 1);
    int delay = 3;
    for (int i = 0; i < n; i++) {
      Painter.draw((byte) 1, Layout.offsetX + MAX_WIPE * i, Layout.offsetY,
          Math.max(0, Math.min(MAX_WIPE, (frameCounter - i) * delay)), 360, true, 20, 0,
          9999);
    }
    // Next screen: quest done goes to 16. In a map, a pending save writes the game and goes to 23,
    // an `itemIndex` of -1 goes to 8, and anything else goes to 23. Outside a map it goes to 1.
    if (++frameCounter > n + MAX_WIPE / delay) {
      if (game.questDone) {
        switchState((byte) 16);
      } else if (game.inMap) {
        if (Actor.saveRequested) {
          game.saveGame();
          switchState((byte) 23);
        } else if (GameData.hero.unitId == -1) {
          switchState((byte) 8);
        } else {
          switchState((byte) 23);
        }
      } else {
        switchState((byte) 1);
      }
    }
  }

  /** 绘制等待画面 */
  private void drawWaitScreen() {
    // Frame 1 shows the banner, frame 6 onward draws the text, and frame 7 ends the scene and
    // loops the title track.
    if (frameCounter == 1) {
      game.showBanner(2, 0xFFFFFF);
    }
    if (frameCounter >= 6) {
      Layout.setOffset(0, 0);
      game.fadeTo(0, 9000);
      Painter.draw((byte) 4, "请稍候", Layout.offsetX + 180,

          Layout.offsetY + 360 - 50, 33, 0xFFFFFF, 9000);

      Painter.draw((byte) 4, "A键自动战斗", Layout.offsetX + 180, Layout.offsetY + 360 - 30,
          33, 0xFFFFFF, 9000);

      if (frameCounter == 7) {
        game.endScene();
        switchState((byte) 22);
        SoundPlayer.play(SoundPlayer.titleMusic, -1);
      }
    }
    frameCounter++;

  }

  /** 进入关卡 */
  private void enterLevel() {
    // Centres the layout 8 px right of and 8 px above the current hero.
    GameData.map.centerCamera(GameData.actors[GameData.activeActor].x + 8, GameData.actors[GameData.activeActor].y - 8);
    SoundPlayer.play(GameData.map.bgmId, -1);
    for (int i = 0; i < GameData.units.length; i++) {
      // Any actor at zero or negative health is revived to 1 before state 13.
      if (GameData.units[i].hp <= 0)
        GameData.units[i].hp = 1;
    }
    switchState((byte) 13);
  }

  /** 转场结束后切换状态 */
  private void finishTransition() {
    // Once the wipe reports done, switches to state 19 and sets the hero state to 0.
    if (animateWipe()) {
      switchState((byte) 19);
      game.hero.setState((byte) 0);
    }
  }

  /**
   * Uses its own `slideStep`, not `frameCounter`. It returns true once, on the call after step 30,
   * then resets `slideStep` and clears `gotoPending` so the wipe can run again.
   */
  static boolean animateWipe() {
    byte n = (byte) (360 / MAX_WIPE + 1);
    int delay = 3;
    if (slideStep <= n + MAX_WIPE / delay) {
      for (int i = 0; i < n; i++) {
        if (slideStep >= i) {
          // A strip the wave has reached slides right 3 px per step and shrinks from 12. Two steps
          // in, it is offset 6 px and 6 px wide, and it vanishes after 4 steps. Strips not yet
          // reached stay full width.
          Painter.draw((byte) 1, Layout.offsetX + delay * (slideStep - i) + MAX_WIPE * i, Layout.offsetY,
              Math.max(0, 12 - (slideStep - i) * delay), 360, true, 20, 0xFFFFFF, 9999);
        } else {
          Painter.draw((byte) 1, Layout.offsetX + MAX_WIPE * i, Layout.offsetY,
              MAX_WIPE, 360, true, 20, 0xFFFFFF, 9999);
        }
      }
      ++slideStep;
    } else {
      slideStep = 0;
      GameData.gotoPending = false;
      return true;
    }
    return false;
  }

  private void drawWipe(Graphics g) {
    // Once the wipe ends, switches to state 15 and resets `wipeProgress`.
    if (animateWipe()) {
      switchState((byte) 15);
      game.wipeProgress = 0;
    }
  }

  /** 分页绘制列表项 */
  public void drawList(int cx, int cy, String[] lbls, int max, int color, int layer) {
    // Ceiling page count: 13 labels at 6 per page gives 12/6 + 1 = 3. An empty array gives 1 page,
    // since -1/6 truncates to 0.
    maxCursor = (lbls.length - 1) / max + 1;
    if (frameCounter >= maxCursor || frameCounter < 0) {
      // Wraps a value one page out of range: -1 becomes 2 and 3 becomes 0 with 3 pages.
      frameCounter = (frameCounter + maxCursor) % maxCursor; // 循环翻页
    }
    final int start = frameCounter * max;
    for (int i = 0; i < max && start + i < lbls.length; i++) {
      Painter.draw(
          (byte) 4,
          lbls[start + i],
          cx,
          cy + i * 22,
          36, color, layer);
    }
  }

  // ---------------------------------------------------------

  /** 绘制菜单页 */
  private void drawMainMenu(int x, int y, int layer) {
    clearView();
    int px = x + 92;
    int py = y + 78;

    drawPanel2(px, py, layer);
    drawHeader(py + 2, 13, layer, 80);
    drawList(px + 8, py + 50, creditValues, 6, 0xd7d5d4, layer);
    // `<<` is hidden on the first page and `>>` on the last. Both turn white when `blinkTick` is
    // divisible by 3, red otherwise.
    if (frameCounter != 0) {
      Painter.draw((byte) 4, "<<", px + 88 - 4, py + 200,
          40, ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    if (frameCounter != maxCursor - 1) {
      Painter.draw((byte) 4, ">>", px + 88 + 4, py + 200, 36,
          ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    drawArrows(x, y, -1, 1, false);
  }

  public void drawArrows(
      int x,
      int y,
      int leftFrame,
      int rightFrame,
      boolean compact) {
    // `leftFrame` and `rightFrame` pick one of these byte rows, and -1 skips that arrow. `compact`
    // picks the second offset row, whose entries are left x, left y, right x, right y.
    byte[][] frames = new byte[2][];
    frames[0] = new byte[] { 0, 0, 13, 11 };
    frames[1] = new byte[] { 0, 11, 13, 14 };
    int[][] xy = new int[2][];
    xy[0] = new int[] { 2, 359, 345, 359 };
    xy[1] = new int[] { 93, 280, 254, 280 };

    if (leftFrame != -1) {
      Painter.draw(347, x + xy[compact ? 1 : 0][0], y + xy[compact ? 1 : 0][1],
          frames[leftFrame], 36, (byte) 0, 9999);
    }
    if (rightFrame != -1) {
      Painter.draw(347, x + xy[compact ? 1 : 0][2], y + xy[compact ? 1 : 0][3],
          frames[rightFrame], 36, (byte) 0, 9999);
    }
  }

  /** 打开技能界面 */
  private void drawItemMenu(int x, int y, int layer) {
    clearView();
    int px = x + 92;
    int py = y + 78;

    drawPanel2(px, py, layer);
    drawHeader(py + 2, 12, layer, 80);

    // Draw skill list
    maxCursor = (storyLines.length - 1) / defaultCount + 1;
    // 防止超出范围
    if (frameCounter >= maxCursor || frameCounter < 0) {
      // Same one-step wrap as in `drawList`.
      frameCounter = (frameCounter + maxCursor) % maxCursor;
    }
    final int start = frameCounter * defaultCount;
    for (int i = 0; i < defaultCount && start + i < storyLines.length; i++) {
      // Always drawn on layer 1, whatever `layer` is passed.
      Painter.draw((byte) 4, storyLines[start + i], px + 8, py + 50
          + i * 22, 36, colorPalette[paletteIndex[i + start]], 1);
    }
    if (frameCounter != 0) {
      Painter.draw((byte) 4, "<<", px + 88 - 4, py + 200,

          40, ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    if (frameCounter != maxCursor - 1) {
      Painter.draw((byte) 4, ">>", px + 88 + 4, py + 200, 36,
          ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    drawArrows(x, y, -1, 1, false);
  }

  /** 打开音量控制 */
  private void drawVolumeMenu(int x, int y, int layer) {
    clearView();
    int px = x + 92;
    int py = y + 78;

    drawPanel2(px, py, layer);
    drawHeader(py + 2, 11, layer, 80);

    // The bar spans x+110 to x+250, centred on the 360 width.
    final int barX = x + 180 - 70;
    final int barY = py + 100 - 5;
    final int w = 140;
    final int h = 10;

    Painter.draw((byte) 4, "音量", x + 180, barY - 10, 33, 0, layer);
    // Fill width treats volume as a percentage: 50 gives 70 px. The outline is then drawn one
    // pixel smaller.
    Painter.draw((byte) 0, barX, barY, w * SoundPlayer.volume / 100, h, 2, 2, true,
        20, 0, layer);
    Painter.draw((byte) 0, barX, barY, w - 1, h - 1, 2, 2, false, 20, 0x888585, layer);
    Painter.draw((byte) 4, "小", barX, barY + 10, 17, 0, layer);
    Painter.draw((byte) 4, "大", barX + w, barY + 10, 17, 0, layer);

    drawArrows(x, y, -1, 1, false);
  }

  /** 夹紧滚动视图 */
  public void clampScroll(int[] dc) {
    // dc[0] is pulled below dc[2], and dc[1] is pulled so that dc[1] + dc[3] ≤ dc[2]. Example:
    // {9,6,8,4} becomes {7,4,8,4}. With dc[2] = 0 both become 0.
    if (dc[0] >= dc[2])
      dc[0] = Math.max(0, dc[2] - 1);
    if ((dc[1] + dc[3]) > dc[2])
      dc[1] = Math.max(0, dc[2] - dc[3]);
  }

  // ====================== -Input Handling- =========================

  /** 按键回调 */
  public void keyPressed(int v) {
    // All layout assumes a 360-pixel width.
    if (getWidth() != 360) {
      // 宽度不符时忽略按键
      return;
    }
    // In state 9 only key -7 acts: it restores `lastState` before forwarding the key. Other keys
    // are dropped.
    if (state == 9) {
      switch (v) {
        case -7:
          state = lastState;
          game.keyPressed(v);
          if (state > -2) {
            SoundPlayer.resumeMusic();
          }
          break;
      }
    } else {
      if (busy) {
        handleActionKey(v);
        return;
      }
      handleKey(v);
    }
  }

  boolean hasUnlockedItem() {
    // A cap of 99 or more never reports true. Otherwise it is true when any actor's level has
    // reached the cap, and false with no actors.
    if (Settings.levelCap >= 99) {
      return false;
    }
    for (int i = 0; i < GameData.units.length; i++) {
      if (GameData.units[i].level >= Settings.levelCap) {
        return true;
      }
    }
    return false;
  }

    /*
     * Turns each key press into an action for whichever screen is current, using the static `state`
     * byte as a screen id and `switchState` to move between screens. Many screens share a few cursor
     * fields: `frameCounter` for short fixed menus, `listIndex`/`scrollOffset3` for scrolling lists,
     * and `previousState` for the screen a back key returns to. Input is dropped while
     * `inputLockCount` or `pendingAction` is positive, and during a fade a key only advances
     * `animStep` from 3 to 4. Confirm screens read values such as `costAmount`, `pendingItemId` and
     * `lastPress`, which the screen before them sets, so the screens must be entered in that order.
     */


    /**
     * Canvas that holds the screen state machine together with every per-screen cursor, selection and
     * pending value that the key handlers read and write.
     */
	/**
	 * Gem indices that state 54 lets the player choose from. It may be null, and the down key then
	 * returns early.
	 */
	short[] candidates;
	static boolean keyHandled;
	static char[][] charTable = new char[2][];
	String[] optionNames = {"名剑风流", "篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿"};
    /**
     * Counts paints on the shop page from 0 to 50; it drives the red progress bar and the
     * automatic advance to the next option.
     */
	byte pulseTimer;
    /**
     * Selected cell of the 3 by 5 skill grid, 0 to 14, in column-major order: column gridIndex /
     * 5, row gridIndex % 5.
     */
	static int gridIndex;
	/**
	 * This id and `pendingItemType` are read by the target screens 49 and 50. Type 1 acts on the
	 * party member at `activeIndex`; type 2 acts on every member that accepts it.
	 */
	static int pendingItemId;
	static int pendingItemType;
	/**
	 * Lowers a spell's mp cost with integer rounding down, e.g. mpCost 30 at 20 gives 30*80/100 =
	 * 24.
	 */
	static int discountPercent;
	static int activeIndex;
	/**
	 * Timing counter for an inlay. Its distance from 60 sets the bonus when the player stops the
	 * animation in state 51.
	 */
	static int attackCounter = 0;
	/**
	 * While true, state 51 ignores back and tab keys, so the inlay cannot be left halfway.
	 */
	static boolean animating;
	/**
	 * This index into `GameData.equipment` and `lastPress`, an index into `GameData.gems`, use -1
	 * to mean nothing has been chosen yet.
	 */
	static int selectedItemIndex = -1;
	static int lastPress = -1;
	static int attackInterval;
	int selectedGridIndex;
	int animTick;
	/**
	 * State 63 uses these values as indices into `Shop.purchases` and passes them to
	 * `selectRecipe`.
	 */
	byte[] craftIds = {5, 9, 10, 11};
    //>0: 倒数帧后执行下一步; -1: 等待外部推进; 0: 执行当前步
	int refreshFlag;

	// Dispatches a key press to the handler of the current screen state.
	public void handleKey(int keyCode) {
		// All input is ignored while either counter is positive. The whole handler sits inside
		// this guard.
		if (inputLockCount <= 0 && pendingAction <= 0) {
			// During a fade, a key only moves `animStep` from 3 to 4 and is otherwise swallowed.
			if (fadeIn) {
				if (animStep == 3) {
					animStep = 4;
				}
				return;
			}
			// 53 is Canvas.KEY_NUM5. Together with -5 and -6 it is the confirm group, which raises
			// `selectHeld`.
			if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
				selectHeld = true;
			}
			keyHandled = true;
			switch (state) {
			case -52:
				switch (keyCode) {
				case -7:
					switchState(MODE_HOME);
					break;
				case -6:
				case -5:
				case 53:
					GameMIDlet.instance.openChannelUrl();
					break;
				default:
					break;
				}
				break;
			case -51:
				switch (keyCode) {
				case -7:
					GameMIDlet.quitGame();
					break;
				case -6:
				case -5:
				case 53:
					GameMIDlet.instance.openChannelUrl();
					GameMIDlet.quitGame();
					break;
				default:
					break;
				}
				break;
			// The confirm keys return to `previousState`, and -7 moves on to -51, where confirm
			// opens more games and then quits.
			case -50:
				switch (keyCode) {
				case -7:
					switchState((byte) -51);
					break;
				case -6:
				case -5:
				case 53:
					switchState(previousState);
					break;
				default:
					break;
				}
				break;
			case -5:
				SplashScreen.handleKey(keyCode);
				break;
			case -2:
				switch (keyCode) {
				// Both branches start the title music and go to state -1. This one sets the volume
				// to 0 first.
				case -7:
					SoundPlayer.setVolume(0);
					SoundPlayer.play(SoundPlayer.titleMusic, -1);
					switchState((byte) -1);
					break;
				case -6:
				case -5:
				case 53:
					SoundPlayer.play(SoundPlayer.titleMusic, -1);
					switchState((byte) -1);
					break;
				default:
					break;
				}
				break;
			case 0:
				switch (keyCode) {
				case -6:
					switchState(MODE_HOME);
					break;
				default:
					break;
				}
				break;
			case 2:
				// Keys are ignored until the intro animation has reached frame 95.
				if (introFrame < 95) {
					return;
				}
				switch (keyCode) {
				case -7:
					Util.openPage(242);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCounter) {
					case 0:
						// `newGame` runs before the switch to state 1, and the started flag is set
						// afterwards.
						game.newGame();
						switchState((byte) 1);
						GameData.started = true;
						break;
					case 1:
						// `saveSlot` is also the slot that state 27 passes to `loadRecord`.
						saveSlot = 0;
						switchState((byte) 27);
						break;
					case 2:
						GameMIDlet.instance.openChannelUrl();
						break;
					case 3:
						switchState((byte) 4);
						break;
					case 4:
						switchState((byte) 5);
						break;
					case 5:
						switchState((byte) 6);
						break;
					case 6:
						switchState((byte) -50);
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					// Wraps over the seven main-menu entries 0..6. Entry 6 leads to state -50.
					frameCounter = (frameCounter == 6) ? 0 : frameCounter + 1;
					break;
				case -3:
				case 52:
					frameCounter = (frameCounter == 0) ? 6 : frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (keyCode) {
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCounter) {
					case 0:
						saveSlot = 0;
						switchState((byte) 27);
						break;
					case 1:
						switchState((byte) 5);
						break;
					case 2:
						switchState((byte) 4);
						break;
					case 3:
						switchState((byte) 100);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					frameCounter = frameCounter == menuItems.length - 1 ? 0
							: frameCounter + 1;
					break;
				case -1:
				case 50:
					frameCounter = frameCounter == 0 ? menuItems.length - 1
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (keyCode) {
				case -11:
				case -7:
					switchState(previousState);
					break;
				case -4:
				case 54:
					// Steps are ±20. The effect sound plays as audible feedback, and any clamping
					// is left to `setVolume`.
					SoundPlayer.setVolume(SoundPlayer.volume + 20);
					SoundPlayer.play(SoundPlayer.effectSound, -1);
					break;
				case -3:
				case 52:
					SoundPlayer.setVolume(SoundPlayer.volume - 20);
					SoundPlayer.play(SoundPlayer.effectSound, -1);
					break;
				default:
					break;
				}
				break;
			case 5:
			case 6:
				switch (keyCode) {
				case -7:
					switchState(previousState);
					break;
				case -4:
				case 54:
					if (frameCounter < maxCursor - 1) {
						frameCounter++;
					}
					break;
				case -3:
				case 52:
					if (frameCounter > 0) {
						frameCounter--;
					}
					break;
				default:
					break;
				}
				break;
			case 7:
				// The game world always sees the key first. Menu and toggle keys act only while
				// `Script.idle` is set and the current scene allows the menu.
				game.keyPressed(keyCode);
				if (Script.idle) {
					switch (keyCode) {
					case -6:
						if (GameData.scenes[GameData.sceneIndex].menuAllowed) {
							switchState((byte) 28);
							nextState = 29;
							actionIndex = 0;
						}
						break;
					case 42:
						if (GameData.scenes[GameData.sceneIndex].menuAllowed) {
							// State 28 is entered with `nextState` 34 recorded, so the task list
							// opens after it.
							switchState((byte) 28);
							nextState = 34;
							currentList = GameData.taskIds;
							selectedTab = 0;
							recipeIndex = 0;
							scrollOffset3 = 0;
							if (currentList != null) {
								// Parses the description of the first task into `charTable`. This
								// is skipped when there is no task list.
								parseCharTable(Resources.names[currentList[recipeIndex]][1], charTable);
							}
						}
						break;
					case 55:
						// Key 55 (KEY_NUM7) toggles `noEncounter` only while artifact 11 is
						// equipped (`KeySlotRegistry.stateElevenSet`). The inner `break` stops a disable from falling through into the
						// enable below.
						if (KeySlotRegistry.stateElevenSet) {
							if (GameData.noEncounter) {
								GameData.noEncounter = false;
								startText("不遇敌关闭");
								break;
							}
							GameData.noEncounter = true;
							startText("不遇敌开启");
						}
						break;
					default:
						break;
					}
				}
				break;
			case 8:
				switchState((byte) 18);
				break;
			case 10:
			case 21:
				switch (keyCode) {
				case -5:
				case 53:
					// States 10 and 21 only record a request to advance, and other code acts on
					// it.
					advanceRequested = true;
					break;
				default:
					break;
				}
				break;
			case 11:
				switch (keyCode) {
				case -7:
					// Back leaves only when save slots exist, and it clears the selection to -1.
					// Up and down clamp to the label range instead of wrapping.
					if (hasSaveSlots) {
						switchState((byte) 7);
						selectedIndex = -1;
					}
					break;
				case -6:
				case -5:
				case 53:
					switchState((byte) 7);
					break;
				case -2:
				case 56:
					selectedIndex = Math.min(selectedIndex + 1,
							itemLabels.length - 1);
					break;
				case -1:
				case 50:
					selectedIndex = Math.max(selectedIndex - 1, 0);
					break;
				default:
					break;
				}
				break;
			case 12:
			case 27:
				switch (keyCode) {
				case -7:
					// In state 12, confirm sets `confirmed`, which then locks both back and the
					// slot toggle.
					if (!confirmed) {
						switchState(previousState);
					}
					break;
				case -6:
				case -5:
				case 53:
					if (state == 12) {
						confirmed = true;
						break;
					}
					if (state == 27) {
						// State 27 starts play only if the record in the chosen slot loads.
						// Otherwise it shows an invalid-record message and stays.
						if (loadRecord(saveSlot, true)) {
							GameData.started = true;
							switchState((byte) 1);
						} else {
							startText("无效记录");
						}
					}
					break;
				case -2:
				case -1:
				case 50:
				case 56:
					if (!confirmed) {
						// Only two slots, 0 and 1, so any vertical key flips between them.
						saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
					}
					break;
				default:
					break;
				}
				break;
			case 19:
				GameData.screen.onKey(keyCode);
				break;
			case 25:
				switch (keyCode) {
				case -6:
					if (dirty) {
						switchState((byte) 7);
					}
					break;
				default:
					break;
				}
				break;
			case 29:
				switch (keyCode) {
				case -7:
					// State 28 is entered with `nextState` 7 recorded, leading back to the world.
					switchState((byte) 28);
					nextState = 7;
					break;
				case -6:
				case -5:
				case 53:
					switch (actionIndex) {
					case 0:
						switchState((byte) 33);
						GameData.memberIndex = 0;
						break;
					case 1:
						switchState((byte) 30);
						selectedSlot = 0;
						GameData.memberIndex = 0;
						break;
					case 2:
						switchState((byte) 31);
						cursorIndex = 0;
						setItems(GameData.consumables, GameData.consumableTable);
						break;
					case 3:
						switchState((byte) 32);
						itemSlot = 0;
						scrollOffset3 = 0;
						GameData.memberIndex = 0;
						break;
					case 4:
						// The skill screen opens only after script flag 222 is set, and the craft
						// screen in case 5 needs flag 206.
						if (Script.flags[222] == 0) {
							startText("功能尚未开启");
							break;
						}
						switchState((byte) 47);
						GameData.memberIndex = 0;
						gridIndex = 0;
						break;
					case 5:
						if (Script.flags[206] == 0) {
							startText("功能尚未开启");
							break;
						}
						switchState((byte) 55);
						selectedGridIndex = 0;
						break;
					case 6:
						switchState((byte) 34);
						currentList = GameData.taskIds;
						selectedTab = 0;
						recipeIndex = 0;
						scrollOffset3 = 0;
						if (currentList != null) {
							parseCharTable(Resources.names[currentList[recipeIndex]][1], charTable);
						}
						break;
					case 7:
						switchState((byte) 3);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					actionIndex = (byte) (actionIndex == actionOptions.length - 1 ? 0
							: actionIndex + 1);
					break;
				case -1:
				case 50:
					actionIndex = (byte) (actionIndex == 0 ? actionOptions.length - 1
							: actionIndex - 1);
					break;
				default:
					break;
				}
				break;
			case 30:
				switch (keyCode) {
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case -5:
				case 53:
					// The candidate equipment is filtered for the selected slot before entering
					// state 40 with its cursor and scroll reset.
					buildFilteredList(getSelectedValue());
					switchState((byte) 40);
					itemIndex = 0;
					scrollOffset3 = 0;
					break;
				case -2:
				case 56:
					// Equipment slots wrap in 0..3. Key 55 cycles the party member with modulo and
					// returns to slot 0.
					selectedSlot = (byte) (selectedSlot == 3 ? 0 : selectedSlot + 1);
					break;
				case -1:
				case 50:
					selectedSlot = (byte) (selectedSlot == 0 ? 3 : selectedSlot - 1);
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					selectedSlot = 0;
					break;
				default:
					break;
				}
				break;
			case 31:
				switch (keyCode) {
				// 返回键
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				// 点击确定键使用物品
				case -6:
				case -5:
				case 53:
					// `cursorIndex` is the tab: 0 consumables, 1 equipment, 2 gems, 3 materials.
					// Only tab 0 uses an item, identified by element [0] of the selected
					// consumable entry.
					switch (cursorIndex) {
					case 0:
						if (GameData.consumables.size() > 0) {
							useItem(((short[]) GameData.consumables.elementAt(listIndex))[0]);
						}
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					cursorIndex = (byte) (cursorIndex + 1 < 4 ? cursorIndex + 1 : 0);
					switch (cursorIndex) {
					case 0:
						// Tabs 0 and 3 load their entries into `items` through `setItems`. Tabs 1
						// and 2 are read straight from GameData, so only the cursor is reset.
						setItems(GameData.consumables, GameData.consumableTable);
						break;
					case 1:
					case 2:
						listIndex = 0;
						scrollOffset3 = 0;
						break;
					case 3:
						setItems(GameData.materials, GameData.materialDefs);
						break;
					default:
						break;
					}
					resetScroll();
					break;
				case -3:
				case 52:
					cursorIndex = (byte) (cursorIndex - 1 >= 0 ? cursorIndex - 1
							: 3);
					switch (cursorIndex) {
					case 0:
						setItems(GameData.consumables, GameData.consumableTable);
						break;
					case 1:
					case 2:
						listIndex = 0;
						scrollOffset3 = 0;
						break;
					case 3:
						setItems(GameData.materials, GameData.materialDefs);
						break;
					default:
						break;
					}
					resetScroll();
					break;
				case -2:
				case 56: {
					int size;
					// The list length follows the tab. The default branch covers tabs 0 and 3,
					// because `setItems` has filled `items` for them.
					switch (cursorIndex) {
					case 1:
						size = GameData.equipment.size();
						break;
					case 2:
						size = GameData.gems.size();
						break;
					default:
						size = items.size();
						break;
					}
					if (listIndex + 1 < size) {
						listIndex++;
						// Four-row window. With offset 0, moving from row 3 to row 4 raises the
						// offset to 1, showing rows 1..4.
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				}
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 32: {
				int count = 0;
				// The spell count stays 0 when the unit has no spells, so the down key cannot move
				// the cursor in that case.
				if (GameData.units[GameData.party[GameData.memberIndex]].skills != null) {
					count = GameData.units[GameData.party[GameData.memberIndex]].skills.length;
				}
				switch (keyCode) {
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case -5:
				case 53: {
					Settings unit = GameData.units[GameData.party[GameData.memberIndex]];
					if (unit.skills != null) {
						beginTrade(unit.skills[itemSlot]);
					}
					break;
				}
				case -2:
				case 56:
					if (itemSlot + 1 < count) {
						itemSlot++;
						// Spell lists show three rows at a time.
						if (itemSlot >= scrollOffset3 + 3) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (itemSlot - 1 >= 0) {
						itemSlot--;
						if (itemSlot < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					itemSlot = 0;
					scrollOffset3 = 0;
					resetScroll();
					break;
				default:
					break;
				}
				break;
			}
			case 33:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					break;
				default:
					break;
				}
				break;
			case 34:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case -4:
				case 54:
					// With only two tabs, left and right both flip `selectedTab` and reload the
					// matching list from its first row.
					selectedTab = (byte) ((selectedTab + 1) % 2);
					currentList = (selectedTab == 0 ? GameData.taskIds : GameData.finishedTaskIds);
					recipeIndex = 0;
					scrollOffset3 = 0;
					if (currentList != null) {
						parseCharTable(Resources.names[currentList[recipeIndex]][1], charTable);
					}
					break;
				case -3:
				case 52:
					selectedTab = (byte) ((selectedTab + 1) % 2);
					currentList = (selectedTab == 0 ? GameData.taskIds : GameData.finishedTaskIds);
					recipeIndex = 0;
					scrollOffset3 = 0;
					if (currentList != null) {
						parseCharTable(Resources.names[currentList[recipeIndex]][1], charTable);
					}
					break;
				case -2:
				case 56:
					// `recipeIndex` is reset to 0 whenever `currentList` changes, so the up branch
					// below cannot index a null list. Only the down branch needs this check.
					if (currentList == null)
						return;
					if (recipeIndex < currentList.length - 1) {
						recipeIndex++;
						if (recipeIndex >= scrollOffset3 + 3) {
							scrollOffset3++;
						}
						parseCharTable(Resources.names[currentList[recipeIndex]][1], charTable);
					}
					break;
				case -1:
				case 50:
					if (recipeIndex > 0) {
						recipeIndex--;
						if (recipeIndex < scrollOffset3) {
							scrollOffset3--;
						}
						parseCharTable(Resources.names[currentList[recipeIndex]][1], charTable);
					}
					break;
				case 42:
					switchState((byte) 7);
					break;
				default:
					break;
				}
				break;
			case 38:
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case -5:
				case 53:
					// Loads the chosen shop entry before the quantity screen 39 opens. State 38
					// shows five rows.
					selectItemForBuy(listIndex);
					switchState((byte) 39);
					break;
				case -2:
				case 56:
					if (listIndex + 1 < items.size()) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 5) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 39:
				switch (keyCode) {
				case -7:
					switchState((byte) 38);
					break;
				case -6:
				case -5:
				case 53:
					// Returns to the shop list, then buys with argument 100, so a purchase screen
					// that buyItem opens (money short) stays up and goes back to the list.
					switchState((byte) 38);
					buyItem(100);
					break;
				case -2:
				case 56:
					fireHeld = true;
					break;
				case -1:
				case 50:
					keyHeld = true;
					break;
				default:
					break;
				}
				break;
			case 40:
				switch (keyCode) {
				case -7:
					switchState((byte) 30);
					break;
				// 确定进行装备，第一项为卸下
				case -6:
				case -5:
				case 53: {
					short itemId = filteredIndices[itemIndex];
					// Row 0 unequips the slot. Other rows map through `filteredIndices` to an
					// equipment entry. This list uses four rows and no `resetScroll`.
					if (itemIndex == 0) {
						GameData.units[GameData.party[GameData.memberIndex]].unequip(selectedSlot);
					} else {
						GameData.units[GameData.party[GameData.memberIndex]].equip(
								(short[]) GameData.equipment.elementAt(itemId),
								selectedSlot);
					}
					switchState((byte) 30);
					break;
				}
				case -2:
				case 56:
					if (itemIndex + 1 < filteredIndices.length) {
						itemIndex++;
						if (itemIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					break;
				case -1:
				case 50:
					if (itemIndex - 1 >= 0) {
						itemIndex--;
						if (itemIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					break;
				default:
					break;
				}
				break;
			case 46:
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case 53:
				case -5:
					// The extra last position opens state 63 and needs flag 222.
					if (frameCounter == levelCaps.length) {
						if (Script.flags[222] == 0) {
							startText("功能尚未开启");
							break;
						}
						switchState((byte) 63);
						scrollOffset3 = 0;
						break;
					}
					// The cap message appears only when `ScreenManager.open` returns true for cap
					// 6 and an unlocked item exists.
					if (ScreenManager.open(levelCaps[frameCounter])
							&& (levelCaps[frameCounter] == 6 && hasUnlockedItem())) {
						startText("等级已达上限！");
					}
					break;
				case 56:
				case -2:
					frameCounter = frameCounter == levelCaps.length ? 0
							: frameCounter + 1;
					break;
				case 50:
				case -1:
					frameCounter = frameCounter == 0 ? levelCaps.length
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 47:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case 53:
				case -5:
					switchState((byte) 48);
					break;
				case -4:
				case 54:
					// The grid holds 15 cells in three groups of five. Left and right jump between
					// groups, e.g. 12 goes right to 2 and 2 goes left to 12.
					gridIndex = gridIndex >= 10 ? gridIndex - 10
							: gridIndex + 5;
					resetScroll();
					break;
				case -3:
				case 52:
					gridIndex = gridIndex < 5 ? gridIndex + 10
							: gridIndex - 5;
					resetScroll();
					break;
				case 56:
				case -2:
					// Up and down wrap inside a group of five, e.g. 4 goes down to 0 and 0 goes up
					// to 4.
					gridIndex = gridIndex % 5 == 4 ? gridIndex - 4
							: gridIndex + 1;
					resetScroll();
					break;
				case 50:
				case -1:
					gridIndex = gridIndex % 5 == 0 ? gridIndex + 4
							: gridIndex - 1;
					resetScroll();
					break;
				case 42:
					loadScript(0);
					refreshFlag = 1;
					gridIndex = 0;
					resetScroll();
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					gridIndex = 0;
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 48:
				switch (keyCode) {
				case -7:
					switchState((byte) 47);
					break;
				case -6:
				case 53:
				case -5: {
					Settings unit = GameData.units[GameData.party[GameData.memberIndex]];
					// An upgrade needs three things: the talent is below its max level, the
					// previous talent in the same group is maxed, and the unit has enough
					// potential. Either way the screen returns to 47.
					if (unit.talentGrid[gridIndex][1] == GameData.talentDefs[unit.talentGrid[gridIndex][0]].maxLevel) {
						startText("等级已达最大！");
					} else if (gridIndex % 5 != 0
							&& GameData.talentDefs[unit.talentGrid[gridIndex - 1][0]].maxLevel != unit.talentGrid[gridIndex - 1][1]) {
						startText("需要：#B"
								+ GameData.talentDefs[unit.talentGrid[gridIndex - 1][0]].name
								+ "#A"
								+ GameData.talentDefs[unit.talentGrid[gridIndex - 1][0]].maxLevel + "级");
					} else if (unit.skillPoints < gridIndex % 5 + 1) {
						startText("潜力点不足！");
					} else {
						applySkillUpgrade(unit);
					}
					switchState((byte) 47);
					break;
				}
				default:
					break;
				}
				break;
			case 49:
				switch (keyCode) {
				case -7:
					switchState((byte) 31);
					break;
				case -6:
				case 53:
				case -5: {
					switch (pendingItemType) {
					case 1:
						// A failed check returns before anything is consumed, so the item is kept
						// when no one can use it.
						if (!GameData.units[GameData.party[activeIndex]].canUseItem(pendingItemId)) {
							startText("#B状态已满！");
							return;
						}
						GameData.units[GameData.party[activeIndex]].applyItem(pendingItemId);
						startText("使用了#B" + GameData.consumableTable[pendingItemId].name);
						break;
					case 2: {
						boolean hasAdded = false;
						for (int i = 0; i < GameData.party.length; i++) {
							if (GameData.units[GameData.party[i]].canUseItem(pendingItemId)) {
								hasAdded = true;
								GameData.units[GameData.party[i]].applyItem(pendingItemId);
							}
						}
						if (!hasAdded) {
							startText("#B状态已满！");
							return;
						}
						startText("使用了#B" + GameData.consumableTable[pendingItemId].name);
						break;
					}
					default:
						break;
					}
					// One unit is consumed. The scroll is then clamped against the new list size
					// with a four-row window through the {index, offset, size, rows} array. The
					// screen returns to 31 only when the item ran out.
					boolean emptied = GameData.consume(GameData.consumables, pendingItemId, 1);
					int[] scroll = new int[]{listIndex, scrollOffset3, GameData.consumables.size(), 4};
					clampScroll(scroll);
					listIndex = scroll[0];
					scrollOffset3 = scroll[1];
					if (emptied) {
						switchState((byte) 31);
					}
					break;
				}
				case -4:
				case 54:
					if (pendingItemType == 1) {
						activeIndex = (activeIndex + 1) % GameData.party.length;
					}
					break;
				case -3:
				case 52:
					if (pendingItemType == 1) {
						// Adding the party length before the modulo keeps the value non-negative,
						// e.g. length 3 moves from 0 to 2.
						activeIndex = (activeIndex + GameData.party.length - 1) % GameData.party.length;
					}
					break;
				default:
					break;
				}
				break;
			case 50:
				switch (keyCode) {
				case -7:
					switchState((byte) 32);
					break;
				case -6:
				case 53:
				case -5: {
					Settings stat = GameData.units[GameData.party[GameData.memberIndex]];
					// Integer price after discount. Mana is deducted only below, after at least
					// one target received the spell.
					int realPrice = GameData.skillDefs[pendingItemId].mpCost * (100 - discountPercent) / 100;
					if (stat.mp < realPrice) {
						startText("#B法力不足！");
						return;
					}
					switch (pendingItemType) {
					case 1: {
						Settings stat2 = GameData.units[GameData.party[activeIndex]];
						if (!stat2.canReceive(pendingItemId)) {
							startText("#B生命已满！");
							return;
						}
						stat2.receiveSpell(stat, pendingItemId);
						break;
					}
					case 2: {
						boolean hasAdded = false;
						for (int i = 0; i < GameData.party.length; i++) {
							Settings stat3 = GameData.units[GameData.party[i]];
							if (stat3.canReceive(pendingItemId)) {
								stat3.receiveSpell(stat, pendingItemId);
								hasAdded = true;
							}
						}
						if (!hasAdded) {
							startText("#B生命已满！");
							return;
						}
						break;
					}
					default:
						break;
					}
					stat.mp -= realPrice;
					break;
				}
				case -4:
				case 54:
					if (pendingItemType == 1) {
						activeIndex = (activeIndex + 1) % GameData.party.length;
					}
					break;
				case -3:
				case 52:
					if (pendingItemType == 1) {
						activeIndex = (activeIndex + GameData.party.length - 1) % GameData.party.length;
					}
					break;
				default:
					break;
				}
				break;
			case 51:
				switch (keyCode) {
				case -7:
					if (!animating) {
						switchState((byte) 7);
					}
					break;
				case -6:
				case 53:
				case -5:
					// Tabs are 0 equipment, 1 gem and 2 confirm. Left and right toggle 0 and 1,
					// down jumps to 2 and up to 0.
					switch (menuTab) {
					case 0:
						switchState((byte) 53);
						listIndex = 0;
						cursorIndex = 1;
						scrollOffset3 = 0;
						break;
					case 1:
						switchState((byte) 54);
						listIndex = 0;
						cursorIndex = 1;
						scrollOffset3 = 0;
						if (selectedItemIndex == -1) {
							// Gem candidates are filtered by the selected equipment's category, or
							// with -1 when no equipment is chosen.
							candidates = filterIndices(-1);
							break;
						}
						short[] temp = (short[]) GameData.equipment.elementAt(selectedItemIndex);
						candidates = filterIndices(GameData.equipmentTable[temp[0]].category);
						break;
					case 2:
						if (animating) {
							animating = false;
							// A second confirm during the animation stops it. The bonus is min(40,
							// |counter-60|) * power / 100, e.g. counter 45 with power 200 gives
							// 15*200/100 = 30.
							int temp6 = Math.abs(attackCounter - 60);
							short[] item = (short[]) GameData.gems.elementAt(lastPress);
							short[] equi = (short[]) GameData.equipment.elementAt(selectedItemIndex);
							int num5 = ItemFormula.wearCost(item[3], item[2]);
							equipItem(equi, item, Math.min(40, temp6) * num5 / 100);
							attackCounter = 0;
							break;
						}
						if (selectedItemIndex >= 0 && lastPress >= 0) {
							short[] temp3 = (short[]) GameData.gems.elementAt(lastPress);
							short[] temp4 = (short[]) GameData.equipment.elementAt(selectedItemIndex);
							// The fee is the equipment grade's inlay fee plus the gem fee indexed
							// by gem element [3]. It is stored for the confirm screen 52.
							costAmount = EquipData.inlayFee[GameData.equipmentTable[temp4[0]].grade] + GemData.inlayFee[temp3[3]];
							switchState((byte) 52);
						}
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					if (!animating) {
						menuTab = (menuTab + 1) % 2;
					}
					break;
				case -2:
				case 56:
					if (!animating) {
						menuTab = 2;
					}
					break;
				case -1:
				case 50:
					if (!animating) {
						menuTab = 0;
					}
					break;
				case 42:
					if (!animating) {
						loadScript(5);
						menuTab = 0;
						refreshFlag = 1;
					}
					break;
				default:
					break;
				}
				break;
			case 52:
				switch (keyCode) {
				case -7:
					switchState((byte) 51);
					break;
				case -6:
				case -5:
				case 53: {
					// With too little money, `exitIfDone` is called and the screen stays put. No
					// money is checked again after this point.
					if (costAmount > GameData.money) {
						exitIfDone();
						break;
					}
					short[] temp4 = (short[]) GameData.equipment.elementAt(selectedItemIndex);
					animating = true;
					// The interval is chosen by equipment grade from a five-entry table, so the
					// grade must lie in 0..4.
					attackInterval = new byte[]{1, 1, 2, 2, 4}[GameData.equipmentTable[temp4[0]].grade];
					switchState((byte) 51);
					break;
				}
				default:
					break;
				}
				break;
			case 53: // 选择装备
				switch (keyCode) {
				case -7:
					switchState((byte) 51);
					break;
				case -6:
				case -5:
				case 53:
					if (GameData.equipment.size() != 0) {
						selectedItemIndex = listIndex;
						// Picking new equipment clears the chosen gem when that gem no longer fits
						// the equipment's category.
						if (lastPress != -1) {
							short[] temp1 = (short[]) GameData.equipment.elementAt(selectedItemIndex);
							short[] temp2 = (short[]) GameData.gems.elementAt(lastPress);
							if (!matchesFilter(GameData.equipmentTable[temp1[0]].category,
									GameData.gemDefs[temp2[0]].category)) {
								lastPress = -1;
							}
						}
					}
					switchState((byte) 51);
					break;
				case -2:
				case 56: {
					int size = GameData.equipment.size();
					if (listIndex + 1 < size) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					resetScroll();
					break;
				}
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 54:
				switch (keyCode) {
				case -7:
					switchState((byte) 51);
					break;
				case -6:
				case -5:
				case 53:
					if (candidates != null) {
						// Stores the gem index from the candidate row, not the row number itself.
						lastPress = candidates[listIndex];
					}
					switchState((byte) 51);
					break;
				case -2:
				case 56: {
					if (candidates == null)
						return;
					int size = candidates.length;
					if (listIndex + 1 < size) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					resetScroll();
					break;
				}
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 55:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case 53:
				case -5:
					switchState((byte) 56);
					confirmIndex = 0;
					scrollOffset3 = 0;
					break;
				case 54:
				case -4:
					// Each direction picks one fixed option 0..3. `animTick` restarts only when
					// the choice actually changes.
					if (selectedGridIndex != 2) {
						selectedGridIndex = 2;
						animTick = 0;
					}
					resetScroll();
					break;
				case 52:
				case -3:
					if (selectedGridIndex != 1) {
						selectedGridIndex = 1;
						animTick = 0;
					}
					resetScroll();
					break;
				case 56:
				case -2:
					if (selectedGridIndex != 3) {
						selectedGridIndex = 3;
						animTick = 0;
					}
					resetScroll();
					break;
				case 50:
				case -1:
					if (selectedGridIndex != 0) {
						selectedGridIndex = 0;
						animTick = 0;
					}
					resetScroll();
					break;
				case 42:
					loadScript(1);
					refreshFlag = 1;
					selectedGridIndex = 0;
					break;
				default:
					break;
				}
				break;
			case 56:
				switch (keyCode) {
				case -7:
					switchState((byte) 55);
					break;
				case -6:
				case -5:
				case 53:
					// Row 0 applies the default. Row n applies purchase n-1, so the list has
					// `Shop.purchases.length` + 1 rows.
					if (confirmIndex == 0) {
						KeySlotRegistry.releaseSlot(selectedGridIndex);
						switchState((byte) 55);
						break;
					}
					if (KeySlotRegistry.acquireSlot(confirmIndex - 1, selectedGridIndex)) {
						switchState((byte) 55);
					}
					break;
				case 56:
				case -2:
					if (confirmIndex + 1 < KeySlotRegistry.slotState.length + 1) {
						confirmIndex++;
						if (confirmIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					resetScroll();
					break;
				case 50:
				case -1:
					if (confirmIndex - 1 >= 0) {
						confirmIndex--;
						if (confirmIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 57: // 物品选择页面
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case 53:
				case -5:
					// An item is chosen for selling only when the list is non-empty. This list
					// shows five rows.
					if (items.size() > 0) {
						selectItemForSell(listIndex);
						switchState((byte) 59);
					}
					break;
				case -2:
				case 56:
					if (listIndex + 1 < items.size()) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 5) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 59:
				switch (keyCode) {
				case -7:
					switchState((byte) 57);
					break;
				case -6:
				case -5:
				case 53:
					sellItem();
					break;
				case 56:
				case -2:
					fireHeld = true;
					break;
				case -1:
				case 50:
					keyHeld = true;
					break;
				default:
					break;
				}
				break;
			case 60:
				// 合成
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case 53:
				case -5:
					if (GameData.gems.size() > 0) {
						short[] gem = (short[]) GameData.gems.elementAt(listIndex);
						// Gem element [2] is the level, capped at 2, and element [1] is the count,
						// which must be at least 3.
						if (gem[2] >= 2) {
							startText("已达最高级！");
						} else if (gem[1] < 3) {
							startText("需要数量：#B3");
						} else {
							// Mode 1 costs three times the base price, e.g. mode 1 with gem
							// element [3] = 1 costs 3*100 = 300.
							int cost = (craftMode == 0 ? 1 : 3) * new int[]{50, 100, 300}[gem[3]];
							costAmount = cost;
							switchState((byte) 61);
						}
					}
					break;
				case -2:
				case 56:
					if (listIndex + 1 < GameData.gems.size()) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 61:
				switch (keyCode) {
				case -7:
					switchState((byte) 60);
					break;
				// 确认合成
				case -6:
				case -5:
				case 53: {
					if (GameData.money < costAmount) {
						exitIfDone();
						return;
					}
					// Money is paid before the roll. Mode 1 always succeeds, and other modes
					// succeed half the time.
					GameData.money -= costAmount;
					if (craftMode == 1 || Painter.chance(50)) {
						short[] pp = (short[]) GameData.gems.elementAt(listIndex);
						// The new gem is built from `pp` before `removeGems` takes the three
						// source gems. Those gems are removed whether the craft succeeds or fails.
						GameData.addGem(pp[0], pp[2] + 1, pp[3], 1, false);
						startText("合成#G成功");
					} else {
						startText("合成#B失败");
					}
					GameData.removeGems(listIndex, 3);
					int[] scroll = {listIndex, scrollOffset3, GameData.gems.size(), 4};
					clampScroll(scroll);
					listIndex = scroll[0];
					scrollOffset3 = scroll[1];
					switchState((byte) 60);
					break;
				}
				default:
					break;
				}
				break;
			case 62:
				switch (keyCode) {
				case -7:
					switchState((byte) 63);
					break;
				// 确认购买
				case -6:
				case -5:
				case 53:
					confirmPurchase();
					break;
				default:
					break;
				}
				break;
			case 63:
				switch (keyCode) {
				case -7:
					switchState((byte) 46);
					break;
				case -6:
				case 53:
				case -5:
					// A purchase count above 1 shows an already-bought message instead of opening
					// the recipe.
					if (KeySlotRegistry.slotState[craftIds[frameCounter]] > 1) {
						startText("#G已购买");
						break;
					}
					selectRecipe(craftIds[frameCounter]);
					break;
				case 56:
				case -2:
					frameCounter = frameCounter == craftIds.length - 1 ? 0
							: frameCounter + 1;
					break;
				case 50:
				case -1:
					frameCounter = frameCounter == 0 ? craftIds.length - 1
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 99:
				menuHandler.keyPressed(keyCode);
				break;
			case 100:
				switch (keyCode) {
				case -7:
				case -5:
				case 53:
					switchState(previousState);
					break;
				case -6:
					switchState(MODE_HOME);
					break;
				default:
					break;
				}
				break;
			case 115:
				switch (keyCode) {
				case -7:
					switchState(MODE_HOME);
					break;
				case -6:
					GameMIDlet.instance.openPromoUrl(frameCounter);
					break;
				case -4:
				case 54:
					// `pulseTimer` restarts whenever the highlighted option changes.
					pulseTimer = 0;
					frameCounter = frameCounter == optionNames.length - 1 ? 0
							: frameCounter + 1;
					break;
				case -3:
				case 52:
					pulseTimer = 0;
					frameCounter = frameCounter == 0 ? optionNames.length - 1
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		}
	}

    /*
     * Runs the game screen's overlay drawing, its save and message storage, and its record-store I/O.
     * Message text is parsed into parallel character and colour rows, then slid across the screen over
     * several frames, with the frame index kept in animStep. drawFadeSprite slides a sprite the same
     * way. Queued sprites are insertion-sorted by depth before drawing. A saveGame call runs one step
     * of the save, so repeated calls snapshot the game state, open the record store and serialise it
     * into record save+1. Record 3 of the same store holds ScreenManager.smsBuffer.
     */
    static boolean bonusLocked;
    boolean exitRequested;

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
        drawFrame((short)348, Resources.frame, x + baseX, y + baseY, 140, 24, 0x282726, 1);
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
        int baseX = Layout.offsetX;
        int baseY = Layout.offsetY + 180;
        // Centres the text in the 360-wide box. Multiplication runs before division, so a full row
        // of 11 at charWidth 20 gives 180 - 110 = 70. A single row of 5 gives 180 - 50 = 130.
        int textX = baseX + (180 - charWidth * ((rowCount > 1) ? 11 : totalChars) / 2);
        int textY = baseY - boxHeight / 2 + 12 - lineHeight / 2;
        // Horizontal slide offsets for each animStep. Steps 0 to 3 slide in from the right to rest
        // at offset 0, and steps 4 to 7 slide out to the left.
        int[] offsets = {180, 90, 45, 0, -45, -90, -180, -360};
        drawFrame((short)348, Resources.frame, baseX + offsets[animStep], baseY - boxHeight / 2, 360, boxHeight, 0x282726, 9999);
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
        int x = Layout.offsetX + 180 - 64;
        int y = Layout.offsetY + 180 - 56;
        int[] offsets = {180, 90, 45, 0, -45, -90, -180, -360};
        Painter.drawImage(172, x + offsets[animStep], y, 20, (byte)0, 9999);
        // Picks one of three 36-pixel-wide frames from the sheet using GameMIDlet.tick % 3, so the
        // sprite cycles through source x = 0, 36, 72 as ticks pass.
        Painter.drawRegion(328, x + offsets[animStep] + 64 - 18, y + 57, 36 * (GameMIDlet.frameCount % 3), 0, 36, 45, 36, (byte)0, 9999);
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
            savedScreen = SoundPlayer.currentTrack;
            SoundPlayer.playTrack(0);
        } else if (state != 9 && state != 99 && state != 115 && state > 0) {
            lastState = state;
            state = 9;
            SoundPlayer.stopAudio();
        }
        repaint();
    }

    void drawTaskPanel(int x, int y, int alpha) {
        clearView();
        int panelX = x + 92;
        int panelY = y + 78;
        drawPanel2(panelX, panelY, alpha);
        drawHeader(panelY + 2, 7, alpha, 80);
        int innerX = panelX + 9;
        int innerY = panelY + 41;
        drawFrame((short)163, Resources.frame, innerX, innerY, 158, 73, 0, alpha);
        // The highlight moves with recipeIndex relative to the scroll window. recipeIndex must lie
        // between scrollOffset3 and scrollOffset3+2 for the box to fall inside the 3-row list
        // frame.
        Painter.drawRoundRect((byte)0, innerX + 4, innerY + 4 + 21 * (recipeIndex - scrollOffset3), 140, 21, 2, 2, true, 20, 0xB93929, alpha);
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
        drawFrame((short)168, Resources.frame, bottomX, bottomY, 158, 74, 0x282726, alpha);
        if (currentList != null) {
            // Detail text wraps at 150/charWidth columns, which is 7 at charWidth 20. Character i
            // goes to column i % 7 and row i / 7.
            int columns = 150 / charWidth;
            for (int i = 0; i < charTable[0].length; i++) {
                Painter.drawText((byte)4, "" + charTable[0][i], bottomX + 4 + i % columns * charWidth, bottomY + 4 + i / columns * lineHeight, 20, colorOf(charTable[1][i]), alpha);
            }
        }
        int tabX = panelX + 9;
        int tabY = panelY + 26;
        for (int tab = 0; tab < 2; tab++) {
            // The selected tab is drawn with alpha+1 and takes the second source column of icon
            // sheet 31.
            Painter.drawRegion(341, tabX, tabY, 0, 19 * tab, 57, 19, 20, (byte)0, alpha + ((tab == selectedTab) ? 1 : 0));
            Painter.drawRegion(31, tabX + 24 * tab + 4, tabY + 3, 25 * ((tab == selectedTab) ? 1 : 0), 13 * (4 + tab), 25, 13, 20, (byte)0, alpha + ((tab == selectedTab) ? 1 : 0));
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
                closeRecords();
                return;
            }
            byte[] initial = {0, 0, 0, 0};
            recordStore.addRecord(initial, 0, initial.length);
            recordStore.addRecord(initial, 0, initial.length);
            recordStore.addRecord(ScreenManager.smsBuffer, 0, ScreenManager.smsBuffer.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            closeRecords();
            return;
        }
    }

    static void loadFlags() {
        if (!ScreenManager.hasFlag(1)) {
            // Without flag 1, levelCode is forced to 99. Flags 3 and 2 decide whether the bonus
            // and the feature stay locked.
            Settings.levelCap = 99;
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
        recordBuf[save] = GameData.party;
        recordFlags[save] = new byte[GameData.party.length];
        for (int i = 0; i < GameData.party.length; i++) {
            recordFlags[save][i] = GameData.units[GameData.party[i]].level;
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
                GameData.saveHeroPosition(GameData.actors[GameData.activeActor].getX(), GameData.actors[GameData.activeActor].getY(), GameData.actors[GameData.activeActor].dir, GameData.actors[GameData.activeActor].mapId);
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
                        stream1.writeByte(Config.flags[i]);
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
                    // The current and the finished task ids are written as a short length then the
                    // bytes. A length of 0 stands for null.
                    if (GameData.taskIds == null) {
                        stream1.writeShort(0);
                    } else {
                        stream1.writeShort(GameData.taskIds.length);
                        stream1.write(GameData.taskIds);
                    }
                    if (GameData.finishedTaskIds == null) {
                        stream1.writeShort(0);
                    } else {
                        stream1.writeShort(GameData.finishedTaskIds.length);
                        stream1.write(GameData.finishedTaskIds);
                    }
                    stream1.writeInt(GameData.money);
                    // Each list is written as a short array count followed by all the shorts. No
                    // per-array length is written, so a reader must already know each array's
                    // size.
                    short[][] bagArr = toShortArrays(GameData.consumables);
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
                    short[][] countArr = toShortArrays(GameData.equipment);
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
                    short[][] storedArr = toShortArrays(GameData.gems);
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
                    short[][] equipArr = toShortArrays(GameData.materials);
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
                    stream1.writeByte(GameData.party.length);
                    for (int i = 0; i < GameData.party.length; i++) {
                        stream1.writeByte(GameData.party[i]);
                    }
                    // Exactly three heroes are written, whatever the party size. Each gets level,
                    // hp, mp, exp, the gear grid, a skills byte-count (0 when null), rank and the
                    // slot grid. The recipe, stat and reputation fields follow inside the same
                    // loop.
                    for (int hero = 0; hero < 3; hero++) {
                        stream1.writeByte(GameData.units[hero].level);
                        stream1.writeShort(GameData.units[hero].hp);
                        stream1.writeShort(GameData.units[hero].mp);
                        stream1.writeShort(GameData.units[hero].exp);
                        for (int row = 0; row < GameData.units[hero].equipTable.length; row++) {
                            for (int col = 0; col < GameData.units[hero].equipTable[row].length; col++) {
                                stream1.writeShort(GameData.units[hero].equipTable[row][col]);
                            }
                        }
                        if (GameData.units[hero].skills != null) {
                            stream1.writeByte(GameData.units[hero].skills.length);
                            for (int row = 0; row < GameData.units[hero].skills.length; row++) {
                                for (int col = 0; col < GameData.units[hero].skills[row].length; col++) {
                                    stream1.writeByte(GameData.units[hero].skills[row][col]);
                                }
                            }
                        } else {
                            stream1.writeByte(0);
                        }
                        stream1.writeShort(GameData.units[hero].skillPoints);
                        for (int row = 0; row < GameData.units[hero].talentGrid.length; row++) {
                            for (int col = 0; col < GameData.units[hero].talentGrid[row].length; col++) {
                                stream1.writeByte(GameData.units[hero].talentGrid[row][col]);
                            }
                        }
                        stream1.write(KeySlotRegistry.slotOwner);
                        stream1.write(KeySlotRegistry.slotState);
                        if (KeySlotRegistry.activeMask == null) {
                            stream1.writeByte(0);
                        } else {
                            stream1.writeByte(KeySlotRegistry.activeMask.length);
                            stream1.write(KeySlotRegistry.activeMask);
                        }
                        stream1.writeBoolean(KeySlotRegistry.stateZeroSet);
                        stream1.writeBoolean(KeySlotRegistry.stateTwoSet);
                        stream1.writeBoolean(KeySlotRegistry.stateFiveSet);
                        stream1.writeBoolean(KeySlotRegistry.stateSevenSet);
                        stream1.writeByte(KeySlotRegistry.recoverMp);
                        stream1.writeByte(KeySlotRegistry.recoverMpPercent);
                        stream1.writeBoolean(KeySlotRegistry.stateElevenSet);
                        stream1.writeBoolean(KeySlotRegistry.stateThirteenSet);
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
                    closeRecords();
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

    /*
     * Loads one save slot from an RMS record store into shared static game state, and draws the shop
     * carousel, the skill grid with its upgrade dialog, the party status list and auto-scrolling text.
     * It also holds one pending dialog callback and applies item use and skill upgrades. Static fields
     * such as frameCounter, gridIndex, activeIndex, pendingItemType, scrollOffset and blinkTimer carry
     * selection and animation between paint calls. Handlers elsewhere set them and the draw methods
     * here read them. Several draw methods advance their own timers on each call, so they expect to be
     * called once per frame.
     */


    /**
     * 主游戏Canvas，承载游戏渲染
     */
    byte auxByte;
    /**
     * Reads slot classId into recordHeaders, recordBuf and recordFlags. When forceAll is set it
     * also reads the whole saved game in a fixed field order, which must match whatever wrote the
     * record. It returns true on success, and false for an empty slot or any exception. The record
     * store is closed on every path.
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
                Config.flags = new byte[300];
                for (int i = 0; i < 300; i++)
                    Config.flags[i] = dis.readByte();
                game.mapX = dis.readShort();
                game.mapY = dis.readShort();
                game.mapId = dis.readShort();
                game.paused = dis.readBoolean();
                game.activeActor = dis.readByte();
                saveVersion = dis.readByte();
                Layout.posX = dis.readInt();
                Layout.posY = dis.readInt();
                Layout.posZ = dis.readInt();
                game.difficulty = dis.readByte();
                // Each task list is stored as a short length followed by raw bytes; a length of 0
                // is restored as null rather than an empty array.
                short saveA = dis.readShort();
                if (saveA == 0)
                    GameData.taskIds = null;
                else {
                    GameData.taskIds = new byte[saveA];
                    dis.read(GameData.taskIds);
                }
                short saveB = dis.readShort();
                if (saveB == 0)
                    GameData.finishedTaskIds = null;
                else {
                    GameData.finishedTaskIds = new byte[saveB];
                    dis.read(GameData.finishedTaskIds);
                }
                GameData.money = dis.readInt();
                // Each list is emptied first so a load replaces rather than appends. It is stored
                // as a short count followed by that many fixed-width rows of shorts (2 for bag
                // items, 7 for skills, 4 for entries, 2 for achievements), and each row becomes
                // its own short[] element.
                GameData.consumables.removeAllElements();
                short bagSize = dis.readShort();
                if (bagSize > 0) {
                    short[][] bagBuf = new short[bagSize][2];
                    for (int i = 0; i < bagBuf.length; i++) {
                        for (int k = 0; k < bagBuf[i].length; k++)
                            bagBuf[i][k] = dis.readShort();
                        GameData.consumables.addElement(bagBuf[i]);
                    }
                }
                GameData.equipment.removeAllElements();
                short skillSize = dis.readShort();
                if (skillSize > 0) {
                    short[][] skillBuf = new short[skillSize][7];
                    for (int i = 0; i < skillBuf.length; i++) {
                        for (int k = 0; k < skillBuf[i].length; k++)
                            skillBuf[i][k] = dis.readShort();
                        GameData.equipment.addElement(skillBuf[i]);
                    }
                }
                GameData.gems.removeAllElements();
                short encyclSize = dis.readShort();
                if (encyclSize > 0) {
                    short[][] encyclBuf = new short[encyclSize][4];
                    for (int i = 0; i < encyclBuf.length; i++) {
                        for (int k = 0; k < encyclBuf[i].length; k++)
                            encyclBuf[i][k] = dis.readShort();
                        GameData.gems.addElement(encyclBuf[i]);
                    }
                }
                GameData.materials.removeAllElements();
                short achieveSize = dis.readShort();
                if (achieveSize > 0) {
                    short[][] achieveBuf = new short[achieveSize][2];
                    for (int i = 0; i < achieveBuf.length; i++) {
                        for (int k = 0; k < achieveBuf[i].length; k++)
                            achieveBuf[i][k] = dis.readShort();
                        GameData.materials.addElement(achieveBuf[i]);
                    }
                }
                // Party size is one byte, followed by that many unit ids.
                GameData.party = new byte[dis.readByte()];
                for (int i = 0; i < GameData.party.length; i++)
                    GameData.party[i] = dis.readByte();
                // Exactly three unit records follow. Each record also carries the recipe, Stats
                // and play-time fields, which are static or shared, so every pass overwrites them
                // and the third unit's copy is what remains.
                for (int i = 0; i < 3; i++) {
                    GameData.units[i].level = dis.readByte();
                    // The stat value is not stored; it is rebuilt from the unit's class and the
                    // level just read.
                    GameData.units[i].stat = Settings.computeStat((int) GameData.units[i].typeId, (int) GameData.units[i].level);
                    GameData.units[i].hp = dis.readShort();
                    GameData.units[i].mp = dis.readShort();
                    GameData.units[i].exp = dis.readShort();
                    for (int a = 0; a < GameData.units[i].equipTable.length; a++)
                        for (int k = 0; k < GameData.units[i].equipTable[a].length; k++)
                            GameData.units[i].equipTable[a][k] = dis.readShort();
                    GameData.units[i].skills = null;
                    // A buff count of 0 leaves buffs null; otherwise count rows of 4 bytes follow.
                    byte buffLen = dis.readByte();
                    if (buffLen != 0) {
                        GameData.units[i].skills = new byte[buffLen][4];
                        for (int a = 0; a < GameData.units[i].skills.length; a++)
                            for (int k = 0; k < GameData.units[i].skills[a].length; k++)
                                GameData.units[i].skills[a][k] = dis.readByte();
                    }
                    GameData.units[i].skillPoints = dis.readShort();
                    for (int a = 0; a < GameData.units[i].talentGrid.length; a++)
                        for (int k = 0; k < GameData.units[i].talentGrid[a].length; k++)
                            GameData.units[i].talentGrid[a][k] = dis.readByte();
                    GameData.units[i].recomputeStats();
                    KeySlotRegistry.activeMask = null;
                    dis.read(KeySlotRegistry.slotOwner);
                    dis.read(KeySlotRegistry.slotState);
                    // The recipe count is a signed byte; zero or less leaves recipeIds null and no
                    // id bytes are read.
                    short recipeLen = dis.readByte();
                    if (recipeLen > 0) {
                        KeySlotRegistry.activeMask = new byte[recipeLen];
                        dis.read(KeySlotRegistry.activeMask);
                    }
                    KeySlotRegistry.stateZeroSet = dis.readBoolean();
                    KeySlotRegistry.stateTwoSet = dis.readBoolean();
                    KeySlotRegistry.stateFiveSet = dis.readBoolean();
                    KeySlotRegistry.stateSevenSet = dis.readBoolean();
                    KeySlotRegistry.recoverMp = dis.readByte();
                    KeySlotRegistry.recoverMpPercent = dis.readByte();
                    KeySlotRegistry.stateElevenSet = dis.readBoolean();
                    KeySlotRegistry.stateThirteenSet = dis.readBoolean();
                    Stats.attack = dis.readInt();
                    Stats.defense = dis.readInt();
                    Stats.speed = dis.readInt();
                    Stats.luck = dis.readInt();
                    game.reputation = dis.readInt();
                    game.karma = dis.readInt();
                }
            }
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            closeRecords();
            return false;
        }
    }
    /**
     * The on flag picks both the frame style (160 versus 168) and the text colour (black versus
     * white) so a selected button reads as inverted. The text is anchored at the button centre
     * plus one pixel to the right.
     */
    public void drawLabeledButton(int x, int y, int w, int h, int idx, boolean on, String text) {
        drawFrame(on ? (short) 160 : (short) 168, Resources.frame, x, y, w, h, 0x909090, idx);
        Painter.drawText((byte) 4, text, x + w / 2 + 1, y + h / 2, 33, on ? 0 : 0xFFFFFF, idx);
    }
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
            Painter.drawText((byte) 4, leftText, Layout.offsetX + 2, Layout.offsetY + 360 - 2, 36, 0xFFF8A9, 500);
        if (rightText != null)
            Painter.drawText((byte) 4, rightText, Layout.offsetX + 360 - 2, Layout.offsetY + 360 - 2, 40, 0xFFF8A9, 500);
    }

    int auxInt;
    final byte shopKind;
    /**
     * optionNames, shopIconIds and descriptions are parallel arrays indexed by frameCounter on the
     * shop page, so they must keep the same length.
     */
    short shopIconIds[] = {229, 230, 231, 232};
    /**
     * Pause countdown for drawWrappedText: while it is positive the text holds still, and at the
     * bottom its expiry snaps the text back to the top.
     */
    static byte blinkTimer = 15;
    /**
     * scrollOffset is the pixel shift of scrolling text and scrollStep counts scroll frames; both
     * are static, so only one scrolling text can animate at a time.
     */
    static int scrollOffset;
    /**
     * The one pending dialog callback and its text, kept together by showDialog and dismissDialog.
     */
    static Script dialogTarget;
    static String dialogText2;

    /**
     * Shop carousel: icon, name, wrapped description, one dot per option with the current one
     * taken from the other sprite row, and a red bar that grows 2 px per paint. After 51 paints it
     * wraps frameCounter to the next option, so frameCounter must stay below optionNames.length
     * when this page is shown.
     */
    public void paintShopPage(Graphics g, int x, int y) {
        fillBackground(g, 0);
        Painter.drawImage(shopIconIds[frameCounter], x + 92, y + 30, 20, (byte) 0, 1);
        Painter.drawText((byte) 4, optionNames[frameCounter], x + 180, y + 90, 0x10 | 1, 0xFFFFFF, 1);
        String desc[] = splitText(equipNames[frameCounter], 10);
        for (int i = 0; i < desc.length; i++)
            Painter.drawText((byte) 4, desc[i], x + 180, y + 120 + i * 25, 0x10 | 1, 0xFFFFFF, 1);
        Painter.drawText((byte) 4, "免费下载(不含通信费)", x + 180, y + 170, 0x10 | 1, 0xFFFFFF, 1);
        int dotSize = 29, dotGap = 10;
        // Multiplication binds first, so with 4 options this is 29*4 + 10*4 - 1 = 155, giving
        // dotStartX = (360 - 155) / 2 = 102.
        int totalW = dotSize * optionNames.length + dotGap * optionNames.length - 1;
        int dotStartX = (360 - totalW) / 2;
        for (int i = 0; i < optionNames.length; i++)
            Painter.drawRegion(235, x + dotStartX + i * (dotGap + dotSize), y + 210,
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
            drawTextLinesAlt(str, x, y - scrollOffset, x, y, maxW, maxH, color, layer, charsPerLine, 20);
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
     * Draws the unit's portrait, skill points and a 3-column, 5-row grid of its first 15 talent rows.
     * In each slot, [0] indexes GameData.skillDefs and [1] is the current level. The selected cell
     * gets an orange outline and a blinking red one, and its name and description appear below in
     * one-line scrolling text.
     */
    void drawSkillDetail(Settings unit, int x, int y, int layer) {
        clearView();
        int px = x + 92, py = y + 78;
        drawPanel2(px, py, layer);
        drawHeader(py + 2, 6, layer, 80);
        drawScrollBar((short) 166, Resources.label, px + 10, py + 29, 62, layer);
        // Each class occupies a 13-pixel row in image 350, so classId * 13 selects the portrait
        // strip.
        Painter.drawRegion(350, px + 10 + 31 - 19, py + 29 + 6, 0, unit.typeId * 13, 37, 13, 20, (byte) 0, layer);

        drawScrollBarAlt((short) 164, Resources.tab, px + 74, py + 30, 92, layer);
        Painter.drawImage(243, px + 95, py + 33, 20, (byte) 0, layer);
        Painter.drawNumber(unit.skillPoints, 239, 0, px + 136, py + 45, 7, 10, 1, 1, layer);
        int gx = px + 10, gy = py + 54;
        for (int col = 0; col < 3; col++) {
            drawFrame((short) 159, Resources.frame, gx + 53 * col, gy, 49, 85, 0x373535, layer);
            for (int st = 0; st < 5; st++) {
                Painter.drawRoundRect((byte) 0, gx + 53 * col + 4, gy + 5 + 15 * st, 41, 14, 2, 2, true, 20, 0, layer);
                // 技能图标
                Painter.drawRegion(334, gx + 53 * col + 6, gy + 5 + 15 * st + 2, 12 * GameData.talentDefs[unit.talentGrid[st + col * 5][0]].iconId, 0, 12, 12, 20, (byte) 0, layer);
                // 技能等级数字
                Painter.drawFraction((int) unit.talentGrid[st + col * 5][1], (int) GameData.talentDefs[unit.talentGrid[st + col * 5][0]].maxLevel, 237, gx + 53 * col + 30, gy + 16 + 15 * st, 0, layer);
            }
        }
        // Cell k is drawn at column k / 5 and row k % 5, matching the loop's st + col * 5
        // ordering.
        Painter.drawRoundRect((byte) 0, gx + 53 * (gridIndex / 5) + 4, gy + 5 + 15 * (gridIndex % 5), 40, 13, 4, 4, false, 20, 0xFF6C00, layer);
        // True for two ticks out of every four, which makes the outer outline blink.
        if (GameMIDlet.frameCount % 4 / 2 == 0)
            Painter.drawRoundRect((byte) 0, gx + 53 * (gridIndex / 5) + 4 - 1, gy + 5 + 15 * (gridIndex % 5) - 1, 42, 15, 6, 6, false, 20, 0x930C03, layer);
        int infoY = py + 141, infoH = 48;
        drawFrame((short) 168, Resources.frame, gx, infoY, 156, infoH, 0x282726, layer);
        Painter.drawOutlinedString((byte) 4, new StringBuffer().append(GameData.talentDefs[unit.talentGrid[gridIndex][0]].name).append("：").toString(), gx + 5, infoY + 3, 20, 0, 0xBCFF00, layer);
        drawWrappedText(new StringBuffer().append(GameData.talentDefs[unit.talentGrid[gridIndex][0]].description).append("。").toString(), gx + 5, infoY + 3 + 21, 120, 21, 0xEDDE90, layer);
        Painter.drawImage(60, px + 88 - 40, py + 202, 36, (byte) 0, layer);
        drawArrows(x, y, 0, 1, true);
        Painter.drawText((byte) 4, "C：帮助", x + 2, y + 360 - 2, 36, 0xFF0000, layer);
    }
    /**
     * Shows the cost as the selected row plus one, the same amount applySkillUpgrade deducts. For
     * example, gridIndex 7 is row 2 and costs 3 points.
     */
    void drawUpgradeDialog(Settings unit, int x, int y, int layer) {
        drawSkillDetail(unit, x, y, layer);
        int dx = x + 98, dy = y + 145;
        drawFrame((short) 160, Resources.frame, dx, dy, 164, 70, 0x909090, layer);
        Painter.drawText((byte) 4, "升级所需潜力:", dx + 4, dy + 4, 20, 0, layer);
        Painter.drawText((byte) 4, new StringBuffer().append("").append(gridIndex % 5 + 1).toString(), dx + charWidth * 7 + 4, dy + 4, 20, 0xFF0000, layer);
        Painter.drawText((byte) 4, "是否升级？", dx + 4, dy + 4 + 21, 20, 0xFF0000, layer);
        Painter.drawText((byte) 4, "是", dx + 4, dy + 4 + 42, 20, 0, layer);
        Painter.drawText((byte) 4, "否", dx + 164 - 4, dy + 4 + 42, 24, 0, layer);
    }

    /**
     * Raises the selected slot's level by one and deducts row + 1 skill points. It does not check
     * the balance, so the caller must confirm enough points first. The skill's effectType then
     * chooses a stat buff, learning a passive skill, or a call to recomputeStats.
     */
    void applySkillUpgrade(Settings unit) {
        unit.talentGrid[gridIndex][1]++;
        unit.skillPoints -= gridIndex % 5 + 1;
        SkillDef def = GameData.talentDefs[unit.talentGrid[gridIndex][0]];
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
                int buffIdx = unit.indexOfSkill(effectId);
                unit.skills[buffIdx][2] = def.effectType;
                // The level was already raised, so the buff uses the new level: effectValue 3 at
                // level 4 stores 12. The cast to byte wraps products above 127.
                unit.skills[buffIdx][3] = (byte) (def.effectValue * unit.talentGrid[gridIndex][1]);
                break;
            case 15:
                byte id = def.skillId;
                unit.learnSkill(id);
                startText(new StringBuffer().append("获得技能#G").append(GameData.skillDefs[id].name).toString());
                break;
            default:
                unit.recomputeStats();
                break;
        }
    }
    /**
     * Any dialog already pending is closed first, so its onClose runs with its own text before the
     * new one is stored.
     */
    public static void showDialog(Script caller, String text) {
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
        dialogTarget.run(dialogText2);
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
        if (GameData.consumableTable[itemId].usageMode == 2)
            startText("无法使用");
        else
            switch (itemId) {
                case 21:
                    GameData.consume(GameData.consumables, itemId, 1);
                    // The save screen goes back to the bag, whose list may now be shorter.
                    instance.setItems(GameData.consumables, GameData.consumableTable);
                    saveSlot = 0;
                    switchState((byte) 12);
                    startText(new StringBuffer().append("使用了#B").append(GameData.consumableTable[itemId].name).toString());
                    break;
                case 22:
                    GameData.consume(GameData.consumables, itemId, 1);
                    Layout.isNew = false;
                    startText(new StringBuffer().append("使用了#B").append(GameData.consumableTable[itemId].name).toString());
                    switchState((byte) 7);
                    break;
                default:
                    pendingItemId = itemId;
                    pendingItemType = GameData.consumableTable[itemId].targetType;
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
        drawFrame((short) 168, Resources.frame, bx, by - 3, 166, 47, 0x282726, layer);
        for (int i = 0; i < GameData.party.length; i++) {
            byte w = 52, h = 41;
            drawFrame((short) 161, Resources.frame, bx + 3 + 54 * i, by, w, h, 0x74281E, layer);
            Painter.drawRegion(350, bx + 29 - 18 + 55 * i, by + 3, 0, 13 * GameData.party[i], 37, 13, 20, (byte) 0, layer);
            Settings unit = GameData.units[GameData.party[i]];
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
                if (GameMIDlet.frameCount % 4 / 2 == 0)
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
     * Collects the indexes of GameData.gems rows whose gem kind's category passes matchesFilter. It
     * returns null, not an empty array, when none match, so callers must check for null. Indexes
     * are stored as shorts, so they must stay within the short range.
     */
    short[] filterIndices(int filterType) {
        Vector result = new Vector();
        for (int i = 0; i < GameData.gems.size(); i++)
            if (matchesFilter(filterType, GameData.gemDefs[((short[]) GameData.gems.elementAt(i))[0]].category))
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


    protected static final byte KEY_ALT = 59;
    static byte stateCode;
    static int selectedRecipe;
    int sweepStep = 0;
    int ringPeriod = 60;
    int lineHeight2 = 2;
    int angleStep = 10;
    int radius = 40;
    final byte introFlag;
    boolean textActive;
    short[][] currentScript;
    short textAlign;
    int flashPhase;
    static int screenState;
    /** Battle tutorial progress, read and advanced by BattleManager. */
    static int tutorialStep;

    void drawProgressPanel(int x, int y, int d) {
        int rx = x + 180 - 66, ry = y + 360 - 168 - 101;
        Painter.drawImage(244, rx, ry, 20, (byte) 0, d);
        Painter.drawImage(244, rx + 66, ry, 20, (byte) 1, d);
        Painter.drawImage(216, rx + 58, ry + 83, 20, (byte) 0, d);
        if (selectedItemIndex >= 0) {
            short[] equip = (short[]) GameData.equipment.elementAt(selectedItemIndex);
            Painter.drawRegion(0xcf, rx + 45, ry + 108, 16 * GameData.equipmentTable[equip[0]].category, 0, 16, 16, 20, (byte) 0, d);
        }
        if (lastPress >= 0) {
            Painter.drawRegion(0xcf, rx + 71, ry + 108, 16 * (((short[])GameData.gems.elementAt(lastPress))[3] + 6), 0, 16, 16, 20, (byte) 0, d);
        }
        Painter.drawRegion(27, rx + 45, ry + 133, 0, 19 * (animating ? 2 : 0), 41, 19, 20, (byte) 0, d);
        int hh = 50 * attackCounter / 100;
        Painter.drawRegion(345, rx + 65, ry + 80 - hh, 0, 50-hh, 2, hh, 20, (byte) 0, d);
		Painter.drawImage(327, rx + 54, ry + 80 - 30 - 4, 20, (byte) 0, d);
		Painter.drawImage(327, rx + 69, ry + 80 - 30 - 4, 20, (byte) 0, d);
        final short[][] CURSOR_POINTS = {{49, 122}, {75, 122}, {80, 138}};
        drawCursor(rx + CURSOR_POINTS[menuTab][0], ry + CURSOR_POINTS[menuTab][1], d);
        if (animating) {
            attackCounter += attackInterval;
            if (attackCounter == 100) {
                keyPressed(-5);
            }
        }
        drawArrows(x, y, 0, 1, false);
        Painter.drawText((byte) 4, "", x + 2, y + 360 - 2, 36, 0xff0000, d);
    }

    void drawEquipDetail(int x, int y, int d) {
        int ew = 92, eh = 78;
        int ex = x + ew;
        int ey = y + eh;
        drawPanel2(ex, ey, d);
        drawHeader(ey + 2, 3, d, 80);
        short[] ebtn = (short[]) GameData.gems.elementAt(lastPress);
        short[] equip = (short[]) GameData.equipment.elementAt(selectedItemIndex);
        byte category = GameData.gemDefs[ebtn[0]].category;
        short dur = equip[findEquipSlot(equip, category)];
        Painter.drawText((byte) 4, GameData.gemDefs[ebtn[0]].name + (":") + dur, ex + 15, ey + 30, 20, 0xd7d5d4, d);
        int maxDur = maxDurability(category);
		int durChange = dur + ItemFormula.effectValue(GameData.gemDefs[ebtn[0]], ebtn[3], ebtn[2]);
		durChange = Math.min(maxDur, durChange);	
        Painter.drawText((byte) 4, "  ->  " + (durChange), ex + 15 + 5 * charWidth, ey + 30, 20, 0xf6e09d, d);
        Painter.drawText((byte) 4, equip[6] + "", ex + 15, ey + 55, 20, 0xd7d5d4, d);
        Painter.drawText((byte) 4, "  ->  " +(equip[6] - ItemFormula.wearCost(ebtn[3], ebtn[2])), ex + 15 + 5 * charWidth, ey + 55, 20, 0xff0000, d);
        if(equip[6] < ItemFormula.wearCost(ebtn[3], ebtn[2])) {
            Painter.drawText((byte) 4, "", ex + 15, ey + 80, 20, 0xff0000, d);
        } else if(equip[6] < ItemFormula.wearCost(ebtn[3], ebtn[2])*140/100) {
            Painter.drawText((byte) 4, "(装备可能损坏)", ex + 15, ey + 80, 20, 0xff0000, d);
        }
        Painter.drawText((byte) 4, "", ex + 15, ey + 80 + 25, 20, 0xd7d5d4, d);
        Painter.drawText((byte) 4, "" + (GameData.money), ex + 5 * charWidth + 14, ey + 80 + 25, 20, 0xd7d5d4, d);
        Painter.drawText((byte) 4, "", ex + 15, ey + 80 + 50, 20, 0xd7d5d4, d);
        Painter.drawText((byte) 4, "" + (costAmount), ex + 5 * charWidth + 14, ey + 80 + 50, 20, 0xff0000, d);
        Painter.drawText((byte) 4, "", ex + 15, ey + 80 + 75, 20, 0xd7d5d4, d);
        drawArrows(x, y, 0, 1, true);
    }

    int findEquipSlot(short[] equip, int category) {
        switch (GameData.equipmentTable[equip[0]].category) {
            case 0:
            case (byte) 1:
                switch (category) {
                    case 0:
                        return 1;
                    case 4:
                        return 2;
                    case 6:
                        return 3;
                    case 7:
                        return 5;
                    case 8:
                        return 4;
                    default:
                        return -1;
                }
            case 2:
            case 3:
                switch (category) {
                    case 1:
                        return 1;
                    case 2:
                        return 3;
                    case 3:
                        return 4;
                    case 5:
                        return 2;
                    case 9:
                        return 5;
                    default:
                        return -1;
                }
            case 4:
                switch (category) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 4:
                        return 3;
                    case 5:
                        return 4;
                    case 10:
                        return 5;
                    default:
                        return -1;
                }
        }
        return -1;
    }

    public int maxDurability(int category) {
        if (category > 3) {
            return 100;
        } else {
            return 99999;
        }
    }

    public void equipItem(short[] equip, short[] ebtn,int worsened) {
        int slot = findEquipSlot(equip, GameData.gemDefs[ebtn[0]].category);
        if (slot == -1) {
            return;
        }
		int worsen = equip[6] - ItemFormula.wearCost(ebtn[3], ebtn[2]) - worsened;
		if(worsen < 0){
			GameData.removeEquipment(equip);
            selectedItemIndex = -1;
			startText("#B装备已损坏！");
        }else {
            equip[slot] += ItemFormula.effectValue(GameData.gemDefs[ebtn[0]], ebtn[3], ebtn[2]);
            equip[slot] = (short) Math.min(equip[slot], maxDurability(GameData.gemDefs[ebtn[0]].category));
			equip[6] = (short)worsen;
            GameData.gems.removeElement(equip);
			startText(worsened==0?"":(""+worsened+""));
        }
        GameData.removeGems(GameData.gems.indexOf(ebtn), 1);
        lastPress = -1;
		GameData.money -= costAmount;//扣款
    }

    public static void beginTrade(byte[] hotkey) {
        if (GameData.skillDefs[hotkey[0]].usageMode == 2) {
            startText("");
        } else {
            pendingItemId = hotkey[0];
            pendingItemType = GameData.skillDefs[hotkey[0]].targetType;
            discountPercent = 0;
            if (hotkey[2] == 14) {
                discountPercent = hotkey[3];
            }
            switchState((byte) 50);
            activeIndex = 0;
        }
    }

    public void exitIfDone() {
        startText("");
        if (!ScreenManager.open(0)) {
            exitRequested = true;
        }
    }

	public void drawItemShop(int x,int y,int d) {
		clearView();
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		drawHeader(ey+2,0,d,80);
		Painter.drawImage(61, x+180-77, ey+30, 20, (byte)(0), d);
		Painter.drawImage(61, x+180, ey+30, 20, (byte)(1), d);
		Painter.drawImage(61, x+180-77, ey+30+44, 20, (byte)(2), d);
		Painter.drawImage(61, x+180, ey+30+44, 20, (byte)(3), d);
		final short[][] BOX_OFFSETS = {{88, 52}, {40, 80}, {136, 80}, {88, 108}};
		Painter.drawRegion(250, ex+BOX_OFFSETS[selectedGridIndex][0]-15, ey+BOX_OFFSETS[selectedGridIndex][1]+16-4, 
		(30) * Math.min(3,animTick),0,(30),(24), 36, (byte) 0, d);// 光标
		final byte[] bl = {0,0,0,1,1,1,2,2,2,1,1,1};//选中项上下浮动偏移
		for(int i = 0;i<BOX_OFFSETS.length;i++) {
			if(KeySlotRegistry.slotOwner[i]>=0) {
				Painter.drawImage(KeySlotRegistry.caseCodes[KeySlotRegistry.slotOwner[i]],ex+BOX_OFFSETS[i][0]-(KeySlotRegistry.slotOwner[i]<7?16:20),
				ey+BOX_OFFSETS[i][1]+6+(i==selectedGridIndex?-bl[animTick%bl.length]:0),36,(byte)(0),d);			
			}
		}
		animTick++;
		final int fx = ex+10, fy = ey+120, fw = 156, fh = 70;//介绍框
		drawFrame((short)168,Resources.frame,fx,fy,fw, fh, 0x282726, d);
		if(KeySlotRegistry.slotOwner[selectedGridIndex]>=0){
			Painter.drawOutlinedString((byte) 4, ""+KeySlotRegistry.names[KeySlotRegistry.slotOwner[selectedGridIndex]]+"", fx + 5, fy + 3, 20, 0x0, 0xbcff00, d);
			drawWrappedText(""+KeySlotRegistry.descriptions[KeySlotRegistry.slotOwner[selectedGridIndex]]+"", fx + 5, fy + 3 + 21, fw-36, fh - 28 , 0xedde90, d);
		}
		drawArrows(x,y,0,1,true);
		Painter.drawText((byte) 4, "", x + 2, y + 360 - 2, 36, 0xff0000, d);
	}
	
	void drawSkillList(int x,int y,int d) {
		clearView();
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		int tx = ex+99, ty = ey+20;
		Painter.drawImage(187, tx, ty, 20, (byte)(0), d);
		int ti = GameMIDlet.frameCount%16/4;
		Painter.drawImage(188, tx+12 + (new byte[]{0, 1, 2, 1})[ti], ty + 3, 20, (byte)(0), d+1);
		if(confirmIndex > 0) {
			byte[][] RSP = {{20, 6}, {18, 5}, {16, 4}, {18, 5}};
			game.drawShadow(tx+34-10,ty+61,RSP[(ti)][0],RSP[(ti)][1],0x1c160c,d);
			Painter.drawImage(KeySlotRegistry.caseCodes[confirmIndex-1], tx+34-20, ty+61, 36, (byte)(0), d);
			Painter.drawRegion(357, ex+132, ey+104,33*(KeySlotRegistry.energyCost[confirmIndex-1] > 0?1:0), 0, 33, 13, 20, (byte)(0), d);
		}
		final int bx = ex+10, by = ey+20, bw = 87, bh = 98;
		drawFrame((short)163,Resources.frame,bx,by,bw, bh, 0, d);
        Painter.drawRoundRect((byte)(0), bx+4, by+4+22*(confirmIndex-scrollOffset3), 70, 22, 2, 2, true, 20, 0xb93929, d);
        final int numDis = 4;//可见行数
		for(int i=scrollOffset3;i<Math.min(scrollOffset3+numDis,KeySlotRegistry.slotState.length+1);i++){
            int colorS = i == 0 ? 0xff0000 : KeySlotRegistry.slotState[i - 1] < 2 ? 0xff0000 : (i == confirmIndex ? 0x0 : 0xa6a6a6);
            Painter.drawText((byte)(4), ( i == 0 ? "" : KeySlotRegistry.names[i-1]), bx + 5, by + 5 + 11 - lineHeight / 2 + 22 * (i-scrollOffset3), 20, colorS, d);
		}
		drawProgressBar(bx+75,by+7,84,numDis,KeySlotRegistry.slotState.length+1,confirmIndex,d);
		final int fx = ex+10, fy = ey+120, fw = 156, fh = 70;//介绍框
		drawFrame((short)168,Resources.frame,fx,fy,fw, fh, 0x282726, d);
		String[] sl = new String[]{"","","",""};
		int[] scv = {0xff0000, 0xff0000, 0x00ff00, 0x00ff00};
		if(confirmIndex>0) {
			byte i = (KeySlotRegistry.slotState[confirmIndex-1]);
			Painter.drawOutlinedString((byte) 4, sl[i], fx + 5, fy + 3, 20, 0x0, scv[i], d);
			drawWrappedText(""+KeySlotRegistry.descriptions[confirmIndex-1]+"", fx + 5, fy + 3 + 21, fw-36, fh - 28 , 0xedde90, d);
		}
		drawArrows(x,y,0,1,true);
	}
	void drawArtifactShop(int x,int y,int d) {
		clearView();
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		int tx = ex+99, ty = ey+20;
		Painter.drawImage(187, tx, ty, 20, (byte)(0), d);
		int ti = GameMIDlet.frameCount%16/4;
		Painter.drawImage(188, tx+12 + (new byte[]{0, 1, 2, 1})[ti], ty + 3, 20, (byte)(0), d+1);
		byte[][] RSP = {{20, 6}, {18, 5}, {16, 4}, {18, 5}};
		game.drawShadow(tx+34-10,ty+61,RSP[ti][0],RSP[ti][1],0x1c160c,d);
		Painter.drawImage(KeySlotRegistry.caseCodes[craftIds[frameCounter]], tx+34-20, ty+61, 36, (byte)(0), d);
		Painter.drawRegion(357, ex+132, ey+104,33 * (KeySlotRegistry.energyCost[craftIds[frameCounter]] > 0 ?1:0), 0, 33, 13, 20, (byte)(0), d);
		final int bx = ex+10, by = ey+20, bw = 87, bh = 98;
		drawFrame((short)163,Resources.frame,bx,by,bw, bh, 0, d);
        final int colorS = 0xb93929;
        Painter.drawRoundRect((byte)(0), bx+4, by+4+22*(frameCounter-scrollOffset3), 70, 22, 2, 2, true, 20, colorS, d);
        final int numDis = 4;//可见行数
		for(int i=scrollOffset3;i<Math.min(scrollOffset3+numDis,craftIds.length);i++){
            int cl = i == frameCounter ? 0x0 : 0xa6a6a6;
            Painter.drawText((byte)(4), KeySlotRegistry.names[craftIds[i]], bx + 5, by + 5 + 11 - lineHeight / 2 + 22 * (i-scrollOffset3), 20, cl, d);
		}
		drawProgressBar(bx+75,by+7,84,numDis,craftIds.length,frameCounter,d);
		final int fx = ex+10, fy = ey+120, fw = 156, fh = 70;//介绍框
		drawFrame((short)168,Resources.frame,fx,fy,fw, fh, 0x282726, d);
		String[] sl = new String[]{"",""};
		int[] scv = new int[]{0xff0000,0x00ff00};
		int i = (KeySlotRegistry.slotState[craftIds[frameCounter]] < 2 ?0:1);
		Painter.drawOutlinedString((byte) 4, sl[i], fx + 5, fy + 3, 20, 0x0, scv[i], d);
		drawWrappedText(""+KeySlotRegistry.descriptions[craftIds[frameCounter]]+"", fx + 5, fy + 3 + 21, fw-36, fh - 28 , 0xedde90, d);
		drawArrows(x,y,0,1,true);
	}
	static void selectRecipe(int index) {
        selectedRecipe = index;
        switchState((byte) 62);
    }

    void confirmPurchase() {
		if(GameData.money < 20000) {
			exitIfDone();
			return;
		}
        KeySlotRegistry.markAvailable(selectedRecipe);
		startText(""+KeySlotRegistry.names[selectedRecipe]);
		GameData.money -= 20000;
		switchState((byte) 63);
    }

	void drawPurchaseConfirm(int x,int y,int d) {
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		drawTextLines(KeySlotRegistry.names[selectedRecipe]+","+KeySlotRegistry.descriptions[selectedRecipe]+""+20000+"，是否购买？",ex+15,ey+40,0xd7d5d4,d,8,20);
		drawArrows(x,y,0,1,true);
	}
	
	public void drawWavySprite(short iid,int x,int y) {
		int w = Painter.getImage(iid).getWidth(), h = Painter.getImage(iid).getHeight();
		for(int i=0;i<h/lineHeight2;i++) {
			Painter.drawRegion(iid,x+(Painter.sin(i*ringPeriod+sweepStep*angleStep)*radius >>16),y+i*lineHeight2, 0,i*lineHeight2,w,lineHeight2,20,(byte)0,10);
		}
		if((sweepStep++)>= 360/angleStep) {
			sweepStep = 0;
		}
	}

	void enterState(int index) {
		switch(index) {
			case 0:
			screenState = 1;
			break;
			case 1:
			switchState((byte) 47);
			GameData.memberIndex = 0;
			gridIndex = 0;
			loadScript(0);
			refreshFlag = 10;
			break;
			case 2:
			switchState((byte) 55);
			selectedGridIndex = 0;
			loadScript(1);
			refreshFlag = 10;
			break;
			case 3:
			screenState = 3;
			KeySlotRegistry.acquireSlot(1, 0);
			break;
			case 4:
			resetSelection();
			GameData.reset();
			loadScript(5);
			refreshFlag = 10;
			break;
		}
	}

	void loadScript(int index) {
        busy = true;
        lastTick = 0;
        refreshFlag = 0;
        textActive = false;
        hintX1 = -1;
        hintY1 = -1;
        hintX2 = -1;
        hintY2 = -1;
        flashPhase = 0;
        hintX3 = -1;
        hintY3 = -1;
        switch (index) {
            case 0:
                currentScript = talentTutorial;
                break;
            case 1:
                currentScript = artifactTutorial;
                break;
            case 2:
                currentScript = battleTutorial;
                break;
            case 3:
                currentScript = cooldownTutorial;
                break;
            case 4:
                currentScript = spiritTutorial;
                break;
            case 5:
                currentScript = enchantTutorial;
                break;
        }
    }

    void drawScriptEffects(int bgX, int bgY, int border) {
        advanceScript();
        if (!busy) {
            return;
        }
        if (hintX3 != -1 && hintY3 != -1) {
            int h = 50 * flashPhase / 100;
			Painter.drawRegion(345, bgX + hintX3, bgY + hintY3 - h, 0, 50 - h, 2, h, 20, (byte) 0, border);
            flashPhase += 10;
            if (flashPhase >= 100) {
                flashPhase = 0;
            }
        } if (hintX1 != -1 && hintY1 != -1) {
			Painter.drawRegion(342, bgX + hintX1, bgY + hintY1, 0,(23) * (GameMIDlet.frameCount % 4 / 2), 51, 23, 20, (byte) 0, border);
        } if (hintX2 != -1 && hintY2 != -1) {
            Painter.drawRect((byte) 1, bgX + hintX2, bgY + hintY2, 49, 85, false, 20, (GameMIDlet.frameCount % 4 / 2 == 0 ? 0x415702 : 0xbcff00), border);
        } if (textActive) {
            drawDialog(Layout.offsetX, Layout.offsetY, border);
        }
    }

    void advanceScript() {
        if (!busy) {
            return;
        }
        if (refreshFlag != 0) {
            if (refreshFlag > 0) {
                refreshFlag--;
                if (refreshFlag == 0) {
                    lastTick++;
                }
            }
            return;
        }
        if (lastTick >= currentScript.length) {
            busy = false;
            return;
        }
        switch (currentScript[lastTick][0]) {
            case 0:
                hintX1 = currentScript[lastTick][1];
                hintY1 = currentScript[lastTick][2];
                refreshFlag = hintX1 == -1 && hintY1 == -1 ? 1 : 10;
                break;
            case 1:
                textActive = true;
                refreshFlag = -1;
                textEnd = 0;
                scrollOffset2 = 0;
                parseCharTable(tutorialTexts[currentScript[lastTick][1]], charGrid);
                textAlign = currentScript[lastTick][2];
                break;
            case 2:
                refreshFlag = 5;
                handleKey((new int[]{-1, -2, -3, -4, -5})[currentScript[lastTick][1]]);
                break;
            case 3:
                hintX2 = currentScript[lastTick][1];
                hintY2 = currentScript[lastTick][2];
                refreshFlag = hintX2 == -1 && hintY2 == -1 ? 1 : 10;
                break;
            case 4:
                hintX3 = currentScript[lastTick][1];
                hintY3 = currentScript[lastTick][2];
                refreshFlag = hintX3 == -1 && hintY3 == -1 ? 1 : 10;
                break;
            case 5:
                refreshFlag = -1;
                break;
        }
    }

    void handleActionKey(int keyCode) {
        switch (keyCode) {
            case 53:
            case -5:
                if (textActive) {
                    advanceRequested = true;
                }
                break;
        }
    }

    public void drawDialog(final int x, final int y, final int d) {
        final int txtLen = charGrid[0].length;
        if (advanceRequested) {
            advanceRequested = false;
            if (textEnd >= txtLen) {
                refreshFlag = 0;
                textActive = false;
                lastTick++;
                return;
            }
            //每页两行, 每行14字
            if (textEnd < scrollOffset2 + 28) {
                textEnd = Math.min(scrollOffset2 + 28, txtLen);
            } else {
                scrollOffset2 = textEnd;
            }
        }
        int dx = x;
        int dy = y + (textAlign == 0 ? 73 : 360);
        drawTitleBar(dx, dy, d);
        dx += 6;
        dy += -34 + lineHeight / 2;
        Painter.drawOutlinedString((byte) 4, "", dx, dy - 20 - 2, 36, 0, 0xbcff00, d + 1);
        int i = scrollOffset2, y_temp = 0, finalBlameY;
        do {
            finalBlameY = Math.min(i + 14, textEnd);
            for (int j = i; j < finalBlameY; j++) {
                if (charGrid[1][j]!= 'A') {
                    Painter.drawOutlinedString((byte) 4, (""+charGrid[0][j]+""), dx + (j - i) * lineHeight, dy + 20 * y_temp, 36, 0, colorOf(charGrid[1][j]), d);
                } else {
                    Painter.drawText((byte) 4, (""+charGrid[0][j]+""), dx + (j - i) * lineHeight, dy + 20 * y_temp, 36, colorOf('A'), d);
                }
            }
            i = finalBlameY;
            y_temp++;
        } while (finalBlameY < textEnd);
        if (textEnd < Math.min(scrollOffset2 + 28, txtLen)) {
            textEnd++;
        }
    }
}
