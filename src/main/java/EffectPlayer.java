import java.util.Vector;

/**
 * Short battle effects. Each entry is {x, y, effectId, frame, layer}; render() (called once per
 * frame while they should show) queues an expanding ring for each and drops it after LENGTH frames.
 */
public class EffectPlayer {

    static final int LENGTH = 10;

    public static Vector effects = new Vector();

    public static void spawn(int x, int y, int effectId, int frame, int layer) {
        effects.addElement(new int[] { x, y, effectId, frame, layer });
    }

    public static void render() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            int r = 4 + e[3] * 3;
            Painter.fillArc((byte)2, e[0] - r, e[1] - r, r * 2, r * 2, 0, 360, false, 20, 0xFFFFFF ^ (e[2] * 0x2F1F0F & 0x7F7F7F), e[4]);
            if (++e[3] >= LENGTH)
                effects.removeElementAt(i);
        }
    }
}
