/*
 * Runs one turn-based battle between the player party and a group of enemies as a frame-driven
 * state machine. startBattle builds the static playerUnits and enemyUnits arrays and places them.
 * After that, update advances the current state every frame, render draws the field plus the
 * overlay for that state, and onKey handles menu input. The acting unit is held in actorIndex,
 * where values of ENEMY_START (10) and above mean enemyUnits[actorIndex - 10]. setMode switches
 * states, keeping the old one in prevState, and phase counts frames inside animated states. Each
 * action ends through markDead, which returns to state 1, where the result is checked and the next
 * actor chosen.
 */
import java.util.Vector;

public final class BattleManager
{
    /**
     * Shared game data, static so the static target pickers can reach it; each new BattleManager
     * replaces it for every user.
     */
    static GameData game;
    GameCanvas view;
    /**
     * Static so pickTargets and its helpers can read both sides. Both arrays are null after
     * clearBattle, so update, render and the pickers need startBattle to run first.
     */
    static Settings[] playerUnits;
    static Settings[] enemyUnits;
    /**
     * Skill definition chosen by setCurrent; applySkill, checkCounter, playTurn and applyBuff all
     * read it during the action.
     */
    private SkillData currentSkill;
    /**
     * Modifier kind copied from the skill slot's third byte, or -1 for none. applySkill adds a
     * percentage bonus when it is 0, and applyBuff uses it to pick an extra status.
     */
    private int targetMode;
    /**
     * Amount paired with targetMode, such as the bonus percentage or the chance of the extra
     * status.
     */
    private int targetIndex;
    private ShopItem currentItem;
    /**
     * Reset to zero by every setMode. State 0 counts intro frames with it, state 2 uses it as the
     * action wheel position 0 to 4, and the result dialog uses it as its slide-in counter.
     */
    static int stateTimer = 0;
    /**
     * Selection rule of the current skill or item, read by selectFirstAlive, selectTargets, the
     * slot cycling methods and showTargetInfo.
     */
    byte targetType;
    static final byte ENEMY_START = 10;
    /**
     * Frame counter within the current animated state; most states are entered with it at 0 and
     * run their steps at fixed counts.
     */
    static int phase = 0;
    /**
     * Current battle state; onKey, update and render each switch on it.
     */
    byte state = 0;
    byte prevState = 0;
    /**
     * Set by checkResult: -1 when the party is wiped, 1 when every enemy is down, otherwise 0.
     */
    static int battleResult;
    static boolean escapeAllowed = true;
    static boolean escapeBlocked = false;
    /**
     * While true, state 2 attacks at once through attackMenu instead of waiting for input.
     */
    static boolean autoBattle;
    static int roundNumber;
    static boolean finished;
    /**
     * Set at battle start and at each new round. While it is set, the next decision runs the
     * restoreParty state (17) before the status step.
     */
    static boolean needRedraw;
    static final byte ENERGY_MAX = 9;
    /**
     * Starts at 4 each battle, gains 1 per round up to 9, and pays the energyCost of the entries
     * chosen in state 14.
     */
    int energy;
    static byte pendingIndex = -1;
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    Settings leaderUnit;
    /**
     * Units the current action hits, built by selectTargets from selectedIndex and targetType.
     */
    Settings targets[];
    /**
     * Copied from the skill's kind (items use 1); picks which step table playTurn runs.
     */
    int skillKind;
    /**
     * Set from the isBoss argument of startBattle; collectDrops only rolls item drops when it is
     * true.
     */
    boolean hasCounter;
    protected static final byte STATE_MINUS_ONE = -1;
    protected static final byte STATE_0 = 0;
    protected static final byte STATE_1 = 1;
    protected static final byte STATE_2 = 2;
    protected static final byte STATE_3 = 3;
    protected static final byte STATE_4 = 4;
    protected static final byte STATE_5 = 5;
    protected static final byte STATE_6 = 6;
    protected static final byte STATE_7 = 7;
    protected static final byte STATE_9 = 9;
    protected static final byte STATE_10 = 10;
    protected static final byte STATE_12 = 12;
    protected static final byte STATE_13 = 13;
    protected static final byte STATE_14 = 14;
    protected static final byte STATE_15 = 15;
    protected static final byte STATE_16 = 16;
    protected static final byte STATE_17 = 17;
    protected static final byte STATE_18 = 18;
    protected static final byte STATE_19 = 19;
    protected static final byte STATE_20 = 20;
    protected static final byte STATE_21 = 21;
    protected static final byte STATE_22 = 22;
    protected static final byte STATE_23 = 23;
    protected static final byte STATE_24 = 24;
    protected static final byte STATE_25 = 25;
    protected static final byte STATE_26 = 26;
    protected static final byte STATE_27 = 27;

	public static final short POS_50  = 50;
	public static final short POS_85  = 85;

	public static final short POS_106  = 106;
	public static final short POS_136  = 136;
	public static final short POS_176  = 176;

		/**
		 * Set by a key press in the victory state. The next showDialog call then advances one step
		 * through drops, level-ups and exit, and clears it.
		 */
		boolean resultPending;
		short [][] slotPositions =
		{
			{ 39, 132 },
			{ 201, 132 },
			{ 120, 214 }
		};
		/**
		 * Once the phase reaches this value, playEffects clears every running effect instead of
		 * drawing.
		 */
		int effectClearPhase = 26;
		/**
		 * Height of the light columns in playEffects; grows by 50 during phases 13 to 17 and drops
		 * to 0 after phase 24.
		 */
		int maxDamageBar;
		/**
		 * Slot of the chosen target in the array selectTargets reads from; cycled by prevAliveSlot
		 * and nextAliveSlot.
		 */
		int selectedIndex;
		boolean resultFlag;
		/**
		 * Counts the frames of the current strike. applySkill compares it with the skill's
		 * hurtFrame and hitFrames and increments it on every call.
		 */
		private int strikeIndex;
		/**
		 * Allows a combo in checkCounter. It is cleared when a reflect or counter happens, so
		 * neither is followed by a combo. It is set again at each round and when checkCounter
		 * starts its checks.
		 */
		static boolean comboReady;
		/**
		 * Among kind 1 skills, only skill 6 leaves this true. Phase 6 of playTurn then picks
		 * animation 6; otherwise it picks animation 0 with cleared effects and restores the flag.
		 */
		boolean firstStrike = true;
		/**
		 * Id of the current skill or item, compared against fixed ids for animations, sounds and
		 * special rules.
		 */
		byte skillId;
		/**
		 * Set by checkCounter when a counter or combo starts; playTurn then holds for 12 frames
		 * and shows a marker before continuing.
		 */
		boolean counterFlag;
		byte counterTimer;
		/**
		 * Row 0 holds x offsets and row 1 y offsets for each of the 8 frames a damage text lives,
		 * so a text rises 52 pixels and then stops.
		 */
		byte floatOffsets[][] =
		{
			{
				0, 0, 0, 0, 0, 0, 0, 0
			},
			{
				-20, -32, -40, -46, -50, -52, -52, -52
			}
		};
		/**
		 * Path for kind 4 damage texts. Row 0 moves x by 4 per frame, times the entry's direction.
		 * Row 1 arcs y up to -47 and back to 0.
		 */
		byte [][] shakeOffsets =
		{
			{
				0, 4, 8, 12,
				16, 20, 24, 28
			},
			{
				-35, -43, -47, -43,
				-35, -23, -3, 0
			}
		};
	static final byte ACTION_0 = 0;
	static final byte ACTION_1 = 1;
	static final byte ACTION_2 = 2;
	static final byte ACTION_3 = 3;
	static final byte ACTION_4 = 4;
	static final byte ACTION_5 = 5;
	static final byte ACTION_6 = 6;
	static final byte ACTION_7 = 7;
    /**
     * Entries are int arrays of value, kind, x, y, frame and direction, added by addDamageText and
     * drawn and aged by drawDamageNumbers.
     */
    static Vector damageTexts = new Vector();
		/**
		 * Frames since the energy gauge started sliding in; drawPlayerGauge stops counting at 8.
		 */
		byte glowTimer;
		short [] frameIds =
		{
			3, 4, 5
		};
		/**
		 * Position of each action wheel entry relative to the wheel centre, indexed like
		 * stateTimer in state 2: 0 centre, 1 above, 2 right, 3 below, 4 left.
		 */
		byte [][] menuOffsets =
		{
			{
				0, 0
			},
			{
				0, -44
			},
			{
				44, 0
			},
			{
				0, 44
			},
			{
				-44, 0
			}
		};
		/**
		 * Acting unit: values below 10 index playerUnits, 10 and above index enemyUnits after
		 * subtracting ENEMY_START.
		 */
		byte actorIndex = 0;
		/**
		 * Ring tables for drawSkillCharge. Each ring has a fixed radius. While its timer counts
		 * from 3 down to 1, it draws with the width and colour at index timer - 1.
		 */
		short [] ringRadius =
		{
			250, 270, 290
		};
		byte [] ringWidths =
		{
			1, 3, 5
		};
		int [] ringColors =
		{
			0x6ab2da, 0xffffff, 0xffffff
		};
		byte [] ringTimers =
		{
			0, 0, 0
		};
		/**
		 * Frame counter of the charge animation in drawSkillCharge; it runs to 128 and then
		 * resets.
		 */
		int powerCharge;
		int centerX = Layout.width / 2;
		int ringMaxHeight = 140;
		boolean skipRequested;
		/**
		 * Frames left in state 22; drawSpecialSkill starts it at 50 and ends the action when it
		 * reaches 0.
		 */
		int sealTimer;
		byte [][] flashFrames =
		{
			{
				0, 0, 41, 25
			},
			{
				0, 25, 41, 16
			}
		};
		/**
		 * Highest number the countdown can show, picked by caster level / 10 and clamped to the
		 * last entry; level 25 picks index 2, which is 999.
		 */
		short []digitLimits =
		{
			99, 399, 999, 1999, 3999, 6999
		};
		/**
		 * Number of middle rows drawn by drawCountdown on each frame while the frame opens; past
		 * the end, the last value 5 holds.
		 */
		byte [] countdownSteps =
		{
			0, 0, 0, 0, 1, 1, 1, 3,
			3, 3, 5
		};
		/**
		 * Digits already stopped by a key press, counted from the most significant digit.
		 */
		int digitCount;
		/**
		 * Digits of the limit, least significant first; 4 places cover the largest limit, 6999.
		 */
		byte digits[] = new byte[4];
		/**
		 * Rolling values shown for each digit, least significant first. Places past digitCounter
		 * stay 0, so they add nothing to the final damage.
		 */
		byte displayedDigits[] = new byte[4];
		byte digitCounter;
		int countdownTimer;
		/**
		 * Source rectangle for each seal frame 0 to 4; iconRects holds the matching drawing
		 * offsets, x from index 0 and y from index 3.
		 */
		byte [][] spriteRects =
		{
			{
				0, 0, 48, 63
			},
			{
				48, 0, 36, 63
			},
			{
				84, 0, 8, 63
			},
			{
				0, 63, 48, 63
			},
			{
				48, 63, 36, 63
			}
		};
		byte [][] iconRects =
		{
			{
				24, 24, 34, 29
			},
			{
				17, 19, 34, 29
			},
			{
				5, 3, 34, 29
			},
			{
				24, 24, 34, 29
			},
			{
				17, 19, 34, 29
			}
		};
		/**
		 * Frame sequence for the seal animation, 65 entries. longSeal runs 76 entries, and the
		 * choice between them also decides the skill used afterwards.
		 */
		byte []shortSeal = {
			0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2,
			1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 0, 1, 1, 2,
			2, 3, 3, 4, 4, 2, 2, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3,
			3, 3, 3, 3, 3
		};
		byte []longSeal = {
			0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2,
			1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 0, 1, 1, 2,
			2, 3, 3, 4, 4, 2, 2, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3,
			3, 4, 4, 4, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0
		};
		/**
		 * Frame counter through sealSequence; drawRandomSeal picks a new sequence when it is 0.
		 */
		int sealFrame;
		boolean shortSealChosen;
		byte[] sealSequence;
		/**
		 * Lines of the result dialog, replaced as a whole by showMessage.
		 */
		static String messageLines[];
		static final byte LEVEL_CAP = 99;
		/**
		 * Percent chance passed to Painter.chance for each enemy's drop roll; at 100 every enemy
		 * drops.
		 */
		int dropChance = 100;
		boolean dropsShown;
		/**
		 * Collects the drop message lines before they are copied into an array for showMessage.
		 */
		Vector messageQueue = new Vector();

    /**
     * Stores the game data in the static field, so the newest instance's data is what the static
     * helpers use, and takes the canvas from GameCanvas.instance.
     */
    public BattleManager(GameData characters)
    {
        game = characters;
        view = GameCanvas.instance;
    }

    /**
     * Drops the unit arrays and the current skill and item; startBattle must run again before
     * update, render or the target pickers are used.
     */
    public void clearBattle()
    {
        playerUnits = null;
        enemyUnits = null;
        currentSkill = null;
        currentItem = null;
    }

    /**
     * Maps the party slot list to the ids placed on the field. One entry passes through and three
     * always become {1, 0, 2}. For two entries, the values only choose among three fixed pairs:
     * {2, 3} has no 0 and gives {1, 2}; {0, 2} has no 1 and gives {0, 2}; {0, 1} gives {1, 0}.
     * Longer arrays are returned unchanged.
     */
    byte[] reorderSlots(byte arr[])
    {

        switch (arr.length)
        {
            case 1:
                return arr;
            case 2:
                if (arr[0] != 0 && arr[1] != 0)
                    return new byte[] {1, 2};
                if (arr[0] != 1 && arr[1] != 1)
                    return new byte[] {0, 2};
                return new byte[] {1, 0};
            case 3:
                return new byte[] {1, 0, 2};
        }
        return arr;
    }

