import java.util.Vector;

/**
 * An event script: what a map unit says or does when the hero talks to it or steps on it. The map
 * hands it to MapScreen.setCallback and MapScreen.fireCallback runs it. The static part holds the
 * story flags and the text helpers the loaders and the map header parser use.
 */
public class Script
{
	/** Story flags (206 opens the artifacts, 222 the talents). They live in the saved config bytes. */
	static byte[] flags = Config.flags;
	/** true while no script runs: the world menu keys are open. */
	static boolean idle = true;

	/** The scene allows the party menu and the task list. */
	boolean menuAllowed = true;
	/** Portrait (0 = none, n = image "head"+(n-1)) and the speaker shown in the dialog. */
	int icon;
	String title;
	/** The commands, "op arg arg" separated by ';' (see exec). */
	String text;
	/** The event running now (null = none), its commands, the next one, and the branches of a choice. */
	static Script running;
	String[] commands;
	int pc;
	int branches;
	boolean fighting;

	public Script(int icon, String title)
	{
		this.icon = icon;
		this.title = title;
	}

	/** Starts the event with the commands in arg; the world keys wait until it ends. */
	public void run(String arg)
	{
		commands = split(arg, ";");
		pc = 0;
		branches = 0;
		running = this;
		idle = false;
		resume();
	}

	/**
	 * Runs commands until one opens a screen (the world calls this again once it is back in
	 * state 7) or the list ends. After a choice its next branches commands are the answers: the one
	 * picked runs, the others are skipped (all of them when the choice was cancelled).
	 */
	public void resume()
	{
		// the commands after a battle run only when it was won (not lost or fled)
		if (fighting)
		{
			fighting = false;
			if (BattleManager.battleResult != 1)
				pc = commands.length;
		}
		while (pc < commands.length)
		{
			String line;
			if (branches > 0)
			{
				int pick = GameCanvas.selectedIndex;
				line = pick >= 0 ? commands[pc + pick] : null;
				pc += branches;
				branches = 0;
				if (line == null)
					continue;
			}
			else
				line = commands[pc++];
			exec(line);
			if (GameCanvas.state != 7)
				return;
		}
		running = null;
		GameData.resetScene();
	}

	/** One command: op and its arguments separated by spaces, lists by ','. */
	void exec(String line)
	{
		String[] c = split(line, " ");
		String op = c[0];
		GameCanvas view = GameCanvas.instance;
		if (op.equals("say"))
			GameCanvas.openDialog(icon, 0, title, line.substring(4), false);
		else if (op.equals("flag"))
			flags[parseInt(c[1])] = (byte)parseInt(c[2]);
		else if (op.equals("item"))
			GameData.addConsumable(GameData.consumables, GameData.consumableTable, parseInt(c[1]), parseInt(c[2]), true);
		else if (op.equals("gem"))
			GameData.addGem(parseInt(c[1]), 0, 0, parseInt(c[2]), true);
		else if (op.equals("money"))
		{
			GameData.money += parseInt(c[1]);
			GameCanvas.startText("获得#G" + c[1] + "#A金钱");
		}
		else if (op.equals("battle"))
		{
			fighting = true;
			view.game.startBattle(parseBytes(c[1]), c.length > 2);
		}
		else if (op.equals("buy") || op.equals("arms"))
		{
			short[] list = parseList(c[1]);
			if (op.equals("buy"))
				view.setItems(list);
			else
				view.setItemsByIds(list);
			GameCanvas.switchState((byte)38);
		}
		else if (op.equals("sell"))
		{
			if (parseInt(c[1]) == 0)
				view.showShopList();
			else
				view.showBagList();
		}
		else if (op.equals("enchant"))
			GameCanvas.resetSelection();
		else if (op.equals("gems"))
		{
			view.listIndex = 0;
			view.scrollOffset3 = 0;
			GameCanvas.switchState((byte)60);
		}
		else if (op.equals("mall"))
			GameCanvas.switchState((byte)46);
		else if (op.equals("choice"))
		{
			GameCanvas.footerText = c[1];
			GameCanvas.itemLabels = split(c[2], ",");
			GameCanvas.selectedIndex = 0;
			GameCanvas.hasSaveSlots = true;
			branches = GameCanvas.itemLabels.length;
			GameCanvas.switchState((byte)11);
		}
		else if (op.equals("save"))
		{
			GameCanvas.saveSlot = 0;
			GameCanvas.switchState((byte)12);
		}
		else if (op.equals("credits"))
		{
			GameCanvas.creditLines = split(c[1], ",");
			GameCanvas.creditIcon = (short)parseInt(c[2]);
			GameCanvas.dirty = false;
			GameCanvas.switchState((byte)25);
		}
		else if (op.equals("task"))
		{
			// events repeat: a task is added once, and only finished while it is current
			if (!has(GameData.taskIds, parseInt(c[1])) && !has(GameData.finishedTaskIds, parseInt(c[1])))
				GameData.taskIds = GameData.appendByte(GameData.taskIds, (byte)parseInt(c[1]));
		}
		else if (op.equals("done"))
		{
			if (has(GameData.taskIds, parseInt(c[1])))
			{
				GameData.taskIds = GameData.removeByte(GameData.taskIds, (byte)parseInt(c[1]));
				GameData.finishedTaskIds = GameData.appendByte(GameData.finishedTaskIds, (byte)parseInt(c[1]));
			}
		}
		else if (op.equals("artifact"))
		{
			if (KeySlotRegistry.slotState[parseInt(c[1])] == 0)
				KeySlotRegistry.markAvailable(parseInt(c[1]));
		}
		else if (op.equals("end"))
		{
			view.game.questDone = true;
			GameCanvas.switchState((byte)14);
		}
	}

	static boolean has(byte[] list, int id)
	{
		for (int i = 0; list != null && i < list.length; i++)
			if (list[i] == id)
				return true;
		return false;
	}

	/** Splits s at every sep; empty fields are kept. */
	public static String[] split(String s, String sep)
	{
		Vector parts = new Vector();
		int start = 0;
		int i;
		while ((i = s.indexOf(sep, start)) != -1)
		{
			parts.addElement(s.substring(start, i));
			start = i + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** "a,b,c" as numbers; "-" is the empty list. */
	public static short[] parseList(String s)
	{
		if (s.equals("-"))
			return new short[0];
		String[] parts = split(s, ",");
		short[] v = new short[parts.length];
		for (int i = 0; i < parts.length; i++)
			v[i] = (short)parseInt(parts[i]);
		return v;
	}

	/** parseList as bytes. */
	public static byte[] parseBytes(String s)
	{
		short[] v = parseList(s);
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return b;
	}

	/** Integer.parseInt after trimming; blank text gives 0. */
	public static int parseInt(String s)
	{
		s = s.trim();
		if (s.length() == 0)
			return 0;
		return Integer.parseInt(s);
	}
}
