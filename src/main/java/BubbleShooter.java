/*
 * Runs one level of a path-following ball game: a Vector of Block records moves along a
 * precomputed path of cells, the player fires balls or items straight up from a launcher, and runs
 * of three or more matching blocks are removed. process drives the outer game state, update steps
 * a phase machine that moves index ranges of the queue, and render draws map, blocks, launcher,
 * pop effect and HUD in that order. A block's position is a path cell index that falls as the
 * queue index rises; touching blocks sit exactly 16 cells apart, and any wider spacing splits the
 * queue into segments. The find methods store segment bounds in fields that the shift methods then
 * move, so every step that changes the queue recomputes those bounds before the next shift.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Scene through process and render; all level state is kept in public fields so that
 * one phase can hand index ranges to the next across frames.
 */
public final class BubbleShooter implements Scene {

    /**
     * Launcher x used by the constructor in place of the value read from the map file;
     * GameCanvas.centerX is read when the scene is constructed.
     */
    public final int startX = GameCanvas.centerX;

    public static boolean debugDraw = false;
    /**
     * Static, so the level, the running score and the best score carry over between scene
     * instances; the constructor reads level to choose timings, sprite counts and data files.
     */
    public static int level, score, bestScore;
    public static boolean replaying;
    /**
     * 0 plays, 1 shows the win text and moves on after a key, 2 shows the fail text; process
     * switches on this value and render draws the matching message.
     */
    public int gameState;   
    public int offsetX = 0;
    public int offsetY = 0;
    public int areaWidth = GameCanvas.contentWidth;
    public int areaHeight = GameCanvas.contentHeight;
    /**
     * Item whose effect is showing (100 to 103), or -1; update clears it once frame reaches 9.
     */
    public int actionType = -1;
    /**
     * Counts up to 9 after an item hit; starting at 110 keeps actionType cleared from the first
     * tick, and the pause item sets it to -30, so actionType 101 holds for 39 ticks.
     */
    public int frame = 110;
    public int effectX, effectY;
    public Sprite itemSprites;
    /**
     * Waves left before the level is won; loaded from levelTimes and decremented each time the
     * queue is cleared.
     */
    public int countdown;
    public int spriteCount;
    /**
     * Score earned in this level only, compared with MainMenuScreen.bestScores when the level
     * ends.
     */
    public int levelScore = 0;
    /**
     * Points added per effect frame for the latest pop: popped count times combo.
     */
    public int popValue = 0;
    /**
     * Number of pops in the current chain; set back to 0 when a shot settles with no matching
     * segments about to meet.
     */
    public int combo = 0;
    public Image mapImage, hudImage;
    public Graphics hudGraphics;
    public Sprite[] balls;
    /**
     * Number of path cells; a block is drawn or hit only while 0 <= position < mapLength.
     */
    public int mapLength;
    /**
     * Screen x of each path cell, indexed by a block's position; posY holds the matching y.
     */
    public short posX[];
    public short posY[];
    /**
     * Per-cell index selecting one of the 16 ball sprite sequences, so each cell can show the ball
     * in its own orientation.
     */
    public byte[] types;
    /**
     * Blocks ordered front to back; element 0 is a marker of type -1 that is never drawn or
     * popped, and its position shows when the queue has reached the end of the path.
     */
    public Vector queue;
    /**
     * Cells per tick that the rear segment advances; set to 16 for each new wave and decayed to 1.
     */
    public int speed;
    /**
     * Rear segment (after the last gap) moved by shiftForward, and front segment (up to the first
     * gap).
     */
    public int forwardHead, forwardTail;
    public int backwardHead, backwardTail;
    /**
     * Pull distance for the current tick of phase 3, growing by one each tick.
     */
    public int stepIndex;
    /**
     * Segment that ends at a gap whose two neighbouring blocks share a type; both equal
     * queue.size() when there is none.
     */
    public int ugHead, ugTail;
    /**
     * Number of ticks the last pull took; phase 5 counts it down to size the recoil.
     */
    public int shiftSteps;
    /**
     * Segment moved in phase 5, starting at a given index and ending at the next gap.
     */
    public int ugBackHead, ugBackTail;
    /**
     * Segment pushed forward to open room for a landing ball; it always ends at the index passed
     * to findInsertGap.
     */
    public int insertHead, insertTail;
    /**
     * 0 places the new ball 16 cells behind hitIndex, 1 places it 16 cells in front of hitIndex +
     * 1, across a gap.
     */
    public int touchSide;
    /**
     * Same-type run around a given index; three or more blocks give destroyTail - destroyHead > 1.
     */
    public int destroyHead, destroyTail;
    public Sprite explosionSprites;
    /**
     * Frame of the pop effect; MAX_VALUE keeps drawPopEffect idle until a pop sets it to 0, and
     * update treats 7 or more as done.
     */
    public int effectIndex = Integer.MAX_VALUE;
    public int poppedCount = 0;
    /**
     * Screen x and y of every block removed by the last pop, sized for the 80 entries resetBlocks
     * creates.
     */
    public int[][] poppedPositions;
    public Image boardImage;
    /**
     * Step of the shot cycle run by update: 0 aiming, 1 flight, 2 insertion, 3 pull of a matching
     * segment, 4 pop after the pull, 5 recoil, 6 final run to the path end.
     */
    public int phase = 0;
    /**
     * Counts down by 2 from 16 during phase 2, which gives eight ticks of 2-cell pushes.
     */
    public int attackTimer = 0;
    /**
     * Type shown at the launcher: 0 to balls.length - 1 for balls, 100 to 103 for items.
     */
    public int nextType;
    public int launcherX, launcherY;
    /**
     * Type being fired; it equals nextType while aiming, because every reload copies nextType into
     * it.
     */
    public int currentType;
    /**
     * Ball centre in 8.8 fixed point; divide by 256 for pixels.
     */
    public int aimX, aimY;
    /**
     * Per-tick change of aimX and aimY in the same fixed point.
     */
    public int velX, velY;
    /**
     * Queue index returned by findTouchNeighbor for the current shot.
     */
    public int hitIndex;
    public int tick = 0;
    /**
     * Waves per level, indexed by level.
     */
    public final int[] levelTimes = {2, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8};
    /**
     * Ball colours per level; it sizes balls, which also bounds the random types.
     */
    public final int[] spriteCounts = {4, 5, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5};
    public Random random;

    /**
     * Refills the queue with a single touching wave: the marker at 0, then 79 random colours at
     * -16, -32 and so on, all off the path until they advance. With no gaps both finders return
     * the whole queue, so shiftForward first moves everything at speed 16.
     */
    private void resetBlocks() {
        queue.removeAllElements();
        for (int i = 0; i < 80; i++) {
            if (i == 0) {
                queue.addElement(new Block(0 - i * 16, -1));
            } else {
                // The absolute value of a remainder by balls.length always lies in 0 to
                // balls.length - 1.
                Block block = new Block(0 - i * 16, Math.abs(random.nextInt() % balls.length));
                queue.addElement(block);
            }
        }
        findForwardGap();
        findBackwardGap();
        speed = 16;
    }

