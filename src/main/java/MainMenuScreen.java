/*
 * Runs the main menu and its level-select, options, help and about sub-screens as one scene whose
 * static state (0 main menu, 1 level select, 2 options, 3 help, 4 about) picks which update and
 * draw pair process and render call. The constructor resets the canvas flags, calls loadSave, does
 * the setup the current state needs, and starts the background music only if it is not already
 * playing. Sub-screens change state and call GameCanvas.switchTo(2). Static fields such as state,
 * cursor, menuIndex, the volumes and the scores outlive any one instance; page, optionCursor and
 * the help and about page numbers do not. Options are written back through writeSave into a
 * 128-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen implements Scene {

    public static int state = 0;

    /**
     * Shared 128-byte save record. loadSave fills it and writeSave rewrites it in place, so
     * writeSave needs loadSave to have run first.
     */
    public static byte[] saveData;

    public static int musicVolume = 50;

    public static int sfxVolume = 50;

    public static int savedLevel = 0;

    /**
     * Two slots of best score per level. The literal 2 in the level-select code and save bytes 20
     * to 23 follow this length.
     */
    public static int[] bestScores = new int[2];

    // Written by BubbleShooter when a replayed level ends with a new best.
    public static int newRecord;

    public static int recordLevel;

    /**
     * Screen geometry is copied from GameCanvas once, when the instance is built, and is used to
     * place the soft-key labels.
     */
    public int screenX = GameCanvas.offsetX;

    public int screenY = GameCanvas.offsetY;

    public int screenWidth = GameCanvas.contentWidth;

    public int screenHeight = GameCanvas.contentHeight;

    private Image background;

    /**
     * Evaluated once, when the class is initialised. loadImages can later move it to Continue (1),
     * but nothing here moves it back to 0.
     */
    public static int menuIndex = BubbleShooter.level > 0 ? 1 : 0;

    public String[] menuItems = {
	    "Новый старт",
	    "Продолжить игру",
	    "Выбор уровня",
	    "Настройки",
	    "Помощь",
	    "Об игре",
	    "Выход"
    };
    
    public static int cursor;
    
    public int page;

    public int optionCursor = 0;

    public String[] optionLabels = { "Музыка: ", "Звук: " };
    /**
     * Parallel to optionLabels. It stays null until refreshOptionValues runs, which the
     * constructor does only when it is built in state 2.
     */
    public String[] optionValues = new String[optionLabels.length];
    
    //Help
    public int helpPage = 0;
    
    public String[][] helpTexts = {
	    {
		    "Длин. цепочка для разбивания на", "Группа цвет. шариков, 3 типа",
		    "Некоторые цвета шариков хит больше чем один",
		    "Далее, вы можете удалить.", "Не пускайте мяч в лунку.", "", ""
	    },
	    {
		    "Направл. джоем или влево:",
		    "Ведущие против час. стрелки вращения", "На направл. джоем или вправо:", "Ведущие по час. стрелки вращения",
		    "Ближайший для определения кн. номер 5 или кнопка:", "Dragonball Launch", "Правая софт-клавиша:","Пауза/Продолжить"
	    }
    };
    
    //About
    public int aboutPage = 0;
    
    public String[][] aboutTexts = {
	    {
		    "", "Egiptian Dragon", "Абонент:",  "000-00000000", "E-mail:", "service@company.example", "", ""
	    },
	    {
		    "", "Директор: Иван Петров",  "Перевод на русский:", "http://translator.example", "Эл. почта:", "translator@mail.example", "", ""
	    }
    };

    public MainMenuScreen () {

	GameMIDlet.frameDelay = 33;

	GameCanvas.running = true;
	GameCanvas.updateEnabled = true;
	GameCanvas.renderEnabled = true;
	GameCanvas.frameCount = 0;

	// Runs before the state setup, so the volumes are loaded before refreshOptionValues and the
	// music volume use them. It also replaces BubbleShooter.level and score with the stored
	// values.
	loadSave();

	switch (state) {
	// Also catches any state outside 1 to 4, so an unknown state falls back to the main menu's
	// image loading.
	default: // Main Menu
	    loadImages();
	    break;

	case 1: // Level Select
	    splitCursorToPage();
	    break;

	case 2: // Options
	    refreshOptionValues();
	    break;

	case 3:
	case 4:
	    break;
	}

	// Only creates and starts the music when there is no player or it has stopped, so coming back
	// to the menu does not restart a track that is already playing.
	if (BubbleShooter.sounds[0] == null || !BubbleShooter.sounds[0].isPlaying()) {
	    BubbleShooter.sounds[0] = new MidiPlayer("/sound/bgm.mid", "audio/midi", -1);
	    BubbleShooter.sounds[0].setVolume(musicVolume);
	    BubbleShooter.sounds[0].play();
	}
    }

    public final void process () {

	switch (state) {
	default: // Main Menu
	    updateMainMenu();
	    break;

	case 1: // Level Selection Screen
	    updateLevelSelect();
	    break;

	case 2: // Options Screen
	    updateOptions();
	    break;

	case 3: // Help Screen
	    updateHelp();
	    break;

	case 4: // About Screen
	    updateAbout();
	    break;
	}

    }

    public final void render (Graphics g) {

	switch (state) {
	default: // Main Menu
	    renderMainMenu(g);
	    break;

	case 1: // Level Selection Screen
	    renderLevelSelect(g);
	    break;

	case 2: // Options Screen
	    renderOptions(g);
	    break;

	case 3: // Help Screen
	    renderHelp(g);
	    break;

	case 4: // About Screen
	    renderAbout(g);
	    break;
	}

    }

    public final void loadImages () {

	background = Log.loadImage("/gfx.pak", "MainMenu.png");

	if (savedLevel > 0) menuIndex = 1;
    }

    public final void updateMainMenu () {
	
	// select
	if (GameCanvas.isKeyPressed(327680)) {
	    switch (menuIndex) {
	    case 0: // New Game
		// A new game clears the level, the saved level and the score before scene 6 is loaded.
		BubbleShooter.level = 0;
		savedLevel = 0;
		BubbleShooter.score = 0;

		GameCanvas.switchToWithMessage(6, " Подождите!");

		break;
		
	    case 1: // Continue from saved level
		BubbleShooter.level = savedLevel;

		GameCanvas.switchToWithMessage(6, "Загрузка уровня " + (BubbleShooter.level + 1) + "Загрузка. Подождите!");
		
		break;

	    case 2: // Level Selection Screen
		state = 1;
		// Starts at the first row. When the next instance is built in state 1, splitCursorToPage
		// turns 0 into page 0, row 0.
		cursor = 0;
		GameCanvas.switchTo(2);
		break;
		
	    case 3: // Options Screen
		state = 2;
		GameCanvas.switchTo(2);
		break;
	
	    case 4: // Help Screen
		state = 3;
		GameCanvas.switchTo(2);
		break;
	
	    case 5: // About Screen
		state = 4;
		GameCanvas.switchTo(2);
		break;
	    
	    case 6: // Quit Game
		GameMIDlet.exitRequested = true;
		break;
	    }
	}
	
	// previous item
	if (GameCanvas.isKeyPressed(16384))
	    if ((menuIndex - 1) < 0) menuIndex = menuItems.length - 1;
	    else
		menuIndex--;

	// next item
	if (GameCanvas.isKeyPressed(32768))
	    if ((menuIndex + 1) > (menuItems.length - 1)) menuIndex = 0;
	    else
		menuIndex++;
    }

    public final void renderMainMenu (Graphics g) {
	
	g.drawImage(background, GameCanvas.offsetX, GameCanvas.offsetY, 0);
	
	// Centres the selected item on the full screen width and places it 32 pixels above the bottom
	// of the content area.
	int x = (GameCanvas.screenWidth - TextRenderer.getTextWidth(menuItems[menuIndex])) / 2, y = (GameCanvas.clipY + GameCanvas.contentHeight) - 32;
	int w = TextRenderer.getTextWidth(menuItems[menuIndex]);
	
	// Alternates white and yellow on each frame by frameCount parity, so the selected item blinks.
	TextRenderer.drawText(g, menuItems[menuIndex], x, y, ((GameCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF : 0xFFFFFF00,
		0xFF000000, 0x3DE10);
	
	// Display Arrow on both side of Text
	TextRenderer.drawText(g, "<", (x - 16) + (MathUtil.sin(GameCanvas.frameCount * 10) / 32), y, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
	// The right arrow's right edge sits 16 pixels past the end of the text. It moves opposite to
	// the left arrow, so the pair swings in and out together.
	TextRenderer.drawText(g, ">",
		x + w + 16 - TextRenderer.getTextWidth(">") - (MathUtil.sin(GameCanvas.frameCount * 10) / 32), y, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
    }

    /**
     * Turns an absolute level index in cursor into a page of 8 rows plus a row. For example,
     * cursor 10 becomes page 1, cursor 2.
     */
    public final void splitCursorToPage () {

	page = cursor / 8;
	cursor %= 8;
    }

    private void updateLevelSelect () {

	if (GameCanvas.isKeyPressed(327680)) {
	    // The level index is cursor + page * 8. Only indices 0 and 1 with a best score above zero
	    // start a replay; anything else ignores the select key.
	    if ((cursor + (page * 8)) < 2 && bestScores[cursor + (page * 8)] > 0) {

		BubbleShooter.level = cursor + (page * 8);

		// Marks the run as a replay of a cleared level, which is what BubbleShooter checks before
		// writing newRecord.
		BubbleShooter.replaying = true;

		GameCanvas.switchToWithMessage(6, "Загрузка уровня " + (BubbleShooter.level + 1) + "Загрузка. Подождите!");
		
	    }
	}

	// back
	if (GameCanvas.isKeyPressed(131072)) {
	    state = 0;
	    GameCanvas.switchTo(2);
	}

	// up
	if (GameCanvas.isKeyPressed(4096))
	    if ((cursor - 1) < 0) {
		// Moving up from row 0 wraps to row 7 and flips between the two pages, so the cursor runs
		// through levels as one loop.
		cursor = 7;

		page = page == 0 ? 1 : 0;
	    }

	    else
		cursor--;

	// down
	if (GameCanvas.isKeyPressed(8192))
	    if ((cursor + 1) > 7) {
		// Moving down from row 7 wraps to row 0 on the other page.
		cursor = 0;

		page = page == 0 ? 1 : 0;
	    } else {
		cursor++;
		cursor %= 8;

	    }

	// left or right
	if (GameCanvas.isKeyPressed(49152)) page = page == 0 ? 1 : 0;
    }

    /**
     * Draws the moving selection arrow, then one line per row. Row i sits at offsetY + 32 +
     * (fontHeight + 2) * i; with fontHeight 14, row 3 is at offsetY + 80.
     */
    private void renderLevelSelect (Graphics g) {
	
	GameCanvas.fillScreen(0);

	TextRenderer.drawText(g, ">", GameCanvas.offsetX + 16 + MathUtil.sin(GameCanvas.frameCount * 22) / 32, GameCanvas.offsetY + 32
		+ ((TextRenderer.fontHeight + 2) * cursor), 0xFF00FF00, 0xFF000000, 0x10);

	for (int i = 0; i < 8; i++) {
	    // Only absolute indices below 2 are drawn, so page 1 stays empty apart from the arrow and
	    // the soft keys.
	    if ((i + (page * 8)) < 2) {
		if (bestScores[i + (page * 8)] > 0)
		    TextRenderer.drawText(g, "Ур. " + (i + 1 + (page * 8)) + " оценка:" + bestScores[i + (page * 8)],
			    GameCanvas.offsetX + 32,
			    GameCanvas.offsetY + 32 + ((TextRenderer.fontHeight + 2) * i),
			    i == cursor ? ((GameCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF : 0xFFFFFF00
				    : 0xFF00FF00, 0xFF000000,
			    0x10);
		else
		    TextRenderer.drawText(g, "Ур. " + (i + 1 + (page * 8)) + " не открыт",
			    GameCanvas.offsetX + 32,
			    GameCanvas.offsetY + 32 + ((TextRenderer.fontHeight + 2) * i), 0x80808080, 0xFF000000,
			    0x10);
	    }
	}

	TextRenderer.drawText(GameCanvas.graphics, "OK", screenX + 2, screenY + screenHeight
		- TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);

	TextRenderer.drawText(GameCanvas.graphics, "Назад", ((screenX + screenWidth) - TextRenderer.getTextWidth("Назад")) - 2, screenY + screenHeight
		- TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
    }

    public final void refreshOptionValues () {
	optionValues[0] = String.valueOf(musicVolume);
	optionValues[1] = String.valueOf(sfxVolume);
    }

    
    private void updateOptions () {

	switch (optionCursor) {
	case 0: // Music Volume
	    // isKeyHeld changes the volume by 1 on every frame the key stays down, clamped to 0 to
	    // 100. Music volume is sent to the playing track at once.
	    if (GameCanvas.isKeyHeld(16384)) {
		if ((musicVolume - 1) < 0) musicVolume = 0;
		else
		    musicVolume--;
		optionValues[0] = String.valueOf(musicVolume);
		BubbleShooter.sounds[0].setVolume(musicVolume);
	    }

	    if (GameCanvas.isKeyHeld(32768)) {
		if ((musicVolume + 1) > 100) musicVolume = 100;
		else
		    musicVolume++;
		optionValues[0] = String.valueOf(musicVolume);
		BubbleShooter.sounds[0].setVolume(musicVolume);
	    }
	    break;

	case 1: // Sound Effect Volume
	    // The effects volume is only stored and shown here; nothing in this screen plays a sound
	    // with it.
	    if (GameCanvas.isKeyHeld(16384)) {
		if ((sfxVolume - 1) < 0) sfxVolume = 0;
		else
		    sfxVolume--;
		optionValues[1] = String.valueOf(sfxVolume);
	    }

	    if (GameCanvas.isKeyHeld(32768)) {
		if ((sfxVolume + 1) > 100) sfxVolume = 100;
		else
		    sfxVolume++;
		optionValues[1] = String.valueOf(sfxVolume);
	    }
	    break;

	default:
	    if (GameCanvas.isKeyPressed(327680)) {
		state = 0;
		writeSave();
		GameCanvas.switchTo(2);
	    }
	    break;
	}

	// Up and down wrap over the two option rows: from row 0, up goes to row 1.
	if (GameCanvas.isKeyPressed(4096))
	    if ((optionCursor - 1) < 0) optionCursor = optionLabels.length - 1;
	    else
		optionCursor--;

	if (GameCanvas.isKeyPressed(8192))
	    if ((optionCursor + 1) > (optionLabels.length - 1)) optionCursor = 0;
	    else
		optionCursor++;

	// "OK" soft key
	if (GameCanvas.isKeyPressed(65536)) {
	    state = 0;
	    writeSave();
	    GameCanvas.switchTo(2);
	}
    }

    
    private void renderOptions (Graphics g) {
	
	GameCanvas.fillScreen(0);
	
	for (int i = optionLabels.length - 1; i >= 0; i--) {
	    TextRenderer.drawText(g, optionLabels[i], GameCanvas.offsetX + 8, GameCanvas.offsetY + 8
		    + ((TextRenderer.fontHeight + 2) * i), (i == optionCursor) ? ((GameCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF
			    : 0xFFFFFF00
		    : 0xFF00FF00, 0xFF000000, 0x10);
	    
	    TextRenderer.drawText(g, optionValues[i], GameCanvas.offsetX + GameCanvas.contentWidth / 2, GameCanvas.offsetY + 8 + ((TextRenderer.fontHeight + 2) * i),
		    (i == optionCursor) ? ((GameCanvas.frameCount % 2) == 0) ? 0xFFFFFFFF : 0xFFFFFF00
			    : 0xFF00FF00, 0xFF000000, 0x10);
	}

	// Display Arrow on both side of Text
	TextRenderer.drawText(g, "<", GameCanvas.offsetX + GameCanvas.contentWidth / 2 - 16 + MathUtil.sin(GameCanvas.frameCount * 22) / 32,
		GameCanvas.offsetY + 8 + ((TextRenderer.fontHeight + 2) * optionCursor), 0xFF00FF00, 0xFF000000, 0x10);

	// The right arrow is placed after the width of the current value, so it moves as the number
	// gains or loses digits, for example from 9 to 10.
	TextRenderer.drawText(g, ">", GameCanvas.offsetX + GameCanvas.contentWidth / 2 + TextRenderer.getTextWidth(optionValues[optionCursor])
		+ 16 - MathUtil.sin(GameCanvas.frameCount * 22) / 32, GameCanvas.offsetY + 8 + ((TextRenderer.fontHeight + 2) * optionCursor), 0xFF00FF00, 0xFF000000, 0x10);

	TextRenderer.drawText(GameCanvas.graphics, "OK", screenX + 2, screenY + screenHeight - TextRenderer.fontHeight - 4,
		0xFFFFFFFF, 0xFF000000, 0x3DE10);

    }
    
    
    //Help
    private void updateHelp () {

	// next page
	if (GameCanvas.isKeyPressed(65536)) {
	    // Pages cycle modulo the page count. With two pages, page 1 goes back to 0.
	    helpPage += 1;
	    helpPage %= helpTexts.length;
	}

	// back
	if (GameCanvas.isKeyPressed(131072)) {
	    state = 0;
	    GameCanvas.switchTo(2);
	}
    }

    private void renderHelp (Graphics g) {
	
	GameCanvas.fillScreen(0);
	
	// Every string of the page is drawn, empty ones included, centred across the screen width.
	// Rows are a fixed 16 pixels apart from y = 8, whatever the font height.
	for (int i = 0; i < helpTexts[helpPage].length; i++)
	    TextRenderer.drawText(g, helpTexts[helpPage][i],
		    (GameCanvas.screenWidth - TextRenderer.getTextWidth(helpTexts[helpPage][i])) / 2, 8 + i * 16, 0xFF00FF00,
		    0xFF000000, 0x10);
	
	TextRenderer.drawText(GameCanvas.graphics, "След. стр.", screenX + 2, screenY + screenHeight
		- TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
	TextRenderer.drawText(GameCanvas.graphics, "Назад", ((screenX + screenWidth) - TextRenderer.getTextWidth("Назад")) - 2, screenY
		+ screenHeight - TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
    }

    
    //About
    private void updateAbout () {
	// next page
	if (GameCanvas.isKeyPressed(65536)) {
	    // Cycles the about pages the same way the help pages cycle.
	    aboutPage += 1;
	    aboutPage %= aboutTexts.length;
	}

	// back
	if (GameCanvas.isKeyPressed(131072)) {
	    state = 0;
	    GameCanvas.switchTo(2);
	}
    }

    private void renderAbout (Graphics g) {
	
	GameCanvas.fillScreen(0);
	
	for (int i = 0; i < aboutTexts[aboutPage].length; i++)
	    TextRenderer.drawText(g, aboutTexts[aboutPage][i],
		    (GameCanvas.screenWidth - TextRenderer.getTextWidth(aboutTexts[aboutPage][i])) / 2, 8 + i
			    * 16, 0xFF00FF00, 0xFF000000, 0x10);
	
	TextRenderer.drawText(GameCanvas.graphics, "След. стр.", screenX + 2, screenY + screenHeight
		- TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
	TextRenderer.drawText(GameCanvas.graphics, "Назад", ((screenX + screenWidth) - TextRenderer.getTextWidth("Назад")) - 2,
		screenY + screenHeight - TextRenderer.fontHeight - 4, 0xFFFFFFFF, 0xFF000000, 0x3DE10);
    }

    // Save record: read and write
    public static final void loadSave () {

	saveData = Log.loadRecord();

	// RMS empty , create
	if (saveData == null || saveData.length != 128) {
	    System.out.println("RMS Data Init ");

	    saveData = new byte[128];

	    for (int i = 0; i < 128; i++)
		saveData[i] = 0;

	    /*
	     * #0#: Music Volume #1#: Sound FX Volume #10#: Current Level
	     * #11#: Saved Level #12#: Best Score #14#: Score
	     * #20#..: Per-level Scores
	     */

	    saveData[0] = (byte) 50;
	    saveData[1] = (byte) 50;
	    saveData[10] = 0;
	    saveData[11] = 0;
	    Log.writeShort(saveData, 12, (short) 0);
	    Log.writeShort(saveData, 14, (short) 0);

	    for (int i = 0; i < bestScores.length; i++) {
		Log.writeShort(saveData, 20 + (i * 2), (short) 0);
	    }

	    Log.saveRecord(saveData);
	}

	// Fields are read back from the fixed offsets, and scores are read as 16-bit values.
	musicVolume = saveData[0];
	sfxVolume = saveData[1];
	BubbleShooter.level = saveData[10];
	savedLevel = saveData[11];
	BubbleShooter.bestScore = Log.readShort(saveData, 12);
	BubbleShooter.score = Log.readShort(saveData, 14);
	for (int i = 0; i < bestScores.length; i++) {
	    bestScores[i] = Log.readShort(saveData, 20 + (i * 2));
	}

	System.out.println("Save Loaded ");
    }

    public static final void writeSave () {

	// Volumes and levels are stored as single bytes and scores as 16-bit shorts, so only the low 8
	// or 16 bits of each value are kept.
	saveData[0] = (byte) musicVolume;
	saveData[1] = (byte) sfxVolume;
	saveData[10] = (byte) BubbleShooter.level;
	saveData[11] = (byte) savedLevel;
	Log.writeShort(saveData, 12, (short) BubbleShooter.bestScore);
	Log.writeShort(saveData, 14, (short) BubbleShooter.score);
	for (int i = 0; i < bestScores.length; i++) {
	    Log.writeShort(saveData, 20 + (i * 2), (short) bestScores[i]);
	}

	// The whole 128-byte buffer is written on every save.
	Log.saveRecord(saveData);
    }
}
