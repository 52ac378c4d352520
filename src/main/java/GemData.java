/**
 * Inlay costs by gem tier.
 */
public final class GemData {

    /** Money per inlay, by gem tier 0..2. */
    static int[] inlayFee = {100, 300, 800};

    /**
     * Scale of the extra spirit lost by a badly timed inlay (up to 40% of it), so the worst inlay
     * spends 140% of wearCost, the point where the confirm screen warns.
     */
    static int power(int tier, int level) {
        return ItemFormula.wearCost(tier, level);
    }
}
