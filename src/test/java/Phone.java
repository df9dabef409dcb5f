import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in the headless emulator, then holds its frame loop asleep so that a test
 * runs the frames itself through the same GameCanvas.refresh, one at a time.
 */
final class Phone {

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

    static GameCanvas canvas;
    static Scene firstScreen;
    static int splashFrames;

    static void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (screen() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        firstScreen = screen();
        // The loop's next sleep takes this delay: from then on only the test calls refresh.
        for (int seen = -1; seen != GameCanvas.frameCount;) {
            seen = GameCanvas.frameCount;
            GameMIDlet.frameDelay = Integer.MAX_VALUE;
            Thread.sleep(300);
        }
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        splashFrames = GameCanvas.frameCount + until(MainMenuScreen.class);
    }

    static Scene screen() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return (Scene) f.get(null);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.refresh();
        }
    }

    /** Runs frames until the screen is of that class and reads keys; returns the frames taken. */
    static int until(Class type) throws Exception {
        for (int n = 0; n < 200; n++) {
            if (type.isInstance(screen()) && GameCanvas.running) {
                return n;
            }
            canvas.refresh();
        }
        throw new AssertionError("no " + type.getName() + " after 200 frames");
    }

    static void press(int key) {
        hold(key, 1);
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Hands the frames back to the MIDlet's own loop. */
    static void release() {
        GameMIDlet.frameDelay = 33;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameMIDlet")) {
                    t.interrupt();
                }
            }
        }
    }

    /** Moves the menu's cursor to the item with the arrows and selects it. */
    static void select(int item) throws Exception {
        while (MainMenuScreen.menuIndex != item) {
            press(RIGHT);
        }
        press(SELECT);
    }

    /** The main menu, as a menu item's back key leaves it. */
    static MainMenuScreen menu() throws Exception {
        boot();
        MainMenuScreen.state = 0;
        GameCanvas.switchTo(2);
        until(MainMenuScreen.class);
        return (MainMenuScreen) screen();
    }
}
