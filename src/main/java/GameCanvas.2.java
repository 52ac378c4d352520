/*
 * A full-screen MIDP canvas that draws each game screen from a small state machine. The static
 * `state`, `previousState` and `frameCounter` are shared by every screen, and `switchState` resets
 * the counter so each screen counts its frames from zero. Screens draw through `Painter` with a
 * layer number, inside a 360x360 area shifted by `Layout.offsetX/offsetY`. The constructor fills
 * in the tutorial step scripts and their text table, publishes the canvas in `instance` and
 * creates the `GameData`. `drawFrame` builds bordered panels out of corner and edge slices.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	public static String[] creditLines;
	public static short creditIcon;

	/**
	 * Intro animation driven by `intro3_count`, which goes up once per call. For the first 60
	 * calls image 242 and the wavy sprite rise one pixel per frame; at count 30, for example, the
	 * image sits at `offsetY - 30`. From 60 the tiled image 208 is revealed, and from 95 the label
	 * and its bouncing side arrows are added.
	 */
	private void drawIntro2(Graphics graphics) {
		Layout.setOffset(0, 0);
		this.game.fillBackground(0, 0);
		Painter.drawImage(242, Layout.offsetX, Layout.offsetY - Math.min(intro3_count * 1, 60), 20, (byte)0, 0);
		this.drawWavySprite((short)354, Layout.offsetX, Layout.offsetY - 70 + 420 - Math.min(intro3_count * 1, 60));
		if (intro3_count >= 60) {
			// Progress `(count-60)/3` with step 2 uncovers 2 pixels of each 8-pixel strip every 3
			// frames, so the strips are full at count 72.
			this.drawTiledImage((short)208, true, 8, 2, (intro3_count - 60) / 3, Layout.offsetX, Layout.offsetY, 0);
		}
	
		if (intro3_count >= 95) {
			int centerX = 180;
			int baseY = 339;
			// Maps `frameCounter` to a 15-pixel row of image 223; with `frameCounter` 2 the row is
			// 6, so the source y is 90.
			byte[] labelRows = new byte[]{1, 0, 6, 2, 3, 4, 5, 7};
			Painter.drawImage(211, centerX - 53, baseY - 12, 20, (byte)0, 10);
			Painter.drawImageRegion(223, centerX - 40, baseY - 8, 0, labelRows[frameCounter] * 15, 80, 15, 20, (byte)0, 10);
			// `intro3_count % 8 / 4` is only ever 0 or 1, so the arrows move by 0 or 1 pixel,
			// changing every 4 frames. The left arrow moves left and the right one, drawn with
			// transform 1, moves right.
			byte bounce = (new byte[]{0, 1, 2, 1})[intro3_count % 8 / 4];
			Painter.drawImage(224, centerX - 53 - 15 - bounce, baseY - 13, 20, (byte)0, 10);
			Painter.drawImage(224, centerX + 53 - 15 + bounce, baseY - 13, 20, (byte)1, 10);
			this.updateEmpty();
		}

		++intro3_count;
	}


	  private void updateEmpty() {
	  }

  /**
   * Both start at -5, so the first `switchState` records -5 as the previous state.
   */
  static byte state = -5;
  static byte previousState = -5;
  /**
   * Per-screen counter that `switchState` resets to 0. It serves as the highlighted index in
   * `drawMenu`, the scroll position in `drawCredits` and the delay count in `showPleaseWait` and
   * `drawExiting`.
   */
  static int frameCounter = 0;
  GameData game;
  static GameCanvas instance;
  byte nextState;
  int intro3_count = 0;
  byte[] menuItems = {1, 2, 3, 4};
  byte menuSelected;
  /**
   * Set by `drawCredits` once the scroll has reached its end, and not cleared anywhere in this
   * class; while it is set the credits screen also draws its skip label.
   */
  static boolean dirty;

  int lastTick;
  static final byte stateEmpty = 3;

  static final int BASE_X = 0;
  static final int BASE_Y = 0;
  static byte counterLimit = 15;

  // Step type codes used in the tutorial scripts below.
  final byte stepPoint;
  final byte stepText;
  final byte stepWait;
  final byte stepMark;
  final byte stepFocus;
  final byte stepStart;

  // Tutorial scripts: each entry starts with a step type; text steps index into tutorialTexts.
  short[][] talentTutorial;
  short[][] artifactTutorial;
  short[][] battleTutorial;
  short[][] cooldownTutorial;
  short[][] spiritTutorial;
  short[][] enchantTutorial;
  String[] tutorialTexts;
  short hintX1;
  short hintY1;
  short hintX2;
  short hintY2;
  short hintX3;
  short hintY3;
  int auxCounter;

  public GameCanvas() {
    stepPoint = 0;
    stepText = 1;
    stepWait = 2;
    stepMark = 3;
    stepFocus = 4;
    stepStart = 5;
    // Each row is a step: `{5,n}` start, `{0,x,y}` point, `{1,textIndex,flag}` text, `{3,x,y}`
    // mark, `{2,n}` wait and `{4,x,y}` focus. A point or mark with -1,-1 follows a positioned one,
    // matching the -1 that the hint fields start with.
    talentTutorial = new short[][]{{5, 1}, {0, 113, 29}, {1, 0, 1}, {0, -1, -1}, {1, 1, 1}, {3, 10, 54}, {1, 2, 1},
            {3, 63, 54}, {1, 3, 1}, {3, 116, 54}, {1, 4, 1}, {3, -1, -1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {1, 5, 1},
            {2, 1}, {0, 10, 54}, {1, 6, 1}};
    artifactTutorial = new short[][]{{5, 1}, {0, 62, 37}, {1, 7, 1}, {0, -1, -1}, {2, 4}, {2, 1}, {0, 121, 99}, {1, 8, 1}, {2, 1},
            {1, 9, 1}, {1, 24, 1}, {1, 36, 1}, {1, 35, 1}};
    battleTutorial = new short[][]{{0, 60, 60}, {1, 10, 1}, {0, 60, 17}, {1, 11, 1}, {0, 106, 60}, {1, 12, 1}, {0, 60, 105},
            {1, 13, 1}, {0, 18, 60}, {1, 14, 1}, {0, -1, -1}, {1, 15, 1}, {2, 2}, {2, 4}, {2, 1}, {2, 1}, {2, 4},
            {2, 4}};
    cooldownTutorial = new short[][]{{1, 16, 1}, {1, 17, 1}, {2, 2}, {2, 4}, {2, 1}, {2, 1}, {0, 102, 111}, {1, 18, 1},
            {0, -1, -1}, {1, 19, 1}};
    spiritTutorial = new short[][]{{1, 20, 0}, {0, 211, 237}, {1, 21, 0}, {2, 1}, {2, 4}, {0, 120, 3}, {1, 22, 1}, {0, -1, -1},
            {1, 23, 1}};
    enchantTutorial = new short[][]{{5, 1}, {1, 25, 1}, {0, 49, 117}, {1, 26, 1}, {0, -1, -1}, {2, 4}, {1, 27, 1}, {2, 4},
            {2, 3}, {0, 75, 117}, {1, 28, 1}, {0, -1, -1}, {2, 4}, {1, 29, 1}, {2, 4}, {2, 1}, {0, 62, 144},
            {1, 30, 1}, {0, -1, -1}, {4, 87, 92}, {1, 31, 1}, {0, 62, 53}, {1, 32, 1}, {1, 33, 1}, {1, 34, 1}};
    // Holds 37 entries, and the scripts refer to indices up to 36, so entries can only be appended
    // without shifting the text steps that point into it. The strings carry inline `#B`/`#A`
    // markers that are passed on as they are.
    tutorialTexts = new String[]{"\u8fd9\u91cc\u662f\u4eba\u7269\u5c1a\u672a\u5206\u914d\u7684#B\u6f5c\u80fd\u70b9#A\uff0c\u4eba\u7269\u5728\u5347\u7ea7\u65f6\u53ef\u81ea\u52a8\u83b7\u5f97#B1#A\u70b9\uff0c\u4e5f\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u7279\u6b8a\u9053\u5177#B\u6f5c\u80fd\u679c#A\u6765\u83b7\u5f97",
            "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709#B3\u4e2a#A\u5929\u8d4b\u7cfb\uff0c\u4ed6\u4eec\u5206\u522b\u662f",
            "#B\u5355\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97\u5f3a\u5927\u7684#B\u5355\u4f53\u653b\u51fb#A\u6280\u80fd",
            "#B\u7fa4\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u7fa4\u4f53\u4f24\u5bb3#A\u6027\u6280\u80fd",
            "#B\u8f85\u52a9#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u8f85\u52a9#A\u3001#B\u6062\u590d#A\u7c7b\u6280\u80fd",
            "\u6bcf\u4e2a\u7cfb\u6709#B5\u5c42#A\u5929\u8d4b\uff0c\u7531\u4e0a\u81f3\u4e0b\uff0c\u63d0\u5347\u6bcf\u5c42\u5929\u8d4b\u6240\u9700\u7684\u6f5c\u80fd\u70b9\u4f1a#B\u9010\u5c42\u589e\u591a",
            "\u63d0\u5347\u5929\u8d4b\u9700\u8981#B\u7531\u4e0a\u81f3\u4e0b#A\u9010\u5c42\u63d0\u5347\uff0c#B\u5929\u8d4b\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u8be5\u5929\u8d4b\u9700\u8981#B\u63d0\u5347\u7684\u6b21\u6570#A",
            "\u56db\u76f8\u7384\u4eea\u76d8\u4e0a\u53ef\u4ee5\u540c\u65f6\u88c5\u59074\u4ef6\u6cd5\u5668,\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6cd5\u5668\u9009\u62e9\u754c\u9762",
            "\u6cd5\u5668\u5206\u4e3a#B\u88ab\u52a8\u6cd5\u5b9d#A\u548c#B\u4e3b\u52a8\u6cd5\u5b9d#A2\u7c7b\uff0c#B\u88ab\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u5373\u53ef\uff0c\u65e0\u9700\u4f7f\u7528\u3002",
            "#B\u4e3b\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u4e4b\u540e\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u9009\u62e9#B\u5668#A\u8fdb\u884c\u4f7f\u7528",
            "\u9009\u62e9#B\u653b#A\u6307\u4ee4\uff0c\u4f7f\u7528\u666e\u901a\u653b\u51fb\u653b\u51fb\u654c\u4eba",
            "\u9009\u62e9#B\u5546#A\u6307\u4ee4\uff0c\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u8d2d\u4e70\u836f\u7269",
            "\u9009\u62e9#B\u7269#A\u6307\u4ee4\uff0c\u5728\u6218\u6597\u4e2d\u4f7f\u7528\u836f\u7269",
            "\u9009\u62e9#B\u5668#A\u6307\u4ee4\uff0c\u796d\u8d77\u6cd5\u5668\u5bf9\u654c\u4eba\u9020\u6210\u4f24\u5bb3",
            "\u9009\u62e9#B\u6280#A\u6307\u4ee4\uff0c\u4f7f\u7528\u6280\u80fd\u653b\u51fb\u654c\u4eba",
            "\u4e0b\u9762\u662f\u6280\u80fd\u6f14\u793a",
            "\u9700\u8981#B\u6ce8\u610f#A\u7684\u662f\uff0c\u6e38\u620f\u4e2d\u67d0\u4e9b\u6280\u80fd\u5728\u4f7f\u7528\u540e\u9700\u8981#B\u7b49\u5f85\u4e00\u6bb5\u65f6\u95f4#A\u624d\u80fd\u4f7f\u7528",
            "\u4f8b\u5982\u521a\u521a\u4f7f\u7528\u7684#B\u5e7b\u6708\u65a9",
            "\u6280\u80fd\u540e\u9762\u7684#B\u6f0f\u6597\u56fe\u6807#A\u8868\u793a\u8be5\u6280\u80fd\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528\uff0c#B\u6f0f\u6597\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u9700\u8981\u7b49\u5f85\u7684\u56de\u5408",
            "\u90a3\u4e48\u4e0b\u9762\u5c1d\u8bd5\u7528\u5176\u4ed6\u7684\u6280\u80fd\u8fdb\u884c\u653b\u51fb\u5427!",
            "\u88c5\u5907\u4e3b\u52a8\u6cd5\u5b9d\u540e\uff0c\u754c\u9762\u4e0a\u4f1a\u51fa\u73b0\u4e00\u4e2a\u7403\u4f53",
            "\u4e0a\u9762\u7684\u6570\u5b57\u8868\u793a\u56db\u76f8\u7384\u4eea\u76d8\u6240\u805a\u96c6\u7684#B\u7075\u6c14#A,\u4f7f\u7528\u6cd5\u5b9d\u65f6\u9700\u8981\u6d88\u8017\u7075\u6c14\uff0c#B\u7075\u6c14#A\u6bcf\u56de\u5408\u4f1a\u589e\u52a0\u4e00\u70b9\uff0c\u4e0a\u9650\u4e5d\u70b9",
            "\u8fd9\u4e2a\u6570\u5b57\u8868\u793a\u4f7f\u7528\u8be5\u6cd5\u5b9d\u6240\u9700\u7684#B\u7075\u6c14\u70b9\u6570",
            "\u9002\u65f6\u7684\u4f7f\u7528\u6cd5\u5b9d\u5c06\u4f1a\u4f7f\u6218\u6597\u66f4\u4e3a\u8f7b\u677e!",
            "\u6bcf\u79cd\u6cd5\u5b9d\u7684\u7528\u9014#B\u5404\u4e0d\u76f8\u540c#A\uff0c\u88c5\u5907\u4e0d\u540c\u7684\u6cd5\u5b9d\u53ef\u4ee5\u4f53\u9a8c\u4e0d\u540c\u7684\u6e38\u620f\u4e50\u8da3!",
            "\u6e38\u620f\u4e2d\u6240\u6709\u7684\u88c5\u5907\u90fd\u53ef\u4ee5\u7ecf\u8fc7#B\u9644\u9b42#A\u53d8\u7684#B\u66f4\u4e3a\u5f3a\u5927#A\uff0c\u9009\u7528\u4e0d\u540c\u7684\u7cbe\u9b44\u53ef\u4ee5\u6253\u9020\u51fa\u5b8c\u5168#B\u4e2a\u6027\u5316#A\u7684\u88c5\u5907\u751a\u81f3\u662f#B\u795e\u5668#A!",
            "\u60f3\u8981\u9644\u9b42\uff0c\u9996\u5148\u4fbf\u662f#B\u9009\u62e9\u88c5\u5907",
            "\u8fd9\u91cc\u5217\u51fa\u7684\u662f#B\u5305\u88f9\u91cc\u7684\u88c5\u5907#A\uff0c\u6240\u4ee5#B\u5df2\u88c5\u5907#A\u7684\u5fc5\u987b\u5148\u884c#B\u5378\u4e0b#A\u624d\u53ef\u4ee5\u8fdb\u884c\u9644\u9b42\uff0c\u8fd9\u4e00\u70b9\u9700\u8981\u6ce8\u610f!",
            "\u5176\u6b21\uff0c#B\u9009\u62e9\u7cbe\u9b44",
            "\u6bcf\u79cd\u88c5\u5907#B\u53ef\u9644\u9b42\u7684\u7cbe\u9b44#A\u5404\u4e0d\u76f8\u540c\u3002\u9009\u5b8c\u88c5\u5907\u4e4b\u540e\u7cfb\u7edf\u4f1a\u81ea\u52a8\u5217\u51fa\u53ef\u9644\u9b42\u7684\u7cbe\u9b44\u3002",
            "\u70b9\u51fb#B\u9644\u9b42#A\uff0c\u9009\u62e9\u786e\u5b9a\u4e4b\u540e",
            "\u4f1a\u51fa\u73b0\u4e00\u4e2a\u4e0a\u5347\u7684\u6c14\u69fd\uff0c\u5b83\u8868\u793a\u5f53\u524d\u7089\u4e2d\u7684#B\u706b\u5019#A\uff0c\u706b\u5019\u4f1a#B\u9010\u6e10\u5347\u9ad8",
            "\u5f53\u706b\u5019\u5230\u8fbe\u8fd9\u91cc\u65f6\u8868\u793a#B\u706b\u5019\u6b63\u597d#A\uff0c\u8fd9\u65f6\u70b9\u51fb\u786e\u5b9a\u4fbf\u4f1a\u8fbe\u5230#B\u5b8c\u7f8e#A\u9644\u9b42\u3002\u5426\u5219\uff0c\u706b\u5019\u8fc7\u9ad8\u6216\u8fc7\u4f4e\u90fd\u5c06\u4f7f\u88c5\u5907\u635f\u5931#B\u989d\u5916\u7684\u8574\u7075",
            "\u5f53\u88c5\u5907\u7684\u8574\u7075#B\u5c0f\u4e8e0#A\u65f6\uff0c\u88c5\u5907\u4fbf\u4f1a\u88ab#B\u6467\u6bc1#A\uff0c\u8fd9\u4e00\u70b9\u5207\u8bb0\u3002",
            "\u90a3\u4e48\uff0c\u4e0b\u9762\u5c31\u6765\u8bd5\u8bd5\u5427\uff01",
            "\u4e0b\u9762\u5c31\u5148\u5c06#B\u767d\u8292#A\u88c5\u5907\u4e0a\u5427",
            "\u53e6\u5916\uff0c\u5927\u90e8\u5206\u6cd5\u5b9d\u9700\u8981\u901a\u8fc7#B\u5267\u60c5\u83b7\u5f97#A\uff0c\u5c11\u6570\u6cd5\u5b9d\u53ef\u4ee5\u5728#B\u5546\u57ce#A\u4e2d\u8d2d\u4e70\u3002"};
    // All three hint positions start at -1,-1, the same pair the scripts use after a pointer.
    hintX1 = -1;
    hintY1 = -1;
    hintX2 = -1;
    hintY2 = -1;
    hintX3 = -1;
    hintY3 = -1;
    this.setFullScreenMode(true);
    // Stored statically so static code such as `switchState` and other classes can reach the one
    // canvas; it is set before `GameData` is created.
    instance = this;
    this.game = new GameData();
    Dialog.reset();
  }

  /**
   * Draws a wait message and, on the second call since the state was entered, moves to
   * `nextState`, so at least one frame of the message is painted. `nextState` must be set before
   * this screen is entered.
   */
  void showPleaseWait() {
	    this.game.fillBackground(0, 10);
	    Painter.drawText((byte)4, "请稍后", Layout.offsetX + 180, Layout.offsetY + 180, 33, 16777215, 10);
	    if (++frameCounter >= 2) {
	      switchState(this.nextState);
	    }

	  }

  /**
   * The counter is cleared and `previousState` saved before `onStateChanged` runs, so the hook
   * sees the new state with a zero counter. `selectHeld` is cleared so a held select key does not
   * carry over into the new screen.
   */
  public static void switchState(byte newState) {
	    frameCounter = 0;
	    previousState = state;
	    state = newState;
	    selectHeld = false;
	    onStateChanged();
	  }

  public void clearScreen() {
	    GameData.fillBackground(0, 0);
	  }

  /**
   * Scrolling credits over a black 360x360 panel. A `creditIcon` of -1 means no icon is drawn and
   * the top cover band stays 20 pixels high instead of 280.
   */
  private void drawCredits(int x, int y) {
	    Painter.drawRect((byte)1, x, y, 360, 360, true, 20, 0, 0);
	    int coverHeight = 0;
	    if (creditIcon != -1) {
	      Painter.drawImage(creditIcon, x + 180 - 120, y + 180 - 75, 20, (byte)0, 20);
	      coverHeight = 260;
	    }

	    if (creditLines != null) {
	      // The two bands at layer 10 cover the text as it enters at the bottom and as it leaves
	      // under the icon.
	      Painter.drawRect((byte)1, x, y, 360, coverHeight + 20, true, 20, 0, 10);
	      Painter.drawRect((byte)1, x, y + 360 - 10, 360, 30, true, 20, 0, 10);
	      // Lines start 20 pixels below the panel, sit 23 pixels apart and rise 2 pixels per
	      // frame. With 10 lines `scrollEnd` is 125 frames, after which the text has moved 250
	      // pixels and `dirty` is set.
	      int scrollEnd = creditLines.length * 25 / 2;

	      for(int line = 0; line < creditLines.length; ++line) {
	        Painter.drawOutlinedText((byte)4, creditLines[line], x + 180, y + 360 + 20 + line * 23 - frameCounter * 2, 33, 0, 16775337, 2);
	      }

	      if (++frameCounter >= scrollEnd) {
	        dirty = true;
	      }
	    }

	    if (dirty) {
	      // Anchor 36 places the label by its bottom-left corner near the bottom edge, offset by
	      // half of `lineHeight`.
	      Painter.drawText((byte)4, "跳过", x + 12, y + 360 - 10 + lineHeight / 2, 36, 16777215, 20);
	    }

	  }

	  /**
	   * Reuses the shop page as the backdrop, then centres a single prompt line and labels the two
	   * soft keys.
	   */
	  private void drawSoundPrompt(Graphics graphics) {
	    this.paintShopPage(graphics, 0);
	    String[] prompt = new String[]{"要打开声音吗？"};
	    Painter.drawText((byte)4, prompt[0], Layout.offsetX + 180, Layout.offsetY + 180, 0x20 | 1, 16777215, 50);
	    this.drawFooterHints("确定", "取消");
	  }

  public static boolean selectHeld = false;
  protected static final byte anchorBottomLeft = 2;
  protected static final byte KEY_SELECT = 5;
  protected static final byte CMD_LEFT = -50;
  public static int lineHeight = 22;

  // Draws the image in strips of stripSize, each strip revealed up to step * progress pixels.
  private void drawTiledImage(short imageId, boolean horizontal, int stripSize, int step, int progress, int x, int y, int layer) {
	    int width = Painter.getImage(imageId).getWidth();
	    int height = Painter.getImage(imageId).getHeight();
	    int strips;
	    int strip;
	    if (horizontal) {
	      // Rounds up so a partial last strip still gets drawn; a width of 100 with 8-pixel strips
	      // gives 13 strips.
	      strips = (width + stripSize - 1) / stripSize;

	      for(strip = 0; strip < strips; ++strip) {
	        Painter.drawImageRegion(imageId, x + strip * stripSize, y, strip * stripSize, 0, Math.min(step * progress, stripSize), height, 20, (byte)0, layer);
	      }
	    } else {
	      strips = (height + stripSize - 1) / stripSize;

	      for(strip = 0; strip < strips; ++strip) {
	        Painter.drawImageRegion(imageId, x, y + strip * stripSize, 0, strip * stripSize, width, Math.min(step * progress, stripSize), 20, (byte)0, layer);
	      }
	    }

	  }

  /**
   * Draws straight onto the `Graphics` rather than through `Painter` layers; anchor 17 centres the
   * text horizontally with its top at y 180.
   */
  public static void drawExitConfirm(Graphics graphics) {
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 360, 360);
	    graphics.setColor(16777215);
	    graphics.drawString("是否返回主菜单", 180, 180, 17);
	    Dialog.drawChoices("是", 16711680, "否", 65280);
	  }

  /**
   * Shows a framed message and calls `GameMIDlet.exitGame` on the eleventh call after entering the
   * state, since `switchState` starts the count at 0.
   */
  private void drawExiting(int x, int y) {
    this.clearScreen();
    int boxX = 110;
    int boxY = 168;
    drawFrame((short)348, Resources.panelFrame, x + boxX, y + boxY, 140, 24, 2631462, 1);
    Painter.drawText((byte)4, "正在退出游戏", x + boxX + 70, y + boxY + 12, 33, 16777215, 2);
    if (++frameCounter > 10) {
      GameMIDlet.exitGame();
    }

  }

  /**
   * Here `frameCounter` is the highlighted item. That item gets an 88-pixel button instead of 80
   * and a label cut from x 49, 56 wide, instead of from x 0, 49 wide. Label rows are 14 pixels
   * tall per menu code, so item 2 with code 3 reads source y 42 and is drawn 46 pixels below
   * `itemsY`.
   */
  private void drawMenu(int x, int y, int layer) {
	    this.clearScreen();
	    int panelX = x + 92;
	    int panelY = y + 78;
	    drawPanel2(panelX, panelY, layer);
	    drawHeader(panelY + 2, 8, layer, 80);
	    int centerX = x + 180;
	    int itemsY = panelY + 44;

	    for(int item = 0; item < this.menuItems.length; ++item) {
	      int itemWidth = item == frameCounter ? 88 : 80;
	      drawScrollBarAlt((short)164, Resources.buttonFrame, centerX - itemWidth / 2, itemsY + 23 * item, itemWidth, layer);
	      Painter.drawImageRegion(32, centerX, itemsY + 3 + 23 * item, item == frameCounter ? 49 : 0, 14 * this.menuItems[item], item == frameCounter ? 56 : 49, 14, 17, (byte)0, layer);
	    }

	    this.drawArrows(x, y, 0, 1, true);
	  }

    public void drawCenteredText(String text) {
	    // With `lineHeight` 22 the text top is 8 pixels below the screen top, centred on x 180.
	    Painter.drawText((byte)4, text, Layout.offsetX + 180, Layout.offsetY + 19 - lineHeight / 2, 17, 13355979, 9999);
	  }

  /**
   * Each bar's fill width is scaled to 38 pixels, so hp 50 of 200 draws 9 pixels, and fixed 37x2
   * outlines are drawn at the same two heights as the numbers.
   */
  void drawStatusBars(Globals unit, int x, int y, int layer) {
	    Painter.drawNumbers(unit.hp, unit.maxHp, 237, x + 18, y + 7, 0, layer);
	    Painter.drawNumbers(unit.mp, unit.maxMp, 237, x + 18, y + 19, 0, layer);
	    Painter.drawRect((byte)1, x, y + 7, unit.hp * 38 / unit.maxHp, 3, true, 20, 12716801, layer);
	    Painter.drawRect((byte)1, x, y + 19, unit.mp * 38 / unit.maxMp, 3, true, 20, 4341696, layer);

	    for(int bar = 0; bar < 2; ++bar) {
	      Painter.drawRect((byte)1, x, y + 12 * bar + 7, 37, 2, false, 20, 0, layer);
	    }

	  }

  // parts[0] is the corner piece, parts[1] the horizontal edge, parts[2] the vertical edge.
  static void drawFrame(short imageId, byte[][] parts, int x, int y, int width, int height, int fillColor, int layer) {
    // The fill is inset by the vertical edge width and the horizontal edge height so the border
    // pieces cover its rim.
    Painter.drawRect((byte)1, x + parts[2][2], y + parts[1][3], width - parts[2][2] * 2, height - parts[1][3] * 2, true, 20, fillColor, layer);
    // Index 2 of a part is used as its width and index 3 as its height. The count rounds up, so a
    // width of 140 with 8-pixel corners and 10-pixel edges gives 13 edge tiles.
    int columns = (width - parts[0][2] * 2 + parts[1][2] - 1) / parts[1][2];
    for (int column = 0; column < columns; column++) {
      Painter.drawSlice(imageId, x + parts[0][2] + column * parts[1][2], y, parts[1], 20, (byte)0, layer);
      // The bottom and right pieces are placed at `y+height` and `x+width` with bottom- or
      // right-based anchors (36 and 24), so they hang inward from the far edge, with transforms 2
      // and 1.
      Painter.drawSlice(imageId, x + parts[0][2] + column * parts[1][2], y + height, parts[1], 36, (byte)2, layer);
    }

    int rows = (height - parts[0][3] * 2 + parts[2][3] - 1) / parts[2][3];
    for (int row = 0; row < rows; row++) {
      Painter.drawSlice(imageId, x, y + parts[0][3] + row * parts[2][3], parts[2], 20, (byte)0, layer);
      Painter.drawSlice(imageId, x + width, y + parts[0][3] + row * parts[2][3], parts[2], 24, (byte)1, layer);
    }

    // The corners are drawn last so they cover the ends of the tiled edges, including any tile
    // that runs past the available length.
    Painter.drawSlice(imageId, x, y, parts[0], 20, (byte)0, layer);
    Painter.drawSlice(imageId, x + width, y, parts[0], 24, (byte)1, layer);
    Painter.drawSlice(imageId, x, y + height, parts[0], 36, (byte)2, layer);
    Painter.drawSlice(imageId, x + width, y + height, parts[0], 40, (byte)3, layer);
  }
}
