import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game state: party, bags, definition tables, the world (map, hero, camera) and the loaders.
 * One instance is made by the canvas; nearly all state is static so that the screens and the
 * battle reach it as GameData.x.
 */
public class GameData
{
	// ------------------------------------------------------------------ party and bags
	static int money;
	/** Party members and guests by unit id (row of /data/units.txt). */
	static Settings[] units;
	/** Unit ids of the party, in order. */
	static byte[] party;
	/** Cursor into party[] of the party menu pages. */
	static byte memberIndex;
	/** Bag lists: consumables {id,count}, equipment {defId,b1..b5,spirit}, gems {id,count,level,tier}, materials {id,count}. */
	static Vector consumables = new Vector();
	static Vector equipment = new Vector();
	static Vector gems = new Vector();
	static Vector materials = new Vector();

	// ------------------------------------------------------------------ definition tables
	static ShopItem[] consumableTable;
	static ItemInfo[] equipmentTable;
	static ShopItem[] gemDefs;
	static ShopItem[] materialDefs;
	static SkillData[] skillDefs;
	static SkillDef[] talentDefs;
	static String[][] unitTable;
	static String[][] enemyTable;
	/** Event scripts of /data/scripts.txt; entry 0 is the plain field scene. */
	static Script[] scenes;
	/** Scene running now (0 = none). */
	static int sceneIndex;
	/** Map header blocks of /map/maps.txt, one String[] of lines per map, by map id. */
	static String[][] stages;

	// ------------------------------------------------------------------ world
	static BattleManager screen;
	static MapScreen map;
	static Actor[] actors;
	static byte activeActor;
	static Actor hero;
	static boolean noEncounter;
	static byte[] taskIds;
	static byte[] finishedTaskIds;
	static boolean started;
	static boolean gotoPending;
	static int selectedIndex = -1;
	static boolean terrainHidden;

	/** Map and tile the hero stands on (saved), its facing, and the save's other fields. */
	static short mapX;
	static short mapY;
	static short mapId;
	static byte heroDir;
	static boolean paused;
	static byte difficulty;
	static int reputation;
	static int karma;

	/** Start of a new game: map 0, tile (5,5), the party's money. */
	static final int START_MAP = 0;
	static final int START_COL = 5;
	static final int START_ROW = 5;
	static final int START_MONEY = 500;
	/** Chance in percent that a step on a map with enemies starts a battle. */
	static final int ENCOUNTER_RATE = 4;

	// ------------------------------------------------------------------ battle effects
	static int castFrame;
	static boolean shadowVisible = true;
	static int shakeLevel;
	static int flashTimer;
	static int flashMode;
	static boolean battleActive;

	// ------------------------------------------------------------------ instance state
	/** 0 idle, 1..39 a stage is loading (state 1), 40 loaded. */
	int loadProgress;
	boolean redraw;
	int idleTicks;
	boolean inMap;
	boolean questDone;
	int wipeProgress;
	/** Direction key held (-1 = none). */
	int heldDir = -1;
	int bannerTimer;
	int bannerColor;

	static Random rand = new Random();

	public GameData()
	{
		screen = new BattleManager(this);
	}

	// ================================================================== random numbers
	/** 0..max inclusive. */
	public static int random(int max)
	{
		if (max <= 0)
			return 0;
		return rand.nextInt(max + 1);
	}

	/** lo..hi inclusive. */
	public static int randomRange(int lo, int hi)
	{
		return lo + random(hi - lo);
	}

	// ================================================================== bag helpers
	static short[] findRow(Vector list, int id)
	{
		for (int i = 0; i < list.size(); i++)
		{
			short[] row = (short[])list.elementAt(i);
			if (row[0] == id)
				return row;
		}
		return null;
	}

	/** Takes n of item id from a {id,count} list; true when the stack is used up. */
	public static boolean consume(Vector list, int id, int n)
	{
		short[] row = findRow(list, id);
		if (row == null)
			return true;
		row[1] -= n;
		if (row[1] <= 0)
		{
			list.removeElement(row);
			return true;
		}
		return false;
	}

