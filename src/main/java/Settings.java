/**
 * One fighter: a party member (row of /data/units.txt, kept in GameData.units), a guest or an
 * enemy (row of /data/enemies.txt). Holds level, hp/mp/exp, the derived stats (recomputed from
 * level, equipment and talents by recomputeStats), the skill rows and the battle animation state.
 */
public class Settings
{
    /** Highest level a party member may reach; 99 means no cap. */
    static int levelCap = 99;

    /** Battle body strips: image SPRITE_IMAGE + spriteId, four 40x48 frames (idle, act, hurt, down). */
    static final int SPRITE_IMAGE = 260;
    static final int FRAME_W = 40;
    static final int FRAME_H = 48;
    static final int WALK_STEP = 24;
    /** Consumable 潜能果: gives talent points (its power, at least 1) instead of restoring. */
    static final int POTENTIAL_ITEM = 20;

    GameData game;
    /** True for units built from units.txt (party members and guests); unitId is their row. */
    boolean member;
    int unitId;

    String name;
    byte typeId;
    int spriteId;
    byte level;
    int hp;
    int mp;
    int exp;
    int maxExp;
    int gold;
    int maxHp;
    int maxMp;
    int skillPoints;

    /** Level stats from computeStat: hp, mp, attack, defense, speed, crit, spell crit, combo,
     *  counter, drain, reflect, resist, evade. */
    short[] stat;
    /** Derived: attack, defense, crit %, evade %, combo %, resist % (the status page order). */
    int attack, defense, critPercent, evadePercent, comboPercent, resistPercent;
    int critChance, spellCritChance, comboChance, counterChance, drainPercent, reflectPercent, statusResist;
    int speed;

    /** Four slots {itemId or -1, five bonuses, spirit}: weapon, armour, two accessories. */
    short[][] equipTable = new short[4][7];
    /** Skill rows {skillId, cooldown, modifier kind, modifier value}; may be null. */
    byte[][] skills;
    /** Talent grid {talentId, level}: three trees of five tiers. */
    byte[][] talentGrid = new byte[15][2];
    /** Rows {turns, value}: 0 poison, 1 sleep, 2 stun, 3 unused, 4 seal, 5 attack down, 6 defense down. */
    short[][] statuses = new short[7][2];

    byte attackSkill;
    int aiType;
    byte[] skillList;

    /** 1 player side, 0 enemy side. */
    int side = 1;
    int actions;
    int x, y, baseX, baseY;
    int destX, destY;
    boolean flipped;
    boolean standby;
    int animState;
    int animFrame;
    int hurtTimer;
    int lastDamage;

    public Settings(GameData game)
    {
        this.game = game;
        for (int i = 0; i < equipTable.length; i++)
            equipTable[i][0] = -1;
    }

    /**
     * Builds unit id. A unit on the enemy side (side 0, set before init) reads its row from
     * GameData.enemyTable; otherwise the row comes from GameData.unitTable (party members and
     * guests). Both files share the columns described in their header line. Bosses resist
     * statuses better.
     */
    void init(int id, boolean boss)
    {
        member = side != 0;
        unitId = id;
        String[] f = member ? GameData.unitTable[id] : GameData.enemyTable[id];
        name = f[0];
        typeId = (byte)Integer.parseInt(f[1]);
        spriteId = Integer.parseInt(f[2]);
        level = (byte)Integer.parseInt(f[3]);
        stat = member ? computeStat(id, level) : readStats(f);
        exp = Integer.parseInt(f[17]);
        gold = Integer.parseInt(f[18]);
        attackSkill = (byte)Integer.parseInt(f[19]);
        aiType = Integer.parseInt(f[20]);
        skillList = Script.parseBytes(f[21]);
        setSkills(skillList);
        if (member)
        {
            byte[] talents = Script.parseBytes(f[27]);
            for (int g = 0; g < talentGrid.length; g++)
                talentGrid[g][0] = talents[g];
        }
        recomputeStats();
        if (boss)
            statusResist = Math.min(100, statusResist + 50);
        hp = maxHp;
        mp = maxMp;
    }

    /** Builds party member id (row id of GameData.unitTable) for GameData.units. */
    void initMember(int id)
    {
        side = 1;
        init(id, false);
    }

    private static short[] readStats(String[] f)
    {
        short[] s = new short[13];
        for (int i = 0; i < s.length; i++)
            s[i] = (short)Integer.parseInt(f[4 + i]);
        return s;
    }

