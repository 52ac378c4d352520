/*
 * Checks that a game saved through the save item and save screen loads back in full, and that an
 * empty slot is refused at load. Tests run in name order because b_ reads the record store that a_
 * wrote. setPlay sets every saved value from one number k, and play prints those values as text,
 * so a save is checked by comparing two strings: the text taken before saving must return after k
 * changes and slot 1 is loaded.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record store, the two save slots, the save item, the load screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {

	@BeforeClass
	public static void boot() {
		start();
	}

	/** Sets every saved part of the game to values made from k (the hero is moved by keys). */
	static void setPlay(int k) {
		// k = 1 and k = 2 differ in every value, e.g. party {0,1,2} against {1,0}, talent row 3
		// against row 6, finishedTaskIds null against {0}.
		GameData.money = 1000 * k;
		for (int u = 0; u < 3; u++) {
			Settings s = GameData.units[u];
			s.level = (byte) (2 + k + u);
			// The level sets stat first; hp and mp are set only after recomputeStats so they sit
			// below the new maxima.
			s.stat = Settings.computeStat(s.typeId, s.level);
			s.exp = 7 * k + u;
			s.skillPoints = 3 * k;
			s.equipTable[0][0] = -1;
			s.equipTable[1] = new short[] {(short) k, 4, 5, (short) u, 0, 0, 1};
			s.skills = new byte[k][];
			for (int i = 0; i < k; i++)
				s.skills[i] = new byte[] {(byte) (i + u), 0, 0, 0};
			s.talentGrid[3 * k][1] = (byte) (k + u);
			s.recomputeStats();
			s.hp = s.maxHp - k - u;
			s.mp = s.maxMp - k;
		}
		GameData.party = k == 1 ? new byte[] {0, 1, 2} : new byte[] {1, 0};
		GameData.consumables.removeAllElements();
		GameData.addConsumable(GameData.consumables, GameData.consumableTable, 3 + k, 2 * k, false);
		GameData.equipment.removeAllElements();
		GameData.addEquipment(k, false);
		GameData.gems.removeAllElements();
		GameData.addGem(k, 2, 1, 3 * k, false);
		GameData.materials.removeAllElements();
		GameData.addConsumable(GameData.materials, GameData.materialDefs, k, 5, false);
		KeySlotRegistry.slotOwner[k] = (byte) k;
		KeySlotRegistry.slotState[k] = 3;
		KeySlotRegistry.activeMask = new byte[] {(byte) k, 9};
		KeySlotRegistry.stateElevenSet = k == 1;
		KeySlotRegistry.recoverMp = (byte) k;
		Script.flags[206] = (byte) k;
		Script.flags[222] = (byte) (k - 1);
		GameData.taskIds = new byte[] {(byte) k};
		GameData.finishedTaskIds = k == 1 ? null : new byte[] {0};
		Stats.luck = k;
	}

	/** Everything a save must keep, as text. */
	static String play() {
		StringBuffer b = new StringBuffer("money " + GameData.money + " party " + str(GameData.party));
		for (int u = 0; u < 3; u++) {
			Settings s = GameData.units[u];
			b.append("\nunit " + s.level + " " + s.hp + "/" + s.maxHp + " " + s.mp + "/" + s.maxMp + " exp " + s.exp
					+ " atk " + s.attack + " pts " + s.skillPoints);
			for (int i = 0; i < 4; i++)
				b.append(" e" + str(s.equipTable[i]));
			for (int i = 0; s.skills != null && i < s.skills.length; i++)
				b.append(" s" + str(s.skills[i]));
			for (int i = 0; i < 15; i++)
				b.append(" t" + str(s.talentGrid[i]));
		}
		java.util.Vector[] lists = {GameData.consumables, GameData.equipment, GameData.gems, GameData.materials};
		for (int l = 0; l < 4; l++) {
			b.append("\nlist");
			for (int i = 0; i < lists[l].size(); i++)
				b.append(" " + str((short[]) lists[l].elementAt(i)));
		}
		b.append("\nartifacts " + str(KeySlotRegistry.slotOwner) + str(KeySlotRegistry.slotState) + str(KeySlotRegistry.activeMask)
				+ KeySlotRegistry.stateElevenSet + KeySlotRegistry.recoverMp);
		// The flags == Config.flags part records whether both names point to the same array, not
		// whether their contents match.
		b.append("\nflags " + str(Script.flags) + (Script.flags == Config.flags) + " tasks " + str(GameData.taskIds)
				+ str(GameData.finishedTaskIds) + " stats " + Stats.luck);
		b.append("\nmap " + GameData.mapId + " hero " + GameData.hero.x + "," + GameData.hero.y);
		return b.toString();
	}

	static String str(byte[] a) {
		// A null array, such as finishedTaskIds for k = 1, prints as "null"; {0,1,2} prints as
		// "[0,1,2,]".
		if (a == null)
			return "null";
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < a.length; i++)
			b.append(a[i] + ",");
		return b.append("]").toString();
	}

	static String str(short[] a) {
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < a.length; i++)
			b.append(a[i] + ",");
		return b.append("]").toString();
	}

	/** World -> party menu -> system menu (tab 7) -> its load entry. */
	static void openLoadFromSystemMenu() {
		// Up from tab 0 wraps to tab 7; fire opens the system menu (3), and fire again its load
		// screen (27).
		key(-6);
		until(29, 5);
		key(-1);
		key(-5);
		assertEquals(3, GameCanvas.state);
		key(-5);
		assertEquals(27, GameCanvas.state);
	}

	@Test
	public void a_savedGameLoadsBackThroughTheSaveAndLoadScreens() {
		toMainMenu();
		frames(100);
		key(-5); // new game
		until(7, 300);
		GameData.noEncounter = true; // no random battle while walking here
		setPlay(1);
		// The world takes keys only after a few frames, so the hero's one-tile step is part of the
		// saved text.
		frames(4); // the world takes keys after a few frames
		key(-4); // the hero walks one tile
		frames(8);
		String saved = play();

		// party menu -> bag -> the save item (consumable 21, the second row)
		GameData.addConsumable(GameData.consumables, GameData.consumableTable, 21, 1, false);
		key(-6);
		until(29, 5);
		key(-2);
		key(-2);
		key(-5);
		assertEquals(31, GameCanvas.state);
		key(-2);
		key(-5);
		// Using the save item opens the save screen (12) and uses it up.
		assertEquals(12, GameCanvas.state);
		assertEquals(0, GameData.countConsumable(GameData.consumables, GameData.consumableTable, 21));
		dismissToast();
		key(-2); // slot 1
		key(-5);
		// confirmed stays true while the slot is written, and the right soft key is ignored until
		// it clears, within 20 frames.
		assertTrue(GameCanvas.instance.confirmed);
		key(-7); // back is locked while saving
		assertEquals(12, GameCanvas.state);
		for (int i = 0; i < 20 && GameCanvas.instance.confirmed; i++)
			frame();
		assertFalse(GameCanvas.instance.confirmed);
		// Slot 1's header has two positive entries, and its stored party and flags rows are
		// checked byte by byte.
		assertTrue(GameCanvas.recordHeaders[1][0] > 0 && GameCanvas.recordHeaders[1][1] > 0);
		assertEquals("[0,1,2,]", str(GameCanvas.recordBuf[1]));
		assertEquals("[3,4,5,]", str(GameCanvas.recordFlags[1]));
		key(-7);
		key(-7);
		key(-7);
		until(7, 20);

		setPlay(2);
		key(-3);
		frames(8);
		key(-3);
		frames(8);
		// From the saved x of 96, two steps left give 64, so the hero's position differs from the
		// save as well.
		assertEquals(64, GameData.hero.x);
		assertFalse(saved.equals(play()));

		openLoadFromSystemMenu();
		key(-2); // slot 1
		key(-5);
		// Loading slot 1 goes through state 1 back to the world, where every printed value must
		// equal the save.
		assertEquals(1, GameCanvas.state);
		until(7, 300);
		assertEquals(saved, play());
	}

	@Test
	public void b_emptySlotIsRefusedAndTheStartPutsTheCursorOnLoad() {
		// the start's loading phase, as the next start runs it (the record store persists)
		GameCanvas.switchState((byte) -1);
		until(2, 30);
		assertEquals(1, GameCanvas.frameCounter);
		String loaded = play();
		key(-5);
		assertEquals(27, GameCanvas.state);
		// Slot 0 was never written, so choosing it leaves the load screen open with a message and
		// the game unchanged.
		assertEquals(0, GameCanvas.recordHeaders[0][0]); // slot 0 was never saved: "无记录"
		key(-5);
		assertEquals(27, GameCanvas.state);
		assertEquals("无效记录", new String(GameCanvas.textLines[0]));
		assertEquals(loaded, play());
	}
}
