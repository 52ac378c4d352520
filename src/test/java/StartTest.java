/*
 * Boots the MIDlet and, after 30 frames, checks that its canvas is the current display, 360 by
 * 360, still in startup state -5, with loaders run and frames counted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
	}

	@Test
	public void midletShowsTheFullScreenCanvasAndPaintsFrames() {
		frames(30);
		GameCanvas c = GameCanvas.instance;
		assertSame(c, Display.getDisplay(GameMIDlet.instance).getCurrent());
		assertEquals(360, c.getWidth());
		assertEquals(360, c.getHeight());
		assertEquals(-5, GameCanvas.state);
		assertNotNull(GameData.consumableTable); // the logo screen ran the loaders
		assertTrue(GameCanvas.frameCounter > 0);
	}
}