        /**
         * Resets the per-battle counters and flags, then builds and places both sides. Party units
         * stand on the right, measured back from Layout.width; enemies stand on the left. With
         * other than 1 to 3 units on a side, setPosition is not called for that side.
         */
        public void startBattle(byte playerSlots[], byte enemySlots[], boolean isBoss)
        {
            byte arr[] = reorderSlots(playerSlots);
            energy = 4;
            glowTimer = 0;
            dropsShown = false;
            // Clears leftover drop lines from the previous battle.
            messageQueue.removeAllElements();
            hasCounter = isBoss;
            needRedraw = true;
            comboReady = true;
            state = 0;
            stateTimer = 0;
            prevState = 0;
            battleResult = 0;
            autoBattle = false;
            GameData.battleActive = true;
            roundNumber = 0;
            resultFlag = false;
            playerUnits = new Settings[arr.length];
            for (int i = 0; i < arr.length; i++)
            {

                // Ids 0 to 3 reuse the persistent units in GameData.units, so their hp, mp and
                // level carry over to and from the rest of the game; any other id gets a fresh
                // unit.
                if (arr[i] <= 3)
                    playerUnits[i] = GameData.units[arr[i]];
                else
                {
                    playerUnits[i] = new Settings(game);
                    playerUnits[i].init(arr[i], false);
                }
                // Side 1 marks the party and side 0 the enemies; the target pickers use this to
                // tell allies from opponents.
                playerUnits[i].side = 1;
                // Clears every skill cooldown, kept in the second byte of each slot, so the party
                // starts each battle with all skills ready.
                if (playerUnits[i].skills != null)
                {
                    for (int j = 0; j < playerUnits[i].skills.length; j++)
                        playerUnits[i].skills[j][1] = 0;
                }
            }

            enemyUnits = new Settings[enemySlots.length];
            for (int i = 0; i < enemySlots.length; i++)
            {
                enemyUnits[i] = new Settings(game);
                enemyUnits[i].side = 0;
                enemyUnits[i].init(enemySlots[i], isBoss);
            }
			// One enemy sits centred at y 136, and two sit at 106 and 176. Three add a middle one,
			// set 35 pixels further in at x 85.
			switch (enemyUnits.length)
			{
				case 1:
					enemyUnits[0].setPosition(POS_50, POS_136);
					break;
				case 2:
					enemyUnits[0].setPosition(POS_50, POS_106);
					enemyUnits[1].setPosition(POS_50, POS_176);
					break;
				case 3:
					enemyUnits[0].setPosition(POS_50, POS_106);
					enemyUnits[1].setPosition(POS_85, POS_136);
					enemyUnits[2].setPosition(POS_50, POS_176);
					break;
			}
			switch (playerUnits.length)
			{
				case 1:
					playerUnits[0].setPosition(Layout.width - POS_85, POS_136);
					break;
				case 2:
					playerUnits[0].setPosition(Layout.width - POS_50, POS_106);
					playerUnits[1].setPosition(Layout.width - POS_50, POS_176);
					break;
				case 3:
					playerUnits[0].setPosition(Layout.width - POS_50, POS_106);
					playerUnits[1].setPosition(Layout.width - POS_85, POS_136);
					playerUnits[2].setPosition(Layout.width - POS_50, POS_176);
					break;
			}
		}

    /**
     * Handles one key press for the current state. Keys -6, -5 and 103 confirm, -7 (and -11 in
     * some menus) goes back, and direction keys move cursors. Only menu and result states react;
     * the others ignore input apart from key 109.
     */
    public void onKey(int keyCode)
    {
        int i;
        // Key 109 clears auto battle in every state. In state 2 the default branch then toggles
        // it, so there it always ends up true.
        if (keyCode == 109)
            autoBattle = false;
        switch (state)
        {

			// Action wheel: stateTimer holds the highlighted entry, and a confirm opens that
			// entry's menu.
			case 2:
                switch (keyCode)
				{
					case -6:
					case -5:
					case 103:
						switch (stateTimer)
						{
							// The centre entry attacks: skill 2 when KeySlotRegistry.stateFiveSet,
							// else the unit's own attack skill. Target selection in state 4 then
							// starts at the first living target.
							case 0:
								int k;
								if (KeySlotRegistry.stateFiveSet)
									k = 2;
								else
									k = playerUnits[actorIndex].attackSkill;
								setCurrent(k, -1, 0);
								setMode((byte)4);
								selectFirstAlive();
								break;
							// Opens the list state 12 with a fixed set of entry ids; confirming
							// there goes to the quantity dialog of state 13.
							case 1:
								view.setItems(new short[] {
									3,
									4,
									8,
									9,
									11,
									13,
									19,
									16,
									17
								});
								setMode((byte)12);
								break;
							// Opens the consumable bag in state 7 with the cursor at the top.
							case 2:
								view.cursorIndex = 0;
								view.setItems(GameData.consumables, GameData.consumableTable);
								GameCanvas.resetScroll();
								setMode((byte)7);
								break;
							// Opens the list of active key-slot entries in state 14, whose entries
							// cost energy.
							case 3:
								setMode((byte)14);
								view.scrollOffset3 = 0;
								view.listIndex = 0;
								break;
							// Skills are refused while the unit's status counter at index 4 is
							// above 0; the same status forces enemy AI onto its first skill in
							// useAutoSkill.
							case 4:
								if (playerUnits[actorIndex].statuses[4][0] > 0)
								{
									GameCanvas.startText("#B\u65E0\u6CD5\u4F7F\u7528\uFF01");
									break;
								}
								setMode((byte)10);
								view.itemSlot = 0;
								view.scrollOffset3 = 0;
								GameCanvas.resetScroll();
								break;
						}
						break;
					default:
                        // the action wheel jumps to the pressed direction, or back to the centre when pressed twice
                        if (keyCode == -2 || keyCode == 98)
                            stateTimer = stateTimer == 1 ? 0 : 3;
						else
                            if (keyCode == -4 || keyCode == 104)
								stateTimer = stateTimer == 4 ? 0 : 2;
                            else
								if (keyCode == -1 || keyCode == 116)
									stateTimer = stateTimer == 3 ? 0 : 1;
								else
									if (keyCode == -3 || keyCode == 102)
										stateTimer = stateTimer == 2 ? 0 : 4;
                                    else
										if (keyCode == 109)
											autoBattle = !autoBattle;
						break;
                }
				break;
			// Target selection; what confirm does depends on which menu opened it, kept in
			// prevState.
			case 4:
				switch (keyCode)
				{
					default:
						break;

					case -11:
					case -7:
						// Returns to the menu that opened target selection.
						setMode(prevState);
						break;
					case -6:
					case -5:
					case 103:
						switch (prevState)
						{
							// Skill from the wheel or skill list. For own-side target types 0, 1
							// and 2, at least one target must accept the skill through canReceive;
							// otherwise a message shows and the state is kept.
							case 2:
							case 10:
								selectTargets(targetType);
								if (targetType == 0 || targetType == 1 || targetType == 2)
								{
									int needed = 0;
									for (i = 0; i < targets.length; i++)
										if (targets[i].canReceive(skillId))
											needed = 1;

									if (needed == 0)
									{
										GameCanvas.startText("#B\u751F\u547D\u5DF2\u6EE1\uFF01");
										return;
									}
								}
								// Entering state 5 lets setMode play the skill's sound, and
								// playTurn runs the action from phase 0 on the next update.
								setMode((byte)5);
								phase = 0;
								game.startSkill(playerUnits[actorIndex], currentSkill, targetMode, targetIndex);
								// The cooldown from skillDefs is stored only when the skill is
								// found in the unit's slots; a skill found in no slot gets no
								// cooldown.
								int j = playerUnits[actorIndex].indexOfSkill(skillId);
								if (j != -1)
								{
									byte slot[] = playerUnits[actorIndex].skills[j];
									slot[1] = GameData.skillDefs[slot[0]].cooldown;
								}
								break;
							// Item: at least one target must accept it through canUseItem. One
							// unit of it is consumed here, before the use animation of state 9
							// plays.
							case 7:
								selectTargets(targetType);
								int l = 0;
								for (i = 0; i < targets.length; i++)
									if (targets[i].canUseItem(skillId))
										l = 1;

								if (l == 0)
								{
									GameCanvas.startText("#B\u72B6\u6001\u5DF2\u6EE1\uFF01");
									return;
								}
								phase = 0;
								GameData.consume(GameData.consumables, skillId, 1);
								setMode((byte)9);
								break;
							// Key-slot entry: its energy cost, plus 5000 money for entry 12, is
							// paid now, before the state 18 animation starts. State 14 checked the
							// energy, and the money for entry 12, before this.
							case 14:
								selectTargets(targetType);
								setMode((byte)18);
								phase = 0;
								energy -= KeySlotRegistry.energyCost[KeySlotRegistry.activeMask[view.listIndex]];
								if (KeySlotRegistry.activeMask[view.listIndex] == 12)
									GameData.money -= 5000;
								break;
						}
						break;
					// Up and down move to the previous or next living target; the target type
					// decides which side is cycled.
					case -1:
					case 116:
						selectedIndex = prevAliveSlot(selectedIndex);
						break;
					case -2:
					case 98:
						selectedIndex = nextAliveSlot(selectedIndex);
						break;
				}
				break;

			// Consumable bag. The list shows 4 rows, so scrollOffset3 follows the cursor when it
			// leaves that window.
			case 7:
				switch (keyCode)
				{
					default:
						break;

                    case -11:
					case -7:
                        setMode((byte)2);
                        break;
                    case -6:
					case -5:
					case 103:
                        // An empty bag ignores confirm.
                        if (GameData.consumables.size() == 0)
                        {
                            return;
                        }
                        short entry[] = (short[])GameData.consumables.elementAt(view.listIndex);
                        // Items whose usageMode is 1 cannot be used here; a message shows and the
                        // bag stays open.
                        if (GameData.consumableTable[entry[0]].usageMode == 1)
                        {
                            GameCanvas.startText("战斗中无法使用！");
                            break;
                        }
                        selectItem(entry[0]);
                        selectFirstAlive();
                        setMode((byte)4);
                        break;
                    case -2:
					case 98:
                        int size = view.items.size();
                        if (view.listIndex + 1 < size)
                        {
                            view.listIndex++;
                            if (view.listIndex >= view.scrollOffset3 + 4)
                                view.scrollOffset3++;
                            GameCanvas.resetScroll();
                        }
                        break;
                    case -1:
					case 116:
                        if (view.listIndex - 1 >= 0)
                        {
                            view.listIndex--;
                            if (view.listIndex < view.scrollOffset3)
                                view.scrollOffset3--;
                            GameCanvas.resetScroll();
                        }
                        break;
                }
				break;
			// Skill list of the acting unit; i holds the number of skill slots, 0 when the unit
			// has none.
			case 10:

				i = 0;
				Settings unit = playerUnits[actorIndex];
				if (unit.skills != null)
					i = unit.skills.length;

				switch (keyCode)
				{
					default:
						break;

					case -11:
					case -7:
						setMode((byte)2);
						break;
					case -6:
					case -5:
					case 103:
						if (unit.skills != null)
						{
							byte slot[] = unit.skills[view.itemSlot];
							// Slot byte 1 is the rounds of cooldown left; a skill still cooling
							// down shows that count and is refused.
							if (slot[1] != 0)
							{
								GameCanvas.startText((new StringBuffer()).append("\u5269\u4F59#B").append(slot[1]).append("#A\u56DE\u5408\uFF01").toString());
								return;
							}
							int cost = GameData.skillDefs[slot[0]].mpCost;
							// A slot with modifier 14 lowers the mp cost by the percent in byte 3:
							// cost 40 with 25 gives 40 * 75 / 100 = 30.
							if (slot[2] == 14)
								cost = cost * (100 - slot[3]) / 100;
							if (unit.mp < cost)
							{
								GameCanvas.startText("#B\u7075\u529b\u4e0d\u8db3\uff01");
								return;
							}
							setCurrent(slot[0], slot[2], slot[3]);
							selectFirstAlive();
							setMode((byte)4);
						}
						break;
					case -1:
					case 116:
						if (view.itemSlot - 1 >= 0)
						{
							view.itemSlot--;
							if (view.itemSlot < view.scrollOffset3)
								view.scrollOffset3--;
							GameCanvas.resetScroll();
						}
						break;
					case -2:
					case 98:
						if (view.itemSlot + 1 < i)
						{
							view.itemSlot++;
							// The skill list shows 3 rows, so the window scrolls once the cursor
							// reaches offset + 3.
							if (view.itemSlot >= view.scrollOffset3 + 3)
								view.scrollOffset3++;
							GameCanvas.resetScroll();
						}
						break;
				}
				break;
			// List opened from wheel entry 1; its window holds 5 rows.
			case 12:

				switch (keyCode)
				{
					default:
						break;

					case -11:
					case -7:
						setMode((byte)2);
						break;
					case -6:
						case -5:
						case 103:
						view.selectItemForBuy(view.listIndex);
						setMode((byte)13);
						break;
					case -1:
					case 116:
						if (view.listIndex - 1 >= 0)
						{
							view.listIndex--;
							if (view.listIndex < view.scrollOffset3)
								view.scrollOffset3--;
							GameCanvas.resetScroll();
						}
						break;
					case -2:
						case 98:
						if (view.listIndex + 1 < view.items.size())
						{
							view.listIndex++;
							if (view.listIndex >= view.scrollOffset3 + 5)
								view.scrollOffset3++;
							GameCanvas.resetScroll();
						}
						break;
				}
				break;

			// Quantity dialog for the chosen list entry; confirm calls buyItem and returns to the
			// list.
			case 13:
				switch (keyCode)
				{

					default:
						break;

					case -7:
						setMode((byte)12);
						break;
					case -6:
						case -5:
						case 103:
						view.buyItem(125);
						setMode((byte)12);
						break;
					case -2:
						case 98:
						// Down and up only raise flags on the canvas, which handles the amount
						// change.
						view.fireHeld = true;
						break;
					case -1:
					case 116:
						view.keyHeld = true;
						break;
				}
				break;
        // Key-slot list. Confirm first checks the entry's energy cost against energy. Entry 12
        // also needs 5000 money and entry 3 needs escapeAllowed; otherwise
        // KeySlotRegistry.pressKey handles the entry.
        case 14:
				switch (keyCode)
				{
					default:
						break;

					case -7:
						setMode((byte)2);
						break;
					case -6:
						case -5:
						case 103:
						if (KeySlotRegistry.activeMask == null)
							break;
						if (KeySlotRegistry.energyCost[KeySlotRegistry.activeMask[view.listIndex]] > energy)
						{
							GameCanvas.startText("#B\u7075\u6C14\u4E0D\u8DB3\uFF01");
							break;
						}
						byte key = KeySlotRegistry.activeMask[view.listIndex];
						switch(key)
						{
							default:
								KeySlotRegistry.pressKey(key);
								break;

							case 12:
								if(GameData.money < 5000)
								{
									view.exitIfDone();
									break;
								}
								KeySlotRegistry.pressKey(key);
								break;
							case 3:
								if(escapeAllowed)
								{
									KeySlotRegistry.pressKey(key);
									break;
								}
								GameCanvas.startText("#B\u65E0\u6CD5\u9003\u8DD1\uFF01");
								break;

						}

						break;
					case -1:
					case 116:
						if (KeySlotRegistry.activeMask == null)
							break;
						// The cursor wraps around: with 4 entries, moving up from 0 gives (0 + 4 -
						// 1) % 4 = 3.
						view.listIndex = (view.listIndex + KeySlotRegistry.activeMask.length - 1) % KeySlotRegistry.activeMask.length;
						break;
					case -2:
					case 98:
						if (KeySlotRegistry.activeMask == null)
							break;
						view.listIndex = (view.listIndex + 1) % KeySlotRegistry.activeMask.length;
						break;

				}
				break;
            case 25:
                break;


			case 27:
				// A lost battle marks the party dead, which sends the wipe to game over (8).
				GameData.hero.unitId = -1;
				GameCanvas.switchState((byte)14);
				break;

			// Keys are ignored during the first 3 frames, while the victory dialog slides in.
			// After that, each press asks showDialog for the next step.
			case 26:
				if (stateTimer < 3)
					return;
				resultPending = true;
				break;
			// Confirm during states 22 and 23 raises skipRequested, which the drawing method of
			// that state consumes.
			case 22:
			case 23:
				switch (keyCode)
				{
					default:
						break;

					case -6:
					case -5:
					case 103:
						skipRequested = true;
						break;
				}
				break;
        }
    }

