/**
 * Battle skill / field spell definition: one line of /data/skills.txt with the columns
 * name, description, mpCost, cooldown, targetType, kind, damageType, powers, hitFrames, hurtFrame,
 * effectId, hitEffectId, statusData, usageMode.
 * powers, hitFrames and statusData are comma-separated lists; statusData "-" means none.
 */
public class SkillData {

    String name;
    String description;
    int mpCost;
    /** Rounds to wait after casting; 0 = none. */
    byte cooldown;
    /** 0 self, 1 ally, 2 all living allies, 3 enemy, 4 all living enemies, 5 fallen ally,
     *  6 all allies, 7 everyone. */
    byte targetType;
    /** Animation flow: 0 melee, 1 cast at target, 2/3 self-centred, 7 dash. */
    int kind;
    /** 1 physical, 2 magic, 3 fixed, 4 heal %atk, 6 mp+, 7 power x level, 8 %hp. */
    byte damageType;
    /** One per hit, same length as hitFrames. */
    short[] powers;
    /** Tick numbers of the hits. */
    byte[] hitFrames;
    /** Tick at which the targets flinch; 0 = none. */
    int hurtFrame;
    int effectId;
    int hitEffectId;
    /** Groups of four {status row + 2, chance %, value, turns}, or null. */
    byte[] statusData;
    /** 2 = cannot be cast on the field. */
    byte usageMode;

    SkillData(String[] f) {
        name = f[0];
        description = f[1];
        mpCost = Integer.parseInt(f[2]);
        cooldown = (byte) Integer.parseInt(f[3]);
        targetType = (byte) Integer.parseInt(f[4]);
        kind = Integer.parseInt(f[5]);
        damageType = (byte) Integer.parseInt(f[6]);
        powers = Script.parseList(f[7]);
        hitFrames = Script.parseBytes(f[8]);
        hurtFrame = Integer.parseInt(f[9]);
        effectId = Integer.parseInt(f[10]);
        hitEffectId = Integer.parseInt(f[11]);
        if (!f[12].equals("-"))
            statusData = Script.parseBytes(f[12]);
        usageMode = (byte) Integer.parseInt(f[13]);
    }
}
