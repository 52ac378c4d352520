import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {

    public static int lineHeight = 22;
    public static int charWidth = 20;
    static final int saveKey = 3618101;
    static final int ZERO = 0;
    protected static final byte KEY_SELECT = 5;
    protected static final byte ITEM_KIND_MAX = 55;
    protected static final byte KEY_ALT = 59;
    protected static final byte CMD_LEFT = -50;
    protected static final byte CMD_RIGHT = -52;
	static int frameCounter = 0;
    static byte stateCode;
    GameData game;
    static ScreenManager menuHandler;
    static boolean dirty;
    int scrollOffset3;
    byte gold;
    //[0] 字符, [1] 颜色标记
    static char[][] charGrid = new char[2][];
    static int scrollOffset2;
    static int textEnd;
    static boolean advanceRequested;
    static byte MAX_SLOTS = 15;
    int defaultCount = 6;
    static int gridIndex;
    static int pendingItemId;
    static int pendingItemType;
    static int discountPercent;
    static int activeIndex;
    static int attackCounter = 0;
    static boolean animating;
    static int menuTab;
    static int selectedItemIndex = -1;
    static int lastPress = -1;
    static int attackInterval;
    int costAmount;
    boolean exitRequested;
    int selectedGridIndex;
    int animTick;
    int confirmIndex;
    byte[] craftIds = {};
    static int selectedRecipe;
    int sweepStep = 0;
    int ringPeriod = 60;
    int lineHeight2 = 2;
    int angleStep = 10;
    int radius = 40;
    final byte itemKind;
    final byte introFlag;
    short[][] frameLayoutMain;
    short[][] battleScript;
    short[][] frameLayoutBorder;
    short[][] frameLayoutSmall;
    short[][] ambientScript;
    short[][] endingScript;
    String[] dialogText;
    boolean busy;
    boolean textActive;
    short cursorRow;
    short cursorCol;
    short categoryId;
    short highlightY;
    short flashX;
    short flashY;
    short[][] currentScript;
    short textAlign;
    //剧本执行游标
    int lastTick;
    //>0: 倒数帧后执行下一步; -1: 等待外部推进; 0: 执行当前步
    int refreshFlag;
    int flashPhase;
    static final byte MODE_HOME = 2;
    static int screenState;

    void drawProgressPanel(int x, int y, int d) {
        int rx = x + 180 - 66, ry = y + 360 - 168 - 101;
        Renderer.drawImage(244, rx, ry, 20, (byte) 0, d);
        Renderer.drawImage(244, rx + 66, ry, 20, (byte) 1, d);
        Renderer.drawImage(216, rx + 58, ry + 83, 20, (byte) 0, d);
        if (selectedItemIndex >= 0) {
            short[] equip = (short[]) GameData.equipments.elementAt(selectedItemIndex);
            Renderer.drawRegion(0xcf, rx + 45, ry + 108, 16 * GameData.equipDefs[equip[0]].type, 0, 16, 16, 20, (byte) 0, d);
        }
        if (lastPress >= 0) {
            Renderer.drawRegion(0xcf, rx + 71, ry + 108, 16 * (((short[])GameData.materials.elementAt(lastPress))[3] + 6), 0, 16, 16, 20, (byte) 0, d);
        }
        Renderer.drawRegion(27, rx + 45, ry + 133, 0, 19 * (animating ? 2 : 0), 41, 19, 20, (byte) 0, d);
        int hh = 50 * attackCounter / 100;
        Renderer.drawRegion(345, rx + 65, ry + 80 - hh, 0, 50-hh, 2, hh, 20, (byte) 0, d);
		Renderer.drawImage(327, rx + 54, ry + 80 - 30 - 4, 20, (byte) 0, d);
		Renderer.drawImage(327, rx + 69, ry + 80 - 30 - 4, 20, (byte) 0, d);
        final short[][] CURSOR_POINTS = {};
        drawCursor(rx + CURSOR_POINTS[menuTab][0], ry + CURSOR_POINTS[menuTab][1], d);
        if (animating) {
            attackCounter += attackInterval;
            if (attackCounter == 100) {
                keyPressed(-5);
            }
        }
        drawButtons(x, y, 0, 1, false);
        Renderer.drawString((byte) 4, "", x + 2, y + 360 - 2, 36, 0xff0000, d);
    }

    void drawEquipDetail(int x, int y, int d) {
        int ew = 92, eh = 78;
        int ex = x + ew;
        int ey = y + eh;
        drawPanel2(ex, ey, d);
        drawHeader(ey + 2, 3, d, 80);
        short[] ebtn = (short[]) GameData.materials.elementAt(lastPress);
        short[] equip = (short[]) GameData.equipments.elementAt(selectedItemIndex);
        byte category = GameData.materialDefs[ebtn[0]].category;
        short dur = equip[findEquipSlot(equip, category)];
        Renderer.drawString((byte) 4, ItemFormula.materialNames[ebtn[0]] + (":") + dur, ex + 15, ey + 30, 20, 0xd7d5d4, d);
        int maxDur = maxDurability(category);
		int durChange = dur + ItemFormula.effectValue(GameData.materialDefs[ebtn[0]], ebtn[3], ebtn[2]);
		durChange = Math.min(maxDur, durChange);	
        Renderer.drawString((byte) 4, "  ->  " + (durChange), ex + 15 + 5 * charWidth, ey + 30, 20, 0xf6e09d, d);
        Renderer.drawString((byte) 4, equip[6] + "", ex + 15, ey + 55, 20, 0xd7d5d4, d);
        Renderer.drawString((byte) 4, "  ->  " +(equip[6] - ItemFormula.wearCost(ebtn[3], ebtn[2])), ex + 15 + 5 * charWidth, ey + 55, 20, 0xff0000, d);
        if(equip[6] < ItemFormula.wearCost(ebtn[3], ebtn[2])) {
            Renderer.drawString((byte) 4, "", ex + 15, ey + 80, 20, 0xff0000, d);
        } else if(equip[6] < ItemFormula.wearCost(ebtn[3], ebtn[2])*140/100) {
            Renderer.drawString((byte) 4, "(装备可能损坏)", ex + 15, ey + 80, 20, 0xff0000, d);
        }
        Renderer.drawString((byte) 4, "", ex + 15, ey + 80 + 25, 20, 0xd7d5d4, d);
        Renderer.drawString((byte) 4, "" + (GameData.money), ex + 5 * charWidth + 14, ey + 80 + 25, 20, 0xd7d5d4, d);
        Renderer.drawString((byte) 4, "", ex + 15, ey + 80 + 50, 20, 0xd7d5d4, d);
        Renderer.drawString((byte) 4, "" + (costAmount), ex + 5 * charWidth + 14, ey + 80 + 50, 20, 0xff0000, d);
        Renderer.drawString((byte) 4, "", ex + 15, ey + 80 + 75, 20, 0xd7d5d4, d);
        drawButtons(x, y, 0, 1, true);
    }

    int findEquipSlot(short[] equip, int category) {
        switch (GameData.equipDefs[equip[0]].type) {
            case 0:
            case (byte) 1:
                switch (category) {
                    case 0:
                        return 1;
                    case 4:
                        return 2;
                    case 6:
                        return 3;
                    case 7:
                        return 5;
                    case 8:
                        return 4;
                    default:
                        return -1;
                }
            case 2:
            case 3:
                switch (category) {
                    case 1:
                        return 1;
                    case 2:
                        return 3;
                    case 3:
                        return 4;
                    case 5:
                        return 2;
                    case 9:
                        return 5;
                    default:
                        return -1;
                }
            case 4:
                switch (category) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 4:
                        return 3;
                    case 5:
                        return 4;
                    case 10:
                        return 5;
                    default:
                        return -1;
                }
        }
        return -1;
    }

    public int maxDurability(int category) {
        if (category > 3) {
            return 100;
        } else {
            return 99999;
        }
    }

    public void equipItem(short[] equip, short[] ebtn,int worsened) {
        int slot = findEquipSlot(equip, GameData.materialDefs[ebtn[0]].category);
        if (slot == -1) {
            return;
        }
		int worsen = equip[6] - ItemFormula.wearCost(ebtn[3], ebtn[2]) - worsened;
		if(worsen < 0){
			GameData.removeEquipment(equip);
            selectedItemIndex = -1;
			startText("#B装备已损坏！");
        }else {
            equip[slot] += ItemFormula.effectValue(GameData.materialDefs[ebtn[0]], ebtn[3], ebtn[2]);
            equip[slot] = (short) Math.min(equip[slot], maxDurability(GameData.materialDefs[ebtn[0]].category));
			equip[6] = (short)worsen;
            GameData.materials.removeElement(equip);
			startText(worsened==0?"":(""+worsened+""));
        }
        GameData.consumeMaterial(GameData.materials.indexOf(ebtn), 1);
        lastPress = -1;
		GameData.money -= costAmount;//扣款
    }

    public static void beginTrade(byte[] hotkey) {
        if (GameData.tradeItems[hotkey[0]].status == 2) {
            startText("");
        } else {
            pendingItemId = hotkey[0];
            pendingItemType = GameData.tradeItems[hotkey[0]].kind;
            discountPercent = 0;
            if (hotkey[2] == 14) {
                discountPercent = hotkey[3];
            }
            switchState((byte) 50);
            activeIndex = 0;
        }
    }

    public void exitIfDone() {
        startText("");
        if (!ScreenManager.isShowing(0)) {
            exitRequested = true;
        }
    }

	public void drawItemShop(int x,int y,int d) {
		clearView();
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		drawHeader(ey+2,0,d,80);
		Renderer.drawImage(61, x+180-77, ey+30, 20, (byte)(0), d);
		Renderer.drawImage(61, x+180, ey+30, 20, (byte)(1), d);
		Renderer.drawImage(61, x+180-77, ey+30+44, 20, (byte)(2), d);
		Renderer.drawImage(61, x+180, ey+30+44, 20, (byte)(3), d);
		final short[][] BOX_OFFSETS = {};
		Renderer.drawRegion(250, ex+BOX_OFFSETS[selectedGridIndex][0]-15, ey+BOX_OFFSETS[selectedGridIndex][1]+16-4, 
		(30) * Math.min(3,animTick),0,(30),(24), 36, (byte) 0, d);// 光标
		final byte[] bl = {0,0,0,1,1,1,2,2,2,1,1,1};//选中项上下浮动偏移
		for(int i = 0;i<BOX_OFFSETS.length;i++) {
			if(SkillTable.slots[i]>=0) {
				Renderer.drawImage(SkillTable.icons[SkillTable.slots[i]],ex+BOX_OFFSETS[i][0]-(SkillTable.slots[i]<7?16:20),
				ey+BOX_OFFSETS[i][1]+6+(i==selectedGridIndex?-bl[animTick%bl.length]:0),36,(byte)(0),d);			
			}
		}
		animTick++;
		final int fx = ex+10, fy = ey+120, fw = 156, fh = 70;//介绍框
		drawFrame((short)168,UiAssets.boxFrame,fx,fy,fw, fh, 0x282726, d);
		if(SkillTable.slots[selectedGridIndex]>=0){
			Renderer.drawOutlinedString((byte) 4, ""+SkillTable.names[SkillTable.slots[selectedGridIndex]]+"", fx + 5, fy + 3, 20, 0x0, 0xbcff00, d);
			drawWrappedText(""+SkillTable.descriptions[SkillTable.slots[selectedGridIndex]]+"", fx + 5, fy + 3 + 21, fw-36, fh - 28 , 0xedde90, d);
		}
		drawButtons(x,y,0,1,true);
		Renderer.drawString((byte) 4, "", x + 2, y + 360 - 2, 36, 0xff0000, d);
	}
	
	void drawSkillList(int x,int y,int d) {
		clearView();
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		int tx = ex+99, ty = ey+20;
		Renderer.drawImage(187, tx, ty, 20, (byte)(0), d);
		int ti = GameMIDlet.ticks%16/4;
		Renderer.drawImage(188, tx+12 + (new byte[]{})[ti], ty + 3, 20, (byte)(0), d+1);
		if(confirmIndex > 0) {
			byte[][] RSP = {};
			game.drawShadow(tx+34-10,ty+61,RSP[(ti)][0],RSP[(ti)][1],0x1c160c,d);
			Renderer.drawImage(SkillTable.icons[confirmIndex-1], tx+34-20, ty+61, 36, (byte)(0), d);
			Renderer.drawRegion(357, ex+132, ey+104,33*(SkillTable.activeFlags[confirmIndex-1] > 0?1:0), 0, 33, 13, 20, (byte)(0), d);
		}
		final int bx = ex+10, by = ey+20, bw = 87, bh = 98;
		drawFrame((short)163,UiAssets.boxFrame,bx,by,bw, bh, 0, d);
        Renderer.drawRoundRect((byte)(0), bx+4, by+4+22*(confirmIndex-scrollOffset3), 70, 22, 2, 2, true, 20, 0xb93929, d);
        final int numDis = 4;//可见行数
		for(int i=scrollOffset3;i<Math.min(scrollOffset3+numDis,SkillTable.levels.length+1);i++){
            int colorS = i == 0 ? 0xff0000 : SkillTable.levels[i - 1] < 2 ? 0xff0000 : (i == confirmIndex ? 0x0 : 0xa6a6a6);
            Renderer.drawString((byte)(4), ( i == 0 ? "" : SkillTable.names[i-1]), bx + 5, by + 5 + 11 - lineHeight / 2 + 22 * (i-scrollOffset3), 20, colorS, d);
		}
		drawScrollBar(bx+75,by+7,84,numDis,SkillTable.levels.length+1,confirmIndex,d);
		final int fx = ex+10, fy = ey+120, fw = 156, fh = 70;//介绍框
		drawFrame((short)168,UiAssets.boxFrame,fx,fy,fw, fh, 0x282726, d);
		String[] sl = new String[]{"","","",""};
		int[] scv = {};
		if(confirmIndex>0) {
			byte i = (SkillTable.levels[confirmIndex-1]);
			Renderer.drawOutlinedString((byte) 4, sl[i], fx + 5, fy + 3, 20, 0x0, scv[i], d);
			drawWrappedText(""+SkillTable.descriptions[confirmIndex-1]+"", fx + 5, fy + 3 + 21, fw-36, fh - 28 , 0xedde90, d);
		}
		drawButtons(x,y,0,1,true);
	}
	void drawSkillDetail(int x,int y,int d) {
		clearView();
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		int tx = ex+99, ty = ey+20;
		Renderer.drawImage(187, tx, ty, 20, (byte)(0), d);
		int ti = GameMIDlet.ticks%16/4;
		Renderer.drawImage(188, tx+12 + (new byte[]{})[ti], ty + 3, 20, (byte)(0), d+1);
		byte[][] RSP = {};
		game.drawShadow(tx+34-10,ty+61,RSP[ti][0],RSP[ti][1],0x1c160c,d);
		Renderer.drawImage(SkillTable.icons[craftIds[frameCounter]], tx+34-20, ty+61, 36, (byte)(0), d);
		Renderer.drawRegion(357, ex+132, ey+104,33 * (SkillTable.activeFlags[craftIds[frameCounter]] > 0 ?1:0), 0, 33, 13, 20, (byte)(0), d);
		final int bx = ex+10, by = ey+20, bw = 87, bh = 98;
		drawFrame((short)163,UiAssets.boxFrame,bx,by,bw, bh, 0, d);
        final int colorS = 0xb93929;
        Renderer.drawRoundRect((byte)(0), bx+4, by+4+22*(frameCounter-scrollOffset3), 70, 22, 2, 2, true, 20, colorS, d);
        final int numDis = 4;//可见行数
		for(int i=scrollOffset3;i<Math.min(scrollOffset3+numDis,craftIds.length);i++){
            int cl = i == frameCounter ? 0x0 : 0xa6a6a6;
            Renderer.drawString((byte)(4), SkillTable.names[craftIds[i]], bx + 5, by + 5 + 11 - lineHeight / 2 + 22 * (i-scrollOffset3), 20, cl, d);
		}
		drawScrollBar(bx+75,by+7,84,numDis,craftIds.length,frameCounter,d);
		final int fx = ex+10, fy = ey+120, fw = 156, fh = 70;//介绍框
		drawFrame((short)168,UiAssets.boxFrame,fx,fy,fw, fh, 0x282726, d);
		String[] sl = new String[]{"",""};
		int[] scv = new int[]{0xff0000,0x00ff00};
		int i = (SkillTable.levels[craftIds[frameCounter]] < 2 ?0:1);
		Renderer.drawOutlinedString((byte) 4, sl[i], fx + 5, fy + 3, 20, 0x0, scv[i], d);
		drawWrappedText(""+SkillTable.descriptions[craftIds[frameCounter]]+"", fx + 5, fy + 3 + 21, fw-36, fh - 28 , 0xedde90, d);
		drawButtons(x,y,0,1,true);
	}
	static void selectRecipe(int index) {
        selectedRecipe = index;
        switchState((byte) 62);
    }

    void confirmPurchase() {
		if(GameData.money < 20000) {
			exitIfDone();
			return;
		}
        SkillTable.unlock(selectedRecipe);
		startText(""+SkillTable.names[selectedRecipe]);
		GameData.money -= 20000;
		switchState((byte) 63);
    }

	void drawPurchaseConfirm(int x,int y,int d) {
		final int ew = 92, eh = 78;
		final int ex = x+ew;
		final int ey = y+eh;
		drawPanel2(ex, ey, d);
		drawTextBlock(SkillTable.names[selectedRecipe]+","+SkillTable.descriptions[selectedRecipe]+""+20000+"，是否购买？",ex+15,ey+40,0xd7d5d4,d,8,20);
		drawButtons(x,y,0,1,true);
	}
	
	public void drawWavySprite(short iid,int x,int y) {
		int w = Renderer.getImage(iid).getWidth(), h = Renderer.getImage(iid).getHeight();
		for(int i=0;i<h/lineHeight2;i++) {
			Renderer.drawRegion(iid,x+(Renderer.sin(i*ringPeriod+sweepStep*angleStep)*radius >>16),y+i*lineHeight2, 0,i*lineHeight2,w,lineHeight2,20,(byte)0,10);
		}
		if((sweepStep++)>= 360/angleStep) {
			sweepStep = 0;
		}
	}

	void enterState(int index) {
		switch(index) {
			case 0:
			screenState = 1;
			break;
			case 1:
			switchState((byte) 47);
			GameData.listIndex = 0;
			gridIndex = 0;
			loadScript(0);
			refreshFlag = 10;
			break;
			case 2:
			switchState((byte) 55);
			selectedGridIndex = 0;
			loadScript(1);
			refreshFlag = 10;
			break;
			case 3:
			screenState = 3;
			SkillTable.open(1,0);
			break;
			case 4:
			resetSelection();
			GameData.reset();
			loadScript(5);
			refreshFlag = 10;
			break;
		}
	}

	void loadScript(int index) {
        busy = true;
        lastTick = 0;
        refreshFlag = 0;
        textActive = false;
        cursorRow = -1;
        cursorCol = -1;
        flashPhase = 0;
        flashX = -1;
        flashY = -1;
        switch (index) {
            case 0:
                currentScript = frameLayoutMain;
                break;
            case 1:
                currentScript = battleScript;
                break;
            case 2:
                currentScript = frameLayoutBorder;
                break;
            case 3:
                currentScript = frameLayoutSmall;
                break;
            case 4:
                currentScript = ambientScript;
                break;
            case 5:
                currentScript = endingScript;
                break;
        }
    }

    void drawScriptEffects(int bgX, int bgY, int border) {
        advanceScript();
        if (!busy) {
            return;
        }
        if (flashX != -1 && flashY != -1) {
            int h = 50 * flashPhase / 100;
			Renderer.drawRegion(345, bgX + flashX, bgY + flashY - h, 0, 50 - h, 2, h, 20, (byte) 0, border);
            flashPhase += 10;
            if (flashPhase >= 100) {
                flashPhase = 0;
            }
        } if (cursorRow != -1 && cursorCol != -1) {
			Renderer.drawRegion(342, bgX + cursorRow, bgY + cursorCol, 0,(23) * (GameMIDlet.ticks % 4 / 2), 51, 23, 20, (byte) 0, border);
        } if (categoryId != -1 && highlightY != -1) {
            Renderer.drawRect((byte) 1, bgX + categoryId, bgY + highlightY, 49, 85, false, 20, (GameMIDlet.ticks % 4 / 2 == 0 ? 0x415702 : 0xbcff00), border);
        } if (textActive) {
            drawDialog(Layout.dialogX, Layout.dialogY, border);
        }
    }

    void advanceScript() {
        if (!busy) {
            return;
        }
        if (refreshFlag != 0) {
            if (refreshFlag > 0) {
                refreshFlag--;
                if (refreshFlag == 0) {
                    lastTick++;
                }
            }
            return;
        }
        if (lastTick >= currentScript.length) {
            busy = false;
            return;
        }
        switch (currentScript[lastTick][0]) {
            case 0:
                cursorRow = currentScript[lastTick][1];
                cursorCol = currentScript[lastTick][2];
                refreshFlag = cursorRow == -1 && cursorCol == -1 ? 1 : 10;
                break;
            case 1:
                textActive = true;
                refreshFlag = -1;
                textEnd = 0;
                scrollOffset2 = 0;
                parseCharTable(dialogText[currentScript[lastTick][1]], charGrid);
                textAlign = currentScript[lastTick][2];
                break;
            case 2:
                refreshFlag = 5;
                handleKey((new int[]{})[currentScript[lastTick][1]]);
                break;
            case 3:
                categoryId = currentScript[lastTick][1];
                highlightY = currentScript[lastTick][2];
                refreshFlag = categoryId == -1 && highlightY == -1 ? 1 : 10;
                break;
            case 4:
                flashX = currentScript[lastTick][1];
                flashY = currentScript[lastTick][2];
                refreshFlag = flashX == -1 && flashY == -1 ? 1 : 10;
                break;
            case 5:
                refreshFlag = -1;
                break;
        }
    }

    void handleActionKey(int keyCode) {
        switch (keyCode) {
            case 53:
            case -5:
                if (textActive) {
                    advanceRequested = true;
                }
                break;
        }
    }

    public void drawDialog(final int x, final int y, final int d) {
        final int txtLen = charGrid[0].length;
        if (advanceRequested) {
            advanceRequested = false;
            if (textEnd >= txtLen) {
                refreshFlag = 0;
                textActive = false;
                lastTick++;
                return;
            }
            //每页两行, 每行14字
            if (textEnd < scrollOffset2 + 28) {
                textEnd = Math.min(scrollOffset2 + 28, txtLen);
            } else {
                scrollOffset2 = textEnd;
            }
        }
        int dx = x;
        int dy = y + (textAlign == 0 ? 73 : 360);
        drawTitleBar(dx, dy, d);
        dx += 6;
        dy += -34 + lineHeight / 2;
        Renderer.drawOutlinedString((byte) 4, "", dx, dy - 20 - 2, 36, 0, 0xbcff00, d + 1);
        int i = scrollOffset2, y_temp = 0, finalBlameY;
        do {
            finalBlameY = Math.min(i + 14, textEnd);
            for (int j = i; j < finalBlameY; j++) {
                if (charGrid[0][j]!= 'A') {
                    Renderer.drawOutlinedString((byte) 4, (""+charGrid[0][j]+""), dx + (j - i) * lineHeight, dy + 20 * y_temp, 36, 0, colorOf(charGrid[1][j]), d);
                } else {
                    Renderer.drawString((byte) 4, (""+charGrid[0][j]+""), dx + (j - i) * lineHeight, dy + 20 * y_temp, 36, colorOf('A'), d);
                }
            }
            i = finalBlameY;
            y_temp++;
        } while (finalBlameY < textEnd);
        if (textEnd < Math.min(scrollOffset2 + 28, txtLen)) {
            textEnd++;
        }
    }
}