    /**
     * Returns the previous slot, wrapping, whose unit is alive on the side chosen by the target
     * type. Type 1 walks playerUnits and type 3 walks enemyUnits, each checking every other slot
     * once. Type 5 steps back one slot without an hp check. When no other slot qualifies, or for
     * other types, i comes back unchanged. With 3 players and i = 0, the walk checks slot 2, then
     * slot 1.
     */
    public int prevAliveSlot(int i)
    {
        switch (targetType)
		{
			case 1:
				int j = playerUnits.length;
				for (int step = 1; step < j; step++)
				{
					int slot = (i + j - step) % j;
					if (playerUnits[slot].hp > 0)
						return slot;
				}

				break;
			case 3:
				int l = enemyUnits.length;
				for (int step = 1; step < enemyUnits.length; step++)
				{
					int slot = (i + l - step) % l;
					if (enemyUnits[slot].hp > 0)
						return slot;
				}

				break;
			case 5:
				int i1 = playerUnits.length;
				return (i + i1 - 1) % i1;
			default:
				break;
        }
        return i;
    }

    /**
     * Mirror of prevAliveSlot, moving forward: with 3 enemies and i = 2 it checks slot 0, then
     * slot 1, and returns 2 if both are down.
     */
    public int nextAliveSlot(int i)
    {
        switch (targetType)
		{
			case 1:
				int j = playerUnits.length;
				for (int step = 1; step < j; step++)
				{
					int slot = (i + step) % j;
					if (playerUnits[slot].hp > 0)
						return slot;
				}
				break;
			case 3:
				int l = enemyUnits.length;
				for (int step = 1; step < l; step++)
				{
					int slot = (i + step) % l;
					if (enemyUnits[slot].hp > 0)
						return slot;
				}
				break;
			case 5:
				int i1 = playerUnits.length;
				return (i + 1) % i1;
			default:
				break;
		}
		return i;
	}

    /**
     * Per-frame battle logic. The screen flash and unit updates run first and keep running after
     * the battle is finished. The state switch then advances only the states with logic here.
     * States 19, 22, 23 and 24 advance inside render instead, and menu states wait for onKey.
     */
    public void update()
    {
        if (GameData.flashTimer != 0)
        {
            // A negative flashTimer is not counted down, so that flash keeps running until
            // flashTimer is changed elsewhere.
            if (GameData.flashTimer > 0)
                GameData.flashTimer--;
            int color = 0;
            switch (GameData.flashMode)
			{
				case 0:
					color = GameMIDlet.frameCount % 2 == 0 ? 0 : 0xffffff;
					break;
				case 1:
					// In flash mode 1, -1 on even frames skips drawing, so the red overlay shows
					// every other frame; mode 0 alternates black and white.
					color = GameMIDlet.frameCount % 2 == 0 ? -1 : 0xff0000;
					break;
				default:
					break;
			}
			if (color != -1 )
				Painter.drawRect((byte)1, Layout.offsetX, Layout.offsetY, Layout.width, Layout.height, true, 20, color, 5000);
		}
		GameData.updateEffects();
		for (int j = 0; j < playerUnits.length; j++)
			playerUnits[j].update();

		for (int i = 0; i < enemyUnits.length; i++)
			enemyUnits[i].update();

		if (finished)
			return;
		switch (state)
		{
			// Intro pause of 10 frames, then the first decision in state 1.
			case 0:
				stateTimer++;
				if (stateTimer >= 10)
					setMode((byte)1);
				break;
			// Decision point, reached after the intro and after every action. A loss or win opens
			// the result dialog, and addExp and addGold hand out the rewards while its text is
			// built.
			case 1:
				checkResult();
				switch (battleResult)
				{
					case -1:
						setMode((byte)27);
                        showMessage(new String[] {"战斗失败！"});
						return;
					case 1:
						setMode((byte)26);
						showMessage(new String[] {
								"战斗胜利", "经验奖励：" + addExp(),
								"金钱奖励：" + addGold()
							});
						return;
					case 0:
						// A new round begins only once no living unit has actions left; all units
						// then get one action again.
						if (advanceRound())
							resetActions();
                        // The first decision of a round goes through restoreParty (17). Later
                        // decisions go straight to the status step (6), which hands control to the
                        // menu or the AI.
                        if (needRedraw)
                        {
                            needRedraw = false;
                            setMode((byte)17);
                        } else
                        {
                            setMode((byte)6);
                        }
                        // Chosen right after the state change, so the restoring and status states
                        // already see the new actor on the next update.
                        actorIndex = pickNextActor();
                        break;
                }
                phase = 0;
                break;
            case 2:
                if (autoBattle)
                    attackMenu();
				break;
			case 3:
                startEnemyAction();
                break;
            case 5:
				// Actions run in playTurn; actorIndex 10 and above selects enemyUnits[actorIndex -
				// 10].
				playTurn(actorIndex >= ENEMY_START ? enemyUnits[actorIndex - ENEMY_START] : playerUnits[actorIndex]);
                break;
            case 6:
                applyStatus(actorIndex >= ENEMY_START ? enemyUnits[actorIndex - ENEMY_START] : playerUnits[actorIndex]);
                break;
            case 9:
                playItemUse(playerUnits[actorIndex]);
                break;

            case 16:
                flee(playerUnits[actorIndex]);
                break;
            case 17:
                restoreParty();
                break;
            case 18:
                useTreasure(playerUnits[actorIndex]);
                break;
            case 25:
                playTreasureSkill(playerUnits[actorIndex]);
                break;
        }
    }

    /**
     * Key-slot entry animation: for 30 frames it draws playEffects on every party unit, then moves
     * to the charge animation of state 19 with phase reset.
     */
    private void useTreasure(Settings unit)
    {
        view.drawCenteredText("法宝");
        if (phase == 0)
            game.castFrame = 0;
        playEffects(playerUnits, phase);
        phase++;
        if (phase == 30)
        {
            setMode((byte)19);
            phase = 0;
        }
    }

    /**
     * Draws light columns over each unit for the given phase. Column height is min(y + 5,
     * maxDamageBar). It grows by 50 per phase from 13 to 17, up to 250, with a rectangle flash on
     * phases 19, 21 and 23, and collapses after 24. Phase 0 spawns an effect at each unit.
     */
    void playEffects(Settings chars[], int i)
    {
        if (i >= effectClearPhase)
        {
            EffectPlayer.effects.removeAllElements();
            return;
        }
        if (i > 12 && i < 18)
            maxDamageBar += 50;
        for (int j = 0; j < chars.length; j++)
        {
            if (i > 24)
                maxDamageBar = 0;
            if (i == 19 || i == 21 || i == 23)
                Painter.drawRect((byte)1, (chars[j].x - 30) + 3, Layout.offsetY, 60, Math.min(chars[j].y + 5, maxDamageBar), true, 20, 7876608, chars[j].y + 31);
            game.drawLightColumn(chars[j].x + 3 - 30, Layout.offsetY, Math.min(chars[j].y + 5, maxDamageBar), chars[j].y + 30);
            if (i == 0)
                EffectPlayer.spawn(chars[j].x + 3, chars[j].y + 5, 31, 0, chars[j].y - 20);
        }

    }

    /**
     * Round-start step: at phase 0 it restores mp, flat and by percent, to every living party
     * unit, while a label shows for 16 frames. When both amounts are 0, phase jumps to 16 and the
     * step ends on the same frame. It then hands over to the status step.
     */
    private void restoreParty()
    {
        if (KeySlotRegistry.recoverMp == 0 && KeySlotRegistry.recoverMpPercent == 0)
            phase = 16;
        if (phase < 16)
        {
            view.drawCenteredText("恢复");
            if (phase == 0)
            {
                for (int i = 0; i < playerUnits.length; i++)
                    if (playerUnits[i].hp > 0)
                        playerUnits[i].recover(0, KeySlotRegistry.recoverMp, 0, KeySlotRegistry.recoverMpPercent, true);

            }
        }
        phase++;
        if (phase >= 16)
        {
            setMode((byte)6);
            phase = 0;
        }
    }

    /**
     * Escape: the unit plays animation 7. At phase 5 it goes back to animation 0 and GameCanvas
     * switches to state 14. At phase 26 the turn ends.
     */
    private void flee(Settings unit)
    {
        view.drawCenteredText("逃跑");
        if (phase == 0)
        {
            setState(unit, (byte)7);
        }
        if (phase == 5)
        {
            unit.setAnim((byte)0);
            GameCanvas.switchState((byte)14);
        }
        phase++;
        if (phase >= 26)
            markDead(unit);
    }

    /**
     * Auto-battle turn: the attack used by the wheel centre, aimed at a random living enemy and
     * started at once without target selection.
     */
    private void attackMenu()
    {
        if (KeySlotRegistry.stateFiveSet)
        {
            setCurrent(2, -1, 0);
        } else
        {
            setCurrent(playerUnits[actorIndex].attackSkill, -1, 0);
        }
        selectedIndex = randomAlive();
        selectTargets(targetType);
        setMode((byte)5);
        phase = 0;
    }

    /**
     * Dims the whole screen at layer k, then draws the unit's detail panel on top.
     */
    private void drawSkillMenu(Settings unit, int i, int j, int k)
    {
        Painter.drawRect((byte)1, i, j, Layout.width, Layout.height, true, 20, 0, k);
        view.drawUnitDetail(unit, i, j, k, true);
    }

    private void drawBagMenu(int i, int j, int k)
    {
        Painter.drawRect((byte)1, i, j, Layout.width, Layout.height, true, 20, 0, k);
        view.drawBagPage(i, j, k);
    }

    /**
     * Start-of-turn status step. Phases 0 to 14 handle status 0: its label shows, and at phase 4
     * poisonAttack deals the tick. Phases 15 to 21 show a label for status 2 or 1; with neither,
     * phase jumps to 22. At 22 every counter above 0 drops by one. If status 1 or 2 was active,
     * the turn is spent through markDead; otherwise the party menu (2) or the enemy AI (3)
     * follows.
     */
    private void applyStatus(Settings unit)
    {

        if (phase < 15)
        {
            if (unit.statuses[0][0] == 0)
            {
                phase = 15;
            } else
            {
                view.drawCenteredText((new StringBuffer()).append(unit.name).append("毒发").toString());
                if (phase == 1);
                if (phase == 4)
                    poisonAttack(unit);
            }
        } else
	    if (phase >= 15)
	    {
			if (unit.statuses[2][0] > 0)
				view.drawCenteredText((new StringBuffer()).append(unit.name).append("昏迷中").toString());
			else
				if (unit.statuses[1][0] > 0)
					view.drawCenteredText((new StringBuffer()).append(unit.name).append("睡眠中").toString());
				else
					phase = 22;
        }
        if (phase >= 22)
        {
            // Turns false when status 1 or 2 was active before this decrement, so a counter of 1
            // still costs this turn as it reaches 0.
            boolean flag = true;
            for (int i = 0; i < unit.statuses.length; i++)
                if (unit.statuses[i][0] > 0)
                {
                    unit.statuses[i][0]--;
                    if (i == 2 || i == 1)
                        flag = false;
                }

            // Runs after the decrement, so statuses that just expired also lose their stored
            // value.
            clearStatusValues(unit);
            if (!flag)
            {
                markDead(unit);
                return;
            }
            setMode(actorIndex < ENEMY_START ? (byte)2 : (byte)3);
            phase = 0;
        } else
        {
            phase++;
        }
    }

