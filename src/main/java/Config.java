/** The 300 story flag bytes of a save; Script.flags is this array. */
public class Config
{
	static byte[] flags = new byte[300];
}
