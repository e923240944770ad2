/*
 * Builds the game screen when constructed, shows it on start, and offers a static quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TheMIDlet extends MIDlet {
	public static TheMIDlet instance;
	public static Display display;
	public GameScreen gameScreen;

	public TheMIDlet() {
		instance=this;
		
		gameScreen=new GameScreen();
		display=Display.getDisplay(this);
	}

	public void startApp() {
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Clears the running flag before destroying, then drops the instance, so a second quit call
	 * fails.
	 */
	public static void quit() {
		GameScreen.running=false;		
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance=null;
	}
}