    /**
     * Stats of unit-table row classId at level: the row's values at its own level, plus the
     * growth columns (hp, mp, attack, defense, speed) for every level above it.
     */
    static short[] computeStat(int classId, int level)
    {
        String[] f = GameData.unitTable[classId];
        short[] s = readStats(f);
        int above = level - Integer.parseInt(f[3]);
        for (int i = 0; i < 5; i++)
            s[i] += Integer.parseInt(f[22 + i]) * above;
        return s;
    }

    static int expForLevel(int level)
    {
        return 10 * level * level + 40;
    }

    private void setSkills(byte[] ids)
    {
        skills = null;
        if (ids.length == 0)
            return;
        skills = new byte[ids.length][4];
        for (int i = 0; i < ids.length; i++)
            skills[i][0] = ids[i];
    }

    /**
     * Recomputes every derived stat from stat (level), the equipped rows and the stat talents.
     * The skill rows, hp, mp and exp stay (hp/mp are only clamped to the new maxima).
     */
    void recomputeStats()
    {
        int hpMax = stat[0], mpMax = stat[1], atk = stat[2], def = stat[3];
        speed = stat[4];
        int crit = stat[5], spellCrit = stat[6], combo = stat[7], counter = stat[8];
        int drain = stat[9], reflect = stat[10], resist = stat[11], evade = stat[12];
        for (int i = 0; i < equipTable.length; i++)
        {
            short[] e = equipTable[i];
            if (e[0] < 0)
                continue;
            switch (GameData.equipmentTable[e[0]].category)
            {
                case 0:
                case 1:
                    atk += e[1];
                    crit += e[2];
                    combo += e[3];
                    counter += e[4];
                    drain += e[5];
                    break;
                case 2:
                case 3:
                    def += e[1];
                    evade += e[2];
                    hpMax += e[3];
                    mpMax += e[4];
                    reflect += e[5];
                    break;
                case 4:
                    atk += e[1];
                    def += e[2];
                    crit += e[3];
                    evade += e[4];
                    resist += e[5];
                    break;
            }
        }
        // Talent effect types 0..6 and 14 change a skill row and 15 teaches a skill; the
        // passives add per level: 16 attack +v, 17 crit +v %, 18 hp +v % of the level hp.
        for (int g = 0; g < talentGrid.length; g++)
        {
            int lv = talentGrid[g][1];
            if (lv <= 0)
                continue;
            SkillDef d = GameData.talentDefs[talentGrid[g][0]];
            int v = d.effectValue * lv;
            switch (d.effectType)
            {
                case 16: atk += v; break;
                case 17: crit += v; break;
                case 18: hpMax += stat[0] * v / 100; break;
            }
        }
        maxHp = Math.max(1, hpMax);
        maxMp = Math.max(1, mpMax);
        attack = atk;
        defense = def;
        critPercent = Math.min(100, crit);
        evadePercent = Math.min(100, evade);
        comboPercent = Math.min(100, combo);
        resistPercent = Math.min(100, resist);
        critChance = critPercent;
        comboChance = comboPercent;
        statusResist = resistPercent;
        spellCritChance = Math.min(100, spellCrit);
        counterChance = Math.min(100, counter);
        drainPercent = drain;
        reflectPercent = reflect;
        maxExp = expForLevel(level);
        if (hp > maxHp)
            hp = maxHp;
        if (mp > maxMp)
            mp = maxMp;
    }

    /** Gains one level: new level stats, one talent point, full hp and mp. */
    void levelUp()
    {
        exp -= maxExp;
        if (exp < 0)
            exp = 0;
        level++;
        if (member)
        {
            stat = computeStat(unitId, level);
            skillPoints++;
        }
        recomputeStats();
        hp = maxHp;
        mp = maxMp;
    }

    /** Adds exp and applies every level-up it pays for (up to levelCap); returns levels gained. */
    int addExp(int n)
    {
        int gained = 0;
        if (level >= levelCap)
            return 0;
        exp += n;
        while (exp >= maxExp && level < levelCap)
        {
            levelUp();
            gained++;
        }
        return gained;
    }

    /** Gold reward of this enemy into GameData.money. */
    void addGold()
    {
        GameData.money += gold;
    }

    int indexOfSkill(int skillId)
    {
        if (skills == null)
            return -1;
        for (int i = 0; i < skills.length; i++)
            if (skills[i][0] == skillId)
                return i;
        return -1;
    }

    void learnSkill(byte skillId)
    {
        if (indexOfSkill(skillId) != -1)
            return;
        int n = skills == null ? 0 : skills.length;
        byte[][] rows = new byte[n + 1][];
        for (int i = 0; i < n; i++)
            rows[i] = skills[i];
        rows[n] = new byte[] {skillId, 0, 0, 0};
        skills = rows;
    }

