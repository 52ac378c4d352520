/*
 * Holds shared data for one Canvas subclass with no methods: a fixed screen size, fonts, RGB
 * colour values, raw key codes, byte action and command codes derived from them, and many static
 * and per-instance fields for menus, shops, text paging, saving, maps, paths and actor states.
 * Static fields exist once for the class, so every reader sees the same value, while instance
 * fields belong to one canvas object. Static initializers run top to bottom during class
 * initialization, which matters wherever a constant or an array size is built from an earlier
 * field.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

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
    public static int lineHeight = 22;
    public static int charWidth = 20;

    // --- Color Constants ---
    static final int saveKey = 0x373535;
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

    public static final int NO_KEY = -1;
    public static final int KEY_UP = -2;
    public static final int KEY_DOWN = -3;
    public static final int KEY_LEFT = -4;
    public static final int KEY_RIGHT = -6;
    public static final int KEY_FIRE = -7;
    public static final int KEY_SOFT = -5;
    public static final int KEY_SOFT_RIGHT = -11;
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
    protected static final byte ACTION_MINUS_5 = (byte) (KEY_SOFT & 0xFF);
    /**
     * Masking with 0xFF and casting back to byte returns the original negative value. For example,
     * KEY_SOFT is -5, -5 & 0xFF gives 251, and (byte) 251 is -5 again. So ACTION_MINUS_5 through
     * ACTION_MINUS_1 equal -5, -4, -3, -2 and -1.
     */
    protected static final byte ACTION_MINUS_4 = (byte) (KEY_LEFT & 0xFF);
    protected static final byte ACTION_MINUS_3 = (byte) (KEY_DOWN & 0xFF);
    protected static final byte ACTION_MINUS_2 = (byte) (KEY_UP & 0xFF);
    protected static final byte ACTION_MINUS_1 = (byte) (NO_KEY & 0xFF);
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
    static int frameCounter = 0;
    static int lastFrame = 0;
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

    static boolean dirty;

    // Intro animation state
    int introFrame = 0; // 当前首页位图索引
    byte[] menuItems = {1, 2, 3, 4}; // 首页菜单项

    // Menu cursor state
    byte actionIndex;
    /**
     * Eight entries, 0, 1 and 3 through 8; the value 2 does not appear.
     */
    byte[] actionOptions = {0, 1, 3, 4, 5, 6, 7, 8};

    short[] iconIds = {202, 203, 204};

    byte selectedSlot;
    int itemIndex;
    int scrollOffset3;
    short[] filteredIndices;
    byte cursorIndex;

    int listIndex;

    Vector items;

    ShopItem[] itemTable;

    short[] itemIds;

    byte menuSelected;

    boolean keyHeld;
    boolean fireHeld;
    int itemIndex2;
    int ownedCount;
    int maxQuantity;

    byte itemSlot;

    byte gold;

    boolean ended;

    static byte attackMode;
    boolean confirmed;
    int selectCount;

    long startTime;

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
    static char[][] charGrid = new char[2][];

    // Game constants
    static final byte MAX_LEVEL = 14;
    static final byte DEFAULT_SLOT = 2;

    static int scrollOffset2;
    static int textEnd;
    static int headIcon;
    static int headAlign;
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
    int[] paletteIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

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
    static byte[][] recordHeaders = new byte[slotCount][4];

    /**
     * Unlike recordHeaders, whose rows are 4 bytes long, the rows of recordBuf and recordFlags are
     * null until allocated.
     */
    static byte[][] recordBuf = new byte[slotCount][];

    static byte[][] recordFlags = new byte[slotCount][];

    Calendar calendar;
    byte saveStep;

    static byte saveVersion;

    /**
     * Four ascending caps: 2, 3, 4 and 6.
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
}
