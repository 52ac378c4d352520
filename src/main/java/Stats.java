/** Four counters kept with the save (written and read in this order). */
public class Stats
{
	static int attack;
	static int defense;
	static int speed;
	static int luck;
}
