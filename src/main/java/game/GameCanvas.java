/*
 * A full-screen MIDP canvas that runs the whole game. runLoop calls tickGame in fixed 80 ms steps
 * of accumulated time and then repaints once. The static screenState picks the mode that tickGame,
 * paint and dispatchKey all switch on: 0 shows the loading logo, 1 shows the intro or menus, 2 is
 * gameplay, and 3 is a message band drawn over gameplay. Key events are queued in TextInput and
 * drained each tick, while held movement keys are applied again on every step. Assets are loaded
 * in stages behind a progress bar painted synchronously, freed by flag-guarded unload methods, and
 * progress is kept in record store "ts".
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.sh.Mid;

public final class GameCanvas extends Canvas {

    // overlay
    public Dialog dialog = null;

    // cheats
    public static final char[][] cheatSequences = new char[][] {
        {'1', '1', '1'},
        {'3', '3', '3'}
    };
    /**
     * Index of the cheat sequence being matched; cheatCol counts how many of its characters have
     * matched so far.
     */
    public static byte cheatRow;
    public static byte cheatCol;
    /**
     * One flag per cheat sequence, set by matchCheatChar when that sequence completes;
     * resetCheatState allocates it on first use.
     */
    public static boolean[] cheatUnlocked;

    // screen state
    public static byte screenState = 0;
    /**
     * Current menu page. It indexes menuItemTable and, for most ids, langStrings for the title; -1
     * means the intro animation is showing.
     */
    public static byte menuId = 0;
    /**
     * Start time of the current intro phase, measured against System.currentTimeMillis in
     * tickIntro.
     */
    private long stateStartTime;
    /**
     * Menu id and flags captured by showNotify and hideNotify while in menus; the back key
     * restores them when restoreRequested is set.
     */
    public static byte rememberedMenuId;
    public static byte rememberedMenuMode;

    // intro
    private byte introPhase;
    /**
     * Set when intro phase 1 begins, so drawIntro paints the text once before the growing disc
     * draws over it; that phase never clears the screen.
     */
    private boolean introTextShown;
    private String introText;
    private byte introCount;
    private int introRadius;
    private boolean transitionDone;

    // splash
    private byte splashPhase;
    /**
     * Height in pixels of the black message band at the top, animated between 0 and 37 by
     * updateSplashPhase.
     */
    private byte splashOffset;
    /**
     * Start time of the current message-band phase; phases 0 and 2 each last 500 ms from it.
     */
    private long phaseStartTime;
    /**
     * langStrings index of the text that drawStartScreen animates inside the band.
     */
    private int messageIndex;

    // logo
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    /**
     * Default width used to centre the logo when no logo image is loaded; logoHeight then stays at
     * its default.
     */
    public static int logoWidth = 59;

    // load
    public static int loadStepA;
    public static int loadStepB;
    public static long lastStepTime;
    /**
     * Loading step run by tickLoading: 0 loads the logo, 1 shows it for more than 1000 ms of tick
     * time, and 2 loads the menu assets and enters the intro.
     */
    public static int loadStage = 0;

    // strings and assets
    public static String[] langStrings;
    public static final String[] monsterFiles = new String[] {
        "monster0.aej", "monster1.aej", "monster2.aej", "monster3.aej", "monster4.aej"
    };
    /**
     * One row per level index 0 to 3, listing which monsterFiles entries (and monsterSprites
     * slots) that level loads; every row here loads slot 2 only.
     */
    public static final byte[][] monsterIndexes = new byte[][] {
        {2},
        {2},
        {2},
        {2}
    };
    /**
     * Facing direction given to the player when each level loads, indexed by levelIndex.
     */
    public static final byte[] startDirections = new byte[] {0, 0, 0, 0};
    public static BitmapFont font;
    public static Image splashImage;
    public static Image gameOverImage;
    public static Sprite playerSprite;
    public static Sprite[] monsterSprites;
    public static Sprite furnitureSprite;
    public static Tileset[] tilesets;
    /**
     * Map of the loaded level. It supplies the stage size, tile size and tileset ids used during
     * loadLevelData.
     */
    public static LevelMap currentLevel;

    // world
    public static Stage world;
    public static Player player;
    public static byte startLives = 3;
    /**
     * Every item of the current level; updateItemVisibility copies the enabled, on-screen ones
     * into visibleItems after each group of ticks.
     */
    public static Monster[] levelItems;
    public static Vector visibleItems;
    public static boolean gameStarted;

    // inventory
    public static Monster[] itemPool;
    /**
     * Hands out and takes back the six pooled Monster objects that createItemPool builds.
     */
    public static ItemList itemList;

    // progression
    public static int score;
    /**
     * Reset to zero whenever a level loads.
     */
    public static byte killCount;
    public static byte levelIndex;
    /**
     * Number of levels that can be picked in level menu 7: cursor rows below this value are
     * playable, and the others draw a grey bar and ignore selection.
     */
    public static byte unlockedLevels = 1;

    // input
    public static TextInput input = new TextInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\uFFFD?^PQRS7^TUV8^WXYZ9^*^#");
    /**
     * Held-key slots set by handlePlayKey and cleared on release: 0 up, 1 down, 2 left, 3 right, 4
     * fire.
     */
    public static boolean[] keyHeld = new boolean[] {false, false, false, false, false};
    /**
     * Holds the value of the most recent setKeyHeld call; processKeys only scans the slots while
     * it is true.
     */
    public static boolean anyKeyHeld = false;

    // rendering
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Size of the back buffer in tiles, with one or two spare tiles so it covers the screen at any
     * scroll offset.
     */
    public static int tileCols;
    public static int tileRows;
    /**
     * Dirty flags for HUD parts; drawStatusBar clears index 0, drawPlusButton index 1 and
     * drawBottomBanner index 3, and markAllDrawPending sets them all.
     */
    public static boolean[] drawPending = new boolean[] {true, true, true, true};
    /**
     * When set, drawHud repaints the black top band and its red rule before the status widgets.
     */
    public static boolean fullRedraw = true;

    // resource flags
    private boolean levelLoaded;
    /**
     * worldLoaded and splashLoaded, like levelLoaded, make each load and unload method do its work
     * only once per cycle.
     */
    private boolean worldLoaded;
    private boolean splashLoaded;

    // menus
    public static byte menuFlags;
    /**
     * Gates for the two groups of soft-key hints in drawHints; changeMenu sets both, and the level
     * menu clears showHintA when the cursor is on a locked level.
     */
    public static boolean showHintA;
    public static boolean showHintB;
    /**
     * One row per menu id. Each entry is both the langStrings index of an item label and the value
     * handleMenuItem switches on, except row 3, which holds language ids shown by name.
     */
    public static short[][] menuItemTable = new short[][] {
        {7, 10, 11, 12, 13},
        {15, 14},
        {17, 18},
        Mid.languageIds,
        {19, 20},
        {23, 24},
        {21, 22},
        {37, 38, 39, 40},
        {19, 20},
        {44}
    };
    /**
     * Row of menuItemTable for the current menu; menuTop and menuBottom are the first and last
     * visible indexes, both inclusive.
     */
    public short[] menuItems;
    public int menuTop = 0;
    public int menuBottom = 0;
    public int menuCursor = 0;
    /**
     * Back stack of up to four menus pushed by changeMenu when its mode has bit 0x4; menuDepth is
     * the top index, with -1 meaning empty.
     */
    public byte[] savedMenuIds = new byte[4];
    public byte[] savedFlags = new byte[4];
    /**
     * Each entry packs menuTop into the high nibble and menuCursor into the low nibble.
     */
    public byte[] savedScrollPos = new byte[4];
    public int menuDepth = -1;
    /**
     * Number of menu rows that fit in the 105-pixel frame, capped at the item count by
     * recalcMenuLayout.
     */
    public static int visibleRows;
    /**
     * Y of the first menu row, set so the visible rows sit vertically centred inside the frame.
     */
    public int menuY;
    public int lineSpacing = 10;

    // loading bar
    public static int progressValue;
    /**
     * progressValue counts repaintLoading calls and progressMax is how many the current load
     * makes, so the bar fills when they meet.
     */
    public static int progressMax;
    /**
     * Vertical shift applied to the menu selection rectangle, derived from the font height in
     * loadFont.
     */
    public static int fontOffset;
    /**
     * While true, paint draws only the loading bar and key events are dropped.
     */
    public static boolean loading;
    /**
     * Set at the end of drawLogo; loading stage 1 waits for it so the logo is painted at least
     * once.
     */
    public boolean loadDrawn = false;

    // tick
    public static long frameTime;
    /**
     * Set elsewhere; when true, the back key in menus opens the type 1 dialog and returns to the
     * remembered menu.
     */
    public static boolean restoreRequested;
    /**
     * Cleared to stop runLoop, for example by the exit confirmation.
     */
    public static boolean running;
    public static boolean tickRan;
    /**
     * Sum of every unclamped frame delta since start.
     */
    public static long totalElapsed;
    public static long lastTickTime;
    /**
     * Milliseconds of elapsed time not yet spent on 80 ms ticks.
     */
    public static int frameAccumulator;

    // lookup table for the PNG chunk checksum
    private static int[] crcTable;

    /**
     * Acts only while the band text is showing (phase 1). Chars 1, 2 and '5' first go to
     * font.skipAnimation, and transitionDone is set only if that reports false and the flag is not
     * already set; char 0 sets it straight away. updateSplashPhase turns the flag into the
     * slide-out.
     */
    private final void skipSplashOnKey(char c) {
        if (splashPhase == 1) {
            switch (c) {
                case 1:
                case 2:
                case '5':
                    {
                        boolean finished = font.skipAnimation(System.currentTimeMillis());
                        if (finished || transitionDone)
                            return;
                    }
                    transitionDone = true;
                    break;

                case 0:
                    if (transitionDone)
                        return;
                    transitionDone = true;
                    break;
            }
        }
    }

    /**
     * Paints the black band from the top down to splashOffset with a dark red rule under it, and
     * during phase 1 also draws the animated text and the footer string 58.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0xff000000);
        graphics.setClip(0, 0, 128, 149);
        graphics.fillRect(0, 0, 128, splashOffset);
        graphics.setColor(0xff480301);
        graphics.drawLine(0, splashOffset, 128, splashOffset);
        if (splashPhase == 1) {
            // A false result from drawAnimated also ends phase 1, so the band closes on its own
            // once the text animation finishes.
            if (!font.drawAnimated(graphics, System.currentTimeMillis()))
                transitionDone = true;
            font.drawString(graphics, langStrings[58], 2, 149 - font.lineHeight - 2, 20);
        }
    }

    /**
     * Opens the message band over gameplay as screenState 3. Held keys are cleared so the player
     * does not keep walking under the overlay.
     */
    public final void showMessage(int textIndex) {
        clearKeyStates();
        input.resetRead();
        messageIndex = textIndex;
        splashOffset = 0;
        splashPhase = 0;
        phaseStartTime = System.currentTimeMillis();
        screenState = 3;
        transitionDone = false;
    }

    /**
     * Phase 0 grows the band from 0 to 37 pixels over 500 ms and then starts the text; phase 1
     * waits for transitionDone; phase 2 shrinks the band over 500 ms and returns to gameplay.
     */
    private void updateSplashPhase() {
        long now = System.currentTimeMillis();
        long elapsed = now - phaseStartTime;
        switch (splashPhase) {
            case 0:
                if (elapsed >= 500L) {
                    phaseStartTime = now;
                    splashPhase = 1;
                    // Starts the text animation at the same instant that phase 1 begins.
                    drawStartScreen(now);
                    splashOffset = 37;
                } else {
                    splashOffset = (byte) Collision.interpolate(0, 37, elapsed, 500L);
                }
                break;

            case 1:
                if (transitionDone) {
                    phaseStartTime = now;
                    splashPhase = 2;
                    transitionDone = false;
                }
                break;

            case 2:
                if (elapsed >= 500L) {
                    splashOffset = 0;
                    // The band covered part of the game view and HUD, and drawHud repaints the top
                    // band only when fullRedraw is set, so every part is marked dirty before
                    // gameplay resumes.
                    markAllDrawPending();
                    screenState = 2;
                } else {
                    splashOffset = (byte) Collision.interpolate(37, 0, elapsed, 500L);
                }
                break;
        }
    }

    /**
     * Starts the font animation at the given time with the message text boxed at (2, 2), 124 by 29
     * pixels, which fits inside the 37-pixel band.
     */
    private void drawStartScreen(long time) {
        font.startAnimation(time);
        font.setAnimatedText(langStrings[messageIndex], 2, 2, 124, 29, 3);
    }

    /**
     * The font is loaded here because every screen draws with it; the language strings are loaded
     * later, in loading stage 2.
     */
    public GameCanvas() {
        setFullScreen(true);
        clearKeyStates();
        resetCheatState();
        loadFont();
        gameStarted = false;
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    /**
     * Returns the first visible item in state 1 whose box overlaps a 16 x 16 probe. The probe is
     * centred horizontally on x and ends at y. For item type 6 the probe moves down 32 pixels.
     * Returns null if nothing matches.
     */
    public static final Monster findItemAt(int x, int y, byte itemType) {
        int offsetY = 0;
        switch (itemType) {
            case 6:
                offsetY = 32;
                break;
        }

        for (int i = 0; i < visibleItems.size(); i++) {
            Monster item = (Monster) visibleItems.elementAt(i);
            switch (item.state) {
                case 1:
                    // The probe spans x - 8 to x + 8 and ends at y + offsetY; for x 64, y 100 it
                    // is the 16 by 16 box at (56, 84), and for type 6 the box at (56, 116).
                    if (Collision.overlaps(x - 8, y + offsetY - 16, 16, 16, item.getLeft(), item.getTop(), item.getWidth(), item.getHeight()))
                        return item;
                    break;

                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Clears both unlock flags and restarts matching from the first character of sequence 0;
     * unlockedLevels is not touched here.
     */
    public static final void resetCheatState() {
        if (cheatUnlocked == null)
            cheatUnlocked = new boolean[2];
        for (int i = 0; i < 2; i++)
            cheatUnlocked[i] = false;
        cheatRow = 0;
        cheatCol = 0;
    }

    /**
     * Matches one typed char against the sequence in progress. On a mismatch it restarts and looks
     * for a sequence whose first char is c, so a wrong key can begin a new attempt. For example,
     * typing 1, 1, 3 fails on 3, skips sequence 0 whose first char is '1', and leaves sequence 1
     * matched to column 1.
     */
    private static void matchCheatChar(char c) {
        if (cheatSequences[cheatRow][cheatCol] == c) {
            cheatCol++;
            if (cheatCol == cheatSequences[cheatRow].length) {
                switch (cheatRow) {
                    case 0:
                        // Only sequence 0 changes play directly here, by making all four levels
                        // selectable; every completed sequence sets its flag, which the new-game
                        // item reads later.
                        unlockedLevels = 4;
                        break;
                }
                cheatUnlocked[cheatRow] = true;
                cheatCol = 0;
                cheatRow = 0;
            }
        } else {
            cheatRow = 0;
            cheatCol = 0;
            // Tries each of the two sequences at most once; with no match the row wraps back to 0
            // and the column stays 0.
            for (int i = 0; cheatSequences[cheatRow][cheatCol] != c && i < 2; i++)
                cheatRow = (byte) ((cheatRow + 1) % 2);

            byte col = 0;
            if (cheatSequences[cheatRow][cheatCol] == c)
                col = (byte) (cheatCol + 1);
            else
                cheatRow = 0;

            cheatCol = col;
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < keyHeld.length; i++)
            keyHeld[i] = false;
        anyKeyHeld = false;
    }

    /**
     * Sets a held slot and overwrites anyKeyHeld with the same value.
     */
    private static void setKeyHeld(byte slot, boolean state) {
        keyHeld[slot] = state;
        anyKeyHeld = state;
    }

    /**
     * Runs on the game thread during blocking loads, so serviceRepaints forces the progress bar to
     * paint now. Calling computeFrameDelta moves lastTickTime forward, so runLoop's next delta
     * starts from the latest progress step rather than from before the load.
     */
    private void repaintLoading() {
        if (loading) {
            progressValue++;
            computeFrameDelta();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Makes three repaintLoading calls to match progressMax 3, then centres the logo on (64, 74).
     */
    private void loadLogo() {
        loading = true;
        progressMax = 3;
        progressValue = 0;
        repaintLoading();

        loadStepA = 0;
        loadStepB = 0;
        repaintLoading();

        if (Mid.showLogo) {
            logoImage = Resources.loadImage("zed.png");
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
        } else {
            logoImage = null;
        }

        // Shifting right halves the size, so a width of 59 gives logoX 64 - 29 = 35.
        logoX = 64 - (logoWidth >> 1);
        logoY = 74 - (logoHeight >> 1);

        repaintLoading();
        loading = false;
    }

    private static void unloadLogo() {
        logoImage = null;
        Collision.collectGarbage();
    }

    /**
     * Returns at once if the splash image is already loaded; otherwise it makes five
     * repaintLoading calls to match progressMax 5.
     */
    private void loadSplashImage() {
        if (splashLoaded)
            return;

        loading = true;
        progressMax = 5;
        progressValue = 0;
        repaintLoading();
        repaintLoading();

        splashImage = Resources.loadImage("isplash.png");

        repaintLoading();
        repaintLoading();
        repaintLoading();

        splashLoaded = true;
        loading = false;
        Collision.collectGarbage();
    }

    /**
     * Also drops gameOverImage, so both images come back only through later loads.
     */
    private void unloadSplashImage() {
        if (splashLoaded) {
            splashImage = null;
            gameOverImage = null;
            Collision.collectGarbage();
            splashLoaded = false;
        }
    }

    /**
     * Shift binds more loosely than minus, so fontOffset is (3 - (12 - lineHeight)) >> 1; a
     * lineHeight of 10 gives 0 and 13 gives 2.
     */
    private static void loadFont() {
        font = BitmapFont.create(Resources.getInstance().readBytes("gamefont.nfont"));
        int baselineOffset = 12;
        fontOffset = 3 - (baselineOffset - font.lineHeight) >> 1;
    }

    /**
     * Adds one spare tile on an axis that divides evenly and two otherwise. A 128 by 85 view with
     * 16 by 16 tiles gives 128 / 16 + 1 = 9 columns and 85 / 16 + 2 = 7 rows, so the buffer is 144
     * by 112.
     */
    private static void createBackBuffer(int screenWidth, int screenHeight, byte tileW, byte tileH) {
        boolean exactW = screenWidth % tileW == 0;
        boolean exactH = screenHeight % tileH == 0;
        tileCols = screenWidth / tileW + (exactW ? 1 : 2);
        tileRows = screenHeight / tileH + (exactH ? 1 : 2);
        backBuffer = Image.createImage(tileCols * tileW, tileRows * tileH);
        backGraphics = backBuffer.getGraphics();
    }

    private static void releaseBackBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * loadWorld must run before loadLevelData, which positions the player and resets the world. On
     * a fresh level the one repaintLoading here plus three in loadLevelData and loadTilesets match
     * progressMax 4.
     */
    private void loadLevel() {
        Collision.collectGarbage();
        loading = true;
        progressMax = 4;
        progressValue = 0;
        repaintLoading();
        loadWorld();
        loadLevelData();
        markAllDrawPending();
        Collision.collectGarbage();
        loading = false;
    }

    /**
     * Allocates the one-slot array when none exists, otherwise drops it; unloadLevelData sets
     * tilesets to null first, so a fresh level load finds it absent.
     */
    private static void toggleTilesets() {
        if (tilesets == null)
            tilesets = new Tileset[1];
        else {
            tilesets = null;
            Collision.collectGarbage();
        }
    }

    /**
     * File names come from the map's tileset id; id 3, for example, loads "tileset3.aej" and its
     * info from "graphicSet3.nfo".
     */
    private void loadTilesets() {
        toggleTilesets();
        for (byte i = 0; i < 1; i++) {
            tilesets[i] = new Tileset((new StringBuffer()).append("tileset").append(currentLevel.getTilesetId(i)).append(".aej").toString());
            Tileset.loadInfo((new StringBuffer()).append("graphicSet").append(currentLevel.getTilesetId(i)).append(".nfo").toString(), tilesets[i]);
            repaintLoading();
        }
    }

    /**
     * Clears all five slots, then fills only those listed in monsterIndexes for the current level,
     * so sprites from a previous level are not kept.
     */
    private static void loadMonsterSprites() {
        monsterSprites = new Sprite[5];
        for (int i = 0; i < 5; i++)
            monsterSprites[i] = null;
        for (int i = 0; i < monsterIndexes[levelIndex].length; i++)
            monsterSprites[monsterIndexes[levelIndex][i]] = new Sprite(Resources.getInstance().readBytes(monsterFiles[monsterIndexes[levelIndex][i]]), -1);
    }

    /**
     * Builds names from levelIndex, so level 2 reads "level2.map" and "level2.map.items". The
     * stage and back buffer are sized from the map's columns, rows and tile size before the
     * tilesets and sprites are read; Stage.targetX and Stage.targetY become the player's start.
     */
    private final void loadLevelData() {
        if (!levelLoaded) {
            currentLevel = LevelMap.load((new StringBuffer()).append("level").append(levelIndex).append(".map").toString());
            Stage.setup(currentLevel.columns, currentLevel.rows, currentLevel.tileWidth, currentLevel.tileHeight);
            repaintLoading();
            createBackBuffer(128, 85, currentLevel.tileWidth, currentLevel.tileHeight);
            loadTilesets();
            loadMonsterSprites();
            repaintLoading();
            levelItems = LevelMap.loadItems((new StringBuffer()).append("level").append(levelIndex).append(".map.items").toString());
            player.setPosition(Stage.targetX, Stage.targetY);
            world.reset();
            killCount = 0;
            player.setDirection(startDirections[levelIndex]);
            levelLoaded = true;
        }
    }

    /**
     * The player, world and item pool survive level changes. Only unloadWorld releases them.
     */
    private final void loadWorld() {
        if (!worldLoaded) {
            playerSprite = new Sprite(Resources.getInstance().readBytes("player.aej"), -1);
            furnitureSprite = new Sprite(Resources.getInstance().readBytes("furnitures.aej"), -1);
            world = new Stage();
            // A player that loadGame filled keeps its saved state; reset refreshes its energy and
            // sprite.
            if (player == null)
                player = new Player();
            else
                player.reset(0, 0);
            // createItemPool builds the pool only when itemPool is null, and unloadWorld is what
            // clears it.
            createItemPool();
            worldLoaded = true;
            Collision.collectGarbage();
        }
    }

    private final void unloadLevelData() {
        if (levelLoaded) {
            currentLevel = null;
            levelItems = null;
            monsterSprites = null;
            tilesets = null;
            releaseBackBuffer();
            Collision.collectGarbage();
            levelLoaded = false;
        }
    }

    /**
     * Drops the world, sprites and item pool, but leaves the player object in place; the next
     * loadWorld reuses it through reset.
     */
    private final void unloadWorld() {
        if (worldLoaded) {
            playerSprite = null;
            world = null;
            itemPool = null;
            itemList = null;
            furnitureSprite = null;
            Collision.collectGarbage();
            worldLoaded = false;
        }
    }

    private void unloadAll() {
        unloadLevelData();
        unloadWorld();
        Collision.collectGarbage();
    }

    /**
     * Frees the splash image and loads the level for the current levelIndex, then enters gameplay
     * with empty input and no held keys.
     */
    private void restartGame() {
        unloadSplashImage();
        loadLevel();
        input.resetRead();
        clearKeyStates();
        screenState = 2;
    }

    private static void createItemPool() {
        if (itemPool == null) {
            itemPool = new Monster[6];
            for (int i = 0; i < 6; i++)
                itemPool[i] = new Monster();
            itemList = new ItemList(itemPool);
        }
    }

    /**
     * Walks the pool's linked list from its head and hands every disabled node back to itemList.
     */
    public static final void releaseInactiveItems() {
        Actor node = itemList.head;
        while (node != null) {
            if (!node.enabled)
                releaseItem((Monster) node);
            node = node.next;
        }
    }

    private static void releaseItem(Monster item) {
        itemList.release(item);
    }

    private static Monster allocateItem() {
        return itemList.obtain();
    }

    /**
     * When the pool is exhausted, allocateItem returns null and nothing is spawned.
     */
    public static final void spawnItem(int x, int y, int velocityX, int velocityY, byte type) {
        Monster item = allocateItem();
        if (item != null)
            item.setup(type, velocityX, velocityY, x, y);
    }

    private static void loadStrings() {
        langStrings = loadLines("lang.dat");
    }

    /**
     * Replaces each occurrence of from with to, consuming str from the left. "a^b^" with "^" to
     * "\n" appends "a\n", then "b\n", then the empty rest, giving "a\nb\n". An empty str or an
     * empty from returns str unchanged.
     */
    private static String replaceAll(String str, String from, String to) {
        if (str.length() == 0)
            return str;
        int fromLen = from.length();
        if (fromLen == 0)
            return str;
        StringBuffer sb = new StringBuffer();
        int pos;
        for (; (pos = str.indexOf(from)) != -1; str = str.substring(pos + from.length())) {
            if (pos != 0)
                sb.append(str.substring(0, pos)).append(to);
            else
                sb.append(to);
        }

        sb.append(str);
        return sb.toString();
    }

    /**
     * Splits the resource on byte 10 and decodes each line as UTF-8; bytes after the final newline
     * are not added as a line. Each line then has "^" turned into a line break and one trailing
     * carriage return removed. Any exception makes it return null.
     */
    private static String[] loadLines(String name) {
        byte data[];
        try {
            data = Resources.getInstance().readBytes(name);
            Vector v = new Vector();
            ByteArrayInputStream bIn = new ByteArrayInputStream(data);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            int b;
            while ((b = bIn.read()) != -1)  {
                if (b != 10)
                    bOut.write(b);
                if (b == 10) {
                    v.addElement(new String(bOut.toByteArray(), "UTF-8"));
                    bOut.reset();
                }
            }
            int count = v.size();
            String[] lines = new String[count];
            for (int i = 0; i < v.size(); i++) {
                lines[i] = (String) v.elementAt(i);
                lines[i] = replaceAll(lines[i], "^", "\n");
                if (lines[i].endsWith("\r"))
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }

            return lines;
        } catch(Exception ex) {}
        return null;
    }

    /**
     * Also called by computeFrameDelta after a gap of more than 5000 ms. In gameplay it marks
     * everything for redraw and queues char 1, which handlePlayKey answers by opening the type 0
     * dialog; in menus it records the current menu for restoring.
     */
    public final void showNotify() {
        if (loading)
            return;
        input.resetRead();

        switch (screenState) {
            case 2:
                if (world != null) {
                    markAllDrawPending();
                    input.push((byte)0, '\001');
                }
                break;

            case 1:
                rememberedMenuId = menuId;
                rememberedMenuMode = menuFlags;
                break;
        }
    }

    /**
     * Going to the background during gameplay injects the right soft-key code -22, so the game
     * reacts as if the player pressed it.
     */
    public final void hideNotify() {
        if (loading)
            return;
        input.resetRead();

        switch (screenState) {
            case 2:
                if (world != null)
                    keyPressed(-22);
                break;

            // Menu position is saved here the same way as in showNotify.
            case 1:
                rememberedMenuId = menuId;
                rememberedMenuMode = menuFlags;
                break;
        }
    }

    /**
     * The first matching case wins: a stopped loop paints black, a load paints only its bar, an
     * open dialog paints itself, and otherwise the picture depends on screenState, with state 3
     * drawing the game and then the band on top.
     */
    public final void paint(Graphics graphics) {
        if (!running) {
            fillArea(graphics, 0, 0, 128, 149, 0xff000000);
            return;
        }

        if (loading) {
            drawLoadingBar(graphics);
            // Loading also ends here once the bar is full, not only in the load methods.
            if (progressValue >= progressMax)
                loading = false;
            return;
        }

        if (dialog != null) {
            dialog.paint(graphics);
            return;
        }

        switch (screenState) {
            case 2:
                drawGame(graphics);
                break;

            case 0:
                drawLogo(graphics);
                break;

            case 3:
                drawGame(graphics);
                drawSplash(graphics);
                break;

            case 1:
                switch (menuId) {
                    case -1:
                        drawIntro(graphics);
                        break;

                    default:
                        drawMenu(graphics);
                        break;
                }
                break;

            default:
                fillArea(graphics, 0, 0, 128, 149, 0xff000000);
                break;
        }
    }

    /**
     * Phases 0 and 4 and above clear to black and show the intro text. Phases 2 and 3 show the
     * splash image centred, with phase 3 adding the prompt. Phase 1 draws a growing black disc
     * over text that was painted once.
     */
    private final void drawIntro(Graphics graphics) {
        switch (introPhase) {
            default:
                fillArea(graphics, 0, 0, 128, 149, 0xff000000);
                if (introText != null)
                    font.drawStringInBox(graphics, introText, 0, 0, 128, 149, 3);
                break;

            case 2:
            case 3:
                fillArea(graphics, 0, 0, 128, 149, 0xff000000);
                graphics.drawImage(splashImage, 64, 74, 3);
                if (introPhase == 3) {
                    // Toggles every 400 ms, so the prompt is visible for 400 ms and hidden for 400
                    // ms.
                    int blink = (int)((System.currentTimeMillis() / 400L) % 2L);
                    if (blink == 0) {
                        graphics.setClip(0, 0, 128, 149);
                        font.drawStringInBox(graphics, "- PRESS 5 -", 0, 129, 128, 20, 3);
                    }
                }
                break;

            case 1:
                if (introTextShown) {
                    font.drawStringInBox(graphics, introText, 0, 0, 128, 149, 3);
                    introTextShown = false;
                }
                graphics.setColor(0xff000000);
                // The disc is centred on (64, 74) with diameter twice introRadius, so a radius of
                // 149 covers the whole 128 by 149 screen.
                graphics.fillArc(64 - introRadius, 74 - introRadius, introRadius << 1, introRadius << 1, 0, 360);
                break;
        }
    }

    private final void drawMenu(Graphics graphics) {
        drawMenuBackground(graphics);
        drawMenuFrame(graphics);
    }

    /**
     * The world is drawn first, shifted by the negative scroll, and the HUD pieces then paint over
     * it.
     */
    private final void drawGame(Graphics graphics) {
        world.draw(graphics, -Stage.getScrollX(), -Stage.getScrollY());
        drawHud(graphics);
        drawBottomBanner(graphics);
    }

    private final void drawHud(Graphics graphics) {
        if (fullRedraw) {
            graphics.setClip(0, 0, 128, 149);
            fillArea(graphics, 0, 0, 128, 32, 0xff000000);
            graphics.setColor(0xffff0000);
            graphics.drawLine(0, 31, 128, 31);
            fullRedraw = false;
        }
        drawStatusBar(graphics);
        drawPlusButton(graphics);
    }

    /**
     * Energy is measured against 50: both the red component and the bar width are interpolated
     * with progress 50 - energy over 50, which is 0 at energy 50 and 50 at energy 0.
     */
    private static void drawStatusBar(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        if (drawPending[0]) {
            graphics.setColor(0xff727272);
            graphics.fillRect(0, 8, 51, 16);
            graphics.setColor(0xff000000);
            graphics.fillRect(1, 9, 49, 14);
            int r = Collision.interpolate(144, 0, 50 - player.energy, 50L);
            int w = Collision.interpolate(47, 0, 50 - player.energy, 50L);
            graphics.setColor(Collision.blend(r, 100, 100));
            graphics.fillRect(2, 10, w, 12);
            setDrawPending((byte)0, false);
        }
    }

    private static void drawPlusButton(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        if (drawPending[1]) {
            graphics.setColor(0xff8c5012);
            graphics.fillRect(105, 2, 21, 27);
            graphics.setColor(0xff404042);
            graphics.fillRect(106, 3, 19, 25);
            font.drawStringInBox(graphics, "+", 105, 2, 21, 27, 3);
            setDrawPending((byte)1, false);
        }
    }

    /**
     * Fills the bottom strip from y 117 to the screen bottom, with a red rule and a small red
     * arrow near the right edge.
     */
    private static void drawBottomBanner(Graphics graphics) {
        if (drawPending[3]) {
            graphics.setClip(0, 0, 128, 149);
            fillArea(graphics, 0, 117, 128, 32, 0xff000000);
            graphics.setColor(0xffff0000);
            graphics.drawLine(0, 117, 128, 117);
            drawArrow(graphics, 0xffff0000, 118, 131);
            setDrawPending((byte)3, false);
        }
    }

    /**
     * Draws three shrinking horizontal lines: x to x+5, then x+1 to x+4, then x+2 to x+3, one row
     * lower each time, forming a downward-pointing triangle.
     */
    private static void drawArrow(Graphics graphics, int color, int x, int y) {
        graphics.setColor(color);
        for (int i = 0; i < 3; i++) {
            int x1 = x + i;
            int y1 = y + i;
            int x2 = (x1 + 5) - (i << 1);
            graphics.drawLine(x1, y1, x2, y1);
        }
    }

    public static final void setDrawPending(byte idx, boolean val) {
        drawPending[idx] = val;
    }

    public static final void markAllDrawPending() {
        for (int i = 0; i < drawPending.length; i++)
            drawPending[i] = true;
        fullRedraw = true;
    }

    public static final void fillArea(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Moves the camera to the player and changes room when Stage.findRoomExit returns nonzero,
     * filling coords with the target. It then rebuilds visibleItems from enabled items on screen;
     * findItemAt searches only this list.
     */
    private static void updateItemVisibility() {
        byte coords[] = new byte[2];
        world.follow(player.getX(), player.getY());
        int v = Stage.findRoomExit(coords);
        if (v != 0)
            world.changeRoom(coords);
        visibleItems = null;
        visibleItems = new Vector<Monster>();
        for (int i = 0; i < levelItems.length; i++)
            if (levelItems[i].enabled && Stage.isOnScreen(levelItems[i].getLeft(), levelItems[i].getTop(), levelItems[i].getWidth(), levelItems[i].getHeight()))
                visibleItems.addElement(levelItems[i]);
    }

    /**
     * Stage 1 paints the logo on black, or a plain orange screen when the logo is turned off;
     * loadDrawn brackets the paint so loading waits for it.
     */
    private void drawLogo(Graphics graphics) {
        loadDrawn = false;

        switch (loadStage) {
            case 1:
                if (Mid.showLogo) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 149);
                    if (logoImage != null)
                        graphics.drawImage(logoImage, logoX, logoY, 20);
                } else {
                    graphics.setColor(0xffff9900);
                    graphics.fillRect(0, 0, 128, 149);
                }
                break;
        }

        loadDrawn = true;
    }

    private void drawMenuFrame(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        drawMenuTitle(graphics);
        drawMenuItems(graphics);
        drawHints(graphics, menuFlags);
    }

    /**
     * Most menus use their id as the langStrings index of the title. The language menu shows the
     * current language label, menu 8 borrows string 17, and menu 9 has no title.
     */
    private static void drawMenuTitle(Graphics graphics) {
        switch (menuId) {
            default:
                font.drawStringInBox(graphics, langStrings[menuId], 0, 0, 128, 20, 3);
                break;

            case 3:
                font.drawStringInBox(graphics, Mid.languageLabels[Mid.choiceIndex], 0, 0, 128, 20, 3);
                break;

            case 8:
                font.drawStringInBox(graphics, langStrings[17], 0, 0, 128, 20, 3);
                break;

            case 9:
                break;
        }
    }

    /**
     * maxWidth is a running maximum over the rows drawn so far, so the bar under row i is as wide
     * as the widest label from menuTop to i. Shift binds after minus, so x = 3 + ((122 - maxWidth)
     * >> 1); a width of 40 gives x 44.
     */
    private final void drawMenuItems(Graphics graphics) {
        int maxWidth = 0;
        int y = menuY;
        for (int i = menuTop; i <= menuBottom; i++) {
            String str;
            switch (menuId) {
                default:
                    str = langStrings[menuItems[i]];
                    break;

                case 3:
                    str = Mid.languageNames[i];
                    break;
            }
            int w = font.charsWidth(str.toCharArray());
            w += 2;
            if (w > maxWidth)
                maxWidth = w;
            int x = 3 + (122 - maxWidth >> 1);

            if (i == menuCursor) {
                byte idx = 0;

                switch (menuId) {
                    // In the level menu, a row at or beyond unlockedLevels gets the grey bar.
                    case 7:
                        if (i >= unlockedLevels)
                            idx = 1;
                        break;
                }
                drawSelectBar(graphics, x, y, maxWidth, idx);
            }

            graphics.setClip(0, 0, 128, 149);
            font.drawString(graphics, str, 64, y, 17);
            y += font.lineHeight + lineSpacing;
        }

        // Scroll arrows appear whenever the menu has more items than rows fit in the 105-pixel
        // frame.
        int scrollHint = 105 / (font.lineHeight + lineSpacing);
        if (scrollHint < menuItems.length)
            Dialog.drawArrowHeads(graphics, 0xffff0000);
    }

    private static void drawMenuBackground(Graphics graphics) {
        fillArea(graphics, 0, 0, 128, 149, 0xff000000);
        drawFrame(graphics, 3, 34, 122, 105);
    }

    /**
     * Draws an outer rectangle and a second one inset by 2 pixels, then a rounded rectangle on the
     * same inset box.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0xffff0000);
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
    }

    /**
     * Type 1 draws grey, used for locked levels; any other type draws red, 12 pixels high and
     * moved down by fontOffset.
     */
    public static final void drawSelectBar(Graphics graphics, int x, int y, int w, byte type) {
        graphics.setColor(type != 1 ? 0xffff0000 : 0x888888);
        graphics.drawRect(x, y + fontOffset, w, 12);
    }

    /**
     * Each menu flag bit picks one hint string: 0x1 and 0x10 are gated by showHintA, and 0x20,
     * 0x2, 0x4 and 0x8 by showHintB. All hints share the strip at y 139, the two groups using
     * different alignment values.
     */
    public static void drawHints(Graphics graphics, int flags) {
        graphics.setClip(0, 0, 128, 149);
        if ((flags & 0x1) == 1 && showHintA)
            font.drawStringInBox(graphics, langStrings[31], 2, 139, 124, 10, 6);
        if ((flags & 0x10) == 16 && showHintA)
            font.drawStringInBox(graphics, langStrings[19], 2, 139, 124, 10, 6);
        if ((flags & 0x20) == 32 && showHintB)
            font.drawStringInBox(graphics, langStrings[20], 2, 139, 124, 10, 10);
        if ((flags & 0x2) == 2 && showHintB)
            font.drawStringInBox(graphics, langStrings[32], 2, 139, 124, 10, 10);
        if ((flags & 0x4) == 4 && showHintB)
            font.drawStringInBox(graphics, langStrings[33], 2, 139, 124, 10, 10);
        if ((flags & 0x8) == 8 && showHintB)
            font.drawStringInBox(graphics, langStrings[34], 2, 139, 124, 10, 10);
    }

    /**
     * The inner fill is proportional to progress: 2 of 4 steps gives 118 * 2 / 4 = 59 pixels.
     */
    private static void drawLoadingBar(Graphics g) {
        fillArea(g, 0, 0, 128, 149, 0xff000000);
        g.setColor(0xffaa0000);
        g.fillRect(4, 143, 120, 4);
        g.setColor(0xff000000);
        g.fillRect(5, 144, 118, 2);
        g.setColor(0xffaa0000);
        g.fillRect(5, 144, (progressValue * 118) / progressMax, 2);
    }

    /**
     * frameTime advances by exactly 80 ms per logic step, so timings based on it follow game time
     * rather than the wall clock. In gameplay, a gameStarted flag set by the pause dialog leaves
     * for the menus instead of updating the world.
     */
    private void tickGame() {
        frameTime += 80L;
        processKeys();

        switch (screenState) {
            default:
                break;

            case 0:
                tickLoading();
                break;

            case 3:
                updateSplashPhase();
                break;

            case 1:
                switch (menuId) {
                    case -1:
                        tickIntro();
                        break;
                }
                break;

            case 2:
                if (!gameStarted)
                    world.update();
                else
                    enterMenu();
                break;
        }
    }

    /**
     * Frees all level and world data and reloads the splash image before reopening the menu;
     * showDialog has already set menuId 0 and flags 1.
     */
    private final void enterMenu() {
        unloadAll();
        loadSplashImage();
        input.resetRead();
        gameStarted = false;
        screenState = 1;
        changeMenu(menuId, menuFlags);
    }

    /**
     * Returns the dialog result. Type 0 is the in-game pause page: result 1 schedules the return
     * to the main menu, and the game is saved whatever the answer.
     */
    private static int showDialog(byte type) {
        int result = 0;
        switch (type) {
            case 1:
                result = Dialog.showPage(5, 3, langStrings[43].toCharArray(), langStrings[42].toCharArray(), font, Mid.canvas, 1);
                break;

            case 0:
                result = Dialog.showPage(5, 3, null, langStrings[42].toCharArray(), font, Mid.canvas, 1);
                if (result == 1) {
                    gameStarted = true;
                    menuId = 0;
                    menuFlags = 1;
                }
                saveGame();
                break;
        }
        return result;
    }

    /**
     * Records frameTime so that loading stage 1 measures its 1000 ms wait from this step.
     */
    private static  void addProgress(int value) {
        lastStepTime = frameTime;
        loadStage = loadStage + value;
    }

    /**
     * Stage 2 does not advance loadStage; it changes screenState to 1, so tickLoading is not
     * called again.
     */
    private void tickLoading() {
        switch (loadStage) {
            default:
                break;

            case 0:
                loadLogo();
                addProgress(1);
                break;

            case 1:
                if (!loadDrawn || frameTime - lastStepTime <= 1000L)
                    break;
                addProgress(1);
                break;

            case 2:
                unloadLogo();
                loadSplashImage();
                loadStrings();
                initIntro();
                screenState = 1;
                break;
        }
    }

    /**
     * Starts the intro at phase 2, so the splash image shows for 1000 ms; phase 3 then adds the
     * blinking prompt and opens the main menu after 5000 ms.
     */
    private final void initIntro() {
        menuId = -1;
        introPhase = 2;
        introText = "BRIGHTFORGE";
        stateStartTime = System.currentTimeMillis();
        introCount = 2;
    }

    /**
     * Phases 0 and 1 form a loop counted by introCount. Each end of phase 1 decrements it, so a
     * count of 2 goes to phase 0 with the second text, and on reaching 0 moves to the splash phase
     * 2.
     */
    private void tickIntro() {
        long now = System.currentTimeMillis();
        long delta = now - stateStartTime;

        switch (introPhase) {
            default:
                break;

            case 0:
                if (delta > 2000L) {
                    introRadius = 0;
                    stateStartTime = now;
                    introPhase = 1;
                    introTextShown = true;
                } else {
                    introRadius = Collision.interpolate(149, 0, delta, 1000L);
                }
                break;

            case 1:
                if (delta > 2000L) {
                    introCount--;
                    introRadius = 149;
                    stateStartTime = now;
                    switch (introCount) {
                        default:
                            introPhase = 0;
                            introText = "PRESENTS";
                            break;

                        case 0:
                            introPhase = 2;
                            introText = null;
                            break;
                    }
                } else {
                    introRadius = Collision.interpolate(0, 149, delta, 2000L);
                }
                break;

            case 2:
                if (delta > 1000L) {
                    stateStartTime = now;
                    introPhase = 3;
                }
                break;

            case 3:
                if (delta > 5000L)
                    changeMenu((byte)0, (byte)1);
                break;
        }
    }

    /**
     * Ids 9, 10 and 11 are actions rather than pages: 10 clears the cheats and the save, 9 shows a
     * page and restarts the game, and 11 shows the page with the game-over image. All other ids
     * open a page, pushing the current one first when mode has bit 0x4 and otherwise emptying the
     * stack.
     */
    private void changeMenu(byte id, byte mode) {
        switch (id) {
            default:
                if ((mode & 0x4) == 4)
                    pushMenu();
                else
                    menuDepth = -1;
                menuId = id;
                menuFlags = mode;
                menuCursor = 0;
                menuTop = 0;
                menuItems = menuItemTable[id];
                showHintA = true;
                showHintB = true;
                recalcMenuLayout();
                break;

            case 10:
                resetCheatState();
                Mid.deleteStore("ts");
                changeMenu((byte)0, (byte)1);
                break;

            case 9:
                Dialog.showPage(0, 1, langStrings[44].toCharArray(), null, font, this, 1);
                restartGame();
                break;

            case 11:
                Dialog.showPage(0, 5, langStrings[45].toCharArray(), null, font, this, 4, gameOverImage);
                changeMenu((byte)0, (byte)1);
                break;
        }
    }

    /**
     * Unpacks the saved scroll byte, so 0x23 gives menuTop 2 and menuCursor 3, then restores the
     * menu id, items and flags. menuDepth drops only after recalcMenuLayout has run.
     */
    private void popMenu() {
        int scroll = savedScrollPos[menuDepth];
        menuTop = scroll >> 4;
        menuCursor = scroll & 0xf;
        menuId = savedMenuIds[menuDepth];
        menuItems = menuItemTable[savedMenuIds[menuDepth]];
        menuFlags = savedFlags[menuDepth];
        recalcMenuLayout();
        menuDepth--;
    }

    /**
     * With lineHeight 10 and lineSpacing 10, 105 / 20 gives 5 rows. For five items the block is 5
     * * 20 - 10 = 90 pixels high, so the offset is (105 - 90) >> 1 = 7 and menuY is 41.
     */
    private void recalcMenuLayout() {
        int frameHeight = 105;
        visibleRows = frameHeight / (font.lineHeight + lineSpacing);
        if (visibleRows > menuItems.length)
            visibleRows = menuItems.length;
        int totalH = visibleRows * (font.lineHeight + lineSpacing) - lineSpacing;
        int offset = frameHeight - totalH >> 1;
        menuY = 34 + offset;
        updateMenuRange();
    }

    /**
     * The cursor keeps only its low four bits when packed next to menuTop.
     */
    private void pushMenu() {
        menuDepth++;
        savedMenuIds[menuDepth] = menuId;
        savedFlags[menuDepth] = menuFlags;
        savedScrollPos[menuDepth] = (byte)(menuTop << 4);
        savedScrollPos[menuDepth] |= (byte)(menuCursor & 0xf);
    }

    /**
     * menuBottom is min(menuTop + visibleRows, item count) - 1; with menuTop 1, 5 rows and 5 items
     * that is 4.
     */
    private void updateMenuRange() {
        int end = menuTop + visibleRows - 1;
        menuBottom = (end < menuItems.length ? menuTop + visibleRows : menuItems.length) - 1;
    }

    /**
     * Held keys are applied first, then every queued char is dispatched: kind 0 as a press and
     * kind 1 as a release. Other kinds are skipped without resetting kind.
     */
    private void processKeys() {
        if (input == null)
            return;
        if (anyKeyHeld)
            processHeldKeys();
        while (input.hasChar)  {
            char c = input.nextChar();
            switch (input.kind) {
                case 0:
                    dispatchKey(c);
                    break;

                case 1:
                    dispatchKeyRelease(c);
                    break;

                default:
                    continue;
            }
            input.kind = -100;
        }
    }

    /**
     * Only gameplay reacts, and only one held key acts per tick, in the order up, down, left,
     * right, fire.
     */
    private void processHeldKeys() {
        if (screenState == 2) {
            if (keyHeld[0])
                walkUp();
            else if (keyHeld[1])
                walkDown();
            else if (keyHeld[2])
                walkLeft();
            else if (keyHeld[3])
                walkRight();
            else if (keyHeld[4])
                fire();
        }
    }

    /**
     * From action 0 the case falls through, so a first press switches to walking with the walk
     * animation for the new direction and moves in the same call. In action 1 it only moves, and
     * other actions ignore the key.
     */
    private static void walkRight() {
        player.setDirection((byte)3);
        switch (player.action) {
            case 0:
                player.setAction((byte)1, Stage.currentTime());
                player.setAction((byte)0, Player.walkFrames[player.direction], true);
            case 1:
                player.moveRight();
                break;
        }
    }

    /**
     * Same pattern as walkRight, facing direction 2 and moving left.
     */
    private static void walkLeft() {
        player.setDirection((byte)2);
        switch (player.action) {
            case 0:
                player.setAction((byte)1, Stage.currentTime());
                player.setAction((byte)0, Player.walkFrames[player.direction], true);
            case 1:
                player.moveLeft();
                break;
        }
    }

    /**
     * Same pattern as walkRight, facing direction 0 and moving up.
     */
    private static void walkUp() {
        player.setDirection((byte)0);
        switch (player.action) {
            case 0:
                player.setAction((byte)1, Stage.currentTime());
                player.setAction((byte)0, Player.walkFrames[player.direction], true);
            case 1:
                player.moveUp();
                break;
        }
    }

    /**
     * Same pattern as walkRight, facing direction 1 and moving down.
     */
    private static void walkDown() {
        player.setDirection((byte)1);
        switch (player.action) {
            case 0:
                player.setAction((byte)1, Stage.currentTime());
                player.setAction((byte)0, Player.walkFrames[player.direction], true);
            case 1:
                player.moveDown();
                break;
        }
    }

    private static void fire() {
        player.fireIfReady();
    }

    private void dispatchKey(char c) {
        switch (screenState) {
            case 0:
                // On the loading screen, keys only feed the cheat matcher.
                handleLoadingKey(c);
                break;
            case 1:
                handleMenuKey(c);
                break;
            case 2:
                // Reached only while the player is alive.
                if (player.isAlive())
                    handlePlayKey(c);
                break;
            case 3:
                skipSplashOnKey(c);
                break;
        }
    }

    private void handleLoadingKey(char c) {
        matchCheatChar(c);
        return;
    }

    /**
     * Chars 5 and '2' move up, 6 and '8' move down, 1 goes back, and 0, 2 and '5' select; during
     * the intro only selection is accepted. Left and right keys do nothing here beyond the intro
     * check.
     */
    private void handleMenuKey(char c) {
        switch (c) {
            default:
                break;

            case 4:
            case '6':
                if (menuId == -1)
                    return;
                break;

            case 3:
            case '4':
                if (menuId == -1)
                    return;
                break;

            case 5:
            case '2':
                if (menuId == -1)
                    return;
                menuCursor = menuCursor - 1 >= 0 ? menuCursor - 1 : 0;
                // Scrolls the window up by one when the cursor reaches the top visible row,
                // clamping menuTop at 0.
                if (menuCursor <= menuTop) {
                    menuTop = menuTop - 1 >= 0 ? menuTop - 1 : 0;
                    updateMenuRange();
                }
                break;

            case 6:
            case '8':
                if (menuId == -1)
                    return;
                menuCursor = menuCursor + 1 < menuItems.length ? menuCursor + 1 : menuItems.length - 1;
                // With 5 items and 3 visible rows, moving the cursor to 2 reaches menuBottom 2, so
                // menuTop becomes 1 and menuBottom 3, leaving one row visible below the cursor.
                // menuTop is capped at the item count minus visibleRows.
                if (menuCursor >= menuBottom && menuItems.length > menuBottom + 1) {
                    menuTop = menuTop + 1 < menuItems.length - visibleRows ? menuTop + 1 : menuItems.length - visibleRows;
                    updateMenuRange();
                }
                break;

            case 1:
                if (menuId == -1)
                    return;
                switch (screenState) {
                    case 1:
                        if (restoreRequested) {
                            showDialog((byte)1);
                            changeMenu(rememberedMenuId, rememberedMenuMode);
                            restoreRequested = false;
                        } else if (menuDepth >= 0)
                            popMenu();
                        break;
                }
                break;

            case 0:
            case 2:
            case '5':
                switch (menuId) {
                    case -1:
                        if (introPhase == 3)
                            changeMenu((byte)0, (byte)1);
                        break;
                    default:
                        handleMenuItem(menuItems[menuCursor]);
                        break;
                }
                break;
        }
        // In the level menu, hint A is shown only while the cursor is on a playable level.
        if (menuId == 7)
            showHintA = menuCursor < unlockedLevels;
    }

    /**
     * item is the selected langStrings index taken from menuItemTable, which is how one case can
     * serve the same item in several menus. Items that open sub-pages pass mode 5, which includes
     * bit 0x4, so back returns to the calling menu.
     */
    private void handleMenuItem(int item) {
        switch (menuId) {
            default:
                switch (item) {
                    default:
                        break;

                    case 44:
                        restartGame();
                        break;

                    case 30:
                        unloadAll();
                        loadSplashImage();
                        screenState = 1;
                        menuDepth = -1;
                        changeMenu((byte)0, (byte)1);
                        break;

                    case 10:
                        // The info text has its URL placeholder replaced by the active URL in
                        // upper case before it is shown.
                        Dialog.showPage(0, 1, replaceAll(langStrings[63], "$MGINFOURL", Mid.activeUrl.toUpperCase()).toCharArray(), langStrings[10].toCharArray(), font, this, 1);
                        break;

                    case 12:
                        Dialog.showPage(0, 1, (new StringBuffer()).append(langStrings[27]).append("    V.").append(Mid.appVersion).append(langStrings[28]).toString().toCharArray(), langStrings[12].toCharArray(), font, this, 4);
                        break;

                    case 23:
                        Dialog.showPage(0, 1, langStrings[25].toCharArray(), langStrings[23].toCharArray(), font, this, 4);
                        break;

                    case 24:
                        Dialog.showPage(0, 1, langStrings[26].toCharArray(), langStrings[24].toCharArray(), font, this, 4);
                        break;

                    case 11:
                        Dialog.showPage(0, 1, langStrings[26].toCharArray(), langStrings[24].toCharArray(), font, this, 4);
                        break;

                    case 13:
                        // Exit confirmation: a result of 1 stops runLoop, and any other answer
                        // returns to the main menu.
                        int result = Dialog.showPage(1, 1, langStrings[36].toCharArray(), null, font, this, 48);
                        if (result == 1) {
                            running = false;
                            return;
                        }
                        changeMenu((byte)0, (byte)1);
                        break;

                    case 37:
                    case 38:
                    case 39:
                    case 40:
                        // Level rows map to levels by cursor position, so rows beyond
                        // unlockedLevels are ignored.
                        if (menuCursor < unlockedLevels) {
                            levelIndex = (byte)menuCursor;
                            switch (levelIndex) {
                                default:
                                    restartGame();
                                    break;

                                case 0:
                                    restartGame();
                                    break;
                            }
                        }
                        break;

                    case 15:
                        // Continues from the highest unlocked level.
                        levelIndex = (byte)(unlockedLevels - 1);
                        switch (levelIndex) {
                            default:
                                restartGame();
                                break;

                            case 0:
                                restartGame();
                                break;
                        }
                        break;

                    case 14:
                        // New game: after confirmation it wipes the save, resets progress,
                        // unlocked levels (four if cheat 0 was entered), level and lives, saves,
                        // and opens the level menu. A refusal returns to the previous menu.
                        result = Dialog.showPage(1, 1, langStrings[16].toCharArray(), null, font, this, 3);
                        if (result == 1) {
                            Mid.deleteStore("ts");
                            score = 0;
                            unlockedLevels = cheatUnlocked[0] ? (byte)4 : (byte)1;
                            score = 0;
                            levelIndex = 0;
                            startLives = 3;
                            saveGame();
                            changeMenu((byte)7, (byte)5);
                            // changeMenu with mode 5 has just pushed the current menu; overwriting
                            // that entry makes back from the level menu go to the main menu
                            // instead.
                            savedMenuIds[menuDepth] = 0;
                            savedFlags[menuDepth] = 1;
                        } else {
                            popMenu();
                        }
                        break;

                    case 7:
                        // With a readable save it opens menu 1 for continue or new game; otherwise
                        // it goes straight to level selection.
                        if (loadGame())
                            changeMenu((byte)1, (byte)5);
                        else
                            changeMenu((byte)7, (byte)5);
                        break;

                    case 8:
                        changeMenu((byte)2, (byte)5);
                        break;

                    case 9:
                        changeMenu((byte)6, (byte)5);
                        break;

                    case 18:
                        changeMenu((byte)3, (byte)5);
                        break;

                    case 21:
                        break;

                    case 22:
                        break;
                }
                break;

            case -1:
                running = false;
                unloadSplashImage();
                restartGame();
                running = true;
                break;

            case 3:
                break;
        }
    }

    /**
     * Only gameplay handles releases, and only while the player is alive.
     */
    private void dispatchKeyRelease(char c) {
        switch (screenState) {
            default:
                break;

            case 1:
                break;

            case 2:
                if (player.isAlive())
                    handlePlayKeyRelease(c);
                break;
        }
    }

    /**
     * Releasing a direction clears its held slot and tells the player to stop that walk; releasing
     * fire only clears slot 4.
     */
    private static void handlePlayKeyRelease(char c) {
        switch (c) {
            default:
                break;

            case 3:
            case '4':
                setKeyHeld((byte)2, false);
                player.stopWalkingLeft();
                break;

            case 4:
            case '6':
                setKeyHeld((byte)3, false);
                player.stopWalkingRight();
                break;

            case 5:
            case '2':
                setKeyHeld((byte)0, false);
                player.stopWalkingUp();
                break;

            case 6:
            case '8':
                setKeyHeld((byte)1, false);
                player.stopWalkingDown();
                break;

            case 0:
            case 2:
            case '5':
                setKeyHeld((byte)4, false);
                break;
        }
    }

    /**
     * Char 1 opens the pause dialog; because the dialog paints over the game, input and held keys
     * are cleared afterwards and everything is redrawn. Direction and fire keys set their held
     * slot and act at once, and processHeldKeys repeats them on later ticks.
     */
    private void handlePlayKey(char c) {
        switch (c) {
            default:
                break;

            case '0':
                break;

            case 1:
                player.updateSprite();
                showDialog((byte)0);
                input.resetRead();
                clearKeyStates();
                markAllDrawPending();
                break;

            case 3:
            case '4':
                setKeyHeld((byte)2, true);
                walkLeft();
                break;

            case 4:
            case '6':
                setKeyHeld((byte)3, true);
                walkRight();
                break;

            case 5:
            case '2':
                setKeyHeld((byte)0, true);
                walkUp();
                break;

            case 6:
            case '8':
                setKeyHeld((byte)1, true);
                walkDown();
                break;

            case 2:
            case '5':
                setKeyHeld((byte)4, true);
                fire();
                break;
        }
    }

    /**
     * Ignored during loads and while the player is dead in gameplay; otherwise the code goes to
     * TextInput, and processKeys reads it on the next tick.
     */
    public final void keyPressed(int keyCode) {
        if (!loading) {
            if (screenState == 2 && !player.isAlive())
                return;
            input.pressKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading) {
            if (screenState == 2 && !player.isAlive())
                return;
            input.releaseKey(keyCode);
        }
    }

    // main loop: fixed 80 ms logic steps, repaint only after at least one step ran
    public final void runLoop() {
        input.resetRead();
        lastTickTime = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;
        while (running) {
            tickRan = false;
            // Deltas are capped at 140 ms, so an accumulator of 30 plus 140 runs two ticks and
            // keeps 10 ms.
            frameAccumulator = (int) (frameAccumulator + computeFrameDelta());
            while (frameAccumulator >= 80 && running) {
                tickRan = true;
                tickGame();
                frameAccumulator = frameAccumulator - 80;
            }
            if (tickRan) {
                // Visibility is rebuilt once per painted frame, after all ticks that ran in it.
                if (screenState == 2)
                    updateItemVisibility();
                repaint();
                serviceRepaints();
            }
            try {
                // The 15 ms sleep leaves time for the system and event threads between frames.
                Thread.sleep(15L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        input.resetRead();
    }

    /**
     * Returns wall time since the previous call, capped at 140 ms, while totalElapsed gets the
     * full value. A gap over 5000 ms is treated like returning from the background and calls
     * showNotify on the canvas.
     */
    public static final long computeFrameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastTickTime;
        lastTickTime = now;
        totalElapsed += delta;
        if (delta > 5000L)
            Mid.canvas.showNotify();
        if (delta < 140L)
            return delta;
        return 140L;
    }

    /**
     * Stands in for player data when no player exists: a true flag followed by the first initial
     * score.
     */
    private static final void writeDefaultSave(DataOutputStream out) {
        try {
            out.writeBoolean(true);
            out.writeInt(Player.initialScores[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every record in "ts" and writes a single new one: level byte, unlocked-levels byte,
     * score int, then the player's data. Failures are printed and not passed on.
     */
    public static final void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("ts", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement())
                store.deleteRecord(records.nextRecordId());
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bOut);
            out.writeByte(levelIndex);
            out.writeByte(unlockedLevels);
            out.writeInt(score);
            if (player != null)
                player.save(out);
            else
                writeDefaultSave(out);
            byte[] data = bOut.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the first record in the same field order that saveGame writes. A missing store makes
     * openRecordStore throw, and an empty store makes nextRecord throw, so both return false. A
     * player is created if needed so that loadWorld later keeps the loaded state.
     */
    private static boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("ts", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bIn = new ByteArrayInputStream(records.nextRecord());
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(bIn);
            levelIndex = in.readByte();
            unlockedLevels = in.readByte();
            score = in.readInt();
            if (player == null)
                player = new Player();
            player.load(in);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // replaces palette entries in the PLTE chunk of a PNG and updates the chunk checksum
    public static boolean patchPalette(byte[] png, short[][] colors) {
        int pos = 8;
        while (true) {
            if (pos >= png.length)
                return false;
            int length = (png[pos] << 24) + ((png[pos + 1] & 0xff) << 16) + ((png[pos + 2] & 0xff) << 8) + (png[pos + 3] & 0xff);
            if (png[pos + 4] == 80 && png[pos + 5] == 76 && png[pos + 6] == 84 && png[pos + 7] == 69) {
                int dataStart = pos + 8;
                for (int i = 0; i < colors.length; i++) {
                    int entry = dataStart + colors[i][0] * 3;
                    png[entry] = (byte) (colors[i][1] & 0xff);
                    png[entry + 1] = (byte) (colors[i][2] & 0xff);
                    png[entry + 2] = (byte) (colors[i][3] & 0xff);
                }
                long crc = crc32(png, pos + 4, length + 4);
                int crcPos = pos + 8 + length;
                png[crcPos] = (byte) ((crc & ~0xffffffL) >> 24);
                png[crcPos + 1] = (byte) ((crc & 0xff0000L) >> 16);
                png[crcPos + 2] = (byte) ((crc & 0xff00L) >> 8);
                png[crcPos + 3] = (byte) (crc & 0xffL);
                return true;
            }
            pos = pos + 8 + length + 4;
        }
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, as PNG uses. The 256-entry table
     * is built on the first call; the register starts at all ones and the result is complemented
     * and masked to an unsigned 32-bit value.
     */
    private static long crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                int bits = 8;
                while (--bits >= 0) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                        continue;
                    }
                    value >>>= 1;
                }
                crcTable[n] = value;
            }
        }
        int crc = -1;
        while (--length >= 0)
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        return ~crc & 0xffffffffL;
    }

    /**
     * Splits on every separator and turns empty fields into null: "a,,b" gives {"a", null, "b"},
     * "a," gives {"a", null}, and "" gives {null}.
     */
    public static String[] split(String str, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int pos = str.indexOf(separator);
        while (pos >= 0) {
            String part = str.substring(start, pos);
            if (part.equals(""))
                part = null;
            parts.addElement(part);
            start = pos + 1;
            pos = str.indexOf(separator, start);
        }
        String last = str.substring(start, str.length());
        if (last.equals(""))
            last = null;
        parts.addElement(last);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) parts.elementAt(i);
        return result;
    }
}
