/*
 * Drives BubbleShooter through the Phone harness: tests start a new game or a replay, often
 * rebuild the queue with chain or runOff, fire a chosen type with the five key and step frames,
 * then check queue order, positions, scores, state and the saved record. Score, level and best
 * scores are static and the emulator boots once, so tests share them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {

    /**
     * Expected screen colour of each ball type, indexed by type.
     */
    static final int[] BALL_COLORS = {0x0000FF, 0x00FF00, 0xFF00FF, 0xFF0000, 0xFFFFFF};

    BubbleShooter game;

    BubbleShooter newGame() throws Exception {
        Phone.menu();
        Phone.select(0);
        Phone.until(BubbleShooter.class);
        return game = (BubbleShooter) Phone.screen();
    }

    /**
     * In queues built by chain and runOff, index 0 is the marker.
     */
    Block block(int index) {
        return (Block) game.queue.elementAt(index);
    }

    /** Path cell of level 1's bottom row at that x. */
    int bottomRow(int x) {
        for (int i = 0; i < game.mapLength; i++) {
            if (game.posX[i] == x && game.posY[i] == 179) {
                return i;
            }
        }
        throw new AssertionError("no cell at " + x);
    }

    /**
     * A wave as resetBlocks lays it, marker and 79 touching balls, whose ball at queue index
     * struck lies at x 88 of the bottom row; the first balls have the given colours, the rest
     * alternate 3 and 2.
     */
    void chain(int struck, int... types) {
        // Index k sits at front - 16(k-1), so index struck lands on the bottom-row cell: with
        // struck 4 the front is 48 cells ahead of it. A step of 16 cells is one touching ball;
        // rear balls get negative cells.
        int front = bottomRow(88) + 16 * (struck - 1);
        game.queue.removeAllElements();
        game.queue.addElement(new Block(front + 16, -1));
        for (int i = 0; i < 79; i++) {
            game.queue.addElement(new Block(front - 16 * i, i < types.length ? types[i] : 3 - i % 2));
        }
        game.speed = 1;
    }

    /** The chain stands still, as the pause item holds it. */
    void holdChain() {
        game.actionType = 101;
        game.frame = -10000;
    }

    /** Fires type dx pixels beside the ball at queue index at, and waits until the shot settles. */
    void fire(int type, int at, int dx) {
        // dx 0 joins behind the struck ball and dx 3 in front of it, as the type checks show.
        game.launcherX = game.posX[block(at).position] + dx;
        game.currentType = game.nextType = type;
        Phone.press(Phone.FIVE);
        // Phase stays 1 while a shot flies; 300 frames bound the wait.
        for (int i = 0; i < 300 && game.phase != 0; i++) {
            Phone.frames(1);
        }
        assertEquals(0, game.phase);
    }

    String types() {
        StringBuffer s = new StringBuffer();
        for (int i = 1; i < 9 && i < game.queue.size(); i++) {
            s.append(block(i).type);
        }
        return s.toString();
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; masking off alpha lets it equal the 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void newGameLoadsLevelOneFromScoreZeroAndEightyBallsRollInFastThenSlowly() throws Exception {
        BubbleShooter.score = 40;
        newGame();
        assertEquals(0, BubbleShooter.level);
        assertEquals(0, BubbleShooter.score);
        assertEquals(80, game.queue.size());
        int before = block(0).position;
        Phone.frames(1);
        // The first frame rolls the front over more than 10 cells; after 100 frames it steps one
        // cell a frame.
        assertTrue(block(0).position - before > 10);
        Phone.frames(100);
        before = block(0).position;
        Phone.frames(1);
        assertEquals(1, block(0).position - before);
        assertTrue(block(20).position > 0 && block(79).position < 0);

        Image screen = Image.createImage(176, 220);
        // Rendering into an off-screen 176 by 220 image lets pixels be read back.
        GameCanvas.graphics = screen.getGraphics();
        game.render(GameCanvas.graphics);
        assertEquals(0x283048, pixel(screen, 150, 200));
        assertEquals(BALL_COLORS[game.currentType], pixel(screen, game.launcherX, game.launcherY - 4));
        assertEquals(0x806040, pixel(screen, game.launcherX, game.launcherY + 4));
        Block ball = block(20);
        assertEquals(BALL_COLORS[ball.type], pixel(screen, game.posX[ball.position], game.posY[ball.position]));

        int x = game.launcherX;
        Phone.hold(Phone.LEFT, 5);
        // Five held frames move it 20 pixels; sixty to the right stop at the screen width.
        assertEquals(x - 20, game.launcherX);
        Phone.hold(Phone.RIGHT, 60);
        assertEquals(GameCanvas.screenWidth, game.launcherX);
    }

    @Test
    public void aShotJoinsBehindOrInFrontOfTheStruckBallAndOnlyThreeOrMorePop() throws Exception {
        newGame();
        holdChain();
        // Types from index 1: 3,2,1,0,3,2,3,2; a 0 behind the struck 0 makes only a pair, so
        // nothing pops.
        chain(4, 3, 2, 1, 0, 3);
        Block struck = block(4);
        fire(0, 4, 0);
        assertEquals("32100323", types());
        assertEquals(81, game.queue.size());
        assertSame(struck, block(4));
        assertEquals(16, block(4).position - block(5).position);

        fire(0, 4, 3);
        // A 0 in front makes 0,0,0 at indices 4 to 6, which pop: 81 + 1 - 3 = 79.
        assertEquals("32132323", types());
        assertEquals(79, game.queue.size());
        Phone.frames(10);
        assertEquals(24, game.levelScore);
        assertEquals(24, BubbleShooter.score);
        assertEquals(24, BubbleShooter.bestScore);

        // In front of the struck ball, across the gap the pop left.
        struck = block(4);
        fire(3, 4, 3);
        // A 3 in front of the struck 3 makes only a pair: 3,2,1,3,3,2,3,2.
        assertEquals("32133232", types());
        assertSame(struck, block(5));
        assertEquals(16, block(4).position - block(5).position);
        // The gap the pop left stays ahead of the new ball.
        assertTrue(block(3).position - block(4).position > 16);

        // A pop that leaves only the marker; a shot fired while the pop still shows flies on.
        chain(1, 0, 0);
        // Marker and two 0s remain, so one more 0 clears every ball.
        game.queue.setSize(3);
        fire(0, 1, 0);
        assertEquals(1, game.queue.size());
        int drawn = GameCanvas.frameCount;
        game.nextType = 0;
        Phone.press(Phone.FIVE);
        // press runs two frames, held then released; both are drawn and the new shot is still
        // flying.
        assertEquals(drawn + 2, GameCanvas.frameCount);
        assertEquals(1, game.phase);

        // A shot meeting the rear ball on the path's first cells lands behind it, every frame drawn.
        game.queue.removeAllElements();
        game.queue.addElement(new Block(20, -1));
        game.queue.addElement(new Block(4, 1));
        game.phase = 1;
        game.velY = -2048;
        // Aim coordinates carry 8 fraction bits: the shot starts 8 pixels below path cell 0,
        // heading up.
        game.aimX = game.posX[0] << 8;
        game.aimY = (game.posY[0] + 8) << 8;
        drawn = GameCanvas.frameCount;
        int n = 0;
        for (; n < 30 && game.phase != 0; n++) {
            Phone.frames(1);
        }
        // One drawn frame per stepped frame: none is skipped.
        assertEquals(drawn + n, GameCanvas.frameCount);
        assertEquals(3, game.queue.size());
        assertEquals(4, block(2).position);
    }

    @Test
    public void aMatchingPairAcrossAGapPullsTheFrontBackPopsAgainAndRecoils() throws Exception {
        newGame();
        holdChain();
        // Types from index 1: 3,2,1,0,0,1,1,3,2,2,3; the shot pops 0,0,0, leaving a 1 ahead of the
        // gap and 1,1 behind it.
        chain(4, 3, 2, 1, 0, 0, 1, 1, 3, 2);
        int front = block(1).position;
        fire(0, 4, 0);
        // The front is pulled back and the three 1s pop too: 80 + 1 - 6 = 75.
        assertEquals("32322323", types());
        assertEquals(75, game.queue.size());
        assertEquals(6, game.popValue);
        assertEquals(0, game.combo);
        assertTrue(block(1).position < front);
        // Then it recoils, leaving a gap over four balls wide.
        assertTrue(block(2).position - block(3).position > 64);
    }

    @Test
    public void theItemsPauseBombTenBallsAndLight() throws Exception {
        newGame();
        chain(4);
        fire(101, 4, 0);
        int front = block(0).position;
        Phone.frames(30);
        // Type 101 holds the front for 30 frames; it moves again within 15 more.
        assertEquals(front, block(0).position);
        Phone.frames(15);
        assertTrue(block(0).position > front);

        holdChain();
        chain(4, 1, 0, 2, 1, 3, 0, 1);
        fire(100, 4, 0);
        // Type 100 on the struck 1 removes the three 1s at indices 1, 4 and 7.
        assertEquals("02302323", types());
        assertEquals(77, game.queue.size());

        holdChain();
        chain(8);
        Object third = block(3), fourteenth = block(14);
        fire(102, 8, 0);
        // Type 102 at index 8 removes indices 4 to 13, ten balls.
        assertEquals(70, game.queue.size());
        assertSame(third, block(3));
        assertSame(fourteenth, block(4));

        holdChain();
        chain(8);
        game.launcherX = 88;
        int inColumn = 0;
        for (int i = 1; i < 80; i++) {
            if (block(i).position > 0 && Math.abs(game.posX[block(i).position] - 88) < 16) {
                inColumn++;
            }
        }
        assertTrue(inColumn > 3);
        game.currentType = game.nextType = 103;
        Phone.press(Phone.FIVE);
        // Type 103 removes just the counted column balls, within the press.
        assertEquals(80 - inColumn, game.queue.size());
        for (int i = 1; i < game.queue.size(); i++) {
            assertTrue(Math.abs(game.posX[block(i).position] - 88) >= 16 || block(i).position <= 0);
        }
    }

    @Test
    public void clearedWavesWinTheLevelAndAKeyLoadsTheNextWhichContinueResumes() throws Exception {
        newGame();
        holdChain();
        chain(4, 3, 2, 1, 0, 0, 2);
        fire(0, 4, 0);
        Phone.frames(10);
        int levelScore = game.levelScore;
        assertTrue(levelScore > 0);

        // Leaving only the marker clears a wave: the first clear brings 80 new balls, the second
        // wins with state 1.
        game.queue.setSize(1);
        Phone.frames(1);
        assertEquals(80, game.queue.size());
        assertEquals(0, game.gameState);
        game.queue.setSize(1);
        Phone.frames(1);
        assertEquals(1, game.gameState);

        Phone.press(Phone.SELECT);
        Phone.until(BubbleShooter.class);
        assertEquals(1, BubbleShooter.level);
        assertEquals(levelScore, MainMenuScreen.bestScores[0]);
        byte[] saved = Log.loadRecord();
        // The record keeps the level at byte 11 and level 1's best as a short at offset 20.
        assertEquals(1, saved[11]);
        assertEquals(levelScore, Log.readShort(saved, 20));

        // A restart reads the record again; "Продолжить игру" is then the first item shown.
        MainMenuScreen.savedLevel = 0;
        BubbleShooter.level = 0;
        Phone.menu();
        assertEquals(1, MainMenuScreen.menuIndex);
        Phone.press(Phone.SELECT);
        Phone.until(BubbleShooter.class);
        assertEquals(1, BubbleShooter.level);
    }

    /** The front at the path's end: the chain runs off. */
    void runOff() {
        game.queue.removeAllElements();
        for (int i = 0; i < 80; i++) {
            // Marker 8 cells before the path's end; frames step until the state leaves 0, at most
            // 200.
            game.queue.addElement(new Block(game.mapLength - 8 - 16 * i, i == 0 ? -1 : 3 - i % 2));
        }
        game.speed = 1;
        for (int i = 0; i < 200 && game.gameState == 0; i++) {
            Phone.frames(1);
        }
    }

    @Test
    public void theChainReachingThePathEndFailsAndAKeyLoadsTheLevelAgain() throws Exception {
        newGame();
        runOff();
        assertEquals(2, game.gameState);
        // State 2 is the failed level with its queue emptied; SELECT builds a new screen at the
        // same level.
        assertEquals(0, game.queue.size());
        Phone.press(Phone.SELECT);
        Phone.until(BubbleShooter.class);
        assertNotSame(game, Phone.screen());
        assertEquals(0, BubbleShooter.level);
    }

    @Test
    public void anOpenedLevelPlaysFromLevelSelectUntilTheChainEndsThenTheMenu() throws Exception {
        replay();
        assertEquals(1, BubbleShooter.level);
        assertTrue(BubbleShooter.replaying);
        // Each cleared replay wave brings 80 more balls.
        for (int wave = 0; wave < 5; wave++) {
            game.queue.setSize(1);
            Phone.frames(1);
            assertEquals(80, game.queue.size());
        }
        runOff();
        Phone.until(MainMenuScreen.class);
        assertFalse(BubbleShooter.replaying);
        // Running off returns to the menu; level 2's best of 5 stays.
        assertEquals(5, MainMenuScreen.bestScores[1]);
    }

    /** Level 2 from "Выбор уровня", once it has a best score. */
    void replay() throws Exception {
        Phone.menu();
        // Level select starts only a level with a best score, so level 2 gets one, saved before
        // entering.
        MainMenuScreen.bestScores[1] = 5;
        MainMenuScreen.writeSave();
        Phone.select(2);
        Phone.until(MainMenuScreen.class);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.until(BubbleShooter.class);
        game = (BubbleShooter) Phone.screen();
    }

    @Test
    public void eitherSoftKeyPausesTheLeftResumesTheRightSavesAndLeaves() throws Exception {
        replay();
        // The right soft key also pauses; the left one resumes.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.paused);
        int front = block(0).position;
        Phone.frames(10);
        assertEquals(front, block(0).position);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameCanvas.paused);
        assertTrue(block(0).position > front);

        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameCanvas.paused);
        BubbleShooter.score = 123;
        // While paused the right soft key leaves and saves the score, read back as a short at
        // offset 14.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(MainMenuScreen.class);
        assertFalse(GameCanvas.paused);
        assertEquals(123, Log.readShort(Log.loadRecord(), 14));
        // A game started after leaving a replayed level counts its waves again.
        assertFalse(BubbleShooter.replaying);
    }
}
