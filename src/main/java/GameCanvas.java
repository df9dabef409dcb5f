/*
 * Hosts one active game screen at a time, turns key and pointer events into per-frame bit flags,
 * and draws a black 16x16 block wipe between screens. Each refresh() applies any pending screen
 * switch, then repaints synchronously. paint() then snapshots input, runs the screen's process and
 * render, and overlays the wipe. switchTo only records the request and freezes input; the screen
 * is replaced on a later refresh, once no wipe is playing. All state is static, so scenes reach
 * input, layout and the Graphics through the static members.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Scene {
    // Ввод с клавиатуры: нажатия, удержания и отпускания.
    private static int heldKeys = 0;
    /**
     * Live edge flags filled by event callbacks between frames; paint copies them to the snapshot
     * and clears them.
     */
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;

    private static boolean pointerDragged = false;
    private static boolean pointerPressed = false;
    private static boolean pointerReleased = false;

    /**
     * Snapshot read by isKeyHeld and isKeyPressed, so every query in one frame sees the same keys
     * while callbacks keep changing the live fields.
     */
    private static int lastHeldKeys = 0;
    private static int lastPressedKeys = 0;

    // Текущий и отложенный игровой экран.
    private static Scene currentScreen = null;
    private static boolean screenChangePending = false;
    private static int nextScreenId = 0;

    /**
     * Set at the start of each paint; clipToScreen and fillScreen draw through it, so it is null
     * until the first paint.
     */
    public static Graphics graphics = null;

    // Общий цикл игры.
    public static boolean running = true;
    public static boolean updateEnabled = true;
    public static boolean renderEnabled = true;

    // Переключение экранов.
    public static boolean transitionActive = false;
    /**
     * Odd phases reveal the screen, even phases cover it; transitionStep counts painted frames
     * since the wipe began.
     */
    public static int transitionPhase = 0;
    public static int transitionStep = 0;
    public static String message = null;
    /**
     * Counts paints that had a screen, wipe frames included.
     */
    public static int frameCount = 0;

    // Пауза; ставится и тогда, когда система скрывает полотно.
    public static boolean paused = false;

    // Система координат под разные разрешения экрана.
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int clipX;
    public static int clipY;
    public static int contentWidth;
    public static int contentHeight;

    /**
     * Lays out a content area of at most 176x208 centred on the real screen. For 240x320: content
     * 176x208, offsetX = (240-176)>>1 = 32, offsetY = (320-208)>>1 = 56. For 128x128 the content
     * is the whole screen and both offsets are 0.
     */
    public GameCanvas() {
        super();

        screenWidth = getWidth();
        screenHeight = getHeight();

        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        contentWidth = (screenWidth >= 176) ? 176 : screenWidth;
        contentHeight = (screenHeight >= 208) ? 208 : screenHeight;

        offsetX = (screenWidth >= contentWidth) ? (screenWidth - contentWidth) >> 1 : (screenWidth - contentWidth);
        offsetY = (screenHeight >= contentHeight) ? (screenHeight - contentHeight) >> 1 : (screenHeight - contentHeight);

        clipX = offsetX;
        clipY = offsetY;

        Log.print("W=" + screenWidth);
        Log.print("H=" + screenHeight);
        Log.print("profiles     :" + System.getProperty("microedition.profiles"));
        Log.print("configuration:" + System.getProperty("microedition.configuration"));
        Log.print("locale       :" + System.getProperty("microedition.locale"));
        Log.print("platform     :" + System.getProperty("microedition.platform"));
        Log.print("encoding     :" + System.getProperty("microedition.encoding"));
        if (hasRepeatEvents()) Log.print("support Hold Key !");
        if (isDoubleBuffered()) Log.print("support Double Buffered !");
        if (hasPointerEvents()) Log.print("support Pointer Events !");
        if (hasPointerMotionEvents()) Log.print("support Pointer Dragged !");

        // currentScreen is still null, so switchTo(1) starts no wipe; the splash screen is built
        // by the first refresh.
        System.gc();
        switchTo(1);
    }

    // Код клавиши -> битовый флаг.
    private static final int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -1:
            case 1:
                return 4096;
            case -2:
            case 6:
                return 8192;
            case -3:
            case 2:
           return 16384;
            case -4:
            case 5:
            	return 32768;
            case -5:
            case 20:
                 return 262144;
            case -6:
            case 21:
                return 65536;
            case -7:
            case 22:
                return 131072;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 2048;
            case KEY_POUND:
                return 1024;
            default:
                return 0;
        }
    }

    /**
     * While running is false, any key event wipes all live flags, so keys pressed during loading
     * or a wipe are dropped.
     */
    public final void keyPressed(int keyCode) {
        if (!running) {
            clearKeyState();
            return;
        }

        int flag = keyToFlag(keyCode);
        pressedKeys |= flag;
        heldKeys |= flag;
    }

    public final void keyReleased(int keyCode) {
        if (!running) {
            clearKeyState();
            return;
        }

        // The held bit is cleared but the pressed bit stays until the next frame, so a tap shorter
        // than a frame still shows in isKeyPressed.
        int flag = keyToFlag(keyCode);
        releasedKeys |= flag;
        heldKeys &= ~flag;
    }

    private static final void clearKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Pressed and released are one-frame edges and are cleared; held persists until a release
     * event.
     */
    private static final void saveKeyState() {
        lastPressedKeys = pressedKeys;
        lastHeldKeys = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * True if any bit of the mask was pressed, so a mask such as 4096|2 tests either key.
     */
    public static final boolean isKeyPressed(int flag) {
        if ((lastPressedKeys & flag) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyHeld(int flag) {
        if ((lastHeldKeys & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Waits while a wipe is active, so a closing wipe finishes before the old screen is dropped.
     * The old screen is released and gc runs before the new one is built, so both are never alive
     * together. An unknown id leaves currentScreen null, and paint then draws nothing.
     */
    private static final void applyScreenChange() {
        if (screenChangePending && !transitionActive) {
            running = false;
            clearKeyState();
            screenChangePending = false;
            currentScreen = null;
            System.gc();

            // Phase 1 becomes 1 + 4, 6 or 8, so the new screen opens with a random odd reveal
            // phase 5, 7 or 9.
            beginTransition(1);

            switch (nextScreenId) {
                case 1:
                    currentScreen = new SplashScreen();
                    break;
                case 2:
                    currentScreen = new MainMenuScreen();
                    break;
                case 6:	
                    currentScreen = new BubbleShooter();
                    break;
                default:
                    currentScreen = null;
                    break;
            }

            System.gc();
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * With a screen already shown, phase 2 becomes a closing wipe (phase 4). That wipe sets
     * transitionActive, which holds the actual switch back until it ends.
     */
    public static final void switchTo(int screenId) {
        running = false;
        clearKeyState();
        screenChangePending = true;
        nextScreenId = screenId;

        if (currentScreen != null) {
            beginTransitionWithMessage(2, "Загрузка! Подождите...");
        }
    }

    public static final void switchToWithMessage(int screenId, String screenMessage) {
        running = false;
        clearKeyState();
        screenChangePending = true;
        nextScreenId = screenId;

        if (currentScreen != null) {
            beginTransitionWithMessage(2, screenMessage);
        }
    }

    // Фаза 2 превращается в 4, фазы до 2 получают случайный сдвиг;
    // чётные фазы закрывают экран и останавливают игру.
    private static final void beginTransition(int phase) {
        transitionActive = true;
        transitionPhase = phase;
        transitionStep = 0;
        message = null;

        if (transitionPhase == 2) {
            transitionPhase = 4;
        } else if (transitionPhase <= 2) {
            transitionPhase += (((Math.abs(new Random().nextInt()) % 3) + 2) << 1);
        }

        if (transitionPhase == 3) {
            transitionStep = 1;
        } else if (transitionPhase == 4
                || transitionPhase == 6
                || transitionPhase == 8
                || transitionPhase == 10) {
            running = false;
            updateEnabled = false;
            renderEnabled = false;
        }
    }

    /**
     * The message is set after beginTransition because beginTransition clears it.
     */
    private static final void beginTransitionWithMessage(int phase, String screenMessage) {
        beginTransition(phase);
        message = screenMessage;
    }

    /**
     * These Scene methods are empty; currentScreen is only ever assigned a new screen object or
     * null, never this canvas.
     */
    public final void process() {
    }

    public final void render(Graphics g) {
    }

    public final void paint(Graphics g) {
        try {
            graphics = g;
            if (currentScreen == null) {
                return;
            }

            // Input is snapshotted only while running; otherwise everything is wiped so nothing
            // leaks into the next screen.
            if (running) {
                saveKeyState();
                resetPointerState();
            } else {
                clearKeyState();
                clearPointerStateAfterFrame();
            }

            if (updateEnabled) {
                currentScreen.process();
            }

            if (renderEnabled) {
                currentScreen.render(g);
            }

            frameCount++;

            if (!transitionActive) {
                return;
            }

            boolean clearScreen = false;
            // The clip is reset because the screen's render may leave a smaller clip, and the wipe
            // must cover the whole display.
            clipToScreen();
            graphics.setColor(0x000000);

            // Нечётные фазы раскрывают экран, чётные закрывают его клетками 16x16.
            switch (transitionPhase) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 9: {
                    int y;
                    int x;
                    // Each cell gets a black square inset by the step on every side, so squares
                    // shrink to reveal the screen. At step 3 a square sits at x*16+3 with size 10.
                    // The loops run to width/16 inclusive to cover a partial cell at the edge.
                    for (y = screenHeight / 16; y >= 0; y--) {
                        for (x = screenWidth / 16; x >= 0; x--) {
                            graphics.fillRect(x * 16 + transitionStep, y * 16 + transitionStep,
                                    16 - (transitionStep << 1), 16 - (transitionStep << 1));
                        }
                    }

                    // Ends at step 8, when the squares have size 0: nine painted frames from step
                    // 0, or eight for phase 3.
                    if (transitionStep << 1 >= 16) {
                        transitionActive = false;
                    }
                    break;
                }

                case 2:
                case 4:
                case 6:
                case 8:
                case 10: {
                    int y;
                    int x;
                    // Squares grow from each cell centre. At step 5 a square starts 3 in with size
                    // 10.
                    for (y = screenHeight / 16; y >= 0; y--) {
                        for (x = screenWidth / 16; x >= 0; x--) {
                            graphics.fillRect(x * 16 + 8 - transitionStep, y * 16 + 8 - transitionStep,
                                    transitionStep << 1, transitionStep << 1);
                        }
                    }

                    // Ends at step 9, size 18, so the cells overlap and the screen is fully black
                    // on this last frame.
                    if (transitionStep << 1 > 16) {
                        clearScreen = true;
                        transitionActive = false;
                    }
                    break;
                }
            }

            // The message is drawn centred, only on the final fully black frame of a closing wipe.
            if (clearScreen && message != null) {
                TextRenderer.drawText(graphics, message,
                        (screenWidth - TextRenderer.getTextWidth(message)) >> 1,
                        (screenHeight - TextRenderer.fontHeight) >> 1,
                        0xFFFFFF,
                        0x000000,
                        16);
            }

            // The step advances once per painted frame, so wipe speed follows the frame rate.
            transitionStep++;
        } catch (RuntimeException error) {
            // A runtime error from the screen is printed and the rest of that frame is skipped
            // instead of escaping paint.
            error.printStackTrace();
        }
    }

    /**
     * The switch is applied before repainting, so a new screen paints within the same call;
     * serviceRepaints blocks until paint has run.
     */
    public final void refresh() {
        applyScreenChange();
        repaint();
        serviceRepaints();
    }

    public static final void clipToScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void fillScreen(int color) {
        clipToScreen();
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Nothing in showNotify clears this flag.
     */
    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
    }

    /**
     * Pointer callbacks record flags only and discard the coordinates; paint clears all three
     * flags on every frame.
     */
    public final void pointerPressed(int x, int y) {
        pointerPressed = true;
        pointerDragged = false;
    }

    public final void pointerReleased(int x, int y) {
        pointerReleased = true;
        pointerDragged = false;
    }

    public final void pointerDragged(int x, int y) {
        pointerDragged = true;
    }

    private static final void clearPointerStateAfterFrame() {
        pointerPressed = false;
        pointerReleased = false;
        pointerDragged = false;
    }

    private static final void resetPointerState() {
        pointerPressed = false;
        pointerReleased = false;
        pointerDragged = false;
    }
}
