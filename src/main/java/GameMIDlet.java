/*
 * Sets up and drives the game's main loop. The constructor records the single static instance,
 * creates the GameCanvas and starts a thread that, until destroyApp, increments frameCount,
 * sleeps frameDelayMs and then asks the canvas to repaint. startApp shows that canvas. quitGame
 * shuts down through the static instance, so it needs the constructor to have run first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	GameCanvas canvas;
	static int frameCount;
	Thread thread;
	static GameMIDlet instance;
	static short frameDelayMs = 40;

	public GameMIDlet() {
		instance = this;
		canvas = new GameCanvas();// 构造窗口
		thread = new Thread(this);// 启动线程
		thread.start();
	}

	
	public void openChannelUrl(){
		try{
			platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=" +
			"http://gamepie.i139.cn/wap/s.do?j=3channel");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void openPromoUrl(int index) {// 启动相应的对外活动界面
		try {
			// The property key is built from index+1, so index 0 reads "Tj1Url". Any failure,
			// including a missing property, is printed and swallowed.
			this.platformRequest(getAppProperty("Tj"+(index+1)+"Url"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startApp() {// 显示游戏画布
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
		thread = null;
	}
	public void run() {
	// With the default 40 ms delay this gives at most about 25 ticks per second, because repaint
	// time adds to each tick. Exceptions are ignored so the loop keeps going until destroyApp.
	while(thread != null){
			      try{
	        	  		frameCount++;        
							thread.sleep(frameDelayMs);
							canvas.repaint();
	        		        	              
	         }catch (Exception e){ }
	 	 
	       }
	 	}  

	public static void quitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