    /** Puts bag row entry (from GameData.equipment) into slot; the old piece goes back to the bag. */
    void equip(short[] entry, byte slot)
    {
        if (equipTable[slot][0] != -1)
            unequip(slot);
        GameData.equipment.removeElement(entry);
        for (int k = 0; k < 7; k++)
            equipTable[slot][k] = entry[k];
        recomputeStats();
    }

    void unequip(byte slot)
    {
        if (equipTable[slot][0] == -1)
            return;
        short[] row = new short[7];
        for (int k = 0; k < 7; k++)
        {
            row[k] = equipTable[slot][k];
            equipTable[slot][k] = 0;
        }
        equipTable[slot][0] = -1;
        GameData.equipment.addElement(row);
        recomputeStats();
    }

    int getAttack()
    {
        return Math.max(1, attack * (100 + statuses[5][1]) / 100);
    }

    /** Damage reduction in percent: defense d gives d * 100 / (d + 100). */
    int getDefense()
    {
        int d = Math.max(0, defense * (100 + statuses[6][1]) / 100);
        return d * 100 / (d + 100);
    }

    /** True when consumable itemId would restore something (a fallen unit counts as hurt). */
    boolean canUseItem(int itemId)
    {
        ShopItem d = GameData.consumableTable[itemId];
        if (itemId == POTENTIAL_ITEM)
            return true;
        if ((d.hpRestore > 0 || d.hpRestorePercent > 0) && hp < maxHp)
            return true;
        return (d.mpRestore > 0 || d.mpRestorePercent > 0) && mp < maxMp && hp > 0;
    }

    void applyItem(int itemId)
    {
        ShopItem d = GameData.consumableTable[itemId];
        if (itemId == POTENTIAL_ITEM)
            skillPoints += Math.max(1, d.power);
        restore(d.hpRestore + maxHp * d.hpRestorePercent / 100, d.mpRestore + maxMp * d.mpRestorePercent / 100);
    }

    /** True when spell spellId would help: heals need hp missing, mp spells need mp missing. */
    boolean canReceive(int spellId)
    {
        SkillData s = GameData.skillDefs[spellId];
        if (s.damageType == 4)
            return hp < maxHp;
        if (s.damageType == 6)
            return hp > 0 && mp < maxMp;
        return hp > 0;
    }

    /** Field cast: heals scale with the caster's attack, mp spells give their power. */
    void receiveSpell(Settings caster, int spellId)
    {
        SkillData s = GameData.skillDefs[spellId];
        for (int i = 0; i < s.powers.length; i++)
        {
            if (s.damageType == 4)
                restore(s.powers[i] * caster.getAttack() / 100, 0);
            else if (s.damageType == 6)
                restore(0, s.powers[i]);
        }
    }

    private void restore(int h, int m)
    {
        if (h > 0)
        {
            if (hp <= 0 && animState == 4)
                animState = 0;
            hp = Math.min(maxHp, Math.max(0, hp) + h);
        }
        if (m > 0 && hp > 0)
            mp = Math.min(maxMp, mp + m);
    }

    /** Battle recovery by amount and percent of the maxima, with floating numbers. */
    void recover(int h, int m, int hPct, int mPct, boolean round)
    {
        h += maxHp * hPct / 100;
        m += maxMp * mPct / 100;
        restore(h, m);
        if (h > 0)
            BattleManager.addDamageText(h, 1, x, y - FRAME_H / 2, 0);
        if (m > 0)
            BattleManager.addDamageText(m, 2, x, y - (h > 0 ? FRAME_H : FRAME_H / 2), 0);
    }

    /**
     * Applies one hit. An evadable hit can miss (evade %), a critical does half again as much,
     * any damage wakes the unit. The hurt animation starts or, when already hurt, is extended.
     */
    void takeDamage(int dmg, boolean crit, boolean physical, boolean evadable, boolean lastHit)
    {
        if (hp <= 0)
            return;
        if (evadable && Painter.chance(physical ? evadePercent : evadePercent / 2))
        {
            lastDamage = 0;
            BattleManager.addDamageText(0, 5, x, y - FRAME_H / 2, 0);
            return;
        }
        if (crit)
            dmg = dmg * 3 / 2;
        if (dmg < 1)
            dmg = 1;
        hp -= dmg;
        if (hp < 0)
            hp = 0;
        lastDamage = dmg;
        statuses[1][0] = 0;
        BattleManager.addDamageText(dmg, crit ? 3 : 0, x, y - FRAME_H / 2, 0);
        hurt();
    }

