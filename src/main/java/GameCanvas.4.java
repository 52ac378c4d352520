/*
 * Draws the tabbed material lists, the equipment bag, the shop list, the buy/sell quantity dialog
 * and the recipe list, and applies a purchase or sale to GameData. The list screens share the same
 * cursor model: listIndex is the absolute index of the highlighted entry and scrollOffset3 is the
 * first visible entry, with rows 22 pixels apart and a detail box for the highlighted entry drawn
 * below. setItems, setItemsByIds, showShopList or showBagList must run first to fill items and
 * itemTable. selectItemForBuy or selectItemForSell then sets itemIndex2, menuSelected and
 * maxQuantity. drawQuantityDialog changes menuSelected, and buyItem or sellItem applies it. Which
 * of GameData's add, remove and format calls is used depends on whether itemTable is the same
 * array object as equipmentTable or consumableTable.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
   /**
    * Used to centre text in a row: the text y is rowTop + 18 - lineHeight / 2, so with 22 the text
    * starts 7 pixels below the row top.
    */
   public static int lineHeight = 22;
   protected static final byte MODE_5 = 5;
   protected static final byte MODE_11 = 11;
   protected static final byte MODE_55 = 55;
   protected static final byte MODE_NEG_50 = -50;
   protected static final byte MODE_NEG_51 = -51;
   /**
    * Screen state. These methods only read it (31 and 53 change the arrow arguments) and move to
    * 57 through switchState.
    */
   static byte state = -5;
   static byte pendingState;
   GameData game;
   static boolean globalFlag;
   /**
    * Index of the first entry drawn in the visible window. The highlight row is listIndex minus
    * this value.
    */
   int scrollOffset3;
   /**
    * Selected tab of the four-tab strip. In the material lists, a value of 1 also makes the count
    * column show 1.
    */
   byte cursorIndex;
   /**
    * Absolute index of the highlighted entry in the current list. In drawFilteredItemList it
    * indexes filterIndices instead of the materials Vector.
    */
   int listIndex;
   /**
    * Each element is a short[] whose element 0 indexes itemTable. Equipment entries carry seven
    * values in the layout describeItem reads.
    */
   Vector items;
   /**
    * The array object is compared by reference (equals on arrays is identity) to choose between
    * equipment and consumable behaviour.
    */
   ShopItem[] itemTable;
   /**
    * Positions in GameData.materials that the filtered list shows, in display order.
    */
   short[] filterIndices;
   /**
    * Quantity chosen in the dialog, kept between 0 and maxQuantity by drawQuantityDialog. It is a
    * byte, which holds the cap of 99.
    */
   byte menuSelected;
   /**
    * While true, each drawQuantityDialog frame raises menuSelected by one.
    */
   boolean keyHeld;
   /**
    * While true, each drawQuantityDialog frame lowers menuSelected by one.
    */
   boolean fireHeld;
   /**
    * Table index of the item being bought or sold, taken from element 0 of the chosen entry.
    */
   int itemIndex2;
   int ownedCount;
   /**
    * Upper bound for menuSelected. It is 1 for equipment, and for consumables it is the remaining
    * stack room (buy) or the owned count (sell).
    */
   int maxQuantity;
   static byte maxSlots = 15;
   final byte screenMode;
   short selectedId;
   int tickCount;
   static final byte MODE_2 = 2;

    /**
     * Material list layout: the tab strip, a four-row window over GameData.materials, a scroll
     * indicator and the description of the highlighted entry. A material entry holds [0] the
     * materialTable index, [1] a count, [2] the number shown after "+", and [3] the icon offset.
     */
    void drawItemListA(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        drawHeader(i1 + 2, 4, k, 80);
        // Tabs are 31 pixels apart. The selected tab uses source x 0 and the others use 31.
        for(int l1 = 0; l1 < 4; l1++)
            Painter.drawRegion(0xab, l + 26 + 31 * l1, i1 + 26, l1 != cursorIndex ? 31 : 0, 0, 31, 19, 20, (byte)0, k);

        for(int i2 = 0; i2 < 4; i2++)
            Painter.drawRegion(0x1f, l + 29 + 31 * i2, i1 + 29, i2 != cursorIndex ? 0 : 25, 13 * i2, 25, 13, 20, (byte)0, k);

        Painter.drawImage(37, l + 9, i1 + 38, 20, (byte)0, k);
        Painter.drawImage(37, l + 9 + 79, i1 + 38, 20, (byte)1, k);
        int j2 = l + 12;
        int k2 = i1 + 49;
        drawFrame((short)167, Resources.frameData, j2, k2, 152, 106, 0, k);
        // Highlight y is k2 + 7 + 22 * (listIndex - scrollOffset3). For example, listIndex 5 with
        // scrollOffset3 3 puts it on the third visible row, at k2 + 51.
        Painter.drawRoundRect((byte)0, j2 + 8, (k2 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        // The loop stops at the list end, so a short or empty list draws fewer rows or none.
        for(int j3 = scrollOffset3; j3 < Math.min(scrollOffset3 + 4, GameData.materials.size()); j3++)
        {
            short aword[] = (short[])GameData.materials.elementAt(j3);
            // Icon source x is (6 + aword[3]) * 16. For example, aword[3] = 2 gives 128.
            Painter.drawRegion(207, j2 + 9, (k2 + 10) - 0 + 22 * (j3 - scrollOffset3), (6 + aword[3]) * 16, 0, 16, 16, 20, (byte)0, k);
            Painter.drawString((byte)4, (new StringBuffer()).append(GameData.materialTable[aword[0]].name).append("+").append(aword[2]).toString(), (j2 + 30) - 0, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 20, j3 != listIndex ? 0xa6a6a6 : 0, k);
            Painter.drawString((byte)4, (new StringBuffer()).append(cursorIndex != 1 ? aword[1] : 1).append("").toString(), (j2 + 128) - 0, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 24, j3 != listIndex ? 0xa6a6a6 : 0, k);
        }

        drawProgressBar(j2 + 138, k2 + 7, 92, 4, GameData.materials.size(), listIndex, k);
        j2 = l + 12;
        k2 = i1 + 157;
        drawFrame((short)168, Resources.frameData, j2, k2, 152, 30, 0x282726, k);
        // The empty check is needed because elementAt(listIndex) on an empty Vector throws
        // ArrayIndexOutOfBoundsException.
        if(GameData.materials.size() > 0)
        {
            short aword1[] = (short[])GameData.materials.elementAt(listIndex);
            drawWrappedText(ItemNameFormatter.describe(GameData.materialTable[aword1[0]], aword1[3], aword1[2]), j2 + 5, k2 + 3, 120, 24, 0xd7d5d4, k);
        }
        drawArrows(i, j, state != 31 ? 0 : -1, 1, true);
    }

    /**
     * Same layout as drawItemListA, but rows go through filterIndices, so only the chosen
     * materials appear, in the order filterIndices gives.
     */
    void drawFilteredItemList(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        drawHeader(i1 + 2, 4, k, 80);
        for(int l1 = 0; l1 < 4; l1++)
            Painter.drawRegion(0xab, l + 26 + 31 * l1, i1 + 26, l1 != cursorIndex ? 31 : 0, 0, 31, 19, 20, (byte)0, k);

        for(int i2 = 0; i2 < 4; i2++)
            Painter.drawRegion(0x1f, l + 29 + 31 * i2, i1 + 29, i2 != cursorIndex ? 0 : 25, 13 * i2, 25, 13, 20, (byte)0, k);

        Painter.drawImage(37, l + 9, i1 + 38, 20, (byte)0, k);
        Painter.drawImage(37, l + 9 + 79, i1 + 38, 20, (byte)1, k);
        int j2 = l + 12;
        int k2 = i1 + 49;
        drawFrame((short)167, Resources.frameData, j2, k2, 152, 106, 0, k);
        Painter.drawRoundRect((byte)0, j2 + 8, (k2 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        // Only the entries picked out by filterIndices are listed
        if(filterIndices != null)
        {
            // j3 counts positions in filterIndices. The materials entry is found one step later,
            // through filterIndices[j3].
            for(int j3 = scrollOffset3; j3 < Math.min(scrollOffset3 + 4, filterIndices.length); j3++)
            {
                short aword[] = (short[])GameData.materials.elementAt(filterIndices[j3]);
                Painter.drawRegion(207, j2 + 9, (k2 + 10) + 22 * (j3 - scrollOffset3), (6 + aword[3]) * 16, 0, 16, 16, 20, (byte)0, k);
                Painter.drawString((byte)4, (new StringBuffer()).append(GameData.materialTable[aword[0]].name).append("+").append(aword[2]).toString(), j2 + 30, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 20, j3 != listIndex ? 0xa6a6a6 : 0, k);
                Painter.drawString((byte)4, (new StringBuffer()).append(cursorIndex != 1 ? aword[1] : 1).append("").toString(), j2 + 128, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 24, j3 != listIndex ? 0xa6a6a6 : 0, k);
            }

            drawProgressBar(j2 + 138, k2 + 7, 92, 4, filterIndices.length, listIndex, k);
        }
        j2 = l + 12;
        k2 = i1 + 157;
        drawFrame((short)168, Resources.frameData, j2, k2, 152, 30, 0x282726, k);
        if(filterIndices != null)
        {
            short aword1[] = (short[])GameData.materials.elementAt(filterIndices[listIndex]);
            drawWrappedText(ItemNameFormatter.describe(GameData.materialTable[aword1[0]], aword1[3], aword1[2]), j2 + 5, k2 + 3, 120, 24, 0xd7d5d4, k);
        }
        drawArrows(i, j, 0, 1, true);
    }

    /**
     * Equipment bag variant: rows show only the name and a category icon (16 * category). The
     * highlighted entry's bonuses come from describeItem.
     */
    void drawItemListB(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        drawHeader(i1 + 2, 4, k, 80);
        for(int l1 = 0; l1 < 4; l1++)
            Painter.drawRegion(0xab, l + 26 + 31 * l1, i1 + 26, l1 != cursorIndex ? 31 : 0, 0, 31, 19, 20, (byte)0, k);

        for(int i2 = 0; i2 < 4; i2++)
            Painter.drawRegion(0x1f, l + 29 + 31 * i2, i1 + 29, i2 != cursorIndex ? 0 : 25, 13 * i2, 25, 13, 20, (byte)0, k);

        Painter.drawImage(37, l + 9, i1 + 38, 20, (byte)0, k);
        Painter.drawImage(37, l + 9 + 79, i1 + 38, 20, (byte)1, k);
        int j2 = l + 12;
        int k2 = i1 + 49;
        drawFrame((short)167, Resources.frameData, j2, k2, 152, 106, 0, k);
        Painter.drawRoundRect((byte)0, j2 + 8, (k2 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        for(int j3 = scrollOffset3; j3 < Math.min(scrollOffset3 + 4, GameData.equipmentBag.size()); j3++)
        {
            short aword[] = (short[])GameData.equipmentBag.elementAt(j3);
            Painter.drawRegion(207, j2 + 9, (k2 + 10) - 0 + 22 * (j3 - scrollOffset3), 16 * GameData.equipmentTable[aword[0]].category, 0, 16, 16, 20, (byte)0, k);
            Painter.drawString((byte)4, GameData.equipmentTable[aword[0]].name, (j2 + 30) - 0, ((k2 + 18) - lineHeight / 2) + 22 * (j3 - scrollOffset3), 20, j3 != listIndex ? 0xa6a6a6 : 0, k);
        }

        drawProgressBar(j2 + 138, k2 + 7, 92, 4, GameData.equipmentBag.size(), listIndex, k);
        j2 = l + 12;
        k2 = i1 + 157;
        drawFrame((short)168, Resources.frameData, j2, k2, 152, 30, 0x282726, k);
        if(GameData.equipmentBag.size() > 0)
        {
            short aword1[] = (short[])GameData.equipmentBag.elementAt(listIndex);
            drawWrappedText(describeItem(aword1), j2 + 5, k2 + 3, 120, 24, 0xd7d5d4, k);
        }
        drawArrows(i, j, state != 53 ? -1 : 0, 1, true);
    }

    // Builds the bonus summary of an equipment entry; the listed bonuses depend on the item's category
    public String describeItem(short aword[])
    {
        // Entry layout: [0] equipmentTable index, [1]–[5] bonus values, [6] always printed after
        // the leading label. Each bonus from [1] to [5] is appended, with a comma and sometimes
        // "%", only when it is above zero. Categories 0/1, 2/3 and 4 use different labels. For
        // example, {id, 12, 0, 5, 0, 0, 3} in category 0 gives the label and 3, then a segment
        // ending "+12", then one ending "+5%".
        switch(GameData.equipmentTable[aword[0]].category)
        {
        case 0:
        case 1:
            return (new StringBuffer()).append("\u8574\u7075").append(aword[6]).append(aword[1] <= 0 ? "" : (new StringBuffer()).append(",\u653B\u51FB+").append(aword[1]).toString()).append(aword[2] <= 0 ? "" : (new StringBuffer()).append(",\u66B4\u51FB+").append(aword[2]).append("%").toString()).append(aword[3] <= 0 ? "" : (new StringBuffer()).append(",\u8FDE\u51FB+").append(aword[3]).append("%").toString()).append(aword[4] <= 0 ? "" : (new StringBuffer()).append(",\u53CD\u51FB+").append(aword[4]).append("%").toString()).append(aword[5] <= 0 ? "" : (new StringBuffer()).append(",\u5438\u8840+").append(aword[5]).append("%").toString()).toString();

        case 2:
        case 3:
            return (new StringBuffer()).append("\u8574\u7075").append(aword[6]).append(aword[1] <= 0 ? "" : (new StringBuffer()).append(",\u9632\u5FA1+").append(aword[1]).toString()).append(aword[2] <= 0 ? "" : (new StringBuffer()).append(",\u56DE\u907F+").append(aword[2]).append("%").toString()).append(aword[3] <= 0 ? "" : (new StringBuffer()).append(",\u751F\u547D+").append(aword[3]).toString()).append(aword[4] <= 0 ? "" : (new StringBuffer()).append(",\u7075\u529B+").append(aword[4]).toString()).append(aword[5] <= 0 ? "" : (new StringBuffer()).append(",\u53CD\u4F24+").append(aword[5]).append("%").toString()).toString();

        case 4:
            return (new StringBuffer()).append("\u8574\u7075").append(aword[6]).append(aword[1] <= 0 ? "" : (new StringBuffer()).append(",\u653B\u51FB+").append(aword[1]).toString()).append(aword[2] <= 0 ? "" : (new StringBuffer()).append(",\u9632\u5FA1+").append(aword[2]).toString()).append(aword[3] <= 0 ? "" : (new StringBuffer()).append(",\u66B4\u51FB+").append(aword[3]).append("%").toString()).append(aword[4] <= 0 ? "" : (new StringBuffer()).append(",\u56DE\u907F+").append(aword[4]).append("%").toString()).append(aword[5] <= 0 ? "" : (new StringBuffer()).append(",\u6297\u6027+").append(aword[5]).append("%").toString()).toString();
        }
        // Categories outside 0–4 produce an empty string.
        return "";
    }

    void drawGoldBar(int i, int j, int k)
    {
        Painter.drawImage(0xe3, i, j, 20, (byte)0, k);
        Painter.drawNumber(GameData.gold, 0xee, 0, i + 35, j + 11, 7, 10, 0, 3, k);
    }

    /**
     * Wraps each id in a one-element short[] so entries have the same shape as the shared
     * inventory Vectors (id at index 0). It resets the cursor but does not change state.
     */
    public void setItems(short aword[])
    {
        items = new Vector();
        for(int i = 0; i < aword.length; i++)
            items.addElement(new short[] {
                aword[i]
            });

        listIndex = 0;
        scrollOffset3 = 0;
        itemTable = GameData.consumableTable;
    }

    /**
     * Builds seven-element entries in describeItem's layout from table stats. Category 4 fills [1]
     * mainStat, [2] defense and [5] resistance; categories 0–3 fill only [1]. Every entry gets
     * spiritLevel in [6].
     */
    public void setItemsByIds(short aword[])
    {
        items = new Vector();
        short entry[] = null;
        for(int i = 0; i < aword.length; i++)
        {
            ItemInfo itemdesc = GameData.equipmentTable[aword[i]];
            switch(itemdesc.category)
            {
            case 4:
                entry = (new short[] {
                    aword[i], itemdesc.mainStat, itemdesc.defense, 0, 0, (short)itemdesc.resistance, itemdesc.spiritLevel
                });
                break;

            case 0:
            case 1:
            case 2:
            case 3:
                entry = (new short[] {
                    aword[i], itemdesc.mainStat, 0, 0, 0, 0, itemdesc.spiritLevel
                });
                break;
            }
            items.addElement(entry);
        }

        listIndex = 0;
        scrollOffset3 = 0;
        itemTable = GameData.equipmentTable;
    }

    /**
     * items becomes the same Vector as GameData.consumables, not a copy, so items added or removed
     * through GameData show up in this list at once.
     */
    public void showShopList()
    {
        items = GameData.consumables;
        listIndex = 0;
        scrollOffset3 = 0;
        switchState((byte)57);
        itemTable = GameData.consumableTable;
    }

    /**
     * Shares GameData.equipmentBag by reference in the same way, so sellItem's removals shrink
     * items directly.
     */
    public void showBagList()
    {
        items = GameData.equipmentBag;
        listIndex = 0;
        scrollOffset3 = 0;
        switchState((byte)57);
        itemTable = GameData.equipmentTable;
    }

    /**
     * Shop and bag list with a five-row window. The detail box shows describeItem text for
     * equipment and the table description for consumables.
     */
    void drawDetailPanel(int i, int j, int k, int l)
    {
        int i1 = i + 92;
        int j1 = j + 78;
        drawPanel2(i1, j1, k);
        int k1 = i1 + 12;
        int l1 = j1 + 17;
        drawFrame((short)167, Resources.frameData, k1, l1, 152, 126, 0, k);
        Painter.drawRoundRect((byte)0, k1 + 8, (l1 + 7) + 22 * (listIndex - scrollOffset3), 124, 22, 2, 2, true, 20, 0xb93929, k);
        for(int i2 = scrollOffset3; i2 < Math.min(scrollOffset3 + 5, items.size()); i2++)
        {
            short aword[] = (short[])items.elementAt(i2);
            // Equipment rows use their category's icon column; every other row uses column 5.
            Painter.drawRegion(207, k1 + 9, (l1 + 10) - 0 + 22 * (i2 - scrollOffset3), 16 * (itemTable.equals(GameData.equipmentTable) ? GameData.equipmentTable[aword[0]].category : 5), 0, 16, 16, 20, (byte)0, k);
            Painter.drawString((byte)4, itemTable[aword[0]].name, (k1 + 30) - 0, ((l1 + 18) - lineHeight / 2) + 22 * (i2 - scrollOffset3), 20, i2 != listIndex ? 0xa6a6a6 : 0, k);
        }

        drawProgressBar(k1 + 138, l1 + 7, 112, 4, items.size(), listIndex, k);
        k1 = i1 + 12;
        l1 = j1 + 145;
        drawFrame((short)168, Resources.frameData, k1, l1, 152, 42, 0x282726, k);
        if(items.size() > 0)
        {
            short aword1[] = (short[])items.elementAt(listIndex);
            String obj = "";
            if(itemTable.equals(GameData.equipmentTable))
                obj = describeItem(aword1);
            else
                obj = itemTable[aword1[0]].description;
            drawWrappedText(obj, k1 + 5, l1 + 3, 120, 36, 0xffffff, k);
        }
        drawGoldBar(i1 + 53, j1 + 187, k);
        drawArrows(i, j, 0, 1, true);
    }

    /**
     * The sale price is half of menuSelected times the unit price, with integer division: 3 units
     * at price 25 give 75 / 2 = 37. When menuSelected is 0 nothing changes.
     */
    void sellItem()
    {
        int i = (menuSelected * itemTable[itemIndex2].price) / 2;
        if(menuSelected != 0)
        {
            GameData.gold += i;
            if(itemTable.equals(GameData.consumableTable))
            {
                // Consumables are removed by id and quantity.
                GameData.removeConsumable(GameData.consumables, itemIndex2, menuSelected);
                startText((new StringBuffer()).append("\u5356\u51FA#G").append(itemTable[itemIndex2].name).append("#AX").append(menuSelected).toString());
            } else
            {
                // Equipment is removed by passing the entry at listIndex. This relies on the
                // cursor not having moved since selectItemForSell.
                GameData.removeEquipment((short[])items.elementAt(listIndex));
                startText((new StringBuffer()).append("\u5356\u51FA#G").append(itemTable[itemIndex2].name).toString());
            }
            switchState((byte)57);
            // The removal shrank the list, so listIndex and scrollOffset3 are re-fitted to the new
            // size and the five-row window, and written back from the array.
            int aword[] = {
                listIndex, scrollOffset3, items.size(), 5
            };
            clampScroll(aword);
            listIndex = aword[0];
            scrollOffset3 = aword[1];
        }
    }

    /**
     * i is a price percentage: 4 units at price 30 with i = 120 cost 4 * 30 * 120 / 100 = 144. The
     * checks run in order. Too little gold calls exitIfDone. A maxQuantity of 0 shows a message. A
     * zero quantity does nothing. Otherwise gold is deducted and the item added.
     */
    void buyItem(int i)
    {
        int j = menuSelected * itemTable[itemIndex2].price * i / 100;
        if(GameData.gold < j)
            exitIfDone();
        else
        if(maxQuantity == 0)
            startText("\u8BE5\u7269\u54C1\u5DF2\u6EE1\uFF01");
        else
        if(menuSelected != 0)
        {
            GameData.gold -= j;
            if(itemTable.equals(GameData.consumableTable))
                GameData.addConsumable(GameData.consumables, GameData.consumableTable, itemIndex2, menuSelected, true);
            else
                GameData.addEquipment(itemIndex2, true);
        }
    }

    // A stack holds at most 99, so the buyable amount is what is still free
    void selectItemForBuy(int i)
    {
        // Defaults suit equipment: one unit, with a maximum of one. For consumables, owning 95
        // gives maxQuantity 4, and owning 99 gives 0, which buyItem then refuses.
        menuSelected = 1;
        ownedCount = 0;
        maxQuantity = 1;
        short aword[] = (short[])items.elementAt(i);
        itemIndex2 = aword[0];
        if(itemTable.equals(GameData.consumableTable))
        {
            ownedCount = GameData.countConsumable(GameData.consumables, GameData.consumableTable, itemIndex2);
            maxQuantity = 99 - ownedCount;
        }
    }

    /**
     * Same setup as buying, except that the cap for consumables is the amount owned, so a sale can
     * never remove more than the stack holds.
     */
    void selectItemForSell(int i)
    {
        menuSelected = 1;
        ownedCount = 1;
        maxQuantity = 1;
        short aword[] = (short[])items.elementAt(i);
        itemIndex2 = aword[0];
        if(itemTable.equals(GameData.consumableTable))
        {
            ownedCount = GameData.countConsumable(GameData.consumables, GameData.consumableTable, itemIndex2);
            maxQuantity = ownedCount;
        }
    }

    /**
     * l is the same price percentage that buyItem takes, so the unit and total prices shown match
     * what is charged. The five rows are 28 pixels apart. Drawing also applies held keys, so the
     * quantity changes by one per frame while a key is held.
     */
    public void drawQuantityDialog(int i, int j, int k, int l)
    {
        clearView();
        int i1 = i + 92;
        int j1 = j + 78;
        drawFrame((short)159, Resources.frameData, i1, j1, 176, 204, 0x373535, k);
        int k1 = i1 + 20;
        int l1 = j1 + 35;
        int i2 = 28;
        for(int j2 = 0; j2 < 5; j2++)
            Painter.drawRoundRect((byte)0, k1, l1 + i2 * j2, 136, 23, 6, 6, true, 20, 0, k);

        String s = itemTable[itemIndex2].name;
        if(itemTable.equals(GameData.consumableTable))
            s = (new StringBuffer()).append(s).append("(").append(ownedCount).append(")").toString();
        Painter.drawString((byte)4, s, (i1 + 88) - 0, ((l1 + 12) - lineHeight / 2) + (i2 * 0), 17, 0xfce4a2, k);
        Painter.drawString((byte)4, "\u5355\u4EF7:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 1, 20, 0xd7d5d4, k);
        Painter.drawString((byte)4, (new StringBuffer()).append(itemTable[itemIndex2].price * l / 100).append("").toString(), (k1 + 136) - 5 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 1, 24, 0xd7d5d4, k);
        Painter.drawString((byte)4, "\u6570\u91CF:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 2, 20, 0xd7d5d4, k);
        Painter.drawString((byte)4, (new StringBuffer()).append(menuSelected).append("/").append(maxQuantity).toString(), (k1 + 136) - 20 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 2, 24, 0xd7d5d4, k);
        // The arrow images switch to their pressed frame (source y 9) while the matching key is
        // held.
        Painter.drawRegion(0, (k1 + 136) - 18, (l1 + 1 + i2 * 2) - 0, 0, keyHeld ? 9 : 0, 13, 9, 20, (byte)0, k);
        Painter.drawRegion(0, (k1 + 136) - 18, (l1 + 13 + i2 * 2) - 0, 13, fireHeld ? 9 : 0, 13, 9, 20, (byte)0, k);
        Painter.drawString((byte)4, "\u603B\u4EF7:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 3, 20, 0xd7d5d4, k);
        Painter.drawString((byte)4, (new StringBuffer()).append(menuSelected * itemTable[itemIndex2].price * l / 100).append("").toString(), (k1 + 136) - 5 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 3, 24, 0xd7d5d4, k);
        Painter.drawString((byte)4, "\u91D1\u94B1:", (k1 + 5) - 0, ((l1 + 12) - lineHeight / 2) + i2 * 4, 20, 0xd7d5d4, k);
        Painter.drawString((byte)4, (new StringBuffer()).append(GameData.gold).append("").toString(), (k1 + 136) - 5 - 0, ((l1 + 12) - lineHeight / 2) + i2 * 4, 24, 0xd7d5d4, k);
        drawArrows(i, j, 0, 1, true);
        // The clamps keep menuSelected between 0 and maxQuantity. For example, at 4/4 a held
        // increase stays at 4.
        if(keyHeld)
            menuSelected = (byte)Math.min(maxQuantity, menuSelected + 1);
        else
        if(fireHeld)
            menuSelected = (byte)Math.max(0, menuSelected - 1);
    }

    /**
     * Lists recipe names and values from RecipeData.activeIds. Every active entry is drawn from
     * the first row down, with no window limit, and the description of the highlighted recipe goes
     * in the box below.
     */
    void drawRecipeList(int i, int j, int k)
    {
        int l = i + 92;
        int i1 = j + 78;
        drawPanel2(l, i1, k);
        int j1 = l + 12;
        int k1 = i1 + 17;
        drawFrame((short)167, Resources.frameData, j1, k1, 152, 106, 0, k);
        Painter.drawRoundRect((byte)0, j1 + 8, (k1 + 7) + 22 * (listIndex - scrollOffset3), 136, 22, 2, 2, true, 20, 0xb93929, k);
        if(RecipeData.activeIds != null)
        {
            for(int l1 = 0; l1 < RecipeData.activeIds.length; l1++)
            {
                // activeIds maps display rows to recipe ids. The names, values and descriptions
                // arrays are indexed by recipe id.
                Painter.drawString((byte)4, RecipeData.names[RecipeData.activeIds[l1]], (j1 + 9) - 0, ((k1 + 18) - lineHeight / 2) + 22 * l1, 20, l1 != listIndex ? 0xa6a6a6 : 0, k);
                Painter.drawString((byte)4, (new StringBuffer()).append(RecipeData.values[RecipeData.activeIds[l1]]).append("").toString(), (j1 + 139) - 0, ((k1 + 18) - lineHeight / 2) + 22 * l1, 24, l1 != listIndex ? 0xa6a6a6 : 0, k);
            }

        }
        j1 = l + 12;
        k1 = i1 + 125;
        drawFrame((short)168, Resources.frameData, j1, k1, 152, 62, 0x282726, k);
        if(RecipeData.activeIds != null)
            drawWrappedText(RecipeData.descriptions[RecipeData.activeIds[listIndex]], j1 + 5, k1 + 3, 120, 52, 0xffffff, k);
        drawArrows(i, j, 0, 1, true);
    }

}
