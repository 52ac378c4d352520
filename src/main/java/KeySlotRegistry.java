/**
 * Tracks fourteen artifact kinds and which of them fill four equip slots; names, descriptions,
 * codes and energy costs are parallel tables indexed by kind id. newGame resets each kind's state
 * and empties the slots. acquireSlot checks a kind's state, frees the target slot through
 * releaseSlot, records the new owner, then switches on that kind's effect: a flag, a recovery
 * amount or an entry in activeMask. releaseSlot turns off exactly the effect its counterpart
 * turned on, so the two switches must stay in step case by case. pressKey sends an active kind's
 * use to the screen.
 */
public final class KeySlotRegistry {

    static short[] caseCodes = {173, 174, 179, 180, 181, 182, 183, 184, 185, 186, 175, 176, 177, 178};
    static String[] names = {"白芒", "回春镜", "聚财盆", "遁地符", "封魔印", "破军刃", "天机轮",
            "寻宝鼠", "镇魂铃", "养灵珠", "聚灵玉", "避尘珠", "金光塔", "护心镜"};
    static String[] descriptions = {"被动：装备即可生效", "主动：祭起法宝施展法术", "被动：战斗经验与金钱+10%",
            "主动：脱离战斗", "主动：连按确定键封印敌人", "被动：普通攻击变为强力一击",
            "主动：停下转轮造成伤害", "被动：击败首领可获得精魄", "主动：随机降下封印",
            "被动：每回合恢复灵力", "被动：每回合按比例恢复灵力", "被动：可开启/关闭遇敌",
            "主动：每次花费5000金钱祭起", "被动：装备即可生效"};
    /**
     * Nonzero only for kinds 1, 3, 4, 6, 8 and 12, the same kinds acquireSlot appends to
     * activeMask; passive kinds cost nothing.
     */
    static byte[] energyCost = {0, 3, 0, 1, 4, 0, 5, 0, 6, 0, 0, 0, 2, 0};
    /**
     * Each of the four slots holds the id of the kind equipped there, or -1 when empty.
     */
    static byte[] slotOwner = new byte[4];
    /** 0 story, 1 purchase, 2 available, 3 equipped; filled by newGame, read back by loading. */
    static byte[] slotState = new byte[14];
    static byte[] forMask;
    /**
     * Ids of the equipped kinds that go into this list, in equip order; null when none is
     * equipped, which newGame restores and the tutorial check in acquireSlot relies on.
     */
    static byte[] activeMask;
    static boolean stateZeroSet, stateTwoSet, stateFiveSet, stateSevenSet;
    /** Mp every living member regains each round (kind 9) and the same in percent (kind 10). */
    static byte recoverMp, recoverMpPercent;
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

    /** New game: every slot empty, each kind in its first state, no effect switched on. */
    static void newGame() {
        slotOwner = new byte[] {-1, -1, -1, -1};
        // Kinds 0 and 1 start available, kinds 5, 9, 10 and 11 must be bought, and the rest wait
        // on the story.
        slotState = new byte[] {2, 2, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0};
        activeMask = null;
        stateZeroSet = stateTwoSet = stateFiveSet = stateSevenSet = stateElevenSet = stateThirteenSet = false;
        recoverMp = recoverMpPercent = 0;
    }

    static void markAvailable(int id) {
        slotState[id] = SLOT_AVAILABLE;
    }

    /**
     * Ids 1, 4, 6, 8 and 12 first call setCurrent with their own arguments; every id except 3 then
     * switches to mode 4 and selects the first living member, while id 3 sets mode 16 and returns
     * without either step.
     */
    static void pressKey(int id) {
        switch (id) {
            case 1:
                GameData.screen.setCurrent(45, -1, 0);
                break;
            case 3:
                GameData.screen.setMode((byte) 16);
                return;
            case 4:
                GameData.screen.setCurrent(0, -1, 0);
                break;
            case 6:
                GameData.screen.setCurrent(2, -1, 0);
                break;
            case 8:
                GameData.screen.setCurrent(2, -1, 0);
                break;
            case 12:
                GameData.screen.setCurrent(44, -1, 0);
                break;
        }
        // 切换到模式 4
        GameData.screen.setMode((byte) 4);
        GameData.screen.selectFirstAlive();
    }