    /**
     * Zeroes the stored value, at index 1, of every status whose counter is 0.
     */
    void clearStatusValues(Settings unit)
    {
        for (int i = 0; i < unit.statuses.length; i++)
            if (unit.statuses[i][0] == 0)
                unit.statuses[i][1] = 0;

    }

    /**
     * Enemy turn: useAutoSkill picks the skill and target index, targets are built, and the action
     * starts in state 5 from phase 0.
     */
    private void startEnemyAction()
    {
        byte enemy = (byte)(actorIndex - ENEMY_START);
        useAutoSkill(enemyUnits[enemy]);
        selectTargets(targetType);
        phase = 0;
        setMode((byte)5);
    }

    /**
     * Static target selection by mode number, from the unit's own point of view. Modes 1 and 2
     * give a random or every living opponent, and 3 and 4 a random or every living ally. Mode 5
     * gives the first downed opponent (else a random one), 6 the whole opponent array and 7 every
     * living unit. Mode 0 gives the unit itself; any other value returns null.
     */
    public static Settings[] pickTargets(Settings unit, int i)
    {
        switch (i)
        {
            case 0:
                return (new Settings[] {
                    unit
                });
            case 1:
                return targetsOf(unit, false, false);
            case 2:
                return targetsOf(unit, false, true);
            case 3:
                return targetsOf(unit, true, false);
            case 4:
                return targetsOf(unit, true, true);
            case 5:
                return targetsAlt(unit, false, false);
            case 6:
                return targetsAlt(unit, false, true);
            case 7:
                return allTargets();
        }
        return null;
    }

    /**
     * Picks from opponents, or from allies when flag is true, with side 0 as enemies and side 1 as
     * the party. With flag1 it returns a new array of the living units in slot order. Otherwise it
     * returns one living unit, rerolling until hp is above 0, so it never returns if that side has
     * no living unit.
     */
    public static Settings[] targetsOf(Settings unit, boolean flag, boolean flag1)
    {
        Settings chars[];
        if (flag)
            chars = unit.side == 0 ? playerUnits : enemyUnits;
        else
            chars = unit.side == 0 ? enemyUnits : playerUnits;
        if (flag1)
        {
            int i = 0;
            for (int k = 0; k < chars.length; k++)
                if (chars[k].hp > 0)
                    i++;

            Settings chars1[] = new Settings[i];
            int j = 0;
            for (int l = 0; l < chars.length; l++)
                if (chars[l].hp > 0)
                    chars1[j++] = chars[l];

            return chars1;
        }
        int i1;
        do
            i1 = GameData.random(chars.length - 1);
        while (chars[i1].hp <= 0);
        return (new Settings[] {
            chars[i1]
        });
    }

    /**
     * With flag1 it returns the side array itself, dead units included. Otherwise it returns the
     * first unit with hp 0 or below, and a random one only when every unit is alive.
     */
    public static Settings[] targetsAlt(Settings unit, boolean flag, boolean flag1)
    {
        Settings chars[];
        if (flag)
            chars = unit.side == 0 ? playerUnits : enemyUnits;
        else
            chars = unit.side == 0 ? enemyUnits : playerUnits;
        if (flag1)
            return chars;
        for (int i = 0; i < chars.length; i++)
            if (chars[i].hp <= 0)
                return (new Settings[] {
                    chars[i]
                });

        return (new Settings[] {
            chars[GameData.random(chars.length - 1)]
        });
    }

    /**
     * Counts first so the result array is sized exactly; living enemies come before living party
     * units.
     */
    public static Settings[] allTargets()
    {
        int i = 0;
        for (int j = 0; j < enemyUnits.length; j++)
            if (enemyUnits[j].hp > 0)
                i++;

        for (int k = 0; k < playerUnits.length; k++)
            if (playerUnits[k].hp > 0)
                i++;

        Settings chars[] = new Settings[i];
        int l = 0;
        for (int i1 = 0; i1 < enemyUnits.length; i1++)
            if (enemyUnits[i1].hp > 0)
                chars[l++] = enemyUnits[i1];

        for (int j1 = 0; j1 < playerUnits.length; j1++)
            if (playerUnits[j1].hp > 0)
                chars[l++] = playerUnits[j1];

        return chars;
    }

    /**
     * Chooses an enemy's skill by aiType. Type 2 cycles through skillList by round, so round 4
     * with 3 skills uses skillList[1]. Type 1 picks a random entry, and any other type uses
     * attackSkill. For types 1 and 2, the status at index 4 forces skillList[0]. It then picks the
     * target index for that skill's target type.
     */
    private void useAutoSkill(Settings unit)
    {
		byte skill = unit.attackSkill;
		switch (unit.aiType)
		{
			default:
				break;

			case 2:
				byte next = unit.skillList[roundNumber % unit.skillList.length];
				if (unit.statuses[4][0] == 0)
					skill = next;
				else
					skill = unit.skillList[0];
				break;

			case 1:
				if (unit.statuses[4][0] == 0)
					skill = unit.skillList[GameData.random(unit.skillList.length - 1)];
				else
					skill = unit.skillList[0];
				break;
		}
		System.out.println((new StringBuffer()).append("skill   ").append(skill).toString());
		setCurrent(skill, -1, 0);
		selectedIndex = pickIndex(targetType);
    }

    /**
     * Ends the acting unit's turn: spends one action, flags the result check and returns to state
     * 1 with the strike and phase counters cleared. Every action ends here, not only deaths.
     */
    private void markDead(Settings unit)
    {
        resultFlag = true;
        unit.actions--;
        setMode((byte)1);
        strikeIndex = 0;
        phase = 0;
    }

    /**
     * Poison tick: takes the status counter as a percentage of current hp, at least 1, so hp 200
     * with counter 4 loses 8. It also clears status 1 and lowers the counter. A unit that drops to
     * 0 or below is knocked back 10 to 12 pixels, with a random vertical offset of up to 20 either
     * way. Its hp is then set to 0 and its turn ends.
     */
    private void poisonAttack(Settings unit)
    {

        short damage = (short)Math.max(1, unit.hp * unit.statuses[0][0] / 100);
        unit.hp -= damage;
        addDamageText(damage, 0, unit.x, unit.y, 0);
        setState(unit, (byte)2);
        unit.statuses[1][0] = 0;
        unit.statuses[0][0]--;
        if (unit.hp <= 0)
        {
            int dx = GameData.randomRange(10, 12);
            int dy = GameData.random(20);
            unit.moveTo(dx, dy * (GameData.random(1) == 0 ? -1 : 1));
            setState(unit, (byte)4);
            unit.hp = 0;
            markDead(unit);
        } else
        {
            setState(unit, (byte)2);
        }
    }

    /**
     * Sets phase to choose the next step after a strike. Phase 7 ends at once when the attacker is
     * down. Phase 6 goes to the finishing step when the defender is down or the damage type is not
     * 1. Otherwise the checks run once each, kept in order by the phase guards: reflect (2),
     * counter (3) for kind 0 skills only, then combo (5). A reflect or counter clears comboReady,
     * so the combo check after it fails.
     */
    private void checkCounter(Settings attacker, Settings defender)
    {

        if (attacker.hp <= 0)
        {
            phase = 7;
            return;
        }
        if (defender.hp <= 0)
        {
            phase = 6;
            return;
        }
        byte damageType = currentSkill.damageType;

		if (damageType != 1)
		{
			phase = 6;
			return;
		}

		if (phase < 2)
		{
			comboReady = true;
			phase = 2;
			// Reflection only follows a strike that damaged a defender with a reflect percentage.
			if (defender.lastDamage > 0 && defender.reflectPercent > 0)
			{
				comboReady = false;
				System.out.println("反伤！！");
				return;
			}
		}
		if (phase < 3)
		{
			if (currentSkill.kind == 0)
			{
				phase = 3;
				if (Painter.chance(defender.counterChance) && defender.canCounter())
				{
					comboReady = false;
					counterFlag = true;
					System.out.println("反击！！");
					return;
				}
			}
		}
		if (phase < 5)
		{
			phase = 5;
			if (comboReady && Painter.chance(attacker.comboChance))
			{
				System.out.println("连击！！");
				counterFlag = true;
				return;
			}
		}
		phase = 6;
	}

    /**
     * Used to size target arrays to exactly the living units of a side.
     */
    byte countAlive(Settings chars[])
    {
        byte count = 0;
        for (int i = 0; i < chars.length; i++)
            if (chars[i].hp > 0)
                count++;

        return count;
    }

    private void drawStartText()
    {
        if (finished)
            return;
        else
        {
			view.drawCenteredText("战斗即将开始！");
			return;
		}
	}

    /**
     * Only in manual mode: marks the acting party unit with the bouncing cursor, draws the action
     * wheel and shows whose turn it is. The cursor's x offset flips sign for flipped sprites.
     */
    private void moveAction()
    {
        if (!autoBattle)
        {
            int i = (playerUnits[actorIndex].flipped ? -1 : 1) * AnimData.cursorOffsets[playerUnits[actorIndex].spriteId][0];
            byte lift = AnimData.cursorOffsets[playerUnits[actorIndex].spriteId][1];
            drawCursor(playerUnits[actorIndex].x + i, playerUnits[actorIndex].y - lift);
            drawTurnWheel(Layout.offsetX, Layout.offsetY, 620);
            view.drawCenteredText((new StringBuffer()).append(playerUnits[actorIndex].name).append("行动中").toString());
        }
    }

    /**
     * During screen state 2, only the acting unit's full card is drawn; otherwise each party unit
     * gets a compact panel, 56 pixels apart.
     */
    private void drawUnits(int i, int j, int k)
    {
        if (GameData.screen.state != 2)
        {
            for (int l = 0; l < playerUnits.length; l++)
                drawUnitInfo(playerUnits[l], i + 5 + l * 56, j, l, k);

        } else
        {
            drawUnitCard(playerUnits[actorIndex], i, j, k);
        }
    }

    /**
     * Compact panel: two bar frames 15 pixels apart, with hp and mp fills scaled to 47 pixels, so
     * hp 150 of 300 fills 23. The numbers are centred at 7 pixels per digit, and a portrait row is
     * chosen by typeId.
     */
    void drawUnitInfo(Settings unit, int i, int j, int k, int l)
    {
        j -= 27;
        for (int i1 = 0; i1 < 2; i1++)
            Painter.drawSlice(15, i, j + i1 * 15, AnimData.barFrames[0], 20, (byte)0, l);

        Painter.drawRegion(15, i + 2, j + 2, 0, 8, 47 * unit.hp / unit.maxHp, 4, 20, (byte)0, l);
        Painter.drawRegion(15, i + 2, (j + 2) + 15, 0, 12, 47 * unit.mp / unit.maxMp, 4, 20, (byte)0, l);
        Painter.drawNumber(unit.hp, 22, 0, i + 26 - Painter.countDigits(unit.hp) * 7 / 2, j, 6, 7, 1, true, l);
        Painter.drawNumber(unit.mp, 22, 0, i + 26 - Painter.countDigits(unit.mp) * 7 / 2, j + 15, 6, 7, 1, true, l);
        Painter.drawRegion(21, i + 1, j - 25, 0, unit.typeId * 17, 48, 17, 20, (byte)0, l);
    }

    /**
     * Full card: frame and portrait chosen by typeId, then wider bars scaled to 62 pixels, with
     * current/max fractions.
     */
    void drawUnitCard(Settings unit, int i, int j, int k)
    {
        Painter.drawImage(frameIds[unit.typeId], i, j, 36, (byte)0, k);
        Painter.drawRegion(20, i + 68, j - 1, 17 * unit.typeId, 0, 17, 49, 36, (byte)0, k);
        i += 95;
        j -= 27;
        for (int l = 0; l < 2; l++)
            Painter.drawSlice(15, i, j + l * 15, AnimData.barFrames[3], 20, (byte)0, k);

        Painter.drawRegion(15, i + 2, j + 2, 0, 24, 62 * unit.hp / unit.maxHp, 4, 20, (byte)0, k);
        Painter.drawRegion(15, i + 2, (j + 2) + 15, 0, 28, 62 * unit.mp / unit.maxMp, 4, 20, (byte)0, k);
        Painter.drawFraction(unit.hp, unit.maxHp, 22, i + 34, j, 0, k);
        Painter.drawFraction(unit.mp, unit.maxMp, 22, i + 34, j + 15, 0, k);
    }

    /**
     * False during the intro and for actorIndex above 10; otherwise true only when i equals
     * actorIndex.
     */
    boolean isCurrent(int i)
    {
        if (state == 0)
            return false;
        if (actorIndex > 10)
            return false;
        if (actorIndex == i)
            return true;
        return false;
    }

