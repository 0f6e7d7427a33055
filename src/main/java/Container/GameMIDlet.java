/*
 * Starts the game once: startApp builds the GameScreen, links it back to this MIDlet, shows it and
 * starts its loop, and destroyApp stops that loop.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet the phone starts: it builds the game canvas once, shows it and runs its loop.
 */
public class GameMIDlet extends MIDlet {
	public GameScreen screen = null;

	protected void startApp() {
		// The platform calls startApp again after every resume, so this check keeps a single
		// screen and a single loop.
		if (this.screen == null) {
			this.screen = new GameScreen();
			this.screen.midlet = this;
			Display.getDisplay(this).setCurrent(this.screen);
			this.screen.startLoop();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (this.screen != null) {
			this.screen.stopLoop();
		}
	}
}
