import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the real GameMIDlet once on MicroEmulator's headless device and drives its canvas. */
public abstract class GameHarness {

	static Image screen;

	static synchronized void start() {
		if (GameMIDlet.instance != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		// the frame loop sleeps: the tests paint and count the frames themselves
		GameMIDlet.frameDelayMs = 30000;
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"--resizableDevice", "360", "360", "GameMIDlet", "--propertiesjad", "game.jad" });
		screen = Image.createImage(360, 360);
	}

	/** Paints one frame as the frame loop does. */
	static void frame() {
		GameMIDlet.frameCount++;
		Graphics g = screen.getGraphics();
		GameCanvas.instance.paint(g);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Presses and releases a key, then paints a frame. */
	static void key(int code) {
		GameCanvas.instance.keyPressed(code);
		GameCanvas.instance.keyReleased(code);
		frame();
	}

	/** Paints frames until the canvas is in the given state; fails after max frames. */
	static void until(int state, int max) {
		for (int i = 0; i < max && GameCanvas.state != state; i++) {
			frame();
		}
		org.junit.Assert.assertEquals("state", state, GameCanvas.state);
	}
}