    /**
     * Draws the wheel around a point 160, 110 from the origin. The highlighted entry gets a
     * 3-frame glow behind it and alternates between two larger sprites every 2 frames. The other
     * entries use their plain 28 by 24 icon, cut from strip 17 at 28 * index.
     */
    private void drawTurnWheel(int i, int j, int k)
    {
        i += 160;
        j += 110;
        Painter.drawRegion(153, i + menuOffsets[stateTimer][0] - 23, j + menuOffsets[stateTimer][1] - 50, 45 * (GameMIDlet.frameCount % 3), 0, 45, 67, 20, (byte)0, k);
        for (int l = 0; l < 5; l++)
            if (l != stateTimer)
                Painter.drawRegion(17, i + menuOffsets[l][0] - 14, j + menuOffsets[l][1] - 12, 28 * l, 0, 28, 24, 20, (byte)0, k);
            else
            if (GameMIDlet.frameCount % 4 / 2 == 0)
				Painter.drawRegion(18, i + menuOffsets[l][0] - 18, j + menuOffsets[l][1] - 16, 35 * l, 0, 35, 31, 20, (byte)0, k);
			else
				Painter.drawRegion(19, i + menuOffsets[l][0] - 19, j + menuOffsets[l][1] - 17, 37 * l, 0, 37, 34, 20, (byte)0, k);
	}

    /**
     * Bouncing pointer: each of the 4 frames lasts 2 ticks, and the fourth repeats frame 1 drawn
     * with transform 1. Its layer is derived from y.
     */
    public void drawCursor(int i, int j)
    {
        byte frames[] = {
            0, 1, 2, 1
        };
        byte transforms[] = {
            0, 0, 0, 1
        };
        int k = GameMIDlet.frameCount % (frames.length * 2) / 2;
        Painter.drawRegion(13, i - 8, j - 3, frames[k] * 17, 0, 17, 28, 36, transforms[k], 16 + (j + 30) + 50);
    }

    /**
     * Sums the enemies' exp, triples it and adds 10% when KeySlotRegistry.stateTwoSet: 50 + 70 =
     * 120, times 3 is 360, then 396. Every living party unit gets the full amount, not a share,
     * and units at hp 0 get nothing.
     */
    public int addExp()
    {
        int i = 0;
        for (int j = 0; j < enemyUnits.length; j++)
        {
			i += enemyUnits[j].exp;

        }
		i *= 3;
		if (KeySlotRegistry.stateTwoSet)
            i = i * 110 / 100;
        for (int k = 0; k < playerUnits.length; k++)
            if (playerUnits[k].hp > 0)
                playerUnits[k].exp += i;

        return i;
    }

    /**
     * Same sum, tripling and 10% bonus over enemy gold, added once to GameData.money.
     */
    public int addGold()
    {
        int i = 0;
        for (int j = 0; j < enemyUnits.length; j++)
            i += enemyUnits[j].gold;

	  i *= 3;

		if (KeySlotRegistry.stateTwoSet)
            i = i * 110 / 100;
        GameData.money += i;
        return i;
    }

    private boolean allPlayersDead()
    {
        for (int i = 0; i < playerUnits.length; i++)
            if (playerUnits[i].hp > 0)
                return false;

        return true;
    }

    /**
     * The party is checked first, so when both sides are down at once the battle counts as lost.
     */
    public void checkResult()
    {
        battleResult = 0;
		boolean enemiesDead = true;
        boolean playersDead = true;
        int i;
        for (i = 0; i < enemyUnits.length; i++)
            if (enemyUnits[i].hp > 0)
            {
                enemiesDead = false;

                break;
            }

        for (i = 0; i < playerUnits.length; i++)
            if (playerUnits[i].hp > 0)
            {
				playersDead = false;
				break;
			}

        if (playersDead )
		{
			battleResult = -1;
		}
		else
		{
			if (enemiesDead)
				battleResult = 1;
		}
	}

    private boolean allEnemiesDead()
    {
        for (int i = 0; i < enemyUnits.length; i++)
            if (enemyUnits[i].hp > 0)
                return false;

        return true;
    }

    /**
     * Returns false while any living unit still has an action. Otherwise it lowers every party
     * skill cooldown by one and counts the round. It also raises energy by one up to 9 and re-arms
     * the round-start restore and combos.
     */
    private boolean advanceRound()
    {
        for (int i = 0; i < playerUnits.length; i++)
            if (playerUnits[i].actions > 0 && playerUnits[i].hp > 0)
                return false;

        for (int j = 0; j < enemyUnits.length; j++)
            if (enemyUnits[j].actions > 0 && enemyUnits[j].hp > 0)
                return false;

		for (int k = 0; k < playerUnits.length; k++)
            if (playerUnits[k].skills != null)
            {
                for (int l = 0; l < playerUnits[k].skills.length; l++)
                    if (playerUnits[k].skills[l][1] > 0)
                        playerUnits[k].skills[l][1]--;

            }

        roundNumber++;
        needRedraw = true;
        comboReady = true;
        if (energy < 9)
            energy++;
        return true;
    }

    /**
     * Gives every unit, living or not, one action for the new round; pickNextActor and
     * advanceRound ignore units at hp 0.
     */
    private void resetActions()
    {
        for (int i = 0; i < playerUnits.length; i++)
            playerUnits[i].actions = 1;

        for (int j = 0; j < enemyUnits.length; j++)
            enemyUnits[j].actions = 1;

    }

    private byte randomAlive()
    {
        int i = 0;
        byte slot;
        // Rerolls until it hits an enemy with hp above zero, so it never returns if every enemy is
        // down; callers rely on the battle still having a living enemy. GameData.random is
        // passed length - 1 as its bound, so it must yield 0..bound inclusive for every slot to be
        // reachable.
        for (slot = (byte)GameData.random(enemyUnits.length - 1); enemyUnits[slot].hp <= 0; slot = (byte)GameData.random(enemyUnits.length - 1));
        return slot;
    }

    /**
     * Index for an enemy actor's target type, from the enemy's point of view as selectTargets
     * reads it. Type 1 gives a random living enemy slot (its own side), type 3 a random living
     * party slot and type 0 its own slot. Whole-side types 2, 4 and 7 use 0. Types 1 and 3 reroll
     * until they hit a living unit, so they need one alive.
     */
    private byte pickIndex(byte type)
    {
        byte index = 0;
        switch (type)
		{
			default:
				break;

			case 1:
				byte enemy;
				for (enemy = (byte)GameData.random(enemyUnits.length - 1); enemyUnits[enemy].hp <= 0; enemy = (byte)GameData.random(enemyUnits.length - 1));
				index = enemy;
				break;
			case 7:
			case 4:
			case 2:
				index = 0;
				break;
			case 0:
				index = (byte)(actorIndex - 10);
				break;
			case 3:
				byte player;
				for (player = (byte)GameData.random(playerUnits.length - 1); playerUnits[player].hp <= 0; player = (byte)GameData.random(playerUnits.length - 1));
				index = player;
				break;
		}
		return index;
	}

    /**
     * Picks the living unit with actions left and the highest speed. The comparison is strict, so
     * ties go to the lower slot and to the party over enemies. Enemies come back as slot + 10, and
     * with no candidate the result is 0. It also resets the layout offset.
     */
    public byte pickNextActor()
    {
        byte actor = 0;
        int i = -1;
        for (int j = 0; j < playerUnits.length; j++)
            if (playerUnits[j].actions > 0 && playerUnits[j].hp > 0 && getSpeed(playerUnits[j]) > i)
            {
                i = getSpeed(playerUnits[j]);
                actor = (byte)j;
            }

        for (int k = 0; k < enemyUnits.length; k++)
            if (enemyUnits[k].actions > 0 && enemyUnits[k].hp > 0 && getSpeed(enemyUnits[k]) > i)
            {
                i = getSpeed(enemyUnits[k]);
                actor = (byte)(k + 10);
            }

        Layout.setOffset(0, 0);
        return actor;
    }

    private int getSpeed(Settings unit)
    {
        return unit.speed;
    }

    /**
     * Charge animation of state 19, advanced one step per render. An image slides down 4 pixels
     * per frame until frame 28. From frame 30 a sprite drops and rings appear. From 110, white
     * arcs spin and a white disc grows by 50 pixels per frame after 115, with black flashes on
     * even frames 120 to 126. At 128 the active key-slot entry decides the next state.
     */
    void drawSkillCharge(int i, int j, int k)
    {
        int l = (j - 109) + Math.min(109, powerCharge * 4);
        Painter.drawImage(355, i, l, 20, (byte)0, 10);
        if (powerCharge >= 30)
        {
            Painter.drawRegion(189, i + centerX - 11, j + 11 + Math.min(ringMaxHeight, (powerCharge - 30) * 2), 21 * (GameMIDlet.frameCount % 8 / 2), 0, 21, 22, 36, (byte)0, k);
            // Every even frame before 100 restarts one ring, chosen by frame % 3: frame 32
            // restarts ring 2 at timer 3.
            if (powerCharge < 100 && powerCharge % 2 == 0)
                ringTimers[powerCharge % 3] = 3;
            for (int i1 = 0; i1 < ringTimers.length; i1++)
                if (ringTimers[i1] != 0)
                {
                    Painter.fillArc((byte)2, i + centerX - 180, (j - 45) - 180, 360, 360, ringRadius[i1] - ringWidths[ringTimers[i1] - 1] / 2, ringWidths[ringTimers[i1] - 1], true, 20, ringColors[ringTimers[i1] - 1], k);
                    ringTimers[i1]--;
                }

        }
        Painter.drawImage(356, i + 110, l, 20, (byte)0, k);
        if (powerCharge >= 110)
        {
            for (int j1 = 0; j1 < 3; j1++)
                Painter.fillArc((byte)2, i + centerX - 320, (j + ringMaxHeight) - 320, 640, 640, 30 + 120 * j1 + powerCharge * 75, 30, true, 20, 0xffffff, k);

            int k1 = 1 + 50 * Math.max(0, powerCharge - 115);
            Painter.fillArc((byte)2, (i + centerX) - k1, (j + ringMaxHeight) - k1, k1 * 2, k1 * 2, 0, 360, true, 20, 0xffffff, k);
            if (powerCharge >= 120 && powerCharge < 128 && powerCharge % 2 == 0)
                Painter.drawRect((byte)1, i, j, Layout.width, Layout.height, true, 20, 0, k);
        }
        powerCharge++;

        if (powerCharge >= 128)
        {
            powerCharge = 0;
            phase = 0;
            // Entries 1 and 12 go to the generic skill step (25), 6 to the countdown (23), 4 to
            // the seal hit state (22) with 50 frames, and 8 to the random seal (24). Any other
            // entry leaves the state at 19, so the animation starts over.
            switch (KeySlotRegistry.activeMask[view.listIndex])
            {
                case 1:
                    setMode((byte)25);
                    break;
                case 6:
                    setMode((byte)23);
                    GameData.screen.prepareDigits();
                    break;
                case 4:
                    setMode((byte)22);
                    sealTimer = 50;
                    break;
                case 8:
                    setMode((byte)24);
                    sealFrame = 0;
                    break;
                case 12:
					setMode((byte)25);
					break;
                default:
					break;
            }

        }
    }

    /**
     * Seal hit state, drawn on each render for sealTimer frames. Each confirm press shows the hit
     * sprite and deals damage equal to the caster's level to the target. The last-hit flag is
     * passed only for a press on the final frame. When the timer runs out, the turn ends and every
     * party unit returns to standby and animation 0.
     */
    void drawSpecialSkill(Settings caster, Settings target)
    {
        if (!skipRequested)
        {
            Painter.drawRegion(190, target.x, target.y - 30, 13, 0, 34, 34, 36, (byte)0, 300);
        } else
        {
            Painter.drawRegion(190, target.x - 13, target.y - 30 + 16, 0, 34, 46, 29, 36, (byte)0, 300);
            skipRequested = false;
            target.takeDamage(caster.level, false, false, false, sealTimer == 1);
        }
        Painter.drawSlice(329, (target.x - 12), target.y - 30 - 40, flashFrames[GameMIDlet.frameCount % 2], 36, (byte)0, 1000);
        sealTimer--;
        if (sealTimer <= 0)
        {
            markDead(caster);
            for (int k = 0; k < playerUnits.length; k++)
            {
                playerUnits[k].standby = true;
                playerUnits[k].setAnim((byte)0);
            }

        }
    }

    /**
     * Splits the countdown limit into digits. At level 25 the limit is 999, which gives digits {9,
     * 9, 9}, digitCounter 3 and start values {0, 3, 6, 0}, so the rolling digits are out of step.
     */
    void prepareDigits()
    {
        countdownTimer = 0;
        phase = 0;
        digitCount = 0;
        int j = digitLimits[Math.min(digitLimits.length - 1, playerUnits[actorIndex].level / 10)];
        System.out.println((new StringBuffer()).append("num  ").append(j).toString());
        digitCounter = 0;
        do
        {
            digits[digitCounter] = (byte)(j % 10);
            j /= 10;
            digitCounter++;
        } while (j > 0);
        for (int i = 0; i < displayedDigits.length; i++)
        {
            if (i < digitCounter)
                displayedDigits[i] = (byte)(i * 3);
            else
                displayedDigits[i] = 0;
        }

    }

