/**
 * Inlay formulas of a gem of a given tier (0..2) and level (0..2).
 */
public final class ItemFormula {

    /** The bonus the gem adds to its equipment stat: power x (3 x tier + level + 1). */
    static int effectValue(ShopItem gem, int tier, int level) {
        return gem.power * (3 * tier + level + 1);
    }

    /** The spirit (蕴灵) an inlay spends: 10 x (3 x tier + level + 1). */
    static int wearCost(int tier, int level) {
        return 10 * (3 * tier + level + 1);
    }
}
