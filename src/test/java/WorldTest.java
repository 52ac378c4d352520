import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game into the world, walking, dialogs and the map events (map 0, deck /deck/00.bin). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
	}

	/** Puts the hero on tile (col,row) facing dir, as if it had walked there. */
	static void place(int col, int row, int dir) {
		GameData.hero.x = col * 16;
		GameData.hero.y = row * 16 + 15;
		GameData.hero.dir = (byte) dir;
		frames(2);
	}

	/** One step with an arrow key (a step takes four frames). */
	static void walk(int code, int n) {
		for (int i = 0; i < n; i++) {
			key(code);
			frames(4);
		}
	}

	/** Fire until the dialog has closed (at most n presses); the event goes on in the next frame. */
	static void readDialog(int n) {
		for (int i = 0; i < n && GameCanvas.state == 10; i++) {
			key(-5);
		}
		assertEquals(7, GameCanvas.state);
		frame();
	}

	@Test
	public void a_newGameReachesTheWorld() {
		toMainMenu();
		frames(100);
		while (GameCanvas.frameCounter != 0) {
			key(-3);
		}
		key(-5); // new game
		assertEquals(1, GameCanvas.state);
		until(13, 100); // stage intro over the loaded map
		until(7, 100);
		assertEquals(3, GameData.party.length);
		assertEquals(GameData.START_MONEY, GameData.money);
		assertEquals(80, GameData.hero.x);
		assertEquals(95, GameData.hero.y);
		assertNotNull(MapScreen.deck);
		assertTrue(Script.idle);
	}

	@Test
	public void b_arrowsMoveTheHeroUntilAWallStopsIt() {
		GameData.noEncounter = true; // no random battles in these tests
		frames(3);
		walk(-3, 1);
		assertEquals(64, GameData.hero.x);
		int camera = MapScreen.cameraX;
		walk(-3, 3);
		assertEquals(16, GameData.hero.x);
		walk(-3, 1); // column 0 is a wall
		assertEquals(16, GameData.hero.x);
		assertEquals(MapScreen.DIR_LEFT, GameData.hero.dir);
		walk(-2, 2);
		assertEquals(127, GameData.hero.y);
		assertTrue(MapScreen.cameraX <= camera);
		walk(-4, 6); // the villager at column 8 blocks the seventh step
		assertEquals(112, GameData.hero.x);
		walk(-4, 1);
		assertEquals(112, GameData.hero.x);
	}

	@Test
	public void bb_risingFlakesComeBackJustBelowTheScrolledScreen() {
		place(5, 22, MapScreen.DIR_LEFT);
		assertTrue(MapScreen.cameraY > 0);
		MapScreen.setWeather(4);
		for (int i = 0; i < 300; i++) {
			frame();
			for (int f = 0; f < MapScreen.flakes.length; f++) {
				assertTrue(MapScreen.flakes[f][1] <= MapScreen.screenHeight + 40);
			}
		}
		MapScreen.setWeather(1);
	}

	@Test
	public void c_talkingOpensADialogThatPagesAndClosesBackToTheWorld() {
		place(7, 7, MapScreen.DIR_RIGHT);
		Script.flags[222] = 0;
		int money = GameData.money;
		GameCanvas.instance.keyPressed(-5);
		GameCanvas.instance.keyReleased(-5);
		key(-6); // the event has started: the menu key waits
		assertNotEquals(28, GameCanvas.state);
		until(10, 60);
		assertEquals("村民：", GameCanvas.titleText);
		assertEquals(1, GameCanvas.headIcon);
		frames(3);
		assertEquals(3, GameCanvas.textEnd); // a character a frame
		key(-5); // fills the page: two lines of 14
		assertEquals(28, GameCanvas.textEnd);
		key(-5); // next page
		assertEquals(28, GameCanvas.dialogScroll);
		assertEquals(10, GameCanvas.state);
		readDialog(5);
		assertEquals(7, GameCanvas.state);
		assertTrue(Script.idle);
		assertEquals(1, Script.flags[222]);
		assertEquals(money + 100, GameData.money);
		assertArrayEquals(new byte[] {1}, GameData.taskIds); // the story moves on: task 0 done, task 1 given
		assertArrayEquals(new byte[] {0}, GameData.finishedTaskIds);
		dismissToast();
	}

	@Test
	public void d_theFlagEventOpensTheTalentTab() {
		Script.flags[222] = 0;
		key(-6);
		until(29, 5);
		for (int i = 0; i < 4; i++) {
			key(-2);
		}
		key(-5);
		assertEquals(29, GameCanvas.state); // locked
		dismissToast();
		key(-7);
		until(7, 5);
		place(7, 7, MapScreen.DIR_RIGHT);
		key(-5);
		until(10, 60);
		readDialog(8);
		dismissToast();
		key(-6);
		until(29, 5);
		for (int i = 0; i < 4; i++) {
			key(-2);
		}
		key(-5);
		assertEquals(47, GameCanvas.state);
		key(-7);
		key(-7);
		until(7, 5);
	}

	@Test
	public void e_theMerchantOpensTheBuyList() {
		place(11, 3, MapScreen.DIR_RIGHT);
		key(-5);
		until(10, 60);
		readDialog(4);
		assertEquals(11, GameCanvas.state);
		assertEquals(4, GameCanvas.itemLabels.length);
		key(-5); // first answer: buy items
		frame();
		assertEquals(38, GameCanvas.state);
		assertEquals(7, GameCanvas.instance.items.size());
		assertSame(GameData.consumableTable, GameCanvas.instance.itemTable);
		assertFalse(Script.idle);
		key(-7);
		frame();
		assertEquals(7, GameCanvas.state);
		assertTrue(Script.idle);
	}

	@Test
	public void f_aChoiceRunsOnlyThePickedAnswer() {
		place(16, 12, MapScreen.DIR_RIGHT);
		key(-5);
		until(11, 60);
		key(-7); // cancelled: neither the battle nor the dialog
		frame();
		assertEquals(7, GameCanvas.state);
		assertTrue(Script.idle);
		key(-5);
		until(11, 60);
		key(-2);
		key(-5); // "no": the second answer, the battle is skipped
		frame();
		assertEquals(10, GameCanvas.state);
		readDialog(4);
		assertTrue(Script.idle);
	}

	@Test
	public void g_steppingOnTheSavePointOpensTheSaveScreen() {
		place(2, 3, MapScreen.DIR_DOWN);
		walk(-1, 1);
		until(12, 60);
		key(-7);
		frame();
		assertEquals(7, GameCanvas.state);
		assertTrue(Script.idle);
	}

	@Test
	public void h_theGemSmithGivesGemsAndOpensTheSynthesisList() {
		GameData.gems.removeAllElements();
		place(11, 9, MapScreen.DIR_RIGHT);
		key(-5);
		until(10, 60);
		dismissToast();
		readDialog(8);
		assertEquals(60, GameCanvas.state);
		assertArrayEquals(new short[] {0, 3, 0, 0}, (short[]) GameData.gems.elementAt(0)); // gem 0, three, level 0
		key(-7);
		frame();
		assertEquals(7, GameCanvas.state);
	}

	@Test
	public void z_beatingTheBossAtTheGateLeadsToTheCreditsAndTheEndScreen() {
		for (int i = 0; i < GameData.party.length; i++) {
			Settings u = GameData.units[GameData.party[i]];
			while (u.level < 8) u.levelUp();
			u.hp = u.maxHp;
		}
		GameCanvas.tutorialStep = -1;
		place(26, 21, MapScreen.DIR_RIGHT);
		key(-5);
		until(10, 60);
		readDialog(8);
		until(19, 80);
		assertTrue(BattleManager.enemyUnits[0].hp > 0);
		for (int i = 0; i < 20000 && GameCanvas.state != 25; i++) {
			if (GameCanvas.state == 19 && GameData.screen.state == 2 && !BattleManager.autoBattle) key(109);
			else if (GameCanvas.state == 19 && GameData.screen.state == 26 && i % 4 == 0) key(-5);
			else frame();
		}
		assertEquals(1, BattleManager.battleResult);
		assertEquals(25, GameCanvas.state); // the credits
		for (int i = 0; i < 2000 && !GameCanvas.dirty; i++) frame();
		key(-6);
		until(16, 200); // "完"
		until(2, 300); // and on to the main menu
	}
}