    /**
     * Countdown state, advanced by render. Once the frame has opened, every unstopped digit rolls
     * from 0 up to its limit digit, so with limit 399 the top digit cycles 0 to 3. Each confirm
     * stops the next digit, most significant first. 18 frames after the last stop, the number
     * shown is dealt to every target and the turn ends.
     */
    void drawCountdown(Settings caster, int i, int j)
    {
        byte rows = countdownSteps[Math.min(countdownSteps.length - 1, countdownTimer)];
        for (int row = 0; row < rows; row++)
            Painter.drawRegion(319, i - 68 / 2, j - 15 * rows / 2 + 15 * row, 0, 15, 68, 15, 20, (byte)0, 300);

        Painter.drawRegion(319, i - 68 / 2, j - 15 * rows / 2 - 15, 0, 0, 68, 15, 20, (byte)0, 300);
        Painter.drawRegion(319, i - 68 / 2, j + 15 * rows / 2, 0, 0, 68, 15, 20, (byte)2, 300);
        if (phase > 0)
            Painter.drawSlice(329, i - 21, j - 60, flashFrames[GameMIDlet.frameCount % 6 / 3], 36, (byte)0, 1000);
        countdownTimer++;
        // Rolling starts only once countdownTimer passes the length of countdownSteps.
        if (countdownTimer > countdownSteps.length && phase == 0)
            phase = 1;
        if (phase >= 1)
        {
            // digits not yet stopped keep rolling
            for (int d = 0; d < digitCounter; d++)
            {
                if (d >= digitCount)
                    displayedDigits[digitCounter - 1 - d] = (byte)((displayedDigits[digitCounter - 1 - d] + 1) % (digits[digitCounter - 1 - d] + 1));
                drawDigit(displayedDigits[digitCounter - 1 - d], i - 8, j - 18 * digitCounter / 2 + 18 * d, 300);
            }

        }
        if (phase == 1 && skipRequested)
        {
            skipRequested = false;
            digitCount++;
            if (digitCount >= digitCounter)
                phase = 2;
        }
        if (phase >= 2)
        {
            phase++;
            if (phase == 20)
            {
                // Places past digitCounter stay 0 from prepareDigits, so the sum is exactly the
                // number shown.
                int k = displayedDigits[0] + 10 * displayedDigits[1] + 100 * displayedDigits[2] + 1000 * displayedDigits[3];
                for (int t = 0; t < targets.length; t++)
                    targets[t].takeDamage(k, false, false, false, true);

                markDead(caster);
            }
        }
    }

    void drawDigit(int i, int j, int k, int l)
    {
        Painter.drawRegion(33, j, k, i * 16, 0, 16, 18, 20, (byte)0, l);
    }

    /**
     * Random seal state: at frame 0, a 70% roll picks the short or the long frame sequence. Each
     * render draws one frame, using its value to cut and place the sprite. When the sequence ends,
     * the chosen skill is aimed at the first target selectFirstAlive picks and played in state 25.
     */
    void drawRandomSeal(Settings unit, int i, int j)
    {
        if (sealFrame == 0)
        {
            shortSealChosen = Painter.chance(70);
            // The same flag chooses skill 46 over 22 below.
            sealSequence = shortSealChosen ? shortSeal : longSeal;
        }
        byte frame = sealSequence[Math.min(sealSequence.length - 1, sealFrame)];
        Painter.drawSlice(225, i - iconRects[frame][0], j + iconRects[frame][3], spriteRects[frame], 36, (byte)0, 300);
        sealFrame++;
        if (sealFrame >= sealSequence.length)
        {
            setMode((byte)25);
            setCurrent(shortSealChosen ? 46 : 22, -1, 0);
            selectFirstAlive();
            selectTargets(targetType);
            phase = 0;
        }
    }

	/**
	 * Resets stateTimer so the dialog slides in again with the new lines.
	 */
	static void showMessage(String message[])
	{
		stateTimer = 0;
		messageLines = message;
	}

	/**
	 * Draws the result dialog, and on the frame after a key press advances it. Drop messages come
	 * first, then one level-up message per press; when neither has anything left, the canvas
	 * switches to state 14. The frame is 25 pixels tall per line plus 10.
	 */
	public void showDialog( int x, int y, int layer )
	{
		if (resultPending)
		{
			if (!collectDrops())
			{
				if (!checkLevelUp())
				{
					boolean hasOverCap = false;
					if (Settings.levelCap < 99)
						for (int j = 0; j < playerUnits.length; j++)
						{
							if (playerUnits[j].level >= Settings.levelCap)
								hasOverCap = true;
						}
					GameCanvas.switchState((byte)14);
				}
			}
		}

		int fw = 196;
		int fh = messageLines.length * 25;
		// stateTimer values 0, 1 and 2 shift the frame left by 180, 120 and 60 pixels; from 3 on
		// it sits in place.
		x -= Math.max( 0, 3 - stateTimer ) * 60;
		y -= fh / 2;
		int tmpW = fw, tmpH = fh + 10, tmpSX = 0;
		GameCanvas.drawFrame((short)167, Resources.frame, x - tmpW / 2, y, tmpW, tmpH, tmpSX, layer);

		int textY = y + 5 + 12 - GameCanvas.fontHeight / 2;
		for (int i = 0; i < messageLines.length; i++)
		{
			Painter.drawText((byte)4, messageLines[i], x, textY + i * 25, 17, 0xFFFFFF, layer);
		}

		if (stateTimer < 30) stateTimer++;

		// Cleared on every draw, so one key press advances exactly one step.
		resultPending = false;
	}