	/** Adds n of item id to a {id,count} list (a stack holds 99). */
	public static void addConsumable(Vector list, ShopItem[] defs, int id, int n, boolean notify)
	{
		short[] row = findRow(list, id);
		if (row == null)
			list.addElement(new short[] {(short)id, (short)Math.min(99, n)});
		else
			row[1] = (short)Math.min(99, row[1] + n);
		if (notify)
			GameCanvas.startText("获得#G" + defs[id].name + "#Ax" + n);
	}

	/** How many of item id the list holds (stack count, or one per row for rows without a count). */
	public static int countConsumable(Vector list, ShopItem[] defs, int id)
	{
		int n = 0;
		for (int i = 0; i < list.size(); i++)
		{
			short[] row = (short[])list.elementAt(i);
			if (row[0] == id)
				n += row.length == 2 ? row[1] : 1;
		}
		return n;
	}

	/** Adds one piece of equipment with its table stats (the row layout of describeItem). */
	public static void addEquipment(int equipId, boolean notify)
	{
		ItemInfo d = equipmentTable[equipId];
		short[] row = new short[] {(short)equipId, d.mainStat, 0, 0, 0, 0, d.spiritLevel};
		if (d.category == 4)
		{
			row[2] = d.defense;
			row[5] = (short)d.resistance;
		}
		equipment.addElement(row);
		if (notify)
			GameCanvas.startText("获得#G" + d.name);
	}

	public static void removeEquipment(short[] entry)
	{
		equipment.removeElement(entry);
	}

	/** Adds n gems of one kind, level and tier; a new kind goes to the end of the list. */
	public static void addGem(int gemId, int level, int tier, int n, boolean notify)
	{
		short[] row = null;
		for (int i = 0; i < gems.size() && row == null; i++)
		{
			short[] r = (short[])gems.elementAt(i);
			if (r[0] == gemId && r[2] == level && r[3] == tier)
				row = r;
		}
		if (row == null)
			gems.addElement(new short[] {(short)gemId, (short)n, (short)level, (short)tier});
		else
			row[1] = (short)Math.min(99, row[1] + n);
		if (notify)
			GameCanvas.startText("获得#G" + gemDefs[gemId].name);
	}

	/** Takes n gems from the row at index. */
	public static void removeGems(int index, int n)
	{
		short[] row = (short[])gems.elementAt(index);
		row[1] -= n;
		if (row[1] <= 0)
			gems.removeElement(row);
	}

	public static byte[] appendByte(byte[] a, byte v)
	{
		if (a == null)
			return new byte[] {v};
		byte[] b = new byte[a.length + 1];
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = v;
		return b;
	}

