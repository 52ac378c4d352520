/** The 300 config bytes of a save; Script.flags is this array. */
public class Config
{
	static byte[] settings = new byte[300];
}