    /**
     * Scans from the back for the last spacing over 16 and takes everything after it as the rear
     * segment. Positions 50, 34, 10, -6 give a gap between indices 1 and 2, so the segment is 2 to
     * 3; with no gap it is the whole queue, marker included.
     */
    private void findForwardGap() {
        for (int i = queue.size() - 1; i >= 1; i--) {
            if (((Block)queue.elementAt(i-1)).position - ((Block)queue.elementAt(i)).position > 16) {
                forwardHead = i;
                forwardTail = queue.size()-1;
                Log.print("forward head = " + forwardHead);
                Log.print("forward tail = " + forwardTail);
                return;
            }
        }
        forwardHead = 0;
        forwardTail = queue.size() - 1;
        Log.print("forward head = " + forwardHead);
        Log.print("forward tail = " + forwardTail);
    }

    /**
     * Mirror of findForwardGap: the front segment runs from the marker to the block before the
     * first gap, so positions 50, 34, 10, -6 give 0 to 1.
     */
    private void findBackwardGap() {
        for (int i = 1; i < queue.size(); i++) {
            if (((Block)queue.elementAt(i-1)).position - ((Block)queue.elementAt(i)).position > 16) {
                backwardHead = 0;
                backwardTail = i - 1;
                Log.print("Backward head = " + backwardHead);
                Log.print("Backward tail = " + backwardTail);
                return;
            }
        }
        backwardHead = 0;
        backwardTail = queue.size() - 1;
        Log.print("Backward head = " + backwardHead);
        Log.print("Backward tail = " + backwardTail);
    }

    /**
     * Walks the gaps from front to back and reports the first segment whose last block has the
     * same type as the first block after the gap, since those two pop or join once the segment is
     * pulled back. start moves to each gap so that ugHead is the segment's first index; on failure
     * head and tail are set to size, outside the queue.
     */
    private boolean findUniformGroup() {
        int start = 0;
        for (int i = 1; i < queue.size(); i++) {
            if (((Block)queue.elementAt(i-1)).position - ((Block)queue.elementAt(i)).position > 16) {
                if (((Block)queue.elementAt(i-1)).type == ((Block)queue.elementAt(i)).type) {
                    ugHead = start;
                    ugTail = i - 1;
                    Log.print("UG head = " + ugHead);
                    Log.print("UG tail = " + ugTail);
                    return true;
                }
                start = i;
            }
        }
        ugHead = queue.size();
        ugTail = queue.size();
        Log.print("UG head = " + ugHead);
        Log.print("UG tail = " + ugTail);
        return false;
    }

    /**
     * Segment that starts at from and runs to the block before the next gap, or to the end of the
     * queue.
     */
    private void findBackGroup(int from) {
        for (int i = from; i < queue.size() - 1; i++) {
            if (((Block)queue.elementAt(i)).position - ((Block)queue.elementAt(i + 1)).position > 16) {
                ugBackHead = from;
                ugBackTail = i;
                Log.print("UGB head = " + ugBackHead);
                Log.print("UGB tail = " + ugBackTail);
                return;
            }
        }
        ugBackHead = from;
        ugBackTail = queue.size() - 1;
        Log.print("UGB head = " + ugBackHead);
        Log.print("UGB tail = " + ugBackTail);
    }

    /**
     * Segment containing at, from the block after the nearest gap in front of it down to at
     * itself; blocks behind at are left out, so only the part ahead of the landing spot is pushed.
     */
    private void findInsertGap(int at) {
        for (int i = at; i >= 1; i--) {
            if (((Block)queue.elementAt(i-1)).position - ((Block)queue.elementAt(i)).position > 16) {
                insertHead = i;
                insertTail = at;
                Log.print("insert head = " + insertHead);
                Log.print("insert tail = " + insertTail);
                return;
            }
        }
        insertHead = 0;
        insertTail = at;
        Log.print("insert head = " + insertHead);
        Log.print("insert tail = " + insertTail);
    }

    /**
     * Widens from at in both directions while the type matches; for types 2, 1, 1, 1, 3 and at = 2
     * the loops stop at indices 0 and 4, giving head 1 and tail 3, three blocks. The marker's type
     * -1 matches no ball type, so the left scan stops at index 0.
     */
    private void findDestroyRange(int at) {
        byte group = ((Block)queue.elementAt(at)).type;
        int end = at + 1;
        int start = at - 1;
        for (; start >= 0 && group == ((Block)queue.elementAt(start)).type; start--) {
        }
        for (; end <= queue.size() - 1 && group == ((Block)queue.elementAt(end)).type; end++) {
        }
        destroyHead = start + 1;
        destroyTail = end - 1;
        Log.print("Destory head = " + destroyHead);
        Log.print("Destory tail = " + destroyTail);
    }

