/*
 * Turns each key press into an action for whichever screen is current, using the static `state`
 * byte as a screen id and `switchState` to move between screens. Many screens share a few cursor
 * fields: `frameCounter` for short fixed menus, `listIndex`/`scrollOffset3` for scrolling lists,
 * and `previousState` for the screen a back key returns to. Input is dropped while
 * `inputLockCount` or `pendingAction` is positive, and during a fade a key only advances
 * `animStep` from 3 to 4. Confirm screens read values such as `costAmount`, `pendingItemId` and
 * `lastPress`, which the screen before them sets, so the screens must be entered in that order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that holds the screen state machine together with every per-screen cursor, selection and
 * pending value that the key handlers read and write.
 */
public final class GameCanvas extends Canvas {
	protected static final byte KEY_SELECT = 5;
	protected static final byte CMD_RIGHT = -52;
	/**
	 * Starts at -5, so the first key presses go to `StartScreen.keyPressed` until the state
	 * changes.
	 */
	static byte state = -5;
	/**
	 * Screens -50, 4, 5, 6, 11's neighbours and 100 return here on their back key, so it must hold
	 * the screen that opened them.
	 */
	static byte previousState = -5;
	/**
	 * Reused as the cursor of every small fixed menu: 0..6 in state 2, 0..3 in state 3,
	 * 0..maxCursor-1 in states 5/6, 0..levelCaps.length in state 46, and indexes into craftIds and
	 * optionNames in states 63 and 115.
	 */
	static int frameCounter = 0;
	/**
	 * Any positive value blocks all key handling, just as a positive `inputLockCount` does.
	 */
	static byte pendingAction;
	GameData game;
	static ScreenManager menuHandler;
	byte nextState;
	static boolean dirty;
	int introFrame = 0;
	/**
	 * Only its length matters here: it bounds the state-3 menu cursor to 0..3 with wrap-around.
	 */
	byte[] menuItems = {1, 2, 3, 4};
	byte actionIndex;
	/**
	 * Its length of 8 bounds `actionIndex` in state 29, whose confirm switch handles indices 0..7.
	 */
	byte[] actionOptions = {0, 1, 3, 4, 5, 6, 7, 8};
	byte selectedSlot;
	int itemIndex;
	/**
	 * Index of the first visible row for whichever list screen is active. Each screen keeps the
	 * cursor inside a window of 3, 4 or 5 rows from this offset, and it is reset to 0 whenever a
	 * list screen is entered.
	 */
	int scrollOffset3;
	/**
	 * Rows of the state-40 equip list. Row 0 means unequip, and any other entry is an index into
	 * `GameData.equipment`.
	 */
	short[] filteredIndices;
	byte cursorIndex;
	int listIndex;
	Vector items;
	/**
	 * Gem indices that state 54 lets the player choose from. It may be null, and the down key then
	 * returns early.
	 */
	short[] candidates;
	/**
	 * This flag and `fireHeld` are only raised by the up and down keys on the quantity screens 39
	 * and 59. They do not change a value directly.
	 */
	boolean keyHeld;
	boolean fireHeld;
	byte itemSlot;
	static byte attackMode;
	boolean confirmed;
	static byte inputLockCount = 0;
	static int selectedIndex;
	static String[] itemLabels;
	static boolean hasSaveSlots;
	static boolean advanceRequested;
	/**
	 * Upper bound for the state-5/6 cursor, which stays in 0..maxCursor-1 and does not wrap.
	 */
	private int maxCursor;
	static boolean keyHandled;
	public static boolean selectHeld = false;
	static int craftMode;
	public static boolean fadeIn;
	public static byte animStep;
	byte selectedTab;
	int recipeIndex;
	static char[][] charTable = new char[2][];
	byte[] currentList;
	/**
	 * The state-46 cursor runs from 0 to levelCaps.length inclusive. The extra last position opens
	 * the purchase screen 63 instead of a level entry.
	 */
	byte[] levelCaps = {2, 3, 4, 6};
	String[] optionNames = {"名剑风流", "篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿"};
	byte pulseTimer;
	static int gridIndex;
	/**
	 * This id and `pendingItemType` are read by the target screens 49 and 50. Type 1 acts on the
	 * party member at `activeIndex`; type 2 acts on every member that accepts it.
	 */
	static int pendingItemId;
	static int pendingItemType;
	/**
	 * Lowers a spell's mp cost with integer rounding down, e.g. mpCost 30 at 20 gives 30*80/100 =
	 * 24.
	 */
	static int discountPercent;
	static int activeIndex;
	/**
	 * Timing counter for an inlay. Its distance from 60 sets the bonus when the player stops the
	 * animation in state 51.
	 */
	static int attackCounter = 0;
	/**
	 * While true, state 51 ignores back and tab keys, so the inlay cannot be left halfway.
	 */
	static boolean animating;
	static int menuTab;
	/**
	 * This index into `GameData.equipment` and `lastPress`, an index into `GameData.gems`, use -1
	 * to mean nothing has been chosen yet.
	 */
	static int selectedItemIndex = -1;
	static int lastPress = -1;
	static int attackInterval;
	/**
	 * Fee worked out before entering confirm state 52 or 61. Those states compare it with
	 * `GameData.money`.
	 */
	int costAmount;
	int selectedGridIndex;
	int animTick;
	int confirmIndex;
	/**
	 * State 63 uses these values as indices into `Shop.purchases` and passes them to
	 * `selectRecipe`.
	 */
	byte[] craftIds = {5, 9, 10, 11};
	short[][] ambientScript;
	int refreshFlag;
	static final byte MODE_HOME = 2;

