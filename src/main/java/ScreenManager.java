/*
 * The mall: purchase screen (canvas state 99) and the purchase flags.
 *
 * STAND-IN: the payment step, an SMS purchase, is a billing service. pay() stands in for it and
 * always answers unpaid, so no purchase is ever granted. Every purchase check stays in force:
 * there is no key, code or bypass that sets a flag without a payment.
 *
 * smsBuffer holds one byte per mall item (0 = not bought, 1 = bought); the canvas keeps it in RMS
 * record 3 (initRecords, readSmsRecord, writeSmsRecord). Items: 0 money (offered when money runs
 * short), 1 full version (loadFlags: level code), 2 feature, 3 bonus (loadFlags: featureLocked,
 * bonusLocked), 4 and 5 further mall goods, 6 level cap; 2, 3, 4 and 6 are on the mall menu
 * (state 46).
 *
 * open(item) shows the purchase screen for an item not bought yet and returns true; for a bought
 * item it shows nothing and returns false. The screen goes back to the state it was opened from.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenManager
{
	public static byte[] smsBuffer = new byte[7];

	public static String[] labels = { "购买金钱", "正版激活", "开启功能", "开启奖励", "商城特权", "商城道具", "提升等级上限" };

	/** Item shown on the purchase screen. */
	int item;
	/** 0 = asking, 1 = payment refused, 2 = bought. */
	int step;

	/** True when the item has been bought. */
	public static boolean hasFlag(int i)
	{
		return smsBuffer[i] != 0;
	}

	/** True while the item can still be bought (false: "(已开通)", already activated). */
	public static boolean isUnlocked(int i)
	{
		return !hasFlag(i);
	}

	public static boolean open(int i)
	{
		if (hasFlag(i)) {
			return false;
		}
		if (GameCanvas.menuHandler == null) {
			GameCanvas.menuHandler = new ScreenManager();
		}
		GameCanvas.menuHandler.item = i;
		GameCanvas.menuHandler.step = 0;
		GameCanvas.switchState((byte) 99);
		return true;
	}

	/** Billing stand-in: the SMS payment is never made, so the answer is always unpaid. */
	static boolean pay(int i)
	{
		return false;
	}

	public void draw(Graphics g, int x, int y)
	{
		int layer = 9000;
		Painter.draw((byte) 1, x, y, 360, 360, true, 20, 0x000000, layer);
		Painter.draw((byte) 1, x + 40, y + 100, 280, 160, true, 20, 0x302820, layer);
		Painter.draw((byte) 1, x + 40, y + 100, 279, 159, false, 20, 0xFFF8A9, layer);
		Painter.draw((byte) 4, labels[item], x + 180, y + 110, 17, 0xFFF8A9, layer);
		String text;
		if (step == 0) {
			text = "是否发送短信购买？";
		} else if (step == 1) {
			text = "购买失败";
		} else {
			text = "购买成功";
		}
		Painter.draw((byte) 4, text, x + 180, y + 170, 17, 0xFFFFFF, layer);
		if (step == 0) {
			Painter.draw((byte) 4, "确定", x + 2, y + 360 - 2, 36, 0xFFF8A9, layer);
		}
		Painter.draw((byte) 4, "返回", x + 360 - 2, y + 360 - 2, 40, 0xFFF8A9, layer);
	}

	public void keyPressed(int key)
	{
		switch (key) {
		case -6:
		case -5:
		case 53:
			if (step != 0) {
				close();
			} else if (pay(item)) {
				smsBuffer[item] = 1;
				GameCanvas.writeSmsRecord();
				GameCanvas.loadFlags();
				step = 2;
			} else {
				step = 1;
			}
			break;
		case -7:
			close();
			break;
		default:
			break;
		}
	}

	/** Back to the state the screen was opened from. */
	void close()
	{
		GameCanvas.switchState(GameCanvas.previousState);
	}
}
