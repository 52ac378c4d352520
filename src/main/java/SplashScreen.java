/*
 * Runs the startup sequence and draws a few full-screen prompts. drawLogoScreen is called once per
 * frame and moves through the showingLogo, showingSoundAsk and introPlaying states. It uses
 * GameCanvas.frameCounter as a frame counter that it shares with handleKey and drawIntroAnimation. loadImages
 * must run before any drawing. When the intro ends, the images are released and
 * GameCanvas.switchState(-1) hands control on. The exit, channel and "more" prompts all draw their
 * soft-key labels through drawOptions.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{

	public static boolean exitRequested;
	
	public static boolean pendingAction = false;
	public static boolean introPlaying = true;
	public static boolean showingLogo = true;
	public static boolean showingSoundAsk = true;

	static Image logo51Image = null;
	static Image logo52Image = null;
	static Image gameLogoImage = null;
	static Image soundAskImage = null;
	static Image lastImage = null;
	static Image backgroundImage = null;
	static Image[] logoImages = null;

	static long startTime = 0;

	static int defaultDuration = 40;
	/**
	 * These are the horizontal centres of the three logo columns, before the 93 px shift added in
	 * drawIntroAnimation.
	 */
	static int[] columnX = { 35, 88, 140 };
	/**
	 * These are vertical offsets added to the base y of 100 when a column shows one of logoImages
	 * 0 to 4.
	 */
	static int[] offsetsY =  { 16, 14, 5, 1, -3, -2, 2 };
	static int[] spriteOffsets =  { 16, 12, 2, -8, -12 };
	/**
	 * These values are only compared when a column's image is 5, and each one picks what to draw.
	 * 18 draws logo51, 15 draws logoImages[5], -2 draws logo52 and 0 draws nothing.
	 */
	static int[] spriteIds =  { 18, 15, -2, 0 };
	static int rowBase = 72;

	// Each row: an (image, offset) pair for each of the three columns, then the frame duration
	static int[][] animationScript = {
		{ 2, SplashScreen.offsetsY[6], 0, SplashScreen.offsetsY[6], 1, SplashScreen.offsetsY[6], 500 },
		{ 2, SplashScreen.offsetsY[2], 0, SplashScreen.offsetsY[2], 1, SplashScreen.offsetsY[2], SplashScreen.defaultDuration },
		{ 2, SplashScreen.offsetsY[1], 0, SplashScreen.offsetsY[1], 1, SplashScreen.offsetsY[1], SplashScreen.defaultDuration },
		{ 2, SplashScreen.offsetsY[0], 0, SplashScreen.offsetsY[0], 1, SplashScreen.offsetsY[0], SplashScreen.defaultDuration, 2 },

		{ -1, SplashScreen.spriteIds[0], -1, SplashScreen.spriteIds[0], -1, SplashScreen.spriteIds[0], SplashScreen.defaultDuration,},
		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[0], -1, SplashScreen.spriteIds[0], SplashScreen.defaultDuration,},
		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[1], -1, SplashScreen.spriteIds[0], SplashScreen.defaultDuration},
		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[2], -1, SplashScreen.spriteIds[0], SplashScreen.defaultDuration,},
		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[3], -1, SplashScreen.spriteIds[0], SplashScreen.defaultDuration, },
		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[0], -1, SplashScreen.spriteIds[0], SplashScreen.defaultDuration,},
		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[1], 5, SplashScreen.spriteIds[0], SplashScreen.defaultDuration, 1},

		{ -1, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[2], 5, SplashScreen.spriteIds[1], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[3], 5, SplashScreen.spriteIds[2], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[1], 5, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[3], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[2], 5, SplashScreen.spriteIds[1], 5, SplashScreen.spriteIds[0], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[3], 5, SplashScreen.spriteIds[2], 5, SplashScreen.spriteIds[1], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[3], 5, SplashScreen.spriteIds[2], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[1], 5, SplashScreen.spriteIds[0], 5, SplashScreen.spriteIds[3], SplashScreen.defaultDuration },

		{ 5, SplashScreen.spriteIds[2], 2, SplashScreen.offsetsY[0], 5, SplashScreen.spriteIds[0], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[3], 2, SplashScreen.offsetsY[1], 5, SplashScreen.spriteIds[1], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[0], 2, SplashScreen.offsetsY[2], 5, SplashScreen.spriteIds[2], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[1], 2, SplashScreen.offsetsY[3], 5, SplashScreen.spriteIds[3], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[2], 2, SplashScreen.offsetsY[4], 5, SplashScreen.spriteIds[0], SplashScreen.defaultDuration },
		{ 5, SplashScreen.spriteIds[3], 2, SplashScreen.offsetsY[5], 5, SplashScreen.spriteIds[1], SplashScreen.defaultDuration },

		{ 3, SplashScreen.offsetsY[0], 2, SplashScreen.offsetsY[6], 5, SplashScreen.spriteIds[2], SplashScreen.defaultDuration, },
		{ 3, SplashScreen.offsetsY[1], 2, SplashScreen.offsetsY[6], 5, SplashScreen.spriteIds[3], SplashScreen.defaultDuration, },
		{ 3, SplashScreen.offsetsY[2], 2, SplashScreen.offsetsY[6], 5, SplashScreen.spriteIds[0], SplashScreen.defaultDuration, },
		{ 3, SplashScreen.offsetsY[3], 2, SplashScreen.offsetsY[6], 5, SplashScreen.spriteIds[1], SplashScreen.defaultDuration, },
		{ 3, SplashScreen.offsetsY[4], 2, SplashScreen.offsetsY[6], 5, SplashScreen.spriteIds[2], SplashScreen.defaultDuration, },
		{ 3, SplashScreen.offsetsY[5], 2, SplashScreen.offsetsY[6], 5, SplashScreen.spriteIds[3], SplashScreen.defaultDuration, },

		{ 4, SplashScreen.offsetsY[0], 2, SplashScreen.offsetsY[6], 3, SplashScreen.offsetsY[6], SplashScreen.defaultDuration, },
		{ 4, SplashScreen.offsetsY[1], 2, SplashScreen.offsetsY[6], 3, SplashScreen.offsetsY[6], SplashScreen.defaultDuration, },
		{ 4, SplashScreen.offsetsY[2], 2, SplashScreen.offsetsY[6], 3, SplashScreen.offsetsY[6], SplashScreen.defaultDuration, },
		{ 4, SplashScreen.offsetsY[6], 2, SplashScreen.offsetsY[6], 3, SplashScreen.offsetsY[6], 1000 },
	};

	/**
	 * This counts every call to drawIntroAnimation and is never reset here. Only its first 14
	 * values pin GameCanvas.frameCounter to 0.
	 */
	static int frameCounter = 0;

	/**
	 * The first image that fails to load stops the rest, so every image after it stays null.
	 */
	public static void loadImages()
	{
		try {
			gameLogoImage = Image.createImage("/logo/gamelogo.png");
			soundAskImage = Image.createImage("/logo/soundAsk.png");
			backgroundImage = Image.createImage("/logo/bg.png");
			logoImages =  new Image[6];
			for (int i = 0; i < 6; ++i)
				logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
			logo51Image = Image.createImage("/logo/logo51.png");
			logo52Image = Image.createImage("/logo/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}

		
	}

	private static void releaseImages()
	{
		gameLogoImage = null;
		soundAskImage = null;
		backgroundImage = null;
		logoImages = null;
		logo51Image = null;
		logo52Image = null;
	}

	/**
	 * Each call draws one row of animationScript, picked by GameCanvas.frameCounter. The first 14 calls force
	 * row 0. After that, because drawLogoScreen adds one to frameCounter after each call, call n draws row
	 * n-14. There are 34 rows, so from call 47 onward the index is held at row 33 until
	 * drawLogoScreen ends the intro.
	 */
	private static void drawIntroAnimation(Graphics g)
	{
		final int dx = 93;
		final int dy = 60;
		++frameCounter;
		if (frameCounter < 15) {
			GameCanvas.frameCounter = 0;
		}

		int animStep = GameCanvas.frameCounter;
		if (animStep >= animationScript.length - 1)
			animStep = animationScript.length - 1;

		// This resets the clip to start at the origin while keeping its current width and height,
		// so the clear below covers everything.
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(backgroundImage, 0, 0, 0);
		// For column cx, entry cx*2 is the image index, where -1 hides the column. Entry cx*2+1 is
		// either a y offset or a sprite id.
		for (int cx = 0; cx < 3; ++cx) {
			if (animationScript[animStep][cx * 2] == -1) continue;
			int x = columnX[cx];
			// Image 3 is always drawn at the left column's x and image 4 at the right column's x,
			// whichever column slot lists them.
			if (animationScript[animStep][cx * 2] == 3)
				x = columnX[0];
			else if (animationScript[animStep][cx * 2] == 4)
				x = columnX[2];
			// For image 5, the second value is read as a sprite id. Sprites 18 and -2 are
			// top-anchored at y 132 and 133, and q nudges columns 1 and 2 one pixel left. Sprite
			// 15 is centred at y 160. Sprite 0 matches no branch and draws nothing.
			if (animationScript[animStep][cx * 2] == 5) {
				int[] q = { 0, -1, -1 };
				if (animationScript[animStep][cx * 2 + 1] == spriteIds[0])
					g.drawImage(logo51Image, x + q[cx] + dx, 72 + 1 + dy, Graphics.TOP | Graphics.HCENTER);
				else if (animationScript[animStep][cx * 2 + 1] == spriteIds[1])
					g.drawImage(logoImages[animationScript[animStep][cx * 2]], x + dx, 100 + dy, Graphics.VCENTER | Graphics.HCENTER);
				else if (animationScript[animStep][cx * 2 + 1] == spriteIds[2])
					g.drawImage(logo52Image, x + q[cx] + dx, 72 + dy, Graphics.TOP | Graphics.HCENTER);
				continue;
			}
			// For example, column 1 with offset 16 draws centred at x 88+93 = 181 and y 100+16+60
			// = 176.
			g.drawImage(logoImages[animationScript[animStep][cx * 2]], x + dx, 100 + animationScript[animStep][cx * 2 + 1] + dy, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Everything is drawn into a fixed 360 by 360 area.
	 */
	public static void drawLogoScreen(Graphics g)
	{
		g.setClip(0, 0, 360, 360);
		if (showingLogo) {
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
			g.drawImage(gameLogoImage, 180, 225, Graphics.VCENTER|Graphics.HCENTER);
		} else if (showingSoundAsk) {
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
			g.drawImage(gameLogoImage, 180, 225, Graphics.VCENTER|Graphics.HCENTER);
			g.drawImage(soundAskImage, 0, 360, Graphics.BOTTOM|Graphics.LEFT);
			// cL keeps counting here so that handleKey only accepts an answer once more than 20
			// frames of the prompt have shown.
			++GameCanvas.frameCounter;
		} else if (introPlaying) {
			drawIntroAnimation(g);
			++GameCanvas.frameCounter;
			// Since the first 14 intro frames pin cL to 0, the intro ends after 63 calls and shows
			// the last row for 17 of them.
			if (GameCanvas.frameCounter >= 50){
				GameCanvas.frameCounter = 0;
				introPlaying = false;
			}
		} else {
        	// Once the other flags are false this branch runs on every call, releasing the images
        	// and setting the state to -1.
        	releaseImages();
			GameCanvas.switchState((byte) -1);	
		}
	}

	public static void handleKey(int keycode)
	{
		// Keys are ignored until the sound prompt has shown for more than 20 frames.
		if ((GameCanvas.frameCounter > 20) && showingSoundAsk) {
			switch (keycode) {
			// Both answers reset cL to 0 so that the intro counting starts fresh. This answer
			// starts the music, while -7 sets the volume to 0 instead.
			case -6:
			case -5:
			case '5':
				SoundPlayer.play(SoundPlayer.titleMusic, 1);	
				showingSoundAsk = false;
				introPlaying = true;
				GameCanvas.frameCounter = 0;
				break;
			case -7:
				SoundPlayer.volume = 0;
				showingSoundAsk = false;
				introPlaying = true;
				GameCanvas.frameCounter = 0;
			}
		}
	}

	/**
	 * The question is centred at (180, 180). The left option is green (0x00FF00) and the right one
	 * red (0xFF0000).
	 */
	public static void drawExitPrompt(Graphics g)
	{		
		g.setColor(0);
		g.fillRect(0, 0, 360, 360);
		g.setColor(0xffffff);

		g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 180, 180, Graphics.TOP | Graphics.HCENTER);

		drawOptions("\u5426", 65280, "\u662f", 16711680);
	}
	
	public static void drawChannelPrompt(Graphics g){
		g.setColor(0);		
		try{
			// last.png is reloaded on every draw. If loading fails, lastImage keeps whatever it
			// held before.
			lastImage = Image.createImage("/logo/last.png");
		}catch(IOException e){
		}
		g.drawImage(lastImage, 0, 0, 0);
		g.setColor(0xffffff);

		String[] text = { "\u8bbf\u95ee\u6e38\u620f\u9891\u9053", "\u5e76\u9000\u51fa\u6e38\u620f\u5417?" };
		// The two lines sit at y 25 and 60. The colours here are swapped compared with the exit
		// prompt: the left option is red and the right one green.
		int y = 25;
		for (int i = 0; i < text.length; ++i)
			g.drawString(text[i], 180, y + i * 35, Graphics.TOP | Graphics.HCENTER);

		drawOptions("\u786e\u5b9a", 16711680, "\u8fd4\u56de", 65280);
	}		
	
	public static void drawMorePrompt(Graphics g){
		//text prompt
		g.setColor(0);		
		try{
			lastImage = Image.createImage("/logo/last.png");
		}catch(IOException e){
		}
		g.drawImage(lastImage, 0, 0, 0);
		g.setColor(0xffffff);

		String[] text = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example" };
		// The three lines are drawn at y 75, 110 and 145.
		int y = 75;
		for (int i = 0; i < text.length; ++i)
			g.drawString(text[i], 180, y + i * 35, Graphics.TOP | Graphics.HCENTER);
		drawOptions("\u786e\u5b9a", 16711680, "\u9000\u51fa", 65280);
	}	
	
	/**
	 * A null label is skipped. The left label is anchored bottom-left at (5, 355) and the right
	 * one bottom-right at (355, 355), both shifted by Layout's offsets.
	 */
	public static void drawOptions(String l, int lc, String r, int rc)
	{ 
		if (l != null)
			Painter.drawText((byte) 4, l, 5 + Layout.offsetX, 355 + Layout.offsetY, Graphics.BOTTOM | Graphics.LEFT, lc, 50);
		if (r != null)
			Painter.drawText((byte) 4, r, 360 - 5 + Layout.offsetX, 355 + Layout.offsetY, Graphics.BOTTOM | Graphics.RIGHT, rc, 50);
	}
}
