/*
 * Runs a tile-based squad battle on a full-screen MIDP canvas. A background thread started in
 * showSplash ticks about every 60 ms. Each tick drives the menu, or in battle the two path finders
 * and updateGame, then repaints. Levels are found by loadLevelIndex and read from packed resource
 * files by loadLevel and readLevelUnits. They fill five unit lists and a static object table,
 * which painting, key handling and the mission checks all share. Key presses become commands that
 * switch camera modes, move a tile cursor, or pick squad units and give them orders in command
 * mode.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Also serves as the Runnable behind the game loop, and as the player listener that passes end,
 * error and stop events to SoundManager.
 */
public final class UfoGameCanvas extends FullCanvas implements Runnable, PlayerListener {

    /**
     * The constructor sets this to the newest canvas, so other code reaches the game statically;
     * code here also calls instance.getText.
     */
    public static UfoGameCanvas instance = null;

    /**
     * Loop flag for run. Once it is cleared, the loop ends, SoundManager.stop runs and the MIDlet
     * is destroyed.
     */
    public boolean running = false;

    //stavy, ve kterych se muze aplikace nachazet
    public final static byte SCREEN_MENU      = 1;
    /**
     * Loading is the initial state. In it, paint shows the background and progress bar, and run
     * does not repaint, so only explicit repaints from the loaders reach the screen.
     */
    public final static byte SCREEN_LOADING   = 2;
    /**
     * In the game state, run ticks the path finders and updateGame, and paint draws the battle
     * view.
     */
    public final static byte SCREEN_GAME      = 3;

    //aktualni stav
    public static byte screenState = SCREEN_LOADING;

    //menu hry
    public GameScreen menu;

    //postup nahravani pro progressbar
    public static int progress = 0;
    /**
     * Zero hides the bar. startGame sets it to the text line total, and releaseImages(true) adds 2
     * per startup image, while the loaders raise progress as they read.
     */
    public static int progressMax = 0;

    //tile mapa
    public static TileMap      map = null;

    //vstup ze stisknutych klaves
    private int                pressedKeys = 0;
    /**
     * pressedKeys above holds the held directions as bits: 1 left, 2 right, 4 up, 8 down. Repeat
     * movement waits until this time, which setKeyBit puts 200 ms after the press.
     */
    private long               pressedKeysUntil = 0;

    //aktualni pozice mapy
    private int                cameraX = 0;
    /**
     * The view origin in pixels last computed by centerCameraOn or updateCamera. It is passed to
     * map.setViewPosition only when it differs from map.viewX and viewY.
     */
    private int                cameraY = 0;

    //povoleni posunu plochy nebo kurzoru v herni plose
    public boolean             inputEnabled = true;

    //posouvame plochou nebo kurzorem?
    private boolean            followCursor = true;

    //pozice kurzoru v herni plose
    private int                cursorX;
    /**
     * cursorX and cursorY are the cursor's tile in map coordinates, kept in step with
     * map.selectedX and selectedY.
     */
    private int                cursorY;
    /**
     * The tile before the last cursor move. moveCursor measures distances from it to decide
     * whether the cursor is approaching a unit and should snap onto it.
     */
    private int                prevCursorX;
    private int                prevCursorY;
    /**
     * Index into unitLists[1] of the unit framed in the command HUD. It is -1 until selectUnit
     * sets it, and moveSelection steps it with wraparound.
     */
    private int                selectedIndex = -1;
    /**
     * True while the overview map replaces the iso view. paint then draws through map.paint only
     * when mapNeedsRedraw is set.
     */
    public boolean             mapView       = false;
    /**
     * The enemy under the cursor when it is visible, or any enemy there while toggles[0] is set.
     * updateUnitStatus refreshes it; move orders turn into attacks on it.
     */
    public Unit                targetEnemy = null;
    /**
     * True when the cursor tile holds a squad unit other than a type 16 unit whose target is
     * controlled.
     */
    public boolean             cursorOnSquadUnit = false;
    /**
     * True when the cursor tile holds a type 16 squad unit whose target is controlled. A plain
     * move is never issued onto such a tile.
     */
    public boolean             cursorOnCapture = false;
    /**
     * True when the cursor tile has a height above zero. The marker then turns grey and most
     * command icons are suppressed.
     */
    public boolean             cursorBlocked = false;

    /**
     * The selected squad units in list order, rebuilt by rebuildSelection. Element 0 decides the
     * self-heal case, where slot type 34 is used with order type 4.
     */
    private Unit[]             selectedUnits = null;

    /**
     * The unit matching the level's target id. Reporting it destroyed wins a type 1 mission; in a
     * type 2 mission it is kept out of every list.
     */
    public Unit                targetUnit = null;
    /**
     * A tile rectangle (x0, y0, x1, y1) read for mission types 2 and 3. checkMissionEnd converts
     * it to pixels with the far edge one tile wider.
     */
    public short[]             targetArea = null;
    /**
     * The tile rectangle a squad unit must enter in a type 3 mission before the target area
     * counts.
     */
    public short[]             spyArea = null;
    /**
     * The low nibble of the level's first byte, with the mission rules checked in checkMissionEnd.
     * overrideMission forces 0, where destroying every enemy except type 22 wins.
     */
    public byte                missionType = 0;
    /**
     * Half of Unit.hitBonusByLevel for the first starting unit's level, using integer division. It
     * is set in loadLevel.
     */
    public byte                leaderHitBonus = 0;
    /**
     * The largest maxHealth / 100 among the starting squad units, -1 until a level is read. The
     * enemy value below is built the same way from list 2.
     */
    public short               maxSquadHealth = -1;
    public short               maxEnemyHealth = -1;

    /**
     * Twenty slots, of which assignUnitIds fills the first three with newly named units.
     */
    public static Unit[] unitIdPool = null;

    /**
     * One six-byte row per map found by loadLevelIndex. [0] is the mission byte's high nibble, or
     * 6 when the block has text. [1] is the mission type. [2] and [3] start at 0. [4] counts type
     * 91 units. [5] packs the pack number and block file number.
     */
    public static byte[][] levelIndex = null;

    /**
     * removeUnit sets entry [type - 18][2] to 1 when a unit of type 18 to 22 is removed with no
     * health left.
     */
    public byte[][] enemyStates;

    /**
     * Cursor steps taken since a direction was last released. From the first step on, held keys
     * move 2 tiles per tick, or 5 on the overview map.
     */
    private int          moveSteps = 0;
    /**
     * Chooses the stepping rule in moveCursor. When true, each direction changes one coordinate;
     * otherwise steps follow the parity-based staggered rule.
     */
    private boolean      isometric = true;
    /**
     * Set together with inCommandMode by selectUnit. While it is set, the HUD panel is drawn, and
     * while no target is set LEFT and RIGHT step through squad units.
     */
    private boolean      inMoveMode = false;
    /**
     * Command mode stops the follow camera and the enemy unseen counters, and passes true to every
     * unit update.
     */
    public boolean       inCommandMode = false;
    /**
     * In command mode this is false while units are being picked and true while the cursor places
     * an order target.
     */
    public boolean       commandTargetSet = false;
    /**
     * True when any squad unit's slot 1 holds item type 38, as found by updateEnemyScanFlag.
     */
    public boolean       enemyScanActive = false;

    //Casovace
    private long         selectTimeout = -1;
    /**
     * The next time updateGame rescans for the unit to follow. addUnit zeroes it when a unit joins
     * list 3, so the rescan happens on the next tick.
     */
    private long         scanTimer = 0;
    /**
     * checkMissionEnd runs from updateGame at most every 2 s. Callers passing a destroyed unit can
     * also invoke it at any time.
     */
    private long         missionCheckTimer = 0;
    /**
     * updateUnitStatus reruns every 500 ms, so the cursor flags follow units that walk onto or off
     * the cursor tile.
     */
    private long         visibilityTimer = 0;
    private long         missionEndTime = -1; //prodleva mezi koncem kola a zobrazenim vysledku
    private byte         missionResult = -1; //1 - vyhra, 2 - prohra
    /**
     * The end time of the previous updateGame. updateEnemyVisibility adds the time since then to
     * each out-of-sight enemy's counter.
     */
    private long         lastTickTime = 0;

    /**
     * The time of the next banner animation step: 70 ms between steps, then a 1 s rest after each
     * cycle.
     */
    private long         blinkTimer = 0;
    /**
     * Animates the command banner. The low nibble counts 1 to 4 while bit 0x10 is clear, then from
     * 20 (0x14) counts down to 0x10 and resets to 0. The nibble picks the sprite row and the text
     * colour.
     */
    private byte         blinkPhase = 0;

    /**
     * The unit the camera follows outside command mode. removeUnit clears it when that unit
     * leaves.
     */
    private Unit         selectedUnit = null;
    /**
     * The state of the followed unit. Another unit takes over only with a strictly higher state,
     * and updateGame lowers this value when the followed unit's state drops.
     */
    private byte         followPriority = -1;

    /**
     * In modes 0 and 2, updateGame follows a unit; mode 2 skips the periodic rescan. Mode 1 still
     * follows but shows the cursor marker. Mode 3 stops following, so the cursor moves freely.
     */
    public byte          cameraMode = 0;

    /**
     * Order kinds available to the current selection, merged by getValidSlots over the selected
     * units. orderIndex picks one, # cycles it, and -1 means there are none.
     */
    private byte[]       orderTypes = null;
    private byte         orderIndex = -1;

    /**
     * The time of the next message step. A scrolling message first waits 1.5 s, then steps every
     * 30 ms; a static one expires after 3 s. -1 means no message.
     */
    private long         messageTimer = -1;
    private String       message = null;
    /**
     * The pixel offset of a message wider than the screen. It advances 3 px per step until it
     * passes the text width plus 10; -1 marks a message that does not scroll.
     */
    private short        messageScroll = -1;
    /**
     * The colour of the unit that spoke the message, from Unit.squadColors.
     */
    private int          messageColor = 0;
    /**
     * Shows the top label line, enables its scrolling in updateGame, and pushes the command banner
     * down by one text line.
     */
    public boolean       messageScrolling = false;
    public boolean showHud = true;
    /**
     * Index into hudStrings of the top label set by showLabel; -1 before any label.
     */
    private byte         labelIndex = -1;
    private short        labelWidth = -1;
    private short        labelScroll = -1;
    /**
     * Set only for labels wider than the screen. The label then moves 2 px every 20 ms and
     * restarts at -screenWidth after passing labelWidth.
     */
    private long         labelTimer = -1;

    /**
     * Lines of text resource 7. Entries 0 to 2 are the labels passed to showLabel, 3 is the
     * command banner, and 4 to 13 become Unit.rankNames.
     */
    private static String[] hudStrings = null;

    /**
     * paint rebuilds the iso view only while this is set. On the overview map it is mapNeedsRedraw
     * that matters, and paint clears that flag after drawing.
     */
    public boolean          needRedraw = true; //je potreba kompletni prekresleni herni plochy
    public boolean          mapNeedsRedraw = false;//je potreba kompletni nakresleni miniplochy

    //seznamy jednotek: 0 = prekazky, 1 = nase jednotky, 2 = nepratele, 4 = znicene jednotky
    public Unit[][]          unitLists = new Unit[5][];
    /**
     * Each row holds type, tile x, tile y and health, then a screen x and y precomputed by
     * isoToScreen from the position times 16.
     */
    public short[][]          objects = null; //staticke objekty na mape
    //obsazene pozice
    public short[][]      occupancy = null;

    /**
     * Inclusive image index ranges, one per images_g.pnr resource. loadImages opens file g only
     * when a flagged image in its range is missing.
     */
    private static final short [][] imageRanges =     {{0,   13 },
                                                        { 14, 33 },
                                                        {34, 48 },
                                                        {49, 51 },
                                                        {52, 58 },
                                                        { 59, 103 }};

    /**
     * Sized to the last range end plus 1 plus 12, which gives 116 slots. Slots from 91 on also
     * take loadUnitImages' sprite pairs, 91 + 2x and 92 + 2x for x from 0 to 5, reaching 102.
     */
    public static Image[] images = null;
    /**
     * Per-slot flags saying which images the current level or startup wants. releaseImages sets
     * them and drops unflagged images below 91.
     */
    public static boolean[] imageNeeded = null;

    //uvodni obrazovka
    private static Image logoImage = null;
    /**
     * When the logo screen ends; run starts the game once it has passed. -1 means no logo timer is
     * running.
     */
    private long         splashEndTime = -1;
    public static Image backgroundImage = null;
    private static Image titleImage = null;
    /**
     * The loading background is drawn once. Later loading paints redraw only the progress bar over
     * it.
     */
    private boolean firstPaint = true;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Squad and enemy routes are worked by separate finders, and run interleaves their update
     * calls.
     */
    private PathFinder squadPathFinder = null;
    private PathFinder enemyPathFinder = null;

    //textove retezce pro pouziti hrou
    public static String[][] textTable = null;
    /**
     * Lines of text resource 8.
     */
    public static String[] titles = null;

    //velikost herniho platna v pixelech
    public int screenWidth = -1;
    /**
     * Both are -1 until the first loading paint copies the canvas size. readLevelUnits sizes the
     * TileMap from them, so that paint must come before a level loads.
     */
    public int screenHeight = -1;

    /**
     * Static guard that lets startGame run once, although the splash timer, a key press or
     * showSplash may each call it.
     */
    private static boolean gameStarted = false;

    //poradi seznamu jednotek pri updatu
    private static final byte[] layerOrder = new byte[4];
    static {
        // updateGame updates lists 0 to 3 in this order. List 4, the destroyed units, is not in it
        // and is never updated.
        layerOrder[0] = 0;
        layerOrder[1] = 1;
        layerOrder[2] = 2;
        layerOrder[3] = 3;
    }

    //velikost a pozice progressbaru na obrazovce
    private int barWidth = 0;
    /**
     * Progress bar geometry, computed on first draw: a 4 px margin on each side, 10 px tall, 2 px
     * above the bottom edge.
     */
    private int barHeight = 0;
    private int barX = 0;
    private int barY = 0;

    /**
     * requestRepaint repaints at most once per 100 ms and drops calls made in between.
     */
    private long repaintTime = 0;

    public boolean isPaused = false;

    /**
     * 24 tile offsets around a centre, ordered roughly by distance: the 8 neighbours, then the
     * straight, knight-move and diagonal offsets two tiles out. They spread units around a start
     * cell or a move target.
     */
    private final byte[][] neighborOffsets = {{-1, 0}, {1, 0}, {0, -1}, {0, 1},
                                    {-1, -1}, {1, -1}, {-1, 1}, {1, 1},
                                    {-2, 0}, {2, 0}, {0, -2}, {0, 2},
                                    {-2, -1}, {+2, -1}, {-1, -2}, {-1, +2},
                                    {-2, +1}, {+2, +1}, {+1, -2}, {+1, +2},
                                    {-2, -2}, {2, -2}, {-2, 2}, {2, 2}};

    /**
     * The last ten key codes, newest at index 0, shifted on every battle key press by
     * checkCheatCode.
     */
    private int[] recentKeys = new int[10];

    /**
     * Key sequences compared by checkCheatCode, each stored oldest key first. The index of the
     * matching row decides the effect.
     */
    private static final int[][] cheatCodes = {
        {55, 52,54,57,51,54,51,54,57},
        {57, 52,54,54,52,55,55,52,54,54},
        {53, 52,53,53,51,54,51,54,57},
        {55, 53,54,57},
        {54, 54,50,52}};

    /**
     * Switches flipped by matching key sequences and cleared on every level load. [0] lets hidden
     * enemies be targeted, and [1] makes the next mission check a win.
     */
    public static final boolean toggles[] = new boolean[5];

    //pocty radku v textovych souborech
    public static final int[] textCounts = {124, 45, 46, 13, 7, 4, 12, 14, 24, 4, 5};

    //dvojice kodu znaku s diakritikou
    public static int[][] charConversions = {{193, 193}, {200, 268}, {207, 270}, {201, 201}, {204, 282}, {205, 205},
            {210, 327}, {211, 211}, {216, 344}, {138, 352}, {157, 357}, {218, 218}, {217, 366}, {221, 221},
            {142, 381}, {225, 225}, {232, 269}, {239, 271}, {233, 233}, {236, 283}, {237, 237}, {242, 328},
            {243, 243}, {248, 345}, {154, 353}, {157, 357}, {250, 250}, {249, 367}, {253, 253}, {158, 382}};

