import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
	}

	@Test
	public void midletStartsAndCanvasPaintsFrames() {
		assertNotNull(GameMIDlet.instance);
		assertSame(GameCanvas.instance, GameMIDlet.instance.canvas);
		frames(30);
		assertTrue(GameCanvas.instance.isShown() || GameCanvas.state == -5 || GameCanvas.state != 0);
	}
}
