/*
 * A single canvas acts as the game's screen state machine, driven entirely by paint calls. Each
 * paint counts down the key and input-lock counters, advances the blink counter and the global and
 * game ticks, and then switches on the static `state` to one draw routine. After that it layers
 * script effects, fades and sprites on top. Loading screens spread their work across paints with
 * the shared `frameCounter`: frame 0 stamps the time, frame 1 loads data, and the remaining frames
 * only wait. Saving runs one `stepSave` step per paint while the save-slot screen is up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
  protected static final Font fontSmall = Font.getFont(0, 0, 8);
  /**
   * Used to centre text rows vertically: row y minus half of this value.
   */
  public static int lineHeight = 22;
  public static int charWidth = 20;
  static final int COLOR_BORDER = 3618101;
  static final int COLOR_HIGHLIGHT = 9474192;
  static final int COLOR_BLACK = 0;
  static final int COLOR_PANEL = 2631462;
  protected static final byte anchorBottomLeft = 2;
  protected static final byte KEY_SELECT = 5;
  protected static final byte TYPE_D = 27;
  protected static final byte TYPE_G = 34;
  protected static final byte maxFrames = 61;
  protected static final byte CMD_LEFT = -50;
  protected static final byte CMD_RIGHT = -51;
  /**
   * The current screen, and the value `paint` switches on; it starts at the splash screen (-5).
   */
  static byte state = -5;
  /**
   * Shared by the loading phases, the splash loader and the done screen; each one counts it up and
   * changes state when it passes its own threshold.
   */
  static int frameCounter = 0;
  /**
   * Advanced once per paint; `blinkTick % 3 == 0` picks the alternate colour on every third frame.
   */
  public static int blinkTick = 0;
  static byte keyDelay;
  GameData game;
  static PopupMenu menuHandler;
  static boolean dirty;
  short[] iconIds = {202, 203, 204};
  /**
   * Index of the first visible row in the three-row item list of `drawUnitDetail`.
   */
  int scrollOffset3;
  byte cursorIndex;
  short[] itemCosts;
  byte pageIndex;
  /**
   * Absolute index of the selected item row, not relative to `scrollOffset3`.
   */
  byte itemSlot;
  /**
   * Selected save slot, 0 or 1; it highlights a frame and is the slot passed to `stepSave`.
   */
  static byte attackMode;
  /**
   * While true, the save-slot screen draws the saving box and advances the save each paint.
   */
  boolean confirmed;
  /**
   * Time stamped on frame 0 of a loading sequence, checked after the loads on frame 1.
   */
  long stepStartTime;
  /**
   * Counted down by one each paint; `resetStage` sets it to 3.
   */
  static byte inputLockCount = 0;
  int bfIndex;
  String currentText;
  static final byte MAX_LEVEL = 14;
  static byte NUM_LEVELS = 15;
  int defaultCount = 6;
  public static boolean fadeIn;
  static boolean fadingOut;
  /**
   * Per slot, four header bytes, each drawn as a two-digit pair; a zero first byte marks the slot
   * as empty.
   */
  static byte[][] recordHeaders = new byte[slotCount][4];
  /**
   * Per-slot entry list, read until the first negative byte or the array end.
   */
  static byte[][] recordBuf = new byte[slotCount][];
  /**
   * Parallel to `recordBuf`; holds the number drawn under each entry.
   */
  static byte[][] recordFlags = new byte[slotCount][];
  /**
   * Save progress; the bar is full at 8 (width 80 * saveStep / 8).
   */
  byte saveStep;
  static int scrollStep;
  static final byte MAX_ITEMS = 1;
  static int menuTab;
  int confirmIndex;
  final byte itemKind;
  int lastTick;
  static final byte MODE_HOME = 2;

  /**
   * Draws unit `p`: portrait, HP/MP bars, a three-row scrolling item list, and the selected item's
   * description. `showCount` picks between an item's count (with an icon) and its price. It
   * assumes `maxHp` and `maxMp` are positive. Bar width is 65 * hp / maxHp, so hp 30 of 120 gives
   * 1950 / 120 = 16 px.
   */
  void drawUnitDetail(Globals p, int col, int row, int panelSize, boolean showCount) {
    clearView();
    // Panel origin sits at (+92, +78) from the view offset, the same offset `paint` uses for
    // script effects.
    int baseX = col + 92;
    int baseY = row + 78;
    drawWindow(baseX, baseY, panelSize);
    drawScrollArrow(baseY + 2, 5, panelSize, 80);
    drawFrame((short) 167, Resources.panelFrame, baseX + 10, baseY + 26, 62, 61, 0, panelSize);
    // `iconIds` has three entries, so `p.kind` must be 0 to 2.
    Painter.drawImage(iconIds[p.kind], baseX + 10 + 3, baseY + 26 + 2, 20, (byte) 0, panelSize);
    drawScrollBarAlt((short) 164, Resources.barFrame, baseX + 74, baseY + 26, 92, panelSize);
    // Each kind is a 13-px strip in image 350, selected by `p.kind * 13`.
    Painter.drawRegion(350, baseX + 74 + 46 - 19, baseY + 26 + 3, 0, p.kind * 13, 37, 13, 20, (byte) 0, panelSize);
    int fx = baseX + 74;
    int fy = baseY + 47;
    drawFrame((short) 159, Resources.panelFrame, fx, fy, 92, 40, 3618101, panelSize);
    int i;
    // Two stat rows 17 px apart; row i takes icon strip `13 * (i + 1)` and a bar background.
    for (i = 0; i < 2; i++) {
      Painter.drawRegion(29, fx + 3, fy + 5 + 17 * i, 0, 13 * (i + 1), 13, 13, 20, (byte) 0, panelSize);
      Painter.drawRegion(218, fx + 17, fy + 9 + 17 * i, 0, 0, 71, 8, 20, (byte) 0, panelSize);
    }
    // hp and mp bars with their numbers
    Painter.drawRegion(218, fx + 20, fy + 11, 0, 12, 65 * p.hp / p.maxHp, 4, 20, (byte) 0, panelSize);
    Painter.drawRegion(218, fx + 20, fy + 11 + 17, 0, 16, 65 * p.mp / p.maxMp, 4, 20, (byte) 0, panelSize);
    Painter.drawFraction(p.hp, p.maxHp, 237, fx + 53, fy + 13, 0, panelSize);
    Painter.drawFraction(p.mp, p.maxMp, 237, fx + 53, fy + 13 + 17, 0, panelSize);
    int gx = baseX + 10;
    int gy = baseY + 88;
    drawFrame((short) 167, Resources.panelFrame, gx, gy, 156, 80, 0, panelSize);
    // Highlight row is `itemSlot - scrollOffset3`; for example slot 4 with offset 2 is the third
    // visible row, at gy + 6 + 40.
    Painter.drawBox((byte) 0, gx + 6, gy + 6 + 20 * (itemSlot - scrollOffset3), 130, 20, 2, 2, true, 20, 12138793, panelSize);
    if (p.items != null) {
      // Draws at most three rows starting at `scrollOffset3`; the `min` stops short lists at their
      // length.
      for (i = scrollOffset3; i < Math.min(scrollOffset3 + 3, p.items.length); i++) {
        // Item rows are read as [0] definition index, [1] count, [2] kind, [3] percent.
        ItemEntry it = GameData.itemDefs[p.items[i][0]];
        Painter.drawText((byte) 4, it.name, gx + 8, gy + 15 - lineHeight / 2 + 20 * (i - scrollOffset3), 20, (i == itemSlot) ? 0 : 10921638, panelSize);
        
        String desc2;
        
        // A zero count falls back to showing the price even when `showCount` is set.
        if (showCount && p.items[i][1] > 0) {
          Painter.drawImage(213, gx + 129 - 22, gy + 7 + 20 * (i - scrollOffset3), 20, (byte) 0, panelSize);
          desc2 = "" + p.items[i][1];
        } else {
          int price = it.price;
          // entries of kind 14 carry a discount in percent
          if (p.items[i][2] == 14) {
            // Integer maths truncates: price 200 with 25 gives 200 * 75 / 100 = 150, and price 99
            // with 10 gives 89.
            price = price * (100 - p.items[i][3]) / 100;
          }
          desc2 = "" + price;
        } 
        Painter.drawText((byte) 4, desc2, gx + 128 + 6, gy + 15 - lineHeight / 2 + 20 * (i - scrollOffset3), 24, (i == itemSlot) ? 0 : 10921638, panelSize);
      } 
      
      // Scroll bar for three visible rows over all items, positioned by `itemSlot`.
      drawScrollBar(gx + 140, gy + 7, 56, 3, 
          p.items.length, itemSlot, panelSize);
    }
    gx = baseX + 10;
    gy = baseY + 159;
    drawFrame((short) 168, Resources.panelFrame, gx, gy, 156, 31, 2631462, panelSize);
    // With no item list, the description is empty; otherwise `itemSlot` must index a row of
    // `p.items`.
    String desc = (p.items == null) ? "" : GameData.itemDefs[p.items[itemSlot][0]].description;
    drawWrappedText(desc, gx + 7, gy + 4, 120, 25, 15589008, panelSize);
    if (!showCount) {
      Painter.drawImage(60, baseX + 88 - 40, baseY + 202, 36, (byte) 0, panelSize);
    }
    
    drawExiting(col, row, 0, 1, true);
  }

  /**
   * Splits into fixed-width chunks using ceiling division. Length 25 with maxLen 11 gives 2 + 1 =
   * 3 lines: [0,11), [11,22), [22,25). An empty string gives an empty array. The count is held in
   * a byte, so it covers up to 127 lines.
   */
  public static String[] splitText(String s, int maxLen) {
    byte lineCount = (byte) (s.length() / maxLen + ((s
      .length() % maxLen == 0) ? 0 : 1));
    String[] lines = new String[lineCount];
    for (int i = 0; i < lineCount; i++)
      lines[i] = s.substring(i * maxLen, Math.min(i * maxLen + maxLen, s.length())); 
    return lines;
  }
  
  public void fillBackground(Graphics g, int c) {
    g.setColor(c);
    // Always fills 360×360, the only width `paint` accepts.
    g.fillRect(0, 0, 360, 360);
  }
  
  void drawCursor(int col, int row, int panelSize) {
    Painter.drawImage(36, col, row, 20, (byte) 0, panelSize);
  }
  
  /**
   * Draws the two save slots 53 px apart and highlights `attackMode`. An occupied slot shows its
   * entry icons with numbers, followed by its header as digit glyphs; an empty slot shows centred
   * text. States 12 and 27 both land here; the arrow style is 10 for state 12 and 9 otherwise.
   */
  public void drawAttackSlots(int col, int row, int panelSize) {
    clearView();
    int baseX = col + 92;
    int baseY = row + 78;
    drawWindow(baseX, baseY, panelSize);
    drawScrollArrow(baseY + 2, (state == 12) ? 10 : 9, panelSize, 102);
    baseX += 20;
    baseY += 48;
    int slotW = 136;
    int i;
    for (i = 0; i < 2; i++) {
      if (attackMode == i) {
        drawFrame((short) 160, Resources.panelFrame, baseX, baseY + 53 * i, slotW, 43, 9474192, panelSize);
      } else {
        drawFrame((short) 168, Resources.panelFrame, baseX, baseY + 53 * i, slotW, 43, 2631462, panelSize);
      } 
      
      if (recordHeaders[i][0] != 0) {
        int j;
        // The first negative byte ends the list; entries are 42 px apart.
        for (j = 0; j < recordBuf[i].length && recordBuf[i][j] >= 0; j++) {
          // Values 0–2 pick a 39-px column of image 14; any other value draws column 0.
          Painter.drawRegion(14, baseX + 5 + j * 42, baseY + 5 + 53 * i, (recordBuf[i][j] < 3 ? recordBuf[i][j] : (byte) 0) * 39, 0, 39, 21, 20, (byte) 0, panelSize);
          Painter.drawNumber(recordFlags[i][j], 343, 0, baseX + 45 + j * 42, baseY + 26 + i * 53, 7, 9, 1, false, panelSize);
        } 
        // digits of the record header; 11 and 10 are separator glyphs, -1 leaves a gap
        int[] parts = {
            recordHeaders[i][0] / 10, 
            recordHeaders[i][0] % 10, 11, 
            recordHeaders[i][1] / 10, 
            recordHeaders[i][1] % 10, -1, 
            recordHeaders[i][2] / 10, 
            recordHeaders[i][2] % 10, 10, 
            recordHeaders[i][3] / 10, 
            recordHeaders[i][3] % 10};
        // Each glyph is a 7-px column at x step 6. For example, a header byte 12 gives glyphs 1
        // and 2, and 5 gives 0 and 5.
        for (j = 0; j < parts.length; j++) {
          if (parts[j] >= 0)
            Painter.drawRegion(343, baseX + 64 + 6 * j, baseY + 29 + i * 53, parts[j] * 7, 0, 7, 9, 20, (byte) 0, panelSize); 
        } 
      } else {
        Painter.drawText((byte) 4, "无记录", baseX + slotW / 2, baseY + 5 + 53 * i + 17 - lineHeight / 2, 17, 16777215, panelSize);
      } 
    } 
    // Cursor sits beside the selected slot's frame.
    drawCursor(baseX + 111, baseY + 38 + 53 * attackMode, panelSize);
    // The overlay itself advances the save, so saving progresses only while this screen is
    // painted.
    if (confirmed)
      drawSaving(col, row, panelSize); 
    
    drawExiting(col, row, 0, 1, true);
  }
  
  /**
   * Draws the box and bar, then runs one `stepSave` step per paint. When it returns true,
   * `saveStep` and `confirmed` reset, which removes the overlay from the next paint. The fill is
   * drawn before the outline; saveStep 4 gives 80 * 4 / 8 = 40 px.
   */
  void drawSaving(int col, int row, int panelSize) {
    int boxX = 130;
    int boxY = 160;
    int boxW = 100;
    int boxH = 40;
    drawFrame((short) 348, Resources.panelFrame, col + boxX, row + boxY, boxW, boxH, 2631462, panelSize);
    Painter.drawText((byte) 4, "保存中", col + 
        boxX + 50, row + boxY + 14, 33, 16777215, panelSize);
    Painter.drawBar((byte) 1, col + 
        boxX + 10, row + boxY + boxH - 6, 80 * saveStep / 8, 3, true, 20, 16711680, panelSize);
    Painter.drawBar((byte) 1, col + 
        boxX + 10, row + boxY + boxH - 6, 80, 3, false, 20, 0, panelSize);
    // Called after drawing, so the bar shows the step reached on the previous paint.
    if (stepSave(attackMode)) {
      saveStep = 0;
      confirmed = false;
    } 
  }
  
  /**
   * Shows a single line and switches to state 18 once `frameCounter` reaches 30; the count
   * continues from whatever value it held.
   */
  private void drawDoneScreen() {
    // Resets the layout offset so the text sits at absolute screen coordinates.
    Layout.setOffset(0, 0);
    clearView();
    String[] lines = { "完" };
    for (int i = 0; i < lines.length; i++)
      Painter.drawText((byte) 4, lines[i], 180, 150 + i * 20, 33, 16777215, 20); 
    if (++frameCounter >= 30) {
      switchState((byte) 18);
    }
  }

  private void drawDefault(Graphics g) {
    fillBackground(g, 0);
  }
  
  /**
   * Runs the loading phases. Phase -1 calls `loadStep` with each frame number for 21 frames and
   * then goes to state 2. Phase -4 loads map, sprite, font, sound and unit data, then moves to -3,
   * which loads items, skills, enemies, stages and scripts before going to -2.
   */
  private void drawTransition(Graphics g, int state) {
    switch (state) {
      case -1:
        fillBackground(g, 0);
        g.setColor(16711680);
        // Bar width is frameCounter * 128 / 20: frame 10 gives 64 px, and frame 20 fills the
        // 129-px outline.
        g.fillRect(116, 300, frameCounter * 128 / 20, 5);
        g.setColor(10460059);
        g.drawRect(115, 299, 129, 6);
        this.game.loadStep(frameCounter);
        if (++frameCounter >= 21) {
          switchState((byte) 2);
          // Slot 1 is read only if slot 0 fails; if either succeeds, the counter is set to 1 after
          // the switch.
          if (readRecord(0, true) || readRecord(1, true)) {
            frameCounter = 1;
          } 
        } 
        break;

      case -3:
        fillBackground(g, 0);
        g.drawImage(Painter.getImage(34), 180, 180, 1 | 2);
        // Loads happen on frame 1; other frames only wait, so the phase takes about 20 paints
        // unless loading is slow.
        switch (frameCounter) {
          case 0:
            stepStartTime = System.currentTimeMillis();
            break;
          case 1:
            this.game.loadItems();
            this.game.loadSkills();
            this.game.loadEnemies();
            this.game.loadStages();
            GameData.loadScripts();
            // skip the rest of the wait once loading took two seconds
            if (System.currentTimeMillis() - stepStartTime >= 2000L)
              frameCounter = 20; 
            break;
          default:
            break;
        } 
        if (++frameCounter >= 20) {
          switchState((byte) -2);
        }
        break;
      case -4:
        fillBackground(g, 0);
        g.drawImage(Painter.getImage(322), 180, 180, 1 | 2);
        switch (frameCounter) {
          case 0:
            stepStartTime = System.currentTimeMillis();
            break;
          case 1:
            this.game.loadMap();
            this.game.loadSprites();
            this.game.loadFonts();
            this.game.loadSounds();
            this.game.loadUnits();
            // Same two-second rule as phase -3: a slow load skips straight to the state switch.
            if (System.currentTimeMillis() - stepStartTime >= 2000L)
              frameCounter = 20; 
            break;
          default:
            break;
        } 
        if (++frameCounter >= 20) {
          switchState((byte) -3);

          // Image 322 is drawn only in this phase, so it is released when the phase ends.
          Painter.releaseImage(322);
        } 
        break;
      default:
        break;
    } 

  }

  protected void paint(Graphics g) {
    // only portrait mode with a width of 360 is supported
    if (getWidth() != 360) {
      g.setColor(0);
      int w = getWidth();
      int h = getHeight();
      g.fillRect(0, 0, w, h);
      g.setColor(16711680);
      g.drawString("请勿横置游戏！", w / 2, h / 2, 17);
      return;
    } 
    // Counters tick before drawing, so each one drops by exactly one per paint.
    if (keyDelay > 0) {
      keyDelay--;
    }
    g.setFont(fontSmall);
    if (inputLockCount > 0) {
      inputLockCount--;
    }
    blinkTick++;
    // World and global ticks run before the state switch, so every screen draws the updated state.
    Ticker.tick();
    this.game.tick();
    switch (state) {
      case -52:
        Dialog.drawLogo(g);
        break;
      case -51:
        Dialog.drawNotice(g);
        break;
      case -50:
        Dialog.drawSoundPrompt(g);
        break;
      case -5:
        Dialog.drawSplash(g);
        // The splash loads every data set on one frame, then clears `loading` and sets `loaded`
        // once the counter exceeds 20. That uses `>`, one frame later than the transition phases,
        // and the counter is reset to 0 here.
        if (Dialog.loading) {
          switch (frameCounter) {
            case 0:
              stepStartTime = System.currentTimeMillis();
              break;
            case 1:
              this.game.loadMap();
              this.game.loadSprites();
              this.game.loadFonts();
              this.game.loadSounds();
              this.game.loadUnits();
              this.game.loadItems();
              this.game.loadSkills();
              this.game.loadEnemies();
              this.game.loadStages();
              GameData.loadScripts();
              if (System.currentTimeMillis() - stepStartTime >= 2000L) {
                frameCounter = 20;
              }
              break;
            default:
              break;
          } 
          if (++frameCounter > 20) {
            frameCounter = 0;
            Dialog.loading = false;
            Dialog.loaded = true;
          } 
        } 
        break;
      case -4:
      case -3:
      case -1:
        drawTransition(g, state);
        break;
      case -2:
        drawTitle(g);
        break;
      case 0:
        fillBackground(g, 0);
        drawDefault(g);
        break;
      case 1:
        fillBackground(g, 0);
        drawTextScreen(g);
        break;
      case 2:
        // Restarts the current track whenever a sound is pending on the main menu.
        if (Audio.pending != 0)
          Audio.play(Audio.track, -1); 
        fillBackground(g, 0);
        drawMainMenu(g);
        break;
      case 3:
        drawMenu(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 4:
        drawOptions(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 5:
        drawVolumeMenu(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 6:
        drawHelpPage(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 7:
        this.game.updateWorld();
        this.game.drawWorld(g);
        break;
      case 8:
        fillBackground(g, 0);
        drawGameFailed(Layout.offsetX, Layout.offsetY);
        break;
      case 9:
        // Pause screen drawn straight to `Graphics`; its text blinks every third tick.
        g.setColor(0);
        g.fillRect(0,
          0, 360, 360);
        g.setColor(((blinkTick % 3 == 0) ?
          16711680 : 16777215));
        g.drawString("暂 停", 180, 160, 16 | 1);
        g.drawString("请竖屏游戏", 180, 200, 16 | 1);
        g.drawString("按右软键返回", 180, 240, 16 | 1);
        break;
      case 10:
        // States 10, 11 and 13 keep the world idling and drawn beneath their panel.
        this.game.updateIdle();
        this.game.drawWorld(g);
        drawStatusPanel(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 11:
        this.game.updateIdle();
        this.game.drawWorld(g);
        drawItemPanel(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 12:
      case 27:
        drawAttackSlots(Layout.offsetX, Layout.offsetY, 10);
        break;
      case 13:
        this.game.updateIdle();
        this.game.drawWorld(g);
        drawStageIntro(g);
        break;
      case 14:
        drawStageScreen(g);
        break;
      case 15:
        // Switches to state 7 and then still draws the world once in this same paint.
        resetStage(g);
        this.game.updateIdle();
        this.game.drawWorld(g);
        break;
      case 16:
        fillBackground(g, 0);
        drawDoneScreen();
        break;
      case 17:
        fillBackground(g, 0);
        drawLevelSelect(Layout.offsetX, Layout.offsetY);
        break;
      case 18:
        fillBackground(g, 0);
        drawStageSelect(Layout.offsetX, Layout.offsetY);
        break;
      case 19:
        GameData.script.update();
        GameData.script.render();
        break;
      case 20:
        this.game.drawWorld(g);
        drawGridOverlay();
        break;
      case 21:
        GameData.script.render();
        drawStatusPanel(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 22:
        GameData.script.update();
        GameData.script.render();
        finishTransition();
        break;
      case 23:
        drawPause();
        break;
      case 25:
        drawBattleBackground(Layout.offsetX, Layout.offsetY);
        break;
      case 28:
        drawCredits();
        break;
      case 29:
        drawRecordList(Layout.offsetX, Layout.offsetY, 1);
        break;
      case 30:
        // Unit pages always show the party member at `partyCursor`.
        drawEquipPage(Layout.offsetX, Layout.offsetY, GameData.units[GameData.party[GameData.partyCursor]], 10);
        break;
      case 31:
        clearView();
        // `cursorIndex` picks the sub-page: 1 shop, 2 sell, anything else the bag.
        switch (cursorIndex) {
          case 1:
            drawShopList(Layout.offsetX, Layout.offsetY, 2);
            break;
          case 2:
            drawSellList(Layout.offsetX, Layout.offsetY, 2);
            break;
          default:
            drawBagPage(Layout.offsetX, Layout.offsetY, 2);
            break;
        }
        break;
      case 32:
        drawUnitDetail(GameData.units[GameData.party[GameData.partyCursor]], Layout.offsetX, Layout.offsetY, 10, false);
        break;
      case 33:
        drawSlotPage(Layout.offsetX, Layout.offsetY, GameData.units[GameData.party[GameData.partyCursor]], 10);
        break;
      case 34:
        drawSynthesisPage(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 38:
        clearView();
        drawDetailPanel(Layout.offsetX, Layout.offsetY, 10, 100);
        break;
      case 39:
        drawQuantityDialog(Layout.offsetX, Layout.offsetY, 10, 100);
        break;
      case 40:
        drawSkillPage(Layout.offsetX, Layout.offsetY, GameData.units[GameData.party[GameData.partyCursor]], 10);
        break;
      case 43:
        clearView();
        drawBagPage(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 46:
        drawShopMenu(Layout.offsetX, Layout.offsetY);
        break;
      case 47:
        drawUpgradeDialog(GameData.units[GameData.party[GameData.partyCursor]], Layout.offsetX, Layout.offsetY, 1);
        break;
      case 48:
        drawUnitSummary(GameData.units[GameData.party[GameData.partyCursor]], Layout.offsetX, Layout.offsetY, 1);
        break;
      case 49:
        clearView();
        drawBagPage(Layout.offsetX, Layout.offsetY, 2);
        drawEquipItem(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 50:
        drawUnitDetail(GameData.units[GameData.party[GameData.partyCursor]], Layout.offsetX, Layout.offsetY, 2, false);
        drawEquipItem(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 51:
        this.game.drawBattle(g);
        drawProgressPanel(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 52:
        this.game.drawBattle(g);
        drawBattleResult(Layout.offsetX, Layout.offsetY, 5000);
        break;
      case 53:
        // States 53, 54 and 60 force `cursorIndex`, so later reads see the matching sub-page.
        cursorIndex = 1;
        this.game.drawBattle(g);
        drawShopList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 54:
        cursorIndex = 2;
        this.game.drawBattle(g);
        drawTradeList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 55:
        drawSkillList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 56:
        drawUnitList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 57:
        clearView();
        drawDetailPanel(Layout.offsetX, Layout.offsetY, 10, 50);
        break;
      case 59:
        drawQuantityDialog(Layout.offsetX, Layout.offsetY, 10, 50);
        break;
      case 60:
        clearView();
        cursorIndex = 2;
        drawSellList(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 61:
        clearView();
        drawPurchaseConfirm(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 62:
        clearView();
        drawSynthesisPanel(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 63:
        drawWaitDialog(Layout.offsetX, Layout.offsetY, 2);
        break;
      case 99:
        menuHandler.draw(g, Layout.offsetX, Layout.offsetY);
        break;
      case 100:
        drawExitConfirm(g);
        break;
      case 115:
        drawOverlay(g, Layout.offsetX, Layout.offsetY);
        break;
      default:
        break;
    }

    // State 9 skips effects and fades but still reaches `renderSprites`.
    if (state != 9) {
      drawScriptEffects(Layout.offsetX + 92, Layout.offsetY + 78, 9999);
      // `fadeIn` gates both fades; `fadingOut` chooses the sprite fade over the text fade.
      if (fadeIn) {
        if (fadingOut) {
          drawFadeSprite(g);
        } else {
          drawTextFade(g);
        }
      }
    }
    renderSprites(g);
  }

  /**
   * Enters state 7, locks input for three paints, and zeroes the idle ticks while requesting a
   * redraw; `g` is not read.
   */
  private void resetStage(Graphics g) {
    switchState((byte) 7);
    inputLockCount = 3;
    this.game.idleTicks = 0;
    this.game.redraw = true;
  }
  
  private void drawGameFailed(int panelOffsetX, int panelOffsetY) {
    clearView();
    int baseX = 140;
    int baseY = 168;
    drawFrame((short) 348, Resources.panelFrame, panelOffsetX + baseX, panelOffsetY + baseY, 80, 24, COLOR_PANEL, 1);
    Painter.drawText((byte) 4, "游戏失败", panelOffsetX + 
        180, panelOffsetY + baseY + 12, 33, 7208956, 2);
    // 360 - 0x1E = 330, which places the prompt 30 px above the bottom.
    Painter.drawText((byte) 4, "任意键返回", panelOffsetX + 
        180, panelOffsetY + 360 - 0x1E, 33, 
        (blinkTick % 3 == 0) ? 16777215 : 12301493, 2);
  }
  
  /**
   * Once the stage is loaded, switches to 13 and centres the view on the focus actor offset by
   * (+8, -8). Otherwise it shows the current tip and a progress bar 126 * loadProgress / 40 wide,
   * so progress 20 gives 63 px.
   */
  private void drawTextScreen(Graphics g) {
    if (this.game.isStageLoaded()) {
      switchState((byte) 13);
      
      GameData.layout.centerOn(GameData.actors[GameData.focusIndex].x + 8, GameData.actors[GameData.focusIndex].y - 8);
    } else {
      Layout.setOffset(0, 0);
      if (this.game.loadProgress != 1) {
        // Tips wrap every 11 characters at 42-px spacing; `currentText` must already be set.
        String[] lines = splitText(this.currentText, 11);
        for (int i = 0; i < lines.length; i++)
          Painter.drawText((byte) 4, lines[i], 180, 30 + i * 42, 33, 16775337, 3); 
      } else {
        // pick the next tip shown while loading
        this.currentText = this.loadingTips[this.bfIndex++ % this.loadingTips.length];
      } 
      Painter.drawRegion(219, 101, 290, 0, 0, 158, 23, 20, (byte) 0, 3);
      Painter.drawRegion(219, 117, 299, 0, 23, this.game.loadProgress * 126 / 40, 5, 20, (byte) 0, 3);
    } 
  }

  /**
   * Draws `text` in fixed chunks of `lineLength` characters, 21 px apart. For example, 30
   * characters with lineLength 12 gives lines of 12, 12 and 6. The do-while draws one empty line
   * for empty text. `lineLength` must be positive, or the start index never advances.
   */
  public static void drawTextLines(String text, int x, int y, int color, int panelSize, int lineLength, int anchor) {
    int lineCount = 0;
    int startIdx = 0;
    int len = text.length();
    int endIdx;
    do {
      endIdx = Math.min(startIdx + lineLength, len);
      String line = text.substring(startIdx, endIdx);
      Painter.drawText((byte) 4, line, x, y + lineCount * 21, anchor, color, panelSize);
      startIdx = endIdx;
      lineCount++;
    } while (endIdx < len);
  }

  /**
   * Same chunking as `drawTextLines` but styled. Note that `effectColor` is passed to the painter
   * before `effectParam`, which is not the order of this method's parameters.
   */
  public static void drawTextLinesAlt(String text, int x, int y, int anchor, int color, int panelSize, int effect, int effectParam, int styleFlags, int lineLength, int effectColor) {
    int lineCount = 0;
    int startIdx = 0;
    int len = text.length();
    int endIdx;
    do {
      endIdx = Math.min(startIdx + lineLength, len);
      String line = text.substring(startIdx, endIdx);
      Painter.drawTextStyled((byte) 6, line, x, y + lineCount * 21, anchor, color, panelSize, effect, effectColor, effectParam, styleFlags);
      startIdx = endIdx;
      lineCount++;
    } while (endIdx < len);
  }

}
