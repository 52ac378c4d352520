/*
 * Draws every screen of a 360-pixel-square game view (menus, dialog boxes, screen wipes, a waiting
 * screen) and routes key presses to the game. All screens share static state: `state` picks the
 * screen and changes through `switchState`, and `frameCounter` is both the page index in list
 * menus and the step count in the intro and wait animations. A dialog is set up by `openDialog`,
 * which fills `charGrid`. Each `drawCharGrid` call then reveals one more character, and
 * `advanceRequested` pages through the text until `closeDialog` runs. Keys are dropped unless the
 * canvas is 360 wide.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** 游戏主画布：界面绘制与按键处理 */
public final class GameCanvas extends Canvas {

  public static int lineHeight = 22; // 播放时文字行间隔
  public static int charWidth = 20; // 字宽
  protected static final byte MARGIN_SMALL = 2;
  protected static final byte MARGIN_LARGE = 5;
  protected static final byte maxFrames = 61;

  /**
   * Starts at -5. On leaving state 9, music resumes only if the restored state is above -2.
   */
  static byte state = -5; // 当前游戏状态
  /**
   * Shared meaning: page index in `drawList` and `drawItemMenu`, frame number in `drawIntro` and
   * `drawWaitScreen`.
   */
  static int frameCounter = 0; // 帧计数
  public static int blinkTick = 0; // 计数器，用于动画

  GameData game; // 游戏数据
  static boolean dirty; // 脏标记
  static String titleText; // 标题文字
  static int selectedIndex; // 当前选中项
  static String footerText; // 底部提示文字
  static String[] itemLabels; // 条目标签

  // 文本
  static char[][] charGrid = new char[ 2][];

  /**
   * Index of the first character on the current dialog page. A page holds 28 characters, two lines
   * of 14.
   */
  static int dialogScroll; // 对话滚动
  /**
   * Exclusive end of the revealed characters. It grows by one per `drawCharGrid` call.
   */
  static int textEnd; // 文字索引
  static int headIcon; // 头像图标
  static int headAlign; // 头像对齐方向
  /**
   * Read and cleared by the next `drawCharGrid` call.
   */
  static boolean advanceRequested; // 请求翻页

  /**
   * Strip width of the wipes: 360 / 15 + 1 = 25 strips cover the screen.
   */
  static byte MAX_WIPE = 15; // 帘幕宽
  static byte slideStep; // 动画步骤

