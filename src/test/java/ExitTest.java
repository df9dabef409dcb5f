/*
 * Selects menu item 6, expects the exit flag set, then hands the frames back to the MIDlet's loop
 * and waits for it to end.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.menu();
        Phone.select(6);
        assertTrue(GameMIDlet.exitRequested);
        Phone.release();
        // Up to 200 polls, 10 ms apart.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; i++) {
            Thread.sleep(10);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
