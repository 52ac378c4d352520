/*
 * Music and sound effects through javax.microedition.media.
 *
 * Path scheme: sound id N is the resource "/snd/N.wav", played as "audio/x-wav".
 *   0..9   music tracks: 0 is the title music (also track 0 of the promo state), the map header
 *          "BGM n" of each map picks its track, so map BGM ids use this range too.
 *   10..   effects: 10 is the menu/volume effect, 11..13 the three battle effects
 *          (battleEffect + 0..2).
 * The shipped files are silent placeholders (8 kHz, 8-bit, mono, 0.2 s).
 *
 * One music player is kept: play() stops and closes the previous one, records currentTrack and
 * clears musicStopped. Effects get their own short-lived player and leave the music alone; they
 * always play once. Loop counts follow Player.setLoopCount: 1 once, -1 for ever.
 * volume (0..100) is applied through the player's VolumeControl where the host offers one; at
 * volume 0 the music keeps running silently, so raising the volume later makes it heard.
 * A sound that cannot be played is skipped: the game goes on without it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	/** Title music (also played when a battle starts). */
	public static final int titleMusic = 0;
	/** Feedback effect of the volume screen. */
	public static final int effectSound = 10;
	/** First of the battle effects: GameData.playSound(n) plays battleEffect + n. */
	public static final int battleEffect = 11;
	/** First id that is an effect rather than a music track. */
	static final int firstEffect = 10;

	/** Volume 0..100; may be written directly (SplashScreen), setVolume also applies it. */
	public static int volume = 60;
	/** Track of the music player, -1 when none was started. */
	public static int currentTrack = -1;
	/** Non-zero when the music was stopped and should be started again (main menu). */
	public static int musicStopped;

	static Player music;
	/** Loop count the music was started with. */
	static int musicLoops = -1;
	static Player effect;

	public static synchronized void play(int id, int loops)
	{
		if (id >= firstEffect) {
			close(effect);
			effect = start(id, 1);
			return;
		}
		musicStopped = 0;
		close(music);
		currentTrack = id;
		musicLoops = loops;
		music = start(id, loops);
	}

	/** Plays a music track looping for ever. */
	public static void playTrack(int id)
	{
		play(id, -1);
	}

	public static synchronized void stopAudio()
	{
		try {
			if (music != null) {
				music.stop();
				musicStopped = 1;
			}
			if (effect != null) {
				effect.stop();
			}
		} catch (Exception e) {
		}
	}

	/** Restarts the music player that stopAudio stopped. */
	public static synchronized void resumeMusic()
	{
		musicStopped = 0;
		try {
			if (music != null) {
				run(music, musicLoops);
			}
		} catch (Exception e) {
		}
	}

	public static synchronized void setVolume(int v)
	{
		if (v < 0) {
			v = 0;
		}
		if (v > 100) {
			v = 100;
		}
		int old = volume;
		volume = v;
		applyVolume(effect);
		try {
			// Without a VolumeControl, volume 0 is kept by holding the music stopped.
			if (!applyVolume(music) && music != null && musicStopped == 0 && (old == 0 || v == 0)) {
				run(music, musicLoops);
			}
		} catch (Exception e) {
		}
	}

	static Player start(int id, int loops)
	{
		try {
			InputStream in = SoundPlayer.class.getResourceAsStream("/snd/" + id + ".wav");
			if (in == null) {
				return null;
			}
			Player p = Manager.createPlayer(in, "audio/x-wav");
			p.realize();
			p.prefetch();
			run(p, loops);
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	/** Starts p with the loop count, or keeps it stopped when it must be silent and cannot be. */
	static void run(Player p, int loops) throws MediaException
	{
		p.setLoopCount(loops);
		if (applyVolume(p) || volume > 0) {
			p.start();
		} else {
			p.stop();
		}
	}

	/** Sets the level on p; false when p has no VolumeControl. */
	static boolean applyVolume(Player p)
	{
		try {
			if (p != null) {
				VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(volume);
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	static void close(Player p)
	{
		try {
			if (p != null) {
				p.close();
			}
		} catch (Exception e) {
		}
	}
}
