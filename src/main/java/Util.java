/**
 * Pages that the main menu opens.
 */
public final class Util {

	/**
	 * Opens the promo page (state 115) at its first option. The page does not show the backdrop
	 * image id, so it is released; the main menu loads it again when it is drawn.
	 */
	public static void openPage(int id) {
		Painter.releaseImage(id);
		GameCanvas.switchState((byte) 115);
		GameCanvas.instance.pulseTimer = 0;
	}
}
