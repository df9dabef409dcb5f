/*
 * Checks the splash timing, the main menu cursor wrapping over seven items, the volume limits in
 * options and their return after leaving, help and about paging, and that level select won't start
 * a level without a best score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void splashShowsThenMainMenuAfterSixtyFrames() throws Exception {
        Phone.boot();
        assertTrue(Phone.firstScreen instanceof SplashScreen);
        // Counts frames from boot up to the menu, as the harness reads them: frameCount at handoff
        // plus the frames run after it.
        assertTrue("menu after " + Phone.splashFrames + " frames", Phone.splashFrames > 55 && Phone.splashFrames < 90);
    }

    @Test
    public void leftAndRightCycleTheSevenItemsWithWrapAround() throws Exception {
        Phone.menu();
        // Starting from item 0 makes the next LEFT test the wrap to item 6.
        while (MainMenuScreen.menuIndex > 0) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.LEFT);
        assertEquals(6, MainMenuScreen.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, MainMenuScreen.menuIndex);
        // Seven RIGHT presses go round once and end on item 0.
        for (int i = 1; i <= 7; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals(i % 7, MainMenuScreen.menuIndex);
        }
    }

    @Test
    public void optionsSetBothVolumesWithinZeroToHundredAndKeepThemAfterRestart() throws Exception {
        Phone.menu();
        Phone.select(3);
        Phone.until(MainMenuScreen.class);
        assertEquals(2, MainMenuScreen.state);
        Phone.hold(Phone.RIGHT, 10);
        // Ten held frames raise music volume into 51 to 61; sixty more clamp it at 100.
        assertTrue(MainMenuScreen.musicVolume > 50 && MainMenuScreen.musicVolume < 62);
        Phone.hold(Phone.RIGHT, 60);
        assertEquals(100, MainMenuScreen.musicVolume);
        // DOWN moves to the effects volume, which LEFT clamps at 0 without touching music.
        Phone.press(Phone.DOWN);
        Phone.hold(Phone.LEFT, 60);
        assertEquals(0, MainMenuScreen.sfxVolume);
        assertEquals(100, MainMenuScreen.musicVolume);
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(MainMenuScreen.class);
        assertEquals(0, MainMenuScreen.state);

        // Overwriting the statics and reopening the menu shows both volumes restored as set before
        // leaving options.
        MainMenuScreen.musicVolume = 50;
        MainMenuScreen.sfxVolume = 50;
        Phone.menu();
        assertEquals(100, MainMenuScreen.musicVolume);
        assertEquals(0, MainMenuScreen.sfxVolume);
    }

    @Test
    public void helpAndAboutPageWithTheLeftSoftKeyAndGoBackWithTheRight() throws Exception {
        for (int item = 4; item <= 5; item++) {
            Phone.menu();
            Phone.select(item);
            Phone.until(MainMenuScreen.class);
            MainMenuScreen pages = (MainMenuScreen) Phone.screen();
            // Items 4 and 5 open states 3 and 4; the left soft key then steps the page from 0 to 1
            // and back to 0.
            assertEquals(item - 1, MainMenuScreen.state);
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(1, item == 4 ? pages.helpPage : pages.aboutPage);
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(0, item == 4 ? pages.helpPage : pages.aboutPage);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.until(MainMenuScreen.class);
            assertEquals(0, MainMenuScreen.state);
        }
    }

    @Test
    public void aLevelWithoutABestScoreDoesNotStart() throws Exception {
        MainMenuScreen.bestScores[0] = 0;
        Phone.menu();
        Phone.select(2);
        Phone.until(MainMenuScreen.class);
        Scene levels = Phone.screen();
        assertEquals(1, MainMenuScreen.state);
        Phone.press(Phone.SELECT);
        // Twenty frames after SELECT, level select is still shown and running.
        Phone.frames(20);
        assertSame(levels, Phone.screen());
        assertTrue(GameCanvas.running);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(MainMenuScreen.class);
        assertEquals(0, MainMenuScreen.state);
    }
}
