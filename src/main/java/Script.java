import java.util.Vector;

/**
 * An event script: what a map unit says or does when the hero talks to it. The map hands it to
 * MapScreen.setCallback and MapScreen.fireCallback runs it. The static part holds the story flags
 * and the text helpers the loaders and the map header parser use.
 */
public class Script
{
	/** Story flags (206 opens the artifacts, 222 the talents). They live in the saved config bytes. */
	static byte[] flags = Config.settings;
	/** true while no script runs: the world menu keys are open. */
	static boolean idle = true;

	/** The scene allows the party menu and the task list. */
	boolean menuAllowed = true;
	/** Portrait (0 = none, n = image "head"+(n-1)) and the speaker shown in the dialog. */
	int icon;
	String title;
	/** Flag set when the script has run (-1 = none) and its value. */
	int flag = -1;
	int flagValue;
	/** The dialog text ("#"-coded colours). */
	String text;

	public Script(int icon, String title)
	{
		this.icon = icon;
		this.title = title;
	}

	/** Runs the script: shows arg as a dialog and sets the script's flag. */
	public void run(String arg)
	{
		if (flag >= 0)
			flags[flag] = (byte)flagValue;
		idle = false;
		GameCanvas.openDialog(icon, 0, title, arg, false);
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

	/** Integer.parseInt after trimming; blank text gives 0. */
	public static int parseInt(String s)
	{
		s = s.trim();
		if (s.length() == 0)
			return 0;
		return Integer.parseInt(s);
	}
}
