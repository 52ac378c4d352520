/*
 * Drives the party menu and its screens from the world by feeding key codes and frames through the
 * harness, then checks the static game data rather than pixels. The game is booted once per class,
 * and newGameInWorld brings it back into a fresh game in the world before every test. Screens are
 * told apart by GameCanvas.state: the party menu is 29, and tabs 0 to 5 lead to 33, 30, 31, 32, 47
 * and 55 once unlocked. openTab, member, labels and runTutorial are the shared steps the tests
 * build on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Party menu and the tutorials on its screens, driven with keys from the world. */
public class PartyTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
	}

	/** A fresh game in the world: through the main menu when the game sits there, else directly. */
	@Before
	public void newGameInWorld() {
		// Runs while the state is negative and not yet 2: every tenth pass presses fire, the other
		// passes advance a frame, for at most 600 passes; it stops at the main menu (2) or at any
		// state of 0 or above.
		for (int i = 0; i < 600 && GameCanvas.state != 2 && GameCanvas.state < 0; i++) {
			if (i % 10 == 0) {
				key(-5);
			} else {
				frame();
			}
		}
		// From the main menu, the wait lets keys be taken, then the left key lowers frameCounter,
		// used here as the menu cursor, until entry 0, and fire starts a new game.
		if (GameCanvas.state == 2) {
			frames(100);
			while (GameCanvas.frameCounter != 0) {
				key(-3);
			}
			key(-5);
		} else {
			// Any other state skips the menu: newGame resets the data and state 1 loads the game
			// as the menu would.
			GameCanvas.instance.game.newGame();
			GameCanvas.switchState((byte) 1);
		}
		// Waits up to 600 frames for the world (7), then clears a toast so it cannot take the
		// test's first key.
		until(7, 600);
		frames(5);
		dismissToast();
	}

	static GameCanvas c() {
		return GameCanvas.instance;
	}

	/** World -> party menu (left soft key), then tab n opened with fire. */
	static void openTab(int n) {
		// The left soft key opens the party menu (29), and each down key moves one tab.
		key(-6);
		until(29, 10);
		for (int i = 0; i < n; i++) {
			key(-2);
		}
		key(-5);
	}

	/** The rows of the stat label strip (image 30, 11 pixels a row) drawn in the last frame. */
	static String labels() {
		// Keeps only REGION sprites cut from image 30 and turns their source y into a row number,
		// e.g. y 33 gives "3 ", so two calls match only when the same label rows were drawn in the
		// same order.
		String rows = "";
		for (int i = 0; i < GameCanvas.visibleCount; i++) {
			if (Painter.spriteKind[i] == Painter.REGION && Painter.spriteData[i][3] == 30) {
				rows += Painter.spriteData[i][6] / 11 + " ";
			}
		}
		return rows;
	}

	static Settings member(int i) {
		// party holds indices into units, so member(i) is the unit in party slot i, not unit i.
		return GameData.units[GameData.party[i]];
	}

	@Test
	public void overviewTabsWrapAndBackLeadsToTheWorld() {
		key(-6);
		until(29, 10);
		// Up from tab 0 wraps to tab 7 and down from 7 wraps back to 0, so the menu has eight
		// tabs.
		key(-1);
		assertEquals(7, c().actionIndex);
		key(-2);
		assertEquals(0, c().actionIndex);
		key(-7);
		assertEquals(28, GameCanvas.state);
		until(7, 5);
	}

	@Test
	public void statusPageCyclesMembers() {
		openTab(0);
		assertEquals(33, GameCanvas.state);
		// Key 55 steps to the next member; the third press wraps from member 2 to 0.
		key(55);
		key(55);
		assertEquals(2, GameData.memberIndex);
		key(55);
		assertEquals(0, GameData.memberIndex);
		key(-7);
		assertEquals(29, GameCanvas.state);
	}

	@Test
	public void equippingChangesTheStatAndUnequipReturnsThePiece() {
		GameData.addEquipment(1, false); // 铁剑, weapon of the swordsman
		GameData.addEquipment(17, false); // 护符, accessory
		Settings u = member(0);
		int attack = u.attack;
		openTab(1);
		assertEquals(30, GameCanvas.state);
		key(-5);
		assertEquals(40, GameCanvas.state);
		// The accessory is left out of the weapon slot's list, leaving the unequip row and the
		// sword.
		assertEquals("unequip row and the sword only", 2, c().filteredIndices.length);
		key(-2);
		key(-5);
		assertEquals(30, GameCanvas.state);
		assertEquals(1, u.equipTable[0][0]);
		assertEquals(attack + 25, u.attack);
		// The sword has left the bag and only the accessory remains.
		assertEquals(1, GameData.equipment.size());
		// slot 2 takes accessories; its list names the stats as the equipment page does
		key(-2);
		key(-2);
		// The labels drawn on the equipment page are captured before the list opens and must be
		// drawn again on the list.
		String page = labels();
		key(-5);
		assertEquals(page, labels());
		assertEquals(2, c().filteredIndices.length);
		key(-2);
		key(-5);
		assertEquals(17, u.equipTable[2][0]);
		assertEquals(attack + 25 + 6, u.attack);
		// Two ups go back to slot 0; row 0 of its list unequips, taking the sword's 25 off and
		// putting it back in the bag beside nothing else.
		key(-1);
		key(-1);
		key(-5);
		key(-5); // row 0: unequip
		assertEquals(-1, u.equipTable[0][0]);
		assertEquals(attack + 6, u.attack);
		assertEquals(1, GameData.equipment.size());
	}

	@Test
	public void potionHealsTheChosenMemberAndIsUsedUp() {
		Settings u = member(1);
		u.hp = 10;
		openTab(2);
		assertEquals(31, GameCanvas.state);
		key(-5); // 小生命药 x3 on the first row
		assertEquals(49, GameCanvas.state);
		// Member 0 is at full hp, so the potion is refused and the stack keeps its 3.
		key(-5); // member 0 is unhurt
		assertEquals("状态已满！", toast());
		dismissToast();
		assertEquals(3, ((short[]) GameData.consumables.elementAt(0))[1]);
		key(-4);
		key(-5);
		// Healing from 10 gives at most 110 and is capped at maxHp.
		assertEquals(Math.min(u.maxHp, 110), u.hp);
		assertEquals(2, ((short[]) GameData.consumables.elementAt(0))[1]);
		dismissToast();
		// Two more uses take the stack from 2 to 0; after the last one the row is gone and the
		// screen falls back to the bag (31).
		u.hp = 1;
		key(-5);
		dismissToast();
		u.hp = 1;
		key(-5);
		assertEquals("the last one is used up", 31, GameCanvas.state);
		assertNull(GameData.findRow(GameData.consumables, 0));
	}

	@Test
	public void partyItemHealsEveryoneAndSaveItemOpensTheSaveScreen() {
		GameData.addConsumable(GameData.consumables, GameData.consumableTable, 11, 1, false); // 群疗药
		member(0).hp = 5;
		member(2).hp = 5;
		openTab(2);
		key(-2);
		key(-2);
		key(-5);
		assertEquals(49, GameCanvas.state);
		key(-5);
		// One fire heals both hurt members without picking a target, then the used-up item sends
		// the screen back to the bag.
		assertTrue(member(0).hp > 5 && member(2).hp > 5);
		assertEquals(31, GameCanvas.state);
		dismissToast();
		// The cursor now sits on item 21, whose use opens the save screen (12).
		assertEquals(21, ((short[]) GameData.consumables.elementAt(c().listIndex))[0]);
		key(-5); // 神秘果
		assertEquals(12, GameCanvas.state);
	}

	@Test
	public void fieldSpellHealsSpendsMpAndIsRefused() {
		openTab(3);
		assertEquals(32, GameCanvas.state);
		key(55);
		key(55); // the archer knows 治疗术
		Settings caster = member(2);
		key(-5);
		assertEquals(50, GameCanvas.state);
		// The first target, member 0, is at full hp, so the spell is refused.
		key(-5);
		assertTrue(toast().indexOf("生命已满") >= 0);
		dismissToast();
		Settings target = member(0);
		target.hp = 1;
		int mp = caster.mp;
		key(-5);
		assertTrue(target.hp > 1);
		// A successful cast costs 20 MP; with 19 the cast is refused and the target keeps 1 hp.
		assertEquals(mp - 20, caster.mp);
		caster.mp = 19;
		target.hp = 1;
		key(-5);
		assertTrue(toast().indexOf("法力不足") >= 0);
		assertEquals(1, target.hp);
		dismissToast();
		key(-7);
		assertEquals(32, GameCanvas.state);
	}

	@Test
	public void talentUpgradeNeedsItsFlagPotentialAndTheTalentAbove() {
		openTab(4);
		// Without flag 222 the talent tab stays closed: the menu remains on 29 with a toast.
		assertEquals("locked until flag 222", 29, GameCanvas.state);
		dismissToast();
		Script.flags[222] = 1;
		// The cursor is still on tab 4, so fire alone opens the talent grid (47) once the flag is
		// set.
		key(-5);
		assertEquals(47, GameCanvas.state);
		Settings u = member(0);
		key(-5);
		assertEquals(48, GameCanvas.state);
		key(-5);
		assertTrue(toast().indexOf("潜力点不足") >= 0);
		assertEquals(0, u.talentGrid[0][1]);
		dismissToast();
		u.skillPoints = 3;
		// With 3 points, fire picks the cell and fire confirms: row 0 reaches level 1 for one
		// point and teaches skill 5.
		key(-5);
		key(-5);
		assertEquals(47, GameCanvas.state);
		assertEquals(1, u.talentGrid[0][1]);
		assertEquals(2, u.skillPoints);
		assertTrue("learned 重击", u.indexOfSkill(5) >= 0);
		dismissToast();
		key(-2);
		key(-2); // tier 2 needs tier 1 full
		key(-5);
		key(-5);
		assertTrue(toast().startsWith("需要"));
		assertEquals(0, u.talentGrid[2][1]);
		dismissToast();
		// Back up one row, tier 1 costs 2 points, leaving 0, and its modifier 6 lands in column 3
		// of skill 5's row.
		key(-1);
		key(-5);
		key(-5); // tier 1 costs 2: 重击强化 writes its modifier into the skill row
		assertEquals(1, u.talentGrid[1][1]);
		assertEquals(0, u.skillPoints);
		assertEquals(6, u.skills[u.indexOfSkill(5)][3]);
	}

	@Test
	public void artifactEquipsIntoASlotWithItsEffectAndRefusals() {
		openTab(5);
		assertEquals(29, GameCanvas.state);
		dismissToast();
		Script.flags[206] = 1;
		key(-5);
		assertEquals(55, GameCanvas.state);
		key(-4); // slot 2
		key(-5);
		assertEquals(56, GameCanvas.state);
		key(-2);
		// The third list row holds a kind 1 artifact; equipping it sets slot 2's owner to 1 and
		// makes 1 the first entry of activeMask.
		key(-2); // 回春镜 (kind 1)
		key(-5);
		assertEquals(55, GameCanvas.state);
		assertEquals(1, KeySlotRegistry.slotOwner[2]);
		assertEquals(1, KeySlotRegistry.activeMask[0]);
		key(-1); // slot 0: the same artifact is refused
		key(-5);
		key(-2);
		key(-2);
		key(-5);
		assertEquals("已装备！", toast());
		dismissToast();
		key(-2); // kind 2: story
		key(-5);
		assertTrue(toast().indexOf("剧情") >= 0);
		dismissToast();
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		key(-5); // kind 5: purchase
		assertTrue(toast().indexOf("购买") >= 0);
		assertEquals(56, GameCanvas.state);
		dismissToast();
		key(-7);
		// Right again reaches slot 2, and row 0 of its list releases it: owner -1, activeMask
		// null, and artifact 1's state back to 2.
		key(-4);
		key(-5);
		key(-5); // row 0 releases slot 2
		assertEquals(-1, KeySlotRegistry.slotOwner[2]);
		assertNull(KeySlotRegistry.activeMask);
		assertEquals(2, KeySlotRegistry.slotState[1]);
	}

	@Test
	public void newGameEmptiesTheArtifactSlots() {
		KeySlotRegistry.acquireSlot(0, 3);
		c().game.newGame();
		assertEquals(-1, KeySlotRegistry.slotOwner[3]);
		assertFalse(KeySlotRegistry.stateZeroSet);
		assertEquals(2, KeySlotRegistry.slotState[0]);
	}

	@Test
	public void taskListFromTheWorldSwitchesTabsAndReturns() {
		// Key 42 opens the task list (34); right switches to a tab without a list, and right again
		// to one whose first line is sized from the first task's name.
		key(42);
		until(34, 5);
		assertSame(GameData.taskIds, c().currentList);
		key(-4);
		assertNull(c().currentList);
		key(-4);
		assertEquals(Resources.names[GameData.taskIds[0]][1].length() - 4, c().charTable[0].length);
		key(42);
		assertEquals(7, GameCanvas.state);
	}

	/** Pages a tutorial with fire until it ends; returns the number of fire presses. */
	static int runTutorial() {
		key(42);
		assertTrue(c().busy);
		int presses = 0;
		// Lets the text run for 39 frames before each fire press, for at most 2000 passes, and
		// counts the presses until busy clears.
		for (int i = 0; i < 2000 && c().busy; i++) {
			if (i % 40 == 39) {
				key(-5);
				presses++;
			} else {
				frame();
			}
		}
		assertFalse(c().busy);
		return presses;
	}

	@Test
	public void tutorialsRunOnTalentArtifactAndEnchantScreens() {
		Script.flags[222] = 1;
		Script.flags[206] = 1;
		openTab(4);
		// Both flags are set up front so the talent and artifact tabs open; the artifact tutorial
		// ends in the list (56), and after resetSelection the next tutorial ends on 51.
		assertTrue("seven text boxes", runTutorial() >= 7);
		assertEquals(47, GameCanvas.state);
		key(-7);
		key(-2);
		key(-5);
		assertEquals(55, GameCanvas.state);
		runTutorial();
		assertEquals("its fire step opened the list", 56, GameCanvas.state);
		GameCanvas.resetSelection();
		runTutorial();
		assertEquals(51, GameCanvas.state);
	}
}
