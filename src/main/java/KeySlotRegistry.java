/**
 * Tracks which of the fourteen kinds (0..13) sits in each of the four slots, and which abilities
 * that turns on.
 */
public final class KeySlotRegistry {

    static short[] caseCodes = {173, 174, 179, 180, 181, 182, 183, 184, 185, 186, 175, 176, 177, 178};
    static String[] labels;
    static String[] names;
    static byte[] voidMask;
    /**
     * One entry per slot; -1 means empty. Four entries, so slot must be 0..3 in every method that
     * indexes it.
     */
    static byte[] slotOwner = {-1, -1, -1, -1};
    static byte[] slotState;
    static byte[] forMask;
    static byte[] activeMask;
    static boolean stateZeroSet, stateTwoSet, stateFiveSet, stateSevenSet;
    static byte stateNineValue, stateTenValue;
    static boolean stateElevenSet, stateThirteenSet;

    // 槽位状态
    static final byte SLOT_AVAILABLE = 2;   // 可装备
    static final byte SLOT_EQUIPPED = 3;   // 已装备到对应槽位

    // 种类编号
    static final byte KIND_ZERO = 0;
    static final byte KIND_ONE = 1;
    static final byte KIND_TWO = 2;
    static final byte KIND_THREE = 3;
    static final byte KIND_FOUR = 4;
    static final byte KIND_FIVE = 5;
    static final byte KIND_SIX = 6;
    static final byte KIND_SEVEN = 7;
    static final byte KIND_EIGHT = 8;
    static final byte KIND_NINE = 9;
    static final byte KIND_TEN = 10;
    static final byte KIND_ELEVEN = 11;
    static final byte KIND_TWELVE = 12;
    static final byte KIND_THIRTEEN = 13;

    static void markAvailable(int id) {
        slotState[id] = SLOT_AVAILABLE;
    }

    /**
     * Ids 1, 4, 6, 8 and 12 prepare the screen before switching to mode 4. Id 3 only sets mode 16
     * and returns. Any other id goes straight to mode 4.
     */
    static void pressKey(int id) {
        switch (id) {
            case 1:
                GameCore.screen.prepare(45, -1, 0);
                break;
            case 3:
                GameCore.screen.setMode((byte) 16);
                return;
            case 4:
                GameCore.screen.prepare(0, -1, 0);
                break;
            case 6:
                GameCore.screen.prepare(2, -1, 0);
                break;
            case 8:
                GameCore.screen.prepare(2, -1, 0);
                break;
            case 12:
                GameCore.screen.prepare(44, -1, 0);
                break;
        }
        // 切换到模式 4
        GameCore.screen.setMode((byte) 4);
        GameCore.screen.selectFirstAlive();
    }

    static boolean acquireSlot(int id, int slot) {
        // States 0 and 1 and equipped return false before anything changes. Any other value falls
        // through and equips without releasing the slot first.
        switch (slotState[id]) {
            case SLOT_EQUIPPED:
                // 已装备，不重复
                Notice.show("已装备！");
                return false;
            case 0:
                // 需完成剧情
                Notice.show("需完成#B剧情#A获得！");
                return false;
            case 1:
                // 依赖购买
                Notice.show("需要#B购买#A获得！");
                return false;
            case SLOT_AVAILABLE:
                // 可用 → 先卸下该槽位原有的键
                releaseSlot(slot);
                break;
        }
        // 装备
        slotOwner[slot] = (byte) id;
        // Each kind sets exactly what releaseSlot clears. Kinds 1, 3, 4, 6, 8 and 12 go into
        // activeMask, kinds 9 and 10 set a value of 2, and the rest set a flag. Adding a kind
        // means changing both switches.
        slotState[id] = SLOT_EQUIPPED;
        // 标记对应能力
        switch (id) {
            case KIND_ZERO:
                stateZeroSet = true;
                break;
            case KIND_ONE:
                activeMask = GameCore.appendByte(activeMask, (byte) id);
                break;
            case KIND_TWO:
                stateTwoSet = true;
                break;
            case KIND_THREE:
                activeMask = GameCore.appendByte(activeMask, (byte) id);
                break;
            case KIND_FOUR:
                activeMask = GameCore.appendByte(activeMask, (byte) id);
                break;
            case KIND_FIVE:
                stateFiveSet = true;
                break;
            case KIND_SIX:
                activeMask = GameCore.appendByte(activeMask, (byte) id);
                break;
            case KIND_SEVEN:
                stateSevenSet = true;
                break;
            case KIND_EIGHT:
                activeMask = GameCore.appendByte(activeMask, (byte) id);
                break;
            case KIND_NINE:
                stateNineValue = 2;
                break;
            case KIND_TEN:
                stateTenValue = 2;
                break;
            case KIND_ELEVEN:
                stateElevenSet = true;
                GameCore.encounterToggle = true;
                Notice.show("0键开启/关闭遇敌");
                break;
            case KIND_TWELVE:
                activeMask = GameCore.appendByte(activeMask, (byte) id);
                break;
            case KIND_THIRTEEN:
                stateThirteenSet = true;
                break;
        }
        return true;
    }

    static void releaseSlot(int slot) {
        byte id = slotOwner[slot];
        // An empty slot has nothing to undo, and indexing slotState with -1 would throw.
        if (id == -1) return;
        // A released kind returns to available rather than its earlier state, so it can be
        // equipped again directly.
        slotState[id] = SLOT_AVAILABLE;
        slotOwner[slot] = -1;
        switch (id) {
            case KIND_ZERO:
                stateZeroSet = false;
                break;
            case KIND_ONE:
                activeMask = GameCore.removeByte(activeMask, (byte) id);
                break;
            case KIND_TWO:
                stateTwoSet = false;
                break;
            case KIND_THREE:
                activeMask = GameCore.removeByte(activeMask, (byte) id);
                break;
            case KIND_FOUR:
                activeMask = GameCore.removeByte(activeMask, (byte) id);
                break;
            case KIND_FIVE:
                stateFiveSet = false;
                break;
            case KIND_SIX:
                activeMask = GameCore.removeByte(activeMask, (byte) id);
                break;
            case KIND_SEVEN:
                stateSevenSet = false;
                break;
            case KIND_EIGHT:
                activeMask = GameCore.removeByte(activeMask, (byte) id);
                break;
            case KIND_NINE:
                stateNineValue = 0;
                break;
            case KIND_TEN:
                stateTenValue = 0;
                break;
            case KIND_ELEVEN:
                stateElevenSet = false;
                // The encounter toggle is switched off together with kind 11, matching how
                // acquireSlot turns it on.
                GameCore.encounterToggle = false;
                break;
            case KIND_TWELVE:
                activeMask = GameCore.removeByte(activeMask, (byte) id);
                break;
            case KIND_THIRTEEN:
                stateThirteenSet = false;
                break;
        }
    }
}