    /**
     * Returns true only when the kind ends up equipped in the given slot; a kind already equipped,
     * story-locked or purchase-locked shows a message and changes nothing, so one kind cannot fill
     * two slots.
     */
    static boolean acquireSlot(int id, int slot) {
        switch (slotState[id]) {
            case SLOT_EQUIPPED:
                // 已装备，不重复
                GameCanvas.startText("已装备！");
                return false;
            case 0:
                // 需完成剧情
                GameCanvas.startText("需完成#B剧情#A获得！");
                return false;
            case 1:
                // 依赖购买
                GameCanvas.startText("需要#B购买#A获得！");
                return false;
            case SLOT_AVAILABLE:
                // 可用 → 先卸下该槽位原有的键
                releaseSlot(slot);
                break;
        }
        // 装备
        slotOwner[slot] = (byte) id;
        slotState[id] = SLOT_EQUIPPED;
        // 标记对应能力
        switch (id) {
            case KIND_ZERO:
                stateZeroSet = true;
                break;
            case KIND_ONE:
                // Equipping kind 1 into an empty mask gives a one-element list, the length the
                // tutorial check below looks for.
                activeMask = GameData.appendByte(activeMask, (byte) id);
                break;
            case KIND_TWO:
                stateTwoSet = true;
                break;
            case KIND_THREE:
                activeMask = GameData.appendByte(activeMask, (byte) id);
                break;
            case KIND_FOUR:
                activeMask = GameData.appendByte(activeMask, (byte) id);
                break;
            case KIND_FIVE:
                stateFiveSet = true;
                break;
            case KIND_SIX:
                activeMask = GameData.appendByte(activeMask, (byte) id);
                break;
            case KIND_SEVEN:
                stateSevenSet = true;
                break;
            case KIND_EIGHT:
                activeMask = GameData.appendByte(activeMask, (byte) id);
                break;
            case KIND_NINE:
                // Fixed amounts: equipping sets 2 and releasing sets 0, so repeated equips never
                // stack.
                recoverMp = 2;
                break;
            case KIND_TEN:
                recoverMpPercent = 2;
                break;
            case KIND_ELEVEN:
                stateElevenSet = true;
                // Encounters turn off as soon as kind 11 is equipped and come back when it is
                // released.
                GameData.noEncounter = true;
                GameCanvas.startText("0键开启/关闭遇敌");
                break;
            case KIND_TWELVE:
                activeMask = GameData.appendByte(activeMask, (byte) id);
                break;
            case KIND_THIRTEEN:
                stateThirteenSet = true;
                break;
        }
        // The first active artifact brings the spirit tutorial into the next battle (step 3).
        if (activeMask != null && activeMask.length == 1 && GameCanvas.tutorialStep == -1)
            GameCanvas.tutorialStep = 3;
        return true;
    }

    static void releaseSlot(int slot) {
        // An empty slot makes this a no-op, which lets acquireSlot call it without checking first.
        byte id = slotOwner[slot];
        if (id == -1) return;
        // The freed kind goes back to available rather than its story or purchase state, so it can
        // be equipped again without an unlock message.
        slotState[id] = SLOT_AVAILABLE;
        slotOwner[slot] = -1;
        switch (id) {
            case KIND_ZERO:
                stateZeroSet = false;
                break;
            case KIND_ONE:
                activeMask = GameData.removeByte(activeMask, (byte) id);
                break;
            case KIND_TWO:
                stateTwoSet = false;
                break;
            case KIND_THREE:
                activeMask = GameData.removeByte(activeMask, (byte) id);
                break;
            case KIND_FOUR:
                activeMask = GameData.removeByte(activeMask, (byte) id);
                break;
            case KIND_FIVE:
                stateFiveSet = false;
                break;
            case KIND_SIX:
                activeMask = GameData.removeByte(activeMask, (byte) id);
                break;
            case KIND_SEVEN:
                stateSevenSet = false;
                break;
            case KIND_EIGHT:
                activeMask = GameData.removeByte(activeMask, (byte) id);
                break;
            case KIND_NINE:
                recoverMp = 0;
                break;
            case KIND_TEN:
                recoverMpPercent = 0;
                break;
            case KIND_ELEVEN:
                stateElevenSet = false;
                GameData.noEncounter = false;
                break;
            case KIND_TWELVE:
                activeMask = GameData.removeByte(activeMask, (byte) id);
                break;
            case KIND_THIRTEEN:
                stateThirteenSet = false;
                break;
        }
    }
}
