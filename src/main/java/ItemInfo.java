/**
 * Equipment definition: one line of /data/equips.txt with the columns
 * name, description, price, category, grade, mainStat, defense, resistance, spiritLevel.
 * category is the slot (0/1 weapon, 2/3 armour, 4 accessory).
 */
public class ItemInfo extends ShopItem {

    /** 0..4; indexes EquipData.inlayFee and the inlay gauge speed. */
    byte grade;
    /** Initial bonus [1]: attack for weapons and accessories, defense for armour. */
    short mainStat;
    /** Initial bonus [2] of an accessory. */
    short defense;
    /** Initial bonus [5] (resist %) of an accessory. */
    int resistance;
    /** Initial spirit [6]; inlays spend it. */
    short spiritLevel;

    ItemInfo(String[] f) {
        super(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]));
        grade = (byte) Integer.parseInt(f[4]);
        mainStat = (short) Integer.parseInt(f[5]);
        defense = (short) Integer.parseInt(f[6]);
        resistance = Integer.parseInt(f[7]);
        spiritLevel = (short) Integer.parseInt(f[8]);
    }
}
