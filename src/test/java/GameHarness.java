import javax.microedition.lcdui.Display;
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
		GameMIDlet.frameDelayMs = Short.MAX_VALUE;
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"--resizableDevice", "360", "360", "GameMIDlet", "--propertiesjad", "game.jad" });
		screen = Image.createImage(360, 360);
	}

	/** Runs r on the emulator's event thread, after the paints it has queued, as the phone does. */
	static void onEventThread(final Runnable r) {
		final boolean[] done = new boolean[1];
		final Throwable[] failed = new Throwable[1];
		Runnable call = new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failed[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		};
		if (GameMIDlet.instance == null) {
			call.run();
		} else {
			Display.getDisplay(GameMIDlet.instance).callSerially(call);
			synchronized (done) {
				long end = System.currentTimeMillis() + 5000;
				while (!done[0] && System.currentTimeMillis() < end) {
					try {
						done.wait(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			if (!done[0]) {
				throw new AssertionError("event thread did not run the call");
			}
		}
		if (failed[0] instanceof RuntimeException) {
			throw (RuntimeException) failed[0];
		}
		if (failed[0] instanceof Error) {
			throw (Error) failed[0];
		}
	}

	/** Paints one frame as the frame loop does. */
	static void frame() {
		GameMIDlet.frameCount++;
		onEventThread(new Runnable() {
			public void run() {
				Graphics g = screen.getGraphics();
				GameCanvas.instance.paint(g);
			}
		});
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Presses and releases a key, then paints a frame. */
	static void key(final int code) {
		onEventThread(new Runnable() {
			public void run() {
				GameCanvas.instance.keyPressed(code);
				GameCanvas.instance.keyReleased(code);
			}
		});
		frame();
	}

	/** A toast rests until a key moves it on: waits for that, presses fire, waits until it is gone. */
	static void dismissToast() {
		for (int i = 0; i < 100 && GameCanvas.fadeIn; i++) {
			if (GameCanvas.animStep == 3) {
				key(-5);
			} else {
				frame();
			}
		}
		org.junit.Assert.assertFalse(GameCanvas.fadeIn);
	}

	/** From the start to the main menu: fire every ten frames answers the splash and the sound question. */
	static void toMainMenu() {
		for (int i = 0; i < 600 && GameCanvas.state != 2; i++) {
			if (i % 10 == 0) {
				key(-5);
			} else {
				frame();
			}
		}
		org.junit.Assert.assertEquals("state", 2, GameCanvas.state);
	}

	/** The first line of the toast or message on screen. */
	static String toast() {
		return new String(GameCanvas.textLines[0]);
	}

	/** How many of consumable id the bag holds. */
	static int count(int id) {
		return GameData.countConsumable(GameData.consumables, GameData.consumableTable, id);
	}

	/** Paints frames until the canvas is in the given state; fails after max frames. */
	static void until(int state, int max) {
		for (int i = 0; i < max && GameCanvas.state != state; i++) {
			frame();
		}
		org.junit.Assert.assertEquals("state", state, GameCanvas.state);
	}
}