	/** Removes the first v; an array left empty becomes null. */
	public static byte[] removeByte(byte[] a, byte v)
	{
		if (a == null)
			return null;
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] == v)
			{
				if (a.length == 1)
					return null;
				byte[] b = new byte[a.length - 1];
				System.arraycopy(a, 0, b, 0, i);
				System.arraycopy(a, i + 1, b, i, a.length - i - 1);
				return b;
			}
		}
		return a;
	}

	/** Image id of a named picture: "head0".."head2" are the party portraits. */
	public static short findIcon(String key)
	{
		if (key.startsWith("head"))
		{
			int n = Script.parseInt(key.substring(4));
			if (n >= 0 && n < 3)
				return (short)(202 + n);
		}
		return -1;
	}

	// ================================================================== new game / reset
	/** A fresh game state: party, money, empty bags, no flags, at the start map. */
	public void clearAll()
	{
		money = START_MONEY;
		units = new Settings[unitTable.length];
		for (int i = 0; i < units.length; i++)
		{
			units[i] = new Settings(this);
			units[i].initMember(i);
		}
		party = new byte[] {0, 1, 2};
		memberIndex = 0;
		consumables.removeAllElements();
		equipment.removeAllElements();
		gems.removeAllElements();
		materials.removeAllElements();
		taskIds = null;
		finishedTaskIds = null;
		Config.flags = new byte[300];
		Script.flags = Config.flags;
		Stats.attack = Stats.defense = Stats.speed = Stats.luck = 0;
		KeySlotRegistry.newGame();
		mapId = START_MAP;
		mapX = START_COL * 16;
		mapY = START_ROW * 16 + 15;
		heroDir = MapScreen.DIR_DOWN;
		activeActor = 0;
		paused = false;
		difficulty = 0;
		reputation = 0;
		karma = 0;
		noEncounter = false;
		loadProgress = 0;
		questDone = false;
	}

	/** New game: fresh state plus the starting bag; the stage loads in state 1. */
	public void newGame()
	{
		clearAll();
		addConsumable(consumables, consumableTable, 0, 3, false);
		addConsumable(consumables, consumableTable, 21, 1, false);
		taskIds = new byte[] {0};
		// The first battle of a new game plays the battle tutorial (BattleManager.setMode).
		GameCanvas.tutorialStep = 1;
	}

	/** Back to the first party member (entering a party page). */
	public static void reset()
	{
		memberIndex = 0;
	}

	/** A scene (dialog) ended: the world takes keys again, unless its event has more commands. */
	public static void resetScene()
	{
		if (Script.running != null)
			return;
		sceneIndex = 0;
		Script.idle = true;
	}

	/** Snapshot of the hero before a save: tile position, facing and map. */
	public static void saveHeroPosition(int x, int y, int dir, int newMapId)
	{
		mapX = (short)x;
		mapY = (short)y;
		heroDir = (byte)dir;
		mapId = (short)newMapId;
	}

	/** Autosave at a save point into slot 0. */
	public void saveGame()
	{
		GameCanvas c = GameCanvas.instance;
		c.saveStep = 0;
		while (!c.saveGame(0))
		{
		}
		c.saveStep = 0;
		Actor.saveRequested = false;
	}

	// ================================================================== loaders
	/** Reads a TAB-separated UTF-8 table; '#' lines and blank lines are skipped. */
	public static String[][] readTable(String path)
	{
		Vector rows = new Vector();
		try
		{
			InputStream in = GameData.class.getResourceAsStream(path);
			if (in == null)
				return new String[0][];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			String[] lines = Script.split(new String(out.toByteArray(), "UTF-8"), "\n");
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				rows.addElement(Script.split(line, "\t"));
			}
		}
		catch (IOException e)
		{
			System.out.println("read error " + path);
		}
		String[][] table = new String[rows.size()][];
		rows.copyInto(table);
		return table;
	}

	/** A /deck/NN.bin table: s16 row count, then per row s16 length and the shorts; null if missing. */
	public short[][] loadShortTable(String path)
	{
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)
			return null;
		DataInputStream din = new DataInputStream(in);
		short[][] table = null;
		try
		{
			table = new short[din.readShort()][];
			for (int i = 0; i < table.length; i++)
			{
				table[i] = new short[din.readShort()];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = din.readShort();
			}
			din.close();
		}
		catch (IOException e)
		{
			System.out.println("read error " + path);
		}
		return table;
	}

	/** Startup loading (state -1), one part per frame 0..20; the party exists before a save is read. */
	public void loadStep(int frame)
	{
		switch (frame)
		{
		case 0:
			loadUnits();
			break;
		case 1:
			loadItems();
			break;
		case 2:
			loadSkills();
			break;
		case 3:
			loadEnemies();
			break;
		case 4:
			loadStages();
			break;
		case 5:
			loadScripts();
			break;
		case 6:
			loadMap();
			break;
		case 7:
			loadSprites();
			loadFonts();
			loadSounds();
			break;
		case 20:
			clearAll();
			break;
		default:
			break;
		}
	}

	public void loadMap()
	{
		map = new MapScreen(this, 360, 360);
	}

	public void loadSprites()
	{
		map.loadImages();
	}

	/** The hero figures and the portraits. */
	public void loadFonts()
	{
		Painter.getImage(20);
		for (int i = 0; i < 3; i++)
			Painter.getImage(findIcon("head" + i));
	}

	/** The music player starts silent until a map or the title plays. */
	public void loadSounds()
	{
		SoundPlayer.musicStopped = 0;
	}

	public void loadUnits()
	{
		unitTable = readTable("/data/units.txt");
	}

	public void loadEnemies()
	{
		enemyTable = readTable("/data/enemies.txt");
	}

	public void loadItems()
	{
		consumableTable = readItems("/data/items.txt");
		String[][] t = readTable("/data/equips.txt");
		equipmentTable = new ItemInfo[t.length];
		for (int i = 0; i < t.length; i++)
			equipmentTable[i] = new ItemInfo(t[i]);
		gemDefs = readItems("/data/gems.txt");
		materialDefs = readItems("/data/materials.txt");
		Resources.names = readTable("/data/tasks.txt");
	}

	static ShopItem[] readItems(String path)
	{
		String[][] t = readTable(path);
		ShopItem[] items = new ShopItem[t.length];
		for (int i = 0; i < t.length; i++)
			items[i] = new ShopItem(t[i]);
		return items;
	}

	public void loadSkills()
	{
		String[][] t = readTable("/data/skills.txt");
		skillDefs = new SkillData[t.length];
		for (int i = 0; i < t.length; i++)
			skillDefs[i] = new SkillData(t[i]);
		t = readTable("/data/talents.txt");
		talentDefs = new SkillDef[t.length];
		for (int i = 0; i < t.length; i++)
			talentDefs[i] = new SkillDef(t[i]);
	}

	/** Map headers: /map/maps.txt, blocks of "key value" lines separated by blank lines, block i = map i. */
	public void loadStages()
	{
		String[][] t = readTable("/map/maps.txt");
		Vector blocks = new Vector();
		Vector block = null;
		for (int i = 0; i < t.length; i++)
		{
			if (t[i][0].startsWith("id "))
			{
				block = new Vector();
				blocks.addElement(block);
			}
			block.addElement(t[i][0]);
		}
		stages = new String[blocks.size()][];
		for (int i = 0; i < stages.length; i++)
		{
			Vector b = (Vector)blocks.elementAt(i);
			stages[i] = new String[b.size()];
			b.copyInto(stages[i]);
		}
	}

	/** Event scripts: /data/scripts.txt rows icon, title, menuAllowed, commands. */
	public static void loadScripts()
	{
		String[][] t = readTable("/data/scripts.txt");
		scenes = new Script[t.length];
		for (int i = 0; i < t.length; i++)
		{
			scenes[i] = new Script(Script.parseInt(t[i][0]), t[i][1]);
			scenes[i].menuAllowed = Script.parseInt(t[i][2]) != 0;
			scenes[i].text = t[i][3];
		}
	}

	/** A stage counts as loaded once loadProgress reaches 40; the first call starts the load. */
	public boolean isStageLoaded()
	{
		if (loadProgress == 0)
			loadProgress = 1;
		if (loadProgress >= 40)
		{
			loadProgress = 0;
			return true;
		}
		return false;
	}

	/** Once per paint: advances a stage load, half way it builds the map. */
	public void tick()
	{
		if (loadProgress > 0 && loadProgress < 40)
		{
			loadProgress++;
			if (loadProgress == 20)
				enterStage();
		}
		if (bannerTimer > 0)
			bannerTimer--;
	}

	/** Loads map mapId (header, tiles, deck) and puts the hero on (mapX, mapY). */
	void enterStage()
	{
		Script.flags = Config.flags;
		String[] header = stages[mapId];
		for (int i = 0; i < header.length; i++)
			map.parseLine(header[i]);
		map.enter();
		hero = new Actor(mapX, mapY, heroDir, (byte)mapId, party[0]);
		actors = new Actor[] {hero};
		activeActor = 0;
		inMap = true;
		heldDir = -1;
		redraw = true;
		Script.running = null;
		resetScene();
		SoundPlayer.play(MapScreen.bgmId, -1);
	}

	// ================================================================== world frame
	public void drawWorld(Graphics g)
	{
		Layout.setOffset(MapScreen.cameraX, MapScreen.cameraY);
		if (redraw)
		{
			map.bufferDirty = true;
			redraw = false;
		}
		map.paint(g);
		hero.draw(hero.y + 31);
		map.drawWeatherLayer(MapScreen.uiLayerZ + 10);
		if (bannerTimer > 0)
			Painter.drawRect((byte)1, Layout.offsetX, Layout.offsetY, 360, 360, true, 20, bannerColor, 8999);
	}

	/** Keeps the camera on the hero; a pending script runs once the camera has settled. */
	public void updateIdle()
	{
		idleTicks++;
		map.scrollCamera(hero.x + 8, hero.y - 8);
	}

	/** Walks the hero (keys held), checks events and encounters, continues an event, then idles. */
	public void updateWorld()
	{
		if (hero.update())
			onStep();
		if (Script.running != null && !MapScreen.callbackPending)
			Script.running.resume();
		if (hero.state == 0 && heldDir >= 0 && Script.idle)
			hero.step((byte)heldDir, map);
		updateIdle();
	}

	/** The hero reached a new tile: the event of a unit on it, or maybe a battle with the map's enemies. */
	void onStep()
	{
		idleTicks = 0;
		for (int i = 0; MapScreen.deck != null && i < MapScreen.deck.length; i++)
		{
			short[] u = MapScreen.deck[i];
			if (u[1] / 16 == hero.x / 16 && (u[2] - 1) / 16 == hero.y / 16 && startEvent(i))
				return;
		}
		if (noEncounter || map.enemyIds == null || random(99) >= ENCOUNTER_RATE)
			return;
		byte[] foes = new byte[1 + random(2)];
		for (int i = 0; i < foes.length; i++)
			foes[i] = map.enemyIds[random(map.enemyIds.length - 1)];
		startBattle(foes, false);
	}

	/** A battle against foes (enemy ids), from an encounter or an event. */
	void startBattle(byte[] foes, boolean boss)
	{
		heldDir = -1;
		screen.startBattle(party, foes, boss);
		GameCanvas.switchState((byte)20);
	}

	static int keyDir(int key)
	{
		switch (key)
		{
		case -1:
		case 50:
			return MapScreen.DIR_UP;
		case -2:
		case 56:
			return MapScreen.DIR_DOWN;
		case -3:
		case 52:
			return MapScreen.DIR_LEFT;
		case -4:
		case 54:
			return MapScreen.DIR_RIGHT;
		default:
			return -1;
		}
	}

	/** World keys (state 7): arrows walk, fire talks to the unit in front. */
	public void keyPressed(int key)
	{
		if (!Script.idle)
			return;
		int dir = keyDir(key);
		if (dir >= 0)
		{
			heldDir = dir;
			if (hero.state == 0 && !hero.step((byte)dir, map))
				hero.dir = (byte)dir;
			return;
		}
		if ((key == -5 || key == 53) && hero.state == 0)
			talk();
	}

	/** Runs the script of the unit the hero faces. */
	void talk()
	{
		int u = map.findUnitAt(hero.frontX(), hero.frontY());
		if (u != -1)
			startEvent(u);
	}

	/** Starts the event of deck unit u (row [4], -1 = none) once the camera has settled; false if it has none. */
	boolean startEvent(int u)
	{
		if (MapScreen.deck[u].length < 5 || MapScreen.deck[u][4] < 0)
			return false;
		int id = MapScreen.deck[u][4];
		heldDir = -1;
		sceneIndex = id;
		Script.idle = false;
		map.setCallback(scenes[id], scenes[id].text);
		MapScreen.callbackPending = true;
		return true;
	}

	public void handleKeyRelease(int key)
	{
		if (keyDir(key) == heldDir)
			heldDir = -1;
	}

	/** Resume after a pause: keys released meanwhile are not seen, so walking stops. */
	public void onKey(int key)
	{
		heldDir = -1;
	}

	// ================================================================== screen helpers
	/** Fills the screen with rgb at layer. */
	public static void fillBackground(int rgb, int layer)
	{
		Painter.drawRect((byte)1, Layout.offsetX, Layout.offsetY, 360, 360, true, 20, rgb, layer);
	}

	/** The world under the enchant screens. */
	public void drawBattle(Graphics g)
	{
		if (hero != null)
			drawWorld(g);
		else
			fillBackground(0, 0);
	}

	/** A dark box (shadow) at layer. */
	public void drawShadow(int x, int y, int w, int h, int rgb, int layer)
	{
		Painter.drawRect((byte)1, x, y, w, h, true, 20, rgb, layer);
	}

	/** Flash of colour rgb over the screen for a few frames. */
	public void showBanner(int frames, int rgb)
	{
		bannerTimer = frames;
		bannerColor = rgb;
	}

	public void fadeTo(int rgb, int layer)
	{
		fillBackground(rgb, layer);
	}

	/** The world scene ends when a battle takes over. */
	public void endScene()
	{
		heldDir = -1;
		hero.setState((byte)0);
	}

	public void onFadeComplete()
	{
		redraw = true;
	}

	// ================================================================== battle effects
	public static void playSound(int sfx)
	{
		SoundPlayer.play(SoundPlayer.battleEffect + sfx, 1);
	}

	/** Battle backdrop: the map header's battle background image at layer. */
	public static void renderLayers(int x, int layer)
	{
		Painter.drawImage(MapScreen.battleBackground, Layout.offsetX + x, Layout.offsetY, 20, (byte)0, layer);
	}

	/** The caster pays the skill's mp; a kind-14 modifier lowers the cost by value percent. */
	public void startSkill(Settings caster, SkillData s, int mode, int value)
	{
		caster.mp -= mode == 14 ? s.mpCost * (100 - value) / 100 : s.mpCost;
		castFrame = 0;
		shadowVisible = true;
	}

	public static void updateEffects()
	{
		if (castFrame > 0)
			castFrame++;
		if (shakeLevel > 0)
			shakeLevel--;
	}

	public void playEffect(int fx, Settings[] targets, int dir)
	{
		if (castFrame > 0)
			return;
		castFrame = 1;
		for (int i = 0; i < targets.length; i++)
			EffectPlayer.spawn(targets[i].x, targets[i].y, fx, 0, targets[i].y + 40);
	}

	public void playEffect(int fx, int dir)
	{
		if (castFrame > 0)
			return;
		castFrame = 1;
		EffectPlayer.spawn(Layout.offsetX + (dir == 0 ? 120 : 240), Layout.offsetY + 180, fx, 0, 3000);
	}

	public void playHitEffect(int fx, Settings target)
	{
		if (fx != 0)
			EffectPlayer.spawn(target.x, target.y, fx, 0, target.y + 41);
	}

	public void clearEffects()
	{
		EffectPlayer.effects.removeAllElements();
		shadowVisible = true;
	}

	/** A column of light h pixels high, 60 wide. */
	public void drawLightColumn(int x, int y, int h, int layer)
	{
		Painter.drawRect((byte)1, x + 20, y, 20, h, true, 20, 0xfff8c0, layer);
	}

	/** Screen shake marker: a thin bar that jitters while shakeLevel runs. */
	public void drawOverlay(int x, int y, int layer)
	{
		if (shakeLevel > 0)
			Painter.drawRect((byte)1, x + random(4) - 2, y - 80, 360, 2, true, 20, 0xffffff, layer);
	}
}
