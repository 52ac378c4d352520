import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles joined to the real game: started as an encounter does, driven with the battle's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
		toWorld();
	}

	/** From the title (or the start) with fire presses: new game, then the world. */
	static void toWorld() {
		for (int i = 0; i < 900 && GameCanvas.state != 7; i++) {
			if (i % 5 == 0) key(-5); else frame();
		}
		assertEquals(7, GameCanvas.state);
	}

	/** Starts a battle the way GameData's encounter does and waits through the transition screens. */
	static BattleManager fight(int... foes) {
		byte[] ids = new byte[foes.length];
		for (int i = 0; i < foes.length; i++) ids[i] = (byte) foes[i];
		GameData.screen.startBattle(GameData.party, ids, false);
		GameCanvas.switchState((byte) 20);
		until(19, 80);
		return GameData.screen;
	}

	static void toMode(int mode) {
		for (int i = 0; i < 3000 && GameData.screen.state != mode; i++) frame();
		assertEquals("battle mode", mode, GameData.screen.state);
	}

	/** Attacks with every turn until the battle reaches mode end. */
	static void attackUntil(int end) {
		BattleManager b = GameData.screen;
		for (int i = 0; i < 6000 && b.state != end; i++) {
			if ((b.state == 2 || b.state == 4) && !GameCanvas.fadeIn) key(-5); else frame();
		}
		assertEquals("battle mode", end, b.state);
	}

	/** Result boxes are closed with fire until the wipe brings back the world. */
	static void backToWorld() {
		for (int i = 0; i < 600 && GameCanvas.state != 7; i++) {
			if (GameCanvas.state == 19 && i % 4 == 0) key(-5); else frame();
		}
		assertEquals(7, GameCanvas.state);
	}

	/** Attacks with the others until it is u's turn on the wheel. */
	static void turnOf(Settings u) {
		BattleManager b = GameData.screen;
		for (int i = 0; i < 3000 && !(b.state == 2 && actor() == u); i++) {
			if ((b.state == 2 || b.state == 4) && !GameCanvas.fadeIn) key(-5); else frame();
		}
		assertSame(u, actor());
	}

	static Settings actor() {
		return BattleManager.playerUnits[GameData.screen.actorIndex];
	}

	static void equip(int kind, int slot) {
		KeySlotRegistry.markAvailable(kind);
		assertTrue(KeySlotRegistry.acquireSlot(kind, slot));
	}

	/** Wheel down (器), fire, then the special menu row of kind. */
	static void openSpecial(int kind) {
		key(-2);
		key(-5);
		assertEquals(14, GameData.screen.state);
		pick(kind);
	}

	static void pick(int kind) {
		while (KeySlotRegistry.activeMask[GameCanvas.instance.listIndex] != kind) key(-2);
	}

	@Test
	public void a_firstBattleOfNewGamePlaysBattleAndCooldownTutorials() {
		assertEquals(1, GameCanvas.tutorialStep);
		Settings sword = GameData.units[0];
		BattleManager b = fight(3);
		toMode(2);
		assertSame(sword, actor());
		GameCanvas c = GameCanvas.instance;
		assertTrue(c.busy);
		assertSame(c.battleTutorial, c.currentScript);
		assertEquals(2, GameCanvas.tutorialStep);
		// the texts advance with fire; the script itself then picks 技, the third skill and a target
		for (int i = 0; i < 1500 && c.busy; i++) {
			if (i % 8 == 0) key(-5); else frame();
		}
		assertFalse(c.busy);
		assertEquals(10, sword.mp);
		assertEquals(2, sword.skills[2][1]);
		toMode(2);
		assertSame(c.cooldownTutorial, c.currentScript);
		assertEquals(-1, GameCanvas.tutorialStep);
		for (int i = 0; i < 800 && c.busy; i++) {
			if (i % 8 == 0) key(-5); else frame();
		}
		assertFalse(c.busy);
		assertEquals(10, b.state);
		key(-7);
		attackUntil(26);
		backToWorld();
	}

	/** Walks tile by tile (any direction that moves) for at most n steps or until the state leaves 7. */
	static void walk(int n) {
		int[] dirs = {-4, -3, -2, -1};
		for (int i = 0; i < n && GameCanvas.state == 7; i++) {
			key(dirs[i % 4]);
			frames(4);
		}
	}

	@Test
	public void aa_walkingMeetsMapEnemiesUnlessTheArtifactSwitchIsOn() {
		equip(11, 0);
		assertTrue(GameData.noEncounter);
		walk(300);
		assertEquals(7, GameCanvas.state);
		key(55);
		assertFalse(GameData.noEncounter);
		dismissToast();
		walk(3000);
		assertEquals(20, GameCanvas.state);
		until(19, 80);
		for (int i = 0; i < BattleManager.enemyUnits.length; i++)
			assertTrue(BattleManager.enemyUnits[i].unitId <= 2);
		KeySlotRegistry.releaseSlot(0);
		attackUntil(26);
		backToWorld();
	}

	@Test
	public void b_attacksWinAWeakBattleForExpAndGold() {
		int money = GameData.money;
		int[] exp = new int[3];
		for (int i = 0; i < 3; i++) exp[i] = GameData.units[i].exp;
		fight(0);
		attackUntil(26);
		assertEquals(money + 3 * 4, GameData.money);
		for (int i = 0; i < 3; i++) assertEquals(exp[i] + 3 * 5, GameData.units[i].exp);
		backToWorld();
		assertTrue(GameData.hero.unitId >= 0);
	}

	@Test
	public void c_skillSpendsMpSetsCooldownAndIsRefusedWhileCooling() {
		Settings sword = GameData.units[0];
		sword.mp = sword.maxMp;
		BattleManager b = fight(4);
		turnOf(sword);
		key(-3);
		key(-5);
		assertEquals(10, b.state);
		key(-2);
		key(-2);
		key(-5);
		assertEquals(4, b.state);
		key(-5);
		assertEquals(5, b.state);
		assertEquals(sword.maxMp - 20, sword.mp);
		assertEquals(2, sword.skills[2][1]);
		// the other two attack; next round the skill has one round left and is refused
		turnOf(sword);
		assertEquals(1, sword.skills[2][1]);
		key(-3);
		key(-5);
		key(-2);
		key(-2);
		key(-5);
		assertEquals(10, b.state);
		assertEquals(sword.maxMp - 20, sword.mp);
		dismissToast();
		key(-7);
		attackUntil(26);
		backToWorld();
	}

	@Test
	public void d_itemHealsAndIsUsedUpButNotWhenUseless() {
		Settings mage = GameData.units[1];
		mage.hp = 10;
		GameData.units[0].hp = GameData.units[0].maxHp;
		int potions = count(0);
		BattleManager b = fight(4);
		toMode(2);
		key(-4);
		key(-5);
		assertEquals(7, b.state);
		key(-2);
		key(-5); // 神秘果: field only
		assertEquals(7, b.state);
		dismissToast();
		key(-1);
		key(-5);
		assertEquals(4, b.state);
		key(-2); // the sword master, at full hp
		key(-5);
		assertEquals(4, b.state);
		assertEquals(potions, count(0));
		dismissToast();
		key(-1);
		key(-5);
		assertEquals(9, b.state);
		assertEquals(potions - 1, count(0));
		toMode(1);
		assertEquals(110, mage.hp);
		attackUntil(26);
		backToWorld();
	}

	@Test
	public void e_battleShopSellsAt125PercentWithoutEndingTheTurn() {
		GameData.money = 500;
		int had = count(3);
		BattleManager b = fight(0);
		toMode(2);
		Settings who = actor();
		key(-1);
		key(-5);
		assertEquals(12, b.state);
		key(-5);
		assertEquals(13, b.state);
		key(-5);
		assertEquals(12, b.state);
		assertEquals(500 - 40 * 125 / 100, GameData.money);
		assertEquals(had + 1, count(3));
		dismissToast();
		key(-7);
		assertEquals(2, b.state);
		assertSame(who, actor());
		attackUntil(26);
		backToWorld();
	}

	@Test
	public void f_autoBattleFinishesTheBattleAlone() {
		BattleManager b = fight(0, 1);
		toMode(2);
		key(109);
		assertTrue(BattleManager.autoBattle);
		toMode(26);
		backToWorld();
	}

	@Test
	public void g_sealSpecialCostsEnergyAndHitsPerPress() {
		equip(4, 0); // the first active artifact: the next battle plays the spirit tutorial
		assertEquals(3, GameCanvas.tutorialStep);
		BattleManager b = fight(4);
		toMode(2);
		GameCanvas c = GameCanvas.instance;
		assertSame(c.spiritTutorial, c.currentScript);
		assertEquals(9, b.energy);
		for (int i = 0; i < 1500 && c.busy; i++) {
			if (i % 8 == 0) key(-5); else frame();
		}
		assertEquals(14, b.state); // the script ends in the special menu
		Settings stone = BattleManager.enemyUnits[0];
		pick(4);
		key(-5);
		assertEquals(4, b.state);
		int energy = b.energy;
		key(-5);
		assertEquals(18, b.state);
		assertEquals(energy - 4, b.energy);
		toMode(22);
		int hp = stone.hp;
		for (int i = 0; i < 60 && b.state == 22; i++) key(-5);
		assertTrue(stone.hp < hp);
		// a special that costs more energy than the battle has is refused
		equip(6, 1);
		for (int i = 0; i < 3000 && b.state != 2 && b.state != 26; i++) frame();
		b.energy = 0;
		openSpecial(6);
		key(-5);
		assertEquals(14, b.state);
		dismissToast();
		key(-7);
		attackUntil(26);
		backToWorld();
	}

	@Test
	public void h_moneySpecialGoesToTheUnpaidBillingAndFleeLeaves() {
		equip(12, 2);
		equip(3, 3);
		GameData.money = 100;
		BattleManager b = fight(0);
		toMode(2);
		openSpecial(12);
		key(-5);
		assertEquals(99, GameCanvas.state);
		dismissToast();
		key(-5);
		key(-7);
		assertEquals(19, GameCanvas.state);
		assertEquals(0, ScreenManager.smsBuffer[0]);
		assertEquals(100, GameData.money);
		int exp = GameData.units[0].exp;
		pick(3);
		key(-5);
		assertEquals(16, b.state);
		until(7, 300);
		assertEquals(exp, GameData.units[0].exp);
	}

	@Test
	public void i_randomSealHitsEveryLivingEnemyWhateverTargetWasChosen() {
		equip(8, 1);
		BattleManager b = fight(4, 4);
		toMode(2);
		b.energy = 9;
		openSpecial(8);
		key(-5);
		assertEquals(4, b.state);
		Settings[] stones = BattleManager.enemyUnits;
		int[] hp = {stones[0].hp, stones[1].hp};
		key(-5); // one stone chosen
		assertEquals(18, b.state);
		toMode(25);
		for (int i = 0; i < 300 && b.state == 25; i++) frame();
		for (int i = 0; i < 2; i++) assertTrue(stones[i].hp < hp[i]);
		attackUntil(26);
		backToWorld();
	}

	@Test
	public void z_hopelessBattleEndsInDefeatAndGameOver() {
		fight(6, 6, 6);
		attackUntil(27);
		key(-5);
		until(8, 100);
		key(-5);
		assertEquals(18, GameCanvas.state);
		until(2, 20);
	}
}
