/**
 * Talent definition: one line of /data/talents.txt with the columns
 * name, description, maxLevel, iconId, effectType, effectValue, skillId.
 * Talent id = member * 15 + tree * 5 + tier (trees 单攻, 群攻, 辅助; tiers 0..4).
 */
public class SkillDef {

    String name;
    String description;
    /** Number of times the talent can be raised (>= 1). */
    byte maxLevel;
    /** 12-pixel column of image 334. */
    int iconId;
    /** 0..6 and 14: modifier kind written into the row of skillId; 15: learn skillId;
     *  other values: stats are recomputed. */
    byte effectType;
    /** Modifier value per level. */
    int effectValue;
    /** A skills.txt id. */
    byte skillId;

    SkillDef(String[] f) {
        name = f[0];
        description = f[1];
        maxLevel = (byte) Integer.parseInt(f[2]);
        iconId = Integer.parseInt(f[3]);
        effectType = (byte) Integer.parseInt(f[4]);
        effectValue = Integer.parseInt(f[5]);
        skillId = (byte) Integer.parseInt(f[6]);
    }
}