    /**
     * Command banner sprite strip: 20 px tall frames stacked vertically, the row chosen by
     * blinkPhase's low nibble.
     */
    public final static byte IMAGE_COMMAND_DOWN       = 67;
    /**
     * A 20 px tile drawn over the whole view while squad units are being picked.
     */
    public final static byte IMAGE_ALLOCATE           = 68;
    /**
     * Icons are 12 px tall and stacked, selected by command icon numbers 0 to 5.
     */
    public final static byte IMAGE_COMMAND_OFF        = 75; //sprite pro signalizace prikazu
    /**
     * First slot of the unit sprite pairs. releaseImages never drops images from this index up.
     */
    public static final byte IMAGE_OVERLAY_UNIT       = 91;

    //prikazy ziskane z klaves
    private static final int CMD_NONE = 65036;
    /**
     * The command codes double as case labels in keyPressed and keyReleased, and CMD_NONE matches
     * none of them.
     */
    private static final int CMD_COMMAND = 0;
    private static final int CMD_MENU = 1;
    private static final int CMD_FIRE = 2;
    private static final int CMD_UP = 3;
    private static final int CMD_DOWN = 4;
    private static final int CMD_LEFT = 5;
    private static final int CMD_RIGHT = 6;
    private static final int CMD_NUM0 = 7;
    private static final int CMD_NUM1 = 8;
    private static final int CMD_NUM2 = 9;
    private static final int CMD_NUM3 = 10;
    private static final int CMD_NUM4 = 11;
    private static final int CMD_NUM5 = 12;
    private static final int CMD_NUM6 = 13;
    private static final int CMD_NUM7 = 14;
    private static final int CMD_NUM8 = 15;
    private static final int CMD_NUM9 = 16;
    private static final int CMD_POUND = 17;
    private static final int CMD_STAR = 18;

    //smery pohybu kurzoru
    private static final int DIR_NONE = -1;
    /**
     * DIR_NONE, just above, makes moveCursor move by the held keys instead of taking a single
     * step.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_RIGHT = 2;
    private static final int DIR_DOWN = 4;
    private static final int DIR_LEFT = 6;

    /**
     * Only registers the instance; showSplash and startGame do all the loading later.
     */
    public UfoGameCanvas() {
        instance = this;
    }

    /**
     * Packs a random initial index into nameCode's high byte and a surname index into its low byte:
     * initial 3 with surname 7 gives 0x0307. Rerolls until no earlier pool unit has the same pair, so the
     * three names differ. Each index must fit a byte, since the masks drop higher bits.
     */
    public static final void assignUnitIds() {
        // A previous pool is cleared first, so its units can be collected before new ones are
        // made.
        if (unitIdPool != null) {
            for (int i = 0; i < unitIdPool.length; i++) {
                unitIdPool[i] = null;
            }
            unitIdPool = null;
            System.gc();
        }

        unitIdPool = new Unit[20];
        for (int i = 0; i < unitIdPool.length; i++) {
            unitIdPool[i] = null;
        }

        for (int b = 0; b < 3; b++) {
            Unit unit = new Unit((byte) 15, -1, -1);
            boolean found;
            do {
                unit.nameCode = (short) ((((short) Math.abs(GameScreen.random.nextInt() % Unit.initials.length)) << 8 & 0xff00)
                        + (((short) Math.abs(GameScreen.random.nextInt() % Unit.surnames.length)) & 0xff));

                found = false;
                // The scan stops at the first empty slot, which is slot b itself, so only names
                // already given are compared.
                for (int index = 0; index < unitIdPool.length && unitIdPool[index] != null; index++) {
                    if (b != index && unitIdPool[index].nameCode == unit.nameCode) {
                        found = true;
                    }
                }
            } while (found);
            unitIdPool[b] = unit;
        }
    }

    /**
     * Format souboru s mapami:
     * pocet bloku (1 byte), velikost bloku (4 byte),
     * flag (1 byte; 255 = bez textu, s bitem 0x80 delka textu, jinak index textu),
     * typ mise (1 byte), tile data, pocet postav (2 byte), postavy
     */
    public final void loadLevelIndex(boolean tutorials) {
        DataInputStream mapStream = null;
        InputStream realFile;
        byte[] text;
        int mapIndex = 0;

        if (levelIndex != null) {
            levelIndex = null;
        }
        // Room for up to 100 maps; the array is cut to the real count after all files are read.
        levelIndex = new byte[100][6];
        // Tutorials use a single file. Otherwise packs 0 to 2 are each read as a chain
        // pak<b>_0.mpk, pak<b>_1.mpk and so on, until a file is missing.
        for (int b = 0; b < (tutorials ? 1 : 3); b++) {
            int mapBlock = 0;
            String fileName = tutorials ? "tutorials.mpk" : "pak" + b + "_" + mapBlock + ".mpk";
            try {
                realFile = getClass().getResourceAsStream(fileName);
                if (realFile != null) {
                    mapStream = new DataInputStream(realFile);
                }
            } catch (Exception e) {
                // A missing first file leaves mapStream null, so that pack adds no entries.
                mapStream = null;
            }
            while (mapStream != null) {
                try {
                    //pocet bloku v aktualnim souboru
                    byte blocks = mapStream.readByte();
                    for (int i = 0; i < blocks; i++) {
                        // Each block starts with its byte length. Here it is not needed, because
                        // every field of the block is read in turn.
                        mapStream.readInt();
                        // Flag 255 (-1 as a byte) means no text. With bit 0x80 set, flag & 0x7f
                        // text bytes follow; any other value is a single text index byte.
                        byte flag = mapStream.readByte();
                        if (flag == -1) {
                            text = null;
                        } else if ((flag & 0x80) != 0x0) {
                            text = new byte[flag & 0x7f];
                            for (int k = 0; k < text.length; k++) {
                                text[k] = mapStream.readByte();
                            }
                        } else {
                            text = new byte[1];
                            text[0] = flag;
                        }
                        flag = mapStream.readByte();
                        levelIndex[mapIndex][0] = (byte) (text == null ? (flag & 0xf0) >> 4 : 6);
                        levelIndex[mapIndex][1] = (byte) (flag & 0xf);
                        levelIndex[mapIndex][2] = 0;
                        levelIndex[mapIndex][3] = 0;
                        // The mission data that readLevelUnits reads: a target id (types 1 and 2),
                        // a target area (2 and 3) and a spy area (3).
                        byte mission = levelIndex[mapIndex][1];
                        mapStream.skipBytes(mission == 1 ? 2 : mission == 2 ? 10 : mission == 3 ? 16 : 0);
                        //preskoci mapu
                        TileMap.skipTileData(mapStream);
                        //nacti postavy a najdi pocet specialnich
                        short numChars = mapStream.readShort();
                        byte specialChar = 0;
                        for (int f = 0; f < numChars; f++) {
                            // Counts the units whose type is 91, the capture-point placeholders
                            // that readLevelUnits later collects.
                            if (Unit.readType(mapStream) == 91) {
                                specialChar++;
                            }
                        }
                        levelIndex[mapIndex][4] = specialChar;
                        // Pack b goes in the high nibble and the block file number in the low
                        // nibble, so both must stay below 16. For pak1_2.mpk the byte is 0x12.
                        levelIndex[mapIndex][5] = (byte) ((b << 4) + mapBlock);
                        mapIndex++;
                    }
                } catch (Exception e) {
                }
                // Any read error ends this file's blocks silently, keeping the entries read so
                // far; the next block file is then tried.
                mapBlock++;

                // A null name stops the tutorial chain after its single file.
                fileName = tutorials ? null : "pak" + b + "_" + mapBlock + ".mpk";
                try {
                    mapStream.close();
                    mapStream = null;
                    if (fileName != null && (realFile = getClass().getResourceAsStream(fileName)) != null) {
                        mapStream = new DataInputStream(realFile);
                    }
                } catch (Exception ex) {
                    mapStream = null;
                }
            }
        }
        //zkrat levelIndex na skutecny pocet map
        byte[][] newIndex = new byte[mapIndex][6];
        // Copies the row references into an array of the exact count found.
        for (int i = 0; i < mapIndex; i++) {
            newIndex[i] = levelIndex[i];
        }
        levelIndex = null;
        levelIndex = newIndex;
    }

    /**
     * Returns on the first squad unit with slot type 38. With no squad list, the flag stays false.
     */
    public final void updateEnemyScanFlag() {
        enemyScanActive = false;
        if (unitLists[1] != null) {
            for (int f = 0; f < unitLists[1].length; f++) {
                if (unitLists[1][f].getSlotType(1) == 38) {
                    enemyScanActive = true;
                    return;
                }
            }
        }
    }

    /**
     * Clears per-level command, camera, message and mission state, and resets both path finders;
     * loadLevel calls it before reading a map.
     */
    private void resetLevelState() {
        objects = null;
        inCommandMode = false;
        cameraMode = 0;
        commandTargetSet = false;
        inMoveMode = false;
        needRedraw = true;
        orderTypes = null;
        orderIndex = -1;
        selectedUnit = null;
        missionEndTime = -1;
        messageScroll = -1;
        messageTimer = -1;
        message = null;
        mapView = false;
        enemyScanActive = false;
        maxSquadHealth = -1;
        maxEnemyHealth = -1;
        // squadPathFinder and enemyPathFinder are created in startGame, which must run first.
        squadPathFinder.reset();
        enemyPathFinder.reset();
        // All toggles switch off on every level load.
        for (int b = 0; b < toggles.length; b++) {
            toggles[b] = false;
        }
    }

    /**
     * Loads map index of levelIndex, or block index of the tutorial file, then places capture
     * points and the starting units. Returns true only when readLevelUnits found a start cell; a
     * read error is swallowed and gives false.
     */
    public final boolean loadLevel(boolean tutorials, int index, Unit[] startingUnits, Unit[] validCapturePoints, boolean overrideMission) {
        DataInputStream stream;
        boolean loaded = false;
        int realIndex = index;
        if (!tutorials) {
            // The pack and block file of this map come from levelIndex[index][5].
            int missionGroup = (levelIndex[index][5] & 0xf0) >> 4;
            int missionBlock = levelIndex[index][5] & 0x0f;
            // Turns the global map index into a block number within its file by finding the last
            // earlier map from another file. If maps 0 to 4 are in pak0_0 and 5 to 7 in pak0_1,
            // index 7 stops at a = 4 and gives realIndex 7 - 5 = 2.
            for (int a = index; a >= 0; a--) {
                if (missionGroup != ((levelIndex[a][5] & 0xf0) >> 4)
                        || missionBlock != (levelIndex[a][5] & 0x0f)) {
                    realIndex = index - (a + 1);
                    break;
                }
            }

            stream = new DataInputStream(getClass().getResourceAsStream("pak" + missionGroup + "_" + missionBlock + ".mpk"));
        } else {
            stream = new DataInputStream(getClass().getResourceAsStream("tutorials.mpk"));
        }
        resetLevelState();

        // startingUnits[0] must be non-null. Its level picks a hitBonusByLevel entry, which is halved
        // with integer division (9 gives 4). removeUnit resets leaderHitBonus to 0 when the first
        // friendly unit leaves its list.
        leaderHitBonus = (byte) ((Unit.hitBonusByLevel[startingUnits[0].level]) / 2);

        try {
            // Walks the blocks by their length prefixes until block realIndex.
            byte blocks = stream.readByte();
            for (int s = 0; s < blocks; s++) {
                int mapLength = stream.readInt();
                if (s == realIndex) {
                    //preskoci nazev umisteni
                    byte flag = stream.readByte();
                    if (flag != -1 && (flag & 0x80) > 0) {
                        for (int b = 0; b < (flag & 0x7f); b++) {
                            stream.readByte();
                        }
                    }
                    // The bar now counts the bytes of this block; readLevelUnits adds 1 or 2 per
                    // field it reads.
                    progressMax = mapLength;
                    progress = 0;
                    loaded = readLevelUnits(stream, startingUnits, validCapturePoints, overrideMission);
                    // The view resets to the top-left and images are reloaded for the new unit
                    // mix. The cursor then goes to the first squad unit, before occupancy and scan
                    // state are built. Unit positions are pixels, 16 per tile.
                    map.originX = 0;
                    map.originY = 0;
                    releaseImages(false);
                    moveCursorTo(unitLists[1][0].posX / 16, unitLists[1][0].posY / 16);
                    buildOccupancyMap();
                    updateEnemyScanFlag();
                    map.renderVisible();
                } else {
                    //preskoci blok
                    stream.skipBytes(mapLength);
                }
            }
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }

        // The top label starts at hudStrings[0] only after a successful load.
        if (loaded) {
            showLabel((byte) 0);
        }
        return loaded;
    }