  // 配置
  int[] colorPalette = { 0xd7d5d4, 0xfce4a2, 0x00ff00 };
  /**
   * Per skill item, an index into `colorPalette`, read at the absolute item index. It needs at
   * least as many entries as `skillItems`.
   */
  int[] paletteIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0};

  /**
   * Page count from the last `drawList` or `drawItemMenu` call. The `>>` arrow test reads it
   * afterwards.
   */
  private int maxCursor;
  /**
   * Skill items per page: 6.
   */
  int defaultCount = 9 - 3;
  /**
   * Screen restored when key -7 is pressed in state 9.
   */
  byte lastState;
  static int menuTab;
  /**
   * When set, keys go to `handleActionKey` instead of `handleKey`.
   */
  boolean busy;

  // ===========================================================
  // / ================= -Graphics related- =========================

  /** 绘制面板 */
  public void drawPanel(int x, int y, int layer) {
    // Width fits 10 characters plus 8 px padding per side, and height is one line per label. With
    // 4 labels, h = 104, so the panel is centred at py = y + 128.
    int w = charWidth * 10 + 16, h = itemLabels.length * lineHeight + 16;
    int px = x + (360 - w) / 2;
    int py = y + (360 - h) / 2;

    // 背景框（使用精灵 id=167）和反色条标注当前选择
    drawFrame((short) 167, Resources.frameSprites, px, py, w, h, 0, layer);
    // The filled bar sits behind the row at `selectedIndex`.
    Painter.draw((byte) 1, px + 8, py + 8 + lineHeight * selectedIndex, w - 16,
        lineHeight, true, 20, 0xb93929, layer);

    // 逐行绘制标签文字
    for (int i = 0; i < itemLabels.length; i++) {
      // Labels are centred at px + w/2. The selected one is black on the bar, the rest white.
      Painter.draw((byte) 4, itemLabels[i], px + w / 2, py + 8 + lineHeight / 2
          + lineHeight * i, 33, i == selectedIndex ? 0 : 0xffffff,
          layer);
    }

    // 底部提示文字
    if (!footerText.equals("null")) {
      drawTitleBar(x, y + 360, layer);
      // Only drawn when `footerText` is not the literal text "null", so the field must not be a
      // null reference. The text baseline is y + 317 with the default line height.
      drawText(footerText, x + 10, y + 360 - 54 + lineHeight / 2,
          0xffffff, layer, 14, 36);
    }
  }

  /** 绘制底部区域 */
  static void drawTitleBar(int x, int y, int layer) {
    Painter.draw(16, x, y, 36, (byte) 0, layer);
  }

  /** 颜色代码字母映射为 RGB 颜色 */
  public static int colorOf(char ch) {
    // Any letter not listed falls back to 0x6dfffc.
    switch (ch) {
      case 'A':
        return 0xFFFFFF;
      case 'B':
        return 0xFF0000;
      case 'C':
        return 0xff6f18;
      case 'G':
        return 0x00FF00;
      case 'W':
        return 0xe6e8fa;
      case 'Y':
        return 0xf6e09d;
      default:
        return 0x6dfffc;
    }
  }

  /** 打开对话 */
  public static void openDialog(int icon, int align, String title, String text, boolean wide) {
    headIcon = icon; // 头像编号
    headAlign = align; // 头像对齐方式
    dialogScroll = 0;
    textEnd = 0;
    titleText = title;
    // A title equal to "null" means no title. Otherwise a full-width colon is appended.
    if (!titleText.equals("null")) {
      titleText = titleText + "：";
    }
    // `drawCharGrid` reads row 0 as the characters and row 1 as their colour letters, and both
    // rows must be the same length.
    parseCharTable(text, charGrid); // 取可播文字
    // Wide dialogs use state 21, others state 10.
    switchState(wide ? (byte) 21 : (byte) 10);
  }

  public static void drawCharGrid(int x, int y, int layer) {
    int len = charGrid[0].length;
    // 处理翻页请求：已播完则关闭对话，否则显示整页或翻到下一页
    if (advanceRequested) {
      advanceRequested = false;
      // A press after all text is shown closes the dialog. Otherwise the first press fills the
      // current page and the next starts a new page at `textEnd`. With 40 characters: press at
      // textEnd 10 gives 28, the next press moves the scroll to 28, reveal runs to 40, and a last
      // press closes.
      if (textEnd >= len) {
        closeDialog();
        return;
      }
      if (textEnd < dialogScroll + 28)
        textEnd = Math.min(dialogScroll + 28, len);
      else
        dialogScroll = textEnd;
    }

    // The bar is always drawn at layer 5000, whatever `layer` is passed.
    drawTitleBar(x, y + 360, 5000);
    int tx = x + 6;
    int ty = y + 360 - 34 + lineHeight / 2;

    if (!titleText.equals("null")) {
      Painter.draw((byte) 4, titleText, tx, ty - 22,
          36, 0x2f2b00, 0xf3e49e, layer + 1);
    }

    if (headIcon != 0) {
      // `headIcon` is one-based, so 3 looks up "head2". A lookup result of -1 draws no portrait.
      short icon = GameData.findIcon("head" + (headIcon - 1));
      if (icon != -1) {
        // Align 0 puts the portrait at the left edge. Any other value right-aligns it using the
        // image width, and align 1 also selects transform 0 instead of 1.
        Painter.draw(icon, x + (headAlign == 0 ? 0 : 360 - Painter.getImage(icon).getWidth()),
            y + 360 - 73, 36, headAlign == 1 ? (byte) 0 : (byte) 1, layer); // 头像
      }
    }

    // 每行 14 字，逐行绘制已播放的字
    int st = dialogScroll;
    int line = 0;
    int et;
    // Draws lines of 14 from `dialogScroll` up to `textEnd`, stepping 22 px per character
    // (`lineHeight`, not `charWidth`). The do-while runs once even when nothing is revealed yet.
    do {
      et = Math.min(st + 14, textEnd);
      for (int i = st; i < et; i++) {
        // The letter 'A' itself uses the single-colour call. Every other character uses the
        // two-colour call with its row-1 colour.
        if (charGrid[0][i] != 'A') {
          Painter.draw((byte) 4, "" + charGrid[0][i], tx + (i - st) * lineHeight,
              ty + line * 22, 36, 0x000000, colorOf(charGrid[1][i]), layer);
        } else {
          Painter.draw((byte) 4, "" + charGrid[0][i], tx + (i - st) * lineHeight,
              ty + line * 22, 36, colorOf('A'), layer);
        }
      }
      st = et;
      ++line;
    } while (et < textEnd);
    // 逐字显示，直到本页结束
    if (textEnd < Math.min(dialogScroll + 28, len)) {
      textEnd++;
    }
  }

  public static void closeDialog() {
    // Dialogs always return to state 7.
    GameData.resetScene();
    switchState((byte) 7);
  }

  /** 帘幕动画 */
  private void drawIntro(Graphics g) {
    // 25 strips, each growing 3 px per frame after a delay of i frames, capped at 15. The wipe
    // ends once `frameCounter` passes 25 + 5 = 30.
    byte n = (byte) (360 / MAX_WIPE + 1);
    int delay = 3;
    for (int i = 0; i < n; i++) {
      Painter.draw((byte) 1, Layout.originX + MAX_WIPE * i, Layout.originY,
          Math.max(0, Math.min(MAX_WIPE, (frameCounter - i) * delay)), 360, true, 20, 0,
          9999);
    }
    // Next screen: quest done goes to 16. In a map, a pending save writes the game and goes to 23,
    // an `itemIndex` of -1 goes to 8, and anything else goes to 23. Outside a map it goes to 1.
    if (++frameCounter > n + MAX_WIPE / delay) {
      if (game.questDone) {
        switchState((byte) 16);
      } else if (game.inMap) {
        if (Actor.saveRequested) {
          game.saveGame();
          switchState((byte) 23);
        } else if (GameData.hero.itemIndex == -1) {
          switchState((byte) 8);
        } else {
          switchState((byte) 23);
        }
      } else {
        switchState((byte) 1);
      }
    }
  }

  /** 绘制等待画面 */
  private void drawWaitScreen() {
    // Frame 1 shows the banner, frame 6 onward draws the text, and frame 7 ends the scene and
    // loops the title track.
    if (frameCounter == 1) {
      game.showBanner(2, 0xFFFFFF);
    }
    if (frameCounter >= 6) {
      Layout.setScroll(0, 0);
      game.fadeTo(0, 9000);
      Painter.draw((byte) 4, "请稍候", Layout.originX + 180,

          Layout.originY + 360 - 50, 33, 0xFFFFFF, 9000);

      Painter.draw((byte) 4, "A键自动战斗", Layout.originX + 180, Layout.originY + 360 - 30,
          33, 0xFFFFFF, 9000);

      if (frameCounter == 7) {
        game.endScene();
        switchState((byte) 22);
        Audio.play(Audio.trackTitle, -1);
      }
    }
    frameCounter++;

  }

  /** 进入关卡 */
  private void enterLevel() {
    game.inMap = false;
    // Centres the layout 8 px right of and 8 px above the current hero.
    GameData.layout.setPosition(game.heroes[game.heroIndex].posX + 8, game.heroes[game.heroIndex].posY - 8);
    Audio.play(GameData.layout.trackIndex, -1);
    for (int i = 0; i < game.actors.length; i++) {
      // Any actor at zero or negative health is revived to 1 before state 13.
      if (game.actors[i].health <= 0)
        game.actors[i].health = 1;
    }
    switchState((byte) 13);
  }

  /** 转场结束后切换状态 */
  private void finishTransition() {
    // Once the wipe reports done, switches to state 19 and sets the hero state to 0.
    if (animateWipe()) {
      switchState((byte) 19);
      game.hero.setState((byte) 0);
    }
  }

  /**
   * Uses its own `slideStep`, not `frameCounter`. It returns true once, on the call after step 30,
   * then resets `slideStep` and clears `gotoPending` so the wipe can run again.
   */
  static boolean animateWipe() {
    byte n = (byte) (360 / MAX_WIPE + 1);
    int delay = 3;
    if (slideStep <= n + MAX_WIPE / delay) {
      for (int i = 0; i < n; i++) {
        if (slideStep >= i) {
          // A strip the wave has reached slides right 3 px per step and shrinks from 12. Two steps
          // in, it is offset 6 px and 6 px wide, and it vanishes after 4 steps. Strips not yet
          // reached stay full width.
          Painter.draw((byte) 1, Layout.originX + delay * (slideStep - i) + MAX_WIPE * i, Layout.originY,
              Math.max(0, 12 - (slideStep - i) * delay), 360, true, 20, 0xFFFFFF, 9999);
        } else {
          Painter.draw((byte) 1, Layout.originX + MAX_WIPE * i, Layout.originY,
              MAX_WIPE, 360, true, 20, 0xFFFFFF, 9999);
        }
      }
      ++slideStep;
    } else {
      slideStep = 0;
      GameData.gotoPending = false;
      return true;
    }
    return false;
  }

  private void drawWipe(Graphics g) {
    // Once the wipe ends, switches to state 15 and resets `wipeProgress`.
    if (animateWipe()) {
      switchState((byte) 15);
      game.wipeProgress = 0;
    }
  }

  /** 分页绘制列表项 */
  public void drawList(int cx, int cy, String[] lbls, int max, int color, int layer) {
    // Ceiling page count: 13 labels at 6 per page gives 12/6 + 1 = 3. An empty array gives 1 page,
    // since -1/6 truncates to 0.
    maxCursor = (lbls.length - 1) / max + 1;
    if (frameCounter >= maxCursor || frameCounter < 0) {
      // Wraps a value one page out of range: -1 becomes 2 and 3 becomes 0 with 3 pages.
      frameCounter = (frameCounter + maxCursor) % maxCursor; // 循环翻页
    }
    final int start = frameCounter * max;
    for (int i = 0; i < max && start + i < lbls.length; i++) {
      Painter.draw(
          (byte) 4,
          lbls[start + i],
          cx,
          cy + i * 22,
          36, color, layer);
    }
  }

  // ---------------------------------------------------------

  /** 绘制菜单页 */
  private void drawMainMenu(int x, int y, int layer) {
    clearView();
    int px = x + 92;
    int py = y + 78;

    drawPanel2(px, py, layer);
    drawHeader(py + 2, 13, layer, 80);
    drawList(px + 8, py + 50, menuItems, 6, 0xd7d5d4, layer);
    // `<<` is hidden on the first page and `>>` on the last. Both turn white when `blinkTick` is
    // divisible by 3, red otherwise.
    if (frameCounter != 0) {
      Painter.draw((byte) 4, "<<", px + 88 - 4, py + 200,
          40, ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    if (frameCounter != maxCursor - 1) {
      Painter.draw((byte) 4, ">>", px + 88 + 4, py + 200, 36,
          ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    drawArrows(x, y, -1, 1, false);
  }

  public void drawArrows(
      int x,
      int y,
      int leftFrame,
      int rightFrame,
      boolean compact) {
    // `leftFrame` and `rightFrame` pick one of these byte rows, and -1 skips that arrow. `compact`
    // picks the second offset row, whose entries are left x, left y, right x, right y.
    byte[][] frames = new byte[2][];
    frames[0] = new byte[] { 0, 0, 13, 11 };
    frames[1] = new byte[] { 0, 11, 13, 14 };
    int[][] xy = new int[2][];
    xy[0] = new int[] { 2, 359, 345, 359 };
    xy[1] = new int[] { 93, 280, 254, 280 };

    if (leftFrame != -1) {
      Painter.draw(347, x + xy[compact ? 1 : 0][0], y + xy[compact ? 1 : 0][1],
          frames[leftFrame], 36, (byte) 0, 9999);
    }
    if (rightFrame != -1) {
      Painter.draw(347, x + xy[compact ? 1 : 0][2], y + xy[compact ? 1 : 0][3],
          frames[rightFrame], 36, (byte) 0, 9999);
    }
  }

  /** 打开技能界面 */
  private void drawItemMenu(int x, int y, int layer) {
    clearView();
    int px = x + 92;
    int py = y + 78;

    drawPanel2(px, py, layer);
    drawHeader(py + 2, 12, layer, 80);

    // Draw skill list
    maxCursor = (skillItems.length - 1) / defaultCount + 1;
    // 防止超出范围
    if (frameCounter >= maxCursor || frameCounter < 0) {
      // Same one-step wrap as in `drawList`.
      frameCounter = (frameCounter + maxCursor) % maxCursor;
    }
    final int start = frameCounter * defaultCount;
    for (int i = 0; i < defaultCount && start + i < skillItems.length; i++) {
      // Always drawn on layer 1, whatever `layer` is passed.
      Painter.draw((byte) 4, skillItems[start + i], px + 8, py + 50
          + i * 22, 36, colorPalette[paletteIndex[i + start]], 1);
    }
    if (frameCounter != 0) {
      Painter.draw((byte) 4, "<<", px + 88 - 4, py + 200,

          40, ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    if (frameCounter != maxCursor - 1) {
      Painter.draw((byte) 4, ">>", px + 88 + 4, py + 200, 36,
          ((blinkTick % 3 == 0) ? 0xffffff : 0xff0000), 9100);
    }
    drawArrows(x, y, -1, 1, false);
  }

  /** 打开音量控制 */
  private void drawVolumeMenu(int x, int y, int layer) {
    clearView();
    int px = x + 92;
    int py = y + 78;

    drawPanel2(px, py, layer);
    drawHeader(py + 2, 11, layer, 80);

    // The bar spans x+110 to x+250, centred on the 360 width.
    final int barX = x + 180 - 70;
    final int barY = py + 100 - 5;
    final int w = 140;
    final int h = 10;

    Painter.draw((byte) 4, "音量", x + 180, barY - 10, 33, 0, layer);
    // Fill width treats volume as a percentage: 50 gives 70 px. The outline is then drawn one
    // pixel smaller.
    Painter.draw((byte) 0, barX, barY, w * Audio.volume / 100, h, 2, 2, true,
        20, 0, layer);
    Painter.draw((byte) 0, barX, barY, w - 1, h - 1, 2, 2, false, 20, 0x888585, layer);
    Painter.draw((byte) 4, "小", barX, barY + 10, 17, 0, layer);
    Painter.draw((byte) 4, "大", barX + w, barY + 10, 17, 0, layer);

    drawArrows(x, y, -1, 1, false);
  }

  /** 夹紧滚动视图 */
  public void clampScroll(int[] dc) {
    // dc[0] is pulled below dc[2], and dc[1] is pulled so that dc[1] + dc[3] ≤ dc[2]. Example:
    // {9,6,8,4} becomes {7,4,8,4}. With dc[2] = 0 both become 0.
    if (dc[0] >= dc[2])
      dc[0] = Math.max(0, dc[2] - 1);
    if ((dc[1] + dc[3]) > dc[2])
      dc[1] = Math.max(0, dc[2] - dc[3]);
  }

  // ====================== -Input Handling- =========================

  /** 按键回调 */
  public void keyPressed(int v) {
    // All layout assumes a 360-pixel width.
    if (getWidth() != 360) {
      // 宽度不符时忽略按键
      return;
    }
    // In state 9 only key -7 acts: it restores `lastState` before forwarding the key. Other keys
    // are dropped.
    if (state == 9) {
      switch (v) {
        case -7:
          state = lastState;
          game.onKey(v);
          if (state > -2) {
            Audio.resumeMusic();
          }
          break;
      }
    } else {
      if (busy) {
        handleActionKey(v);
        return;
      }
      handleKey(v);
    }
  }

  boolean hasUnlockedItem() {
    // A cap of 99 or more never reports true. Otherwise it is true when any actor's level has
    // reached the cap, and false with no actors.
    if (Progress.levelCap >= 99) {
      return false;
    }
    for (int i = 0; i < game.actors.length; i++) {
      if (game.actors[i].level >= Progress.levelCap) {
        return true;
      }
    }
    return false;
  }

}