    /**
     * An index outside the queue yields MAX_VALUE, so callers comparing with 16 treat a missing
     * neighbour as far away.
     */
    private int distanceBetween(int first, int second) {
        if (first >= 0 && first < queue.size() && second >= 0 && second < queue.size()) {
            return Math.abs(((Block)queue.elementAt(first)).position - ((Block)queue.elementAt(second)).position);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Positive when first is further along the path than second; MAX_VALUE again stands for a
     * missing neighbour.
     */
    private int signedDistance(int first, int second) {
        if (first >= 0 && first < queue.size() && second >= 0 && second < queue.size()) {
            return ((Block)queue.elementAt(first)).position - ((Block)queue.elementAt(second)).position;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Pushes the rear segment forward by delta; if it comes within 16 cells of the block ahead, it
     * backs off to exactly 16 and the bounds are recomputed, so the two segments now move as one.
     * With forwardHead 0 the neighbour index is -1 and the clamp is skipped; a spacing of 20 with
     * delta 8 leaves 12, so every block moves back 4.
     */
    private void shiftForward(int delta) {
        for (int i = forwardHead; i <= forwardTail; i++) {
            ((Block)queue.elementAt(i)).position += delta;
        }
        int gap;
        if ((gap = distanceBetween(forwardHead, forwardHead - 1)) < 16) {
            for (int i = forwardHead; i <= forwardTail; i++) {
                ((Block)queue.elementAt(i)).position -= 16 - gap;
            }
            findForwardGap();
            return;
        }
    }

    /**
     * Pushes the insert segment forward by delta; when it closes on the blocks ahead, all of
     * indices 0 to insertHead - 1 move forward by the overlap instead, so a landing ball shoves
     * everything in front of it.
     */
    private void shiftInsert(int delta) {
        for (int i = insertHead; i <= insertTail; i++) {
            ((Block)queue.elementAt(i)).position += delta;
        }
        int gap;
        if ((gap = distanceBetween(insertHead, insertHead - 1)) < 16) {
            for (int i = 0; i <= insertHead - 1; i++) {
                ((Block)queue.elementAt(i)).position += 16 - gap;
            }
            findInsertGap(insertTail);
            Log.print("UG Touched !");
            return;
        }
    }

    /**
     * Pulls the matching segment back by delta toward the block at ugTail + 1; once the spacing
     * falls under 16 it is reset to exactly 16 and true is returned so phase 3 can test for a pop.
     * A spacing of 20 with delta 6 gives 14, so the segment moves forward 2.
     */
    private boolean shiftUniformGroup(int delta) {
        boolean shifted = false;
        for (int i = ugHead; i <= ugTail; i++) {
            ((Block)queue.elementAt(i)).position -= delta;
        }
        int gap;
        if ((gap = signedDistance(ugTail, ugTail + 1)) < 16) {
            shifted = true;
            for (int i = ugHead; i <= ugTail; i++) {
                ((Block)queue.elementAt(i)).position += 16 - gap;
            }
            return shifted;
        }
        return shifted;
    }

    /**
     * Same pull for the recoil segment, but after contact the segment is found again from
     * ugBackHead, so later ticks move the merged, longer run.
     */
    private boolean shiftBackGroup(int delta) {
        boolean shifted = false;
        for (int i = ugBackHead; i <= ugBackTail; i++) {
            ((Block)queue.elementAt(i)).position -= delta;
        }
        int gap;
        if ((gap = signedDistance(ugBackTail, ugBackTail + 1)) < 16) {
            shifted = true;
            for (int i = ugBackHead; i <= ugBackTail; i++) {
                ((Block)queue.elementAt(i)).position += 16 - gap;
            }
            findBackGroup(ugBackHead);
            return shifted;
        }
        return shifted;
    }

    /**
     * Removal shifts later indices down by one, so callers that remove while scanning either go
     * from high to low or step back with i--.
     */
    private void removeBlock(int index) {
        queue.removeElementAt(index);
    }

    /**
     * Inserting at index moves the block at index and everything behind it up by one.
     */
    private void insertBlock(int type, int index, int position) {
        queue.insertElementAt(new Block(position, type), index);
    }

    /**
     * Draws from the rear to index 1, skipping the marker and any block off the path; the cell's
     * types value picks the sequence and position % 4 the frame, so the frame changes each time a
     * block advances a cell.
     */
    private void drawBlocks(Graphics graphics) {
        for (int i = queue.size()-1; i >= 1; i--) {
            if (((Block)queue.elementAt(i)).position >= 0 && ((Block)queue.elementAt(i)).position < mapLength) {
                balls[((Block)queue.elementAt(i)).type].setAnimation(types[((Block)queue.elementAt(i)).position], ((Block)queue.elementAt(i)).position % 4);
                balls[((Block)queue.elementAt(i)).type].setPosition(posX[((Block)queue.elementAt(i)).position], posY[((Block)queue.elementAt(i)).position]);
                balls[((Block)queue.elementAt(i)).type].paint(graphics);
                if (debugDraw) {
                    balls[((Block)queue.elementAt(i)).type].drawBounds(graphics, 0xFFFFFFFF);
                }
            }
        }
    }

    /**
     * Shows the explosion and the points at every popped spot for eight frames, effectIndex 0 to
     * 7. It adds popValue to score and levelScore on each of those frames and redraws the HUD, so
     * a three-block pop with combo 1 adds 3 eight times, 24 in all.
     */
    private void drawPopEffect(Graphics graphics) {
        if (effectIndex < 8) {
            for (int i = 0; i < poppedCount; i++) { 
                explosionSprites.setAnimation(0, effectIndex);
                explosionSprites.setPosition(poppedPositions[i][0], poppedPositions[i][1]);
                explosionSprites.paint(graphics);
                TextRenderer.drawText(graphics, String.valueOf(popValue), poppedPositions[i][0], poppedPositions[i][1], 0xFFFFFF00, 0xFF000000, 0x3DE10);
            }
            effectIndex++;
            drawHud();
            score += popValue;
            levelScore += popValue;
            return;
        }
    }

    /**
     * Advances one tick: launcher movement, the item effect timer, the end of a wave, then one
     * phase step. tick is incremented only when a phase breaks out of the switch; the return paths
     * skip it.
     */
    public final void update() {
        if (GameCanvas.isKeyHeld(16384)) {
            moveLauncherX(-4);
        }
        if (GameCanvas.isKeyHeld(32768)) {
            moveLauncherX(4);
        }
        if (frame < 9) {
            frame++;
        } else {
            actionType = -1;
        }
        // A queue holding only the marker means the wave is cleared; waiting for effectIndex 7
        // lets the last pop effect nearly finish. Each cleared wave costs one countdown, and at 0
        // the level is won; while replaying is set the countdown is left alone and a new wave
        // always starts.
        if (queue.size() <= 1 && effectIndex >= 7) {
            if (!replaying && --countdown <= 0) {
                gameState = 1;
                return;
            }
            resetBlocks();
            return;
        }
        if (phase != 6 && Math.abs(((Block)queue.elementAt(0)).position) >= mapLength) {
            speed = 1;
            phase = 6;
        }
        switch (phase) {
            case 0:
                // While the pause item holds actionType at 101 the queue stands still; otherwise
                // the rear segment advances, with speed dropping by one on every fourth tick down
                // to 1.
                if (actionType != 101) {
                    if (tick % 4 == 0 && speed > 1) {
                        speed--;
                    }
                    shiftForward(speed);
                }
                // Fires when GameCanvas reports 266272 pressed; launchBall enters phase 1 and
                // draws a new nextType.
                if (GameCanvas.isKeyPressed(266272)) {
                    launchBall(-2048);
                    // The light item acts at once without flying: every block on the path
                    // (position above 0) whose cell x is within 16 pixels of the launcher column
                    // is removed, and i-- keeps the scan on the block that slides into slot i.
                    if (currentType == 103) { //  light-item
                        actionType = 103;
                        effectX = aimX / 256;
                        effectY = aimY / 256;
                        frame = 0;
                        poppedCount = 0;
                        effectIndex = 0;
                        for (int i = 1; i < queue.size(); i++) {
                            if (((Block)queue.elementAt(i)).position > 0 && Math.abs(posX[((Block)queue.elementAt(i)).position] - effectX) < 16) {
                                poppedPositions[poppedCount][0] = posX[((Block)queue.elementAt(i)).position];
                                poppedPositions[poppedCount][1] = posY[((Block)queue.elementAt(i)).position];
                                removeBlock(i);
                                poppedCount++;
                                i--;
                            }
                        }
                        // If removals left more than 16 cells between the marker and the first
                        // block, the marker is placed 32 cells ahead of that block so it keeps
                        // tracking the front of the queue.
                        if (queue.size() > 1 && Math.abs(((Block)queue.elementAt(0)).position - ((Block)queue.elementAt(1)).position) > 16) {
                            ((Block)queue.elementAt(0)).position = ((Block)queue.elementAt(1)).position + 32;
                        }
                        combo++;
                        popValue = poppedCount * combo;
                        // Removals can open or close gaps, so all bounds are recomputed; a
                        // matching pair across a gap starts a pull in phase 3.
                        findForwardGap();
                        findBackwardGap();
                        if (findUniformGroup()) {
                            Log.print("UG Finded");
                            stepIndex = 0;
                            phase = 3;
                        } else {
                            phase = 0;
                        }
                        // Reloading returns the ball to the launcher and makes the new nextType
                        // current; launchBall has already drawn that new nextType.
                        aimX = launcherX * 256;
                        aimY = launcherY * 256;
                        velX = 0;
                        velY = 0;
                        currentType = nextType;
                        return;
                    }
                    playSound(0);
                }
                break;

            case 1:
                if (actionType != 101) {
                    if (tick % 4 == 0 && speed > 1) {
                        speed--;
                    }
                    shiftForward(speed);
                }
                // Moves the ball one step; velX is only ever set to 0, so with launchBall's -2048
                // the ball rises 8 pixels per tick.
                advanceAim(1);
                hitIndex = findTouchNeighbor();
                if (hitIndex >= 0) {
                    Log.print("Attack at " + hitIndex);
                    // Items never join the queue: they use findHitBlock to get the struck block
                    // and apply their effect at once. findHitBlock repeats the same box test on
                    // the same state, so it finds a block whenever hitIndex is not negative.
                    if (currentType >= 100) {
                        actionType = currentType;
                        effectX = aimX / 256;
                        effectY = aimY / 256;
                        frame = 0;
                        int hit = findHitBlock();
                        byte group = ((Block)queue.elementAt(hit)).type;
                        switch (currentType) {
                            // Removes every on-path block that has the struck block's type,
                            // wherever it is in the queue.
                            case 100:  // bomb
                                poppedCount = 0;
                                effectIndex = 0;
                                for (int i = 1; i < queue.size(); i++) {
                                    if (((Block)queue.elementAt(i)).position >= 0 && ((Block)queue.elementAt(i)).type == group) {
                                        poppedPositions[poppedCount][0] = posX[((Block)queue.elementAt(i)).position];
                                        poppedPositions[poppedCount][1] = posY[((Block)queue.elementAt(i)).position];
                                        removeBlock(i);
                                        poppedCount++;
                                        i--;
                                    }
                                }
                                if (queue.size() > 1 && Math.abs(((Block)queue.elementAt(0)).position - ((Block)queue.elementAt(1)).position) > 16) {
                                    ((Block)queue.elementAt(0)).position = ((Block)queue.elementAt(1)).position + 32;
                                }
                                combo++;
                                popValue = poppedCount * combo;
                                break;

                            // frame -30 keeps actionType 101 for 39 ticks, and during that time
                            // phases 0 and 1 do not advance the queue.
                            case 101:  // pause
                                frame = -30;
                                actionType = 101;
                                break;

                            // Removes up to ten on-path blocks around the hit, indices hit + 5
                            // down to hit - 4; going downward leaves the lower indices still to
                            // visit unchanged, so hit 10 removes indices 15 to 6 where present.
                            case 102:
                                poppedCount = 0;
                                effectIndex = 0;
                                for (int i = hit + 5; i > hit - 5; i--) {
                                    if (i < queue.size() && i > 0 && ((Block)queue.elementAt(i)).position >= 0 && ((Block)queue.elementAt(i)).position < mapLength) {
                                        poppedPositions[poppedCount][0] = posX[((Block)queue.elementAt(i)).position];
                                        poppedPositions[poppedCount][1] = posY[((Block)queue.elementAt(i)).position];
                                        removeBlock(i);
                                        poppedCount++;
                                    }
                                }
                                if (queue.size() > 1 && Math.abs(((Block)queue.elementAt(0)).position - ((Block)queue.elementAt(1)).position) > 16) {
                                    ((Block)queue.elementAt(0)).position = ((Block)queue.elementAt(1)).position + 32;
                                }
                                combo++;
                                popValue = poppedCount * combo;
                                break;
                        }
                        findForwardGap();
                        findBackwardGap();
                        if (findUniformGroup()) {
                            Log.print("UG Finded");
                            stepIndex = 0;
                            phase = 3;
                        } else {
                            phase = 0;
                        }
                        aimX = launcherX * 256;
                        aimY = launcherY * 256;
                        velX = 0;
                        velY = 0;
                        currentType = nextType;
                        return;
                    }
                    // A normal ball stores the segment in front of its landing spot and spends
                    // phase 2 opening a 16-cell slot there.
                    findInsertGap(hitIndex);
                    attackTimer = 16;
                    phase = 2;
                    playSound(1);
                    return;
                } else {
                    // A ball that leaves the screen without touching anything is simply reloaded;
                    // the queue and combo stay as they are.
                    if (aimX / 256 < 0 || aimY / 256 < 0 || aimX / 256 > GameCanvas.screenWidth || aimY / 256 > GameCanvas.screenHeight) {
                        phase = 0;
                        aimX = launcherX * 256;
                        aimY = launcherY * 256;
                        velX = 0;
                        velY = 0;
                        currentType = nextType;
                    }
                }
                break;

            // Eight ticks of shiftInsert(2) push the segment ahead by 16 cells in all, while
            // snapToBlock halves the ball's distance to the cell it will take: 16 cells behind
            // hitIndex for touchSide 0, 16 ahead of hitIndex + 1 for touchSide 1. attackTimer
            // takes even values from 16, so it reaches 0 after eight ticks.
            case 2:
                if (attackTimer >= 1) {
                    attackTimer -= 2;
                    shiftInsert(2);
                    if (touchSide == 0) {
                        snapToBlock(((Block)queue.elementAt(hitIndex)).position - 16);
                        if (attackTimer == 1) {
                            pullToBlock(((Block)queue.elementAt(hitIndex)).position - 16);
                        }
                        break;
                    } else {
                        snapToBlock(((Block)queue.elementAt(hitIndex + 1)).position + 16);
                        if (attackTimer == 1) {
                            pullToBlock(((Block)queue.elementAt(hitIndex + 1)).position + 16);
                        }
                        break;
                    }
                } else {
                    // The new block always goes in at index hitIndex + 1, with its position
                    // exactly 16 cells from its neighbour, so the spacing stays exact; three or
                    // more matching blocks around it pop at once.
                    if (touchSide == 0) {
                        insertBlock(currentType, hitIndex + 1, ((Block)queue.elementAt(hitIndex)).position - 16);
                    } else {
                        insertBlock(currentType, hitIndex + 1, ((Block)queue.elementAt(hitIndex + 1)).position + 16);
                    }
                    findDestroyRange(hitIndex + 1);
                    if (destroyTail - destroyHead > 1) {
                        removePopped();
                    }
                    findForwardGap();
                    findBackwardGap();
                    if (findUniformGroup()) {
                        Log.print("UG Finded");
                        stepIndex = 0;
                        phase = 3;
                    } else {
                        phase = 0;
                        combo = 0;
                    }
                    aimX = launcherX * 256;
                    aimY = launcherY * 256;
                    velX = 0;
                    velY = 0;
                    currentType = nextType;
                    break;
                }

            // Pulls the matching segment back with deltas 0, 1, 2 and so on, so it speeds up; on
            // contact the number of ticks is kept in shiftSteps and the run at ugTail is tested.
            // Contact during the call with delta 4 leaves stepIndex, and so shiftSteps, at 5.
            case 3:
                if (shiftUniformGroup(stepIndex++)) {
                    shiftSteps = stepIndex;
                    stepIndex = 0;
                    findDestroyRange(ugTail);
                    // A run of three or more pops in phase 4; otherwise the joined segments recoil
                    // in phase 5, starting from ugHead.
                    if (destroyTail - destroyHead > 1) {
                        phase = 4;
                        break;
                    }
                    findForwardGap();
                    findBackwardGap();
                    findBackGroup(ugHead);
                    phase = 5;
                    playSound(1);

                }
                break;

            // After the pop, the segment that recoils is the one right behind the new front
            // segment, found from backwardTail + 1.
            case 4:
                removePopped();
                findForwardGap();
                findBackwardGap();
                findBackGroup(backwardTail + 1);
                phase = 5;
                break;

            // Recoil uses shiftSteps / 2 after each decrement, so shiftSteps 6 moves 2, 2, 1, 1, 0
            // and ends after five ticks; another matching gap then carries the chain on.
            case 5:
                if (--shiftSteps > 0) {
                    shiftBackGroup(shiftSteps / 2);
                    break;
                }
                if (findUniformGroup()) {
                    Log.print("UG Finded");
                    stepIndex = 0;
                    phase = 3;
                } else {
                    phase = 0;
                    combo = 0;
                }
                aimX = launcherX * 256;
                aimY = launcherY * 256;
                velX = 0;
                velY = 0;
                currentType = nextType;
                break;

            // Runs the rest of the queue off the path, with speed growing by one per tick; once
            // the last block passes mapLength the queue is emptied and the state becomes 1 if
            // replaying is set, otherwise 2.
            case 6:
                shiftForward(speed++);
                if (((Block)queue.elementAt(queue.size() - 1)).position >= mapLength) {
                    queue.removeAllElements();
                    if (replaying) {
                        gameState = 1;
                        return;
                    } else {
                        gameState = 2;
                        return;
                    }
                }
                break;
        }
        tick++;
    }

    /**
     * Removes the destroy range from tail to head so the lower indices stay valid, skipping the
     * marker and off-path blocks, and records screen spots for the effect. A sound plays only on a
     * chained pop, where combo is already above 0; popValue is count times the new combo, so a
     * first pop of 3 gives 3 and a following pop of 4 in the same chain gives 8.
     */
    private void removePopped() {
        poppedCount = 0;
        effectIndex = 0;

        for (int i = destroyTail; i >= destroyHead; i--) {
            if (i < queue.size() && i > 0 && ((Block)queue.elementAt(i)).position >= 0 && ((Block)queue.elementAt(i)).position < mapLength) {
                poppedPositions[poppedCount][0] = posX[((Block)queue.elementAt(i)).position];
                poppedPositions[poppedCount][1] = posY[((Block)queue.elementAt(i)).position];
                removeBlock(i);
                poppedCount++;
            }
        }
        if (queue.size() > 1 && Math.abs(((Block)queue.elementAt(0)).position - ((Block)queue.elementAt(1)).position) > 16) {
            ((Block)queue.elementAt(0)).position = ((Block)queue.elementAt(1)).position + 32;
        }
        if (combo > 0) {
            playSound(1);
        }
        combo++;
        popValue = poppedCount * combo;
    }

    /**
     * Keeps the launcher between 0 and screenWidth pixels.
     */
    private void moveLauncherX(int delta) {
        launcherX += delta;
        if (launcherX < 0) {
            launcherX = 0;
        }
        if (launcherX > GameCanvas.screenWidth) {
            launcherX = GameCanvas.screenWidth;
        }
    }

    /**
     * Converts the ball centre to pixels, drops blocks outside a window of 24 pixels each way,
     * then passes Geometry.intersects two equal-sized boxes placed with the same offset around the
     * ball and the block's cell. Scanning from the rear returns the rearmost overlapping block;
     * the result is -1 when none overlaps.
     */
    private int findHitBlock() {
        int cx = aimX / 256;
        int cy = aimY / 256;
        int minY = cy - 16 - 8;
        int maxY = cy + 16 + 8;
        int minX = cx - 16 - 8;
        int maxX = cx + 16 + 8;
        for (int idx = queue.size() - 1; idx >= 1; idx--) {
            if (((Block)queue.elementAt(idx)).position >= 0 && ((Block)queue.elementAt(idx)).position < mapLength) {
                if (posX[((Block)queue.elementAt(idx)).position] > minX && posX[((Block)queue.elementAt(idx)).position] < maxX) {
                    if (posY[((Block)queue.elementAt(idx)).position] > minY && posY[((Block)queue.elementAt(idx)).position] < maxY) {
                        if (Geometry.intersects(cx - 8 - 5, cy - 8 - 5, 10, 10, posX[((Block)queue.elementAt(idx)).position] - 8 - 5, posY[((Block)queue.elementAt(idx)).position] - 8 - 5, 10, 10)) {
                            return idx;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same test as findHitBlock, then decides which side of the struck block the ball
     * lands on. Closer to the cell 16 ahead (at most the path's last) than to the cell 16 behind
     * (at least the first) means the block in front, idx - 1, is returned, with touchSide 1 when a
     * gap separates the two so the ball fills the space in front of idx; otherwise idx is returned
     * with touchSide 0.
     */
    private int findTouchNeighbor() {
        int cx = aimX / 256;
        int cy = aimY / 256;
        int minY = cy - 16 - 8;
        int maxY = cy + 16 + 8;
        int minX = cx - 16 - 8;
        int maxX = cx + 16 + 8;
        int idx;
        for (idx = queue.size() - 1; idx >= 1; idx--) {
            if (((Block)queue.elementAt(idx)).position >= 0 && ((Block)queue.elementAt(idx)).position < mapLength) {
                if (posX[((Block)queue.elementAt(idx)).position] > minX && posX[((Block)queue.elementAt(idx)).position] < maxX) {
                    if (posY[((Block)queue.elementAt(idx)).position] > minY && posY[((Block)queue.elementAt(idx)).position] < maxY) {
                        if (Geometry.intersects(cx - 8 - 5, cy - 8 - 5, 10, 10, posX[((Block)queue.elementAt(idx)).position] - 8 - 5, posY[((Block)queue.elementAt(idx)).position] - 8 - 5, 10, 10)) {
                            int dy, dx;
                            touchSide = 0;
                            // Compare squared distances to the path cells 16 steps ahead and behind,
                            // or to the path's end where it is nearer
                            int ahead = Math.min(((Block)queue.elementAt(idx)).position + 16, mapLength - 1);
                            int behind = Math.max(((Block)queue.elementAt(idx)).position - 16, 0);
                            if ((dx = Math.abs(posX[ahead] - cx)) * dx + (dy = Math.abs(posY[ahead] - cy)) * dy < (dx = Math.abs(posX[behind] - cx)) * dx + (dy = Math.abs(posY[behind] - cy)) * dy) {
                                Log.print("touch " + (idx-1) + " block !");
                                if (Math.abs(((Block)queue.elementAt(idx-1)).position - ((Block)queue.elementAt(idx)).position) > 16) {
                                    touchSide = 1;
                                }
                                return idx-1;
                            } else {
                                Log.print("touch " + idx + " block !");
                                return idx;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Starts from the type of a random block other than the marker, so only colours still in the
     * queue are offered, then each item check may override it in turn, with the last match
     * winning: 100, 103, 102, 101. Each check passes when nextInt is a multiple of its divisor,
     * about one time in 10, 5, 20 and 10. With only the marker left, any ball colour is drawn, as
     * for a new wave.
     */
    private int pickNextType() {
        byte type = queue.size() > 1 ? ((Block)queue.elementAt(1 + Math.abs(random.nextInt() % (queue.size() - 1)))).type : (byte)Math.abs(random.nextInt() % balls.length);
        if (random.nextInt() % 10 == 0) {
            type = 100;
        }
        if (random.nextInt() % 5 == 0) {
            type = 103;
        }
        if (random.nextInt() % 20 == 0) {
            type = 102;
        }
        if (random.nextInt() % 10 == 0) {
            type = 101;
        }
        return type;
    }

    /**
     * Starts the flight from the launcher: aimX is set here and aimY was already pinned to the
     * launcher during phase 0; velocityY is in 8.8 fixed point, so -2048 is 8 pixels up per tick.
     */
    private void launchBall(int velocityY) {
        phase = 1;
        aimX = launcherX << 8;
        this.velY = velocityY;
        currentType = nextType;
        nextType = pickNextType();
    }

    /**
     * steps multiplies one tick's velocity.
     */
    private void advanceAim(int steps) {
        aimX += velX * steps;
        aimY += velY * steps;
    }

    /**
     * Moves the ball halfway to the pixel position of path cell index in whole pixels, or of the
     * path's nearer end for an index off the path; integer halving makes a distance of 7 move 3.
     */
    private void snapToBlock(int index) {
        index = Math.max(0, Math.min(index, mapLength - 1));
        int dx = posX[index] - aimX / 256;
        int dy = posY[index] - aimY / 256;
        aimX += dx / 2 * 256;
        aimY += dy / 2 * 256;
    }

    /**
     * Moves the ball straight onto the pixel position of cell index.
     */
    private void pullToBlock(int index) {
        int dx = posX[index] - aimX / 256;
        int dy = posY[index] - aimY / 256;
        aimX += dx * 256;
        aimY += dy * 256;
    }

    /**
     * Draws the item effect for frames 0 to 7 after an item strikes, the waiting ball at the
     * launcher, the ball in play during phases 0 to 2, then the board image on top. Items use
     * itemSprites sequence type - 100 and balls their own sprite; in phase 0 the ball is pinned to
     * the launcher here, which keeps aimX and aimY current while aiming.
     */
    private void drawLauncher(Graphics graphics) {
        switch (actionType) {
            case 100: // bomb
            case 101: // pause
            case 102:
                if (frame >= 0 && frame < 8) {
                    explosionSprites.setPosition(effectX, effectY);
                    explosionSprites.setAnimation(0, frame);
                    explosionSprites.paint(graphics);
                }
                break;
            case 103: // light
                if (frame >= 0 && frame < 8) {
                    itemSprites.setPosition(effectX, effectY);
                    itemSprites.setAnimation(4, frame);
                    itemSprites.paint(graphics);
                }
                break;
        }
        if (nextType < 100) {
            balls[nextType].setPosition(launcherX, launcherY);
            balls[nextType].paint(graphics);
        } else {
            itemSprites.setAnimation(nextType - 100, 0);
            itemSprites.setPosition(launcherX, launcherY);
            itemSprites.paint(graphics);
        }
        if (phase == 0 || phase == 1 || phase == 2) {
            if (phase == 0) {
                aimX = launcherX * 256;
                aimY = launcherY * 256;
            }
            if (currentType < 100) {
                balls[currentType].setPosition(aimX / 256, aimY / 256);
                balls[currentType].paint(graphics);
            } else {
                itemSprites.setAnimation(currentType - 100, 0);
                itemSprites.setPosition(aimX / 256, aimY / 256);
                itemSprites.paint(graphics);
            }
        }
        graphics.drawImage(boardImage, launcherX - 17, launcherY, 0);
        if (debugDraw) {
            balls[currentType].drawBounds(graphics, 0xFFFFFFFF);
        }
    }

    /**
     * Paints the 1-based level number, the score and the best score onto the off-screen hudImage,
     * which render copies on every frame.
     */
    public final void drawHud() {
        TextRenderer.drawDigits(hudGraphics, String.valueOf(level + 1), 19, 2);
        TextRenderer.drawDigits(hudGraphics, String.valueOf(score), 58, 2);
        TextRenderer.drawDigits(hudGraphics, String.valueOf(bestScore), 124, 2);
    }

    /**
     * Builds the level background: loads 16 tiles from MapTile.pak (index 7 gives t07.png), reads
     * the layer file named by two-digit mapNumber, fills a 10-by-10 grid with the last tile, then
     * draws each record on top. Layout: width and height as unsigned 16-bit values at 0 and 2,
     * record count at byte 4, then 6-byte records of tile id, x, y and flags.
     */
    public final Image buildMap(int mapNumber, int variant) {
        TileSet tiles = new TileSet(null, 16);
        for (int tileIndex = 0; tileIndex < 16; tileIndex++) {
            tiles.sourceImage = Log.loadImage("/MapTile.pak", "t" + tileIndex / 10 + tileIndex % 10 + ".png");
            tiles.addSourceTile();
        }
        tiles.recycle();
        
        byte[] data = Log.loadData("/MapData/Layer.pak", "" + mapNumber / 10 + mapNumber % 10);
        int width = 0xFFFF & Log.readShort(data, 0);
        int height = 0xFFFF & Log.readShort(data, 2);
        
        int dataPos = 4;
        dataPos++;
        int count = 0xFF & data[4];
        byte[] tileIds = new byte[count];
        short[] xs = new short[count];
        short[] ys = new short[count];
        byte[] flags = new byte[count];
        for (int i = 0; i < count; i++) {
            tileIds[i] = data[dataPos++];
            xs[i] = Log.readShort(data, dataPos);
            dataPos += 2;
            ys[i] = Log.readShort(data, dataPos);
            dataPos += 2;
            flags[i] = data[dataPos++];
        }
        Log.print("Layer data process " + dataPos + " bytes");
        
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                tiles.drawTile(graphics, tiles.capacity - 1, i * tiles.getTileWidth(tiles.capacity - 1), j * tiles.getTileHeight(tiles.capacity - 1));
            }
        }
        for (int i = 0; i < count; i++) {
            tiles.drawTileDirect(graphics, tileIds[i], xs[i], ys[i], flags[i]);
        }
        return image;
    }

    /**
     * Shared by all instances; loadSounds must run before playSound, since playSound calls stop on
     * every slot without a null check.
     */
    public static MidiPlayer[] sounds = new MidiPlayer[2];

    /**
     * Closes whatever an earlier scene left, then loads slot 0 from sLaunch.mid and slot 1 from
     * sTouch.mid at the menu's effects volume.
     */
    public final void loadSounds() {
        stopSounds();
        sounds[0] = new MidiPlayer("/sound/sLaunch.mid", "audio/midi", 1);
        sounds[0].setVolume(MainMenuScreen.sfxVolume);
        sounds[1] = new MidiPlayer("/sound/sTouch.mid", "audio/midi", 1);
        sounds[1].setVolume(MainMenuScreen.sfxVolume);
    }

    /**
     * Stops both slots before playing one, so a new sound cuts off the previous one.
     */
    public final void playSound(int index) {
        for (int i = 0; i < sounds.length; i++) {
            sounds[i].stop();
        }
        sounds[index].play();
    }

    /**
     * Closes the players but leaves them in the array; loadSounds replaces them.
     */
    public final void stopSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].close();
            }
        }
    }

    /**
     * Loads everything for the current static level: wave count, ball count, path from
     * MapData.pak, ball and item sprites, map and HUD images, then starts sound. Level file names
     * use two digits, so level 3 reads 03.
     */
    public BubbleShooter() {
        countdown = levelTimes[level];
        random = new Random();
        posX = null;
        posY = null;
        types = null;
        queue = new Vector(80, 160);
        balls = new Sprite[spriteCount = spriteCounts[level]];
        poppedPositions = new int[80][2];
        GameMIDlet.frameDelay = 40;
        GameCanvas.running = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.renderEnabled = true;
        byte[] mapData = Log.loadData("/MapData/MapData.pak", "" + level / 10 + level % 10);
        int dataPos = 0;
        dataPos++;
        // The launcher bytes are read, but startX and a y of 192 then replace them.
        launcherX = mapData[0] & 0xFF;
        dataPos++;
        launcherY = mapData[1] & 0xFF;
        launcherX = startX;
        launcherY = 192;
        Log.print("LauncherPosX = " + launcherX);
        Log.print("LauncherPosY = " + launcherY);
        nextType = Math.abs(random.nextInt() % balls.length);
        aimX = launcherX * 256;
        aimY = launcherY * 256;
        velX = 0;
        velY = 0;
        currentType = nextType;
        // Cell count is a word at byte 2; cells follow from byte 4 in 3 bytes each: sequence
        // index, x, y.
        mapLength = Log.readShort(mapData, 2) & 0xFFFF;
        dataPos += 2;
        types = new byte[mapLength];
        posX = new short[mapLength];
        posY = new short[mapLength];
        for (int cell = 0; cell < mapLength; cell++) {
            types[cell] = mapData[dataPos++];
            posX[cell] = (short)(mapData[dataPos++] & 0xFF);
            posY[cell] = (short)(mapData[dataPos++] & 0xFF);
        }
        Log.print("MapData Init End : Process " + dataPos + "(bytes)");
        // One row per ball sequence: the first value selects the tile row (times 4 plus the column
        // gives the tile), and the second is passed to addFrame as it is, built with
        // Sprite.combine in some rows.
        byte[][] recipes = new byte[][]{
            {0, 0},
            {1, 0},
            {2, 0},
            {1, Sprite.combine((byte) 5, (byte) 2)},
            {0, 5},
            {1, 5},
            {2, 5},
            {1, Sprite.combine((byte) 3, (byte) 1)},
            {0, 3},
            {1, 3},
            {2, 3},
            {1, Sprite.combine((byte) 6, (byte) 2)},
            {0, 6},
            {1, 6},
            {2, 6},
            {1, Sprite.combine((byte) 0, (byte) 1)}
        };
        Log.print("Init Sprite :");
        // Each colour loads a 3-by-4 sheet from its own Ball_NN.pak, named row_0col.png for rows 0
        // to 2 and columns 0 to 3.
        for (int ballIndex = 0; ballIndex < balls.length; ballIndex++) {
            TileSet ballTiles = new TileSet(null, 12);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    ballTiles.sourceImage = Log.loadImage("/Ball/Ball_" + ballIndex / 10 + ballIndex % 10 + ".pak", row + "_0" + col + ".png");
                    ballTiles.addSourceTile();
                }
            }
            Log.freeMemory();
            ballTiles.recycle();
            balls[ballIndex] = new Sprite(ballTiles, ballIndex, 64, 1);
            // 64 frames, four per recipe row in order; sequence n then lists frames 4n to 4n + 3,
            // matching the 16 values a path cell can name.
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 4; col++) {
                    balls[ballIndex].addFrame(-8, -8, recipes[row][0] * 4 + col, recipes[row][1]);
                }
            }
            byte[] seq = new byte[4];
            seq[1] = 1;
            seq[2] = 2;
            seq[3] = 3;
            balls[ballIndex].setSequence(0, seq);
            for (int row = 1; row < 16; row++) {
                balls[ballIndex].addSequence(new byte[]{(byte) (row * 4 + 0), (byte) (row * 4 + 1), (byte) (row * 4 + 2), (byte) (row * 4 + 3)});
            }
            balls[ballIndex].selectSequence(0);
            balls[ballIndex].setState(0, 0);
            balls[ballIndex].setCollision(0, 255, -5, -5, 10, 10);
            balls[ballIndex].enabled = true;
        }
        TileSet explosionTiles = new TileSet(Log.loadImage("/exploding.pak", "exp00.png"), 4);
        explosionTiles.addSourceTile();
        explosionTiles.sourceImage = Log.loadImage("/exploding.pak", "exp01.png");
        explosionTiles.addSourceTile();
        explosionTiles.sourceImage = Log.loadImage("/exploding.pak", "exp02.png");
        explosionTiles.addSourceTile();
        explosionTiles.sourceImage = Log.loadImage("/exploding.pak", "exp03.png");
        explosionTiles.addSourceTile();
        explosionSprites = new Sprite(explosionTiles, 0, 8, 1);
        explosionSprites.addFrame(-13, -14, 0, 0);
        explosionSprites.addFrame(-13, -14, 1, 0);
        explosionSprites.addFrame(-13, -14, 2, 0);
        explosionSprites.addFrame(-13, -14, 3, 0);
        // Shows each of the four explosion tiles for two ticks: 0, 0, 1, 1, 2, 2, 3, 3.
        byte[] explosionSeq = new byte[8];
        explosionSeq[2] = 1;
        explosionSeq[3] = 1;
        explosionSeq[4] = 2;
        explosionSeq[5] = 2;
        explosionSeq[6] = 3;
        explosionSeq[7] = 3;
        explosionSprites.setSequence(0, explosionSeq);
        TileSet itemTiles = new TileSet(Log.loadImage("/Item.pak", "Aboom.png"), 5);
        itemTiles.addSourceTile();
        itemTiles.sourceImage = Log.loadImage("/Item.pak", "Pause.png");
        itemTiles.addSourceTile();
        itemTiles.sourceImage = Log.loadImage("/Item.pak", "Boom.png");
        itemTiles.addSourceTile();
        itemTiles.sourceImage = Log.loadImage("/Item.pak", "Light.png");
        itemTiles.addSourceTile();
        itemTiles.sourceImage = Log.loadImage("/Item.pak", "Lights.png");
        itemTiles.addSourceTile();
        itemTiles.recycle();
        // Sequences 0 to 3 are single frames for items 100 to 103; sequence 4 alternates the
        // Lights tile between two frames anchored at its bottom centre.
        itemSprites = new Sprite(itemTiles, 0, 8, 4);
        itemSprites.addFrame(-8, -8, 0, 0);
        itemSprites.addFrame(-8, -8, 1, 0);
        itemSprites.addFrame(-8, -8, 2, 0);
        itemSprites.addFrame(-8, -8, 3, 0);
        int anchorX = -itemTiles.getTileWidth(4) / 2;
        int anchorY = -itemTiles.getTileHeight(4);
        itemSprites.addFrame(anchorX, anchorY, 4, 0);
        itemSprites.addFrame(anchorX, anchorY, 4, 2);
        itemSprites.setTiming(255, 4);
        itemSprites.setSequence(0, new byte[1]);
        itemSprites.addSequence(new byte[]{1});
        itemSprites.addSequence(new byte[]{2});
        itemSprites.addSequence(new byte[]{3});
        itemSprites.addSequence(new byte[]{4, 4, 5, 5, 4, 4, 5, 5});
        Log.print("Init Queue Vector :");
        // resetBlocks draws types from balls.length and uses random, so it runs after both are set
        // up.
        resetBlocks();
        mapImage = buildMap(level, level % 3);
        boardImage = Log.loadImage("/gfx.pak", "Board.png");
        // A RuntimeException while building the HUD is printed and construction carries on.
        try {
            Image scoreSource = Log.loadImage("/gfx.pak", "Score.png");
            hudImage = Image.createImage(scoreSource.getWidth(), scoreSource.getHeight());
            hudGraphics = hudImage.getGraphics();
            hudGraphics.drawImage(scoreSource, 0, 0, 0);
            TileSet infoTiles = new TileSet(Log.loadImage("/gfx.pak", "InfoSpr.png"), 10);
            infoTiles.tileRegion(0, 0, 30, 5, 3, 5);
            TextRenderer.setDigitSet(infoTiles, 1, 0);
            drawHud();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
        loadSounds();
    }

    // Handles the pause menu and the win/lose screens, otherwise advances the game
    public final void process() {
        // While paused, one key resumes, and another closes the sounds, saves settings and returns
        // to screen 2.
        if (GameCanvas.paused) {
            if (GameCanvas.isKeyPressed(65536)) {
                GameCanvas.paused = false;
            }
            if (GameCanvas.isKeyPressed(131072)) {
                GameCanvas.paused = false;
                replaying = false;
                stopSounds();
                MainMenuScreen.writeSave();
                GameCanvas.switchTo(2);
                return;
            }
        } else {
            // update is reached only from the unpaused branch, so pausing freezes the queue and
            // the shot.
            if (GameCanvas.isKeyPressed(196608)) {
                GameCanvas.paused = true;
            }
            switch (gameState) {
                case 0:
                    update();
                    // The best score follows the running score live during play.
                    if (score > bestScore) {
                        bestScore = score;
                        return;
                    }
                    break;
                case 1:
                    // A replayed level records a new per-level best for the menu and returns to
                    // screen 2 at once.
                    if (replaying) {
                        stopSounds();
                        replaying = false;
                        if (MainMenuScreen.bestScores[level] < levelScore) {
                            MainMenuScreen.bestScores[level] = levelScore;
                            MainMenuScreen.writeSave();
                            MainMenuScreen.newRecord = 1;
                            MainMenuScreen.recordLevel = level;
                        } else {
                            MainMenuScreen.newRecord = 0;
                        }
                        GameCanvas.switchTo(2);
                        return;
                    }
                    if (GameCanvas.isKeyPressed(-1)) {
                        stopSounds();
                        if (MainMenuScreen.bestScores[level] < levelScore) {
                            MainMenuScreen.bestScores[level] = levelScore;
                        }
                        // The next level wraps modulo 2, so levels alternate between 0 and 1:
                        // level 1 plus one gives 0.
                        level++;
                        level %= 2;
                        MainMenuScreen.savedLevel = level;
                        MainMenuScreen.writeSave();
                        GameCanvas.switchToWithMessage(6, "Уровень открыт" + (level + 1) + "Загрузка, подождите!");
                        return;
                    }
                    break;
                case 2:
                    // After a failure, a key reloads the same level through message screen 6.
                    if (GameCanvas.isKeyPressed(-1)) {
                        stopSounds();
                        MainMenuScreen.writeSave();
                        GameCanvas.switchToWithMessage(6, "Уровень открыт" + (level + 1) + "Загрузка, подождите!");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layer order matters: blocks over the map, launcher and effects over the blocks, the HUD
     * strip on top, then the state and pause text. drawPopEffect changes the score here, so
     * scoring follows render calls.
     */
    public final void render(Graphics graphics) {
        GameCanvas.fillScreen(0);
        graphics.drawImage(mapImage, 0, 0, 0);

        drawBlocks(graphics);
        drawLauncher(graphics);
        drawPopEffect(graphics);
        graphics.drawImage(hudImage, 0, 0, 0);
        if (gameState == 1) {
            // The message colour changes with the parity of frameCount, making the text blink.
            TextRenderer.drawText(GameCanvas.graphics, "Победа!", offsetX + (areaWidth - TextRenderer.getTextWidth("Победа!")) / 2, offsetY + (areaHeight - TextRenderer.fontHeight) / 2, GameCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 0x3DE10);
            TextRenderer.drawText(GameCanvas.graphics, "Жми любую клавишу", offsetX + (areaWidth - TextRenderer.getTextWidth("Жми любую клавишу")) / 2, offsetY + areaHeight - TextRenderer.fontHeight - 4, GameCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 0x3DE10);
        }
        if (gameState == 2) {
            TextRenderer.drawText(GameCanvas.graphics, "Неудача!", offsetX + (areaWidth - TextRenderer.getTextWidth("Неудача!")) / 2, offsetY + (areaHeight - TextRenderer.fontHeight) / 2, GameCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFF00FF00, 0xFF000000, 0x3DE10);
            TextRenderer.drawText(GameCanvas.graphics, "Жми любую клавишу", offsetX + (areaWidth - TextRenderer.getTextWidth("Жми любую клавишу")) / 2, offsetY + areaHeight - TextRenderer.fontHeight - 4, GameCanvas.frameCount % 2 == 0 ? 0xFFFFFFFF : 0xFFFF0000, 0xFF000000, 0x3DE10);
        }
        if (GameCanvas.paused) {
            TextRenderer.drawText(GameCanvas.graphics, "Продолжить", offsetX + 2, offsetY + areaHeight - TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
            TextRenderer.drawText(GameCanvas.graphics, "Выйти", offsetX + areaWidth - TextRenderer.getTextWidth("Выйти") - 2, offsetY + areaHeight - TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
        }
    }
}