	// Dispatches a key press to the handler of the current screen state.
	public void handleKey(int keyCode) {
		// All input is ignored while either counter is positive. The whole handler sits inside
		// this guard.
		if (inputLockCount <= 0 && pendingAction <= 0) {
			// During a fade, a key only moves `animStep` from 3 to 4 and is otherwise swallowed.
			if (fadeIn) {
				if (animStep == 3) {
					animStep = 4;
				}
				return;
			}
			// 53 is Canvas.KEY_NUM5. Together with -5 and -6 it is the confirm group, which raises
			// `selectHeld`.
			if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
				selectHeld = true;
			}
			keyHandled = true;
			switch (state) {
			case -52:
				switch (keyCode) {
				case -7:
					switchState(MODE_HOME);
					break;
				case -6:
				case -5:
				case 53:
					GameMIDlet.instance.showMoreGames();
					break;
				default:
					break;
				}
				break;
			case -51:
				switch (keyCode) {
				case -7:
					GameMIDlet.quit();
					break;
				case -6:
				case -5:
				case 53:
					GameMIDlet.instance.showMoreGames();
					GameMIDlet.quit();
					break;
				default:
					break;
				}
				break;
			// The confirm keys return to `previousState`, and -7 moves on to -51, where confirm
			// opens more games and then quits.
			case -50:
				switch (keyCode) {
				case -7:
					switchState((byte) -51);
					break;
				case -6:
				case -5:
				case 53:
					switchState(previousState);
					break;
				default:
					break;
				}
				break;
			case -5:
				StartScreen.keyPressed(keyCode);
				break;
			case -2:
				switch (keyCode) {
				// Both branches start the title music and go to state -1. This one sets the volume
				// to 0 first.
				case -7:
					SoundPlayer.setVolume(0);
					SoundPlayer.play(SoundPlayer.titleMusic, -1);
					switchState((byte) -1);
					break;
				case -6:
				case -5:
				case 53:
					SoundPlayer.play(SoundPlayer.titleMusic, -1);
					switchState((byte) -1);
					break;
				default:
					break;
				}
				break;
			case 0:
				switch (keyCode) {
				case -6:
					switchState(MODE_HOME);
					break;
				default:
					break;
				}
				break;
			case 2:
				// Keys are ignored until the intro animation has reached frame 95.
				if (introFrame < 95) {
					return;
				}
				switch (keyCode) {
				case -7:
					Util.openPage(242);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCounter) {
					case 0:
						// `newGame` runs before the switch to state 1, and the started flag is set
						// afterwards.
						game.newGame();
						switchState((byte) 1);
						GameData.started = true;
						break;
					case 1:
						// `attackMode` also serves as the chosen save slot for state 27, which
						// passes it to `loadRecord`.
						attackMode = 0;
						switchState((byte) 27);
						break;
					case 2:
						GameMIDlet.instance.showMoreGames();
						break;
					case 3:
						switchState((byte) 4);
						break;
					case 4:
						switchState((byte) 5);
						break;
					case 5:
						switchState((byte) 6);
						break;
					case 6:
						switchState((byte) -50);
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					// Wraps over the seven main-menu entries 0..6. Entry 6 leads to state -50.
					frameCounter = (frameCounter == 6) ? 0 : frameCounter + 1;
					break;
				case -3:
				case 52:
					frameCounter = (frameCounter == 0) ? 6 : frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (keyCode) {
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCounter) {
					case 0:
						attackMode = 0;
						switchState((byte) 27);
						break;
					case 1:
						switchState((byte) 5);
						break;
					case 2:
						switchState((byte) 4);
						break;
					case 3:
						switchState((byte) 100);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					frameCounter = frameCounter == menuItems.length - 1 ? 0
							: frameCounter + 1;
					break;
				case -1:
				case 50:
					frameCounter = frameCounter == 0 ? menuItems.length - 1
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (keyCode) {
				case -11:
				case -7:
					switchState(previousState);
					break;
				case -4:
				case 54:
					// Steps are ±20. The effect sound plays as audible feedback, and any clamping
					// is left to `setVolume`.
					SoundPlayer.setVolume(SoundPlayer.volume + 20);
					SoundPlayer.play(SoundPlayer.effectSound, -1);
					break;
				case -3:
				case 52:
					SoundPlayer.setVolume(SoundPlayer.volume - 20);
					SoundPlayer.play(SoundPlayer.effectSound, -1);
					break;
				default:
					break;
				}
				break;
			case 5:
			case 6:
				switch (keyCode) {
				case -7:
					switchState(previousState);
					break;
				case -4:
				case 54:
					if (frameCounter < maxCursor - 1) {
						frameCounter++;
					}
					break;
				case -3:
				case 52:
					if (frameCounter > 0) {
						frameCounter--;
					}
					break;
				default:
					break;
				}
				break;
			case 7:
				// The game world always sees the key first. Menu and toggle keys act only while
				// `Script.idle` is set and the current scene allows the menu.
				game.keyPressed(keyCode);
				if (Script.idle) {
					switch (keyCode) {
					case -6:
						if (GameData.scenes[GameData.sceneIndex].menuAllowed) {
							switchState((byte) 28);
							nextState = 29;
							actionIndex = 0;
						}
						break;
					case 42:
						if (GameData.scenes[GameData.sceneIndex].menuAllowed) {
							// State 28 is entered with `nextState` 34 recorded, so the task list
							// opens after it.
							switchState((byte) 28);
							nextState = 34;
							currentList = GameData.taskIds;
							selectedTab = 0;
							recipeIndex = 0;
							scrollOffset3 = 0;
							if (currentList != null) {
								// Parses the description of the first task into `charTable`. This
								// is skipped when there is no task list.
								parseCharTable(TextTable.entries[currentList[recipeIndex]][1], charTable);
							}
						}
						break;
					case 55:
						// Key 55 (KEY_NUM7) toggles `noEncounter` only when `Shop.unlocked` is
						// set. The inner `break` stops a disable from falling through into the
						// enable below.
						if (Shop.unlocked) {
							if (GameData.noEncounter) {
								GameData.noEncounter = false;
								startText("不遇敌关闭");
								break;
							}
							GameData.noEncounter = true;
							startText("不遇敌开启");
						}
						break;
					default:
						break;
					}
				}
				break;
			case 8:
				switchState((byte) 18);
				break;
			case 10:
			case 21:
				switch (keyCode) {
				case -5:
				case 53:
					// States 10 and 21 only record a request to advance, and other code acts on
					// it.
					advanceRequested = true;
					break;
				default:
					break;
				}
				break;
			case 11:
				switch (keyCode) {
				case -7:
					// Back leaves only when save slots exist, and it clears the selection to -1.
					// Up and down clamp to the label range instead of wrapping.
					if (hasSaveSlots) {
						switchState((byte) 7);
						selectedIndex = -1;
					}
					break;
				case -6:
				case -5:
				case 53:
					switchState((byte) 7);
					break;
				case -2:
				case 56:
					selectedIndex = Math.min(selectedIndex + 1,
							itemLabels.length - 1);
					break;
				case -1:
				case 50:
					selectedIndex = Math.max(selectedIndex - 1, 0);
					break;
				default:
					break;
				}
				break;
			case 12:
			case 27:
				switch (keyCode) {
				case -7:
					// In state 12, confirm sets `confirmed`, which then locks both back and the
					// slot toggle.
					if (!confirmed) {
						switchState(previousState);
					}
					break;
				case -6:
				case -5:
				case 53:
					if (state == 12) {
						confirmed = true;
						break;
					}
					if (state == 27) {
						// State 27 starts play only if the record in the chosen slot loads.
						// Otherwise it shows an invalid-record message and stays.
						if (loadRecord(attackMode, true)) {
							GameData.started = true;
							switchState((byte) 1);
						} else {
							startText("无效记录");
						}
					}
					break;
				case -2:
				case -1:
				case 50:
				case 56:
					if (!confirmed) {
						// Only two slots, 0 and 1, so any vertical key flips between them.
						attackMode = (byte) (attackMode == 0 ? 1 : 0);
					}
					break;
				default:
					break;
				}
				break;
			case 19:
				GameData.dialog.keyPressed(keyCode);
				break;
			case 25:
				switch (keyCode) {
				case -6:
					if (dirty) {
						switchState((byte) 7);
					}
					break;
				default:
					break;
				}
				break;
			case 29:
				switch (keyCode) {
				case -7:
					// State 28 is entered with `nextState` 7 recorded, leading back to the world.
					switchState((byte) 28);
					nextState = 7;
					break;
				case -6:
				case -5:
				case 53:
					switch (actionIndex) {
					case 0:
						switchState((byte) 33);
						GameData.memberIndex = 0;
						break;
					case 1:
						switchState((byte) 30);
						selectedSlot = 0;
						GameData.memberIndex = 0;
						break;
					case 2:
						switchState((byte) 31);
						cursorIndex = 0;
						setItems(GameData.consumables, GameData.consumableDefs);
						break;
					case 3:
						switchState((byte) 32);
						itemSlot = 0;
						scrollOffset3 = 0;
						GameData.memberIndex = 0;
						break;
					case 4:
						// The skill screen opens only after script flag 222 is set, and the craft
						// screen in case 5 needs flag 206.
						if (Script.flags[222] == 0) {
							startText("功能尚未开启");
							break;
						}
						switchState((byte) 47);
						GameData.memberIndex = 0;
						gridIndex = 0;
						break;
					case 5:
						if (Script.flags[206] == 0) {
							startText("功能尚未开启");
							break;
						}
						switchState((byte) 55);
						selectedGridIndex = 0;
						break;
					case 6:
						switchState((byte) 34);
						currentList = GameData.taskIds;
						selectedTab = 0;
						recipeIndex = 0;
						scrollOffset3 = 0;
						if (currentList != null) {
							parseCharTable(TextTable.entries[currentList[recipeIndex]][1], charTable);
						}
						break;
					case 7:
						switchState((byte) 3);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					actionIndex = (byte) (actionIndex == actionOptions.length - 1 ? 0
							: actionIndex + 1);
					break;
				case -1:
				case 50:
					actionIndex = (byte) (actionIndex == 0 ? actionOptions.length - 1
							: actionIndex - 1);
					break;
				default:
					break;
				}
				break;
			case 30:
				switch (keyCode) {
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case -5:
				case 53:
					// The candidate equipment is filtered for the selected slot before entering
					// state 40 with its cursor and scroll reset.
					buildFilteredList(getSelectedValue());
					switchState((byte) 40);
					itemIndex = 0;
					scrollOffset3 = 0;
					break;
				case -2:
				case 56:
					// Equipment slots wrap in 0..3. Key 55 cycles the party member with modulo and
					// returns to slot 0.
					selectedSlot = (byte) (selectedSlot == 3 ? 0 : selectedSlot + 1);
					break;
				case -1:
				case 50:
					selectedSlot = (byte) (selectedSlot == 0 ? 3 : selectedSlot - 1);
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					selectedSlot = 0;
					break;
				default:
					break;
				}
				break;
			case 31:
				switch (keyCode) {
				// 返回键
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				// 点击确定键使用物品
				case -6:
				case -5:
				case 53:
					// `cursorIndex` is the tab: 0 consumables, 1 equipment, 2 gems, 3 materials.
					// Only tab 0 uses an item, identified by element [0] of the selected
					// consumable entry.
					switch (cursorIndex) {
					case 0:
						if (GameData.consumables.size() > 0) {
							useItem(((short[]) GameData.consumables.elementAt(listIndex))[0]);
						}
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					cursorIndex = (byte) (cursorIndex + 1 < 4 ? cursorIndex + 1 : 0);
					switch (cursorIndex) {
					case 0:
						// Tabs 0 and 3 load their entries into `items` through `setItems`. Tabs 1
						// and 2 are read straight from GameData, so only the cursor is reset.
						setItems(GameData.consumables, GameData.consumableDefs);
						break;
					case 1:
					case 2:
						listIndex = 0;
						scrollOffset3 = 0;
						break;
					case 3:
						setItems(GameData.materials, GameData.materialDefs);
						break;
					default:
						break;
					}
					resetScroll();
					break;
				case -3:
				case 52:
					cursorIndex = (byte) (cursorIndex - 1 >= 0 ? cursorIndex - 1
							: 3);
					switch (cursorIndex) {
					case 0:
						setItems(GameData.consumables, GameData.consumableDefs);
						break;
					case 1:
					case 2:
						listIndex = 0;
						scrollOffset3 = 0;
						break;
					case 3:
						setItems(GameData.materials, GameData.materialDefs);
						break;
					default:
						break;
					}
					resetScroll();
					break;
				case -2:
				case 56: {
					int size;
					// The list length follows the tab. The default branch covers tabs 0 and 3,
					// because `setItems` has filled `items` for them.
					switch (cursorIndex) {
					case 1:
						size = GameData.equipment.size();
						break;
					case 2:
						size = GameData.gems.size();
						break;
					default:
						size = items.size();
						break;
					}
					if (listIndex + 1 < size) {
						listIndex++;
						// Four-row window. With offset 0, moving from row 3 to row 4 raises the
						// offset to 1, showing rows 1..4.
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				}
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 32: {
				int count = 0;
				// The spell count stays 0 when the unit has no spells, so the down key cannot move
				// the cursor in that case.
				if (GameData.units[GameData.party[GameData.memberIndex]].spells != null) {
					count = GameData.units[GameData.party[GameData.memberIndex]].spells.length;
				}
				switch (keyCode) {
				case -11:
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case -5:
				case 53: {
					Unit unit = GameData.units[GameData.party[GameData.memberIndex]];
					if (unit.spells != null) {
						useSpell(unit.spells[itemSlot]);
					}
					break;
				}
				case -2:
				case 56:
					if (itemSlot + 1 < count) {
						itemSlot++;
						// Spell lists show three rows at a time.
						if (itemSlot >= scrollOffset3 + 3) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (itemSlot - 1 >= 0) {
						itemSlot--;
						if (itemSlot < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					itemSlot = 0;
					scrollOffset3 = 0;
					resetScroll();
					break;
				default:
					break;
				}
				break;
			}
			case 33:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					break;
				default:
					break;
				}
				break;
			case 34:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case -4:
				case 54:
					// With only two tabs, left and right both flip `selectedTab` and reload the
					// matching list from its first row.
					selectedTab = (byte) ((selectedTab + 1) % 2);
					currentList = (selectedTab == 0 ? GameData.taskIds : GameData.finishedTaskIds);
					recipeIndex = 0;
					scrollOffset3 = 0;
					if (currentList != null) {
						parseCharTable(TextTable.entries[currentList[recipeIndex]][1], charTable);
					}
					break;
				case -3:
				case 52:
					selectedTab = (byte) ((selectedTab + 1) % 2);
					currentList = (selectedTab == 0 ? GameData.taskIds : GameData.finishedTaskIds);
					recipeIndex = 0;
					scrollOffset3 = 0;
					if (currentList != null) {
						parseCharTable(TextTable.entries[currentList[recipeIndex]][1], charTable);
					}
					break;
				case -2:
				case 56:
					// `recipeIndex` is reset to 0 whenever `currentList` changes, so the up branch
					// below cannot index a null list. Only the down branch needs this check.
					if (currentList == null)
						return;
					if (recipeIndex < currentList.length - 1) {
						recipeIndex++;
						if (recipeIndex >= scrollOffset3 + 3) {
							scrollOffset3++;
						}
						parseCharTable(TextTable.entries[currentList[recipeIndex]][1], charTable);
					}
					break;
				case -1:
				case 50:
					if (recipeIndex > 0) {
						recipeIndex--;
						if (recipeIndex < scrollOffset3) {
							scrollOffset3--;
						}
						parseCharTable(TextTable.entries[currentList[recipeIndex]][1], charTable);
					}
					break;
				case 42:
					switchState((byte) 7);
					break;
				default:
					break;
				}
				break;
			case 38:
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case -5:
				case 53:
					// Loads the chosen shop entry before the quantity screen 39 opens. State 38
					// shows five rows.
					selectItemForBuy(listIndex);
					switchState((byte) 39);
					break;
				case -2:
				case 56:
					if (listIndex + 1 < items.size()) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 5) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 39:
				switch (keyCode) {
				case -7:
					switchState((byte) 38);
					break;
				case -6:
				case -5:
				case 53:
					// Buys with argument 100 and always returns to the shop list.
					buyItem(100);
					switchState((byte) 38);
					break;
				case -2:
				case 56:
					fireHeld = true;
					break;
				case -1:
				case 50:
					keyHeld = true;
					break;
				default:
					break;
				}
				break;
			case 40:
				switch (keyCode) {
				case -7:
					switchState((byte) 30);
					break;
				// 确定进行装备，第一项为卸下
				case -6:
				case -5:
				case 53: {
					short itemId = filteredIndices[itemIndex];
					// Row 0 unequips the slot. Other rows map through `filteredIndices` to an
					// equipment entry. This list uses four rows and no `resetScroll`.
					if (itemIndex == 0) {
						GameData.units[GameData.party[GameData.memberIndex]].unequip(selectedSlot);
					} else {
						GameData.units[GameData.party[GameData.memberIndex]].equip(
								(short[]) GameData.equipment.elementAt(itemId),
								selectedSlot);
					}
					switchState((byte) 30);
					break;
				}
				case -2:
				case 56:
					if (itemIndex + 1 < filteredIndices.length) {
						itemIndex++;
						if (itemIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					break;
				case -1:
				case 50:
					if (itemIndex - 1 >= 0) {
						itemIndex--;
						if (itemIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					break;
				default:
					break;
				}
				break;
			case 46:
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case 53:
				case -5:
					// The extra last position opens state 63 and needs flag 222.
					if (frameCounter == levelCaps.length) {
						if (Script.flags[222] == 0) {
							startText("功能尚未开启");
							break;
						}
						switchState((byte) 63);
						scrollOffset3 = 0;
						break;
					}
					// The cap message appears only when `ScreenManager.open` returns true for cap
					// 6 and an unlocked item exists.
					if (ScreenManager.open(levelCaps[frameCounter])
							&& (levelCaps[frameCounter] == 6 && hasUnlockedItem())) {
						startText("等级已达上限！");
					}
					break;
				case 56:
				case -2:
					frameCounter = frameCounter == levelCaps.length ? 0
							: frameCounter + 1;
					break;
				case 50:
				case -1:
					frameCounter = frameCounter == 0 ? levelCaps.length
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 47:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case 53:
				case -5:
					switchState((byte) 48);
					break;
				case -4:
				case 54:
					// The grid holds 15 cells in three groups of five. Left and right jump between
					// groups, e.g. 12 goes right to 2 and 2 goes left to 12.
					gridIndex = gridIndex >= 10 ? gridIndex - 10
							: gridIndex + 5;
					resetScroll();
					break;
				case -3:
				case 52:
					gridIndex = gridIndex < 5 ? gridIndex + 10
							: gridIndex - 5;
					resetScroll();
					break;
				case 56:
				case -2:
					// Up and down wrap inside a group of five, e.g. 4 goes down to 0 and 0 goes up
					// to 4.
					gridIndex = gridIndex % 5 == 4 ? gridIndex - 4
							: gridIndex + 1;
					resetScroll();
					break;
				case 50:
				case -1:
					gridIndex = gridIndex % 5 == 0 ? gridIndex + 4
							: gridIndex - 1;
					resetScroll();
					break;
				case 42:
					loadScript(0);
					refreshFlag = 1;
					gridIndex = 0;
					resetScroll();
					break;
				case 55:
					GameData.memberIndex = (byte) ((GameData.memberIndex + 1) % GameData.party.length);
					gridIndex = 0;
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 48:
				switch (keyCode) {
				case -7:
					switchState((byte) 47);
					break;
				case -6:
				case 53:
				case -5: {
					Unit unit = GameData.units[GameData.party[GameData.memberIndex]];
					// An upgrade needs three things: the talent is below its max level, the
					// previous talent in the same group is maxed, and the unit has enough
					// potential. Either way the screen returns to 47.
					if (unit.talents[gridIndex][1] == GameData.talentDefs[unit.talents[gridIndex][0]].maxLevel) {
						startText("等级已达最大！");
					} else if (gridIndex % 5 != 0
							&& GameData.talentDefs[unit.talents[gridIndex - 1][0]].maxLevel != unit.talents[gridIndex - 1][1]) {
						startText("需要：#B"
								+ GameData.talentDefs[unit.talents[gridIndex - 1][0]].name
								+ "#A"
								+ GameData.talentDefs[unit.talents[gridIndex - 1][0]].maxLevel + "级");
					} else if (unit.potential < gridIndex % 5 + 1) {
						startText("潜力点不足！");
					} else {
						applySkillUpgrade(unit);
					}
					switchState((byte) 47);
					break;
				}
				default:
					break;
				}
				break;
			case 49:
				switch (keyCode) {
				case -7:
					switchState((byte) 31);
					break;
				case -6:
				case 53:
				case -5: {
					switch (pendingItemType) {
					case 1:
						// A failed check returns before anything is consumed, so the item is kept
						// when no one can use it.
						if (!GameData.units[GameData.party[activeIndex]].canUseItem(pendingItemId)) {
							startText("#B状态已满！");
							return;
						}
						GameData.units[GameData.party[activeIndex]].applyItem(pendingItemId);
						startText("使用了#B" + GameData.consumableDefs[pendingItemId].name);
						break;
					case 2: {
						boolean hasAdded = false;
						for (int i = 0; i < GameData.party.length; i++) {
							if (GameData.units[GameData.party[i]].canUseItem(pendingItemId)) {
								hasAdded = true;
								GameData.units[GameData.party[i]].applyItem(pendingItemId);
							}
						}
						if (!hasAdded) {
							startText("#B状态已满！");
							return;
						}
						startText("使用了#B" + GameData.consumableDefs[pendingItemId].name);
						break;
					}
					default:
						break;
					}
					// One unit is consumed. The scroll is then clamped against the new list size
					// with a four-row window through the {index, offset, size, rows} array. The
					// screen returns to 31 only when the item ran out.
					boolean emptied = GameData.consume(GameData.consumables, pendingItemId, 1);
					int[] scroll = new int[]{listIndex, scrollOffset3, GameData.consumables.size(), 4};
					clampScroll(scroll);
					listIndex = scroll[0];
					scrollOffset3 = scroll[1];
					if (emptied) {
						switchState((byte) 31);
					}
					break;
				}
				case -4:
				case 54:
					if (pendingItemType == 1) {
						activeIndex = (activeIndex + 1) % GameData.party.length;
					}
					break;
				case -3:
				case 52:
					if (pendingItemType == 1) {
						// Adding the party length before the modulo keeps the value non-negative,
						// e.g. length 3 moves from 0 to 2.
						activeIndex = (activeIndex + GameData.party.length - 1) % GameData.party.length;
					}
					break;
				default:
					break;
				}
				break;
			case 50:
				switch (keyCode) {
				case -7:
					switchState((byte) 32);
					break;
				case -6:
				case 53:
				case -5: {
					Unit stat = GameData.units[GameData.party[GameData.memberIndex]];
					// Integer price after discount. Mana is deducted only below, after at least
					// one target received the spell.
					int realPrice = GameData.spellDefs[pendingItemId].mpCost * (100 - discountPercent) / 100;
					if (stat.mp < realPrice) {
						startText("#B法力不足！");
						return;
					}
					switch (pendingItemType) {
					case 1: {
						Unit stat2 = GameData.units[GameData.party[activeIndex]];
						if (!stat2.canReceive(pendingItemId)) {
							startText("#B生命已满！");
							return;
						}
						stat2.receiveSpell(stat, pendingItemId);
						break;
					}
					case 2: {
						boolean hasAdded = false;
						for (int i = 0; i < GameData.party.length; i++) {
							Unit stat3 = GameData.units[GameData.party[i]];
							if (stat3.canReceive(pendingItemId)) {
								stat3.receiveSpell(stat, pendingItemId);
								hasAdded = true;
							}
						}
						if (!hasAdded) {
							startText("#B生命已满！");
							return;
						}
						break;
					}
					default:
						break;
					}
					stat.mp -= realPrice;
					break;
				}
				case -4:
				case 54:
					if (pendingItemType == 1) {
						activeIndex = (activeIndex + 1) % GameData.party.length;
					}
					break;
				case -3:
				case 52:
					if (pendingItemType == 1) {
						activeIndex = (activeIndex + GameData.party.length - 1) % GameData.party.length;
					}
					break;
				default:
					break;
				}
				break;
			case 51:
				switch (keyCode) {
				case -7:
					if (!animating) {
						switchState((byte) 7);
					}
					break;
				case -6:
				case 53:
				case -5:
					// Tabs are 0 equipment, 1 gem and 2 confirm. Left and right toggle 0 and 1,
					// down jumps to 2 and up to 0.
					switch (menuTab) {
					case 0:
						switchState((byte) 53);
						listIndex = 0;
						cursorIndex = 1;
						scrollOffset3 = 0;
						break;
					case 1:
						switchState((byte) 54);
						listIndex = 0;
						cursorIndex = 1;
						scrollOffset3 = 0;
						if (selectedItemIndex == -1) {
							// Gem candidates are filtered by the selected equipment's category, or
							// with -1 when no equipment is chosen.
							candidates = filterIndices(-1);
							break;
						}
						short[] temp = (short[]) GameData.equipment.elementAt(selectedItemIndex);
						candidates = filterIndices(GameData.equipmentDefs[temp[0]].category);
						break;
					case 2:
						if (animating) {
							animating = false;
							// A second confirm during the animation stops it. The bonus is min(40,
							// |counter-60|) * power / 100, e.g. counter 45 with power 200 gives
							// 15*200/100 = 30.
							int temp6 = Math.abs(attackCounter - 60);
							short[] item = (short[]) GameData.gems.elementAt(lastPress);
							short[] equi = (short[]) GameData.equipment.elementAt(selectedItemIndex);
							int num5 = GemData.power(item[3], item[2]);
							equipItem(equi, item, Math.min(40, temp6) * num5 / 100);
							attackCounter = 0;
							break;
						}
						if (selectedItemIndex >= 0 && lastPress >= 0) {
							short[] temp3 = (short[]) GameData.gems.elementAt(lastPress);
							short[] temp4 = (short[]) GameData.equipment.elementAt(selectedItemIndex);
							// The fee is the equipment grade's inlay fee plus the gem fee indexed
							// by gem element [3]. It is stored for the confirm screen 52.
							costAmount = EquipData.inlayFee[GameData.equipmentDefs[temp4[0]].grade] + GemData.inlayFee[temp3[3]];
							switchState((byte) 52);
						}
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					if (!animating) {
						menuTab = (menuTab + 1) % 2;
					}
					break;
				case -2:
				case 56:
					if (!animating) {
						menuTab = 2;
					}
					break;
				case -1:
				case 50:
					if (!animating) {
						menuTab = 0;
					}
					break;
				case 42:
					if (!animating) {
						loadScript(5);
						menuTab = 0;
						refreshFlag = 1;
					}
					break;
				default:
					break;
				}
				break;
			case 52:
				switch (keyCode) {
				case -7:
					switchState((byte) 51);
					break;
				case -6:
				case -5:
				case 53: {
					// With too little money, `exitIfDone` is called and the screen stays put. No
					// money is checked again after this point.
					if (costAmount > GameData.money) {
						exitIfDone();
						break;
					}
					short[] temp4 = (short[]) GameData.equipment.elementAt(selectedItemIndex);
					animating = true;
					// The interval is chosen by equipment grade from a five-entry table, so the
					// grade must lie in 0..4.
					attackInterval = new byte[]{1, 1, 2, 2, 4}[GameData.equipmentDefs[temp4[0]].grade];
					switchState((byte) 51);
					break;
				}
				default:
					break;
				}
				break;
			case 53: // 选择装备
				switch (keyCode) {
				case -7:
					switchState((byte) 51);
					break;
				case -6:
				case -5:
				case 53:
					if (GameData.equipment.size() != 0) {
						selectedItemIndex = listIndex;
						// Picking new equipment clears the chosen gem when that gem no longer fits
						// the equipment's category.
						if (lastPress != -1) {
							short[] temp1 = (short[]) GameData.equipment.elementAt(selectedItemIndex);
							short[] temp2 = (short[]) GameData.gems.elementAt(lastPress);
							if (!matchesFilter(GameData.equipmentDefs[temp1[0]].category,
									GameData.gemDefs[temp2[0]].fitCategory)) {
								lastPress = -1;
							}
						}
					}
					switchState((byte) 51);
					break;
				case -2:
				case 56: {
					int size = GameData.equipment.size();
					if (listIndex + 1 < size) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					resetScroll();
					break;
				}
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 54:
				switch (keyCode) {
				case -7:
					switchState((byte) 51);
					break;
				case -6:
				case -5:
				case 53:
					if (candidates != null) {
						// Stores the gem index from the candidate row, not the row number itself.
						lastPress = candidates[listIndex];
					}
					switchState((byte) 51);
					break;
				case -2:
				case 56: {
					if (candidates == null)
						return;
					int size = candidates.length;
					if (listIndex + 1 < size) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					resetScroll();
					break;
				}
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 55:
				switch (keyCode) {
				case -7:
					switchState((byte) 29);
					break;
				case -6:
				case 53:
				case -5:
					switchState((byte) 56);
					confirmIndex = 0;
					scrollOffset3 = 0;
					break;
				case 54:
				case -4:
					// Each direction picks one fixed option 0..3. `animTick` restarts only when
					// the choice actually changes.
					if (selectedGridIndex != 2) {
						selectedGridIndex = 2;
						animTick = 0;
					}
					resetScroll();
					break;
				case 52:
				case -3:
					if (selectedGridIndex != 1) {
						selectedGridIndex = 1;
						animTick = 0;
					}
					resetScroll();
					break;
				case 56:
				case -2:
					if (selectedGridIndex != 3) {
						selectedGridIndex = 3;
						animTick = 0;
					}
					resetScroll();
					break;
				case 50:
				case -1:
					if (selectedGridIndex != 0) {
						selectedGridIndex = 0;
						animTick = 0;
					}
					resetScroll();
					break;
				case 42:
					loadScript(1);
					refreshFlag = 1;
					selectedGridIndex = 0;
					break;
				default:
					break;
				}
				break;
			case 56:
				switch (keyCode) {
				case -7:
					switchState((byte) 55);
					break;
				case -6:
				case -5:
				case 53:
					// Row 0 applies the default. Row n applies purchase n-1, so the list has
					// `Shop.purchases.length` + 1 rows.
					if (confirmIndex == 0) {
						Shop.applyDefault(selectedGridIndex);
						switchState((byte) 55);
						break;
					}
					if (Shop.apply(confirmIndex - 1, selectedGridIndex)) {
						switchState((byte) 55);
					}
					break;
				case 56:
				case -2:
					if (confirmIndex + 1 < Shop.purchases.length + 1) {
						confirmIndex++;
						if (confirmIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
					}
					resetScroll();
					break;
				case 50:
				case -1:
					if (confirmIndex - 1 >= 0) {
						confirmIndex--;
						if (confirmIndex < scrollOffset3) {
							scrollOffset3--;
						}
					}
					resetScroll();
					break;
				default:
					break;
				}
				break;
			case 57: // 物品选择页面
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case 53:
				case -5:
					// An item is chosen for selling only when the list is non-empty. This list
					// shows five rows.
					if (items.size() > 0) {
						selectItemForSell(listIndex);
						switchState((byte) 59);
					}
					break;
				case -2:
				case 56:
					if (listIndex + 1 < items.size()) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 5) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 59:
				switch (keyCode) {
				case -7:
					switchState((byte) 57);
					break;
				case -6:
				case -5:
				case 53:
					sellItem();
					break;
				case 56:
				case -2:
					fireHeld = true;
					break;
				case -1:
				case 50:
					keyHeld = true;
					break;
				default:
					break;
				}
				break;
			case 60:
				// 合成
				switch (keyCode) {
				case -7:
					switchState((byte) 7);
					break;
				case -6:
				case 53:
				case -5:
					if (GameData.gems.size() > 0) {
						short[] gem = (short[]) GameData.gems.elementAt(listIndex);
						// Gem element [2] is the level, capped at 2, and element [1] is the count,
						// which must be at least 3.
						if (gem[2] >= 2) {
							startText("已达最高级！");
						} else if (gem[1] < 3) {
							startText("需要数量：#B3");
						} else {
							// Mode 1 costs three times the base price, e.g. mode 1 with gem
							// element [3] = 1 costs 3*100 = 300.
							int cost = (craftMode == 0 ? 1 : 3) * new int[]{50, 100, 300}[gem[3]];
							costAmount = cost;
							switchState((byte) 61);
						}
					}
					break;
				case -2:
				case 56:
					if (listIndex + 1 < GameData.gems.size()) {
						listIndex++;
						if (listIndex >= scrollOffset3 + 4) {
							scrollOffset3++;
						}
						resetScroll();
					}
					break;
				case -1:
				case 50:
					if (listIndex - 1 >= 0) {
						listIndex--;
						if (listIndex < scrollOffset3) {
							scrollOffset3--;
						}
						resetScroll();
					}
					break;
				default:
					break;
				}
				break;
			case 61:
				switch (keyCode) {
				case -7:
					switchState((byte) 60);
					break;
				// 确认合成
				case -6:
				case -5:
				case 53: {
					if (GameData.money < costAmount) {
						exitIfDone();
						return;
					}
					// Money is paid before the roll. Mode 1 always succeeds, and other modes
					// succeed half the time.
					GameData.money -= costAmount;
					if (craftMode == 1 || Util.chance(50)) {
						short[] pp = (short[]) GameData.gems.elementAt(listIndex);
						// The new gem is built from `pp` before `removeGems` takes the three
						// source gems. Those gems are removed whether the craft succeeds or fails.
						GameData.addGem(pp[0], pp[2] + 1, pp[3], 1, false);
						startText("合成#G成功");
					} else {
						startText("合成#B失败");
					}
					GameData.removeGems(listIndex, 3);
					int[] scroll = {listIndex, scrollOffset3, GameData.gems.size(), 4};
					clampScroll(scroll);
					listIndex = scroll[0];
					scrollOffset3 = scroll[1];
					switchState((byte) 60);
					break;
				}
				default:
					break;
				}
				break;
			case 62:
				switch (keyCode) {
				case -7:
					switchState((byte) 63);
					break;
				// 确认购买
				case -6:
				case -5:
				case 53:
					confirmPurchase();
					break;
				default:
					break;
				}
				break;
			case 63:
				switch (keyCode) {
				case -6:
				case 53:
				case -5:
					// A purchase count above 1 shows an already-bought message instead of opening
					// the recipe.
					if (Shop.purchases[craftIds[frameCounter]] > 1) {
						startText("#G已购买");
						break;
					}
					selectRecipe(craftIds[frameCounter]);
					break;
				case 56:
				case -2:
					frameCounter = frameCounter == craftIds.length - 1 ? 0
							: frameCounter + 1;
					break;
				case 50:
				case -1:
					frameCounter = frameCounter == 0 ? craftIds.length - 1
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			case 99:
				menuHandler.keyPressed(keyCode);
				break;
			case 100:
				switch (keyCode) {
				case -7:
				case -5:
				case 53:
					switchState(previousState);
					break;
				case -6:
					switchState(MODE_HOME);
					break;
				default:
					break;
				}
				break;
			case 115:
				switch (keyCode) {
				case -7:
					switchState(MODE_HOME);
					break;
				case -6:
					GameMIDlet.instance.openGame(frameCounter);
					break;
				case -4:
				case 54:
					// `pulseTimer` restarts whenever the highlighted option changes.
					pulseTimer = 0;
					frameCounter = frameCounter == optionNames.length - 1 ? 0
							: frameCounter + 1;
					break;
				case -3:
				case 52:
					pulseTimer = 0;
					frameCounter = frameCounter == 0 ? optionNames.length - 1
							: frameCounter - 1;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		}
	}
}
