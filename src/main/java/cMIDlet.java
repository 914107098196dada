/*
 * Builds the single GameCanvas when constructed and forwards start and pause to it; destroy only
 * signals that the MIDlet has ended.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	public static cMIDlet instance;
	public static GameCanvas engine;

	public static long magic = 305419896L;

	public cMIDlet() {
		instance = this;
		engine = new GameCanvas();
	}

	public void startApp() {
		engine.resume();
	}

	public void pauseApp() {
		engine.pause();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
