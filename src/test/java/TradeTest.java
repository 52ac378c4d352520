/*
 * Exercises buying, selling, enchanting, gem synthesis, the mall and the artifact shop by
 * switching GameCanvas straight into each screen's state, or through showShopList and showBagList.
 * Keys go through press and hold, which first call clear so a toast or input lock from the last
 * step cannot eat them. The game is booted into the world once for the class and its data stays
 * shared, so each test sets the bag, gems and money it needs and reads the results back from
 * GameData and the toast.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Buy, sell, enchant, gem synthesis, mall and artifact shop, entered as the map events enter them. */
public class TradeTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
		// a new game from the splash, as the player starts it
		for (int i = 0; i < 3000 && GameCanvas.state != 7; i++) {
			// Fire is pressed every tenth pass only while the state is 2 or below; other passes
			// advance a frame, for at most 3000 passes.
			if (i % 10 == 0 && GameCanvas.state <= 2) {
				key(-5);
			} else {
				frame();
			}
		}
		if (GameCanvas.state != 7) {
			// If the world was not reached, a new game is started directly and loaded through
			// state 1.
			GameCanvas.instance.game.newGame();
			GameCanvas.switchState((byte) 1);
		}
		until(7, 3000);
	}

	/** Lets a toast slide out (a key moves it on once it rests) and an input lock run out. */
	static void clear() {
		for (int i = 0; i < 20 && (GameCanvas.fadeIn || GameCanvas.inputLockCount > 0); i++) {
			// A resting toast (animStep 3) needs a key to move on; the loop gives up after 20
			// frames.
			if (GameCanvas.animStep == 3) {
				GameCanvas.instance.keyPressed(-5);
			}
			frame();
		}
	}

	static void press(int code) {
		clear();
		key(code);
	}

	/** Holds a key for n frames. */
	static void hold(int code, int n) {
		clear();
		// The key stays down for n frames so held-key repeats count, then is released with one
		// more frame.
		GameCanvas.instance.keyPressed(code);
		frames(n);
		GameCanvas.instance.keyReleased(code);
		frame();
	}

	/** Fills the gem bag with rows {kind, count, level, tier}. */
	static void gems(int[][] rows) {
		GameData.gems.removeAllElements();
		for (int i = 0; i < rows.length; i++) {
			GameData.addGem(rows[i][0], rows[i][2], rows[i][3], rows[i][1], false);
		}
	}

	@Test
	public void buyTakesMoneyAndAddsItemsOrIsRefused() {
		GameData.consumables.removeAllElements();
		GameData.money = 500;
		GameCanvas.instance.setItems(new short[] {0, 1, 3});
		GameCanvas.switchState((byte) 38);
		press(-2);
		press(-5);
		assertEquals(39, GameCanvas.state);
		// Holding up for three frames and down for one leaves a quantity of 3.
		hold(-1, 3);
		hold(-2, 1);
		assertEquals(3, GameCanvas.instance.menuSelected);
		press(-5);
		assertEquals(38, GameCanvas.state);
		assertEquals(3, count(1));
		// Item 1 costs 60, so three of them take 180 of the 500.
		assertEquals(500 - 3 * 60, GameData.money);
		// too little money: the purchase screen for money opens, stays unpaid, back to the list
		GameData.money = 50;
		press(-5);
		press(-5);
		// Fire with money 50 leads to the purchase screen (99); two more fires return to the list
		// with money and stock unchanged.
		assertEquals(99, GameCanvas.state);
		press(-5);
		press(-5);
		assertEquals(38, GameCanvas.state);
		assertEquals(50, GameData.money);
		assertEquals(3, count(1));
		press(-7);
		assertEquals(7, GameCanvas.state);
	}

	@Test
	public void fullStackIsRefused() {
		GameData.consumables.removeAllElements();
		GameData.addConsumable(GameData.consumables, GameData.consumableTable, 0, 99, false);
		GameData.money = 500;
		GameCanvas.instance.setItems(new short[] {0});
		GameCanvas.switchState((byte) 38);
		press(-5);
		press(-5);
		// A stack of 99 is full, so the purchase is refused before any money is taken.
		assertEquals("该物品已满！", toast());
		assertEquals(500, GameData.money);
		assertEquals(99, count(0));
		press(-7);
	}

	@Test
	public void sellPaysHalfAndTheListShrinks() {
		GameData.consumables.removeAllElements();
		GameData.addConsumable(GameData.consumables, GameData.consumableTable, 0, 3, false);
		GameData.addConsumable(GameData.consumables, GameData.consumableTable, 1, 2, false);
		GameData.money = 0;
		GameCanvas.instance.showShopList();
		assertEquals(57, GameCanvas.state);
		press(-5);
		hold(-1, 10);
		assertEquals(3, GameCanvas.instance.menuSelected);
		press(-5);
		assertEquals(57, GameCanvas.state);
		// Three of item 0 sell for 30, half of a price of 20, and the sold row leaves the list.
		assertEquals(3 * 20 / 2, GameData.money);
		assertEquals(1, GameCanvas.instance.items.size());
		assertEquals(0, count(0));
		// equipment sells at half price too
		GameData.equipment.removeAllElements();
		GameData.addEquipment(1, false);
		GameCanvas.instance.showBagList();
		press(-5);
		press(-5);
		// The sword adds half of 800, giving 430.
		assertEquals(30 + 800 / 2, GameData.money);
		assertEquals(0, GameData.equipment.size());
		press(-7);
	}

	/** Picks equipment row 0 and gem row 0, confirms the fee and starts the gauge. */
	static void startInlay() {
		// Fire opens the equipment picker (53) and, after right, the gem picker (54); after down
		// the fee screen (52), whose fire starts the gauge (51).
		GameCanvas.resetSelection();
		press(-5);
		assertEquals(53, GameCanvas.state);
		press(-5);
		press(-4);
		press(-5);
		assertEquals(54, GameCanvas.state);
		press(-5);
		press(-2);
		press(-5);
		assertEquals(52, GameCanvas.state);
		press(-5);
		assertEquals(51, GameCanvas.state);
		assertTrue(GameCanvas.animating);
	}

	@Test
	public void enchantAtSixtyAddsTheGemAndPaysTheFee() {
		GameData.equipment.removeAllElements();
		GameData.addEquipment(0, false);
		// a second attack gem kind: it fits a weapon by its category, not by its id
		gems(new int[][] {{11, 2, 0, 0}});
		GameData.money = 1000;
		startInlay();
		assertEquals(EquipData.inlayFee[0] + GemData.inlayFee[0], GameCanvas.instance.costAmount);
		// Stopping exactly at 60 adds 8 to the sword, takes wearCost(0, 0) off its durability of
		// 100, costs the 150 fee, and uses one gem.
		while (GameCanvas.attackCounter < 60) {
			frame();
		}
		press(-5);
		assertFalse(GameCanvas.animating);
		short[] sword = (short[]) GameData.equipment.elementAt(0);
		assertEquals(12 + 8, sword[1]);
		assertEquals(100 - ItemFormula.wearCost(0, 0), sword[6]);
		assertEquals(1000 - 150, GameData.money);
		assertEquals(1, ((short[]) GameData.gems.elementAt(0))[1]);
		clear();
		press(-7);
		assertEquals(7, GameCanvas.state);
	}

	@Test
	public void lateStopSpendsMoreSpiritAndBreaksWornEquipment() {
		GameData.equipment.removeAllElements();
		GameData.addEquipment(0, false);
		((short[]) GameData.equipment.elementAt(0))[6] = 12;
		gems(new int[][] {{0, 1, 0, 0}});
		GameData.money = 1000;
		startInlay();
		// nobody stops it: the gauge stops itself at 100, 40 away from 60
		for (int i = 0; i < 200 && GameCanvas.animating; i++) {
			// Left alone, the gauge ends at 100; with durability 12 the sword breaks, the gem is
			// lost and the fee is still paid.
			frame();
		}
		assertFalse(GameCanvas.animating);
		assertEquals(0, GameData.equipment.size());
		assertEquals("装备已损坏！", toast());
		assertEquals(0, GameData.gems.size());
		assertEquals(850, GameData.money);
		clear();
		press(-7);
	}

	@Test
	public void synthesisUsesThreeGemsAndSucceedsAtHalfTheRate() {
		int tries = 120, wins = 0;
		for (int t = 0; t < tries; t++) {
			// Each trial starts with three kind 1 gems at level 0 and 100 money, all of it spent
			// on the attempt.
			gems(new int[][] {{1, 3, 0, 1}});
			GameData.money = 100;
			GameCanvas.instance.listIndex = 0;
			GameCanvas.switchState((byte) 60);
			press(-5);
			assertEquals(61, GameCanvas.state);
			press(-5);
			assertEquals(60, GameCanvas.state);
			assertEquals(0, GameData.money);
			if (GameData.gems.size() == 1) {
				short[] g = (short[]) GameData.gems.elementAt(0);
				assertEquals(1, g[1]);
				assertEquals(1, g[2]);
				assertEquals("合成成功", toast());
				wins++;
			} else {
				assertEquals(0, GameData.gems.size());
				assertEquals("合成失败", toast());
			}
		}
		// Success leaves one gem at level 1, failure none; with 120 trials the bounds 30 to 90 sit
		// around the expected 60.
		assertTrue("successes " + wins, wins > 30 && wins < 90);
		// fewer than three, or the top level, are refused
		gems(new int[][] {{1, 2, 0, 0}, {1, 3, 2, 0}});
		press(-5);
		assertEquals("需要数量：3", toast());
		press(-2);
		press(-5);
		assertEquals("已达最高级！", toast());
		assertEquals(60, GameCanvas.state);
		press(-7);
	}

	@Test
	public void mallPurchaseStaysUnpaid() {
		GameCanvas.switchState((byte) 46);
		press(-5);
		assertEquals(99, GameCanvas.state);
		press(-5);
		// Fire on the purchase screen moves its handler to step 1 without setting flag 2; the next
		// fire returns to the mall.
		assertEquals(1, GameCanvas.menuHandler.step);
		assertFalse(ScreenManager.hasFlag(2));
		press(-5);
		assertEquals(46, GameCanvas.state);
		assertTrue(ScreenManager.isUnlocked(2));
		press(-7);
	}

	@Test
	public void artifactShopSellsForMoneyOnceFlagged() {
		Script.flags[222] = 0;
		GameCanvas.switchState((byte) 46);
		press(-1);
		// Up then fire selects the artifact shop, which stays closed while flag 222 is 0.
		press(-5);
		assertEquals(46, GameCanvas.state);
		Script.flags[222] = 1;
		press(-5);
		assertEquals(63, GameCanvas.state);
		int kind = GameCanvas.instance.craftIds[0];
		KeySlotRegistry.slotState[kind] = 1;
		GameData.money = 19999;
		press(-5);
		press(-5);
		assertEquals(99, GameCanvas.state);
		// With 19999 the purchase screen opens instead, and leaving it returns to the list (62)
		// with the artifact still unsold.
		press(-7);
		assertEquals(62, GameCanvas.state);
		assertEquals(1, KeySlotRegistry.slotState[kind]);
		GameData.money = 25000;
		press(-5);
		assertEquals(63, GameCanvas.state);
		// With 25000 the artifact is bought: 5000 remain, so it cost 20000, and its state becomes
		// 2, after which fire only reports it as bought.
		assertEquals(5000, GameData.money);
		assertEquals(2, KeySlotRegistry.slotState[kind]);
		press(-5);
		assertEquals("已购买", toast());
		press(-7);
		assertEquals(46, GameCanvas.state);
	}
}
