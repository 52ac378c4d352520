/**
 * Text of a gem in the gem list: the stat it adds and by how much.
 */
public final class ItemNameFormatter {

    /** Stat labels by gem category 0..10. */
    static final String[] STAT_NAMES = {"攻击", "防御", "生命", "灵力", "暴击", "回避", "连击", "吸血", "反击", "反伤", "抗性"};

    /** e.g. "攻击+15,蕴灵-20" or "暴击+3%,蕴灵-20"; categories above 3 are percentages. */
    static String describe(ShopItem gem, int tier, int level) {
        return STAT_NAMES[gem.category] + "+" + ItemFormula.effectValue(gem, tier, level) + (gem.category > 3 ? "%" : "")
                + ",蕴灵-" + ItemFormula.wearCost(tier, level);
    }
}
