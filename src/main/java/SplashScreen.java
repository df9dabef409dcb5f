/*
 * Shows a logo on a white screen for one stage of a splash sequence. The static stage decides
 * which image the constructor loads and which step process takes next. Stages 0 and 1 advance
 * stage and call switchTo(1); stage 2 calls switchTo(2).
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {

    public SplashScreen () {

	GameMIDlet.frameDelay = 40;

	GameCanvas.running = true;
	GameCanvas.updateEnabled = true;
	GameCanvas.renderEnabled = true;
	GameCanvas.frameCount = 0;

	TextRenderer.setFontSize(Font.SIZE_SMALL);

	// If loading the image fails, the stack trace is printed and logo stays null.
	try {
	    switch (stage) {
	    case 0:
		logo = Image.createImage("/splogo1.png");
		break;
	    case 1:
		logo = Image.createImage("/splogo1.png");
		break;
	    case 2:
		logo = Image.createImage("/logo.png");
		break;
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Static, so a value set in process is what the constructor reads the next time a SplashScreen
     * is built.
     */
    public static int stage = 2;

    private Image logo;

    public final void process () {

	switch (stage) {
	case 0:
	    // Advances once more than 60 frames have passed, or earlier on a key press matching mask
	    // -1.
	    if (GameCanvas.frameCount > 60 || GameCanvas.isKeyPressed(-1)) {
		stage = 1;

		GameCanvas.switchTo(1);
	    }
	    break;

	case 1:
	    if (GameCanvas.frameCount > 60 || GameCanvas.isKeyPressed(-1)) {
		stage = 2;

		GameCanvas.switchTo(1);
	    }
	    break;
	case 2:
	    if (GameCanvas.frameCount > 60 || GameCanvas.isKeyPressed(-1)) GameCanvas.switchTo(2);
	    break;
	}

    }

    public final void render (Graphics g) {

	GameCanvas.fillScreen(0xFFFFFFFF);

	GameCanvas.graphics.drawImage(logo, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

}