		/**
		 * Looks for a party unit (typeId 0 to 3) with a message to show. A unit at the level cap
		 * with exp left has its exp cleared, and below level 99 that gives a cap message. A unit
		 * whose exp reached maxExp gains one level. Only one message per call, so several
		 * level-ups show on successive presses; false when none is left.
		 */
		boolean checkLevelUp()
		{
			for (int z = 0; z < playerUnits.length; z++)
			{
				if (playerUnits[z].typeId <= 3)
				{
					if (playerUnits[z].level >= Settings.levelCap && playerUnits[z].exp > 0)
					{
						playerUnits[z].exp = 0;
						if (playerUnits[z].level < 99)
						{
							showMessage(new String[] {
								(new StringBuffer()).append(playerUnits[z].name).append("等级已达上限").toString(),
								"无法获得经验"
							});
							return true;
						}
					} else
					if (playerUnits[z].exp >= playerUnits[z].maxExp)
					{
						playerUnits[z].levelUp();
						showMessage(new String[] {
							(new StringBuffer()).append(playerUnits[z].name).append("升到").append(playerUnits[z].level).append("级").toString()
						});
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Rolls drops only for battles started with isBoss, once per battle, and while
		 * KeySlotRegistry.stateSevenSet. Each enemy rolls dropChance for a random gem, with a tier
		 * from the enemy's level: below 10 is 0, below 30 is 1, else 2. When nothing dropped, the
		 * header line is removed and false is returned.
		 */
		public boolean collectDrops()
		{
			if (hasCounter && !dropsShown && KeySlotRegistry.stateSevenSet)
			{
				messageQueue.removeAllElements();
				messageQueue.addElement("获得物品");
				for (int j = 0; j < enemyUnits.length; j++)
				{
					if (Painter.chance(dropChance))
					{
						int l = GameData.random(11);
						int kind = 0;
						int tier = enemyUnits[j].level < 10 ? 0 : (enemyUnits[j].level < 30 ? 1 : 2);
						messageQueue.addElement((new StringBuffer()).append(GameData.gemDefs[l].name).append("x1").toString());
						GameData.addGem(l, kind, tier, 1, false);
					}
				}

				if (messageQueue.size() == 1)
				{
					messageQueue.removeAllElements();
					return false;
				}
				String strings[] = new String[messageQueue.size()];
				messageQueue.copyInto(strings);
				showMessage(strings);
				dropsShown = true;
				return true;
			} else
			{
				return false;
			}
		}

		/**
		 * Runs one frame of the current action, with the skill kind choosing a step table keyed by
		 * phase. Kind 0 strikes from beside the target, 1 casts at range, 2 and 3 act where the
		 * actor stands, and 7 moves to the centre. From phase 7 a shared tail applies statuses and
		 * hit effects once, then counts to 12 and ends the turn. While GameData.paused, nothing
		 * advances.
		 */
		private void playTurn(Settings actor)
		{
			if (GameData.paused)
				return;
			// After checkCounter starts a counter or combo, the action pauses for 12 frames. On
			// the first frame, phase 3 puts a marker on the target and phase 5 puts one on the
			// actor.
			if (counterFlag)
			{
				if (counterTimer == 0)
				{
					if (phase == 3)
					{
						addDamageText(0, 7, targets[0].x + 19, targets[0].y, 0);
						EffectPlayer.spawn(targets[0].x, targets[0].y - 25, 7, 0, 999);
					}
					if (phase == 5)
					{
						addDamageText(0, 6, actor.x + 19, actor.y, 0);
						EffectPlayer.spawn(actor.x, actor.y - 25, 7, 0, 999);
					}
				}
				counterTimer++;
				if (counterTimer < 12)
					return;
				counterFlag = false;
				counterTimer = 0;
			}
			resultFlag = false;
			switch (skillKind)
			{
				case 0:
					switch (phase)
					{
						case 0:
							// The striker stops 40 pixels from the target, toward the other side
							// of the field.
							actor.moveTo(targets[0].baseX + (targets[0].side == 0 ? 40 : -40), targets[0].baseY);
							if (skillId == 3)
								setState(actor, (byte)11);
							else
							if (skillId == 7 || skillId == 34 )
								setState(actor, (byte)9);
							else
								setState(actor, (byte)13);
							// Called on each frame of phase 0; strikeIndex, counted inside
							// applySkill, lands the hits on the skill's hit frames.
							applySkill(actor, targets, currentSkill, -1, 0);
							view.drawCenteredText(currentSkill.name);
							break;
						case 1:
							// Waits until the target's animation is back to state 0 or 4 before
							// deciding on reflect, counter or combo.
							if (targets[0].animState == 0 || targets[0].animState == 4 )
							{
								strikeIndex = 0;
								checkCounter(actor, targets[0]);
							}
							break;
						case 2:
							// Reflected damage, lastDamage times reflectPercent / 100, lands once
							// on the first frame; the step lasts 6 frames before the remaining
							// checks run.
							if (strikeIndex == 0)
								actor.receiveReflect(targets[0].lastDamage * targets[0].reflectPercent / 100);
							strikeIndex++;
							if (strikeIndex >= 6)
							{
								strikeIndex = 0;
								checkCounter(actor, targets[0]);
							}
							view.drawCenteredText("反弹伤害");
							break;

						case 3:
							targets[0].faceTarget(actor);
							setState(targets[0], (byte)5);
							// Counters always use skill 38, from the target against the actor.
							applySkill(targets[0], (new Settings[] {
									actor
								}), GameData.skillDefs[38], -1, 0);
							view.drawCenteredText("反击");
							break;
						case 4:
							if (actor.animState == 0 || actor.animState == 4 )
							{
								strikeIndex = 0;
								checkCounter(actor, targets[0]);
							}
							break;
						case 5:
							actor.faceTarget(targets[0]);
							setState(actor, (byte)5);
							applySkill(actor, targets, GameData.skillDefs[38], -1, 0);
							view.drawCenteredText("连击");
							break;
						case 6:
							setState(actor, (byte)6);
							break;
					}
					break;
				case 1:
					switch (phase)
					{
						case 0:
							// Skills 1 and 39 to 43, 4, 9 and the default branch clear
							// firstStrike, so phase 6 ends with animation 0 and cleared effects.
							// Only skill 6 keeps it, moving the actor to the centre and hiding the
							// shadow.
							if(skillId == 1 || (skillId <= 43 && skillId >= 39))
							{
								firstStrike = false;
								if(actor.animState != 12)
									setState(actor, (byte)14);
							}
							else
							if(skillId ==9)
							{
								firstStrike = false;
								if(game.castFrame == 0)
									setState(actor, (byte)8);
							}
							else
							if(skillId ==4)
							{
								firstStrike = false;
								if(game.castFrame == 0)
									setState(actor, (byte)14);
							}
							else
							if(skillId ==6)
							{
								actor.moveTo(actor.side != 0 ? Layout.width - POS_85 - 40 : 125, POS_136);
								setState(actor, (byte)10);
								game.shadowVisible = false;
							}
							else
							{
								firstStrike = false;
								if(game.castFrame == 0)
									setState(actor, (byte)8);
							}

							applySkill(actor, targets, currentSkill, targetMode, targetIndex);
							game.playEffect(currentSkill.effectId, targets, actor.side != 0 ? 0 : 1);
							view.drawCenteredText(currentSkill.name);
							break;
						case 1:
							if (targets[0].animState == 0 || targets[0].animState == 12 || targets[0].animState == 4 )
							{
								strikeIndex = 0;
								checkCounter(actor, targets[0]);
							}
							break;
						case 2:
							if (strikeIndex == 0)
								actor.receiveReflect(targets[0].lastDamage * targets[0].reflectPercent / 100);
							strikeIndex++;
							if (strikeIndex >= 6)
							{
								strikeIndex = 0;
								checkCounter(actor, targets[0]);
							}
							view.drawCenteredText("反弹伤害");
							break;

						case 3:
							targets[0].faceTarget(actor);
							setState(targets[0], (byte)5);
							applySkill(targets[0], (new Settings[] {
									actor
								}), GameData.skillDefs[38], -1, 0);
							view.drawCenteredText("反击");
							break;
						case 4:
							if (actor.animState == 0 || actor.animState == 4 )
							{
								strikeIndex = 0;
								checkCounter(actor, targets[0]);
							}
							break;
						case 5:
							actor.faceTarget(targets[0]);
							setState(actor, (byte)5);
							applySkill(actor, targets, GameData.skillDefs[38], -1, 0);
							view.drawCenteredText("连击");
							break;
						case 6:
							actor.standby = true;
							if(firstStrike)
								setState(actor, (byte)6);
							else
							{
								 setState(actor, (byte)0);
								 game.clearEffects();
								 firstStrike = true;
							}
							break;
					}

					break;
				case 2:
				case 3:
					switch (phase)
					{
						case 0:
							// castFrame is zeroed by setCurrent, so the cast animation is only
							// started while it is still 0.
							if (game.castFrame == 0)
								setState(actor, (byte)8);
							if (currentSkill.effectId != 0)
								game.playEffect(currentSkill.effectId, actor.side != 0 ? 0 : 1);
							applySkill(actor, targets, currentSkill, targetMode, targetIndex);
							view.drawCenteredText(currentSkill.name);
							break;
						// Actions without contact skip the reflect, counter and combo steps and go
						// straight to the shared tail at phase 7.
						case 1:
							phase = 7;
							setState(actor, (byte)0);
							break;
					}
					break;

				case 7:
					switch (phase)
					{
						case 0:
							actor.moveTo(actor.side != 0 ? Layout.width - POS_85 - 40 : 125, POS_136);
							setState(actor, (byte)13);
							applySkill(actor, targets, currentSkill, -1, 0);
							view.drawCenteredText(currentSkill.name);
							break;
						case 1:
							phase = 7;
							setState(actor, (byte)6);
							break;
					}

					break;
			}
			if (phase >= 7)
			{
				// Statuses and hit effects land once, on the first frame of the tail, for every
				// target.
				if (phase == 7)
				{
					for (int j = 0; j < targets.length; j++)
					{
						applyBuff(targets[j], currentSkill, targetMode, targetIndex);
						game.playHitEffect(currentSkill.hitEffectId, targets[j]);
					}

				}
				phase++;
			}
			if (phase >= 12)
				markDead(actor);
		}

		/**
		 * Advances one frame of a skill against the given units. At hurtFrame they enter the hurt
		 * animation. At each hitFrames entry l, the effect for the skill's damageType is applied
		 * with powers[l], and the last entry passes the last-hit flag. i and j are the modifier
		 * kind and amount; damage types not listed do nothing.
		 */
		private void applySkill(Settings attacker, Settings chars[], SkillData skillData, int i, int j)
		{
			if (skillData.hurtFrame != 0 && skillData.hurtFrame == strikeIndex)
			{
				for (int k = 0; k < chars.length; k++)
					setState(chars[k], (byte)2);

			}
			boolean flag = false;
			for (int l = 0; l < skillData.hitFrames.length; l++)
				if (strikeIndex == skillData.hitFrames[l])
				{
					// The screen shakes for damage types below 4, except with skills 0 and 1, and
					// a stronger shake already set is kept.
					if (GameData.shakeLevel < 2 && skillId != 0 && skillId != 1 && skillData.damageType < 4)
						GameData.shakeLevel = 2;
					if (skillId == 11)
					{
						GameData.flashTimer = 2;
						GameData.flashMode = 0;
					}
					for (int i1 = 0; i1 < chars.length; i1++)
					{
						switch (skillData.damageType)
						{
							case 1:
							{
								// Physical: power percent of attack, cut by defense percent, then
								// a 90 to 110 roll. Power 120 and attack 50 give 60, defense 20
								// gives 48, and a roll of 105 gives 50. Crits use critChance, and
								// the attacker drains drainPercent of the damage actually dealt.
								int j1 = (skillData.powers[l] * attacker.getAttack()) / 100;
								j1 = (j1 * (100 - chars[i1].getDefense())) / 100;
								j1 = (j1 * GameData.randomRange(90, 110)) / 100;
								chars[i1].takeDamage(j1, Painter.chance(attacker.critChance), true, true, l == skillData.hitFrames.length - 1);
								if (chars[i1].lastDamage > 0)
									attacker.recover((chars[i1].lastDamage * attacker.drainPercent) / 100, 0, 0, 0, false);
								break;
							}
							case 2:
							{
								int k1 = (skillData.powers[l] * attacker.getAttack()) / 100;
								k1 = (k1 * (100 - chars[i1].getDefense())) / 100;
								k1 = (k1 * GameData.randomRange(90, 110)) / 100;
								// Modifier 0 adds its amount as a percent: 100 damage with 20
								// becomes 120.
								if (i == 0)
									k1 = (k1 * (100 + j)) / 100;
								chars[i1].takeDamage(k1, Painter.chance(attacker.spellCritChance), false, true, l == skillData.hitFrames.length - 1);
								break;
							}
							case 3:
							{
								short power = skillData.powers[l];
								chars[i1].takeDamage(power, false, false, false, l == skillData.hitFrames.length - 1);
								break;
							}
							case 4:
							{
								int l1 = (skillData.powers[l] * attacker.getAttack()) / 100;
								if (i == 0)
									l1 = (l1 * (100 + j)) / 100;
								chars[i1].recover(l1, 0, 0, 0, false);
								break;
							}

							case 6:
							{
								int i2 = skillData.powers[l];
								if (i == 0)
									i2 += j;
								chars[i1].recover(0, i2, 0, 0, false);
								break;
							}
							case 7:
							{
								// Scales by the first party unit's level, whoever is attacking.
								int j2 = skillData.powers[l] * playerUnits[0].level;

								chars[i1].takeDamage(j2, false, false, false, l == skillData.hitFrames.length - 1);
								break;
							}
							case 8:
							{
								// Percent of the target's current hp, capped at level * 100 split
								// over the hit count, plus 10 per level. With level 20, 2 hits,
								// power 30 and hp 1000, 300 against a cap of 1000 stays 300, plus
								// 200 is 500.
								int k2 = (skillData.powers[l] * chars[i1].hp) / 100;

								int j3 = Math.min((attacker.level * 100) / skillData.hitFrames.length, k2) + 10 * attacker.level;
								chars[i1].takeDamage(j3, false, false, false, l == skillData.hitFrames.length - 1);
								break;
							}
						}
					}

				}

			// Counts every call, hit or not, so hurtFrame and hitFrames are counts of calls since
			// strikeIndex was last reset.
			strikeIndex++;
		}

		/**
		 * Applies statuses after an action. Dead targets are skipped, and so is any target that
		 * passes its statusResist roll, except for skills 9 and 31. The skill's own statuses come
		 * in groups of 4 bytes: status index plus 2 first, then the value at +2 and the turns at
		 * +3. The modifier kind then adds one more: 6 and 5 set their status for 4 turns at -30,
		 * while 4, 3, 2 and 1 roll the amount as a chance.
		 */
		private void applyBuff(Settings unit, SkillData skillData, int i, int j)
		{
			if (unit.hp <= 0 || Painter.chance(unit.statusResist) && skillId != 9 && skillId != 31 )
				return;
			if (hasBuff(unit, skillData))
			{
				int k = skillData.statusData.length;
				for (int m = 0; m < k; m += 4)
				{
					unit.statuses[skillData.statusData[m] - 2][0] = skillData.statusData[m + 3];
					unit.statuses[skillData.statusData[m] - 2][1] = skillData.statusData[m + 2];
				}
			}
			switch (i)
			{
				default:
					break;

				case 6:
					unit.statuses[6][0] = 4;
					unit.statuses[6][1] = -30;
					break;
				case 5:
					unit.statuses[5][0] = 4;
					unit.statuses[5][1] = -30;
					break;
				case 4:
					if (Painter.chance(j))
					{
						unit.statuses[4][0] = 3;
					}
					break;
				case 3:
					if (Painter.chance(j))
						unit.statuses[2][0] = 2;
					break;
				case 2:
					if (Painter.chance(j))
						unit.statuses[1][0] = 3;
					break;
				case 1:
					if (Painter.chance(j))
					{
						unit.statuses[0][0] = 4;
						unit.statuses[0][1] = (short)(unit.level * 5);
					}
					break;
			}
		}

		/**
		 * Rolls once, with the chance in byte 1 of the current skill's status data; on success
		 * every group in the list is applied.
		 */
		private boolean hasBuff(Settings unit, SkillData skillData)
		{
			if (skillData.statusData != null && Painter.chance(currentSkill.statusData[1]))
				return true;
			else
				return false;
		}

		/**
		 * Generic skill step for key-slot entries and seals. The first phase plays the skill's
		 * effect, lands its hits through applySkill and shows the entry's name. Then the turn ends
		 * and the party returns to standby.
		 */
		private void playTreasureSkill(Settings unit)
		{
			if (phase == 0)
			{
				if (currentSkill.effectId != 0)
				{
					if (currentSkill.kind == 1)
						game.playEffect(currentSkill.effectId, targets, unit.side != 0 ? 0 : 1);
					else
						game.playEffect(currentSkill.effectId, unit.side != 0 ? 0 : 1);
				}
				applySkill(unit, targets, currentSkill, targetMode, targetIndex);
				view.drawCenteredText(KeySlotRegistry.names[KeySlotRegistry.activeMask[view.listIndex]]);
				// No unit animation carries this step, so it ends once the last hit frame has run.
				if (strikeIndex > currentSkill.hitFrames[currentSkill.hitFrames.length - 1] + 1)
					phase = 1;
			} else
			if (phase == 1)
			{
				markDead(unit);
				for (int l = 0; l < playerUnits.length; l++)
					playerUnits[l].standby = true;

				return;
			}
		}

        /**
         * Item use over 26 frames: effects spawn on every target at phase 5, the item's flat and
         * percent recovery lands at phase 14, then the turn ends.
         */
        private void playItemUse(Settings unit)
        {
            if (phase == 0)
                ;
            if (phase == 5)
            {
                for (int i = 0; i < targets.length; i++)
                    EffectPlayer.spawn(targets[i].x, targets[i].y, 38, 0, targets[i].y + 31);

            }
            if (phase == 14)
            {
                for (int j = 0; j < targets.length; j++)
                {
                    targets[j].recover(currentItem.hpRestore, currentItem.mpRestore, currentItem.hpRestorePercent, currentItem.mpRestorePercent, false);
                    game.playHitEffect(currentItem.hitEffectId, targets[j]);
                }

            }
            phase++;
            if (phase >= 26)
                markDead(unit);
        }

        /**
         * A repeated hurt only refreshes hurtTimer to 2 instead of restarting the animation. Any
         * other change restarts from frame 0, and setting the current animation again does
         * nothing.
         */
        private void setState(Settings unit, byte anim)
        {
            if (unit.animState == 2 && anim == 2)
            {
                unit.hurtTimer = 2;
                return;
            }
            if (unit.animState != anim)
            {
                unit.animFrame = 0;
                unit.setAnim(anim);
            }
        }

        private void drawDamageNumbers()
        {
            for (int i = 0; i < damageTexts.size(); i++)
            {
                // entry: value, kind, x, y, frame, direction
                int entry[] = (int[])damageTexts.elementAt(i);
                int digitW = 14;
                int digitH = 19;
                int image = 0;
                // Kinds 0 to 3 choose a digit image and cell size. Kind 4 uses small 7 by 11
                // digits on the arcing path, and kinds 5 to 7 draw one icon instead of digits.
                switch (entry[1])
                {
                case 0:
                    image = 23;
                    digitW = 13;
                    digitH = 15;
                    break;
                case 1:
                    image = 24;
                    digitW = 13;
                    digitH = 15;
                    break;
                case 2:
                    image = 25;
                    digitW = 13;
                    digitH = 15;
                    break;
                case 3:
                    image = 35;
                    digitW = 18;
                    digitH = 19;
                    break;
                case 4:
                    image = 26;
                    digitW = 7;
                    digitH = 11;
                    break;
                }
                // Values are capped at 99999, and the width centres the number: 3 digits of 13
                // pixels with 1-pixel gaps give 41.
                entry[0] = Math.min(99999, entry[0]);
				byte count = (byte)Painter.countDigits(entry[0]);
				int width = digitW * count + (count - 1);
				int layer = entry[3] + 51;
				if (entry[1] == 4)
				{
					Painter.drawNumber(entry[0], image, 0, (entry[2] - width / 2) + shakeOffsets[0][entry[4]] * entry[5], entry[3] + shakeOffsets[1][entry[4]], digitW, digitH, 0, 3, layer);
				}
				else if (entry[1] == 6)
				{
					Painter.drawImage(205, entry[2] - 15, entry[3] + floatOffsets[1][entry[4]], 3, (byte)0, layer);
				}
				else if (entry[1] == 7)
				{
					Painter.drawImage(206, entry[2] - 15, entry[3] + floatOffsets[1][entry[4]], 3, (byte)0, layer);
				}
				else if (entry[1] == 5)
				{
					Painter.drawImage(226, entry[2] - 15, entry[3] + floatOffsets[1][entry[4]], 3, (byte)0, layer);
				}
				else
				{
					Painter.drawNumber(entry[0], image, 0, (entry[2] - width / 2) + floatOffsets[0][entry[4]], entry[3] + floatOffsets[1][entry[4]], digitW, digitH, 0, 3, layer);
				}
                // Each entry lives 8 frames; after one is removed, i steps back so the next entry
                // is not skipped.
                if (++entry[4] >= floatOffsets[0].length)
                {
                    damageTexts.removeElementAt(i);
                    i--;
                }
            }

        }

        /**
         * Adds a text at frame 0; i1 is the direction that multiplies the x path of kind 4 texts.
         */
        static void addDamageText(int i, int j, int k, int l, int i1)
        {
            damageTexts.addElement(new int[] {
                i, j, k, l, 0, i1
            });
        }

        /**
         * Switches state, remembering the old one in prevState and zeroing stateTimer. Entering
         * state 5 for a party actor plays the sound set for the skill id. Entering the wheel state
         * 2 runs the next tutorial script: step 1 loads script 2, step 2 loads script 3, and step
         * 3 loads script 4 and fills energy to 9. The last two end the tutorial at -1.
         */
        public void setMode(byte mode)
        {
            stateTimer = 0;
            prevState = state;
            state = mode;
            if (state == 5 && actorIndex < 10)
                switch (skillId)
                {
                case 5:
                case 7:
                case 9:
                case 34:
                    GameData.playSound(0);
                    break;

                case 11:
                case 12:
                case 16:
                    GameData.playSound(1);
                    break;

                case 13:
                case 20:
                case 23:
					GameData.playSound(2);
					break;
				}
			if (state == 2)
			{
				if (GameCanvas.tutorialStep == 0)
					return;
				if (GameCanvas.tutorialStep == 1)
				{
					view.loadScript(2);
					GameCanvas.tutorialStep = 2;
				} else
				if (GameCanvas.tutorialStep == 2)
				{
					view.loadScript(3);
					GameCanvas.tutorialStep = -1;
				} else
				if (GameCanvas.tutorialStep == 3)
				{
					view.loadScript(4);
					GameCanvas.tutorialStep = -1;
					energy = 9;
				}
			}
		}

		/**
		 * Draws the backdrop layers and the floor strip, which is left out in states 18, 19, 20,
		 * 22, 23, 24 and 25. Then it draws the bottom bar with the unit panels, the energy gauge
		 * once key slots are active, and the blinking auto-battle label.
		 */
		private void drawBackground(int cx, int cy)
		{
			GameData.renderLayers(0, 10);
			if (state != 18 && state != 19 && state != 22 && state != 24 && state != 23 && state != 20 && state != 25)
				Painter.drawImage(6, cx, cy + Layout.height - 40, 36, (byte)0, 10);
			Painter.drawImage(8, cx, cy + Layout.height, 36, (byte)0, 2000);

			drawUnits(cx, cy + Layout.height, 2000);

			if( KeySlotRegistry.activeMask != null  )
				drawPlayerGauge( cx + Layout.width, cy + Layout.height, 2000 );

			if (finished)
				return;

			if (autoBattle && GameCanvas.blinkTick % 6 < 3)
				Painter.drawOutlinedString((byte)4, "自动", cx + 160, cy + 50, 33, 0, 0xff0000, 9999);
		}

                /**
                 * Energy gauge, sliding 64 pixels left over its first 8 frames. The fill is 44 *
                 * energy / 9 pixels tall from the bottom, so energy 4 fills 19. A sparkle plays on
                 * the first 5 of every 50 frames, and the number icon is cut at 25 * energy.
                 */
                void drawPlayerGauge(int i, int j, int k)
                {
                    i -= 8 * glowTimer;
                    Painter.drawImage(246, i, j, 36, (byte)0, k);
                    int l = 44 * energy / 9;
                    Painter.drawRegion(245, i + 9, j - 12, 0, 44 - l, 46, l, 36, (byte)0, k);
                    int i1 = GameMIDlet.frameCount % 50;
                    if(i1 < 5)
                        Painter.drawSlice(154, (i - AnimData.sparkleOffsets[i1][0]), j + AnimData.sparkleOffsets[i1][3], AnimData.sparkleRects[i1], 36, (byte)0, k);
                    Painter.drawRegion(247, (i + 32) - 13, (j - 35) + 13, 25 * energy, 0, 25, 25, 36, (byte)0, k);
                    if(glowTimer < 8)
                        glowTimer++;
                }


	/**
	 * Draws the field each frame: backdrop, both sides (passing 0 or 1 by whose turn it is),
	 * damage numbers and effects, then the overlay of the current state. States 19, 22, 23 and 24
	 * also advance their logic here, so they progress only while rendering.
	 */
	public void render()
	{
		drawBackground( Layout.offsetX, Layout.offsetY );
		for (int i = 0; i < enemyUnits.length; i++)
			enemyUnits[i].draw(actorIndex < ENEMY_START ? 0 : 1);
		for (int j = 0; j < playerUnits.length; j++)
			playerUnits[j].draw(actorIndex < ENEMY_START ? 1 : 0);
		drawDamageNumbers();
		EffectPlayer.render();
		if (finished)
			GameData.renderLayers(0, 1);
		// Target selection only draws markers when opened from the wheel, bag, skill list or
		// key-slot list.
		switch (state)
		{
			case 0:
				drawStartText();
				break;
			case 4:
				switch (prevState)
				{
					case 2:
					case 7:
					case 10:
					case 14:
						showTargetInfo(targetType);
						break;
				}
				break;
			case 7:
				drawBagMenu(Layout.offsetX, Layout.offsetY, 3000);
				break;
			case 22:
				drawSpecialSkill(playerUnits[actorIndex], targets[0]);
				break;
			case 2:
				moveAction();
				break;
			case 23:
				drawCountdown(playerUnits[actorIndex], Layout.offsetX + Layout.width / 2, Layout.offsetY + 100);
				break;
			case 12:
				Painter.drawRect((byte)1, Layout.offsetX, Layout.offsetY, Layout.width, Layout.height, true, 20, 0, 3000);
				view.drawDetailPanel(Layout.offsetX, Layout.offsetY, 3000, 125);
				break;
			case 10:
				drawSkillMenu(playerUnits[actorIndex], Layout.offsetX, Layout.offsetY, 3000);
				break;
			case 27:
			case 26:
				showDialog( Layout.offsetX + 160, Layout.offsetY + 100, 800 );
				break;
			case 13:
				Painter.drawRect((byte)1, Layout.offsetX, Layout.offsetY, Layout.width, Layout.height, true, 20, 0, 3000);
				view.drawQuantityDialog(Layout.offsetX, Layout.offsetY, 3000, 125);
				break;

			case 24:
				drawRandomSeal(playerUnits[actorIndex], Layout.offsetX + Layout.width / 2, Layout.offsetY + 100);
				break;
			case 14:
				Painter.drawRect((byte)1, Layout.offsetX, Layout.offsetY, Layout.width, Layout.height, true, 20, 0, 3000);
				view.drawRecipeList(Layout.offsetX, Layout.offsetY, 3000);
				break;

			case 19:
				drawSkillCharge(Layout.offsetX, Layout.offsetY, 9999);
				break;
		}

		game.drawOverlay( Layout.offsetX, Layout.offsetY + 80, 2000 );
	}

	/**
	 * Starting target for the menus, from the party's point of view. Type 0 gives the actor
	 * itself, 1 the first living party slot and 3 the first living enemy. Type 5 gives the first
	 * party slot at hp 0 or below, and whole-side types keep 0.
	 */
	public void selectFirstAlive()
	{
		selectedIndex = 0;
		switch (targetType)
		{
			case BattleManager.TYPE_0:
				selectedIndex = actorIndex;
				break;
			case BattleManager.TYPE_1:
				int i = playerUnits.length;
				for (int j = 0; j < i; j++)
					if (playerUnits[j].hp > 0)
					{
						selectedIndex = j;
						break;
					}

				break;
			case BattleManager.TYPE_2:
				break;
			case BattleManager.TYPE_3:
				int k = enemyUnits.length;
				for (int l = 0; l < k; l++)
					if (enemyUnits[l].hp > 0)
					{
						selectedIndex = l;
						break;
					}

				break;
			case BattleManager.TYPE_4:
				break;
			case 5:
				int i1 = playerUnits.length;
				for (int j1 = 0; j1 < i1; j1++)
					if (playerUnits[j1].hp <= 0)
					{
						selectedIndex = j1;
						break;
					}

				break;
		}
	}

	/**
	 * Loads a skill definition as the current action and copies its target type and kind. The
	 * modifier kind and amount come from the skill slot, or are -1 and 0 without one. Resetting
	 * castFrame lets the cast animation start again.
	 */
	void setCurrent(int skill, int targetMode, int targetIndex)
	{
		currentSkill = GameData.skillDefs[skill];
		targetType = currentSkill.targetType;
		skillKind = currentSkill.kind;
		this.targetMode = targetMode;
		this.targetIndex = targetIndex;
		skillId = (byte)skill;
		game.castFrame = 0;
	}

	/**
	 * Items act like kind 1 skills; skillId holds the item id so canUseItem can check it.
	 */
	private void selectItem(int item)
	{
		currentItem = GameData.consumableTable[item];
		targetType = currentItem.targetType;
		skillKind = 1;
		skillId = (byte)item;
	}

	/**
	 * Shows the selection marker and a label for the target type. It marks the chosen unit, every
	 * living party unit (type 2), every party unit (6), or every living enemy (4). For the chosen
	 * enemy, the level shows as ?? above 99.
	 */
	private void showTargetInfo(int i)
	{
		int offset;
		byte lift;
		switch(i)
		{
		case BattleManager.TYPE_0:
		case BattleManager.TYPE_1:
		case 5:

			view.drawCenteredText( playerUnits[selectedIndex].name );
			offset = (playerUnits[selectedIndex].flipped ? -1 : 1) * AnimData.cursorOffsets[playerUnits[selectedIndex].spriteId][0];
			lift = AnimData.cursorOffsets[playerUnits[selectedIndex].spriteId][1];
			drawCursor(playerUnits[selectedIndex].x + offset,
				playerUnits[selectedIndex].y - lift);
			break;
		case BattleManager.TYPE_2:
			view.drawCenteredText("我方全体");
			for (int i1 = 0; i1 < playerUnits.length; i1++)
			{
				if (playerUnits[i1].hp > 0)
				{
					offset = (playerUnits[i1].flipped ? -1 : 1) * AnimData.cursorOffsets[playerUnits[i1].spriteId][0];
					lift = AnimData.cursorOffsets[playerUnits[i1].spriteId][1];
					drawCursor(playerUnits[i1].x + offset, playerUnits[i1].y - lift);
				}
			}
			break;

		case 6:
			view.drawCenteredText("我方全体");
			for (int j1 = 0; j1 < playerUnits.length; j1++)
			{
				offset = (playerUnits[j1].flipped ? -1 : 1) * AnimData.cursorOffsets[playerUnits[j1].spriteId][0];
				lift = AnimData.cursorOffsets[playerUnits[j1].spriteId][1];
				drawCursor(playerUnits[j1].x + offset, playerUnits[j1].y - lift);
			}

			break;

		case BattleManager.TYPE_3:
			view.drawCenteredText((new StringBuffer()).append(enemyUnits[selectedIndex].name).append(" ").append(enemyUnits[selectedIndex].level <= 99 ? (new StringBuffer()).append("").append(enemyUnits[selectedIndex].level).toString() : "??").append("级").toString());
			offset = (enemyUnits[selectedIndex].flipped ? -1 : 1) * AnimData.cursorOffsets[enemyUnits[selectedIndex].spriteId][0];
			lift = AnimData.cursorOffsets[enemyUnits[selectedIndex].spriteId][1];
			drawCursor(enemyUnits[selectedIndex].x + offset, enemyUnits[selectedIndex].y - lift);
			break;

		case BattleManager.TYPE_4:
			view.drawCenteredText("敌方全体");
			for(int j1 = 0; j1 < enemyUnits.length; j1++)
				if(enemyUnits[j1].hp > 0)
				{
					offset = (enemyUnits[j1].flipped ? -1 : 1) * AnimData.cursorOffsets[enemyUnits[j1].spriteId][0];
					lift = AnimData.cursorOffsets[enemyUnits[j1].spriteId][1];
					drawCursor(enemyUnits[j1].x + offset, enemyUnits[j1].y - lift);
				}

			break;
		}
	}

	/**
	 * Builds targets from the actor's point of view. Types 0, 1 and 5 take selectedIndex on the
	 * actor's side, and 3 on the other side. Types 2 and 4 take every living unit of that side, 6
	 * the whole party array and 7 every unit of both sides, party first. Other types leave it
	 * null.
	 */
	void selectTargets(int i)
	{
		targets = null;
		switch (i)
		{
			case BattleManager.TYPE_0:
			case BattleManager.TYPE_1:
			case 5:
				targets = new Settings[1];
				targets[0] = actorIndex < ENEMY_START ? playerUnits[selectedIndex] : enemyUnits[selectedIndex];
				break;
			case BattleManager.TYPE_2:
				targets = new Settings[countAlive(actorIndex < ENEMY_START ? playerUnits : enemyUnits)];
				if (actorIndex < ENEMY_START)
				{
					// Packs living units in slot order, with skipped counting the dead slots
					// passed so far. For [down, alive, alive] the size is 2: the first pass skips
					// slot 0 and takes slot 1, and the second starts at 1 + 1 and takes slot 2.
					byte skipped = 0;
					for (int i1 = 0; i1 < targets.length; i1++)
					{
						for (int l1 = i1 + skipped; l1 < playerUnits.length; l1++)
							if (playerUnits[l1].hp > 0)
							{
								targets[i1] = playerUnits[l1];
								break;
							}
							else
								skipped++;
					}

				} else
				{
					byte skipped = 0;
					for (int j1 = 0; j1 < targets.length; j1++)
					{
						for (int i2 = j1 + skipped; i2 < enemyUnits.length; i2++)
							if (enemyUnits[i2].hp > 0)
							{
								targets[j1] = enemyUnits[i2];
								break;
							}
							else
								skipped++;
					}

				}
				break;
			case BattleManager.TYPE_3:
				targets = new Settings[1];
				targets[0] = actorIndex < ENEMY_START ? enemyUnits[selectedIndex] : playerUnits[selectedIndex];
				break;
			case BattleManager.TYPE_4:
				targets = new Settings[countAlive(actorIndex < ENEMY_START ? enemyUnits : playerUnits)];
				if (actorIndex < ENEMY_START)
				{
					byte skipped = 0;
					for (int k1 = 0; k1 < targets.length; k1++)
					{
						for (int j2 = k1 + skipped; j2 < enemyUnits.length; j2++)
							if (enemyUnits[j2].hp > 0)
							{
								targets[k1] = enemyUnits[j2];
								break;
							}
							else
								skipped++;

					}

				} else
				{
					byte skipped = 0;
					for (int l1 = 0; l1 < targets.length; l1++)
					{
						for (int k2 = l1 + skipped; k2 < playerUnits.length; k2++)
							if (playerUnits[k2].hp > 0)
							{
								targets[l1] = playerUnits[k2];
								break;
							}
							else
								skipped++;

					}

				}
				break;

			case 6:
				targets = new Settings[playerUnits.length];
				for (int l2 = 0; l2 < playerUnits.length; l2++)
					targets[l2] = playerUnits[l2];

				break;

			case 7:
				targets = new Settings[playerUnits.length + enemyUnits.length];
				for (int i3 = 0; i3 < playerUnits.length; i3++)
					targets[i3] = playerUnits[i3];

				int j3 = playerUnits.length;
				for (; j3 < targets.length; j3++)
					targets[j3] = enemyUnits[j3 - playerUnits.length];

				break;

		}
	}

}