    void receiveReflect(int dmg)
    {
        if (dmg <= 0 || hp <= 0)
            return;
        hp -= dmg;
        if (hp < 0)
            hp = 0;
        BattleManager.addDamageText(dmg, 4, x, y - FRAME_H / 2, side == 1 ? 1 : -1);
        hurt();
    }

    private void hurt()
    {
        if (animState == 2)
            hurtTimer = 2;
        else if (animState == 0 || animState == 4)
            setAnim((byte)2);
    }

    boolean canCounter()
    {
        return hp > 0 && statuses[1][0] == 0 && statuses[2][0] == 0;
    }

    /** Places the unit on its battle spot and clears what a new battle must not inherit. */
    void setPosition(int x, int y)
    {
        this.x = baseX = destX = x;
        this.y = baseY = destY = y;
        flipped = side == 1;
        actions = 0;
        lastDamage = 0;
        hurtTimer = 0;
        standby = false;
        for (int i = 0; i < statuses.length; i++)
            statuses[i][0] = statuses[i][1] = 0;
        animFrame = 0;
        animState = hp > 0 ? 0 : 4;
    }

    void moveTo(int x, int y)
    {
        destX = x;
        destY = y;
    }

    void faceTarget(Settings target)
    {
        flipped = target.x < x;
    }

    void setAnim(byte anim)
    {
        animState = anim;
        animFrame = 0;
        switch (anim)
        {
            case 0:
                if (hp <= 0)
                    animState = 4;
                break;
            case 4:
                destX = x;
                destY = y;
                break;
            case 6:
                destX = baseX;
                destY = baseY;
                break;
            case 7:
                flipped = side != 1;
                destX = side == 1 ? x + 400 : x - 400;
                break;
        }
    }

    /** Frames an action animation lasts: long enough for every hit frame of the running skill. */
    private int actionFrames()
    {
        int n = 10;
        BattleManager bm = GameData.screen;
        if (bm == null)
            return n;
        SkillData s = GameData.skillDefs[animState == 5 ? 38 : bm.skillId];
        if (s != null && s.hitFrames.length > 0)
            n = Math.max(n, s.hitFrames[s.hitFrames.length - 1] + 2);
        return n;
    }

    /**
     * One battle tick: walk toward the destination and run the animation. When an action
     * animation (strike, cast, counter, return) ends, the battle's phase moves on.
     */
    void update()
    {
        boolean arrived = true;
        if (x != destX)
        {
            x += Math.max(-WALK_STEP, Math.min(WALK_STEP, destX - x));
            arrived = false;
        }
        if (y != destY)
        {
            y += Math.max(-WALK_STEP, Math.min(WALK_STEP, destY - y));
            arrived = false;
        }
        animFrame++;
        if (standby && animState == 0)
        {
            standby = false;
            flipped = side == 1;
        }
        switch (animState)
        {
            case 0:
            case 4:
            case 7:
                break;
            case 2:
                if (hurtTimer > 0)
                {
                    hurtTimer--;
                    animFrame = 0;
                } else
                if (animFrame >= 6)
                    setAnim(hp > 0 ? (byte)0 : (byte)4);
                break;
            case 6:
                if (arrived)
                {
                    flipped = side == 1;
                    animState = 0;
                    animFrame = 0;
                    BattleManager.phase++;
                }
                break;
            default:
                if (arrived && animFrame >= actionFrames())
                {
                    animState = 0;
                    animFrame = 0;
                    BattleManager.phase++;
                }
                break;
        }
    }

    /** Body frame by state (idle, acting, hurt, down), a shadow, and a mark on the acting side. */
    void draw(int highlight)
    {
        int frame;
        switch (animState)
        {
            case 0:
            case 6:
            case 7:
                frame = 0;
                break;
            case 2:
                frame = 2;
                break;
            case 4:
                frame = 3;
                break;
            default:
                frame = 1;
                break;
        }
        int layer = y + 30;
        Painter.fillArc((byte)2, x - 16, y - 5, 32, 10, 0, 360, true, 20, highlight == 1 && hp > 0 ? 0x404040 : 0x202020, layer - 1);
        if (hurtTimer > 0 && animFrame % 2 == 1)
            return;
        Painter.drawRegion(SPRITE_IMAGE + spriteId, x - FRAME_W / 2, y, frame * FRAME_W, 0, FRAME_W, FRAME_H, 36, flipped ? (byte)1 : (byte)0, layer);
    }
}
