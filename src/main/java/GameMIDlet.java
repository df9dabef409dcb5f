import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows the GameCanvas and refreshes it once a frame, sleeping
 * frameDelay milliseconds in between, until a screen sets exitRequested.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    public static int frameDelay = 40;

    public static boolean exitRequested = false;

    private GameCanvas canvas;

    protected final void startApp() {
	if (canvas != null) {
	    return;
	}
	canvas = new GameCanvas();
	Display.getDisplay(this).setCurrent(canvas);
	new Thread(this).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void run() {
	while (!exitRequested) {
	    canvas.refresh();
	    try {
		Thread.sleep(frameDelay);
	    } catch (InterruptedException e) {
	    }
	}
	notifyDestroyed();
    }
}
