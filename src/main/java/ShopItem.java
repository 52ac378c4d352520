/**
 * Definition of a consumable, a gem or a material: one line of /data/items.txt, /data/gems.txt or
 * /data/materials.txt. The three files share the column order
 * name, description, price, category, usageMode, targetType, hpRestore, mpRestore,
 * hpRestorePercent, mpRestorePercent, hitEffectId, power.
 */
public class ShopItem {

    String name;
    String description;
    /** Shop price; selling gives half of it. */
    int price;
    /** Gem: the stat it adds (0 attack, 1 defense, 2 hp, 3 mp, 4 crit, 5 evade, 6 combo, 7 drain,
     *  8 counter, 9 reflect, 10 resist). Equipment (ItemInfo): slot 0..4. */
    byte category;
    /** 0 usable anywhere, 1 field only, 2 battle only. */
    byte usageMode;
    /** 1 one member, 2 the whole party. */
    byte targetType;
    int hpRestore;
    int mpRestore;
    int hpRestorePercent;
    int mpRestorePercent;
    int hitEffectId;
    /** Gem: bonus of a tier 0, level 0 gem (see ItemFormula.effectValue). */
    int power;

    ShopItem(String[] f) {
        this(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]));
        usageMode = (byte) Integer.parseInt(f[4]);
        targetType = (byte) Integer.parseInt(f[5]);
        hpRestore = Integer.parseInt(f[6]);
        mpRestore = Integer.parseInt(f[7]);
        hpRestorePercent = Integer.parseInt(f[8]);
        mpRestorePercent = Integer.parseInt(f[9]);
        hitEffectId = Integer.parseInt(f[10]);
        power = Integer.parseInt(f[11]);
    }

    ShopItem(String name, String description, int price, int category) {
        this.name = name;
        this.description = description;
        this.price = price;
        this.category = (byte) category;
    }
}