    /**
     * Reads the mission header, the tile map and the unit records, starting right after the
     * block's name text. It sorts units into lists, then places capture points and the starting
     * squad.
     */
    private boolean readLevelUnits(DataInputStream mapStream, Unit[] startingUnits, Unit[] validCapturePoints, boolean overrideMission) throws IOException {
        short targetId = -1;
        byte missionTypeTmp = mapStream.readByte();

        // Progress counts bytes: 1 for the mission byte, 2 for each short.
        progress++;
        missionType = (byte) (missionTypeTmp & 0xf);
        switch (missionType) {
            case 1://zniceni cile
                targetId = mapStream.readShort();
                progress += 2;
                break;
            case 2://zachrana jednotky
                targetId = mapStream.readShort();
                progress += 2;
                targetArea = new short[4];
                for (int b = 0; b < targetArea.length; b++) {
                    targetArea[b] = mapStream.readShort();
                    progress += 2;
                }
                break;
            case 3://spionaz
                spyArea = new short[4];
                for (int b = 0; b < spyArea.length; b++) {
                    spyArea[b] = mapStream.readShort();
                    progress += 2;
                }
                targetArea = new short[4];
                for (int b = 0; b < targetArea.length; b++) {
                    targetArea[b] = mapStream.readShort();
                    progress += 2;
                }
                break;
        }

        // The mission data is still read, so the stream stays aligned; only the type is forced to
        // 0.
        if (overrideMission) {
            missionType = 0;
        }

        // The TileMap takes the canvas size, so a loading paint must already have set screenWidth
        // and screenHeight.
        map  = null;
        map  = new TileMap(screenWidth, screenHeight);
        map.load(mapStream);
        //nacti pozice jednotek
        short numChars = mapStream.readShort();
        // counter is a record's position among all unit records, start cells and placeholders
        // included, and that position is what targetId refers to.
        int counter = 0;
        Vector oNests = new Vector();
        Vector oObjectives = new Vector();
        progress += 2;
        for (int i = 0; i < numChars; i++) {
            Unit tmp = new Unit(mapStream);

            // Type 90 records are start cell candidates and type 91 records are capture-point
            // spots; neither joins a list.
            if (tmp.type == 90) {
                oNests.addElement(tmp);
                counter++;
            } else if (tmp.type == 91) {
                oObjectives.addElement(tmp);
                counter++;
            } else {
                // The target record gets initType. In a rescue mission (type 2) it is kept out of
                // all lists.
                if (counter == targetId) {
                    targetUnit = tmp;
                    tmp.initType();
                }
                if (missionType != 2 || counter != targetId) {
                    addUnit(tmp, -1);
                }
                counter++;
            }
        }

        // Without a start cell, the level cannot be played and false is returned.
        if (oNests.size() == 0) {
            return false;
        }

        // Each given capture point takes the position of a random, still unused placeholder and
        // joins list 2. With 3 points and 2 placeholders, only the first 2 are placed.
        if (validCapturePoints != null && oObjectives.size() > 0) {
            int placed = validCapturePoints.length <= oObjectives.size() ? validCapturePoints.length : oObjectives.size();
            for (int i = 0; i < placed; i++) {
                int randPos = TileMap.randomBelow(oObjectives.size());
                Unit cLocation = validCapturePoints[i];
                Unit oLocation = (Unit) oObjectives.elementAt(randPos);
                cLocation.posX = oLocation.posX;
                cLocation.posY = oLocation.posY;
                addUnit(cLocation, 2);
                oObjectives.removeElement(oLocation);
            }
        }

        // One start cell is chosen at random. The first starting unit stands on it and the others
        // on free neighbour tiles, all in tile coordinates.
        Unit startCell = (Unit) oNests.elementAt(TileMap.randomBelow(oNests.size()));
        int startX = startCell.posX / 16;
        int startY = startCell.posY / 16;

        // Neighbour tiles covered by a list 0 obstacle start out blocked.
        boolean blocked[] = new boolean[neighborOffsets.length];
        for (int b = 0; b < blocked.length; b++) {
            blocked[b] = isObstacleAt(startX + neighborOffsets[b][0], startY + neighborOffsets[b][1]);
        }

        for (int i = 0; i < startingUnits.length; i++) {
            if (startingUnits[i] != null) {
                startingUnits[i].clearState();
                // maxHealth / 100 is whole health points, the health bars' divisor.
                // maxEnemyHealth below uses the same rule.
                if ((startingUnits[i].maxHealth / 100) > maxSquadHealth) {
                    maxSquadHealth = (short) (startingUnits[i].maxHealth / 100);
                }
                if (i == 0) {
                    startingUnits[i].posX = startCell.posX;
                    startingUnits[i].posY = startCell.posY;
                } else {
                    // Random offsets are drawn until one is unblocked and empty, so each extra
                    // unit needs a free tile among the 24 neighbours.
                    int offsetIndex = TileMap.randomBelow(blocked.length);
                    while (blocked[offsetIndex] || !map.isEmptyTile(startX + neighborOffsets[offsetIndex][0], startY + neighborOffsets[offsetIndex][1])) {
                        offsetIndex = TileMap.randomBelow(blocked.length);
                    }
                    if (map.isEmptyTile(startX + neighborOffsets[offsetIndex][0], startY + neighborOffsets[offsetIndex][1])) {
                        // The offset is then marked blocked, so no two units share a tile. Units
                        // stand at tile centres: offset (1, 0) from start tile (5, 7) gives pixel
                        // (104, 120).
                        blocked[offsetIndex] = true;
                        startingUnits[i].posX = (startX + neighborOffsets[offsetIndex][0]) * 16 + 8;
                        startingUnits[i].posY = (startY + neighborOffsets[offsetIndex][1]) * 16 + 8;
                    }
                }
                // Facing cycles through 0, 2, 4 and 6 by unit index.
                startingUnits[i].direction = (byte) ((i % 4) * 2);
                addUnit(startingUnits[i], 1);
            }
        }

        map.buildWallSegments();
        map.addObjectSegments();

        if (unitLists[2] != null) {
            for (int i = 0; i < unitLists[2].length; i++) {
                if (unitLists[2][i].maxHealth / 100 > maxEnemyHealth) {
                    maxEnemyHealth = (short) (unitLists[2][i].maxHealth / 100);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Checks the list 0 obstacles, types 12 to 14 when added by type, with Unit.occupies. Returns
     * false when there are none.
     */
    private boolean isObstacleAt(int x, int y) {
        if (unitLists[0] != null) {
            for (int b = 0; b < unitLists[0].length; b++) {
                if (unitLists[0][b].occupies(x, y)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Loads the logo and the title images. A missing logo is silent, while a missing background
     * only prints a warning.
     */
    public final void showSplash() {
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
        try {
            backgroundImage = Image.createImage("/bg.png");
            titleImage = Image.createImage("/bgTitle.png");
        } catch (Exception ex) {
        	System.out.println("Chybi uvodka, nebo je poskozena!");
        }

        //uvodni obrazovka
        running = true;
        // The loop starts first. With a logo, run calls startGame after 5 s unless a key press
        // does so sooner; without one, startGame runs at once.
        new Thread(this).start();
        if (logoImage != null) {
            repaint();
            serviceRepaints();
            splashEndTime = System.currentTimeMillis() + 5000;
        } else {
            startGame();
        }
    }

    /**
     * Loads sounds, images, path finders, the menu and the text tables, then opens the menu. Later
     * calls return at once.
     */
    public final void startGame() {
        if (gameStarted) {
            return;
        }
        gameStarted = true;
        // Paints the loading screen before the slow work begins.
        repaint();
        serviceRepaints();
        SoundManager.loadPlayers();

        // Each text file counts its line total minus one, matching the one progress step
        // loadTextLines takes per line break.
        int total = 0;
        for (int a = 0; a < textCounts.length; a++) {
            total += textCounts[a] - 1;
        }
        progressMax = total;

        //nahrani obrazku
        loadImages();
        releaseImages(true);
        loadUnitImages();

        squadPathFinder = new PathFinder();
        enemyPathFinder = new PathFinder();
        menu  = new GameScreen();

        String[] data = loadTextLines(6);
        textTable = new String[data.length][];
        // Each line of text 6 is split on '|' into alternatives, from which getText picks at
        // random.
        for (int b = 0; b < data.length; b++) {
            textTable[b] = splitText(data[b], '|');
        }

        hudStrings = loadTextLines(7);

        // Unit rank names are hudStrings 4..13, so text 7 needs at least 14 lines.
        Unit.rankNames = new String[10];
        for (int c = 0; c < Unit.rankNames.length; c++) {
            Unit.rankNames[c] = hudStrings[c + 4];
        }

        titles = loadTextLines(8);
        // The title image is used only on the loading screen and is released here.
        titleImage = null;

        menu.tileBackground();
        menu.openMenu(false, (byte) 0);
    }

    /**
     * Splits on every delimiter and keeps empty pieces. "a||b" gives three fields with an empty
     * middle one; a string without the delimiter gives one field.
     */
    private String[] splitText(String msg, char delim) {
        String piece = "";
        Vector oPieces = new Vector();
        for (int n = 0; n < msg.length(); n++) {
            if (msg.charAt(n) == delim) {
                oPieces.addElement(piece);
                piece = "";
            } else {
                piece += msg.charAt(n);
            }
        }
        oPieces.addElement(piece);

        String[] fields = new String[oPieces.size()];
        for (int n = 0; n < fields.length; n++) {
            fields[n] = (String) oPieces.elementAt(n);
        }
        oPieces.removeAllElements();
        return fields;
    }

    public final void hideNotify() {
        // Leaving the screen mid-battle opens the pause menu and clears GameScreen.running;
        // showNotify sets it again.
        if (menu != null && screenState == SCREEN_GAME) {
            menu.openMenu(true, (byte) 0);
            GameScreen.running = false;
        }
        // The overview map must be repainted in full on return.
        if (mapView) {
            mapNeedsRedraw = true;
        }
    }

    public final void showNotify() {
        if (menu != null) {
            GameScreen.running = true;
        }
    }

    //hlavni smycka threadu
    public final void run() {
        // flasher cycles 3, 2, 1, 4. On 3, 2 and 1 the squad's path finder works. On 2 the enemy
        // path finder also works when the squad's update returned false. On 4 only the enemy path
        // finder works.
        byte flasher = 4;
        long n;

        while (running) {
            n = System.currentTimeMillis();

            if (screenState == SCREEN_GAME) {
                flasher--;
                if (flasher == 0) {
                    flasher = 4;
                }

                try {
                    // Flasher values 3, 2 and 1 give the squad finder the work, and 4 gives it to
                    // the enemy finder.
                    if (flasher % 4 != 0) {
                        if (!squadPathFinder.update()) {
                            if (flasher % 4 == 2) {
                                enemyPathFinder.update();
                            }
                        }
                    } else {
                        enemyPathFinder.update();
                    }
                } catch (Exception e) {
                }

                try {
                    // A failing battle tick is swallowed, so one exception does not stop the loop.
                    updateGame();
                } catch (Exception e) {
                }

            } else if (screenState == SCREEN_MENU) {
                menu.update();
            } else if (!gameStarted) {
                //uvodni obrazovka
                if (splashEndTime != -1 && splashEndTime < System.currentTimeMillis()) {
                    splashEndTime = -1;
                    logoImage = null;
                    startGame();
                }
            }

            // In the loading state only explicit repaints draw, so the loaders control when the
            // bar updates.
            if (screenState != SCREEN_LOADING) {
                repaint();
                serviceRepaints();
            }

            // Sleeps for the rest of about 60 ms per tick; a 45 ms tick sleeps 15 ms. A tick of 60
            // ms or more still sleeps 2 ms before yielding.
            long diff = System.currentTimeMillis() - n;
            try {
                Thread.sleep(diff >= 60 ? 2 : 60 - diff);
            } catch (Exception e) {
            }
            Thread.yield();
        }
        // Reached only after running is cleared; the sound stops and the MIDlet is destroyed.
        SoundManager.stop();

        //ukonci aplikaci
        UfoMIDlet.instance.destroyApp(true);
    }

    /**
     * One battle tick: key repeat, message and label timers, banner blink, unit updates, enemy
     * visibility, timed mission and cursor checks, then the follow camera.
     */
    private void updateGame() {
        long n = System.currentTimeMillis();

        //posun kurzoru pri drzeni klaves
        if (pressedKeysUntil < System.currentTimeMillis()) {
            moveCursor(DIR_NONE);
        }

        // When the followed unit's state drops, followPriority drops too, so other units can take
        // over at the next rescan.
        if (selectedUnit != null && selectedUnit.state < followPriority) {
            followPriority = selectedUnit.state;
        }

        //konec mise
        if (missionEndTime != -1 && missionEndTime < n) {
            missionEndTime = -1;
            menu.openMenu(false, missionResult);
            clearUnits();
            return;
        }

        // A scrolling message moves 3 px every 30 ms until it has scrolled its width plus 10 px
        // away; a static one simply expires.
        if (messageTimer != -1 && messageTimer < n) {
            if (messageScroll != -1) {
                messageScroll += 3;
                if (messageScroll > (font.stringWidth(message) + 10)) {
                    messageScroll = -1;
                    messageTimer = -1;
                    message = null;
                } else {
                    messageTimer = n + 30;
                }
            } else {
                messageTimer = -1;
                message = null;
            }
            if (message != null && mapView) {
                mapNeedsRedraw = true;
            }
        }

        // Three seconds after the last # in the HUD, every squad unit's slot choice is reset.
        if (selectTimeout != -1 && selectTimeout < n) {
            for (int i = 0; i < unitLists[1].length; i++) {
                unitLists[1][i].resetSlot();
            }
            selectTimeout = -1;
            if (mapView) {
                mapNeedsRedraw = true;
            }
        }

        map.updateAnimation(n);

        //scrollovani popisu
        if (messageScrolling && labelTimer != -1 && n > labelTimer) {
            // Scrolls only labels wider than the screen, 2 px every 20 ms. After passing
            // labelWidth, the text re-enters from the right at -screenWidth.
            labelTimer = n + 20;
            labelScroll += 2;
            if (labelScroll > labelWidth) {
                labelScroll = (short) -screenWidth;
            }
        }

        if (inCommandMode && blinkTimer < n) {
            // Each step takes 70 ms. Five steps out and four steps back take about 630 ms,
            // followed by a 1 s rest.
            blinkTimer = n + 70;
            if ((blinkPhase & 0x10) == 0) {//vysunuti
                blinkPhase++;
                if (blinkPhase == 5) {
                    blinkPhase = 20;
                }
            } else {//zasunuti
                blinkPhase = (byte) (0x10 + ((blinkPhase & 0x0f) - 1));
                if ((blinkPhase & 0x0f) == 0) {
                    blinkPhase = 0;
                    blinkTimer = n + 1000;
                }
            }
        }

        //update jednotek
        for (short index = 0; index < layerOrder.length; index++) {
            if (unitLists[layerOrder[index]] != null) {
                for (short f = 0; f < unitLists[layerOrder[index]].length; f++) {
                    unitLists[layerOrder[index]][f].update(inCommandMode, index, f);
                    if (unitLists[layerOrder[index]] == null) {
                        break;
                    }
                }
            }
        }

        // Visibility is rebuilt every tick, since any unit move can change it.
        updateEnemyVisibility();

        if (missionCheckTimer < n) {
            missionCheckTimer = n + 2000;
            checkMissionEnd(null, null);
        }
        if (visibilityTimer < n) {
            visibilityTimer = n + 500;
            updateUnitStatus();
        }

        if (!inCommandMode && unitLists[1] != null && cameraMode != 3) {
            // Every 1.5 s, except in cameraMode 2 where # or * picked the unit, the unit whose
            // state is highest above followPriority takes over. issueOrder sets state as a
            // priority per order type.
            if (cameraMode != 2 && scanTimer < n) {
                scanTimer = n + 1500;
                // A list 3 unit is considered first; a squad unit with a strictly higher state
                // then wins.
                if (unitLists[3] != null && unitLists[3][0].state > followPriority) {
                    selectedUnit = unitLists[3][0];
                    followPriority = unitLists[3][0].state;
                }
                for (int i = 0; i < unitLists[1].length; i++) {
                    if (unitLists[1][i].state > followPriority) {
                        selectedUnit = unitLists[1][i];
                        followPriority = unitLists[1][i].state;
                    }
                }
            }
            if (selectedUnit != null) {
                // The camera centres on the followed unit, and the cursor tile is moved to it.
                centerCameraOn(selectedUnit.posX, selectedUnit.posY);
                map.selectTile(selectedUnit.posX / 16, selectedUnit.posY / 16, false);
                cursorX = map.selectedX;
                cursorY = map.selectedY;
            }
        }
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Drops the map and every unit list, destroyed units included, then asks for a garbage
     * collection.
     */
    public final void clearUnits() {
        map = null;
        for (int a = 0; a < unitLists.length; a++) {
            if (unitLists[a] != null) {
                for (int b = 0; b < unitLists[a].length; b++) {
                    unitLists[a][b] = null;
                }
                unitLists[a] = null;
            }
        }
        System.gc();
    }

    public final PathFinder getPathFinder(boolean enemy) {
        return (enemy) ? this.enemyPathFinder : this.squadPathFinder;
    }

    /**
     * Returns a random field of row id, chosen by TileMap.randomBelow, or an empty string for an
     * id outside the table.
     */
    public final String getText(byte id) {
        return (id >= 0 && id < textTable.length) ? textTable[id][TileMap.randomBelow(textTable[id].length - 1)] : "";
    }

    /**
     * Returns the first list 0 unit that occupies tile (x, y), or null.
     */
    public final Unit getObstacleAt(int x, int y) {
        if (unitLists[0] == null) {
            return null;
        }

        for (int i = 0; i < unitLists[0].length; i++) {
            if (unitLists[0][i].occupies(x, y)) {
                return unitLists[0][i];
            }
        }
        return null;
    }

    public final Unit getUnitAt(byte list, int x, int y) {
        // (-1, -1) never matches. With list -1, every list from 0 to 4 is searched in order and
        // each must be non-null; otherwise only the given list is searched.
        if (x == -1 && y == -1) {
            return null;
        } else if (list == -1) {
            for (int a = 0; a < unitLists.length; a++) {
                for (int b = 0; b < unitLists[a].length; b++) {
                    if (unitLists[a][b].occupies(x, y)) {
                        return unitLists[a][b];
                    }
                }
            }
            return null;
        } else {
            if (unitLists[list] == null) {
                return null;
            }
            for (int b = 0; b < unitLists[list].length; b++) {
                if (unitLists[list][b].occupies(x, y)) {
                    return unitLists[list][b];
                }
            }
            return null;
        }
    }

    /**
     * Removes p from the list holding it, and clears references to it from the followed unit, the
     * mission target and units aiming at it. Squad or enemy units other than types 21 to 23 then
     * move to list 4.
     */
    public final void removeUnit(Unit p) {
        if (p == selectedUnit) {
            selectedUnit = null;
            followPriority = -1;
        }
        if (p == targetUnit) {
            targetUnit = null;
        }

        // A dead enemy of type 18 to 22 is recorded in enemyStates.
        if (p.health <= 0 && p.type >= 18 && p.type < 23) {
            enemyStates[p.type - 18][2] = 1;
        }

        // Units in list nr that target p drop it: nr is 1 when p is an enemy and not captured,
        // otherwise 2. Friendly or captured ones among them go idle (state 0).
        byte nr = (byte) ((p.isEnemy && !p.controlled) ? 1 : 2);
        if (unitLists[nr] != null) {
            for (int i = 0; i < unitLists[nr].length; i++) {
                if (unitLists[nr][i].target == p) {
                    unitLists[nr][i].target = null;
                    unitLists[nr][i].moveTime = -1;
                    unitLists[nr][i].fireTime = -1;
                    if (!unitLists[nr][i].isEnemy || unitLists[nr][i].controlled) {
                        unitLists[nr][i].state = 0;
                    }
                }
            }
        }

        // A controlled enemy that dies frees the first type 16 squad unit whose target it was.
        if (p.health <= 0 && p.isEnemy && p.controlled && unitLists[1] != null) {
            for (int i = 0; i < unitLists[1].length; i++) {
                if (unitLists[1][i].type == 16 && unitLists[1][i].target == p) {
                    unitLists[1][i].target = null;
                    break;
                }
            }
        }

        // The list is rebuilt without p, or set to null when p was its only entry: removing index
        // 1 from [A, p, C] gives [A, C].
        for (int i = 0; i < unitLists.length; i++) {
            if (unitLists[i] != null) {
                for (int f = 0; f < unitLists[i].length; f++) {
                    if (unitLists[i][f] == p) {
                        Unit[] newList = null;
                        if (unitLists[i].length > 1) {
                            newList = new Unit[unitLists[i].length - 1];
                            for (int b = 0; b < unitLists[i].length - 1; b++) {
                                newList[b] = unitLists[i][b >= f ? b + 1 : b];
                            }
                        }
                        unitLists[i] = null;
                        unitLists[i] = newList;

                        if ((i == 1 || i == 2) && p.type != 21 && p.type != 22 && p.type != 23) {
                            addUnit(p, 4);
                            // When the unit at index 0 of list 1 leaves, the hit bonus drops to 0.
                            if (i == 1 && f == 0) {
                                leaderHitBonus = 0;
                            }
                        }

                        // Returns at the first match, so p is expected in only one list.
                        return;
                    }
                }
            }
        }
    }

    //prida staticky objekt na mapu
    public final void addObject(Unit p) {
        // Grows the table by one row, copying the old row references into a longer array.
        short[][] rank = new short[objects != null ? objects.length + 1 : 1][];
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                rank[i] = objects[i];
            }
            objects = null;
        }
        rank[rank.length - 1] = new short[6];
        //ulozi data objektu
        rank[rank.length - 1][0] = p.type;              //typ
        rank[rank.length - 1][1] = (short) p.posX;      //pozice X
        rank[rank.length - 1][2] = (short) p.posY;      //pozice Y
        rank[rank.length - 1][3] = p.health;

        //predpocita pozici objektu v iso souradnicich
        int[] xyz = TileMap.isoToScreen(p.posX * 16, p.posY * 16);
        rank[rank.length - 1][4] = (short) xyz[0];
        rank[rank.length - 1][5] = (short) xyz[1];
        objects = rank;
    }

    //vytvori seznam objektu typu 0 a 2, ktere spadaji do zadaneho obdelniku
    public final short[][] getObjectsInRect(int x, int y, int x1, int y1) {
        // Bounds are inclusive tile coordinates, and only object types 0 and 2 are collected.
        // Returns null rather than an empty array when nothing matches.
        Vector oSlots = new Vector();
        short[][] slots = null;
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && (objects[i][0] == 0 || objects[i][0] == 2)
                        && objects[i][1] >= x && objects[i][2] >= y && objects[i][1] <= x1 && objects[i][2] <= y1) {
                    oSlots.addElement(objects[i]);
                }
            }
        }

        if (oSlots.size() > 0) {
            slots = new short[oSlots.size()][];
            for (int f = 0; f < oSlots.size(); f++) {
                slots[f] = (short[]) oSlots.elementAt(f);
            }
            oSlots.removeAllElements();
        }
        return slots;
    }

    /**
     * Type 22 enemies keep their flags untouched. All others are hidden first, then revealed by
     * what squad units see.
     */
    private void updateEnemyVisibility() {
        if (unitLists[2] == null || unitLists[1] == null) {
            return;
        }

        //schovej vsechny protivniky
        for (int f = 0; f < unitLists[2].length; f++) {
            if (unitLists[2][f].type != 22) {
                unitLists[2][f].isVisible = false;
                unitLists[2][f].healthKnown = false;
            }
        }

        //odhal ty okolo nasich jednotek
        for (int b = 0; b < unitLists[1].length; b++) {
            // A null visibleEnemies array counts as seeing nothing.
            if (unitLists[1][b].visibleEnemies == null) {
                continue;
            }
            for (int g = 0; g < unitLists[1][b].visibleEnemies.length; g++) {
                unitLists[1][b].visibleEnemies[g].isVisible = true;
                unitLists[1][b].visibleEnemies[g].unseenTime = -1;
                // A friendly unit whose slot 1 holds type 38 also sets healthKnown on every enemy it
                // sees.
                if (unitLists[1][b].getSlotType(1) == 38) {
                    unitLists[1][b].visibleEnemies[g].healthKnown = true;
                }
            }
        }

        //drz drive odhalene protivniky viditelne jeste 6 sekund
        for (int a = 0; a < unitLists[2].length; a++) {
            // Claimed enemies out of sight stay visible for 6 s of game time, and the counter does
            // not advance in command mode. unseenTime -1 means the enemy was seen last tick, so
            // counting restarts at 0.
            if (!unitLists[2][a].isVisible && unitLists[2][a].spotted) {
                if (unitLists[2][a].unseenTime == -1) {
                    unitLists[2][a].unseenTime = 0;
                    unitLists[2][a].isVisible = true;
                } else if (unitLists[2][a].unseenTime > 6000) {
                    unitLists[2][a].unseenTime = -1;
                    unitLists[2][a].isVisible = false;
                    unitLists[2][a].spotted = false;
                } else {
                    unitLists[2][a].isVisible = true;
                    if (!inCommandMode) {
                        // The counter adds real time per tick, so with 60 ms ticks an enemy hides
                        // and loses spotted after about 100 unseen ticks.
                        unitLists[2][a].unseenTime += (System.currentTimeMillis() - lastTickTime);
                    }
                }
            }
        }
    }

    //prida postavu do seznamu; list == -1 urci seznam podle typu
    public final void addUnit(Unit p, int list) {
        // Appends p by copying the list into an array one longer. With list -1, the type decides:
        // 0 to 11 become static objects, 12 to 14 obstacles, 15 to 17 squad units and 18 to 23
        // enemies.
        int nr = list;
        if (list == -1) {
            switch (p.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    addObject(p);
                    return;
                case 12:
                case 13:
                case 14:
                    nr = 0;
                    break;
                case 15:
                case 16:
                case 17:
                    nr = 1;
                    break;
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    nr = 2;
                    break;
            }
        }

        // A unit joining list 3 forces an immediate follow rescan.
        if (nr == 3) {
            scanTimer = 0;
        }

        Unit[] types = new Unit[unitLists[nr] != null ? unitLists[nr].length + 1 : 1];
        if (unitLists[nr] != null) {
            for (int i = 0; i < unitLists[nr].length; i++) {
                types[i] = unitLists[nr][i];
            }
        }

        // A squad unit's colour index is the list size when it joins, so the fourth squad unit
        // gets colour 3. Removing a unit does not renumber the others.
        if (nr == 1) {
            p.colorIndex = (unitLists[nr] != null ? unitLists[nr].length : 0);
        }

        types[types.length - 1] = p;
        unitLists[nr] = null;
        unitLists[nr] = types;
    }

    //vytvori mapu obsazenych poli (prekazky a staticke objekty)
    public final void buildOccupancyMap() {
        // Each cell holds -1 when free, the list 0 index of an obstacle, or 5120 plus the object
        // row, so obstacle 3 stores 3 and object row 2 stores 5122. Objects are written last and
        // override obstacles. Cells are indexed [y][x].
        if (map == null) {
            return;
        }
        occupancy = null;
        occupancy = new short[map.rows][map.cols];
        for (int a = 0; a < map.rows; a++) {
            for (int b = 0; b < map.cols; b++) {
                occupancy[a][b] = -1;
            }
        }

        //pridej prekazky
        if (unitLists[0] != null) {
            for (int f = 0; f < unitLists[0].length; f++) {
                occupancy[unitLists[0][f].posY][unitLists[0][f].posX] = (short) f;
            }
        }

        //pridej objekty
        if (objects != null) {
            for (int f = 0; f < objects.length; f++) {
                try {
                    // Types 8 to 11 cover several cells in an L shape, the others one cell. An
                    // out-of-range cell raises an exception that is printed, and the object's
                    // remaining cells are skipped.
                    switch (objects[f][0]) {
                        case 8:
                            occupancy[objects[f][2] + 1][objects[f][1]] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 2] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 3] = (short) (5120 + f);
                            occupancy[objects[f][2]][objects[f][1] + 3] = (short) (5120 + f);
                            break;
                        case 9:
                            occupancy[objects[f][2] + 2][objects[f][1]] = (short) (5120 + f);
                            occupancy[objects[f][2] + 2][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2]][objects[f][1] + 1] = (short) (5120 + f);
                            break;
                        case 10:
                            occupancy[objects[f][2] + 1][objects[f][1]] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 2] = (short) (5120 + f);
                            occupancy[objects[f][2]][objects[f][1] + 2] = (short) (5120 + f);
                            break;
                        case 11:
                            occupancy[objects[f][2] + 3][objects[f][1]] = (short) (5120 + f);
                            occupancy[objects[f][2] + 3][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2] + 2][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2] + 1][objects[f][1] + 1] = (short) (5120 + f);
                            occupancy[objects[f][2]][objects[f][1] + 1] = (short) (5120 + f);
                            break;
                        default:
                            occupancy[objects[f][2]][objects[f][1]] = (short) (5120 + f);
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println("prepareObjectPositions error: " + objects[f][0]);
                }
            }
        }
    }

    /**
     * Decides whether the mission is over and schedules the result screen 2 s ahead. Returns true
     * for a win or when already decided, false for a loss or while undecided. enemyCoords is
     * (type, x, y) of a destroyed unit.
     */
    public final boolean checkMissionEnd(Unit enemy, short[] enemyCoords) {
        if (missionEndTime != -1) {
            return true;
        }
        // With no squad list left, the mission is lost whatever its type.
        if (unitLists[1] == null) {
            missionEndTime = System.currentTimeMillis() + 2000;
            missionResult = 2;
            return false;
        } else if (toggles[1]) {
            //cheat - okamzita vyhra
            missionEndTime = System.currentTimeMillis() + 2000;
            missionResult = 1;

            // A win through toggles[1] also gives each squad unit 20 experience.
            if (unitLists[1] != null) {
                for (int b = 0; b < unitLists[1].length; b++) {
                    if (unitLists[1][b] != null) {
                        unitLists[1][b].addExp((short) 20);
                    }
                }
            }
            return true;
        }

        switch (missionType) {
            case 0: {
                int nonSpecial = 0;
                if (unitLists[2] != null) {
                    for (int j = 0; j < unitLists[2].length; j++) {
                        // Type 22 enemies do not count, so a battle with only those left is won.
                        if (unitLists[2][j].type != 22) {
                            nonSpecial++;
                        }
                    }
                }
                if (nonSpecial == 0) {
                    System.out.println("koncime misi, jsou eliminovani vsichni nepratele!");
                    missionEndTime = System.currentTimeMillis() + 2000;
                    missionResult = 1;
                    return true;
                }
                break;
            }
            case 1:
                // Won when the reported unit is the target, or the reported type and position
                // match it.
                if ((enemy != null && targetUnit != null && targetUnit == enemy) || (enemyCoords != null && targetUnit != null && enemyCoords[0] == targetUnit.type && enemyCoords[1] == targetUnit.posX && enemyCoords[2] == targetUnit.posY)) {
                    System.out.println("koncime misi, je znicet objekt, ktery jsme chteli");
                    missionEndTime = System.currentTimeMillis() + 2000;
                    missionResult = 1;
                    return true;
                }
                break;
            case 2: {
                if (targetArea == null) {
                    break;
                }
                // Area bounds become pixels with the far edge one tile wider: tiles 2 to 4 give
                // pixels 32 to 80.
                int minX = targetArea[0] * 16;
                int minY = targetArea[1] * 16;
                int maxX = (targetArea[2] + 1) * 16;
                int maxY = (targetArea[3] + 1) * 16;
                for (int c = 0; c < unitLists[1].length; c++) {
                    // markState -2 is the mark that case 3 sets on a unit entering the spy area.
                    if (unitLists[1][c].markState == -2 && unitLists[1][c].posX >= minX && unitLists[1][c].posY >= minY && unitLists[1][c].posX <= maxX && unitLists[1][c].posY <= maxY) {
                        System.out.println("koncime misi, jednotka je zachranena");
                        missionEndTime = System.currentTimeMillis() + 2000;
                        missionResult = 1;
                        return true;
                    }
                }
                return false;
            }
            case 3: {
                if (spyArea != null) {
                    int minX = spyArea[0] * 16;
                    int minY = spyArea[1] * 16;
                    int maxX = (spyArea[2] + 1) * 16;
                    int maxY = (spyArea[3] + 1) * 16;
                    for (int g = 0; g < unitLists[1].length; g++) {
                        // A friendly unit in list 1 entering the spy area gets markState -2.
                        // Reaching the target area with that mark wins.
                        if (!unitLists[1][g].isEnemy && unitLists[1][g].markState != -2 && unitLists[1][g].posX >= minX && unitLists[1][g].posY >= minY && unitLists[1][g].posX <= maxX && unitLists[1][g].posY <= maxY) {
                            //jednotka vstoupila do oblasti spionaze
                            unitLists[1][g].markState = -2;
                            System.out.println("jednotka dobehla do spy oblasti");
                        }
                    }
                }
                if (targetArea == null) {
                    break;
                }
                int minX = targetArea[0] * 16;
                int minY = targetArea[1] * 16;
                int maxX = (targetArea[2] + 1) * 16;
                int maxY = (targetArea[3] + 1) * 16;
                for (int h = 0; h < unitLists[1].length; h++) {
                    if (!unitLists[1][h].isEnemy && unitLists[1][h].markState == -2 && unitLists[1][h].posX >= minX && unitLists[1][h].posY >= minY && unitLists[1][h].posX <= maxX && unitLists[1][h].posY <= maxY) {
                        //uspesne splneni mise
                        System.out.println("koncime misi, spionaz dokoncena");
                        missionEndTime = System.currentTimeMillis() + 2000;
                        missionResult = 1;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Checks only the unit's own side: enemies are blocked by list 2, all others by list 1.
     * Type 16 units holding a captured target never block.
     */
    public final boolean isTileFree(Unit p, int mX, int mY) {
        //kontrola, jestli nejaky unit zabira toto pole
        byte nr = (byte) ((p.isEnemy) ? 2 : 1);
        // A side with no units blocks nothing.
        if (unitLists[nr] == null) {
            return true;
        }
        for (int s = 0; s < unitLists[nr].length; s++) {
            // Tiles come from pixel positions divided by 16, so a unit at (40, 24) stands on tile
            // (2, 1).
            if ((unitLists[nr][s] != p) && (unitLists[nr][s].type != 16 || unitLists[nr][s].target == null || !unitLists[nr][s].target.controlled)
                    && unitLists[nr][s].posX / 16 == mX && unitLists[nr][s].posY / 16 == mY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first squad unit standing on tile (mX, mY), skipping null entries; null when
     * none does.
     */
    public final Unit getUnitAtTile(int mX, int mY) {
        if (unitLists[1] == null) {
            return null;
        }

        for (int s = 0; s < unitLists[1].length; s++) {
            if (unitLists[1][s] != null && unitLists[1][s].posX / 16 == mX && unitLists[1][s].posY / 16 == mY) {
                return unitLists[1][s];
            }
        }
        return null;
    }

    /**
     * Fills progress / progressMax of the inner width. On a 128 px screen the bar is 120 px wide,
     * and progress 60 of 240 draws 29 of 116 px.
     */
    public final void drawProgressBar(Graphics g) {
        if (progressMax == 0) {
            return;
        }

        if (barWidth == 0) {
            barWidth = screenWidth - 8;
            barHeight = 10;
            barX = (screenWidth - barWidth) / 2;
            barY = getHeight() - barHeight - 2;
        }
        int p = progress * (barWidth - 4) / progressMax;
        // Progress beyond the maximum is clamped to the full width.
        if (p > barWidth - 4) {
            p = barWidth - 4;
        }
        g.setClip(barX, barY, barWidth, barHeight);
        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0xffffff);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0xe0e0e0);
        g.fillRect(barX + 2, barY + 2, p, barHeight - 4);
    }

    /**
     * Throttles loader repaints to one per 100 ms; calls in between are dropped, not queued.
     */
    public final void requestRepaint() {
        if (repaintTime < System.currentTimeMillis()) {
            repaintTime = System.currentTimeMillis() + 100;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Draws the logo splash, the loading screen, the battle or the menu, depending on state.
     * Exceptions while painting are swallowed.
     */
    public final void paint(Graphics g) {
        if (logoImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }

        try {
            if (screenState == SCREEN_LOADING) {
                // The canvas size is copied on the first loading paint.
                if (screenWidth == -1) {
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                }

                if (firstPaint && backgroundImage != null) {
                    firstPaint = false;
                    g.setColor(0x000000);
                    g.fillRect(0, 0, getWidth(), getHeight());

                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (titleImage != null) {
                        g.drawImage(titleImage, 12, 27, Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawProgressBar(g);
            } else if (screenState == SCREEN_GAME) {
                // Clears everything except the bottom 30 px strip.
                if (needRedraw && !mapView) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight - 30);
                }

                g.setFont(this.font);

                // The whole battle picture is drawn only while needRedraw is set.
                if (map != null && needRedraw) {
                    if (!mapView) {
                        g.setColor(map.backgroundColor);
                        g.fillRect(map.originX, map.originY, map.viewWidth, map.viewHeight);
                        g.setColor(0xa0a0a0);
                        if (map.viewWidth == this.screenWidth) {
                            g.drawLine(0, map.viewHeight, screenWidth, map.viewHeight);
                        } else {
                            g.drawRect(map.originX - 1, map.originY - 1, map.viewWidth + 1, map.viewHeight + 1);
                        }
                        // World drawing happens between translateToWorld and translateFromWorld.
                        map.translateToWorld(g);
                        map.drawObjects(g, inCommandMode);

                        //obrys nasich jednotek, ktere mohou byt zakryte
                        if (unitLists[1] != null) {
                            for (int f = 0; f < unitLists[1].length; f++) {
                                if (unitLists[1][f].type != 16 || unitLists[1][f].target == null || !unitLists[1][f].target.controlled) {
                                    int xx = unitLists[1][f].posX / 16;
                                    int yy = unitLists[1][f].posY / 16;
                                    boolean collide = false;
                                    for (int s = 0; s < 4; s++) {
                                        if (map.getTileHeight(xx + s, yy + s) > 0) {
                                            drawTileMarker(g, xx, yy, 0x00ff00, true, 32, true);
                                            collide = true;
                                            break;
                                        }
                                    }
                                    if (!collide && unitLists[0] != null) {
                                        for (int o = 0; o < unitLists[0].length; o++) {
                                            int aa = unitLists[0][o].posX - xx;
                                            if (aa == unitLists[0][o].posY - yy && aa >= 0 && aa < 4) {
                                                drawTileMarker(g, xx, yy, 0x00ff00, true, 32, true);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        //obrys viditelnych nepratel, kteri mohou byt zakryti
                        if (unitLists[2] != null) {
                            for (int f = 0; f < unitLists[2].length; f++) {
                                if (unitLists[2][f].isVisible) {
                                    int xx = unitLists[2][f].posX / 16;
                                    int yy = unitLists[2][f].posY / 16;
                                    boolean collide = false;
                                    for (int s = 0; s < 4; s++) {
                                        if (map.getTileHeight(xx + s, yy + s) > 0) {
                                            drawTileMarker(g, xx, yy, 0xff0000, true, 32, true);
                                            collide = true;
                                            break;
                                        }
                                    }
                                    if (!collide && unitLists[0] != null) {
                                        for (int o = 0; o < unitLists[0].length; o++) {
                                            int aa = unitLists[0][o].posX - xx;
                                            if (aa == unitLists[0][o].posY - yy && aa >= 0 && aa < 4) {
                                                drawTileMarker(g, xx, yy, 0xff0000, true, 32, true);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The target marker shows in command mode once a target is being placed,
                        // and in camera modes 1 and 3.
                        if ((inCommandMode && commandTargetSet) || cameraMode == 1 || cameraMode == 3) {
                            int mX = map.selectedX;
                            int mY = map.selectedY;
                            // The marker is yellow normally, grey on a raised tile and green over
                            // a visible enemy.
                            int bgColor = 0xffff00;
                            if (cursorBlocked) {
                                bgColor = 0xb0b0b0;
                            } else if (targetEnemy != null) {
                                bgColor = 0x00ff00;
                            }

                            // For order type 4 by a first selected unit with slot type 34, the
                            // marker sits on that unit's own tile instead of the cursor.
                            if (selectedUnits != null && orderTypes != null && orderIndex != -1 && orderTypes[orderIndex] == 4
                                    && selectedUnits[0].getSlotType(1) == 34) {
                                mX = selectedUnits[0].posX / 16;
                                mY = selectedUnits[0].posY / 16;
                                bgColor = 0x00ff00;
                            }

                            // The top-left of the tile's 32 x 16 iso box. Tile (3, 1) on a 10-row
                            // map gives (175, 31).
                            int xx = (map.rows + mX - mY - 1) * 16 - 1;
                            int yy = (mX + mY) * 8 - 1;

                            drawTileMarker(g, mX, mY, bgColor, false, 32, true);
                            byte commandIcon = -1;
                            boolean unitBusy = false;
                            Unit tmp = getUnitAtTile(cursorX, cursorY);

                            // The icon row depends on the current order type. Order 0 gives 1 over
                            // an enemy, 5 over an unselected squad unit and 0 otherwise. Order 1
                            // gives 2, order 2 gives 5 or 3, order 3 gives 3 and order 4 gives 4.
                            if (orderTypes != null && orderIndex != -1) {
                                switch (orderTypes[orderIndex]) {
                                    case 0:
                                        if (!cursorBlocked) {
                                            commandIcon = (byte) (targetEnemy == null ? (cursorOnSquadUnit && (tmp == null || !tmp.selected) ? 5 : 0) : 1);
                                        }
                                        if (targetEnemy != null) {
                                            break;
                                        }
                                        // A move is crossed out when any selected unit's path
                                        // start, or its position, is more than 400 from the cursor
                                        // tile centre by Unit.distance. keyPressed refuses the
                                        // move by the same rule.
                                        for (int i = 0; i < selectedUnits.length; i++) {
                                            short[] pos = selectedUnits[i].getPathStart();
                                            if (Unit.distance(pos != null ? pos[0] * 16 + 8 : selectedUnits[i].posX,
                                                    pos != null ? pos[1] * 16 + 8 : selectedUnits[i].posY, cursorX * 16 + 8, cursorY * 16 + 8) > 400) {
                                                unitBusy = true;
                                                break;
                                            }
                                        }
                                        break;
                                    case 1:
                                        commandIcon = 2;
                                        break;
                                    case 2:
                                        // Order 2 is crossed out unless a selected type 16 unit is
                                        // not already controlling.
                                        if (!cursorBlocked && (commandIcon = (byte) (cursorOnSquadUnit && (tmp == null || !tmp.selected) ? 5 : 3)) == 3) {
                                            unitBusy = true;
                                            for (int i = 0; i < unitLists[1].length; i++) {
                                                if (unitLists[1][i].selected && unitLists[1][i].type == 16
                                                        && !unitLists[1][i].controlling) {
                                                    unitBusy = false;
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (!cursorBlocked) {
                                            commandIcon = 3;
                                        }
                                        break;
                                    case 4:
                                        if (cursorBlocked && selectedUnits[0].getSlotType(1) != 34) {
                                            break;
                                        }
                                        commandIcon = 4;
                                        // Without slot type 34, order 4 needs a squad unit under
                                        // the cursor.
                                        unitBusy = selectedUnits[0].getSlotType(1) != 34 ? !cursorOnSquadUnit : false;
                                        break;
                                }
                            }
                            Unit cursorUnit;
                            // With no order icon, an unselected squad unit under the cursor still
                            // shows icon 5.
                            if (commandIcon == -1 && cursorOnSquadUnit && ((cursorUnit = getUnitAtTile(cursorX, cursorY)) == null || !cursorUnit.selected)) {
                                commandIcon = 5;
                            }
                            if (commandIcon != -1) {
                                // The clip shows one 20 x 12 icon, and the strip is shifted up 12
                                // px per icon row.
                                g.setClip(xx + 16 - 10, yy + 8 - 6, 20, 12);
                                g.drawImage(images[IMAGE_COMMAND_OFF], xx + 16 - 10, yy + 8 - 6 - commandIcon * 12, Graphics.TOP | Graphics.LEFT);
                                // Two doubled red diagonals cross the tile when unitBusy is set.
                                if (unitBusy) {
                                    g.setColor(0xff0000);
                                    g.drawLine(xx, yy, xx + 32, yy + 16);
                                    g.drawLine(xx, yy + 16, xx + 32, yy);
                                    g.drawLine(xx + 1, yy, xx + 32 + 1, yy + 16);
                                    g.drawLine(xx + 1, yy + 16, xx + 32 + 1, yy);
                                }
                            }
                        }
                        map.translateFromWorld(g);
                    } else if (mapNeedsRedraw) {
                        // The overview map paints only when flagged, then clears the flag.
                        mapNeedsRedraw = false;
                        map.paint(g);
                    }

                    if (inMoveMode && !commandTargetSet) {
                        // While units are picked, a 20 px grid of the allocate tile covers the
                        // view.
                        for (int row = 0; row < map.viewHeight / 20 + 1; row++) {
                            for (int col = 0; col < map.viewWidth / 20 + 1; col++) {
                                g.drawImage(images[IMAGE_ALLOCATE], map.originX + col * 20, map.originY + row * 20, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    if (inMoveMode) {
                        drawHud(g);
                    }

                    if (message != null) {
                        // The message line sits above the HUD in move mode, otherwise one line
                        // above the bottom hint; it is shifted left by messageScroll.
                        g.setClip(0, map.viewHeight - (inMoveMode ? 31 : font.getHeight() + 5) - font.getHeight() - 1, screenWidth, font.getHeight());
                        g.setColor(messageColor);
                        g.drawString(message, 1 - messageScroll, map.viewHeight - (inMoveMode ? 31 : font.getHeight() + 5) - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                    }

                    if (inCommandMode) {
                        int yy = messageScrolling ? font.getHeight() + 4 : 2;

                        g.setClip(2, yy, 20, 20);
                        g.drawImage(images[IMAGE_COMMAND_DOWN], 2, yy - 20 * (blinkPhase & 0x0f), Graphics.TOP | Graphics.LEFT);

                        int ty = yy + (20 - font.getHeight()) / 2;
                        g.setClip(24, ty, screenWidth - 24, font.getHeight() + 1);
                        g.setColor(0x000000);
                        g.drawString(hudStrings[3], 25, ty + 1, Graphics.TOP | Graphics.LEFT);
                        // The green level is (30 * (5 - n) + 105) << 8 for nibble n from 0 to 4,
                        // so it runs from 255 down to 135; nibble 2 gives 195.
                        g.setColor(30 * (5 - (blinkPhase & 0x0f)) + 105 << 8);
                        g.drawString(hudStrings[3], 24, ty, Graphics.TOP | Graphics.LEFT);
                    }

                    if (messageScrolling && labelIndex != -1) {
                        g.setClip(0, 0, screenWidth, font.getHeight() + 2);
                        if (mapView) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, font.getHeight() + 1);
                        }

                        g.setColor(0xffffff);
                        g.drawString(hudStrings[labelIndex], 1 - labelScroll, 1, Graphics.TOP | Graphics.LEFT);
                    }

                    // Outside command mode, a framed hint, textTable[11][0], sits in the bottom
                    // left corner.
                    if (!inCommandMode) {
                        g.setFont(font);
                        GameScreen.drawFrame(g, (byte) 1, 0, screenHeight - font.getHeight() - 8, font.stringWidth(textTable[11][0]) + 31, font.getHeight() + 8);
                        g.setClip(9, screenHeight - font.getHeight() - 1, screenWidth, font.getHeight() + 1);
                        g.setColor(0xffffff);
                        g.drawString(textTable[11][0], 9, screenHeight - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (screenState == SCREEN_MENU) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                menu.paint(g);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Outlines the iso diamond of tile (x, y) inside a width x width/2 box. For width 32 the
     * corner is ((rows + x - y - 1) * 16 - 1, (x + y) * 8 - 1). drawLines adds a two-pixel
     * vertical line and a horizontal line through the centre. The clip is set only with
     * clipToTile.
     */
    public final void drawTileMarker(Graphics g, int x, int y, int color, boolean drawLines, int width, boolean clipToTile) {
        // Width 32 gives 16 px horizontal and 8 px vertical steps per tile.
        int xx = (map.rows + x - y - 1) * (width / 2) - 1;
        int yy = (x + y) * (width / 4) - 1;

        g.setColor(color);
        if (clipToTile) {
            g.setClip(xx, yy, width + 1, width / 2 + 1);
        }

        // The four edges run from the left corner over the top, and over the bottom, to the right
        // corner.
        g.drawLine(xx, yy + width / 4, xx + width / 2, yy);
        g.drawLine(xx + width / 2, yy, xx + width, yy + width / 4);
        g.drawLine(xx, yy + width / 4, xx + width / 2, yy + width / 2);
        g.drawLine(xx + width / 2, yy + width / 2, xx + width, yy + width / 4);

        if (drawLines) {
            g.drawLine(xx + width / 2, yy, xx + width / 2, yy + width / 2);
            g.drawLine(xx + width / 2 - 1, yy, xx + width / 2 - 1, yy + width / 2);
            g.drawLine(xx, yy + width / 4, xx + width, yy + width / 4);
        }
    }

    //panel jednotek v command modu
    private void drawHud(Graphics g) {
        // Draws the 30 px squad panel at the bottom: tiled background, end pieces, one 26 px
        // portrait per shown squad unit, and the framed unit's health and slot count.
        int i = screenHeight - 30;
        int w = screenWidth;

        g.setFont(this.font);
        g.setColor(0x5050ff);
        g.setClip(0, i, w - images[88].getWidth(), screenHeight - i);
        // images[87] is tiled right to left, offset 5 px, under a clip that leaves room for the
        // right end piece images[88].
        for (int q = (w - images[88].getWidth()) / images[87].getWidth(); q >= 0; q--) {
            g.drawImage(images[87], q * images[87].getWidth() - 5, i, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, i, w, screenHeight - i);
        g.drawImage(images[88], w - images[88].getWidth(), i, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[89], w - images[88].getWidth() - images[89].getWidth(), i, Graphics.TOP | Graphics.LEFT);

        if (unitLists[1] != null) {
            int j = 0;
            for (int f = 0; f < unitLists[1].length; f++) {
                // Type 16 units holding a controlled target get no portrait, so later portraits
                // move left.
                if (unitLists[1][f].type != 16 || unitLists[1][f].target == null || !unitLists[1][f].target.controlled) {
                    g.setColor(unitLists[1][f].selected ? 0xb0b0b0 : 0x000000);
                    g.fillRect(j * 26, i + 2, 26, 26);
                    // The portrait index is 69 plus type minus 15, so types 15 to 17 use images 69
                    // to 71.
                    g.drawImage(images[69 + (unitLists[1][f].type - 15)], j * 26, i + 2, Graphics.TOP | Graphics.LEFT);
                    if (f == selectedIndex) {
                        g.setColor(0xffff00);
                        g.drawRect(j * 26, i + 2, 25, 25);
                    }
                    j++;
                }
            }

            g.setColor(0xffffff);

            // A slot value holds the item kind in bits 10 to 15 and its count in bits 0 to 9:
            // 0x0C05 is kind 3, count 5.
            short item = unitLists[1][selectedIndex].currentSlot();
            String s;

            // Health is shown in hundreds. Units with isEnemy set show ??? for health and count,
            // and are named Alien.
            s = !unitLists[1][selectedIndex].isEnemy ? "" + (unitLists[1][selectedIndex].health / 100) : "???";
            g.drawString(s, w - font.stringWidth(s) - 1, i + 3 + (12 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            s = !unitLists[1][selectedIndex].isEnemy ? "" + (item & 0x3ff) : "???";
            g.drawString(s, w - font.stringWidth(s) - 1, i + 17 + (12 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

            // The name line shows only when there is no message. It is hidden while the map
            // scrolls, and during a slot browse the item name replaces it.
            if (message == null) {
                if (selectTimeout == -1) {
                    if (!map.scrolling) {
                        // The name comes from the two bytes of nameCode set in assignUnitIds.
                        s = unitLists[1][selectedIndex].isEnemy ? "Alien" : Unit.initials[(unitLists[1][selectedIndex].nameCode & 0xff00) >> 8] + ". " + Unit.surnames[unitLists[1][selectedIndex].nameCode & 0xff];
                        g.setColor(Unit.squadColors[unitLists[1][selectedIndex].colorIndex]);
                        g.setClip(2, i - font.getHeight() - 2, w, i - font.getHeight() - 2);
                        g.drawString(s, 2, i - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    s = Unit.getItemName((item & 0xfc00) >> 10);
                    g.setClip(0, i - font.getHeight() - 2, w, i - font.getHeight() - 2);
                    g.drawString(s, 1, i - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    //prevede kod klavesy na herni prikaz
    private int mapKeyCode(int keyCode) {
        // Turns a raw key code into a command. Fixed raw codes give MENU and COMMAND, Canvas key
        // constants give the digits, pound and star, and game actions may then override.
        int cmd = CMD_NONE;

        switch (keyCode) {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                cmd = CMD_MENU;
                break;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                cmd = CMD_COMMAND;
                break;
            case KEY_POUND:
                cmd = CMD_POUND;
                break;
            case KEY_STAR:
                cmd = CMD_STAR;
                break;
            case KEY_NUM0:
                cmd = CMD_NUM0;
                break;
            case KEY_NUM1:
                cmd = CMD_NUM1;
                break;
            case KEY_NUM2:
                cmd = CMD_NUM2;
                break;
            case KEY_NUM3:
                cmd = CMD_NUM3;
                break;
            case KEY_NUM4:
                cmd = CMD_NUM4;
                break;
            case KEY_NUM5:
                cmd = CMD_NUM5;
                break;
            case KEY_NUM6:
                cmd = CMD_NUM6;
                break;
            case KEY_NUM7:
                cmd = CMD_NUM7;
                break;
            case KEY_NUM8:
                cmd = CMD_NUM8;
                break;
            case KEY_NUM9:
                cmd = CMD_NUM9;
                break;
        }

        int gamecode;
        try {
            gamecode = getGameAction(keyCode);
        } catch (Exception e) {
            return cmd;
        }

        // A game action overrides the first mapping except in these cases. NUM1 stays on UP, NUM2
        // and raw -6 stay on LEFT, STAR and raw -7 stay on RIGHT, and NUM3 stays on DOWN. COMMAND,
        // MENU and POUND stay on FIRE.
        switch (gamecode) {
            case UP:
                if (cmd != CMD_NUM1) {
                    cmd = CMD_UP;
                }
                break;
            case LEFT:
                if (keyCode != -6 && cmd != CMD_NUM2) {
                    cmd = CMD_LEFT;
                }
                break;
            case RIGHT:
                if (keyCode != -7 && cmd != CMD_STAR) {
                    cmd = CMD_RIGHT;
                }
                break;
            case DOWN:
                if (cmd != CMD_NUM3) {
                    cmd = CMD_DOWN;
                }
                break;
            case FIRE:
                if (cmd != CMD_COMMAND && cmd != CMD_MENU && cmd != CMD_POUND) {
                    cmd = CMD_FIRE;
                }
                break;
        }

        return cmd;
    }

    /**
     * 0 leaves command mode and clears selection, orders and the message. 1 enters command mode,
     * or returns from target placing to unit picking. 2 switches to placing a target at the
     * cursor.
     */
    private void handleCommand(byte newCommand) {
        switch (newCommand) {
            case 0://ukonceni command modu
                showLabel((byte) 0);
                cameraMode = 0;
                inMoveMode = false;
                inCommandMode = false;
                commandTargetSet = false;
                // Every squad unit is deselected and gets markPathDirty.
                for (int i = 0; i < unitLists[1].length; i++) {
                    unitLists[1][i].markPathDirty();
                    unitLists[1][i].selected = false;
                }
                needRedraw = true;
                orderTypes = null;
                orderIndex = -1;
                followCursor = true;
                message = null;
                messageScroll = -1;
                messageTimer = -1;
                break;
            case 1://vyber jednotek
                if (!inCommandMode) {
                    // Starts with the first squad unit on screen, skipping type 16 units holding a
                    // controlled target, and falls back to index 0.
                    Unit cmodeUnit = unitLists[1][0];
                    //najdi prvni jednotku na obrazovce
                    for (int g = 0; g < unitLists[1].length; g++) {
                        if ((unitLists[1][g].type != 16 || unitLists[1][g].target == null || !unitLists[1][g].target.controlled) && map.isOnScreen(unitLists[1][g].posX, unitLists[1][g].posY)) {
                            cmodeUnit = unitLists[1][g];
                            break;
                        }
                    }
                    selectUnit(cmodeUnit);
                    // The banner animation starts from phase 0 after 150 ms.
                    blinkTimer = System.currentTimeMillis() + 150;
                    blinkPhase = 0;
                } else {
                    commandTargetSet = false;
                    repaint();
                    serviceRepaints();
                    needRedraw = false;
                }
                showLabel((byte) 1);
                needRedraw = true;
                break;
            case 2://vyber cile prikazu
                commandTargetSet = true;
                needRedraw = true;
                rebuildSelection();
                showLabel((byte) 2);
                // Target placing starts with the view centred on the cursor tile.
                centerCameraOn(cursorX * 16, cursorY * 16);
                map.selectTile(cursorX, cursorY, false);
                break;
        }
        if (mapView) {
            mapNeedsRedraw = true;
        }
    }

    //zpracuje vstup z klavesnice
    public final void keyPressed(int keyCode) {
        // Any key ends the logo splash and starts the game, and the key is used up.
        if (logoImage != null) {
            logoImage = null;
            startGame();
            return;
        }

        int cmd = mapKeyCode(keyCode);

        switch (screenState) {
            case SCREEN_MENU:
                // The menu receives presses through its keyPressed.
                menu.keyPressed(cmd);
                break;
            case SCREEN_GAME: {
                // With no own soldier left the battle only waits for its result screen.
                if (unitLists[1] == null) {
                    break;
                }
                if (checkCheatCode(keyCode)) {
                    return;
                }
                // Outside command mode, any key that is not a command, menu, #, * or 0 only
                // changes the camera mode in modes 0 and 2. It becomes 3 when the followed unit
                // stands still, otherwise 1.
                if (!inCommandMode && cmd != CMD_COMMAND && cmd != CMD_MENU && cmd != CMD_POUND
                        && cmd != CMD_STAR && cmd != CMD_NUM0 && cameraMode != 3) {
                    if (cameraMode == 0 || cameraMode == 2) {
                        if (selectedUnit != null && !selectedUnit.moving) {
                            cameraMode = 3;
                        } else {
                            switch (cameraMode) {
                                case 0:
                                case 2:
                                    cameraMode = 1;
                                    break;
                                case 1:
                                    cameraMode = 3;
                                    break;
                            }
                        }
                        updateUnitStatus();
                        return;
                    }
                    // In mode 1 a direction key always ends in mode 3; other keys fall through to
                    // the command switch.
                    if (cmd == CMD_LEFT || cmd == CMD_RIGHT || cmd == CMD_UP || cmd == CMD_DOWN) {
                        if (selectedUnit != null && !selectedUnit.moving) {
                            cameraMode = 3;
                        } else {
                            switch (cameraMode) {
                                case 0:
                                case 2:
                                    cameraMode = 1;
                                    break;
                                case 1:
                                    cameraMode = 3;
                                    break;
                            }
                        }
                        if (mapView) {
                            map.renderFull();
                        }
                        updateUnitStatus();
                        return;
                    }
                }

                // The squad unit under the cursor, used by several commands below.
                Unit uTmp = getUnitAt((byte) 1, map.selectedX, map.selectedY);
                switch (cmd) {
                    case CMD_COMMAND:
                        if (!inCommandMode) {
                            handleCommand((byte) 1);
                            break;
                        }
                        handleCommand((byte) 0);
                        break;

                    case CMD_MENU:
                        menu.openMenu(true, (byte) 0);
                        break;

                    case CMD_FIRE:
                        if (!inCommandMode) {
                            // Outside command mode, FIRE on a squad unit under the cursor enters
                            // command mode with it selected.
                            if (uTmp != null && (uTmp.type != 16 || uTmp.target == null || !uTmp.target.controlled)) {
                                selectUnit(uTmp);
                                return;
                            }
                            break;
                        }
                        // While picking, FIRE toggles the selection of the HUD's framed unit.
                        if (inMoveMode && !commandTargetSet && selectedIndex != -1) {
                            unitLists[1][selectedIndex].selected = !unitLists[1][selectedIndex].selected;
                            break;
                        }
                        if (inMoveMode && commandTargetSet) {
                            int mX = map.selectedX;
                            int mY = map.selectedY;
                            byte order = -1;

                            if (orderTypes != null && orderIndex != -1) {
                                order = orderTypes[orderIndex];
                            }

                            switch (order) {
                                case -1:
                                case 0: {
                                    // Order 0, or no order at all, first reselects any squad unit
                                    // under the cursor.
                                    if (uTmp != null && (uTmp.type != 16 || uTmp.target == null || !uTmp.target.controlled)) {
                                        selectUnit(uTmp);
                                        return;
                                    }
                                    if (order == -1) {
                                        return;
                                    }

                                    boolean[] used = new boolean[neighborOffsets.length];
                                    boolean spread = false;
                                    for (int f = 0; f < used.length; f++) {
                                        used[f] = false;
                                    }
                                    //presun - kontrola vzdalenosti
                                    if (targetEnemy == null) {
                                        for (int e = 0; e < unitLists[1].length; e++) {
                                            if (unitLists[1][e].selected) {
                                                short[] pos = unitLists[1][e].getPathStart();
                                                if (Unit.distance(pos != null ? pos[0] * 16 + 8 : unitLists[1][e].posX,
                                                        pos != null ? pos[1] * 16 + 8 : unitLists[1][e].posY, mX * 16 + 8, mY * 16 + 8) > 400) {
                                                    showUnitMessage(unitLists[1][e], instance.getText((byte) 10));
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                    //rozmisti jednotky okolo cile
                                    for (int e = 0; e < unitLists[1].length; e++) {
                                        int gx = mX;
                                        int gy = mY;
                                        if (unitLists[1][e].selected) {
                                            if (!spread && !canMoveTo(unitLists[1][e], gx, gy)) {
                                                spread = true;
                                            }
                                            if (spread) {
                                                for (int f = 0; f < used.length; f++) {
                                                    if (!used[f] && map.isEmptyTile(gx + neighborOffsets[f][0], gy + neighborOffsets[f][1])
                                                            && canMoveTo(unitLists[1][e], gx + neighborOffsets[f][0], gy + neighborOffsets[f][1])) {
                                                        used[f] = true;
                                                        gx += neighborOffsets[f][0];
                                                        gy += neighborOffsets[f][1];
                                                        break;
                                                    }
                                                }
                                            }
                                            if (map.isEmptyTile(gx, gy)) {
                                                // Over an enemy, every selected unit gets attack
                                                // order 1. A move onto a tile with a type 16 unit
                                                // holding a controlled target is not issued.
                                                if (targetEnemy != null) {
                                                    issueOrder(unitLists[1][e], (byte) 1, gx, gy, targetEnemy);
                                                    spread = true;
                                                } else if (!cursorOnCapture) {
                                                    issueOrder(unitLists[1][e], (byte) 0, gx, gy, targetEnemy);
                                                    spread = true;
                                                }
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // Order type 1 sends unit order 4 to the cursor tile. Type 2
                                    // sends order 5 at the enemy if it is not type 22 or 23 and
                                    // the unit is not controlling. Type 3 sends order 8, and type
                                    // 4 uses slot 1's item.
                                    for (int e = 0; e < unitLists[1].length; e++) {
                                        if (unitLists[1][e].selected) {
                                            switch (order) {
                                                case 1:
                                                    issueOrder(unitLists[1][e], (byte) 4, mX, mY, null);
                                                    break;
                                                case 2:
                                                    if (targetEnemy != null && !unitLists[1][e].controlling && targetEnemy.type != 22 && targetEnemy.type != 23) {
                                                        issueOrder(unitLists[1][e], (byte) 5, mX, mY, targetEnemy);
                                                    }
                                                    break;
                                                case 3:
                                                    issueOrder(unitLists[1][e], (byte) 8, -1, -1, null);
                                                    break;
                                                case 4: {
                                                    byte itemType = unitLists[1][e].getSlotType(1);
                                                    // Slot type 34 heals the unit itself. Type 33 gives
                                                    // order 3 aimed at the squad unit under the cursor.
                                                    if (itemType == 34) {
                                                        Unit self = unitLists[1][e];
                                                        self.healUnit(self);
                                                        break;
                                                    }
                                                    if (cursorOnSquadUnit && itemType == 33) {
                                                        issueOrder(unitLists[1][e], (byte) 3, -1, -1, getUnitAt((byte) 1, mX, mY));
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    return;
                            }
                        }
                        break;

                    case CMD_UP:
                        // Direction keys move the cursor except while units are being picked; then
                        // UP switches to target placing.
                        if (inputEnabled && (!inMoveMode || commandTargetSet)) {
                            // The opposite direction is released first, so its bit never stays set
                            // alongside this one.
                            clearKeyBit(8);
                            // With followCursor off, during a self-heal order, the cursor stays
                            // where it is.
                            if (followCursor) {
                                setKeyBit(4);
                                moveCursor(DIR_UP);
                            }
                            break;
                        }
                        if (inMoveMode && !commandTargetSet) {
                            handleCommand((byte) 2);
                        }
                        break;
                    case CMD_DOWN:
                        if (inputEnabled && (!inMoveMode || commandTargetSet)) {
                            clearKeyBit(4);
                            if (followCursor) {
                                setKeyBit(8);
                                moveCursor(DIR_DOWN);
                            }
                        }
                        break;
                    case CMD_LEFT:
                        if (inputEnabled && (!inMoveMode || commandTargetSet)) {
                            clearKeyBit(2);
                            if (followCursor) {
                                setKeyBit(1);
                                moveCursor(DIR_LEFT);
                            }
                            break;
                        }
                        if (!inMoveMode) {
                            break;
                        }
                        // While picking, LEFT and RIGHT step the framed HUD unit.
                        moveSelection(-1, false);
                        if (mapView) {
                            mapNeedsRedraw = true;
                        }
                        break;
                    case CMD_RIGHT:
                        if (inputEnabled && (!inMoveMode || commandTargetSet)) {
                            clearKeyBit(1);
                            if (followCursor) {
                                setKeyBit(2);
                                moveCursor(DIR_RIGHT);
                            }
                            break;
                        }
                        if (!inMoveMode) {
                            break;
                        }
                        moveSelection(1, false);
                        if (mapView) {
                            mapNeedsRedraw = true;
                        }
                        break;
                    case CMD_NUM0:
                        // 0 toggles the overview map.
                        mapView = !mapView;
                        if (mapView) {
                            map.scrollToView(true);
                            map.renderFull();
                            mapNeedsRedraw = true;
                        } else {
                            map.renderVisible();
                        }
                        break;

                    case CMD_NUM1:
                        // In command mode, 1 toggles between picking units and placing a target.
                        if (!inCommandMode) {
                            break;
                        }
                        if (!commandTargetSet) {
                            handleCommand((byte) 2);
                        } else {
                            handleCommand((byte) 1);
                        }
                        break;

                    case CMD_POUND:
                        // # cycles order types while placing, unless the cursor is on an
                        // unselected squad unit. While picking it browses the framed unit's slots;
                        // outside command mode it cycles the followed unit forwards.
                        if (inMoveMode) {
                            if (commandTargetSet) {
                                if (orderTypes != null && (!cursorOnSquadUnit || (uTmp != null && uTmp.selected))) {
                                    orderIndex++;
                                    if (orderIndex >= orderTypes.length) {
                                        orderIndex = 0;
                                    }

                                    updateCursorMode();
                                }
                                break;
                            }
                            // The first # shows the current slot for 3 s, and each later # within
                            // that time moves to the next slot.
                            if (selectTimeout == -1) {
                                selectTimeout = System.currentTimeMillis() + 3000;
                            } else {
                                selectTimeout = System.currentTimeMillis() + 3000;
                                unitLists[1][selectedIndex].nextSlot();
                            }

                            needRedraw = true;
                            if (mapView) {
                                mapNeedsRedraw = true;
                            }
                        } else {
                            cycleSelection(true);
                        }
                        break;
                    case CMD_STAR:
                        // * while placing makes the next squad unit the only selected one. Outside
                        // command mode it cycles the followed unit backwards.
                        if (inMoveMode) {
                            if (!commandTargetSet) {
                                break;
                            }
                            moveSelection(1, true);
                            if (mapView) {
                                mapNeedsRedraw = true;
                            }
                        } else {
                            cycleSelection(false);
                        }
                        break;
                }
                return;
            }
        }
    }

    /**
     * state becomes a follow priority by order: 1 gives 5, 4 and 5 give 4, 0 gives 3, 3 gives 2, 8
     * gives 1, others 0. followPriority takes the same value, so auto-follow stays on p until a
     * higher state appears.
     */
    private void issueOrder(Unit p, byte order, int gx, int gy, Unit trg) {
        // The unit also becomes the followed unit.
        p.addOrder(order, gx, gy, trg);
        selectedUnit = p;
        int priority = 0;
        switch (order) {
            case 0:
                priority = 3;
                break;
            case 1:
                priority = 5;
                break;
            case 3:
                priority = 2;
                break;
            case 4:
                priority = 4;
                break;
            case 5:
                priority = 4;
                break;
            case 8:
                priority = 1;
                break;
        }
        p.state = (byte) priority;
        followPriority = p.state;
    }

    /**
     * Steps selectedIndex by change with wraparound, skipping type 16 units holding a captured
     * target. selectOnly makes the new unit the only selected one.
     */
    private void moveSelection(int change, boolean selectOnly) {
        // Stepping ends any slot browse and restores the slot.
        if (selectTimeout != -1) {
            selectTimeout = -1;
            unitLists[1][selectedIndex].resetSlot();
        }

        if (selectOnly) {
            for (int e = 0; e < unitLists[1].length; e++) {
                unitLists[1][e].selected = false;
            }
        }
        do {
            selectedIndex += change;
            // A hidden unit is skipped inline; the loop condition catches further hidden ones.
            if (selectedIndex >= 0 && selectedIndex < unitLists[1].length
                    && unitLists[1][selectedIndex].type == 16 && unitLists[1][selectedIndex].target != null && unitLists[1][selectedIndex].target.controlled) {
                selectedIndex += change;
            }

            // Wraps at both ends: stepping back from 0 on a 4-unit list gives 3.
            if (change < 0 && selectedIndex < 0) {
                selectedIndex = unitLists[1] != null ? unitLists[1].length - 1 : 0;
            }

            if (change > 0 && selectedIndex >= (unitLists[1] != null ? unitLists[1].length : 0)) {
                selectedIndex = 0;
            }

        } while (unitLists[1][selectedIndex].type == 16 && unitLists[1][selectedIndex].target != null && unitLists[1][selectedIndex].target.controlled);

        if (!map.isOnScreen(unitLists[1][selectedIndex].posX, unitLists[1][selectedIndex].posY)) {
            centerCameraOn(unitLists[1][selectedIndex].posX, unitLists[1][selectedIndex].posY);
            map.selectTile(unitLists[1][selectedIndex].posX / 16, unitLists[1][selectedIndex].posY / 16, false);
        }

        if (selectOnly) {
            unitLists[1][selectedIndex].selected = true;
            rebuildSelection();
        }

        //najdi nejvzdalenejsiho viditelneho nepritele v dosahu
        Unit[] available = unitLists[1][selectedIndex].findTargets(false);
        Unit maxUnit = null;
        int maxDistance = -1;
        if (available != null) {
            for (int e = 0; e < available.length; e++) {
                if (available[e].isVisible || toggles[0]) {
                    int currentDistance = Unit.distance(unitLists[1][selectedIndex].posX, unitLists[1][selectedIndex].posY, available[e].posX, available[e].posY);
                    if (maxUnit == null || currentDistance > maxDistance) {
                        maxUnit = available[e];
                        maxDistance = currentDistance;
                    }
                }
            }
        }

        if (maxUnit != null && map.isOnScreen(maxUnit.posX, maxUnit.posY)) {
            map.selectTile(maxUnit.posX / 16, maxUnit.posY / 16, false);
            cursorX = map.selectedX;
            cursorY = map.selectedY;
            return;
        }
        if (!map.isOnScreen(unitLists[1][selectedIndex].posX, unitLists[1][selectedIndex].posY)) {
            centerCameraOn(unitLists[1][selectedIndex].posX, unitLists[1][selectedIndex].posY);
        }
        map.selectTile(unitLists[1][selectedIndex].posX / 16, unitLists[1][selectedIndex].posY / 16, false);
        cursorX = map.selectedX;
        cursorY = map.selectedY;
    }

    /**
     * With no followed unit, the first squad unit is taken. Otherwise it moves to the next or
     * previous one in list order, wrapping at both ends and skipping type 16 units holding a
     * controlled target.
     */
    private void cycleSelection(boolean ascending) {
        if (unitLists[1] != null) {
            // cameraMode 2 keeps the camera on the chosen unit and stops the periodic rescan in
            // updateGame.
            cameraMode = 2;
            if (selectedUnit == null) {
                selectedUnit = unitLists[1][0];
                return;
            }
            for (int a = 0; a < unitLists[1].length; a++) {
                if (unitLists[1][a] == selectedUnit) {
                    do {
                        a = (a + (ascending ? 1 : -1));
                        if (a < 0) {
                            a = unitLists[1].length - 1;
                        }
                        if (a >= unitLists[1].length) {
                            a = 0;
                        }

                    } while (unitLists[1][a].type == 16 && unitLists[1][a].target != null && unitLists[1][a].target.controlled);
                    selectedUnit = unitLists[1][a];
                    return;
                }
            }
        }
    }

    /**
     * A tile is usable when it is empty and is not another squad unit's first waypoint, so
     * spread-out units never share a goal.
     */
    private boolean canMoveTo(Unit p, int x, int y) {
        //musi byt volna plocha
        if (!map.isEmptyTile(x, y)) {
            return false;
        }
        //a nesmi tam mirit jina jednotka
        for (int o = 0; o < unitLists[1].length; o++) {
            if (unitLists[1][o] != p && unitLists[1][o].isAtFirstWaypoint(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Freezes the cursor while the first selected unit heals itself (order type 4 with slot type
     * 34). When the mode flips, the camera refocuses: on the cursor when following resumes, on
     * that unit when it stops.
     */
    private void updateCursorMode() {
        boolean before = followCursor;

        if (selectedUnits != null && orderTypes != null && orderIndex != -1 && orderTypes[orderIndex] == 4
                && selectedUnits[0].getSlotType(1) == 34) {
            followCursor = false;
        } else {
            followCursor = true;
        }

        if (followCursor != before) {
            if (followCursor) {
                if (!map.isOnScreen(cursorX * 16, cursorY * 16)) {
                    centerCameraOn(cursorX * 16, cursorY * 16);
                }
            } else {
                if (!map.isOnScreen(selectedUnits[0].posX, selectedUnits[0].posY)) {
                    centerCameraOn(selectedUnits[0].posX, selectedUnits[0].posY);
                }
            }
        }
    }

    /**
     * Merges the order types of all selected units through getValidSlots, resets orderIndex to the
     * first entry or -1, and collects the selected units in list order.
     */
    private void rebuildSelection() {
        int cnt = 0;
        orderTypes = null;
        selectedUnits = null;

        for (int e = 0; e < unitLists[1].length; e++) {
            if (unitLists[1][e].selected) {
                orderTypes = unitLists[1][e].getValidSlots(orderTypes);
                cnt++;
            }
        }
        orderIndex = (byte) (orderTypes == null ? -1 : 0);
        followCursor = true;

        // selectedUnits stays null when nothing is selected.
        if (cnt > 0) {
            selectedUnits = new Unit[cnt];
            cnt = 0;
            for (int d = 0; d < unitLists[1].length; d++) {
                if (unitLists[1][d].selected) {
                    selectedUnits[cnt++] = unitLists[1][d];
                }
            }
        }
    }

    /**
     * Makes unit the only selected squad unit and puts the cursor on it. Outside command mode it
     * enters command mode in move mode: target placing for a given unit, unit picking from index 0
     * for null.
     */
    private void selectUnit(Unit unit) {
        if (unit != null) {
            unit.selected = true;
            for (int b = 0; b < unitLists[1].length; b++) {
                if (unitLists[1][b] == unit) {
                    selectedIndex = b;
                } else {
                    unitLists[1][b].selected = false;
                }
            }

            map.selectTile(unit.posX / 16, unit.posY / 16, false);
            cursorX = map.selectedX;
            cursorY = map.selectedY;
            updateUnitStatus();
        } else {
            selectedIndex = 0;
        }

        if (!inCommandMode) {
            inMoveMode = true;
            inCommandMode = true;
            commandTargetSet = unit != null;
            if (unit != null && !map.isOnScreen(unit.posX, unit.posY)) {
                updateCamera(true);
            }
            repaint();
            serviceRepaints();
            // Only a direct start into target placing needs a full redraw.
            needRedraw = commandTargetSet;
            showLabel((byte) (commandTargetSet ? 2 : 1));
        }

        rebuildSelection();
    }

    /**
     * Prefixes msg with the unit's name, built from nameCode, or a fixed enemy prefix. A message
     * wider than the screen waits 1.5 s and then scrolls; otherwise it shows for 3 s.
     */
    public final void showMessage(Unit unit, String msg) {
        if (!unit.isEnemy) {
            message = Unit.initials[(unit.nameCode & 0xff00) >> 8] + ". " + Unit.surnames[unit.nameCode & 0xff] + ": " + msg;
        } else {
            message = "controled enemy: " + msg;
        }

        messageColor = unit == null ? 0xffffff : Unit.squadColors[unit.colorIndex];
        if (font.stringWidth(message) > screenWidth) {
            messageScroll = 0;
            messageTimer = System.currentTimeMillis() + 1500;
            return;
        }
        messageScroll = -1;
        messageTimer = System.currentTimeMillis() + 3000;
    }

    /**
     * Like showMessage, but it plays the message sound and uses an Alien prefix for enemies.
     * Outside command mode it also selects the unit, which enters command mode.
     */
    public final void showUnitMessage(Unit u, String t) {
        SoundManager.play(SoundManager.messageSound, 1);
        if (u.isEnemy) {
            message = "Alien: ";
        } else {
            message = Unit.initials[(u.nameCode & 0xff00) >> 8] + ". " + Unit.surnames[u.nameCode & 0xff] + ": ";
        }
        message += t;
        messageColor = u == null ? 0xffffff : Unit.squadColors[u.colorIndex];
        if (font.stringWidth(message) > screenWidth) {
            messageScroll = 0;
            messageTimer = System.currentTimeMillis() + 1500;
        } else {
            messageScroll = -1;
            messageTimer = System.currentTimeMillis() + 3000;
        }

        if (!inCommandMode) {
            selectUnit(u);
        }
        if (mapView) {
            mapNeedsRedraw = true;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing a direction stops its repeat; the menu also receives every release outside
        // loading.
        if (screenState == SCREEN_LOADING) {
            return;
        }

        int cmd = mapKeyCode(keyCode);
        switch (cmd) {
            case CMD_UP:
                clearKeyBit(4);
                break;
            case CMD_DOWN:
                clearKeyBit(8);
                break;
            case CMD_LEFT:
                clearKeyBit(1);
                break;
            case CMD_RIGHT:
                clearKeyBit(2);
                break;
        }

        menu.keyReleased(cmd);
    }

    /**
     * Marks a direction as held and delays its repeat by 200 ms.
     */
    private void setKeyBit(int pattern) {
        pressedKeys |= pattern;
        pressedKeysUntil = System.currentTimeMillis() + 200;
    }

    /**
     * Clears a held direction and resets the step count; a bit that is not held changes nothing.
     */
    private void clearKeyBit(int pattern) {
        if ((pressedKeys & pattern) > 0) {
            pressedKeys ^= pattern;
            moveSteps = 0;
        }
    }

    /**
     * Moves the cursor one step or by the held keys, snaps it onto an adjacent unit it approaches,
     * clamps it to the map and scrolls the view. Returns whether setViewPosition reported a
     * redraw, or false when input is off or no key is held.
     */
    private boolean moveCursor(int move) {
        if (!inputEnabled) {
            return false;
        }
        //pokud neni stisknut zadny smer
        if (pressedKeys == 0) {
            return false;
        }

        // The first step moves 1 tile; after that, held keys move 2 tiles, or 5 on the overview
        // map.
        byte speed = (moveSteps >= 1) ? (byte) (mapView ? 5 : 2) : 1;

        if (move == DIR_NONE) {
            //pohyb podle drzenych klaves
            if (pressedKeys != 0) {
                prevCursorX = cursorX;
                prevCursorY = cursorY;
            } else {
                prevCursorX = -1;
                prevCursorY = -1;
            }

            // Several held bits combine, so holding left and up moves diagonally.
            if (((pressedKeys & 1) > 0) && ((isometric && cursorX > 0) || (!isometric && cursorX > 0 && cursorY < map.rows - 1))) {
                if (isometric) {
                    cursorX -= speed;
                } else if (cursorX % 2 == cursorY % 2) {
                    cursorX -= speed;
                } else {
                    cursorY += speed;
                }
            }
            if (((pressedKeys & 2) > 0) && ((isometric && cursorX < map.cols - 1) || (!isometric && cursorX < map.cols - 1 && cursorY > 0))) {
                if (isometric) {
                    cursorX += speed;
                } else if (cursorX % 2 == cursorY % 2) {
                    cursorX += speed;
                } else {
                    cursorY -= speed;
                }
            }
            if (((pressedKeys & 4) > 0) && ((isometric && cursorY > 0) || (!isometric && cursorY > 0 && cursorX > 0))) {
                if (isometric) {
                    cursorY -= speed;
                } else {
                    cursorY -= speed;
                    cursorX -= speed;
                }
            }
            if (((pressedKeys & 8) > 0) && ((isometric && cursorY < map.rows - 1) || (!isometric && cursorY < map.rows - 1 && cursorX < map.cols - 1))) {
                if (isometric) {
                    cursorY += speed;
                } else {
                    cursorY += speed;
                    cursorX += speed;
                }
            }
        } else {
            prevCursorX = cursorX;
            prevCursorY = cursorY;

            switch (move) {
                case DIR_UP:
                    if ((isometric && cursorY > 0) || (!isometric && cursorY > 0 && cursorX > 0)) {
                        if (isometric) {
                            cursorY--;
                            break;
                        }
                        cursorY--;
                        cursorX--;
                    }
                    break;
                case DIR_RIGHT:
                    if ((isometric && cursorX < map.cols - 1) || (!isometric && cursorX < map.cols - 1 && cursorY > 0)) {
                        if (isometric) {
                            cursorX++;
                            break;
                        }
                        if (cursorX % 2 == cursorY % 2) {
                            cursorX++;
                            break;
                        }
                        cursorY--;
                    }
                    break;
                case DIR_DOWN:
                    if ((isometric && cursorY < map.rows - 1) || (!isometric && cursorY < map.rows - 1 && cursorX < map.cols - 1)) {
                        if (isometric) {
                            cursorY++;
                            break;
                        }
                        cursorY++;
                        cursorX++;
                    }
                    break;
                case DIR_LEFT:
                    if ((isometric && cursorX > 0) || (!isometric && cursorX > 0 && cursorY < map.rows - 1)) {
                        if (isometric) {
                            cursorX--;
                            break;
                        }
                        if (cursorX % 2 == cursorY % 2) {
                            cursorX--;
                            break;
                        }
                        cursorY++;
                    }
                    break;
            }
        }

        //pritahni kurzor k sousedni jednotce, ke ktere se blizi
        for (int pass = 0; pass < 2; pass++) {
            byte list = (byte) (pass != 0 ? 2 : 1);
            if (unitLists[list] != null) {
                int snapX = -1;
                int snapY = -1;
                for (int i = 0; i < unitLists[list].length; i++) {
                    if (list != 1 || unitLists[list][i].type != 16 || unitLists[list][i].target == null || !unitLists[list][i].target.controlled) {
                        int unitX = unitLists[list][i].posX / 16;
                        int unitY = unitLists[list][i].posY / 16;

                        // A unit on the cursor tile or one of its 8 neighbours, that is nearer now
                        // than from the previous tile, is a candidate; the one nearest the cursor
                        // centre wins. Moving from (4, 4) to (5, 4) beside a unit on (6, 4) jumps
                        // the cursor to (6, 4).
                        if (((cursorX == unitX && cursorY == unitY)
                                || (cursorX + 1 == unitX && cursorY == unitY) || (cursorX - 1 == unitX && cursorY == unitY)
                                || (cursorX == unitX && cursorY + 1 == unitY)
                                || (cursorX == unitX && cursorY - 1 == unitY) || (cursorX - 1 == unitX && cursorY - 1 == unitY)
                                || (cursorX + 1 == unitX && cursorY + 1 == unitY)
                                || (cursorX + 1 == unitX && cursorY - 1 == unitY) || (cursorX - 1 == unitX && cursorY + 1 == unitY))
                                && Unit.distance(unitX, unitY, prevCursorX, prevCursorY) > Unit.distance(unitX, unitY, cursorX, cursorY)) {
                            int px = cursorX * 16 + 8;
                            int py = cursorY * 16 + 8;

                            if ((snapX == -1 && snapY == -1) || Unit.distance(unitLists[list][i].posX, unitLists[list][i].posY, px, py) < Unit.distance(snapX, snapY, px, py)) {
                                snapX = unitLists[list][i].posX;
                                snapY = unitLists[list][i].posY;
                            }
                        }
                    }
                }
                if (snapX != -1 && snapY != -1) {
                    cursorX = snapX / 16;
                    cursorY = snapY / 16;
                }
            }
        }

        // Clamping comes after snapping. At x = 1 moving left with speed 2, x becomes -1 and is
        // clamped to 0.
        if (prevCursorX != cursorX || prevCursorY != cursorY) {
            if (cursorX < 0) {
                cursorX = 0;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorX > map.cols - 1) {
                cursorX = map.cols - 1;
            }
            if (cursorY > map.rows - 1) {
                cursorY = map.rows - 1;
            }

            // moveSteps grows only when the cursor really moved.
            if (prevCursorX != cursorX || prevCursorY != cursorY) {
                moveSteps += speed;
                map.selectTile(cursorX, cursorY, false);
                updateUnitStatus();
            }

            if (mapView) {
                mapNeedsRedraw = true;
            }
        }
        return updateCamera(false);
    }

    //zjisti, co je pod kurzorem
    private void updateUnitStatus() {
        // Refreshes the cursor tile flags that paint and the order code read.
        Unit nTmp = getUnitAt((byte) 2, map.selectedX, map.selectedY);
        Unit uTmp = getUnitAt((byte) 1, map.selectedX, map.selectedY);

        targetEnemy = (nTmp != null && (nTmp.isVisible || toggles[0])) ? nTmp : null;
        cursorOnSquadUnit = uTmp != null && (uTmp.type != 16 || uTmp.target == null || !uTmp.target.controlled);
        cursorOnCapture = uTmp != null && uTmp.type == 16 && uTmp.target != null && uTmp.target.controlled;
        cursorBlocked = map.getTileHeight(map.selectedX, map.selectedY) > 0;
    }

    /**
     * Centres the view on pixel (x, y), converted to iso space and shifted by rows * 16. The
     * origin is kept non-negative and the centre within maxX and maxY.
     */
    private void centerCameraOn(int x, int y) {
        int[] screenPos = TileMap.isoToScreen(x, y);
        int p = map.rows * 16 + screenPos[0];
        int q = screenPos[1];

        //vycentruj na danou pozici
        cameraX = p - map.viewWidth / 2;
        cameraX = cameraX >= 0 ? ((cameraX + map.viewWidth / 2 <= map.maxX
                ? cameraX : map.maxX - map.viewWidth / 2)) : 0;

        cameraY = q - map.viewHeight / 2;
        cameraY = cameraY >= 0 ? ((cameraY + map.viewHeight / 2 <= map.maxY
                ? cameraY : (map.maxY - map.viewHeight / 2))) : 0;

        if (cameraX != map.viewX || cameraY != map.viewY) {
            map.setViewPosition(cameraX, cameraY);
        }
    }

    /**
     * Puts the cursor on a tile and centres the view on it.
     */
    public final void moveCursorTo(int mX, int mY) {
        map.selectTile(mX, mY, false);
        cursorX = map.selectedX;
        cursorY = map.selectedY;
        updateCamera(true);
        updateUnitStatus();
    }

    /**
     * p and q are the centre of the selected tile's iso box. With center, the view centres there;
     * otherwise it scrolls only when the point comes within 15 px of an edge. In a 128 px view at
     * viewX 0, a point at x 120 moves the view to 7.
     */
    private boolean updateCamera(boolean center) {
        boolean redraw = false;
        int p = (map.rows + map.selectedX - map.selectedY - 1) * 16 + 16;
        int q = (map.selectedX + map.selectedY) * 8 + 8;

        if (center) {
            cameraX = p - map.viewWidth / 2;
            cameraX = cameraX >= 0 ? (cameraX + map.viewWidth / 2 <= map.maxX ? cameraX :
                    map.maxX - map.viewWidth / 2) : 0;

            cameraY = q - map.viewHeight / 2;
            cameraY = cameraY >= 0 ? (cameraY + map.viewHeight / 2 <= map.maxY ? cameraY :
                    map.maxY - map.viewHeight / 2) : 0;
        } else {
            //posun kameru, kdyz je kurzor blize nez 15 bodu od okraje
            if (p - map.viewX < 15) {
                cameraX = p - 15;
                cameraX = cameraX >= 0 ? cameraX : 0;
            }
            if (p - map.viewX > map.viewWidth - 15) {
                cameraX = p + 15 - map.viewWidth;
            }
            if (q - map.viewY < 15) {
                cameraY = q - 15;
                cameraY = cameraY >= 0 ? cameraY : 0;
            }
            if (q - map.viewY > map.viewHeight - 15) {
                cameraY = q + 15 - map.viewHeight;
            }
        }
        if (cameraX != map.viewX || cameraY != map.viewY) {
            redraw = map.setViewPosition(cameraX, cameraY);
        }
        return redraw;
    }

    public final void loadUnitImages() {
        for (int x = 0; x < 6; x++) {
            // Each unit_x.bla holds frame rows and columns, then two images each led by a 4-byte
            // length, then an x/y byte pair per frame. A missing or broken file leaves its slots
            // empty, since any exception skips to the next file.
            InputStream in = getClass().getResourceAsStream("unit_" + x + ".bla");
            try {
                int frameRows = in.read() & 0xFF;
                int frameCols = in.read() & 0xFF;
                byte r1 = (byte) in.read();
                byte r2 = (byte) in.read();
                byte r3 = (byte) in.read();
                byte r4 = (byte) in.read();
                // The length is little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
                int len = (r4 & 0xff) << 24 | (r3 & 0xff) << 16 | (r2 & 0xff) << 8 | r1 & 0xff;
                byte[] byArray = new byte[len];
                for (int e = 0; e < len; e++) {
                    byArray[e] = (byte) in.read();
                }
                images[IMAGE_OVERLAY_UNIT + x * 2] = Image.createImage(byArray, 0, len);

                r1 = (byte) in.read();
                r2 = (byte) in.read();
                r3 = (byte) in.read();
                r4 = (byte) in.read();
                len = (r4 & 0xff) << 24 | (r3 & 0xff) << 16 | (r2 & 0xff) << 8 | r1 & 0xff;
                byArray = new byte[len];
                for (int e = 0; e < len; e++) {
                    byArray[e] = (byte) in.read();
                }
                images[IMAGE_OVERLAY_UNIT + x * 2 + 1] = Image.createImage(byArray, 0, len);

                // [0] and [1] are the frame width and height of the second image; [2] and [3] are
                // the first image's width and its height per frame row.
                Unit.spriteSizes[x][0] = (byte) (images[IMAGE_OVERLAY_UNIT + x * 2 + 1].getWidth() / frameCols);
                Unit.spriteSizes[x][1] = (byte) (images[IMAGE_OVERLAY_UNIT + x * 2 + 1].getHeight() / frameRows);
                Unit.spriteSizes[x][2] = (byte) images[IMAGE_OVERLAY_UNIT + x * 2].getWidth();
                Unit.spriteSizes[x][3] = (byte) (images[IMAGE_OVERLAY_UNIT + x * 2].getHeight() / frameRows);

                byte[][] offsets = new byte[frameRows * frameCols][2];
                for (int i = 0; i < frameRows; i++) {
                    for (int j = 0; j < frameCols; j++) {
                        offsets[i * frameCols + j][0] = (byte) in.read();
                        offsets[i * frameCols + j][1] = (byte) in.read();
                    }
                }
                Unit.frameOffsets[x] = offsets;
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads only images flagged in imageNeeded and not yet in memory. A file holding none of them
     * is never opened.
     */
    public final void loadImages() {
        try {
            if (images == null) {
                // Allocated once; later calls reuse and fill the same arrays.
                images = new Image[imageRanges[imageRanges.length - 1][1] + 1 + 12];
                imageNeeded = new boolean[imageRanges[imageRanges.length - 1][1] + 1 + 12];
                for (int a = 0; a < images.length; a++) {
                    imageNeeded[a] = false;
                    images[a] = null;
                }
            }
            for (int g = 0; g < imageRanges.length; g++) {
                //nahravej jen soubory, ve kterych chybi pozadovany obrazek
                boolean valid = false;
                for (int i = imageRanges[g][0]; i <= imageRanges[g][1]; i++) {
                    if (imageNeeded[i] && images[i] == null) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    continue;
                }

                // Each file holds two skipped bytes and an image count, then for each image a
                // 2-byte big-endian length and its bytes. Unwanted images are read past byte by
                // byte.
                InputStream rs = getClass().getResourceAsStream("images_" + g + ".pnr");
                rs.read();
                rs.read();
                int count = rs.read();
                // Images are numbered from this file's range start.
                for (int x = imageRanges[g][0]; x < imageRanges[g][0] + count; x++) {
                    int len = (rs.read() << 8) + rs.read();

                    if (!imageNeeded[x] || images[x] != null) {
                        for (int i = 0; i < len; i++) {
                            rs.read();
                        }
                        continue;
                    }

                    byte[] byArray = new byte[len];
                    for (int i = 0; i < len; i++) {
                        byArray[i] = (byte) rs.read();
                    }
                    images[x] = Image.createImage(byArray, 0, len);
                    // Each loaded image adds 2, matching the 2 per image that releaseImages(true)
                    // adds to progressMax.
                    progress += 2;
                    requestRepaint();
                }

                rs.close();
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Flags what the current level needs, drops unflagged images below 91 and loads what is
     * missing. startup only flags 59..90. Images from 91 up are never dropped here.
     */
    public final void releaseImages(boolean startup) {
        if (!startup) {
            if (images == null || map == null) {
                return;
            }
            // The previous level's flags below 91 are cleared, except images 0..29, which are
            // always kept for a level.
            for (int a = 0; a < IMAGE_OVERLAY_UNIT; a++) {
                imageNeeded[a] = a < 30;
            }

            // Enemies, squad units and obstacles flag their sprite frames. For obstacle types 12
            // to 14, the first frame is offset by subCategory and later frames by doorVariant.
            final int[] listIds = {2, 1, 0};
            for (int i = 0; i < listIds.length; i++) {
                if (unitLists[listIds[i]] != null) {
                    for (int j = 0; j < unitLists[listIds[i]].length; j++) {
                        Unit unit = unitLists[listIds[i]][j];
                        // Types beyond the spriteFrames table flag nothing.
                        if (Unit.spriteFrames.length > unit.type) {
                            for (int b = 0; b < Unit.spriteFrames[unit.type].length; b++) {
                                if (unit.type != 12 && unit.type != 13 && unit.type != 14) {
                                    imageNeeded[Unit.spriteFrames[unit.type][b]] = true;
                                } else if (b != 0) {
                                    imageNeeded[Unit.spriteFrames[unit.type][b] + unit.doorVariant] = true;
                                } else {
                                    imageNeeded[Unit.spriteFrames[unit.type][b] + unit.subCategory] = true;
                                }
                            }
                        }
                    }
                }
            }

            if (objects != null) {
                // Each static object type flags one image from 34 to 43; types 0 and 1 share 34,
                // and 2 and 3 share 35.
                for (int a = 0; a < objects.length; a++) {
                    switch (objects[a][0]) {
                        case 0:
                        case 1:
                            imageNeeded[34] = true;
                            break;
                        case 2:
                        case 3:
                            imageNeeded[35] = true;
                            break;
                        case 4:
                            imageNeeded[36] = true;
                            break;
                        case 5:
                            imageNeeded[37] = true;
                            break;
                        case 6:
                            imageNeeded[38] = true;
                            break;
                        case 7:
                            imageNeeded[39] = true;
                            break;
                        case 8:
                            imageNeeded[40] = true;
                            break;
                        case 9:
                            imageNeeded[41] = true;
                            break;
                        case 10:
                            imageNeeded[42] = true;
                            break;
                        case 11:
                            imageNeeded[43] = true;
                            break;
                    }
                }
            }
        }

        // Images 59 to 90 are flagged on every call; at startup each adds 2 to the bar range.
        for (int g = 59; g < IMAGE_OVERLAY_UNIT; g++) {
            imageNeeded[g] = true;
            if (startup) {
                progressMax += 2;
            }
        }

        for (int g = 0; g < images.length; g++) {
            if (!imageNeeded[g] && g < IMAGE_OVERLAY_UNIT) {
                images[g] = null;
            }
        }
        System.gc();

        loadImages();
    }

    //test pruseciku dvou usecek (smernice v setinach)
    public final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Works in hundredths: each slope is rise times 100 over run, and a vertical segment uses
        // its rise times 100. xi is where the two lines cross, or 10000 for equal slopes. Segments
        // (0,0)-(10,10) and (0,10)-(10,0) give slopes 100 and -100 and xi 5, so true.
        int m = x2 != x1 ? (y2 - y1) * 100 / (x2 - x1) : (y2 - y1) * 100;
        int n = x4 != x3 ? (y4 - y3) * 100 / (x4 - x3) : (y4 - y3) * 100;

        int xi = m != n ? (y3 * 100 - n * x3 - (y1 * 100 - m * x1)) / (m - n) : 10000;

        // The x ranges are tested as x1 to x2 and x3 to x4, so each segment's first x must not
        // exceed its second.
        if (xi >= x1 && xi <= x2 && xi >= x3 && xi <= x4) {
            return true;
        }
        return false;
    }

    private boolean checkCheatCode(int key) {
        // Pushes the key into recentKeys, then compares each row with the newest keys, the row's
        // last entry against the newest key.
        for (int i = recentKeys.length - 2; i >= 0; i--) {
            recentKeys[i + 1] = recentKeys[i];
        }

        recentKeys[0] = key;
        for (int code = 0; code < cheatCodes.length; code++) {
            int a = 0;
            boolean match = true;
            for (int i = cheatCodes[code].length - 1; i >= 0; i--) {
                if (cheatCodes[code][i] != recentKeys[a++]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                // Row 2 removes every visible enemy and checks the mission after each removal;
                // other rows flip their toggle. A match uses up the key.
                if (code == 2) {
                    //zniceni vsech viditelnych nepratel
                    if (unitLists[2] != null) {
                        // Runs from the end because removeUnit shrinks the list.
                        for (int e = unitLists[2].length - 1; e >= 0; e--) {
                            if (unitLists[2][e].isVisible) {
                                Unit u = unitLists[2][e];
                                u.takeDamage(null, u.health * 2);
                                removeUnit(u);
                                checkMissionEnd(u, null);
                            }
                        }
                        return true;
                    }
                } else {
                    toggles[code] = !toggles[code];
                }
                return true;
            }
        }
        return false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only events whose names end in endOfMedia, error or stopped reach SoundManager.
        if (event.endsWith("endOfMedia")
                || event.endsWith("error")
                || event.endsWith("stopped")) {
            SoundManager.onPlayerEvent(event);
        }
    }

    private void showLabel(byte index) {
        // A label wider than the screen starts scrolling after a 2 s hold; a narrower one stays
        // still.
        labelIndex = index;
        labelWidth = (short) font.stringWidth(hudStrings[labelIndex]);
        labelScroll = 0;
        if (labelWidth > screenWidth) {
            labelTimer = System.currentTimeMillis() + 2000;
        } else {
            labelTimer = -1;
        }
    }

    public final String[] loadTextLines(int type) {
        // Splits resource text<type>.txt, read as UTF-8, into textCounts[type] lines. Returns null
        // for a missing or empty file.
        byte[] textData = readResource("text" + String.valueOf(type) + ".txt");
        if (textData == null || textData.length <= 0) {
            return null;
        }

        String[] strings = new String[textCounts[type]];
        try {
            String content = new String(textData, "UTF-8");
            String piece = "";
            int index = 0, currentIndex = 0;
            do {
                char c = content.charAt(index);
                if (c == '\r' || c == '\n') {
                    // Any \r or \n ends a line and skips two characters, so lines must end in
                    // \r\n. "ab\r\ncd" gives ab and cd with one progress step. More lines than the
                    // array holds raise an exception that is printed, and the lines read so far
                    // are returned.
                    index += 2;
                    strings[currentIndex] = piece;
                    currentIndex++;
                    progress++;
                    requestRepaint();
                    if (index == content.length()) {
                        return strings;
                    }
                    piece = "";
                } else {
                    piece += c;
                    index++;
                }
            } while (index != content.length());
            strings[currentIndex] = piece;

        } catch (Exception ex) {
            System.out.println("adkfjasfdsadf ");
            ex.printStackTrace();
        }

        return strings;
    }

    public final byte[] readResource(String name) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // A missing resource gives an empty array rather than null, because the failing read is
        // caught.
        InputStream rs = getClass().getResourceAsStream(name);
        try {
            int by;
            while ((by = rs.read()) != -1) {
                data.write(by);
            }
            rs.close();
        } catch (Exception ex) {
        }

        byte[] result = data.toByteArray();
        try {
            data.close();
        } catch (Exception ex) {
        }
        System.gc();
        return result;
    }

    /**
     * ulozi data do RMS; id == -1 nebo neexistujici zaznam prida novy zaznam
     */
    public static final void saveRecord(int id, byte[] msg) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Ufo", true);
            if (store != null) {
                // Record ids start at 1. Id n is overwritten when the store holds at least n
                // records; otherwise, or for id -1, a new record is appended.
                if (id != -1 && store.getNumRecords() >= id) {
                    store.setRecord(id, msg, 0, msg.length);
                } else {
                    store.addRecord(msg, 0, msg.length);
                }
            }
        } catch (Exception ex) {
        }
        // The store is closed on every path, errors included.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * nacte zaznam z RMS
     */
    public static final byte[] loadRecord(int id) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Returns null when the store holds fewer than id records or the read fails; the store
            // is closed either way.
            if ((store = RecordStore.openRecordStore("Ufo", true)) != null && store.getNumRecords() >= id) {
                data = store.getRecord(id);
            }
        } catch (Exception ex) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return data;
    }
}
