/*
 * Loads and draws a tile-map screen. parseLine reads header lines that choose the map, and enter()
 * then clears the old map, builds a wrap-around off-screen tile buffer, reads the binary map and
 * the unit placement table, and starts the weather effect. Each paint() copies the visible window
 * of that buffer, drawing only tile columns and rows newly exposed by a scroll, then queues
 * depth-sorted overlay tiles, animated placed units and a selection marker through Painter. Map,
 * camera and effect state is mostly static, so all instances and the static helpers share one
 * current map. The camera methods clamp to the map bounds and can fire a one-shot Script callback
 * when a scroll arrives.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
	/** 画面幅 */
	static int screenWidth;
	/** 画面高 */
	static int screenHeight;
	/** タイル幅 */
	static byte tileWidth;
	/** タイル高 */
	static byte tileHeight;
	/** マップサイズ[横、縦] */
	static int[] mapSize = new int[2];
	/** カメラ位置X */
	static int cameraX;
	/** カメラ位置Y */
	static int cameraY;
	/**
	 * Assigned by the constructor, although the field is static; loadDeck reads the placement
	 * table through it.
	 */
	static GameData game;

	// Z値定数
	public static final short lowLayerZ = 20;
	/**
	 * drawUnitSprites uses literals equal to these constants: 20 (lowLayerZ) for units kept
	 * behind, y + 31 (y plus highLayerZ) for units sorted by position, and 2000 (uiLayerZ) for
	 * units kept in front.
	 */
	public static final short midLayerZ = 30;
	public static final short highLayerZ = 31;
	public static final short uiLayerZ = 2000;
	public static final short overlayZ = 5000;
	public static final short topmostZ = 9000;
	public static final short minZ = 10;
	public static final short baseZ = 20;
	public static final short spriteWidth = 350;
	public static final short spriteHeight = 40;
	/**
	 * Depth used for the selector's corner pieces and the fill around it.
	 */
	public static final short effectZ = 3000;

	/** ID */
	byte deckId;
	/** 名称 */
	String mapName;
	/** dat */
	String mapFile;
	/** weather */
	static int weather;
	/** BGM */
	static int bgmId;
	/** enemys */
	byte[] enemyIds;
	int extraParam;
	/** battleBg */
	static short battleBackground;
	int extraIndex;
	int extraCount;

	// action
	public static final byte ACTION_NONE = 0;
	public static final byte ACTION_MOVE = 1;
	public static final byte ACTION_ATTACK = 2;
	public static final byte ACTION_DEFEND = 3;
	// direction
	public static final byte DIR_DOWN = 0;
	public static final byte DIR_LEFT = 1;
	public static final byte DIR_RIGHT = 2;
	public static final byte DIR_UP = 3;
	// frame
	public static final byte FRAME_A = 0x04;
	public static final byte FRAME_B = 0x05;
	public static final byte FRAME_C = 0x06;

	/** 配置物の定義 [種別, 画像, dx, dy, 当たり幅, 当たり高, 表示優先] */
	short[][] unitTable = {{0, 38, -16, 0, 48, 16, 0}, {1, 39, -16, 0, 32, 16, 0}, {2, 50, -32, 0, 16, 16, 0},
			{4, 52, 2, -22, 0, 0, 0}, {5, 53, 0, 0, 32, 16, 0}, {6, 54, 0, 0, 0, 0, -1}, {7, 55, -3, 0, 0, 0, 0},
			{8, 56, 0, 0, 32, 32, 0}, {9, 57, 0, 0, 32, 32, -1}, {10, 40, 0, 0, 0, 0, 1}, {11, 41, 0, 0, 30, 28, -1},
			{12, 42, -4, 0, 32, 41, 0}, {14, 43, 0, 0, 0, 0, -1}, {15, 44, 0, 0, 0, 0, 0}, {16, 45, 0, 0, 32, 32, 0},
			{17, 47, 12, 0, 0, 0, 0}, {18, 48, -4, 0, 0, 0, 0}, {19, 49, -16, 0, 32, 32, 0},
			{20, 51, -16, 0, 16, 16, 0}, {21, 51, -16, 0, 16, 16, 0}, {22, 51, -16, 0, 16, 16, 0}};

	/** 配置データ [id, x, y, 向き] */
	static short[][] deck;
	/**
	 * Vertical bob in pixels for unit type 0x10, indexed by (frameCount % 8) / 2, so the offsets
	 * 0, 1, 2, 1 each last two frames.
	 */
	byte[] frameOrder = {0, 1, 2, 1};

	/** 戦闘 */
	static boolean battleMode;
	/** カーソル表示 */
	static boolean selectorShown;
	/**
	 * Maximum number of pixels scrollCamera moves the camera per call on each axis.
	 */
	public static byte scrollSpeed = 10;

	/** 注視点の画面内位置X */
	int viewOffsetX;
	/** 注視点の画面内位置Y */
	int viewOffsetY;
	/**
	 * When true, scrollCamera clears this flag and fires the stored callback once the camera
	 * reaches its clamped target.
	 */
	static boolean callbackPending;
	/**
	 * One-shot callback; fireCallback runs it with callbackArg and then drops both.
	 */
	Script callback;
	String callbackArg;

	/** マップ [レイヤー][タイル] */
	static byte[][] tileLayers;
	/** タイル属性 [レイヤー][タイル番号] */
	static short[][] tileAttributes;
	/** タイル画像名 [レイヤー][タイル番号] */
	static String[][] tileNames;
	/** レイヤー数 */
	static int layerCount;

	/**
	 * Wrap-around tile image: tile column c sits at pixel (c * tileWidth) % bufferWidth, and rows
	 * work the same way, so a scroll never shifts pixels and only the new strips are repainted.
	 */
	Image buffer;
	int bufferWidth;
	int bufferHeight;
	Graphics bufferGraphics;

	/**
	 * Forces drawViewport to clear the buffer and repaint the whole visible tile range on its next
	 * call; createBuffer sets it.
	 */
	boolean bufferDirty;
	/**
	 * Inclusive tile column and row range now painted in the buffer; drawViewport compares it with
	 * the new range to find the strips it must redraw.
	 */
	int cachedStartX;
	int cachedStartY;
	int cachedEndX;
	int cachedEndY;
	/**
	 * drawSelection draws its marker only when this is not -1 and equals GameData.selectedIndex.
	 */
	static int pendingSelection = -1;

	/**
	 * Position where drawSelection puts its marker; originY also feeds the marker's depth.
	 */
	static int originX;
	static int originY;

	/**
	 * Parallel per-particle arrays indexed 0..particleCount-1, sized by initEffect and nulled by
	 * clearEffects.
	 */
	public static short[][] particlePos;
	public static byte[][] particleVel;	
	public static byte[] particleKind;
	public static short[] particleLife;

	/**
	 * Values 1, 2 and 3 select the respawn, motion and drawing rules in resetParticle,
	 * updateEffects and drawEffects; any other value draws nothing.
	 */
	static int effectType;
	static int spreadX;
	static int spreadY;
	static int particleCount;

	/** 残りフレーム数(-1で無限) */
	static int effectTimer;
	/**
	 * Image ids for effect type 3, chosen by particleKind.
	 */
	static short[] snowSprites = {0x009b, 0x009c, 0x009d};

	/**
	 * Each flake holds {x, y, flakeRects index, transform, rise speed, depth offset}; initFlakes
	 * fills them and drawFlakes updates them.
	 */
	static short[][] flakes;


	/**
	 * Source rectangles {x, y, w, h} for Painter.drawSlice, selected by a flake's field 2.
	 */
	private byte[][] flakeRects = {{0, 0, 44, 51}, {44, 0, 13, 14}, {44, 14, 18, 21}};

	/**
	 * Screen size goes into static fields, so a new instance changes it for every user; the camera
	 * also resets to the origin.
	 */
	public MapScreen(GameData game, int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		setCamera(0, 0);
		this.game = game;
	}

	///////////////////////////////////////////////
	// マップデータクリア
	///////////////////////////////////////////////
	public void clearMapData()
	{
		// Dropping buffer forces the next createBuffer to allocate a new one; clearEffects sets
		// effectTimer to 0, which stops particle updates and drawing.
		tileLayers = null;
		tileAttributes = null;
		tileNames = null;
		clearEffects();
		buffer = null;
	}

	/////////////////////////////////////
	// ヘッダ行解析
	/////////////////////////////////////
	public void parseLine(String line)
	{
		// Only the first two tokens from Script.split are used, so a value can't hold a space;
		// unknown keys are ignored. Weather, BGM and battleBg land in static fields shared by all
		// instances.
		String[] second = Script.split(line, " ");
		if(second[0].equals("id"))
		{
			deckId = (byte)Script.parseInt(second[1]);
		}
		else if(second[0].equals("name"))
		{
			mapName = second[1];
		}
		else if(second[0].equals("dat"))
		{
			mapFile = second[1];
		}
		else if(second[0].equals("weather"))
		{
			weather = Script.parseInt(second[1]);
		}
		else if(second[0].equals("BGM"))
		{
			bgmId = Script.parseInt(second[1]);
		}
		else if(second[0].equals("enemys"))
		{
			// The literal "null" clears the list; otherwise a comma list such as "3,5" becomes
			// bytes {3, 5}.
			if(second[1].equals("null"))
				enemyIds = null;
			else
			{
				String[] enemys = Script.split(second[1], ",");
				enemyIds = new byte[enemys.length];
				for(int i = 0; i < enemyIds.length; i++)
					enemyIds[i] = (byte)Script.parseInt(enemys[i]);
			}
		}
		else if(second[0].equals("battleBg"))
		{
			battleBackground = (short)Script.parseInt(second[1]);
		}
	}

	/**
	 * Sets the camera without clamping, unlike centerCamera and scrollCamera.
	 */
	public static void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * For each deck entry, finds its unitTable row, turns the row's priority column into a depth,
	 * and draws the image with the row's dx/dy offset. Some types are animated from the global
	 * frame counter.
	 */
	public void drawUnitSprites()
	{
		if (deck == null)
			return;
		// Read once so every unit in this pass animates from the same frame.
		final int tick = GameMIDlet.frameCount;
		for (int i = 0; i < deck.length; ++i)
		{
			final short id = deck[i][0];
			final short x = deck[i][1];
			final short y = deck[i][2];
			final byte dir = (byte) deck[i][3];

			// Deck ids with no unitTable row are skipped silently.
			final int idx = findUnitIndex(id);
			if (idx != -1)
			{
				final short dx    = unitTable[idx][2];
				final short dy    = unitTable[idx][3];
				final short frame = unitTable[idx][1];
				final short flag  = unitTable[idx][6];
				// 表示優先: -1=最背面 0=y順 1=最前面
				short z = y;
				// Priority 0 gives y + 31, so lower units sort after higher ones; for example, y
				// 100 gives z 131.
				switch (flag)
				{
				case -1: z = 20; break;
				case	 0: z = (short) (y + 31); break;
				case	 1: z = 2000; break;
				default: break;
				}

				// The type column equals the deck id here, because findUnitIndex matched on it.
				switch(unitTable[idx][0])
				{
				case 0x02:
					{
						Painter.drawImage(frame, x + dx, y + dy, 36, dir, z);
						byte[] charAnim = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
						// Adding i * 20 staggers units. The sparkle plays only while step < 16,
						// i.e. 16 of every 80 frames, and charAnim holds each of 8 frames for two
						// ticks.
						int step = (tick + i * 20) % 80;
						if (step < charAnim.length)
							Painter.drawFrame((short) 0xd6, AnimData.sparkleFrames, AnimData.sparkleParts, x - AnimData.sparkleOffsets[charAnim[step]][dir == DIR_DOWN ? 0 : 1], y + AnimData.sparkleOffsets[charAnim[step]][3], charAnim[step], false, z);
					}
					break;
					
				case 0x04:
					{
						// tick % 2 alternates between the 12-px columns at x 0 and 12 on every
						// frame.
						Painter.drawRegion(frame, x + dx, y + dy, (tick % 2) * 12, 0, 12, 17, 36, dir, z);
					}
					break;
					
				case 0x07:
					{
						byte[] animOrder = {0, 1, 2, 1};
						// A ping-pong cycle over 21-px-wide frames: columns 0, 21, 42, 21.
						Painter.drawRegion(frame, x + dx, y + dy, (animOrder[tick % animOrder.length] * 21), 0, 21, 31, 36, dir, z);
					}
					break;

				case 0x0c:
					// tick % 4 / 2 yields 0, 0, 1, 1, so the 42-px frame changes every two ticks.
					Painter.drawRegion(frame, x + dx, y + dy, (tick % 4 / 2) * 42, 0, 42, 42, 36, dir, z);
					break;

				case 0x0e:
					{
						byte[] anim = {2, 2, 1, 1, 0, 0};
						// Plays frames 2, 1, 0 backwards, each for two ticks.
						Painter.drawRegion(frame, x + dx, y + dy, anim[tick % anim.length] * 16, 0, 16, 16, 36, dir, z);
					}
					break;
				case 0x0f:
					{
						byte[] animOrder = {0, 1, 2, 3, 4, 5};
						// As with the sparkle, the six frames play only at the start of each
						// 80-tick cycle, and i * 7 offsets each unit's start.
						int step = (tick + i * 7) % 80;
						if (step < animOrder.length)
							Painter.drawFrame(frame, AnimData.ballFrames, AnimData.ballParts, x + dx - AnimData.ballOffsets[animOrder[step]][dir == DIR_DOWN ? 0 : 1], y + dy + AnimData.ballOffsets[animOrder[step]][3], animOrder[step], dir == DIR_LEFT, z);
					}
					break;
					
				case 0x10:
					Painter.drawImage(0x2d, x + dx, y + dy, 36, DIR_DOWN, z);
					// A base image plus a second part 32 px higher that bobs by frameOrder. Its
					// 25-px source column is 0 when dir is 0 and 25 otherwise, while the part
					// itself is always drawn untransformed.
					Painter.drawRegion(0x2e, x + dx + 3, y + dy - 32 + frameOrder[(GameMIDlet.frameCount % 8) / 2], 25 * (dir == 0 ? 0 : 1), 0, 25, 67, 36, DIR_DOWN, z);
					break;

				case 0x11:
					{
						byte[] animOrder = {0, 1, 2, 3, 4, 5, 6, 7};
						// Unlike 0x0f, this loops all eight frames continuously with no idle gap.
						int step = (tick + i * 7) % animOrder.length;
						Painter.drawFrame(frame, AnimData.arrowFrames, AnimData.arrowParts, x + dx - AnimData.arrowOffsets[animOrder[step]][dir == DIR_DOWN ? 0 : 1], y + dy + AnimData.arrowOffsets[animOrder[step]][3], animOrder[step], dir == DIR_LEFT, z);
					}
					break;
				case 0x12:
					Painter.drawRegion(frame, x + dx, y + dy, (tick % 4 / 2) * 23, 0, 23, 20, 36, dir, z);
					break;
					
				case 0x14:
					{
						byte[] animOrder = {0, 1, 2, 3, 4, 5, 6};
						// Each frame lasts three ticks, so the cycle is len * 3 ticks long.
						// Offsets use column 0 when facing down and column 1 otherwise, and the
						// sprite is mirrored when facing left.
						int step = (tick % (animOrder.length * 3)) / 3;
						Painter.drawFrame(frame, AnimData.spiritFrames, AnimData.spiritParts, x + dx + 14 - AnimData.spiritOffsets[animOrder[step]][dir == DIR_DOWN ? 0 : 1], y + dy + AnimData.spiritOffsets[animOrder[step]][3], animOrder[step], dir == DIR_LEFT, z);
					}
					break;
				case 0x15:
					{
						// Example: the cycle is 24 ticks; at tick 10, step = 10 / 3 = 3, which
						// picks frame 15.
						byte[] animOrder = {14, 15, 16, 15, 14, 17, 18, 17};
						int step = (tick % (animOrder.length * 3)) / 3;
						Painter.drawFrame(frame, AnimData.spiritFrames, AnimData.spiritParts, x + dx + 14 - AnimData.spiritOffsets[animOrder[step]][dir == DIR_DOWN ? 0 : 1], y + dy + AnimData.spiritOffsets[animOrder[step]][3], animOrder[step], dir == DIR_LEFT, z);
					}
					break;
				case 0x16:
					{
						byte[] animOrder = {7, 8, 9, 10, 11, 12, 13};
						int step = (tick % (animOrder.length * 3)) / 3;
						Painter.drawFrame(frame, AnimData.spiritFrames, AnimData.spiritParts, x + dx + 14 - AnimData.spiritOffsets[animOrder[step]][dir == DIR_DOWN ? 0 : 1], y + dy + AnimData.spiritOffsets[animOrder[step]][3], animOrder[step], dir == DIR_LEFT, z);
					}
					break;
				default:
					// Types without a special case draw one static image with dir as the
					// transform.
					Painter.drawImage(frame, x + dx, y + dy, 36, dir, z);
					break;
				}
			}
		}
	}

	/////////////////////////////////////
	// 配置ファイル
	/////////////////////////////////////
	void loadDeck()
	{
		deck = null;
		// The id is zero-padded to two digits: 7 gives "/deck/07.bin", 12 gives "/deck/12.bin".
		deck = game.loadShortTable("/deck/" + (deckId<10?"0":"") + deckId + ".bin");
	}

	/////////////////////////////////////
	// マップ(地形)データ
	/////////////////////////////////////
	void loadMapData()
	{
		// Each layer's tile names are passed to Painter with a 1-based layer number.
		loadMapFile("/map/" + mapFile + ".dat");
		for(int i = 0; i < layerCount; i++)
			Painter.loadTileImages(tileNames[i], i+1);
	}

	/////////////////////////////////////
	// 読み込み
	/////////////////////////////////////
	public void enter()
	{
		// The order matters. clearMapData nulls buffer, so createBuffer allocates a fresh one
		// (sizing it with 16-px tiles). loadMapData then replaces tileWidth/tileHeight with the
		// file's values, and setWeather runs last.
		clearMapData();
		createBuffer();
		deck = null;
		viewOffsetX = screenWidth / 2;
		// The focus point sits at the horizontal centre of the screen and 20 px below the vertical
		// centre.
		viewOffsetY = screenHeight / 2 + 20;
		loadMapData();
		loadDeck();
		setWeather(weather);
	}

	public void fillBackground(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(cameraX, cameraY, 240, 320);
	}

	public void renderUnits()
	{
		drawUnitSprites();
	}

	/////////////////////////////////////
	// 画面
	/////////////////////////////////////
	public void paint(Graphics g)
	{
		// Nothing is drawn until a map has loaded. Battle mode hands all drawing to
		// GameData.renderLayers.
		if(tileLayers != null){
			if(battleMode)
				GameData.renderLayers(0, 0);
			else
			{
				// Decks 0x3a and 0x60 show one fixed image instead of the tile map; all other
				// decks draw the ring buffer and then the depth-sorted overlay tiles.
				switch (deckId)
				{
				case 0x3a:
					Painter.drawImage(0xe4, 0, 0, 20, (byte)0, 0);
					break;
				case 0x60:
					int arig = 0xe4, brigw = 0x75;
					Painter.drawImage(0x14c, 0, 0, 20, (byte)0, 0);
					break;
				default:
					drawViewport(g, cameraX, cameraY);
					if (!GameData.terrainHidden)
						drawTerrainLayer(g);
					break;
				}						
				// Units and the selection marker are queued for every non-battle deck, including
				// the fixed-image ones.
				renderUnits();
				drawSelection(200);
			}
		}
	}

	/////////////////////////////////////
	// カーソル
	/////////////////////////////////////
	void drawSelector(int x, int y)
	{
		if(!selectorShown){
			return;
		}
		// 位置計算
		int size = (GameMIDlet.frameCount % 4 / 2 == 0) ? 90 : 92;
		int cx = x - (size / 2);
		int cy = y - (size / 2);

		// カーソル描画
		Painter.drawImage(0xdc, cx, cy, 20, (byte)0, effectZ);
		// The four corners share image 0xdc and use transforms 0 to 3, placed at the square's
		// corners with different anchors.
		Painter.drawImage(0xdc, cx + size, cy, MapScreen.baseZ + 4, (byte)1, effectZ);
		Painter.drawImage(0xdc, cx,      cy + size, MapScreen.baseZ + 16, (byte)2, effectZ);
		Painter.drawImage(0xdc, cx + size, cy + size, 40, (byte)3, effectZ);
		// カーソル外側の塗りつぶし
		if (cx > cameraX)
			Painter.drawRect((byte)1, cameraX, cameraY, cx - cameraX, screenHeight, true, 20, 0, effectZ);
		// Each strip outside the square is drawn only when it has positive size. The left and
		// right strips span the full height and the top and bottom strips the full width, so the
		// corners are covered twice.
		if (cx + size < cameraX + screenWidth)
			Painter.drawRect((byte)1, cx + size, cameraY, cameraX + screenWidth  - cx - size, screenHeight, true, 20, 0, effectZ);
		if (cy > cameraY)
			Painter.drawRect((byte)1, cameraX, cameraY, screenWidth , cy - cameraY, true, 20, 0, effectZ);
		if (cy + size < cameraY + screenHeight)
			Painter.drawRect((byte)1, cameraX, cy + size, screenWidth , cameraY + screenHeight - cy - size, true, 20, 0, effectZ);
	}

	/////////////////////////////////////
	// カメラ
	/////////////////////////////////////
	public void centerCamera(int x, int y)
	{
		// Places the target at (viewOffsetX, viewOffsetY) on screen. Example: with viewOffsetX
		// 120, a map 640 px wide and a 240-px screen, x 500 gives 380, and x 600 gives 480,
		// clamped to 400.
		cameraX = x - viewOffsetX;
		cameraX = Math.max(cameraX, 0);
		// X clamps the lower bound first while Y clamps it last. On a map smaller than the screen,
		// X therefore ends at the negative upper bound and Y at 0.
		cameraX = Math.min(cameraX, (mapSize[0] * tileWidth) - screenWidth);
		
		cameraY = (short)(y - viewOffsetY);
		cameraY = (short)Math.min(cameraY, (mapSize[1] * tileHeight) - screenHeight);
		cameraY = (short)Math.max(cameraY, 0);
	}

	public void scrollCamera(int x, int y)
	{
		// Moves at most scrollSpeed per call and snaps once within range. Example: going from 100
		// to a goal of 125 gives 110, then 120, then 125.
		if (Math.abs(x - cameraX - viewOffsetX) > scrollSpeed)
		{
			if (x - cameraX - viewOffsetX >= scrollSpeed)
				cameraX += scrollSpeed;
			else
				cameraX -= scrollSpeed;
		}
		else
			cameraX = (short) (x - viewOffsetX);
		cameraX = (short)Math.max(cameraX, 0);
		cameraX = (short)Math.min(cameraX, (mapSize[0] * tileWidth) - screenWidth);
		
		if (Math.abs(y - cameraY - viewOffsetY) > scrollSpeed)
		{
			if (y - cameraY - viewOffsetY >= scrollSpeed)
				cameraY += scrollSpeed;
			else
				cameraY -= scrollSpeed;
		}
		else
			cameraY = (short) (y - viewOffsetY);
		cameraY = (short)Math.max(cameraY, 0);
		cameraY = (short)Math.min(cameraY, (mapSize[1] * tileHeight) - screenHeight);
		
		// isCameraAt applies the same clamping, so a target near a map edge still counts as
		// reached.
		if (callbackPending && isCameraAt(x, y))
		{
			callbackPending = false;
			fireCallback();
		}
	}

	public boolean isCameraAt(int x, int y)
	{
		// Recomputes the clamped camera position for (x, y), the same end point scrollCamera aims
		// for.
		x = (short)(x - viewOffsetX);
		x = (short)Math.max(x, 0);
		x = (short)Math.min(x, (mapSize[0] * tileWidth) - screenWidth);

		y = (short)(y - viewOffsetY);
		y = (short)Math.max(y, 0);
		y = (short)Math.min(y, (mapSize[1] * tileHeight) - screenHeight);
		return cameraX == x && cameraY == y;
	}


	/**
	 * Only stores the callback; it fires through fireCallback, which scrollCamera calls when
	 * callbackPending is set.
	 */
	public void setCallback(Script obj, String arg)
	{
		this.callback = obj;
		this.callbackArg = arg;
	}

	public void fireCallback()
	{
		// Clearing after the run makes a second call a no-op until setCallback is called again.
		if (callback != null)
		{
			callback.run(callbackArg);
			callback = null;
			callbackArg = null;
		}
	}

	/////////////////////////////////////
	// 通行判定
	/////////////////////////////////////
	public boolean canPlaceAt(int x, int y)
	{
		// Points outside the map's pixel bounds are never placeable.
		if (x < 0 || x > (mapSize[0] * tileHeight) - tileHeight || y < tileHeight - 1 || y > (mapSize[1] * tileHeight))
			return false;

		// 最上位のタイルがあるレイヤーで判定
		for(int i = layerCount - 1; i >= 0; i--)
		{
			// The first layer found from the top that has a tile decides; lower layers are
			// ignored.
			if (MapScreen.tileAt(x, y, i) != -1)
				return !isTileBlocked(x, y, i);
		}
		// Where no layer has a tile, the point counts as passable.
		return true;
	}

	public boolean isTileBlocked(int x, int y, int layer)
	{
		if (tileAt(x, y, layer) == -1)
			return false;
		// A tile blocks when Painter.checkFlag on its attribute with 15 returns false. The
		// attribute is looked up by the tile's low 6 bits.
		return !Painter.checkFlag(tileAttributes[layer][tileIndex(tileAt(x, y, layer))], (byte) 15);
	}

	/**
	 * Returns 0 for no tile, 1 or 2 from Painter.checkFlag on layer 1's attribute with 14 and then
	 * 13, and otherwise 0. Kind 0 tiles are never drawn as overlays.
	 */
	public int terrainKind(int tid)
	{
		if (tid == -1)
			return 0;
		
		if (!Painter.checkFlag(tileAttributes[1][tileIndex(tid)], (byte) 14))
			return 1;
		else if (!Painter.checkFlag(tileAttributes[1][tileIndex(tid)], (byte) 13))
			return 2;
		return 0;
	}

	/**
	 * Returns the deck index of the first unit whose hit box contains the point, or -1.
	 */
	public int findUnitAt(int x, int y)
	{
		if (deck == null)
			return -1;
		for (int i = 0; i < deck.length; ++i)
		{
			final int idx = findUnitIndex(deck[i][0]);
			if (idx != -1)
			{
				final short w = unitTable[idx][4];
				final short h = unitTable[idx][5];
				// The box runs right from the deck x and up from the deck y, exclusive at y.
				// Example: type 0 at (100, 200), w 48 and h 16, is hit for x in 100..147 and y in
				// 185..199. A zero width or height means no box.
				if (w != 0 && h != 0
						&& x >= deck[i][1] && x < (deck[i][1] + w)
						&& y <  deck[i][2] && y > (deck[i][2] - h))
					return i;
			}
		}
		return -1;
	}

	public static byte tileAt(int x, int y, int layer)
	{
		// Tiles are stored column-major. Example: with 16-px tiles and mapSize[1] 20, pixel (40,
		// 35) is column 2, row 2, so the index is 2*20 + 2 = 42. Out of range gives -1, which
		// callers treat as no tile.
		int index = ((x / tileWidth) * mapSize[1])
				+ (y / tileHeight);
		if (index < 0 || index >= tileLayers[layer].length)
			return -1;
		return tileLayers[layer][index];
	}

	public static int tileVariant(int tile)
	{
		// Bits 6-7 of the tile byte, passed to Painter as the drawing variant; for example, 0xC5
		// gives 3.
		return (tile >> 6) & 0x3;
	}

	public static int tileFlagBit(int tile)
	{
		// Shifting left 1 and right 7 leaves bit 6 of the tile in bit 0; for example, 0x40 gives
		// 1.
		return (tile << 1) >> 7 & 1;
	}

	public static int tileIndex(int tile)
	{
		// The low 6 bits select one of up to 64 entries in a layer's tileNames and tileAttributes.
		return (tile & 0x3F);
	}

	static int unsignedByte(byte b)
	{
		// Undoes sign extension, so the byte -1 becomes 255.
		int result = b;
		if (b < 0)
			result += 256;
		return result;
	}

	public void loadImages()
	{
		Painter.getImage(6);
	}

	/////////////////////////////////////
	// 横スクロール背景
	/////////////////////////////////////
	public static void drawRepeatingBackground(int image, int y, int speed, int z)
	{
		// Draws a horizontally tiled image that scrolls at speed/100 of the camera's rate.
		int widthA = Painter.getImage(image).getWidth();
		int heightA = Painter.getImage(image).getHeight();
		int nh = screenWidth / widthA + 2;

		// Example: cameraX 500, speed 50 and width 200 give offset 250. The loop raises it to 450,
		// the last multiple step before the camera, and nh = 240/200 + 2 = 3 copies at 450, 650
		// and 850 cover 500..740.
		int offset = (cameraX * speed * 10) / 1000;
		while (cameraX - offset >= widthA)
			offset += widthA;
		for (int j = 0; j < nh; ++j)
		{
			Painter.drawRegion(image, offset + j * widthA, y, 0, 0, widthA, heightA, 20, (byte)0, z);
		}
	}

	/**
	 * Linear search that returns the first row whose type column equals id, or -1.
	 */
	int findUnitIndex(int id) {
		int index = -1;
		for (int i = 0; i < unitTable.length; ++i)
		{
			if (unitTable[i][0] == id)
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public static int tileId(int tile)
	{
		// Same mask as tileIndex.
		return (tile & 0x3F);
	}

	public int tileIdAt(int x, int y, int layer)
	{
		return tileId(tileAt(x, y, layer));
	}

	/////////////////////////////////////
	// マップファイル解析
	/////////////////////////////////////
	public void loadMapFile(String file)
	{
		// A missing resource returns silently and leaves the map arrays as they were, so after
		// enter() paint draws nothing.
		InputStream in = getClass().getResourceAsStream(file);
		if(in == null) return;
		DataInputStream datain = new DataInputStream (in);

		try
		{
			// Format: an unsigned layer count, then for each layer an unsigned width and height,
			// signed tile width and height, width*height tile bytes, a short entry count, and for
			// each entry a length-prefixed name and a short attribute.
			layerCount = unsignedByte(datain.readByte());
			tileLayers = new byte[layerCount][];
			tileAttributes = new short[layerCount][];
			tileNames = new String[layerCount][];

			for (int i = 0; i < layerCount; i++)
			{
				// These are shared fields rewritten for each layer, so the last layer's size and
				// tile dimensions are the ones kept.
				mapSize[0] = unsignedByte(datain.readByte());
				mapSize[1] = unsignedByte(datain.readByte());

				tileWidth  = datain.readByte();
				tileHeight = datain.readByte();
				int size = mapSize[0] * mapSize[1];
				tileLayers[i] = new byte[size];
				datain.readFully(tileLayers[i]);
				short nAttributes = datain.readShort();
				tileNames[i] = new String[nAttributes];
				tileAttributes[i] = new short[nAttributes];
				for (int j = 0; j < nAttributes ; j++)
				{
					// The name bytes are converted with the platform's default character encoding.
					byte[] name = new byte[datain.readByte()];
					datain.readFully(name);
					tileNames[i][j] = new String(name);
					tileAttributes[i][j] = datain.readShort();
				}
			}
			datain.close();
		}
		catch (IOException e)
		{
			// On a read error the message is printed and any arrays already filled stay in place.
			System.out.println("************* Read Map Error !!! ******************");
		}
	}

	public void drawTerrainLayer(Graphics g)
	{
		// Same column-major index as tileAt for the camera's top-left tile; the loops cover
		// screen/tile + 2 columns and rows so partly visible edges are included.
		int startPos = ((cameraX / tileWidth) * mapSize[1]) + (cameraY / tileHeight);
		int screenWidthRound  = screenWidth  / tileWidth;
		int screenHeightRound = screenHeight / tileHeight;
		screenWidthRound += 2;
		screenHeightRound += 2;
		
		for (int i = 0; i < screenWidthRound; i++)
		{
			int startIndex = startPos + (i * mapSize[1]);
			for (int j = startIndex; j < startIndex + screenHeightRound; j++)
			{
				if (j >= tileLayers[1].length || j < 0)
					continue;
				int id = tileIndex(tileLayers[1][j]);
				int type = terrainKind(tileLayers[1][j]);
				// Only layer 1 tiles with a non-zero terrainKind are drawn here; everything else
				// comes from the buffer.
				if (type == 0)
					continue;
				int px, py;
				px = (j / mapSize[1]) * tileHeight;
				py = (j % mapSize[1]) * tileWidth;
				// Kind 1 goes in front at uiLayerZ. Kind 2 gets py + 63, which sorts against
				// units' y + 31 depth: a tile row at py 96 gets 159, and a unit at y 128 gets 159
				// too.
				Painter.drawRegion(800 + id, px, py, 0, 0, tileWidth, tileHeight, 
					20, (byte) tileVariant(tileLayers[1][j]), 
					type == 1 ? MapScreen.uiLayerZ : py + 31 + 32);
			}
		}
	}
	public void drawAllLayers(Graphics g)
	{
		// Draws every layer directly instead of through the buffer. Layer 0 is drawn at depth 0;
		// higher layers follow the same kind rules as drawTerrainLayer.
		int startPos = ((cameraX / tileWidth) * mapSize[1]) + (cameraY / tileHeight);
		int screenWidthRound  = screenWidth  / tileWidth;
		int screenHeightRound = screenHeight / tileHeight;
		screenWidthRound += 2;
		screenHeightRound += 2;
		
		for (int i = 0; i < screenWidthRound; i++)
		{
			int startIndex = startPos + (i * mapSize[1]);
			for (int j = startIndex; j < startIndex + screenHeightRound; j++)
			{
				if (j >= tileLayers[1].length || j < 0)
					continue;
				int px = (j / mapSize[1]) * tileHeight;
				int py = (j % mapSize[1]) * tileWidth;
				for (int k = 0; k < layerCount; k++)
				{
					int id = tileIndex(tileLayers[k][j]);
					int type = terrainKind(tileLayers[k][j]);
					// Layer 0 tiles are drawn whatever their kind.
					if (k > 0 && type == 0)
						continue;

					Painter.drawRegion(400 * (k + 1) + id, px, py, 0, 0, tileWidth, tileHeight, 
						20, (byte) tileVariant(tileLayers[k][j]), 
						k == 0 ? 0 : type == 1 ? MapScreen.uiLayerZ : py + 31 + 32);
				}
			}
		}
	}

	/////////////////////////////////////
	// 画面バッファ
	/////////////////////////////////////
	void createBuffer() {
		// Tile size is forced to 16 before sizing, so the buffer dimensions don't depend on a map
		// loaded later.
		bufferDirty = true;
		if (buffer == null) {
			tileWidth = 16;
			tileHeight = 16;
			
			// Rounds down to whole tiles and adds two tiles of slack. Example: width 240 gives 240
			// + 32 = 272, and 250 also gives 272.
			bufferWidth = screenWidth - (screenWidth % tileWidth) + (tileWidth * 2);
			bufferHeight = screenHeight - (screenHeight % tileHeight) + (tileHeight * 2);

			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
	}

	void drawBufferRegion(Graphics g, int x, int y, int w, int h, int ox, int oy)
	{
		// Clips to the target rectangle and offsets the whole buffer so that buffer point (x, y)
		// lands at (ox, oy). The clip then resets to the full screen.
		g.setClip(ox, oy, w, h);
		g.drawImage(buffer, ox - x, oy - y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/////////////////////////////////////
	// 画面描画
	// バッファは循環して使い、スクロールで新たに見える列・行だけを描き足す
	/////////////////////////////////////
	void drawViewport(Graphics g, int x, int y) {
		// Inclusive tile range for the view. With a 240-px screen and 16-px tiles this is 17
		// columns, exactly the 272-px buffer.
		int startX = x / tileWidth;
		int endX = startX + (screenWidth / tileWidth) + 1;
		int startY = y / tileHeight;
		int endY = startY + (screenHeight / tileHeight) + 1;

		// A full repaint also resets the cached range, so the strip checks below find nothing to
		// do this call.
		if (bufferDirty) {
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			bufferDirty = false;
			redrawTiles(bufferGraphics, startX,  startY, endX, endY);
			cachedStartX = startX;
			cachedStartY = startY;
			cachedEndX = endX;
			cachedEndY = endY;
		}
		// Scrolling right paints the columns past the old end; scrolling left paints those before
		// the old start. The new range is cached right away, so the row pass below uses the
		// updated columns.
		if (cachedStartX != startX)
		{
			int start, end;
			if (cachedStartX < startX)
			{
				start = cachedEndX + 1;
				end = endX;
			}
			else
			{
				start = startX;
				end = cachedStartX - 1;
			}
			redrawTiles(bufferGraphics, start, startY, end, endY);
			cachedStartX = startX;
			cachedEndX = endX;
		}
		// Same as the column pass for rows, painted across the current column range.
		if (cachedStartY != startY)
		{
			int start, end;
			if (cachedStartY < startY)
			{
				start = cachedEndY + 1;
				end = endY;
			}
			else
			{
				start = startY;
				end = cachedStartY - 1;
			}
			redrawTiles(bufferGraphics, startX, start, endX, end);
			cachedStartY = startY;
			cachedEndY = endY;
		}

		// Buffer positions of the view's top-left and bottom-right corners. If the right edge's
		// remainder is not past the left's, the view wraps around the buffer edge on that axis.
		int drawX = x % bufferWidth;
		int drawY = y % bufferHeight;
		int width2 = (x + screenWidth) % bufferWidth;
		int height2 = (y + screenHeight) % bufferHeight;

		// Example: x 100, buffer 272, screen 240 gives drawX 100 and width2 68, which wraps. 172
		// px from buffer 100..271 go to screen 0, and 68 px from buffer 0 go to screen 172.
		if (width2 > drawX)
		{
			if (height2 > drawY)
				drawBufferRegion(g, drawX, drawY, screenWidth, screenHeight, 0, 0);
			else
			{
				drawBufferRegion(g, drawX, drawY, screenWidth, screenHeight - height2, 0, 0);
				drawBufferRegion(g, drawX, 0, screenWidth, height2, 0, screenHeight - height2);
			}
		}
		else
		{
			if (height2 > drawY)
			{
				drawBufferRegion(g, drawX, drawY, screenWidth - width2, screenHeight, 0, 0);
				drawBufferRegion(g, 0, drawY, width2, screenHeight, screenWidth - width2, 0);
			}
			else
			{
				// When both axes wrap, the view is put together from the four buffer corners.
				drawBufferRegion(g, drawX, drawY, screenWidth - width2, screenHeight - height2, 0, 0);
				drawBufferRegion(g, drawX, 0, screenWidth - width2, height2, 0, screenHeight - height2);
				drawBufferRegion(g, 0, drawY, width2, screenHeight - height2, screenWidth - width2, 0);
				drawBufferRegion(g, 0, 0, width2, height2, screenWidth - width2, screenHeight - height2);
			}
		}
	}

	/////////////////////////////////////
	// バッファへタイル描画
	/////////////////////////////////////
	void redrawTiles(Graphics g, int startX, int startY, int endX, int endY) {
		// Paints the inclusive tile range into the ring buffer. Every layer is drawn in order,
		// with image id 400 * (layer + 1) + tile id, and each target position wraps at the buffer
		// edge.
		int drawY = (startY * tileHeight) % bufferHeight;
		for (int mapY = startY; mapY <= endY; mapY++) {
			int drawX = (startX * tileWidth) % bufferWidth;
			for (int mapX = startX; mapX <= endX; mapX++) {
				for (int j = 0; j < layerCount; j++) {
					byte tile = tileAt(mapX * tileWidth, mapY * tileHeight, j);
					int id = tileId(tile);
					int var = tileVariant(tile);

					// Each tile is clipped to its own cell so a region draw can't spill onto its
					// neighbours.
					if (tile != -1) {
						g.setClip(drawX, drawY, tileWidth, tileHeight);
						Painter.paintRegion(g, 400 * (j + 1) + id, drawX, drawY, 0, 0, tileWidth, tileHeight, 20, var);
						g.setClip(0, 0, bufferWidth, bufferHeight);
					} else if (j == 0) {
						// 最下層にタイルが無い所は黒で埋める
						g.setClip(drawX, drawY, tileWidth, tileHeight);
						g.setColor(0);
						g.fillRect(drawX, drawY, tileWidth, tileHeight);
						g.setClip(0, 0, bufferWidth, bufferHeight);
					}
				}
				drawX += tileWidth;
				// The position wraps by subtraction, which is enough because each step adds only
				// one tile.
				if (drawX >= bufferWidth) {
					drawX -= bufferWidth;
				}
			}
			drawY += tileHeight;
			if (drawY >= bufferHeight) {
				drawY -= bufferHeight;
			}
		}
	}

	public void drawSelection(int size) {
		// Also skipped while GameCanvas.state is 14. The 14-px frame alternates every two ticks,
		// and the depth is size + originY.
		if (pendingSelection == -1 || GameData.selectedIndex != pendingSelection || GameCanvas.state == 14)
			return;
		Painter.drawRegion(0x0154, originX + 1, originY, (GameMIDlet.frameCount % 4 / 2) * 14, 0, 14, 35, 36, (byte)0, size + originY);
	}

	static void clearEffects()
	{
		// With effectTimer at 0, updateEffects and drawEffects return at once, so the null arrays
		// are never touched.
		particlePos = null;
		particleVel = null;
		particleKind = null;
		particleLife = null;
		effectTimer = 0;
	}

	public static void initEffect(int type, int sx, int sy,
	                              int pcount, int timer)
	{
		effectType = type;
		spreadX = sx;
		spreadY = sy;
		particleCount = pcount;

		particlePos = new short[particleCount][2];
		particleVel = new byte[particleCount][2];
		particleKind = new byte[particleCount];
		particleLife = new short[particleCount];
		for (int i = 0; i < particleCount; ++i)
		{
			// Starting positions are scattered over a 240x320 area at the camera. Respawns in
			// resetParticle use different rules.
			particlePos[i][0] = (short)(cameraX + (GameData.random(10000) % 240)); 
			particlePos[i][1] = (short)(cameraY + (GameData.random(10000) % 320)); 
			// The random remainder of 3 is added in the direction of spreadX's sign; for example,
			// spreadX -7 with remainder 2 gives -9. A zero spread stays zero.
			particleVel[i][0] = (byte)((spreadX == 0) ? 0 : spreadX
					+ GameData.random(10000) % 3 * ((spreadX > 0) ? 1 : -1));
			particleVel[i][1] = (byte)((spreadY == 0) ? 0 : spreadY
					+ GameData.random(10000) % 3);
			switch (effectType)
			{
			case 1:
				particleKind[i] = (byte)GameData.random(20);
				// The lifetime bound shrinks as fall speed grows. Example: vy 15 gives
				// random(320/15 - 2) + 2, which is random(19) + 2.
				particleLife[i] = (short)(GameData.random(320 / particleVel[i][1] - 2) + 2);
				break;
			case 2:
				particleKind[i] = (byte)GameData.random(1);
				particleLife[i] = (short)(GameData.random(320 / particleVel[i][1] - 2) + 2);
				break;
			// Type 3 sets no lifetime; updateEffects recycles these particles by position instead.
			case 3:
				particleKind[i] = (byte)GameData.random(2);

				break;
			default:
				break;
			}
		}
		// -1 keeps the effect running until it is replaced or cleared.
		effectTimer = timer;
	}

	private static void resetParticle(int i) {
		// Respawns one particle with fresh velocity. Types 1 and 2 restart at a random x across
		// the map width, at the camera's top edge.
		particleVel[i][0] = (byte)((spreadX == 0) ? 0 : spreadX
				+ GameData.random(10000) % 3 * ((spreadX > 0) ? 1 : -1));
		particleVel[i][1] = (byte)((spreadY == 0) ? 0 : spreadY
				+ GameData.random(10000) % 3);
		switch (effectType)
		{
		case 1:
			particlePos[i][0] = (short)(GameData.random(10000) % (mapSize[0] * tileHeight));
			particlePos[i][1] = (short)(cameraY);
			particleKind[i] = (byte)GameData.random(20);
			particleLife[i] = (short)(GameData.random(320 / particleVel[i][1] - 2) + 2);
			break;
		case 2:
			particlePos[i][0] = (short)(GameData.random(10000) % (mapSize[0] * tileHeight));
			particlePos[i][1] = (short)(cameraY);
			particleKind[i] = (byte)GameData.random(1);
			particleLife[i] = (short)(GameData.random(320 / particleVel[i][1] - 2) + 2);
			break;
		case 3:
			particlePos[i][0] = (short)(cameraX + screenWidth);
			// Type 3 restarts at the screen's right edge, with y around -160 to 480 when the
			// remainder is non-negative.
			particlePos[i][1] = (short)((GameData.random(10000) % 320 * 2) - 160);
			particleKind[i] = (byte)GameData.random(2);
			break;
		default:
			break;
		}
	}
	
	public static void updateEffects()
	{
		// Type 3 particles respawn once they drift more than 210 px left of the camera; the other
		// types count down a lifetime.
		if(effectTimer == 0) return;
		if (effectType == 3)
		{
			for(int i = 0; i < particleCount; i++)
			{
				if (particlePos[i][0] < cameraX - 210)
					resetParticle(i);
				else
				{
					particlePos[i][0] += particleVel[i][0];
					particlePos[i][1] += particleVel[i][1];
				}
			}
			return;
		}
		
		for (int i = 0; i < particleCount; ++i)
		{
			// A particle whose life is spent respawns and does not move that frame.
			if (particleLife[i] <= 0)
			{
				resetParticle(i);
			}
			else
			{
				particlePos[i][0] += particleVel[i][0];
				particlePos[i][1] += particleVel[i][1];
				particleLife[i]--;
			}
		}
	}
	
	public static void drawEffects(int startX, int startY, int z)
	{
		// Draws every particle at depth z. startX and startY offset types 1 and 2 only.
		if(effectTimer == 0) return;
		for (int i = 0; i < particleCount; ++i)
		{
			switch (effectType)
			{
			case 1:
				// Draws a streak from the particle down and 2 px left; its length is 10 plus
				// particleKind.
				Painter.drawLine((byte)3, startX + particlePos[i][0], startY + particlePos[i][1],
						startX + particlePos[i][0] - 2, startY + particlePos[i][1] + particleKind[i] + 10, 0x00ffffff, z);
				break;
			case 2:
				// Picks a weatherRects entry from kind * 4 plus (life % 8) / 2, so four frames
				// cycle, each lasting two life steps.
				Painter.drawSlice(0xc9, startX + particlePos[i][0], startY + particlePos[i][1],
						AnimData.weatherRects[particleKind[i] * 4 + (particleLife[i] % 8) / 2],
						20, (byte)0, z);
				break;
			case 3:
				Painter.drawImage(snowSprites[particleKind[i]], particlePos[i][0], particlePos[i][1], 20, (byte)0, z);
				break;
			default:
				break;
			}
		}
		// Counting stops at 0, which ends the effect. A timer of -1 never reaches 0.
		if(effectTimer > 0) effectTimer--;
	}

	public void drawWeatherLayer(int z)
	{
		// Weather 4 uses only the flake system; the others step and draw the particles, and
		// weather 3 also adds an overlay.
		if (weather == 4)
		{
			drawFlakes(z);
			return;
		}
		updateEffects();
		drawEffects(0, 0, z);

		switch (weather)
		{
		case 3:
			// Eight copies of image 0x9e, 40 px apart from the camera's top, span 320 px.
			for(int i = 0; i < 8; i++)
				Painter.drawImage(0x9e, cameraX, cameraY + i * 40, 20, (byte)0, z);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 上昇パーティクル初期化
	 * @param timer 持続時間
	 */
	static void initFlakes(int timer)
	{
		effectTimer = timer;
		// Fifteen flakes start at random screen positions, each with a random slice, transform,
		// speed from randomRange(2, 8) and depth offset.
		flakes = new short[15][6];
		for(int i = 0; i < flakes.length; i++){
			flakes[i][0] = (short)GameData.random(screenWidth);
			flakes[i][1] = (short)GameData.random(screenHeight);
			flakes[i][2] = (short)GameData.random(2);
			flakes[i][3] = (short)GameData.random(3);
			flakes[i][4] = (short)GameData.randomRange(2, 8);
			flakes[i][5] = (short)GameData.random(10);
		}
	}

	private void drawFlakes(int z)
	{
		if(effectTimer == 0) return;
		for(int i = 0; i < flakes.length; i++){
			// Flakes rise by their speed each frame and are drawn relative to the camera.
			// effectTimer is only tested here, never decremented.
			flakes[i][1] -= flakes[i][4];
			Painter.drawSlice(0x14a, cameraX + flakes[i][0], cameraY + flakes[i][1],
					flakeRects[flakes[i][2]], 36, (byte)flakes[i][3], flakes[i][5] + z);
			
			// A flake above the top respawns up to 40 px below the bottom with new random
			// attributes, so it rises back into view.
			if(flakes[i][1] < 0)
			{
				flakes[i][0] = (short)GameData.random(screenWidth);
				flakes[i][1] = (short)(screenHeight + GameData.random(40));
				flakes[i][2] = (short)GameData.random(2);
				flakes[i][3] = (short)GameData.random(3);
				flakes[i][4] = (short)GameData.randomRange(2, 8);
				flakes[i][5] = (short)GameData.random(10);
			}
		}
	}

	public static void setWeather(int w)
	{
		weather = w;
		// Maps each weather value to its effect setup: 1 through 3 start particle type w with
		// their spread, count and an endless timer, 4 starts flakes, and 0 stops drawing.
		switch (w)
		{
		case 0:
			effectTimer = 0;
			break;
		case 1:
			initEffect(w, -7, 15, 50, -1);
			break;
		case 2:
			initEffect(w, -1, 2, 20, -1);
			break;
		case 3:
			initEffect(w, -2, 0, 20, -1);
			break;
		case 4:
			initFlakes(-1);
			break;
		// Other values store the new weather but leave the previous effect state unchanged.
		default:
			break;
		}
	}
}
