/**
 * Inlay costs by equipment grade.
 */
public final class EquipData {

    /** Money per inlay, by equipment grade 0..4. */
    static int[] inlayFee = {50, 100, 200, 400, 800};
}
