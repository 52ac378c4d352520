/**
 * A sprite walking on the map (the hero). x is the left edge of its tile, y the bottom pixel row
 * of its tile, both in map pixels; it moves one 16-px tile at a time, 4 px a frame.
 */
public class Actor
{
	/** Set by a save point: the next wipe saves the game (GameCanvas.drawIntro). */
	static boolean saveRequested;

	static final int STEP = 4;

	int x;
	int y;
	/** Facing: 0 down, 1 left, 2 right, 3 up (MapScreen.DIR_*). */
	byte dir;
	/** Map id the actor stands on. */
	byte mapId;
	/** Unit id of the party member shown (-1 = the party is dead). */
	int unitId;
	/** 0 standing, 1 walking. */
	byte state;
	/** Pixels left to walk in the current step. */
	int moveLeft;
	int walkTick;

	public Actor(int x, int y, byte dir, byte mapId, int unitId)
	{
		this.x = x;
		this.y = y;
		this.dir = dir;
		this.mapId = mapId;
		this.unitId = unitId;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setState(byte s)
	{
		state = s;
		if (s == 0)
			moveLeft = 0;
	}

	/** Starts a one-tile step in direction dir, if the map lets it; returns true when it starts. */
	public boolean step(byte dir, MapScreen map)
	{
		this.dir = dir;
		int nx = x + dx(dir) * 16;
		int ny = y + dy(dir) * 16;
		if (!map.canPlaceAt(nx, ny) || map.findUnitAt(nx + 8, ny - 8) != -1)
			return false;
		state = 1;
		moveLeft = 16;
		return true;
	}

	/** Advances a step; returns true on the frame the actor reaches the next tile. */
	public boolean update()
	{
		if (state != 1)
			return false;
		x += dx(dir) * STEP;
		y += dy(dir) * STEP;
		moveLeft -= STEP;
		walkTick++;
		if (moveLeft <= 0)
		{
			state = 0;
			return true;
		}
		return false;
	}

	public void draw(int layer)
	{
		// Image 20 holds the three party figures side by side, 17x49 each.
		int id = unitId < 0 ? 0 : unitId % 3;
		int bob = state == 1 ? (walkTick / 2) % 2 : 0;
		Painter.drawRegion(20, x, y + 1 - bob, 17 * id, 0, 17, 49, 36, (byte)(dir == MapScreen.DIR_RIGHT ? 1 : 0), layer);
	}

	static int dx(byte dir)
	{
		return dir == MapScreen.DIR_LEFT ? -1 : dir == MapScreen.DIR_RIGHT ? 1 : 0;
	}

	static int dy(byte dir)
	{
		return dir == MapScreen.DIR_UP ? -1 : dir == MapScreen.DIR_DOWN ? 1 : 0;
	}

	/** Map x/y of the tile in front of the actor (tile centre). */
	int frontX()
	{
		return x + 8 + dx(dir) * 16;
	}

	int frontY()
	{
		return y - 7 + dy(dir) * 16;
	}
}
