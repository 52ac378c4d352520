import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Startup, title menu, options, help, pause and exit, in this order (the exit ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
	}

	/** Moves the main-menu cursor to entry n with the right key and confirms it. */
	static void open(int n) {
		assertEquals(2, GameCanvas.state);
		while (GameCanvas.frameCounter != n) {
			key(-4);
		}
		key(-5);
	}

	@Test
	public void a_startReachesMainMenuAfterSoundQuestion() {
		for (int i = 0; i < 60 && SplashScreen.showingLogo; i++) {
			frame();
		}
		assertEquals(-5, GameCanvas.state);
		assertTrue(SplashScreen.showingSoundAsk);
		key(-6); // too early: the question takes answers after 20 frames
		assertTrue(SplashScreen.showingSoundAsk);
		frames(21);
		key(-6); // sound on
		assertFalse(SplashScreen.showingSoundAsk);
		assertEquals(SoundPlayer.titleMusic, SoundPlayer.currentTrack);
		until(-1, 200);
		until(2, 40);
		key(-4); // ignored until the intro reaches frame 95
		assertEquals(0, GameCanvas.frameCounter);
		frames(100);
		key(-3);
		assertEquals(6, GameCanvas.frameCounter);
		key(-4);
		assertEquals(0, GameCanvas.frameCounter);
	}

	@Test
	public void b_optionsChangeVolumeWithinRange() {
		open(3);
		assertEquals(4, GameCanvas.state);
		int v = SoundPlayer.volume;
		key(-4);
		assertEquals(Math.min(100, v + 20), SoundPlayer.volume);
		for (int i = 0; i < 6; i++) {
			key(-4);
		}
		assertEquals(100, SoundPlayer.volume);
		for (int i = 0; i < 6; i++) {
			key(-3);
		}
		assertEquals(0, SoundPlayer.volume);
		key(-4);
		assertEquals(20, SoundPlayer.volume);
		key(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void c_helpPagesStayInRange() {
		open(4);
		assertEquals(5, GameCanvas.state);
		key(-3);
		assertEquals(0, GameCanvas.frameCounter);
		for (int i = 0; i < 40; i++) {
			key(-4);
		}
		int last = GameCanvas.frameCounter; // the last page: right stops here, no wrap to 0
		assertTrue(last > 0);
		key(-4);
		assertEquals(last, GameCanvas.frameCounter);
		key(-3);
		assertEquals(last - 1, GameCanvas.frameCounter);
		key(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void d_hideThenRightSoftResumes() {
		GameCanvas.instance.hideNotify();
		frame();
		assertEquals(9, GameCanvas.state);
		key(-5); // only the right soft key leaves the pause
		assertEquals(9, GameCanvas.state);
		key(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void e_rightSoftOpensPromoPageAndBack() {
		key(-7);
		assertEquals(115, GameCanvas.state);
		frames(52); // the bar runs full and moves on to the next game
		assertEquals(1, GameCanvas.frameCounter);
		key(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void z_exitPathEndsMidlet() {
		GameMIDlet midlet = GameMIDlet.instance;
		open(6);
		assertEquals(-50, GameCanvas.state);
		key(-6); // "no"
		assertEquals(2, GameCanvas.state);
		open(6);
		key(-7); // "yes"
		assertEquals(-51, GameCanvas.state);
		key(-7);
		assertNull(GameMIDlet.instance);
	}
}
