/*
 * Models everything that sits on the tactical map, chosen by the type byte: static objects (0 to
 * 11), doors (12 to 14), soldiers and enemies (15 to 23) and a thrown grenade (100). A unit is
 * built from a map or save stream, and initType then sets its size, health and starting equipment.
 * The game loop calls update, which works through the order queue, steps the flash, door and
 * grenade animations, and runs enemy AI through chooseTarget. Movement goes through tryMove,
 * canMoveTo and advancePath. Combat goes from attackSlot through calcHitChance and takeDamage to
 * onKill. Route and visibility checks read shared canvas state: own and controlled units in
 * unitLists[1], enemies in unitLists[2], plus the tile map and its wall segments.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Types below 15 keep posX and posY in tiles. Types 15 and up keep them in world pixels, 16 per
 * tile, with a tile's center at tile * 16 + 8. So posX / 16 gives the tile of a combatant, and
 * code that mixes both kinds converts at each call site.
 */
public final class Unit
{
    // =====================================================================
    //  Static Lookup Tables
    // =====================================================================

    // Image indices per unit type: [type][0] main sprite, [1] body sheet, [2] corpse
    public static final byte[][] spriteFrames = {
        {34}, {34}, {35}, {35}, {36}, {37}, {38}, {39}, {40}, {41}, {42}, {43},
        {44, 30}, {44, 30}, {44, 30},
        {91, 92, 49}, {93, 94, 50}, {95, 96, 51}, {97, 98, 52}, {99, 100, 53}, {101, 102, 54},
        {55}, {56}, {58, 57}
    };

    // Marker and route colors, indexed by colorIndex
    public static final int[] squadColors = {
        41215, 15262740, 64024, 15073299, 12303291
    };

    // Rank names; levelUp reads its length
    public static String[] rankNames = null;

    // --- Experience thresholds (index = level) ---
    public static final short[] levelThresholds = {
            0, 10, 30, 55, 90, 140, 210, 300, 400, 550
    };

    // --- Max health per level [type - 15][level] ---
    public static final short[][] powerTable = {
            {60, 70, 80, 95, 110, 125, 140, 155, 170, 200},
            {60, 65, 70, 80,  90, 100, 110, 120, 130, 150},
            {100,115,130,145, 160, 175, 190, 205, 225, 250}
    };

    // --- Hit chance bonus per level ---
    public static final byte[] hitBonusByLevel = {
             0, 2, 5, 7, 10, 13, 15, 18, 20, 25
    };

    // --- Experience gained for a kill, indexed by victim type - 18 ---
    public static final byte[] bounties = {
            25, 7, 15, 3, 2
    };

    /**
     * These chain from 0, so they hold 0, 1 and 2, and they are not final. The state field is also
     * set to literal values: 0 after clearPath, 1 while walking, 2 or 3 when enemies are seen
     * standing or moving, 4 when firing, 5 when under fire, 30 for a grenade in flight and -1
     * after it explodes.
     */
    public static byte STATE_IDLE   = 0;
    public static byte STATE_MOVE   = (byte) (STATE_IDLE + 1);
    public static byte STATE_ATTACK = (byte) (STATE_MOVE + 1);

    // --- Weapon stats [weapon]: {damage, ammo, reload ms, hit bonus, flash animation, sound} ---
    public static final short[][] weaponStats = {
            {0, 0, 0, 0, 0, -1},
            {3, 250, 100, 0, 0, (short) SoundManager.shotSound},
            {4, 300, 100, 0, 0, (short) SoundManager.shotSound},
            {5, 150, 100, 0, 1, (short) SoundManager.burstSound},
            {5, 30, 1000, -20, 0, (short) SoundManager.shotSound},
            {6, 100, 100, 20, 0, (short) SoundManager.shotSound},
            {7, 100, 100, -20, 2, (short) SoundManager.burstSound},
            {8, 100, 100, 30, 1, (short) SoundManager.burstSound},
            {20, 50, 1000, 0, 1, (short) SoundManager.heavyShotSound},
            {50, 5, 4000, 1000, 0, (short) SoundManager.heavyShotSound},
            {50, 30, 1000, 0, 2, (short) SoundManager.heavyShotSound},
            {70, 30, 2000, -40, 0, (short) SoundManager.shotSound},
            {70, 10, 4000, 1000, 1, (short) SoundManager.heavyShotSound},
            {80, 50, 500, -40, 0, (short) SoundManager.heavyShotSound},
            {130, 15, 2000, -40, 2, (short) SoundManager.heavyShotSound},
            {200, 5, 5000, -30, 0, (short) SoundManager.heavyShotSound},
            {200, 20, 500, -30, 0, (short) SoundManager.heavyShotSound},
            {200, 15, 4000, -30, 2, (short) SoundManager.heavyShotSound},
            {50, 5, 3000, 0},
            {80, 5, 3000, 0},
            {150, 5, 3000, 0}
    };

    // --- Item bonus values, indexed by item - 32 ---
    public static final short[] bonusValues = {
            0, 30, 30, 40, 20, 100, 100
    };

    // --- Soldier names ---
    public static String[] surnames = {
            "\u743c\u65af", "\u5a01\u5ec9\u65af", "\u6469\u6839", "\u6c83\u6069", "\u83f2\u820d\u5c14",
            "\u6d77\u5c3c\u8328", "\u6c83\u5c14\u592b", "\u9752\u6728", "\u77f3\u5ddd", "\u672c\u7530",
            "\u52a0\u85e4", "\u59da", "\u674e", "\u91cc", "\u8bfa\u74e6\u514b", "\u5965\u5c14\u7279\u52a0",
            "\u5965\u7279\u52a0", "\u7f57\u5fb7\u91cc\u683c\u65af", "\u6851\u5207\u65af", "\u6851\u6258\u65af",
            "\u7a46\u8d6b\u5854\u5c14", "\u5a01\u5c14\u900a", "\u8f9b\u683c",
            "\u7279\u91cc\u5b63\u4e9a\u79d1\u592b", "\u6208\u7f57\u592b\u91d1", "\u83ab\u6d1b\u6258\u592b",
            "\u5f6d\u8fde", "\u798f\u65af", "\u9ea6\u514b\u62c9\u4f26 ", "\u5a01\u5c14\u900a", "\u4f69\u5c14\u68ee",
            "\u683c\u96f7", "\u62c9\u59c6\u9f50", "\u8d5b\u5fb7", "\u96f7\u5e03\u5170\u514b",
            "\u514b\u91cc\u8482\u5b89", "\u4f69\u91cc", "\u6cf0\u52d2", "\u72c4\u514b\u900a", "\u5df4\u7279",
            "\u7f57\u7d20", "\u66fc\u96f7", "\u62c9\u7c73\u745e\u5179", "\u6851\u6258\u65af", "\u574e\u8d1d\u5c14",
            "\u5965\u9a6c", "\u5361\u7279", "\u970d\u534e\u5fb7", "\u5229\u6ce2\u5b81", "\u5361\u91cc",
            "\u514b\u6d1b", "\u5e0c\u514b\u65af", "\u8c6a\u6069", "\u7f57\u5bbe\u900a", "\u5f17\u91cc\u514b",
            "\u963f\u9f50\u5179", "\u8fea\u4e9a\u65af", "\u8499\u8482\u65af", "\u5e03\u6717", "\u6d77\u6d85"
    };

    // --- Initials ---
    public static String[] initials = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "R", "S", "T", "V",
            "Z"
    };

    // --- Weapon names (index = weapon type) ---
    public static final String[] weaponNames = {
            "\u65e0\u6b66\u5668",                                   //  0 - no weapon
            "HK 33",                                                //  1
            "M4\u5361\u5bbe\u67aa",                                 //  2 - M4 carbine
            "\u6fc0\u5149AK74",                                     //  3 - laser AK74
            "9\u6beb\u7c73\u79d1\u5c14\u7279\u624b\u67aa",          //  4 - 9mm Colt pistol
            "M60 E3",                                               //  5
            "\u7b49\u79bb\u5b50AK74",                               //  6 - plasma AK74
            "\u6fc0\u5149M60",                                      //  7 - laser M60
            "\u6fc0\u5149\u624b\u67aa",                             //  8 - laser pistol
            "PSG1",                                                 //  9
            "\u7b49\u79bb\u5b50\u624b\u67aa",                       // 10 - plasma pistol
            "\u6563\u5f39\u67aa",                                   // 11 - shotgun
            "\u6fc0\u5149PSG1",                                     // 12 - laser PSG1
            "\u58f0\u6ce2\u624b\u67aa",                             // 13 - sonic pistol
            "\u7b49\u79bb\u5b50\u6563\u5f39\u67aa",                 // 14 - plasma shotgun
            "RPG",                                                  // 15
            "\u58f0\u6ce2\u7834\u574f\u8005",                       // 16 - sonic destroyer
            "\u7b49\u79bb\u5b50M60",                                // 17 - plasma M60
            "\u683c\u5170\u7eb3\u5fb7\u8b66\u67aa",                 // 18
            "Frag. gr.",                                            // 19 - fragmentation grenade
            "Plas. gr."                                             // 20 - plasma grenade
    };

    // --- Item names (index = item type - 32) ---
    public static final String[] itemNames = {
            "\u65e0\u9053\u5177",                                   //  0 - no item
            "\u533b\u836f\u5305",                                   //  1 - medkit
            "P. \u533b\u836f\u5305",                                //  2
            "P.\u62a4\u7f69",                                       //  3
            "P. \u62ab\u98ce",                                      //  4
            "\u8865\u5145. \u5f39\u836f",                           //  5 - ammo refill
            "\u654c\u65b9\u626b\u63cf"                              //  6 - enemy scan
    };

    // --- Armor damage reduction in percent [armorLevel] ---
    public static final byte[] armorValues = {
            0, 30, 60, 90
    };

    // --- Think interval (ms) per unit type - 15 ---
    private static final short[] stepIntervals = {
            130, 80, 180, 180, 90, 200, 140, 500, 300
    };

    // Weapon anchor offsets [type - 15][frame] -> {x, y}; filled elsewhere
    public static byte[][][] frameOffsets = new byte[6][][];

    // Screen draw offsets per unit type -> {x, y}
    private static final byte[][] drawOffsets = {
            {6, -17}, {6, -17}, {2, -15}, {2, -15}, {2, -1}, {3, -2},
            {10, -50}, {-5, -52}, {-10, -6}, {-22, -8}, {-14, -19}, {-48, -27},
            {0, -54}, {0, -54}, {0, -54},
            {16, 0}, {16, 0}, {16, 0}, {16, 0}, {16, 0}, {16, 0}, {16, 0}, {16, 0}, {16, 0}
    };

    // Step length per animation frame [type - 15][frame]
    private static final byte[][] moveSteps = {
            {0, 0, 3, 3, 3, 3, 3, 3},
            {0, 0, 3, 3, 3, 3, 3, 3},
            {0, 3, 3, 3, 3, 3, 3},
            {0, 3, 3, 3, 3, 3, 3},
            {0, 3, 3, 3, 3, 3, 3},
            {0, 3, 3, 3, 3, 3, 3},
            {2},
            {0},
            {5, 5},
    };

    // Muzzle flash offsets per [(type - 15) * 4 + facing] -> {x, y}
    private static final byte[][] flashOffsets = {
        {25, 0},
        {22, 17},
        {0, 15},
        {3, 0},
        {19, 7},
        {11, 16},
        {-1, 12},
        {11, 6},
        {31, 3},
        {23, 19},
        {-1, 17},
        {5, 2},
        {27, 6},
        {20, 20},
        {0, 15},
        {6, 3},
        {15, 10},
        {8, 16},
        {1, 13},
        {5, 8},
        {32, 12},
        {16, 23},
        {1, 17},
        {18, 6},
    };

    // Muzzle flash animations: {frame count, per-facing rows, width, height, x offset, y offset}
    private static final byte[][] flashAnims = {
        {3, 1, 12, 12, -6, -7},
        {4, 1, 12, 9, -6, -6},
        {4, 0, 12, 12, -5, -7},
    };

    // Sprite sizes [type - 15]: {body width, body height, weapon width, weapon height}
    public static byte[][] spriteSizes = {
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {23, 14, 0, 0},
        {23, 17, 0, 0},
        {46, 37, 40, 39},
    };

    // Corpse draw offsets [type - 15] -> {x, y}
    private static final byte[][] corpseOffsets = {
            {-15, -10},
            {-15, -9},
            {-15, -10},
            {-15, -10},
            {-13, -9},
            {-13, -9},
    };

    // Corpse sizes [type - 15] -> {w, h}
    private static final byte[][] corpseSizes = {
            {34, 18},
            {34, 18},
            {34, 19},
            {33, 18},
            {18, 16},
            {36, 25},
    };

    // Map object info [objectType]: {image, tiles w, tiles h, draw w, draw h}
    public static final byte[][] unitInfo = {
            {34, 1, 1, 19, 28},
            {34, 1, 1, 19, 28},
            {35, 1, 1, 28, 29},
            {35, 1, 1, 28, 29},
            {36, 1, 1, 28, 15},
            {37, 1, 1, 25, 15},
            {38, 1, 1, 12, 60},
            {39, 1, 1, 42, 71},
            {40, 4, 2, 82, 46},
            {41, 2, 3, 61, 43},
            {42, 3, 2, 71, 55},
            {43, 2, 4, 96, 70},
    };

    // Angle lookup [|dy|][|dx|] in degrees for the first quadrant
    private static final byte[][] angleTable = {
            new byte[9],
            {90, 45, 27, 18, 14, 11, 9, 8, 7},
            {90, 63, 45, 34, 27, 22, 18, 16, 14},
            {90, 72, 56, 45, 37, 31, 27, 23, 21},
            {90, 76, 63, 53, 45, 39, 34, 30, 27},
            {90, 79, 68, 59, 51, 45, 40, 36, 32},
            {90, 81, 72, 63, 56, 50, 45, 41, 37},
            {90, 82, 74, 67, 60, 54, 49, 45, 41},
            {90, 83, 76, 69, 63, 58, 53, 49, 45}
    };

    static {
        // Tables built at class load but never read
        short[] unusedTable = {10, 15, 20, 25, 40, 55, 70, 85, 100, 125};
        String[] armorNames = {"\u65e0\u76d4\u7532", "\u8f7b\u578b\u76d4\u7532", "\u4e2d\u578b\u76d4\u7532",
                "\u91cd\u578b\u76d4\u7532"};
    }

    // =====================================================================
    //  Instance Fields
    // =====================================================================

    // Projectile arc height per tenth of flight
    private byte[] arcOffsets = {20, 34, 40, 44, 45, 44, 40, 34, 20, 11, 0};

    // --- Core identity ---
    public byte  type = -1;
    public int   posX;           // tile X, or world pixel X for types 15 and up
    public int   posY;           // tile Y, or world pixel Y for types 15 and up
    /**
     * For objects and doors this counts tiles (1 to 4), and initType loops over it to pass each
     * tile to pushBlock. For combatants it is 12 pixels, which overlaps and canMoveTo use to build
     * a pixel footprint around posX.
     */
    public int   pixelWidth;     // footprint width
    public int   pixelHeight;    // footprint height
    /**
     * Clip size for drawing. A grenade switches from 9 x 9 in flight to 63 x 59 once explode runs,
     * so the blast frames fit the clip.
     */
    public int   spriteWidth;
    public int   spriteHeight;
    public boolean isEnemy = false;
    /**
     * Health values are kept times 100: powerTable and the fixed enemy values are scaled by 100
     * here, damage is multiplied by 100 before it is applied, and the health bar divides by 100
     * again.
     */
    public short maxHealth = 0;
    public short health = 0;
    /**
     * Compared against levelThresholds by levelUp and by read, which rebuilds level from the saved
     * value.
     */
    public short exp = 0;
    /**
     * Set by a take-control order in runOrder and checked there, so one unit cannot start a second
     * control; clearState resets it.
     */
    public boolean controlling = false;  // has taken control of an enemy
    /**
     * Index 0 to 9 into levelThresholds, powerTable columns and hitBonusByLevel; levelUp also caps
     * it below rankNames.length.
     */
    public byte  level = 0;

    // --- Animation state ---
    private byte frameIndex = 0;
    /**
     * For combatants this is the frame count of one facing row. For doors it is the frame where
     * opening stops. For a grenade it is 4 spinning frames in flight and 6 blast frames after
     * explode.
     */
    private byte totalFrames = 0;
    /**
     * Column of the muzzle flash sheet. update counts it up every 50 ms and wraps it at the frame
     * count of the weapon's flashAnims row.
     */
    private byte flashFrame = 0;
    /**
     * -1 switches timed updates off. update acts once the value has passed, so doors set it to 0
     * to step on the very next call. Combatants reset it to now plus their think interval.
     */
    public long  moveTime = 0L;      // movement / animation timer
    /**
     * -1 means no shot is due. 0 means fire on the next update, because 0 is below any current
     * time. attackSlot sets it to now plus the weapon's reload time after each shot.
     */
    public long  fireTime = -1L;     // next shot time
    /**
     * -1 when no flash plays. Otherwise it holds the time of the next flash frame step.
     */
    private long flashTimer = -1L;   // muzzle flash timer
    /**
     * -1 when idle. Otherwise it holds the time of the next step of the 8 x 8 hit flash, which
     * runs four frames of 80 ms each.
     */
    private long effectTimer = -1L;  // hit flash timer
    /**
     * Column 0 to 3 of the hit flash image while effectTimer runs, and -1 after it ends.
     */
    private byte effectFrame = -1;
    /**
     * Set when a shot lands while a flash is still playing, so update lets the flash loop once
     * more before it turns flashTimer off.
     */
    private boolean attackPending = false;
    /**
     * update counts frameIndex up to totalFrames in state 3 and then switches to 2. In state 1 it
     * counts down to 0 and then switches to 0 and drops the followers.
     */
    private byte doorState = 0;
    /**
     * For combatants, the unit being fought or, for a soldier that took control, the controlled
     * enemy. For a grenade, it is the thrower, who gets the kill credit and is passed as attacker
     * to takeDamage.
     */
    public Unit  target = null;
    /**
     * Cached result of calcHitChance. chooseTarget compares it against 0, 40 and 70 to decide
     * whether to give up, approach or fire.
     */
    private int  hitChance = 0;
    public short nameCode = 0;
    /**
     * Only even values are used. 0 moves toward negative y, 2 toward positive x, 4 toward positive
     * y and 6 toward negative x, as tryMove shows. direction / 2 picks the sprite row.
     */
    public byte  direction = 0;

    // --- Path ---
    private short[][] path = null;
    /**
     * Patrol route read from the map. advancePath recognises it by reference (path == homePath)
     * and either loops it or returns to its first entry.
     */
    private short[][] homePath = null;
    /**
     * Index of the waypoint after the one being walked to. It drops below 0 once the last waypoint
     * has been taken.
     */
    private short pathIdx = 0;
    /**
     * True between requestPath and the setPath callback. setPath ignores answers without it, and
     * reset uses it to unregister from the path finder.
     */
    private boolean pathRequested = false;
    /**
     * World pixel center of the waypoint being walked to. tryMove compares against it to detect
     * that the unit has passed it.
     */
    private short waypointX = 0;
    private short waypointY = 0;
    public boolean moving = false;
    public boolean selected = false;
    /**
     * Enemies start hidden. drawUnit and the redraw request in advancePath skip hidden units
     * unless toggles[0] is set, and a soldier's spotting code sets this to true.
     */
    public boolean isVisible = true;
    public boolean healthKnown = false;
    /**
     * Marks an enemy already reported by a soldier, so each enemy triggers the spotting message at
     * most once per spotting.
     */
    public boolean spotted = false;
    public long  unseenTime = -1L;
    /**
     * Indexes squadColors for route and marker lines, and picks a 9 px row of the marker image. A
     * controlled enemy copies it from its controller.
     */
    public int   colorIndex = 0;
    /**
     * Door leaf art: images[44 + subCategory] is drawn as the moving leaf.
     */
    public byte  subCategory = 0;
    /**
     * Door frame art: images[30 + doorVariant] is drawn over the leaf.
     */
    public byte  doorVariant = 0;

    // --- Inventory / equipment ---
    public short[] inventory = null;
    public byte  weaponSlot = 0;
    public byte  armorLevel = 0;
    /**
     * Added to armorValues[armorLevel] in takeDamage. setEquipment raises it by bonusValues[3] =
     * 40 for item 35, and repeated calls add up.
     */
    private byte armorBonus = 0;
    /**
     * Subtracted from the attacker's chance in calcHitChance. Item 36 adds bonusValues[4] = 20.
     */
    public byte  dodgeBonus = 0;
    public byte  state = 0;
    /**
     * Set by extendPath so a unit takes only one sidestep at a time. advancePath clears it when
     * the next waypoint is taken, and reset clears it too.
     */
    private boolean detoured = false;
    /**
     * Set when canMoveTo waits behind a moving unit. Other units read it to tell a waiting unit
     * from one that is stuck.
     */
    public boolean blocked = false;
    /**
     * -3 is set on a controlled enemy the first time it fires, and pickNearest then accepts it as
     * a target for enemy AI. -2 is set on the mission target unit when it is picked up.
     */
    public byte  markState = 0;

    // --- Units waiting at this door ---
    public Unit[] followers = null;
    /**
     * tryMove does nothing while this is set. The door clears it once it is fully open.
     */
    public boolean waitingAtDoor = false;
    /**
     * A soldier shows the under-fire message and jumps the cursor only on the first hit while this
     * is false. An enemy clears its target's flag when giving up or dying.
     */
    public boolean alerted = false;
    /**
     * An enemy under player control. Most checks treat (!isEnemy || controlled) as a player unit,
     * for orders, routes and target lists.
     */
    public boolean controlled = false;
    /**
     * Ten random {x, y} offsets for the type 22 area attack, drawn during frames 1 and 2 and
     * cleared when the animation ends.
     */
    private byte[][] sparks = null;

    // --- Projectile slide ---
    public int slideX;
    public int slideY;
    public int baseX;
    public int baseY;
    /**
     * 0 to 100 in steps of 10. slideProgress / 10 gives 0 to 10, which fits the 11 entries of
     * arcOffsets.
     */
    public int slideProgress;

    // Sight rectangles {length across, depth}
    private final int[][] viewCones = {{48, 32}, {112, 48}, {176, 64}};
    public Unit[] visibleEnemies = null;

    // --- Order queue ---
    private short[][] orderTiles = null;
    private byte[] orderTypes = null;
    private Unit[] orderTargets = null;
    /**
     * A move order is flagged done once its path is requested. An action order is flagged done
     * when runOrder handles it.
     */
    private boolean[] orderDone = null;
    /**
     * Set by markPathDirty. The next addOrder call then starts from an empty queue.
     */
    private boolean ordersStale = false;
    /**
     * runOrder waits until this time before handling another action order. It is set after a
     * grenade throw to the grenade's reload time.
     */
    private long orderDelay = -1L;

    // =====================================================================
    //  Constructors
    // =====================================================================

    /**
     * Create a new unit of the given type at (x, y).
     */
    public Unit(byte unitType, int spawnX, int spawnY) {
        // Type -1 skips initType. read uses this to create an empty unit, sets the real type
        // afterwards and then calls initType itself.
        type = unitType;
        posX = spawnX;
        posY = spawnY;
        if (unitType != -1) {
            initType();
        }
    }

    /**
     * Read a unit from a map file stream.
     */
    public Unit(DataInputStream stream) {
        // readState must run first: it fills type, posX, posY and path. For types 18 to 20,
        // initType keeps the facing chosen by advancePath when a patrol path exists. Types 90 and
        // 91 keep only what was read.
        readState(stream);
        if (type != 90 && type != 91)
            initType();
    }

    // =====================================================================
    //  Movement helper
    // =====================================================================

    /**
     * Prepare a straight slide from the current position to (toX, toY).
     */
    public final void startSlide(int toX, int toY) {
        // Example: posX 40 and toX 72 give slideX = 320, and interpolate(50) then yields (40 *
        // 1000 + 320 * 50) / 1000 = 56, halfway along.
        slideX = (toX - posX) * 10;
        slideY = (toY - posY) * 10;
        baseX = posX;
        baseY = posY;
        slideProgress = 0;
    }

    // =====================================================================
    //  Type Initialization
    // =====================================================================

    /**
     * Initialize unit properties based on type.
     */
    public final void initType() {
        // For objects and doors these are tile coordinates. Combatant cases do not use them,
        // because their position is in pixels by then.
        int tx = posX;
        int ty = posY;
        byte wallType = -1;

        // Cleared first so that types without health or frames, such as 4, 5 and unknown types,
        // end with 0.
        totalFrames = 0;
        health = 0;

        switch (type) {

            case 0:
            case 1:
                // Health is scaled by 100: type 1 gets 4000 and type 0 gets 2000.
                health = (short) ((type != 0 ? 40 : 20) * 100);
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 19;
                spriteHeight = 28;
                // Single-tile objects pass their tile to pushBlock with 127. The larger objects
                // below do the same for every tile of their footprint.
                UfoGameCanvas.map.pushBlock(tx, ty, 127);
                return;

            case 2:
            case 3:
                health = (short) ((type != 2 ? 60 : 30) * 100);
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 28;
                spriteHeight = 29;
                UfoGameCanvas.map.pushBlock(tx, ty, 127);
                return;

            case 4:
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 28;
                spriteHeight = 15;
                return;

            case 5:
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 25;
                spriteHeight = 15;
                return;

            case 6:
                health = 9000;
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 12;
                spriteHeight = 60;
                UfoGameCanvas.map.pushBlock(tx, ty, 127);
                return;

            case 7:
                health = 12000;
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 42;
                spriteHeight = 71;
                UfoGameCanvas.map.pushBlock(tx, ty, 127);
                return;

            case 8: // 4x2 object
                health = 14000;
                spriteWidth = 82;
                spriteHeight = 46;
                pixelWidth = 4;
                pixelHeight = 2;
                // Footprint loop: (tx, ty) is the top-left tile, covering pixelWidth columns by
                // pixelHeight rows, 8 tiles for this 4 x 2 object. The break ends the switch the
                // same way the return does in the other cases.
                for (int row = 0; row < pixelHeight; row++)
                    for (int col = 0; col < pixelWidth; col++)
                        UfoGameCanvas.map.pushBlock(tx + col, ty + row, 127);
                break;

            case 9: // 2x3 object
                health = 15000;
                spriteWidth = 61;
                spriteHeight = 43;
                pixelWidth = 2;
                pixelHeight = 3;
                for (int row = 0; row < pixelHeight; row++)
                    for (int col = 0; col < pixelWidth; col++)
                        UfoGameCanvas.map.pushBlock(tx + col, ty + row, 127);
                return;

            case 10: // 3x2 object
                health = 19000;
                spriteWidth = 71;
                spriteHeight = 55;
                pixelWidth = 3;
                pixelHeight = 2;
                for (int row = 0; row < pixelHeight; row++)
                    for (int col = 0; col < pixelWidth; col++)
                        UfoGameCanvas.map.pushBlock(tx + col, ty + row, 127);
                return;

            case 11: // 2x4 object
                health = 25000;
                spriteWidth = 96;
                spriteHeight = 70;
                pixelWidth = 2;
                pixelHeight = 4;
                for (int row = 0; row < pixelHeight; row++)
                    for (int col = 0; col < pixelWidth; col++)
                        UfoGameCanvas.map.pushBlock(tx + col, ty + row, 127);
                return;

            // Walls to the left and right give direction 2, walls above and below give direction
            // 0. With neither, wallType stays -1, the inner switch takes its default case, and
            // totalFrames stays 0, so the door has no frames to open through.
            case 12: { // single door
                moveTime = -1L;
                pixelWidth = 1;
                pixelHeight = 1;
                // Determine orientation from surrounding walls
                if (UfoGameCanvas.map.getTileHeight(tx - 1, ty) > 0 && UfoGameCanvas.map.getTileHeight(tx + 1, ty) > 0) {
                    direction = 2;
                    wallType = UfoGameCanvas.map.getBlock(tx - 1, ty, 0);
                } else if (UfoGameCanvas.map.getTileHeight(tx, ty - 1) > 0 && UfoGameCanvas.map.getTileHeight(tx, ty + 1) > 0) {
                    direction = 0;
                    wallType = UfoGameCanvas.map.getBlock(tx, ty - 1, 0);
                }
                // Set appearance based on wall variant
                switch (wallType - 1) {
                    // wallType - 1 picks the art. Wall ids 1 to 8 and 12 give the thin door, and
                    // among those ids 7 and 8 use doorVariant 1. Ids 9 to 11 give variant 2 and id
                    // 13 gives variant 3. Example: wallType 7 gives 6 here, so doorVariant is 1.
                    case 0: case 1: case 2: case 3:
                    case 4: case 5: case 6: case 7:
                    case 11:
                        doorVariant = (byte) (wallType - 1 != 6 && wallType - 1 != 7 ? 0 : 1);
                        subCategory = 0;
                        totalFrames = 5;
                        spriteWidth = 9;
                        spriteHeight = 38;
                        break;
                    case 8: case 9: case 10:
                        doorVariant = 2;
                        subCategory = 1;
                        totalFrames = 6;
                        spriteWidth = 14;
                        spriteHeight = 43;
                        break;
                    case 12:
                        doorVariant = 3;
                        subCategory = 2;
                        totalFrames = 6;
                        spriteWidth = 15;
                        spriteHeight = 47;
                        break;
                    default:
                        break;
                }
                return;
            }

            case 13: // double door
            case 14: {
                moveTime = -1L;
                totalFrames = 9;
                subCategory = 3;
                byte sideType;
                // Type 13 spans two tiles along x and reads the wall to its left. Type 14 spans
                // two tiles along y and reads the wall above.
                if (type == 13) {
                    pixelWidth = 2;
                    pixelHeight = 1;
                    sideType = UfoGameCanvas.map.getBlock(tx - 1, ty, 0);
                    direction = 2;
                } else {
                    pixelWidth = 1;
                    pixelHeight = 2;
                    sideType = UfoGameCanvas.map.getBlock(tx, ty - 1, 0);
                    direction = 0;
                }
                switch (sideType - 1) {
                    case 0: case 1: case 2: case 3:
                    case 4: case 5: case 6: case 7:
                    case 11:
                        doorVariant = (byte) (sideType - 1 != 6 && sideType - 1 != 7 ? 0 : 1);
                        subCategory = 3;
                        spriteHeight = 45;
                        break;
                    case 8: case 9: case 10: case 12:
                        // Wall id 13 (case 12 here) gives doorVariant 3, and ids 9 to 11 give 2.
                        doorVariant = (byte) (sideType - 1 != 12 ? 2 : 3);
                        subCategory = 4;
                        spriteHeight = 46;
                        break;
                    default:
                        break;
                }
                spriteWidth = 19;
                return;
            }

            case 15: { // soldier, 8 frames, facing 2
                isEnemy = false;
                // powerTable row type - 15 at the current level, times 100. Example: type 15 at
                // level 0 gives 60 * 100 = 6000, and levelUp later raises it.
                maxHealth = (short) (powerTable[type - 15][level] * 100);
                health = maxHealth;
                // From here on pixelWidth and pixelHeight are a 12 x 12 pixel footprint, not tile
                // counts.
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 8;
                // 8-frame soldiers start on standing frame 1. Frame 0 is the pose that gives the
                // stance bonus in calcHitChance and the object cover in canSee.
                frameIndex = 1;
                spriteWidth = 36;
                spriteHeight = 43;
                direction = 2;

                // Two slots: weapon 0 (no weapon, whose full ammo is 0) in slot 0, and item 32
                // with count 1 in slot 1. Quantity -1 is ignored for weapons.
                inventory = new short[2];
                setEquipment((byte) 0, (byte) 0, (byte) -1);
                setEquipment((byte) 32, (byte) 1, (byte) 1);
                weaponSlot = 0;
                return;
            }

            case 16: { // soldier, 8 frames, facing 0
                isEnemy = false;
                maxHealth = (short) (powerTable[type - 15][level] * 100);
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 8;
                frameIndex = 1;
                spriteWidth = 36;
                spriteHeight = 43;
                direction = 0;

                inventory = new short[2];
                setEquipment((byte) 0, (byte) 0, (byte) -1);
                setEquipment((byte) 32, (byte) 1, (byte) 1);
                weaponSlot = 0;
                return;
            }

            // Uses a 7-frame sheet, so it starts on frame 0 instead of the standing frame 1 of the
            // 8-frame types.
            case 17: { // soldier, 7 frames, facing 2
                isEnemy = false;
                maxHealth = (short) (powerTable[type - 15][level] * 100);
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 7;
                frameIndex = 0;
                spriteWidth = 36;
                spriteHeight = 43;
                direction = 2;

                inventory = new short[2];
                setEquipment((byte) 0, (byte) 0, (byte) -1);
                setEquipment((byte) 32, (byte) 1, (byte) 1);
                weaponSlot = 0;
                return;
            }

            // Enemies start hidden and face direction 2 only when no patrol path set the facing.
            // Type 18 carries weapon 3 and armorLevel 2, which cuts damage by 60 percent.
            case 18: {
                isEnemy = true;
                maxHealth = 10000;
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 7;
                frameIndex = 0;
                spriteWidth = 35;
                spriteHeight = 43;
                if (path == null) direction = 2;
                inventory = new short[2];
                setEquipment((byte) 3, (byte) 0, (byte) -1);
                setEquipment((byte) 0, (byte) 1, (byte) -1);
                weaponSlot = 0;
                armorLevel = 2;
                isVisible = false;
                return;
            }

            case 19: {
                isEnemy = true;
                maxHealth = 6000;
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 7;
                frameIndex = 0;
                spriteWidth = 21;
                spriteHeight = 43;
                if (path == null) direction = 2;
                inventory = new short[2];
                setEquipment((byte) 1, (byte) 0, (byte) -1);
                setEquipment((byte) 0, (byte) 1, (byte) -1);
                weaponSlot = 0;
                armorLevel = 1;
                isVisible = false;
                return;
            }

            case 20: {
                isEnemy = true;
                maxHealth = 10000;
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 7;
                frameIndex = 0;
                spriteWidth = 21;
                spriteHeight = 43;
                if (path == null) direction = 2;
                inventory = new short[2];
                setEquipment((byte) 1, (byte) 0, (byte) -1);
                setEquipment((byte) 0, (byte) 1, (byte) -1);
                weaponSlot = 0;
                armorLevel = 1;
                isVisible = false;
                return;
            }

            // Carries weapon 0. chooseTarget treats types 21 and 23 as close-range attackers that
            // damage the target directly.
            case 21: {
                isEnemy = true;
                maxHealth = 6000;
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 1;
                frameIndex = 0;
                spriteWidth = 21;
                spriteHeight = 20;
                if (path == null) direction = 2;
                inventory = new short[2];
                setEquipment((byte) 0, (byte) 0, (byte) -1);
                setEquipment((byte) 0, (byte) 1, (byte) -1);
                weaponSlot = 0;
                armorLevel = 0;
                isVisible = false;
                return;
            }

            // totalFrames 3 is the area attack animation that update steps through every 100 ms.
            // tryMove skips type 22 entirely.
            case 22: {
                isEnemy = true;
                maxHealth = 4000;
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 3;
                frameIndex = 0;
                spriteWidth = 21;
                spriteHeight = 20;
                direction = 2;
                inventory = new short[2];
                setEquipment((byte) 0, (byte) 0, (byte) -1);
                setEquipment((byte) 0, (byte) 1, (byte) -1);
                weaponSlot = 0;
                armorLevel = 0;
                isVisible = false;
                return;
            }

            // Highest health of all types. Its attack area in getAttackArea is a 320-pixel square.
            case 23: {
                isEnemy = true;
                maxHealth = 30000;
                health = maxHealth;
                pixelWidth = 12;
                pixelHeight = 12;
                totalFrames = 2;
                frameIndex = 0;
                spriteWidth = 21;
                spriteHeight = 43;
                direction = 2;
                inventory = new short[2];
                setEquipment((byte) 0, (byte) 0, (byte) -1);
                setEquipment((byte) 0, (byte) 1, (byte) -1);
                weaponSlot = 0;
                armorLevel = 0;
                isVisible = false;
                break;
            }

            case 100: // thrown grenade: 9x9, 4 frames
                pixelWidth = 1;
                pixelHeight = 1;
                spriteWidth = 9;
                spriteHeight = 9;
                totalFrames = 4;
                frameIndex = 0;
                // Positive health marks the grenade as in flight. explode sets health to 0, which
                // switches drawing and update to the blast animation.
                health = 100;
                return;

            default:
                break;
        }
    }

    // =====================================================================
    //  Drawing
    // =====================================================================

    /**
     * Draw the unit if it stands on (tileX, tileY); otherwise draw the part of
     * its route that passes through that tile.
     * Returns true if a route segment was drawn.
     */
    public final boolean drawPath(Graphics g, boolean drawRoute, int tileX, int tileY, byte routeOffset) {
        // Combatants and grenades keep pixel positions, so they are compared by tile through
        // division by 16. Other types are compared directly.
        boolean entity = type == 15 || type == 16 || type == 17 || type == 18 || type == 19 || type == 20
                || type == 21 || type == 22 || type == 23 || type == 100;
        boolean atTile = entity ? posX / 16 == tileX && posY / 16 == tileY : posX == tileX && posY == tileY;

        if (atTile) {
            drawUnit(g);
            return false;
        }

        // Routes are drawn only for own or controlled units. The scan runs from pathIdx down, over
        // waypoints not yet reached, and needs an entry at i + 1, the waypoint taken just before
        // path[i].
        if (drawRoute && (!isEnemy || controlled) && path != null) {
            for (int i = pathIdx; i >= 0; i--) {
                if (path[i][0] == tileX && path[i][1] == tileY && path.length > i + 1) {
                    // Segment endpoints in world pixels
                    int lineStartX = tileX * 16 + 8;
                    int lineStartY = tileY * 16 + 8;
                    // Each tile draws two half-segments from its center: one toward the earlier
                    // waypoint path[i + 1], and one (below) toward the later waypoint path[i - 1].
                    // Each offset is 8 px, half a tile, so the halves from neighbouring tiles
                    // meet.
                    int lineEndX = lineStartX + (path[i + 1][0] - tileX) * 8;
                    int lineEndY = lineStartY + (path[i + 1][1] - tileY) * 8;

                    // Sideways offset so several routes stay apart
                    byte offX, offY;
                    // A segment running along y is shifted in x and the other way round, so routes
                    // of several units stay apart by routeOffset.
                    if (lineStartX == lineEndX) {
                        offX = routeOffset;
                        offY = 0;
                    } else {
                        offX = 0;
                        offY = routeOffset;
                    }

                    // Both lines use the squad color of colorIndex, and each end point is shifted
                    // right by map.rows * 16 before drawing.
                    g.setColor(squadColors[colorIndex]);

                    int[] startScreen = TileMap.isoToScreen(lineStartX + offX, lineStartY + offY);
                    int[] endScreen = TileMap.isoToScreen(lineEndX + offX, lineEndY + offY);

                    g.setClip(UfoGameCanvas.map.rows * 16 + startScreen[0] - 16, startScreen[1] - 8,
                            UfoGameCanvas.map.rows * 16 + startScreen[0] + 16, startScreen[1] + 8);
                    g.drawLine(UfoGameCanvas.map.rows * 16 + startScreen[0], startScreen[1],
                              UfoGameCanvas.map.rows * 16 + endScreen[0], endScreen[1]);

                    // Draw previous segment if available
                    if (i > 0) {
                        // The next waypoint path[i - 1] exists only when i > 0. On the destination
                        // tile only the incoming half is drawn.
                        int[] prevEnd = TileMap.isoToScreen(lineStartX + (path[i - 1][0] - tileX) * 8 + offX,
                                lineStartY + (path[i - 1][1] - tileY) * 8 + offY);
                        g.drawLine(UfoGameCanvas.map.rows * 16 + startScreen[0], startScreen[1],
                                  UfoGameCanvas.map.rows * 16 + prevEnd[0], prevEnd[1]);
                    }
                    // True tells the caller that this tile belonged to the route and a segment was
                    // drawn.
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Draw a map object described by obj at tile (x, y).
     */
    public final static void drawObject(Graphics g, short[] obj, int x, int y) {
        // Layout of obj as read in this file: [0] object type, [1] and [2] tile, [3] health
        // (explode lowers it), [4] and [5] base draw position.
        if (obj == null) return;

        short objType = obj[0];
        // Drawn size comes from unitInfo columns 3 and 4, and column 0 holds the image index.
        byte w = unitInfo[objType][3];
        byte h = unitInfo[objType][4];

        // obj[0] is the object type and also indexes drawOffsets; obj[4] and obj[5] are the base draw
        // position.
        int drawX = obj[4] + (TileMap.pixelOffset + drawOffsets[obj[0]][0] - 16);
        int drawY = obj[5] + drawOffsets[obj[0]][1];

        switch (objType) {
            case 1:
                UfoGameCanvas.map.setClipRect(g, drawX, drawY, w, h);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the given point is the
                // image's top-left corner.
                g.drawImage(UfoGameCanvas.images[unitInfo[objType][0]], drawX, drawY, 20);
                // Second pass for the upper half
                UfoGameCanvas.map.setClipRect(g, drawX, drawY - 20, w, h);
                g.drawImage(UfoGameCanvas.images[unitInfo[objType][0]], drawX, drawY - 20, 20);
                return;

            case 3:
                UfoGameCanvas.map.setClipRect(g, drawX, drawY, w, h);
                g.drawImage(UfoGameCanvas.images[unitInfo[objType][0]], drawX, drawY, 20);
                // Second pass for the upper half
                UfoGameCanvas.map.setClipRect(g, drawX, drawY - 16, w, h);
                g.drawImage(UfoGameCanvas.images[unitInfo[objType][0]], drawX, drawY - 16, 20);
                return;

            case 8:
            case 9:
            case 10:
            case 11: {
                // Large objects: clip to the column of the given tile
                int[] worldPos = TileMap.isoToScreen(x * 16, y * 16);
                // Large objects span several tiles, so this is called once per covered tile. Each
                // call clips to a 32-pixel column over that tile, 2h tall, so each tile paints
                // only its own slice of the image.
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + worldPos[0] - 16, obj[5] - h, 32, 2 * h);
                g.drawImage(UfoGameCanvas.images[unitInfo[objType][0]], drawX, drawY, 20);
                return;
            }

            default:
                UfoGameCanvas.map.setClipRect(g, drawX, drawY, w, h);
                g.drawImage(UfoGameCanvas.images[unitInfo[objType][0]], drawX, drawY, 20);
                return;
        }
    }

    /**
     * Draw a health bar.
     */
    private void drawHealthBar(Graphics g, int x, int y, int barW, int barH,
                              int maxVal, int curVal, int color) {
        // Without this guard, a zero maximum would divide by zero in the fill width.
        if (maxVal == 0) return;

        // The 1-pixel border leaves barW - 2 for the fill. Example: curVal 45 of 60 with barW 25
        // gives 45 * 23 / 60 = 17 pixels.
        int fillW = curVal * (barW - 2) / maxVal;

        // Black border
        g.setColor(0);
        g.fillRect(x, y, barW, barH);

        // Colored fill
        g.setColor(color);
        g.fillRect(x + 1, y + 1, fillW, barH - 2);
    }

    /**
     * Draw this unit on screen with animation, health bar and markers.
     */
    public final void drawUnit(Graphics g) {
        // toggles[0] forces hidden units to be drawn.
        if (!isVisible && !UfoGameCanvas.toggles[0]) return;

        int[] screenPos;
        // Objects and doors convert their tiles to pixels first, so both kinds reach isoToScreen
        // in world pixels.
        if (type >= 15) {
            // World coordinates
            screenPos = TileMap.isoToScreen(posX, posY);
        } else {
            screenPos = TileMap.isoToScreen(posX * 16, posY * 16);
        }
        screenPos[0] -= 16;

        // drawOffsets has one row per type 0 to 23. The grenade, type 100, has no row and skips
        // the shift.
        if (type < 100) {
            screenPos[0] += drawOffsets[type][0];
            screenPos[1] += drawOffsets[type][1];
        }

        switch (type) {
            // Drawn twice with the same image, once at the base point and once 20 pixels higher,
            // each clipped to the sprite size, like case 1 in drawObject.
            case 1:
                // Two-part sprite
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1], spriteWidth, spriteHeight);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]], TileMap.pixelOffset + screenPos[0], screenPos[1], 20);
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1] - 20, spriteWidth, spriteHeight);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]], TileMap.pixelOffset + screenPos[0], screenPos[1] - 20, 20);
                return;

            case 3:
                // Two-part sprite
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1], spriteWidth, spriteHeight);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]], TileMap.pixelOffset + screenPos[0], screenPos[1], 20);
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1] - 16, spriteWidth, spriteHeight);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]], TileMap.pixelOffset + screenPos[0], screenPos[1] - 16, 20);
                return;

            // The leaf slides 2 px sideways and 1 px down per frame while it is clipped, then the
            // frame image is drawn over it in a 32 x 30 clip. Example: subCategory 0, direction 2
            // and frameIndex 3 put the leaf at x + 14 and y + 27.
            case 12: // single door: door leaf, then frame
                switch (subCategory) {
                    case 0:
                        UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0] + (direction != 2 ? 15 - 2 * frameIndex : 8 + 2 * frameIndex), screenPos[1] + 24 + frameIndex, spriteWidth, spriteHeight);
                        g.drawImage(UfoGameCanvas.images[44 + subCategory], TileMap.pixelOffset + screenPos[0] + (direction != 2 ? 6 - 2 * frameIndex : 8 + 2 * frameIndex), screenPos[1] + 24 + frameIndex, 20);
                        break;
                    case 1:
                        UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0] + (direction != 2 ? 15 - 2 * frameIndex : 4 + 2 * frameIndex), screenPos[1] + 23 + frameIndex, spriteWidth, spriteHeight);
                        g.drawImage(UfoGameCanvas.images[44 + subCategory], TileMap.pixelOffset + screenPos[0] + (direction != 2 ? -2 * frameIndex : 4 + 2 * frameIndex), screenPos[1] + 23 + frameIndex, 20);
                        break;
                    case 2:
                        UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0] + (direction != 2 ? 16 - 2 * frameIndex : 2 + 2 * frameIndex), screenPos[1] + 21 + frameIndex, spriteWidth, spriteHeight);
                        g.drawImage(UfoGameCanvas.images[44 + subCategory], TileMap.pixelOffset + screenPos[0] + (direction != 2 ? -2 * frameIndex : 2 + 2 * frameIndex), screenPos[1] + 21 + frameIndex, 20);
                        break;
                    default:
                        break;
                }
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1], 32, 30);
                g.drawImage(UfoGameCanvas.images[30 + doorVariant], TileMap.pixelOffset + screenPos[0], screenPos[1], 20);
                return;

            case 13:
            case 14: {
                // Double door: two leaves, then two frame tiles
                int baseScreenX = TileMap.pixelOffset + screenPos[0];
                // subCategory 3 moves both leaves by 2 px, while subCategory 4 uses them
                // unshifted.
                byte leafOffset = (byte) (subCategory != 3 ? 0 : 2);
                if (type == 13) {
                    // The two leaves move apart by 2 px per frame, and their clip width shrinks by
                    // the same 2 px per frame so each leaf slides out of sight. Type 14 below
                    // mirrors the same steps.
                    UfoGameCanvas.map.setClipRect(g, baseScreenX + 2 + 2 * leafOffset, screenPos[1] + 16 + 8 - 1 - leafOffset - frameIndex, spriteWidth - 2 * frameIndex, spriteHeight);
                    g.drawImage(UfoGameCanvas.images[44 + subCategory], baseScreenX + 2 + 2 * leafOffset - 2 * frameIndex, screenPos[1] + 16 + 8 - 1 - leafOffset - frameIndex, 20);
                    UfoGameCanvas.map.setClipRect(g, baseScreenX + 20 + 2 * leafOffset, screenPos[1] + 16 + 16 - leafOffset + frameIndex, spriteWidth - 2 * frameIndex, spriteHeight);
                    g.drawImage(UfoGameCanvas.images[44 + subCategory], baseScreenX + 20 + 2 * leafOffset + 2 * frameIndex, screenPos[1] + 32 - leafOffset + frameIndex, 20);
                    UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1], 48, 78);
                    g.drawImage(UfoGameCanvas.images[30 + doorVariant], TileMap.pixelOffset + screenPos[0], screenPos[1], 20);
                    g.drawImage(UfoGameCanvas.images[30 + doorVariant], TileMap.pixelOffset + screenPos[0] + 16, screenPos[1] + 8, 20);
                    return;
                }
                UfoGameCanvas.map.setClipRect(g, baseScreenX + 11 - 2 * leafOffset + frameIndex * 2, screenPos[1] + 16 + 8 - 1 - leafOffset - frameIndex, spriteWidth - frameIndex * 2, spriteHeight);
                g.drawImage(UfoGameCanvas.images[44 + subCategory], baseScreenX + 11 - spriteWidth - 2 * leafOffset + 2 * frameIndex, screenPos[1] + 16 + 8 - 1 - leafOffset - frameIndex, 20);
                UfoGameCanvas.map.setClipRect(g, baseScreenX - 7 - 2 * leafOffset, screenPos[1] + 16 + 16 - leafOffset + frameIndex, spriteWidth - frameIndex * 2, spriteHeight);
                g.drawImage(UfoGameCanvas.images[44 + subCategory], baseScreenX - 7 - spriteWidth - 2 * leafOffset - 2 * frameIndex, screenPos[1] + 16 + 16 - leafOffset + frameIndex, 20);
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0] - 16, screenPos[1], 48, 78);
                g.drawImage(UfoGameCanvas.images[30 + doorVariant], TileMap.pixelOffset + screenPos[0], screenPos[1], 20);
                g.drawImage(UfoGameCanvas.images[30 + doorVariant], TileMap.pixelOffset + screenPos[0] - 16, screenPos[1] + 8, 20);
                return;
            }

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                // direction 0, 2, 4 and 6 becomes facing row 0 to 3.
                int facing = direction / 2;
                if (health > 0) {
                    // Types 21 and 22 use a single sheet without a weapon layer or muzzle flash.
                    if (type != 21 && type != 22) {
                        // Body sheet plus weapon sprite and muzzle flash
                        int spriteIdx = facing * (type > 16 ? 7 : 8) + frameIndex;
                        // Frames sit in a grid of cells of spriteSizes width by height. The image
                        // is shifted left by frameIndex cells and up by facing cells, so the clip
                        // rectangle shows exactly one cell. frameOffsets is indexed by facing *
                        // frames-per-row + frameIndex, for example 1 * 8 + 3 = 11 for type 15.
                        int drawX = TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2;
                        int drawY = screenPos[1] - spriteSizes[type - 15][1] + 8 - 2;
                        int weaponX = drawX + frameOffsets[type - 15][spriteIdx][0];
                        int weaponY = drawY + frameOffsets[type - 15][spriteIdx][1];

                        UfoGameCanvas.map.setClipRect(g, drawX, drawY, spriteSizes[type - 15][0], spriteSizes[type - 15][1]);
                        g.drawImage(UfoGameCanvas.images[spriteFrames[type][1]],
                                drawX - frameIndex * spriteSizes[type - 15][0],
                                drawY - facing * spriteSizes[type - 15][1], 20);

                        // Flash behind the weapon when facing up or left
                        if (flashTimer != -1L && (facing == 0 || facing == 3)) {
                            // Facing up or left, the flash is drawn before the weapon so the
                            // weapon covers it; facing right or down, it is drawn after. Only
                            // types 15 to 20 have flashOffsets rows.
                            int weapon = (inventory[0] & 0xfc00) >> 10;
                            // weaponStats column 4 picks one of three flash animations, and the
                            // image used is 59 plus that value.
                            byte[] flash = flashAnims[weaponStats[weapon][4]];
                            byte[] delta = flashOffsets[(type - 15) * 4 + facing];
                            UfoGameCanvas.map.setClipRect(g,
                                    weaponX + delta[0] + flash[4],
                                    weaponY + delta[1] + flash[5],
                                    flash[2], flash[3]);
                            // The flash column is flashFrame. The sheet has one row per facing only
                            // when flashAnims[..][1] is positive.
                            g.drawImage(UfoGameCanvas.images[59 + weaponStats[weapon][4]],
                                    weaponX + delta[0] + flash[4] - flashFrame * flash[2],
                                    weaponY + delta[1] + flash[5] - (flash[1] <= 0 ? 0 : facing * flash[3]),
                                    20);
                        }

                        // The weapon layer sits at the offset frameOffsets gives for this frame.
                        // Its sheet has one row per facing, spriteSizes[..][3] pixels tall.
                        UfoGameCanvas.map.setClipRect(g, weaponX, weaponY, spriteSizes[type - 15][2], spriteSizes[type - 15][3]);
                        g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]],
                                weaponX, weaponY - facing * spriteSizes[type - 15][3], 20);

                        // Flash in front of the weapon when facing right or down
                        if (flashTimer != -1L && (facing == 1 || facing == 2)) {
                            int weapon = (inventory[0] & 0xfc00) >> 10;
                            byte[] flash = flashAnims[weaponStats[weapon][4]];
                            byte[] delta = flashOffsets[(type - 15) * 4 + facing];
                            UfoGameCanvas.map.setClipRect(g,
                                    weaponX + delta[0] + flash[4],
                                    weaponY + delta[1] + flash[5],
                                    flash[2], flash[3]);
                            g.drawImage(UfoGameCanvas.images[59 + weaponStats[weapon][4]],
                                    weaponX + delta[0] + flash[4] - flashFrame * flash[2],
                                    weaponY + delta[1] + flash[5] - (flash[1] <= 0 ? 0 : facing * flash[3]),
                                    20);
                        }
                    } else {
                        // Single-sheet units
                        UfoGameCanvas.map.setClipRect(g,
                                TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2,
                                screenPos[1] - spriteSizes[type - 15][1] + 8 - 2,
                                spriteSizes[type - 15][0], spriteSizes[type - 15][1]);
                        // Type 21 has one row per facing. Type 22 uses a single image and draws
                        // its sparks on top.
                        if (type == 21) {
                            g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]],
                                    TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2,
                                    screenPos[1] - spriteSizes[type - 15][1] + 8 - 2 - facing * spriteSizes[type - 15][1], 20);
                        } else {
                            g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]],
                                    TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2,
                                    screenPos[1] - spriteSizes[type - 15][1] + 8 - 2, 20);
                            // Area attack sparks
                            if (frameIndex > 0 && sparks != null) {
                                // Spark frames are images 63 and 64 for frameIndex 1 and 2, each
                                // placed at a random offset stored in sparks.
                                Image sparkImg = UfoGameCanvas.images[63 + frameIndex - 1];
                                for (int i = 0; i < sparks.length; i++) {
                                    int[] sparkPos = TileMap.isoToScreen(sparks[i][0], sparks[i][1]);
                                    UfoGameCanvas.map.setClipRect(g,
                                            TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2 + 3 + sparkPos[0],
                                            screenPos[1] - spriteSizes[type - 15][1] + 8 - 2 - 9 + sparkPos[1],
                                            sparkImg.getWidth(), sparkImg.getHeight());
                                    g.drawImage(sparkImg,
                                            TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2 + 3 + sparkPos[0],
                                            screenPos[1] - spriteSizes[type - 15][1] + 8 - 2 - 9 + sparkPos[1], 20);
                                }
                            }
                        }
                    }

                    // Hit flash (8x8)
                    if (effectTimer != -1L) {
                        // effectFrame selects one of four 8-pixel columns of image 62, placed a
                        // third of the weapon height above the body top.
                        UfoGameCanvas.map.setClipRect(g,
                                TileMap.pixelOffset + screenPos[0] - 4,
                                screenPos[1] - spriteSizes[type - 15][1] + 8 - 2 - spriteSizes[type - 15][3] / 3,
                                8, 8);
                        g.drawImage(UfoGameCanvas.images[62],
                                TileMap.pixelOffset + screenPos[0] - effectFrame * 8 - 4,
                                screenPos[1] - spriteSizes[type - 15][1] + 8 - 2 - spriteSizes[type - 15][3] / 3,
                                20);
                    }

                    // Health bar: always for own units, for enemies once their health is known
                    int barY = screenPos[1] - spriteHeight - 5;
                    // Enemies get a bar only once healthKnown is set.
                    if (!isEnemy || healthKnown) {
                        // Width grows with maxHealth: maxHealth / 100 * 25 divided by a
                        // canvas-wide maximum. Example: 6000 with a maximum of 60 gives 60 * 25 /
                        // 60 = 25 pixels.
                        int barW = maxHealth / 100 * 25 / (isEnemy ? UfoGameCanvas.instance.maxSquadHealth : UfoGameCanvas.instance.maxEnemyHealth);
                        g.setClip(TileMap.pixelOffset + screenPos[0] - barW / 2, barY, barW, 3);
                        drawHealthBar(g, TileMap.pixelOffset + screenPos[0] - barW / 2, barY, barW, 3, maxHealth / 100, health / 100, 16744576);
                    }

                    // Marker for a marked own unit
                    if (!isEnemy && selected) {
                        // The marker image holds one 9-pixel row per colorIndex, and the clip
                        // shows the unit's row 11 px above the bar.
                        int labelX = TileMap.pixelOffset + screenPos[0];
                        barY -= 11;
                        UfoGameCanvas.map.setClipRect(g, labelX - 8, barY, 17, 9);
                        g.drawImage(UfoGameCanvas.images[90], labelX - 7, barY - colorIndex * 9, 20);
                    }

                    // Icon for a controlled enemy
                    if (isEnemy && controlled) {
                        // The icon sits 14 px above the bar. The return skips the break, which in
                        // this branch has the same effect.
                        int labelX = TileMap.pixelOffset + screenPos[0] - spriteWidth / 2 + 2;
                        barY -= 14;
                        UfoGameCanvas.map.setClipRect(g, labelX, barY, 20, 12);
                        g.drawImage(UfoGameCanvas.images[UfoGameCanvas.IMAGE_COMMAND_OFF], labelX, barY - 36, 20);
                        return;
                    }
                    // A living unit ends here, so the corpse code below runs only when health is
                    // 0.
                    break;
                }
                // Dead unit: draw corpse
                UfoGameCanvas.map.setClipRect(g,
                        TileMap.pixelOffset + screenPos[0] + corpseOffsets[type - 15][0],
                        screenPos[1] + corpseOffsets[type - 15][1],
                        corpseSizes[type - 15][0], corpseSizes[type - 15][1]);
                // A dead unit shows its corpse image, spriteFrames[type][2], placed by
                // corpseOffsets and clipped to corpseSizes. Both tables have rows for types 15 to
                // 20.
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][2]],
                        TileMap.pixelOffset + screenPos[0] + corpseOffsets[type - 15][0],
                        screenPos[1] + corpseOffsets[type - 15][1], 20);
                return;
            }

            case 23: {
                // Type 23 steps frames horizontally in one row and adds an upper part 26 pixels
                // above, drawn from spriteFrames[type][1].
                int drawX = TileMap.pixelOffset + screenPos[0] - spriteSizes[type - 15][0] / 2;
                int drawY = screenPos[1] - spriteSizes[type - 15][1] + 8 - 2;

                UfoGameCanvas.map.setClipRect(g, drawX, drawY, spriteSizes[type - 15][0], spriteSizes[type - 15][1]);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]],
                        drawX - frameIndex * spriteSizes[type - 15][0], drawY, 20);

                // Upper sprite part
                UfoGameCanvas.map.setClipRect(g, drawX, drawY - 26, spriteSizes[type - 15][2], spriteSizes[type - 15][3]);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][1]], drawX, drawY - 26, 20);
                return;
            }

            case 100: // grenade
                // While in flight the grenade is lifted by arcOffsets. Example: slideProgress 40
                // reads index 4, the 45-pixel peak, and 100 reads index 10, which is 0.
                if (health > 0) {
                    // In flight, raised along the arc
                    UfoGameCanvas.map.setClipRect(g,
                            TileMap.pixelOffset + screenPos[0] - spriteWidth / 2,
                            screenPos[1] - spriteHeight / 2 - arcOffsets[slideProgress / 10],
                            spriteWidth, spriteHeight);
                    g.drawImage(UfoGameCanvas.images[65],
                            TileMap.pixelOffset + screenPos[0] - spriteWidth / 2,
                            screenPos[1] - spriteHeight / 2 - arcOffsets[slideProgress / 10] - frameIndex * spriteHeight, 20);
                    return;
                }
                // Exploded: show blast
                UfoGameCanvas.map.setClipRect(g,
                        TileMap.pixelOffset + screenPos[0] - spriteWidth / 2,
                        screenPos[1] - spriteHeight / 2,
                        spriteWidth, spriteHeight);
                // After explode, each blast frame is one 63-pixel column of image 66.
                g.drawImage(UfoGameCanvas.images[66],
                        TileMap.pixelOffset + screenPos[0] - spriteWidth / 2 - frameIndex * spriteWidth,
                        screenPos[1] - spriteHeight / 2, 20);
                return;

            default:
                // Scenery and other types draw their single image, and a selected one gets a line
                // of its squad color along its top edge.
                UfoGameCanvas.map.setClipRect(g, TileMap.pixelOffset + screenPos[0], screenPos[1], spriteWidth, spriteHeight);
                g.drawImage(UfoGameCanvas.images[spriteFrames[type][0]], TileMap.pixelOffset + screenPos[0], screenPos[1], 20);

                // Colored line when marked
                if (selected) {
                    g.setColor(squadColors[colorIndex]);
                    g.drawLine(TileMap.pixelOffset + screenPos[0], screenPos[1], TileMap.pixelOffset + screenPos[0] + spriteWidth, screenPos[1]);
                    g.drawLine(TileMap.pixelOffset + screenPos[0], screenPos[1], TileMap.pixelOffset + screenPos[0] + spriteWidth, screenPos[1]);
                }
                break;
        }
    }

    // =====================================================================
    //  Save / Restore
    // =====================================================================

    /**
     * Read a unit from save data.
     */
    public static final Unit read(DataInputStream stream) {
        // The type -1 constructor skips initType. Setting type and then calling initType builds
        // the inventory and default stats, which the saved fields below overwrite.
        Unit u = new Unit((byte) -1, -1, -1);
        try {
            u.type = stream.readByte();
            u.initType();
            u.health = stream.readShort();
            u.exp = stream.readShort();

            // Recalculate level from experience
            for (int i = levelThresholds.length - 1; i >= 0; i--) {
                // The scan runs from the top, so the highest threshold not above exp wins.
                // Example: exp 100 passes 550 down to 140 and stops at 90, giving level 4.
                if (levelThresholds[i] <= u.exp) {
                    u.level = (byte) i;
                    break;
                }
            }

            u.nameCode = stream.readShort();
            // The slot count comes from initType, 2 for combatants. Any read error, including a
            // type with no inventory, ends in the empty catch, which returns the partly filled
            // unit.
            for (int i = 0; i < u.inventory.length; i++) {
                u.inventory[i] = stream.readShort();
            }
            u.armorLevel = stream.readByte();
            return u;
        } catch (Exception ex) { }
        return u;
    }

    /**
     * Serialize unit to a DataOutputStream.
     */
    public final void write(DataOutputStream stream) {
        try {
            // The field order must match read(): type, health, exp, nameCode, each inventory
            // slot, then armorLevel. inventory must be allocated. Errors are dropped silently.
            stream.writeByte(type);
            // Each short is written as two bytes and each byte as one, so a soldier record takes 1
            // + 2 + 2 + 2 + 2 * 2 + 1 = 12 bytes.
            stream.writeShort(health);
            stream.writeShort(exp);
            stream.writeShort(nameCode);
            for (int i = 0; i < inventory.length; i++) {
                stream.writeShort(inventory[i]);
            }
            stream.writeByte(armorLevel);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Read the type of the next unit in a map stream and skip its record.
     */
    public final static byte readType(DataInputStream stream) {
        // The record layout is the same one readState reads: a type byte with the enemy bit, two
        // shorts of position, a path flag, and when the flag is set a short count followed by
        // count pairs of shorts.
        byte t = -1;
        try {
            // At end of stream read() returns -1, which this mask turns into 127, not -1.
            t = (byte) (stream.read() & 0x7f); // strip enemy bit
            // Skips posX and posY, two shorts each.
            stream.skipBytes(4);
            if (stream.readBoolean()) {
                // Each waypoint is two shorts, which is 4 bytes.
                stream.skipBytes(stream.readShort() * 4);
            }
        } catch (Exception ex) { }
        return t;
    }

    /**
     * Read initial state from map file stream.
     */
    public final void readState(DataInputStream stream) {
        try {
            byte typeByte = (byte) stream.read();
            // progress grows by the number of bytes consumed: 1 for the type, 4 for the position,
            // 1 for the flag, 2 for the count and 4 per waypoint.
            UfoGameCanvas.progress++;
            type = (byte) (typeByte & 0x7f);
            // Bit 7 marks an enemy, and the low 7 bits hold the type.
            isEnemy = (typeByte & 0x80) > 0;
            posX = stream.readShort();
            posY = stream.readShort();
            UfoGameCanvas.progress += 4;

            // Units of type 15 and up use world pixel coordinates
            if (type >= 15) {
                // The tile becomes its center pixel. Example: tile 3 gives 3 * 16 + 8 = 56.
                posX = posX * 16 + 8;
                posY = posY * 16 + 8;
            }

            UfoGameCanvas.progress++;
            if (stream.readBoolean()) {
                short pathLen = stream.readShort();
                UfoGameCanvas.progress += 2;

                // Patrol route tiles, stored in reverse order
                path = new short[pathLen][2];
                // The first waypoint in the file lands at the highest index. Since pathIdx starts
                // at the end and counts down, the route is walked in file order.
                for (int i = 0; i < pathLen; i++) {
                    path[pathLen - i - 1][0] = stream.readShort();
                    path[pathLen - i - 1][1] = stream.readShort();
                    UfoGameCanvas.progress += 4;
                }
                // The shared reference is how advancePath later tells the patrol route from a
                // chase path.
                homePath = path;
                moving = true;
                // advancePath takes the entry at pathIdx as the first waypoint, turns toward it
                // and leaves pathIdx pointing at the next one.
                pathIdx = (short) (path.length - 1);
                advancePath();
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // =====================================================================
    //  Waypoints / Pathfinding
    // =====================================================================

    /**
     * Check if the first waypoint in the path matches (tileX, tileY).
     */
    public final boolean isAtFirstWaypoint(int tileX, int tileY) {
        // path[0] is the last waypoint to be reached, so this tests the destination of the route.
        if (path != null && path[0][0] == tileX && path[0][1] == tileY) return true;
        return false;
    }

    /**
     * Request a path from (srcX, srcY) to (destX, destY) asynchronously.
     */
    private void requestPath(int srcX, int srcY, int destX, int destY) {
        // Each side has its own path finder. setPath accepts the answer only while this flag is
        // set.
        pathRequested = true;
        UfoGameCanvas.instance.getPathFinder(isEnemy).requestPath(this, srcX, srcY, destX, destY);
    }

    /**
     * Callback from the path finder with the result.
     */
    public final void setPath(short[][] newPath) {
        // A late answer after reset or clearState finds the flag cleared and is dropped.
        if (!pathRequested) return;
        pathRequested = false;

        // Uncontrolled enemies replace their route. Own and controlled units append the new leg to
        // the route they are already walking.
        if (isEnemy && !controlled) {
            // Enemy: replace the route
            path = newPath;
            if (path != null) {
                pathIdx = (short) (path.length - 1);
                advancePath();
            }
            moving = path != null;
        } else {
            if (newPath != null) {
                // Own unit: put the new leg in front of the current route
                short[][] combined = new short[(path != null ? path.length : 0) + newPath.length][];
                if (path != null) {
                    int idx;
                    for (idx = 0; idx < newPath.length; idx++) {
                        combined[idx] = newPath[idx];
                    }
                    int offset = idx;
                    for (int j = 0; j < path.length; j++) {
                        combined[offset + j] = path[j];
                    }
                    path = null;
                    path = combined;
                    // Shifting pathIdx by the new leg's length keeps it on the same waypoint.
                    // Example: an old path of 3 with pathIdx 1 plus a 4-step leg gives 7 entries
                    // with pathIdx 5.
                    pathIdx += newPath.length;
                } else {
                    path = newPath;
                    pathIdx = (short) (path.length - 1);
                    advancePath();
                }
                moving = true;
                return;
            }
            // No path: report and mark the last finished move order
            moving = false;
            // No route was found: the unit stops and shows message 7.
            UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 7));
            if (orderDone != null) {
                int actionSlot = -1;
                // Only the leading run of finished orders is scanned. The last move order in that
                // run becomes type 9, which no case in runOrder handles, so it is never acted
                // on.
                for (int i = 0; i < orderDone.length && orderDone[i]; i++) {
                    if (orderTypes[i] == 0) {
                        actionSlot = i;
                    }
                }
                if (actionSlot != -1) {
                    orderTypes[actionSlot] = 9;
                    return;
                }
            }
        }
    }

    /**
     * Advance to next path waypoint.
     */
    public final void advancePath() {
        // Units without a route ignore the call.
        if (path == null) {
            return;
        }

        if (pathIdx < 0) {
            // Route exhausted
            if (!isEnemy || controlled) {
                // Own and controlled units simply stop at the end of their route.
                clearPath();
                return;
            }
            if (homePath != null && path == homePath) {
                // Patrol route: loop only if it is closed
                if (path[0][0] != path[path.length - 1][0] || path[0][1] != path[path.length - 1][1]) {
                    // Example: a patrol A, B, C, A loops because its first and last tiles match,
                    // while A, B, C stops here.
                    clearPath();
                    return;
                }
                // Restarting at the top index walks the closed patrol again from its first file
                // entry.
                pathIdx = (short) (path.length - 1);
            } else {
                // A path that does not end where the patrol route starts was a chase or approach.
                // One that does end there was the way back, and the patrol resumes.
                if (homePath == null || path[0][0] != homePath[0][0] || path[0][1] != homePath[0][1]) {
                    // Reached the end of a chase: keep the target only if still in sight
                    clearPath();
                    boolean disengage = true;
                    Unit[] foundEnemies;
                    // The target is kept only if findTargets still lists it in the forward view.
                    if (target != null && (foundEnemies = findTargets(false)) != null) {
                        for (int i = 0; i < foundEnemies.length; i++) {
                            if (foundEnemies[i] == target) {
                                disengage = false;
                                break;
                            }
                        }
                    }
                    if (disengage) {
                        target = null;
                    }
                    return;
                }
                // Back at the patrol start: resume the patrol route
                path = null;
                // Resumes the patrol from its first waypoint.
                path = homePath;
                pathIdx = (short) (path.length - 1);
            }
        }

        // Taking a new waypoint re-enables extendPath for this unit.
        detoured = false;

        // Next waypoint in world pixels
        waypointX = (short) (path[pathIdx][0] * 16 + 8);
        // The waypoint becomes its tile center, for example tile (3, 5) gives (56, 88).
        waypointY = (short) (path[pathIdx][1] * 16 + 8);
        // After this, pathIdx names the waypoint after the new target, and it reaches -1 once the
        // last one has been taken.
        pathIdx--;
        // tryMove moves only along the facing axis, so consecutive waypoints are expected to
        // differ along one axis at a time.
        direction = directionTo(direction, posX, posY, waypointX, waypointY);

        // Queue at a door on the waypoint tile
        Unit door;
        // Whatever getObstacleAt returns for the waypoint tile queues this unit through
        // addFollower. That sets waitingAtDoor, and tryMove stops until the door is open.
        if ((door = UfoGameCanvas.instance.getObstacleAt(waypointX / 16, waypointY / 16)) != null) {
            door.addFollower(this);
        }

        // Asks for a map redraw only when the unit may be seen and the map view is active.
        if ((isVisible || UfoGameCanvas.toggles[0]) && UfoGameCanvas.instance.mapView) {
            UfoGameCanvas.instance.mapNeedsRedraw = true;
        }
    }

    /**
     * Clear all path-related state.
     */
    private void clearPath() {
        path = null;
        moving = false;
        // 8-frame soldiers go back to standing frame 1, and all other types to frame 0.
        if (totalFrames == 8) {
            frameIndex = 1;
        } else {
            frameIndex = 0;
        }
        state = 0;
    }

    /**
     * Check whether the step to (destX, destY) is free; resolves unit jams.
     */
    private boolean canMoveTo(int destX, int destY) {
        int myTileX = posX / 16;
        int myTileY = posY / 16;
        int frontTileX = -1;
        int frontTileY = -1;

        // dx and dy are reduced to -1, 0 or 1 so the branches below can pick the tile in front.
        int dx = destX - posX;
        int dy = destY - posY;
        if (dx != 0) dx /= Math.abs(dx);
        if (dy != 0) dy /= Math.abs(dy);

        // Tile in front in the move direction
        if (dx == -1) {
            // The probe is 3 pixels beyond the half-width edge. Example: posX 40 moving toward -x
            // gives (40 - 6 - 3) / 16 = 1, the tile left of tile 2.
            frontTileX = (posX - pixelWidth / 2 - 3) / 16;
            frontTileY = myTileY;
        } else if (dx == 1) {
            frontTileX = (posX + pixelWidth / 2 + 3) / 16;
            frontTileY = myTileY;
        } else if (dy == -1) {
            frontTileX = myTileX;
            frontTileY = (posY - pixelHeight / 2 - 3) / 16;
        } else if (dy == 1) {
            frontTileX = myTileX;
            frontTileY = (posY + pixelHeight / 2 + 3) / 16;
        }

        Unit unitAhead;
        // The step is allowed when the probe stays in the unit's own tile, when isTileFree allows
        // it, or when no unit stands there.
        if (myTileX == frontTileX && myTileY == frontTileY
                || UfoGameCanvas.instance.isTileFree(this, frontTileX, frontTileY)
                || (unitAhead = UfoGameCanvas.instance.getUnitAtTile(frontTileX, frontTileY)) == null) {
            blocked = false;
            return true;
        }

        // Jams are settled three ways: wait behind a moving unit; step aside when the unit ahead
        // is stuck too; or ask a standing unit to step aside. The last two need a waypoint at
        // pathIdx to describe this unit's onward heading.
        if (unitAhead.moving && !unitAhead.blocked) {
            // The other unit is moving: wait
            blocked = true;
        } else if (unitAhead.moving && unitAhead.blocked) {
            // Both stuck: step aside
            if (pathIdx != -1) {
                // From this unit's tile toward its next waypoint gives extendPath the traffic
                // direction to sidestep from.
                extendPath(posX / 16, posY / 16, path[pathIdx][0], path[pathIdx][1]);
            }
        } else if (!unitAhead.moving && pathIdx != -1) {
            // The other unit stands still: ask it to step aside
            unitAhead.extendPath(posX / 16, posY / 16, path[pathIdx][0], path[pathIdx][1]);
        }
        // In each jam case the step is refused, so the unit stays where it is this tick.
        return false;
    }

    /**
     * Attempt to move one step toward the next waypoint.
     */
    private boolean tryMove(short listIndex, short unitIndex) {
        // Type 22 never walks. Units queued at a door or without a route stay put.
        if (type != 22 && moving && !waitingAtDoor) {
            boolean moved = false;
            int newX = posX;
            int newY = posY;
            // Step length depends on the frame. Example: type 15 on frames 0 and 1 moves 0 px and
            // on frames 2 to 7 moves 3 px, so standing frames do not move.
            byte speed = moveSteps[type - 15][frameIndex];

            // Odd direction values leave the position unchanged.
            switch (direction) {
                case 0: newY -= speed; break;
                case 2: newX += speed; break;
                case 4: newY += speed; break;
                case 6: newX -= speed; break;
                default: break;
            }

            if (canMoveTo(newX, newY)) {
                posX = newX;
                posY = newY;
                if (totalFrames > 1) {
                    frameIndex++;
                    if (frameIndex >= totalFrames) {
                        // The walk cycle loops over 2 to 7 for 8-frame sheets, 1 to totalFrames -
                        // 1 for sheets with more than 2 frames, and 0 to 1 for 2-frame sheets.
                        // Example: totalFrames 7 goes from frame 6 to 7 and wraps to 1.
                        if (totalFrames == 8) {
                            frameIndex = 2;
                        } else if (totalFrames > 2) {
                            frameIndex = 1;
                        } else {
                            frameIndex = 0;
                        }
                    }
                }
                moved = true;
            }

            // Passed the waypoint
            if (direction == 0 && posY < waypointY || direction == 2 && posX > waypointX
                    || direction == 4 && posY > waypointY || direction == 6 && posX < waypointX) {
                // The waypoint counts as reached once the position has strictly passed its center.
                // Example: waypointX 56, moving +x from 54 in steps of 3, reaches 57 and advances.
                advancePath();
                // Uncontrolled enemies rescan for a nearer target at every waypoint.
                if (isEnemy && !controlled) {
                    chooseTarget(true);
                }
                // A unit that has just stopped turns to face its target.
                if (!moving && target != null) {
                    direction = directionTo(direction, posX, posY, target.posX, target.posY);
                }
            }
            return moved;
        }
        return false;
    }

    // --- Door queue ---

    /**
     * Add a unit waiting to pass this door and start opening it.
     */
    public final void addFollower(Unit follower) {
        // The unit stops in tryMove until the door reaches its open state and clears the flag.
        follower.waitingAtDoor = true;
        if (followers != null) {
            // The list grows by one each call, and the same unit may be added more than once.
            Unit[] expanded = new Unit[followers.length + 1];
            for (int i = 0; i < followers.length; i++) {
                expanded[i] = followers[i];
            }
            followers = null;
            followers = expanded;
        } else {
            followers = new Unit[1];
        }
        followers[followers.length - 1] = follower;
        // A closed (0) or closing (1) door starts opening; a door that is open (2) or opening (3)
        // is left as it is. moveTime 0 makes the next update step the animation.
        if (doorState != 2 && doorState != 3) {
            doorState = 3;
            moveTime = 0L;
        }
    }

    /**
     * Select the first equipment slot.
     */
    public final void resetSlot() {
        weaponSlot = 0;
    }

    /**
     * Insert a sidestep into the path to get around a unit coming from (fromX, fromY)
     * heading to (toX, toY).
     *
     * @return true if a sidestep was added
     */
    public final boolean extendPath(int fromX, int fromY, int toX, int toY) {
        // Only one sidestep is allowed until advancePath takes the next waypoint.
        if (detoured) {
            return false;
        }

        int myTileX = posX / 16;
        int myTileY = posY / 16;
        int detourX = -1;
        int detourY = -1;

        // The sign of the traffic direction. Example: from (5, 3) to (5, 7) gives stepX 0 and
        // stepY 1. Equal tiles give 0 on both axes, and the first branch then picks the unit's own
        // tile.
        byte stepX = toX <= fromX ? (byte) (toX >= fromX ? 0 : -1) : (byte) 1;
        byte stepY = toY <= fromY ? (byte) (toY >= fromY ? 0 : -1) : (byte) 1;

        // The side tile is tried first. If it is off the map, taken or not empty, the opposite
        // side is used without further checks. Example: stepY 1 at tile (5, 4) tries (6, 4), then
        // (4, 4).
        if (stepX == 0) {
            // Vertical traffic: step sideways in X
            detourY = myTileY;
            // Bounds use map.cols for x here and map.rows for y in the other branch.
            if ((detourX = myTileX + stepY) < 0 || detourX >= UfoGameCanvas.map.cols
                    || !UfoGameCanvas.instance.isTileFree(this, detourX, detourY)
                    || !UfoGameCanvas.map.isEmptyTile(detourX, detourY)) {
                detourX = myTileX - stepY;
            }
        } else if (stepY == 0) {
            // Horizontal traffic: step sideways in Y
            detourX = myTileX;
            if ((detourY = myTileY + stepX) < 0 || detourY >= UfoGameCanvas.map.rows
                    || !UfoGameCanvas.instance.isTileFree(this, detourX, detourY)
                    || !UfoGameCanvas.map.isEmptyTile(detourX, detourY)) {
                detourY = myTileY - stepX;
            }
        }

        // Diagonal traffic sets neither branch, leaves -1, and no sidestep is added.
        if (detourX != -1 && detourY != -1) {
            // ordersStale is cleared only for the stop order queued below. That keeps addOrder
            // from wiping the queue mid-detour, and the saved value is then restored.
            boolean savedStale = ordersStale;
            ordersStale = false;
            // A unit in frame 0 gets a stop order (type 2), which sets frame 0 again when it runs
            // after the detour. addOrder also plays its confirm sound.
            if (frameIndex == 0) {
                addOrder((byte) 2, -1, -1, null);
            }
            ordersStale = savedStale;

            // The unit's own tile and the side tile are written into two new slots, and the old
            // entries are copied around them. advancePath then picks the next waypoint from the
            // enlarged array.
            if (path != null) {
                short[][] expanded = new short[path.length + 2][2];
                if (pathIdx < path.length - 2) {
                    pathIdx += 2;
                }
                expanded[pathIdx + 1][0] = (short) detourX;
                expanded[pathIdx + 1][1] = (short) detourY;
                expanded[pathIdx][0] = (short) myTileX;
                expanded[pathIdx][1] = (short) myTileY;

                for (int i = path.length - 1; i >= 0; i--) {
                    if (i >= pathIdx) {
                        expanded[i + 2] = path[i];
                    } else {
                        expanded[i] = path[i];
                    }
                }
                pathIdx += 2;
                path = null;
                path = expanded;
                moving = true;
                advancePath();
                detoured = true;
                return true;
            }
            // Without a route, the detour tile at index 1 is taken first and the unit's own tile
            // at index 0 after it, so the unit steps aside and comes back.
            path = new short[2][2];
            path[1][0] = (short) detourX;
            path[1][1] = (short) detourY;
            path[0][0] = (short) myTileX;
            path[0][1] = (short) myTileY;
            pathIdx = (short) (path.length - 1);
            moving = true;
            advancePath();
            detoured = true;
            return true;
        }
        return false;
    }

    /**
     * Angle of the vector (dx, dy) in degrees, 0-359, rotated by 90.
     */
    public final static int angleOf(int dx, int dy) {
        // Scale down into the table range
        for (; Math.abs(dx) + Math.abs(dy) > 8; dx /= 2, dy /= 2) {}
        // Both parts are halved until |dx| + |dy| is at most 8, which keeps the indexes inside the
        // 9 x 9 table. Example: (20, -6) becomes (10, -3) and then (5, -1), reading
        // angleTable[1][5] = 11.
        int angle = angleTable[Math.abs(dy)][Math.abs(dx)];
        // Quadrant correction
        if (dx < 0 && dy >= 0) {
            // The other three quadrants mirror the table. Continuing the example, dx >= 0 and dy <
            // 0 gives 360 - 11 = 349.
            angle = 180 - angle;
        } else if (dx < 0 && dy < 0) {
            angle += 180;
        } else if (dx >= 0 && dy < 0) {
            angle = 360 - angle;
        }
        // After the 90-degree turn, 0 points toward negative y, 90 toward +x, 180 toward +y and
        // 270 toward -x. The example ends at 349 + 90 - 360 = 79. A zero vector reads 0 and ends
        // at 90.
        angle += 90;
        if (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Facing (0, 2, 4 or 6) from (x, y) toward (tx, ty).
     */
    public final static byte directionTo(byte currentDir, int x, int y, int tx, int ty) {
        // currentDir is not used. The facing depends only on the vector.
        int angle = angleOf(tx - x, ty - y);

        // Angles below 45 give 0, below 135 give 2, below 225 give 4, below 315 give 6, and 315 to
        // 359 wrap to 0 through d = 4. Example: 79 gives 2, facing +x.
        for (byte d = 0; d < 8; d++) {
            if (angle < d * 90 + 45) {
                return (byte) (d % 4 * 2);
            }
        }
        return 0;
    }

    /**
     * Sight rectangles {x, y, w, h}: a square around the unit when wide is set,
     * otherwise depending on type and facing.
     */
    public final int[][] getAttackArea(boolean wide) {
        int[][] area;
        // Squares are centered on the unit's tile center. The wide view is 64 px each way, used to
        // look around when nothing is in front.
        if (wide) {
            area = new int[1][4];
            int cx = posX / 16 * 16 + 8;
            int cy = posY / 16 * 16 + 8;
            area[0][0] = cx - 64;
            area[0][1] = cy - 64;
            area[0][2] = 128;
            area[0][3] = 128;
        } else if (type == 22) {
            area = new int[1][4];
            int cx = posX / 16 * 16 + 8;
            int cy = posY / 16 * 16 + 8;
            area[0][0] = cx - 48;
            area[0][1] = cy - 48;
            area[0][2] = 96;
            area[0][3] = 96;
        } else if (type == 23) {
            // Type 23 sees 160 px, ten tiles, each way.
            area = new int[1][4];
            int cx = posX / 16 * 16 + 8;
            int cy = posY / 16 * 16 + 8;
            area[0][0] = cx - 160;
            area[0][1] = cy - 160;
            area[0][2] = 320;
            area[0][3] = 320;
        } else {
            // Three widening rectangles in front of the unit
            area = new int[3][4];
            // Three rectangles are stacked outward from the tile edge the unit faces, each wider
            // than the last. Any other direction value leaves the three rectangles all zero.
            switch (direction) {
                case 0:
                case 4: {
                    int cx;
                    int cy;
                    if (direction == 0) {
                        cx = posX / 16 * 16 + 8;
                        cy = posY / 16 * 16;
                    } else {
                        cx = posX / 16 * 16 + 8;
                        cy = posY / 16 * 16 + 16;
                    }
                    // Example for direction 0 at pixel (40, 40): cx 40 and cy 32 give rectangle 0
                    // at (16, 0) size 48 x 32, rectangle 1 at (-16, -48) size 112 x 48, and
                    // rectangle 2 at (-48, -112) size 176 x 64.
                    for (int i = 0; i < viewCones.length; i++) {
                        area[i][0] = cx - viewCones[i][0] / 2;
                        if (direction == 0) {
                            area[i][1] = cy - viewCones[i][1];
                            cy = area[i][1];
                        } else {
                            area[i][1] = cy;
                            cy += viewCones[i][1];
                        }
                        area[i][2] = viewCones[i][0];
                        area[i][3] = viewCones[i][1];
                    }
                    break;
                }
                case 2:
                case 6: {
                    int cx;
                    int cy;
                    if (direction == 2) {
                        cx = posX / 16 * 16 + 16;
                        cy = posY / 16 * 16 + 8;
                    } else {
                        cx = posX / 16 * 16;
                        cy = posY / 16 * 16 + 8;
                    }
                    // Sideways facings swap the two viewCones values, so depth runs along x and
                    // width along y.
                    for (int i = 0; i < viewCones.length; i++) {
                        if (direction == 2) {
                            area[i][0] = cx;
                            cx += viewCones[i][1];
                        } else {
                            area[i][0] = cx - viewCones[i][1];
                            cx = area[i][0];
                        }
                        area[i][1] = cy - viewCones[i][0] / 2;
                        area[i][2] = viewCones[i][1];
                        area[i][3] = viewCones[i][0];
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return area;
    }

    /**
     * Name of a weapon (below 32) or item (32 and up).
     */
    public static final String getItemName(int item) {
        // Codes below 32 are weapons and 32 and up are items, the same split the inventory type
        // bits use.
        if (item < 32) {
            return weaponNames[item];
        }
        return itemNames[item - 32];
    }

    /**
     * Contents of the selected slot.
     */
    public final short currentSlot() {
        // The packed slot value, holding type and count, not just the type.
        return inventory[weaponSlot];
    }

    /**
     * Item type held in a slot.
     */
    public final byte getSlotType(int slot) {
        // Example: 2348 (weapon 2 with 300 rounds) gives 2348 & 0xfc00 = 2048, shifted to 2.
        return (byte) ((inventory[slot] & 0xfc00) >> 10);
    }

    /**
     * First waypoint of the path, or null.
     */
    public final short[] getPathStart() {
        // path[0] is the route's destination, since the route is walked from the top index down.
        if (path == null) {
            return null;
        }
        return path[0];
    }

    /**
     * Order slots this unit can use, restricted to those listed in allowed when given.
     */
    public final byte[] getValidSlots(byte[] allowed) {
        byte[] validSlots = null;
        // The extra codes depend on slot 1: grenade types 18 to 20 add code 1, and medkits 33 and
        // 34 add code 4.
        byte item1 = (byte) ((inventory[1] & 0xfc00) >> 10);

        boolean grenade = item1 == 18 || item1 == 19 || item1 == 20;
        boolean medkit = item1 == 33 || item1 == 34;

        switch (type) {
            case 15:
            case 17:
                // Types 15 and 17 get {0} plus one extra code. Example: a medkit gives {0, 4}.
                validSlots = new byte[1 + (!grenade && !medkit ? 0 : 1)];
                validSlots[0] = 0;
                if (grenade) {
                    validSlots[1] = 1;
                }
                if (medkit) {
                    validSlots[1] = 4;
                }
                break;

            case 16:
                // Type 16 also gets code 2, placed last. Example: a grenade gives {0, 1, 2}.
                validSlots = new byte[2 + (!grenade && !medkit ? 0 : 1)];
                validSlots[0] = 0;
                if (grenade) {
                    validSlots[1] = 1;
                }
                if (medkit) {
                    validSlots[1] = 4;
                }
                validSlots[!grenade && !medkit ? 1 : 2] = 2;
                break;

            case 18:
            case 19:
            case 20:
            case 21:
                // Enemy types 18 to 21 get {0, 3}. Other types get null.
                validSlots = new byte[2];
                validSlots[0] = 0;
                validSlots[1] = 3;
                break;

            default:
                break;
        }

        // Drop slots that are not allowed
        if (allowed != null) {
            // Entries not in allowed are marked -1 and then compacted out. Example: {0, 1, 2} with
            // allowed {0, 2} gives {0, 2}. If every entry is removed, the result is null.
            int removeCount = 0;
            for (int i = 0; i < validSlots.length; i++) {
                boolean skip = true;
                for (int j = 0; j < allowed.length; j++) {
                    if (validSlots[i] == allowed[j]) {
                        skip = false;
                        break;
                    }
                }
                if (skip) {
                    removeCount++;
                    validSlots[i] = -1; // mark for removal
                }
            }
            if (removeCount > 0) {
                byte[] filteredSlots = null;
                if (validSlots.length - removeCount > 0) {
                    filteredSlots = new byte[validSlots.length - removeCount];
                    int j = 0;
                    for (int i = 0; i < validSlots.length; i++) {
                        if (validSlots[i] != -1) {
                            filteredSlots[j++] = validSlots[i];
                        }
                    }
                }
                validSlots = filteredSlots;
            }
            return validSlots;
        }
        return validSlots;
    }

    /**
     * Hit chance in percent (at most 100), or -1 if a unit is missing.
     */
    private static int calcHitChance(Unit attacker, byte attackerLevel, Unit defender) {
        // The range factor is 100 at 16 px and falls to 0 at 160 px, and it goes negative beyond
        // that. After level, stance and leader bonuses are scaled by it, the weapon's hit bonus is
        // added and the defender's dodge is subtracted. Only the top is capped, so the result can
        // be negative.
        if (attacker != null && defender != null) {
            // Range factor
            int rangeFactor = (144 - (distance(attacker.posX, attacker.posY,
                                               defender.posX, defender.posY) - 16)) * 100 / 144;

            // Bonus for soldiers of type 15 and 16 in their first frame
            int stanceBonus = attacker.type != 15 && attacker.type != 16 || attacker.frameIndex != 0 ? 0 : 25;

            // Example: level 3 (bonus 7), no stance bonus, leaderHitBonus 0 and distance 88 give 107
            // * 50 / 100 = 53.
            int attackChance = (100 + hitBonusByLevel[attackerLevel] + (byte) stanceBonus + UfoGameCanvas.instance.leaderHitBonus) * rangeFactor / 100;

            // Weapon hit bonus against defender's dodge
            int finalChance = attackChance + (weaponStats[attacker.getSlotType(0)][3] - defender.dodgeBonus);
            // Weapons with a hit bonus of 1000 reach this cap at any range where the sum still
            // exceeds 100.
            if (finalChance > 100) {
                finalChance = 100;
            }
            return finalChance;
        }
        return -1;
    }

    /**
     * Add experience to this unit.
     */
    public final void addExp(short amount) {
        // exp is a short; levelUp reads it afterwards.
        exp += amount;
    }

    /**
     * Check for level up. Returns true if unit leveled up.
     */
    public final boolean levelUp() {
        // rankNames must be set first, because its length caps the level. One call raises at most one
        // level, so a big experience gain needs repeated calls. maxHealth is raised but health is
        // not. powerTable has rows only for types 15 to 17.
        if (level < rankNames.length - 1 && exp >= levelThresholds[level + 1]) {
            // Example: level 2 with exp 60 passes levelThresholds[3] = 55, so level becomes 3 and
            // a type 15 soldier's maxHealth becomes 95 * 100 = 9500.
            level++;
            maxHealth = (short) (powerTable[type - 15][level] * 100);
            return true;
        }
        return false;
    }

    /**
     * Fire the weapon in a slot at the current target, or throw a grenade at (targetX, targetY).
     * A time of -1 fires without the reload check.
     */
    public final void attackSlot(long ts, int targetX, int targetY, byte slotIdx) {
        // A timed call fires only when fireTime is set and already past; 0 counts as past. A slot
        // holding an item (type 32 or more) cannot fire.
        if (ts != -1L && (fireTime == -1L || fireTime >= ts) || (inventory[slotIdx] & 0xfc00) >> 10 >= 32) {
            return;
        }

        if (ts != -1L) {
            // The next shot waits for the weapon's reload time, for example 1000 ms for weapon 4.
            fireTime = ts + weaponStats[(inventory[slotIdx] & 0xfc00) >> 10][2];
        }

        // From its first shot on, a controlled enemy has markState -3, and pickNearest then
        // accepts it as a target for enemy AI.
        if (isEnemy && controlled && markState == 0) {
            markState = -3;
        }

        // Out of ammo: reload from an ammo refill item, if carried
        if ((inventory[slotIdx] & 0x3ff) == 0 && !isEnemy) {
            // Only own units track ammo. An empty weapon needs item 37 in slot 1, otherwise the
            // unit shows message 3, goes idle and stops firing.
            if ((inventory[1] & 0xfc00) >> 10 != 37) {
                state = 0;
                UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 3));
                fireTime = -1L;
                return;
            }
            // The reload fills the weapon to its full ammo from weaponStats and empties slot 1 to
            // type 32 with count 0.
            inventory[slotIdx] = (short) ((inventory[slotIdx] & 0xfc00) + weaponStats[(inventory[slotIdx] & 0xfc00) >> 10][1]);
            inventory[1] = -32768;
        }

        // weaponStats rows 18 to 20 have only four entries, so columns 4 and 5 (flash and sound)
        // must never be read for those types. This branch keeps them out.
        if ((inventory[slotIdx] & 0xfc00) >> 10 != 18
                && (inventory[slotIdx] & 0xfc00) >> 10 != 19
                && (inventory[slotIdx] & 0xfc00) >> 10 != 20) {

            byte sound;
            // Weapon 0 has sound -1 and fires silently.
            if ((sound = (byte) weaponStats[(inventory[slotIdx] & 0xfc00) >> 10][5]) != -1) {
                SoundManager.play(sound, 1);
            }

            // Line of sight check
            if (!canSee(target)) {
                // An own unit that is walking keeps its target and fireTime and just skips this
                // shot. A standing one gives up and shows message 2.
                if (!isEnemy) {
                    if (!moving) {
                        target = null;
                        fireTime = -1L;
                        UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 2));
                        return;
                    }
                } else {
                    // An enemy that loses sight drops its target and looks for another at once.
                    target = null;
                    fireTime = -1L;
                    chooseTarget(false);
                }
                return;
            }

            // state 4 marks firing. The muzzle flash starts 50 ms after ts, or loops once more if
            // it is already playing.
            state = 4;
            if (flashTimer == -1L) {
                flashTimer = ts + 50L;
            } else {
                attackPending = true;
            }

            // Recomputed at each shot, so distance changes since the last think tick count.
            hitChance = calcHitChance(this, level, target);
            // One round is spent per shot, only for own units.
            if (!isEnemy) {
                // Use one round
                inventory[slotIdx] = (short) ((inventory[slotIdx] & 0xfc00) + ((inventory[slotIdx] & 0x3ff) - 1));
            }

            // The shot hits when hitChance is at least randomBelow(100). Damage is the weapon's
            // value times 100 before armor, for example 400 for weapon 2.
            if (hitChance >= TileMap.randomBelow(100)
                    && target.takeDamage(this, weaponStats[(inventory[slotIdx] & 0xfc00) >> 10][0] * 100)) {
                // A kill cuts the flash short and clears fireTime. An 8-frame soldier in the
                // stance frame 0 stands up to frame 1.
                flashTimer = -1L;
                onKill(target);
                if (!isEnemy && totalFrames == 8 && frameIndex == 0) {
                    frameIndex = 1;
                }
                fireTime = -1L;
            }
        } else {
            // Grenade: spawn a projectile that slides to the target point
            Unit grenade = new Unit((byte) 100, posX + 5, posY - 8);
            grenade.startSlide(targetX + 5, targetY - 8);
            // Storing the thrower lets explode pass it as attacker and credit it with kills.
            grenade.target = this;
            grenade.state = 30;
            UfoGameCanvas.instance.addUnit(grenade, 3);

            // Own units spend one grenade. When none remain, slot 1 becomes type 32 with count 0.
            if (!isEnemy) {
                inventory[slotIdx] = (short) ((inventory[slotIdx] & 0xfc00) + ((inventory[slotIdx] & 0x3ff) - 1));
                if ((inventory[1] & 0x3ff) == 0) {
                    inventory[1] = -32768;
                    return;
                }
            }
        }
    }

    // =====================================================================
    // Death / kill handler
    // =====================================================================

    /**
     * Handle a kill: remove the victim, award experience, update mission state.
     */
    private void onKill(Unit killed) {
        // The victim leaves its unit list before any credit is given.
        UfoGameCanvas.instance.removeUnit(killed);

        // When an uncontrolled enemy kills, the first other unit in list 1 shows message 9.
        if (isEnemy && !controlled) {
            // An enemy killed one of ours: another squad member reacts
            if (UfoGameCanvas.instance.unitLists[1] != null) {
                for (int i = 0; i < UfoGameCanvas.instance.unitLists[1].length; i++) {
                    if (UfoGameCanvas.instance.unitLists[1][i] != this) {
                        UfoGameCanvas.instance.showMessage(UfoGameCanvas.instance.unitLists[1][i], UfoGameCanvas.instance.getText((byte) 9));
                        break;
                    }
                }
                // Called only when list 1 exists.
                UfoGameCanvas.instance.updateEnemyScanFlag();
            }
        } else if (health > 0) {
            // Only a killer still alive gets the message and the experience below.
            UfoGameCanvas.instance.showMessage(this, UfoGameCanvas.instance.getText((byte) 8));

            switch (killed.type) {
                case 18:
                case 19:
                case 20:
                case 21:
                case 22: {
                    // Example: killing type 18 gives bounties[0] = 25 exp. The kill sound plays
                    // when |nextInt % 100|, which lies in 0 to 99, is below 33.
                    if (!isEnemy) {
                        addExp(bounties[killed.type - 18]);
                        if (Math.abs(GameScreen.random.nextInt() % 100) < 33) {
                            SoundManager.play(SoundManager.killSound, 1);
                        }
                        break;
                    }
                    // Controlled enemy: credit the soldier controlling it
                    for (int i = 0; i < UfoGameCanvas.instance.unitLists[1].length; i++) {
                        // A controlled enemy's kill is credited to the first soldier in list 1
                        // whose target is this unit.
                        if (UfoGameCanvas.instance.unitLists[1][i].target == this) {
                            UfoGameCanvas.instance.unitLists[1][i].addExp(bounties[killed.type - 18]);
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // The killer drops its target and goes idle before the mission check runs.
        target = null;
        state = 0;
        // checkMissionEnd runs after every kill, with the victim unit and no object.
        UfoGameCanvas.instance.checkMissionEnd(killed, null);
    }

    /**
     * Apply damage from an attacker. Returns true if the unit died.
     */
    public final boolean takeDamage(Unit attacker, int damage) {
        // A hit flash already playing is not restarted.
        if (effectTimer == -1L) {
            effectTimer = System.currentTimeMillis() + 80L;
            effectFrame = 0;
        }

        // Armor reduction
        int actualDamage = damage * (100 - (armorValues[armorLevel] + armorBonus)) / 100;
        // Example: 400 damage against armorLevel 2 (60 percent) with no bonus gives 400 * 40 / 100
        // = 160.
        health -= actualDamage;

        // Health does not go below 0. A dying unit stops its route, and a dying enemy clears its
        // target's alerted flag.
        if (health <= 0) {
            health = 0;
            if (moving) {
                clearPath();
            }
            if (isEnemy && target != null) {
                target.alerted = false;
            }

            // Death sound
            int sound = -1;
            // The death sound depends on type. Types outside 15 to 23 play none.
            switch (type) {
                case 15:
                case 16:
                case 17:
                    sound = SoundManager.soldierDeathSound;
                    break;
                case 18:
                    sound = SoundManager.alienDeathSound;
                    break;
                case 19:
                    sound = SoundManager.creatureDeathSound;
                    break;
                case 20:
                    sound = SoundManager.alienDeathSound;
                    break;
                case 21:
                case 22:
                    sound = SoundManager.droneDeathSound;
                    break;
                case 23:
                    sound = SoundManager.alienDeathSound;
                    break;
                default:
                    break;
            }
            if (sound != -1) {
                SoundManager.play(sound, 1);
            }
        }

        // An uncontrolled enemy that survives turns on its attacker: it drops its route, faces the
        // attacker and requests a path to the attacker's tile.
        if (isEnemy && !controlled) {
            // Enemy: turn on the attacker and chase it
            if (isEnemy && health > 0) {
                // The attacker becomes the target even when it is null, but the facing and path
                // steps need a non-null attacker.
                target = attacker;
                clearPath();
                if (attacker != null) {
                    direction = directionTo(direction, posX, posY, attacker.posX, attacker.posY);
                    requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                }
            }
        } else if (type >= 15 && type <= 17) {
            // Soldier under fire
            state = 5;

            // On the first hit a soldier reports it and jumps the cursor to the attacker. On later
            // hits a standing soldier only turns toward the attacker.
            if (!alerted) {
                UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 0));
                alerted = true;
                if (attacker != null) {
                    attacker.spotted = true;
                    UfoGameCanvas.instance.moveCursorTo(attacker.posX / 16, attacker.posY / 16);
                }
            } else if (!moving) {
                direction = directionTo(direction, posX, posY, attacker.posX, attacker.posY);
            }

            // A hit breaks control over the controlled enemy
            if (type == 16 && target != null && target.controlled) {
                // Any hit on a type 16 that controls an enemy releases that enemy back to the
                // enemy side.
                target.setControlled(this, false);
                if (health <= 0) {
                    // If the hit was fatal, the released enemy takes its own health times 100 as
                    // damage. Any armor reduction below 99 percent still exceeds its health, so it
                    // dies with its controller.
                    takeDamage(target, target.health * 100);
                }
                target = null;
            }
        }

        // True whenever health is 0, including for further hits on a unit already dead.
        if (health == 0) {
            return true;
        }
        return false;
    }

    // =====================================================================
    // Grenade explosion
    // =====================================================================

    /**
     * Explode: damage units and map objects by distance.
     */
    private void explode() {
        // Both list 1 and list 2 are hit, so the blast also reaches the thrower's own side.
        byte[] targetLists = {1, 2};
        // Health 0 switches drawUnit to the blast image and update to the blast animation.
        health = 0;
        spriteWidth = 63;
        spriteHeight = 59;
        totalFrames = 6;
        frameIndex = 0;
        SoundManager.play(SoundManager.explosionSound, 1);
        state = -1;

        for (int p = 0; p < targetLists.length; p++) {
            if (UfoGameCanvas.instance.unitLists[targetLists[p]] != null) {
                for (int i = 0; i < UfoGameCanvas.instance.unitLists[targetLists[p]].length; i++) {
                    Unit victim;
                    // Victims must overlap the 120 x 120 square centered on the grenade and be in
                    // line of sight from it.
                    if ((victim = UfoGameCanvas.instance.unitLists[targetLists[p]][i]).overlaps(posX - 60, posY - 60, 120, 120)
                            && canSee(victim)) {
                        int dist = distance(posX, posY, victim.posX, victim.posY);
                        int damage;
                        // Falloff by distance: under 15 px gives 40, under 40 gives 30, under 80
                        // gives 15, otherwise 5. The value is times 100 before armor, so 30 px
                        // gives 3000.
                        if (dist < 15) {
                            damage = 40;
                        } else if (dist < 40) {
                            damage = 30;
                        } else if (dist < 80) {
                            damage = 15;
                        } else {
                            damage = 5;
                        }
                        if (victim.takeDamage(target, damage * 100)) {
                            // target holds the thrower here, so the thrower receives kill credit
                            // and experience.
                            target.onKill(victim); // the thrower gets the kill
                        }
                    }
                }
            }
        }

        // Damage destructible map objects
        if (UfoGameCanvas.instance.objects != null) {
            for (int i = 0; i < UfoGameCanvas.instance.objects.length; i++) {
                short[] obj;
                // Object types 0 to 3 and 6 to 11 take blast damage. Types 4 and 5 do not.
                if ((obj = UfoGameCanvas.instance.objects[i]) != null && (obj[0] == 0 || obj[0] == 1 || obj[0] == 2
                        || obj[0] == 3 || obj[0] == 8 || obj[0] == 9 || obj[0] == 10 || obj[0] == 11
                        || obj[0] == 6 || obj[0] == 7)) {
                    // Distance is measured to the object's top-left tile corner, not its center.
                    int dist = distance(posX, posY, obj[1] * 16, obj[2] * 16);
                    int damage;
                    if (dist < 15) {
                        damage = 40;
                    } else if (dist < 40) {
                        damage = 30;
                    } else if (dist < 80) {
                        damage = 15;
                    } else {
                        damage = 5;
                    }
                    damage *= 100;

                    // obj[3] is the object's health in the same times-100 scale.
                    if (obj[3] > damage) {
                        obj[3] -= damage;
                    } else {
                        // A destroyed object is reported to checkMissionEnd before its slot is
                        // cleared, then its origin tile in occupancy is reset to -1.
                        obj[3] = 0;
                        UfoGameCanvas.instance.checkMissionEnd(null, UfoGameCanvas.instance.objects[i]);
                        UfoGameCanvas.instance.objects[i] = null;
                        UfoGameCanvas.instance.occupancy[obj[2]][obj[1]] = -1;

                        // The footprint sizes match the ones initType gives types 8 to 11.
                        int width = 1;
                        int height = 1;
                        switch (obj[0]) {
                            case 8:  width = 4; height = 2; break;
                            case 9:  width = 2; height = 3; break;
                            case 10: width = 3; height = 2; break;
                            case 11: width = 2; height = 4; break;
                            default: break;
                        }

                        // Clear the tiles of the destroyed object
                        if (width != 1 || height != 1) {
                            // Every tile of a multi-tile footprint is reset, with the object's
                            // tile as its top-left corner.
                            for (int ty = 0; ty < height; ty++) {
                                for (int tx = 0; tx < width; tx++) {
                                    UfoGameCanvas.map.resetTile(obj[1] + tx, obj[2] + ty);
                                }
                            }
                        } else {
                            UfoGameCanvas.map.resetTile(obj[1], obj[2]);
                        }
                    }
                }
            }
            return;
        }
    }

    // =====================================================================
    // Update (called every frame from game loop)
    // =====================================================================

    /**
     * Update unit state: orders, animations, attacks, timers and movement.
     *
     * @param skipCombat if true, only the order queue and effect timers run
     * @return true if unit moved
     */
    public final boolean update(boolean skipCombat, short listIndex, short unitIndex) {
        // Index of the first unfinished action order found below, or -1. It is run later, once the
        // unit stops.
        int elem = -1;

        // Own units: request paths for pending move orders
        if ((!isEnemy || controlled) && orderDone != null && !orderDone[orderDone.length - 1]
                && !pathRequested && !detoured) {
            // Runs only for own or controlled units with unfinished orders, while no path is
            // pending and no detour is active. Move orders up to the first unfinished action order
            // are requested in one pass.
            for (int i = 0; i < orderDone.length; i++) {
                if (!orderDone[i]) {
                    // An action order stops the scan, so moves queued after it wait until it is
                    // done.
                    if (orderTypes[i] != 0) {
                        // Action order: run it once the unit stops
                        elem = i;
                        break;
                    }

                    // Move order: start from the previous move order's tile
                    int srcX = posX / 16;
                    int srcY = posY / 16;
                    // Example: with orders move (3, 4) then move (6, 4), the second path is
                    // requested from (3, 4) to (6, 4), not from the unit's current tile.
                    if (i > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (orderTypes[j] == 0) {
                                srcX = orderTiles[j][0];
                                srcY = orderTiles[j][1];
                                break;
                            }
                        }
                    }
                    // Each requested move is flagged done, so the next update does not request it
                    // again.
                    requestPath(srcX, srcY, orderTiles[i][0], orderTiles[i][1]);
                    orderDone[i] = true;
                }
            }
        }

        // Muzzle flash animation
        long currentTick = System.currentTimeMillis();
        // The flash steps every 50 ms. Its length is column 0 of the weapon's flashAnims row.
        if (flashTimer != -1L && flashTimer < currentTick) {
            flashTimer = currentTick + 50L;
            flashFrame++;

            // Only slot 0 is read, so the flash always follows the primary weapon.
            int weapon = (inventory[0] & 0xfc00) >> 10;
            if (flashFrame == flashAnims[weaponStats[weapon][4]][0]) {
                flashFrame = 0;
                // A shot that landed during the flash buys one more cycle; otherwise the flash
                // ends.
                if (attackPending) {
                    attackPending = false;
                } else {
                    flashTimer = -1L;
                }
            }
        }

        // Hit flash animation
        if (effectTimer != -1L && effectTimer < currentTick) {
            // Four frames of 80 ms, then the hit flash switches off.
            effectFrame++;
            if (effectFrame > 3) {
                effectTimer = -1L;
                effectFrame = -1;
            } else {
                effectTimer = currentTick + 80L;
            }
        }

        // Timed work runs only when a timer is active. A door at rest has both timers at -1 and
        // falls through to the closing check below.
        if (!skipCombat && (moveTime != -1L || fireTime != -1L)) {
            switch (type) {
                case 12:
                case 13:
                case 14:
                    // Door opening / closing
                    if (moveTime < currentTick) {
                        // Resetting moveTime to 0 makes the door step one frame on every update
                        // call until it finishes.
                        moveTime = 0L;
                        switch (doorState) {
                            case 1:
                                // Closing counts down to frame 0 and then drops the queue.
                                if (frameIndex > 0) {
                                    frameIndex--;
                                    break;
                                }
                                doorState = 0;
                                moveTime = -1L;
                                followers = null;
                                break;
                            case 3:
                                // Opening counts up to totalFrames itself, and only then releases
                                // the waiting units.
                                if (frameIndex < totalFrames) {
                                    frameIndex++;
                                    break;
                                }
                                doorState = 2;
                                moveTime = -1L;
                                if (followers != null) {
                                    for (int i = 0; i < followers.length; i++) {
                                        followers[i].waitingAtDoor = false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    // A soldier controlling an enemy does nothing else while the control lasts.
                    if (type == 16 && target != null && target.controlled) {
                        break;
                    }

                    // hitChance is refreshed on each think tick while a target is set.
                    if (moveTime != -1L && moveTime < currentTick && target != null) {
                        hitChance = calcHitChance(this, level, target);
                    }

                    if (isEnemy && !controlled) {
                        // Enemy AI
                        if (fireTime != -1L && fireTime < currentTick) {
                            // Type 22 does not shoot: its fireTime drives a 100 ms frame animation
                            // of the area attack started in chooseTarget.
                            if (type == 22) {
                                // Area attack animation
                                fireTime = currentTick + 100L;
                                frameIndex++;
                                if (frameIndex >= totalFrames) {
                                    frameIndex = 0;
                                    fireTime = -1L;
                                    sparks = null;
                                }
                            } else {
                                // An enemy fires slot 0 as soon as its fireTime has passed.
                                attackSlot(System.currentTimeMillis(), -1, -1, (byte) 0);
                                // If the shot cleared the target, through a kill or lost sight, a
                                // new one is chosen. With none left, the enemy heads back to its
                                // patrol start or stops, and is hidden again.
                                if (target == null) {
                                    chooseTarget(false);
                                    if (target == null) {
                                        // Nothing left: go back to the patrol route
                                        if (homePath != null) {
                                            requestPath(posX / 16, posY / 16, homePath[0][0], homePath[0][1]);
                                        } else {
                                            clearPath();
                                        }
                                        selected = false;
                                        isVisible = false;
                                    }
                                }
                            }
                        }
                        if (moveTime != -1L && moveTime < currentTick) {
                            // The think interval per type comes from stepIntervals[type - 15],
                            // so only types 15 to 23 may reach this line.
                            moveTime = currentTick + stepIntervals[type - 15];
                            chooseTarget(false);
                            // Enemies update their target and then take one step on each think
                            // tick.
                            return tryMove(listIndex, unitIndex);
                        }
                        break;
                    }

                    // Own unit
                    if (fireTime != -1L && fireTime < currentTick) {
                        // Own units stop firing at an enemy that has come under player control.
                        if (target.controlled) {
                            target = null;
                            fireTime = -1L;
                        } else {
                            attackSlot(System.currentTimeMillis(), -1, -1, (byte) 0);
                        }
                    }

                    if (moveTime != -1L && moveTime < currentTick) {
                        // toggles[3] slows own units to one think tick every 3000 ms.
                        moveTime = currentTick + (UfoGameCanvas.toggles[3] ? 3000 : stepIntervals[type - 15]);

                        // Report the nearest newly spotted enemy
                        visibleEnemies = findTargets(false);
                        // Each visible enemy not yet spotted is flagged spotted. The nearest of
                        // these is shown, reported with message 5 and given the cursor.
                        Unit newTarget = null;
                        if (visibleEnemies != null) {
                            for (int i = 0; i < visibleEnemies.length; i++) {
                                if (!visibleEnemies[i].spotted) {
                                    visibleEnemies[i].spotted = true;
                                    if (newTarget == null) {
                                        newTarget = visibleEnemies[i];
                                    } else if (distance(newTarget.posX, newTarget.posY, posX, posY)
                                            > distance(visibleEnemies[i].posX, visibleEnemies[i].posY, posX, posY)) {
                                        newTarget = visibleEnemies[i];
                                    }
                                }
                            }
                            // Whenever anything is in view, state becomes 3 while walking or 2
                            // while standing.
                            if (this.moving) {
                                this.state = 3;
                            } else {
                                this.state = 2;
                            }
                        }
                        if (newTarget != null) {
                            newTarget.isVisible = true;
                            UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 5));
                            UfoGameCanvas.instance.moveCursorTo(newTarget.posX / 16, newTarget.posY / 16);
                        }

                        // Saved so a stop during this tick can be told apart from standing still.
                        boolean oldMoving = this.moving;
                        boolean moved = tryMove(listIndex, unitIndex);

                        // Mission type 2: pick up the target unit when close
                        if (UfoGameCanvas.instance.missionType == 2 && UfoGameCanvas.instance.targetUnit != null && moved
                                && inArea(getAttackArea(false), UfoGameCanvas.instance.targetUnit)
                                && distance(posX, posY, UfoGameCanvas.instance.targetUnit.posX, UfoGameCanvas.instance.targetUnit.posY) < 40) {
                            // Mission type 2: the target unit is picked up once a unit that moved
                            // this tick has it in its forward view within 40 px.
                            UfoGameCanvas.instance.targetUnit.markState = -2;
                            UfoGameCanvas.instance.addUnit(UfoGameCanvas.instance.targetUnit, -1);
                            // The picked-up unit takes the first empty slot of unitIdPool. If no
                            // slot is free, it is not stored there.
                            for (int i = 0; i < UfoGameCanvas.unitIdPool.length; i++) {
                                if (UfoGameCanvas.unitIdPool[i] == null) {
                                    UfoGameCanvas.unitIdPool[i] = UfoGameCanvas.instance.targetUnit;
                                    break;
                                }
                            }
                            UfoGameCanvas.instance.targetUnit = null;
                            UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 6));
                        }

                        // Run a pending action order once stopped
                        if (!this.moving && elem != -1 && !orderDone[elem]) {
                            // A pending action order runs only while the unit stands still.
                            runOrder(elem);
                        }

                        // A unit that starts walking goes from state 0 to 1. One that has just
                        // stopped goes back to 0. Other states stay as they are.
                        if (this.moving) {
                            if (this.state == 0) {
                                this.state = 1;
                            }
                        } else if (this.moving != oldMoving) {
                            this.state = 0;
                        }
                        return moved;
                    }
                    break;

                case 100: // grenade
                    // The grenade's moveTime starts at 0, so its flight advances one step per
                    // update without waiting. Only the blast is paced at 110 ms.
                    if (moveTime >= currentTick) {
                        break;
                    }
                    // Ten flight steps of 10 percent each, cycling the four spin frames.
                    if (slideProgress < 100) {
                        // In flight
                        slideProgress += 10;
                        frameIndex++;
                        if (frameIndex >= totalFrames) {
                            frameIndex = 0;
                        }
                        interpolate(slideProgress);
                        break;
                    }

                    // Health 0 means explode has already run: the blast frames advance until frame
                    // 6, then the grenade removes itself.
                    if (health == 0) {
                        // Explosion animation
                        moveTime = currentTick + 110L;
                        frameIndex++;
                        if (frameIndex == totalFrames) {
                            moveTime = -1L;
                            UfoGameCanvas.instance.removeUnit(this);
                        }
                    } else {
                        // The first update after landing explodes the grenade and schedules the
                        // blast frames.
                        explode();
                        moveTime = currentTick + 110L;
                    }
                    return false;

                default:
                    break;
            }
            return false;
        }

        // Open door: close once no queued unit is in the doorway
        if (!skipCombat && (type == 12 || type == 13 || type == 14) && doorState == 2 && followers != null) {
            // An open door closes once none of its queued units stands in the doorway. Example:
            // type 12 facing 0 at (5, 5) checks tiles (4, 5) to (6, 5).
            boolean shouldClose = true;
            for (int i = 0; i < followers.length; i++) {
                if (isAdjacent(followers[i].posX / 16, followers[i].posY / 16)) {
                    shouldClose = false;
                }
                // Every queued unit is released here, including any still marked as waiting.
                if (doorState == 2 && followers[i].waitingAtDoor) {
                    followers[i].waitingAtDoor = false;
                }
            }
            // moveTime 0 makes the next update start the closing steps.
            if (shouldClose) {
                doorState = 1;
                moveTime = 0L;
            }
            return false;
        }
        return false;
    }

    // =====================================================================
    // Medkit use
    // =====================================================================

    /**
     * Use the medkit in slot 1 on a wounded unit.
     */
    public final void healUnit(Unit patient) {
        // A patient at full health uses no charge.
        if (patient.health >= patient.maxHealth) return;

        boolean used = false;
        byte slotType;
        switch (slotType = getSlotType(1)) {
            case 33:
            case 34:
                // On itself, either medkit heals bonusValues[2] = 30, that is 3000 health. On
                // another unit only item 33 works, with bonusValues[1] = 30. Item 34 on another
                // unit does nothing.
                if (patient == this) {
                    health += bonusValues[2] * 100;
                    if (health > maxHealth) health = maxHealth;
                    used = true;
                } else if (slotType == 33) {
                    patient.health += bonusValues[1] * 100;
                    if (patient.health > patient.maxHealth) {
                        patient.health = patient.maxHealth;
                    }
                    used = true;
                }

                if (used) {
                    // Use one charge
                    inventory[1] = (short) ((inventory[1] & 0xfc00) + ((inventory[1] & 0x3ff) - 1));
                    // The empty slot becomes type 32 with count 0, the same value used for an
                    // empty slot elsewhere.
                    if ((inventory[1] & 0x3ff) == 0) {
                        inventory[1] = -32768;
                    }
                }
                break;

            default:
                break;
        }
    }

    // =====================================================================
    // Order execution
    // =====================================================================

    /**
     * Run the action order at slot elem.
     */
    private void runOrder(int elem) {
        // While the delay runs, the order stays unfinished and update retries it on later ticks.
        if (orderDelay != -1L) {
            if (System.currentTimeMillis() < orderDelay) {
                return;
            }
            orderDelay = -1L;
        }

        // Order codes handled here: 1 attack, 2 stop, 3 medkit, 4 grenade, 5 take control, 8
        // release. Other codes, such as the 9 set by setPath, fall through without being marked
        // done.
        switch (orderTypes[elem]) {
            case 1: { // attack
                orderDone[elem] = true;
                // Attacking a dead target finishes the order with no action.
                if (orderTargets[elem].health <= 0) return;

                direction = directionTo(direction, posX, posY, orderTargets[elem].posX, orderTargets[elem].posY);
                int dist = distance(posX, posY, orderTargets[elem].posX, orderTargets[elem].posY);
                // Beyond 48 px the unit switches to frame 0, the stance that earns the hit bonus
                // in calcHitChance.
                if (dist > 48) {
                    frameIndex = 0;
                }

                // Long-range weapons need only visibility, others need the target in sight
                int weapon;
                // Weapons with a hit bonus of 1000 or more need only a visible target. Any other
                // weapon needs the target inside the forward view rectangles.
                if ((weapon = (inventory[0] & 0xfc00) >> 10) < 32
                        && (weaponStats[weapon][3] >= 1000 && (orderTargets[elem].isVisible || UfoGameCanvas.toggles[0])
                            || inArea(getAttackArea(false), orderTargets[elem]))) {
                    target = orderTargets[elem];
                    // fireTime 0 makes the next update fire.
                    fireTime = 0L;
                    return;
                }

                // Out of reach: message 1, and no shot is queued.
                UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 1));
                fireTime = -1L;
                return;
            }

            case 2:
                // Stop puts the unit into frame 0, which the stance bonus and the cover check in
                // canSee both depend on.
                frameIndex = 0;
                orderDone[elem] = true;
                return;

            case 3: // use medkit
                healUnit(orderTargets[elem]);
                orderDone[elem] = true;
                return;

            case 4: // throw grenade
                if ((inventory[1] & 0xfc00) >> 10 == 18
                        || (inventory[1] & 0xfc00) >> 10 == 19
                        || (inventory[1] & 0xfc00) >> 10 == 20) {
                    // The reload time of the grenade (3000 ms) is used as a pause before the next
                    // order.
                    orderDelay = System.currentTimeMillis() + weaponStats[(inventory[1] & 0xfc00) >> 10][2];
                    // ts -1 skips the reload check. The grenade is aimed at the center of the
                    // order's tile.
                    attackSlot(-1L, orderTiles[elem][0] * 16 + 8, orderTiles[elem][1] * 16 + 8, (byte) 1);
                }
                orderDone[elem] = true;
                return;

            case 5: // take control of an enemy
                orderDone[elem] = true;
                // A unit already controlling an enemy shows message 4 and does nothing.
                if (controlling) {
                    UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 4));
                    return;
                }

                controlling = true;
                // setControlled moves the enemy to list 1. Keeping it as target is what lets
                // update and takeDamage recognise the control.
                orderTargets[elem].setControlled(this, true);
                target = orderTargets[elem];
                fireTime = -1L;
                state = 0;
                return;

            case 8: // release control
                orderDone[elem] = true;
                // Releases this unit itself, with no controller.
                setControlled(null, false);
                break;

            default:
                break;
        }
    }

    // =====================================================================
    // Control state
    // =====================================================================

    /**
     * Put this enemy under the control of controller, or release it.
     */
    public final void setControlled(Unit controller, boolean control) {
        // Taking control removes the enemy from its list, clears its target, timers and route,
        // adds it to list 1 and gives it the controller's color.
        if (control) {
            // Move to the player's list
            UfoGameCanvas.instance.removeUnit(this);
            controlled = true;
            target = null;
            fireTime = -1L;
            clearPath();
            UfoGameCanvas.instance.addUnit(this, 1);
            colorIndex = controller.colorIndex;
            return;
        }

        // Released: nobody except type 16 keeps it as target
        for (int i = 0; i < UfoGameCanvas.instance.unitLists[1].length; i++) {
            // On release, every unit in list 1 except type 16 drops this unit as its target.
            Unit u;
            if ((u = UfoGameCanvas.instance.unitLists[1][i]).target == this && u.type != 16) {
                u.target = null;
            }
        }

        // The unit then moves back to list 2 with its orders cleared by reset.
        UfoGameCanvas.instance.removeUnit(this);
        controlled = false;
        clearPath();
        reset();
        UfoGameCanvas.instance.addUnit(this, 2);
        // It looks for a target at once. Without one, it requests a path back to its patrol start
        // when it has one.
        chooseTarget(false);
        if (target == null && homePath != null) {
            // Return to the patrol route if there is no target
            requestPath(posX / 16, posY / 16, homePath[0][0], homePath[0][1]);
        }
    }

    // =====================================================================
    // Target selection
    // =====================================================================

    /**
     * Enemy AI: pick, chase or attack a target.
     *
     * @param rescan look for a nearer target even if one is set
     */
    private void chooseTarget(boolean rescan) {
        // toggles[4] stops all enemy target choice.
        if (UfoGameCanvas.toggles[4]) {
            return;
        }

        // Type 22 attacks only when its previous animation has finished: every unit found in its
        // 96-pixel square takes 300 damage before armor.
        if (type == 22 && fireTime == -1L) {
            // Area attack on every unit in range
            Unit[] victims;
            if ((victims = findTargets(false)) != null) {
                sparks = new byte[10][2];
                for (int i = 0; i < sparks.length; i++) {
                    // Spark offsets are random, shifted by 20 so they cluster around the sprite.
                    sparks[i][0] = (byte) (TileMap.randomSigned(48) + 20);
                    sparks[i][1] = (byte) (TileMap.randomSigned(48) + 20);
                }
                // Starts the 100 ms frame steps that update runs.
                fireTime = System.currentTimeMillis() + 100L;

                for (int i = 0; i < victims.length; i++) {
                    if (victims[i].takeDamage(this, 300)) {
                        onKill(victims[i]);
                    }
                }
                return;
            }
            return;
        }

        if (target == null) {
            Unit[] enemies;
            if ((enemies = findTargets(false)) != null) {
                // pickNearest may still return null if no listed unit is a valid target.
                target = pickNearest(enemies);
                if (target != null) {
                    // Types 21 and 23 close in instead of checking a hit chance.
                    if (type != 21 && type != 23) {
                        hitChance = calcHitChance(this, level, target);
                        // With no chance to hit, the target is dropped in both cases: the first
                        // check clears it when more than 3 soldiers remain, and the second clears
                        // whatever is left.
                        if (hitChance <= 0) {
                            if (UfoGameCanvas.instance.unitLists[1] != null && UfoGameCanvas.instance.unitLists[1].length > 3) {
                                target.alerted = false;
                                target = null;
                            }
                            if (target != null) {
                                target.alerted = false;
                                target = null;
                            }
                        } else if (hitChance < 70) {
                            // Poor chance: move closer
                            if (target != null) {
                                // Below 70 the enemy walks toward the target's tile. From 70 up it
                                // fires on the next update.
                                clearPath();
                                requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                            }
                        } else {
                            fireTime = 0L;
                        }
                    } else {
                        // Melee units: close in
                        // The distance minus 16 decides. Type 21 closes in beyond 30 pixels; type
                        // 23 always requests a path.
                        if (distance(posX, posY, target.posX, target.posY) - 16 > 30 || type == 23) {
                            requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                        }
                    }
                }
            } else {
                // Look around in all directions
                Unit[] nearby;
                // Nothing in front: the wide square is searched. The enemy faces the first unit
                // found and targets the nearest valid one.
                if ((nearby = findTargets(true)) != null) {
                    direction = directionTo(direction, posX, posY, nearby[0].posX, nearby[0].posY);
                    target = pickNearest(nearby);
                }
            }

            // Few soldiers left: hunt one that nobody hunts yet
            if (target == null && UfoGameCanvas.instance.unitLists[1] != null
                    && UfoGameCanvas.instance.unitLists[1].length < 4) {
                // With fewer than 4 soldiers left, an enemy without a target hunts the first
                // soldier that no unit in list 2 targets yet.
                for (int i = 0; i < UfoGameCanvas.instance.unitLists[1].length; i++) {
                    boolean hunted = false;
                    for (int j = 0; j < UfoGameCanvas.instance.unitLists[2].length; j++) {
                        if (UfoGameCanvas.instance.unitLists[2][j].target == UfoGameCanvas.instance.unitLists[1][i]) {
                            hunted = true;
                            break;
                        }
                    }
                    if (!hunted) {
                        target = UfoGameCanvas.instance.unitLists[1][i];
                        requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                        return;
                    }
                }
                return;
            }
        } else {
            // While a path request is pending, the current plan is kept.
            if (pathRequested) {
                return;
            }

            Unit[] detected;
            // On a rescan the nearest visible unit replaces the target, and the route is dropped
            // when it changed.
            if (rescan && (detected = findTargets(false)) != null) {
                Unit nearest;
                if ((nearest = pickNearest(detected)) != null && nearest != target) {
                    clearPath();
                }
                target = nearest;
            }

            if (type == 23) {
                int range;
                // Type 23: beyond 30 px (distance minus 16) it walks toward the target. Closer in,
                // it keeps closing past 5 px and deals 700 damage on each think tick.
                if ((range = distance(posX, posY, target.posX, target.posY) - 16) > 30) {
                    if (!moving) {
                        requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                        return;
                    }
                } else {
                    if (!moving && range > 5) {
                        requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                    }
                    if (target.takeDamage(this, 700)) {
                        clearPath();
                        onKill(target);
                        target = null;
                    }
                }
                return;
            }

            if (type == 21) {
                int range;
                // Type 21 gives up beyond 150 px only while at least 4 soldiers remain, then heads
                // back to its patrol start.
                if ((range = distance(posX, posY, target.posX, target.posY) - 16) > 150
                        && UfoGameCanvas.instance.unitLists[1] != null
                        && UfoGameCanvas.instance.unitLists[1].length >= 4) {
                    // Too far: give up and return to the patrol route
                    target.alerted = false;
                    target = null;
                    clearPath();
                    if (homePath != null) {
                        requestPath(posX / 16, posY / 16, homePath[0][0], homePath[0][1]);
                    }
                    return;
                }
                if (range > 30) {
                    if (!moving) {
                        requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                        return;
                    }
                } else if (canSee(target)) {
                    // Within 30 px and in sight, type 21 deals 100 damage per think tick, and
                    // stops walking under 15 px.
                    if (range < 15 && moving) {
                        clearPath();
                    }
                    if (target.takeDamage(this, 100)) {
                        onKill(target);
                        target = null;
                    }
                }
                return;
            }

            // Ranged enemies that are walking: with no chance and more than 3 soldiers left, they
            // go home. Below 40 they hold fire, from 70 they stop and fire, and between 40 and 69
            // they fire only while already facing the target.
            if (moving) {
                if (hitChance <= 0) {
                    if (UfoGameCanvas.instance.unitLists[1] != null && UfoGameCanvas.instance.unitLists[1].length > 3) {
                        target.alerted = false;
                        target = null;
                        clearPath();
                        if (homePath != null) {
                            requestPath(posX / 16, posY / 16, homePath[0][0], homePath[0][1]);
                        }
                        fireTime = -1L;
                        return;
                    }
                } else {
                    if (hitChance < 40) {
                        fireTime = -1L;
                        return;
                    }

                    if (hitChance >= 70) {
                        clearPath();
                        fireTime = 0L;
                        return;
                    }

                    // Fire while moving only when facing the target
                    byte desiredDir = directionTo(direction, posX, posY, target.posX, target.posY);
                    // Example: hitChance 55 while facing the target sets fireTime 0. Turning away
                    // from the target cancels a shot that is set but not yet fired.
                    if (direction == desiredDir) {
                        if (fireTime == -1L) {
                            fireTime = 0L;
                            return;
                        }
                    } else if (fireTime == 0L) {
                        fireTime = -1L;
                        return;
                    }
                }
            } else {
                // A standing enemy turns to its target and walks closer when its chance is below
                // 40.
                direction = directionTo(direction, posX, posY, target.posX, target.posY);
                if (hitChance < 40) {
                    requestPath(posX / 16, posY / 16, target.posX / 16, target.posY / 16);
                }
            }
        }
    }

    /**
     * Pick the nearest valid target from a list; the current target wins if nearer.
     */
    private Unit pickNearest(Unit[] list) {
        // Units 10000 px or more away are never chosen.
        int minDist = 10000;
        Unit nearest = null;
        for (int i = 0; i < list.length; i++) {
            int d;
            // Valid targets are own units and controlled enemies that have fired (markState -3).
            if ((!list[i].isEnemy || list[i].markState == -3)
                    && (d = distance(posX, posY, list[i].posX, list[i].posY)) < minDist) {
                nearest = list[i];
                minDist = d;
            }
        }
        // The current target wins only when strictly nearer than the best candidate, and it is not
        // checked against the filter above.
        if (target != null && distance(posX, posY, target.posX, target.posY) < minDist) {
            nearest = target;
        }
        return nearest;
    }

    // =====================================================================
    // Target detection
    // =====================================================================

    /**
     * Check if a unit overlaps any of the rectangles.
     */
    private boolean inArea(int[][] area, Unit unit) {
        // True as soon as any one rectangle overlaps the unit's footprint.
        for (int i = 0; i < area.length; i++) {
            if (unit.overlaps(area[i][0], area[i][1], area[i][2], area[i][3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opposing units in the sight area that are in line of sight.
     *
     * @param wide use the square area around the unit
     * @return matching units, or null if none
     */
    public final Unit[] findTargets(boolean wide) {
        Unit[] pool;
        // Uncontrolled enemies search list 1, and everyone else searches list 2. A missing list
        // gives null.
        if ((pool = isEnemy && !controlled ? UfoGameCanvas.instance.unitLists[1] : UfoGameCanvas.instance.unitLists[2]) == null) {
            return null;
        }

        int[][] area = getAttackArea(wide);

        Unit[] result = null;
        for (int i = 0; i < pool.length; i++) {
            Unit candidate = pool[i];
            if (inArea(area, candidate)) {
                // The result grows by one copy per match. It is null when nothing is in the area.
                Unit[] expanded = new Unit[result != null ? result.length + 1 : 1];
                if (result != null) {
                    for (int j = 0; j < result.length; j++) {
                        expanded[j] = result[j];
                    }
                }
                expanded[expanded.length - 1] = candidate;
                result = expanded;
            }
        }

        // Line-of-sight filter (skipped while paused)
        if (result != null && !UfoGameCanvas.instance.isPaused) {
            // Units out of line of sight are set to null and then compacted out. If all are
            // removed, null is returned.
            int validCount = result.length;
            for (int i = 0; i < result.length; i++) {
                if (!canSee(result[i])) {
                    result[i] = null;
                    validCount--;
                }
            }

            if (validCount > 0) {
                Unit[] filtered = new Unit[validCount];
                int idx = 0;
                for (int j = 0; j < result.length; j++) {
                    if (result[j] != null) {
                        filtered[idx++] = result[j];
                    }
                }
                return filtered;
            }
            return null;
        }
        return result;
    }

    // =====================================================================
    // Line-of-sight check
    // =====================================================================

    /**
     * Check that the line from (x1,y1) to (x2,y2) crosses no wall segment.
     */
    private boolean isLineClear(int x1, int y1, int x2, int y2) {
        // Without wall segments every line is clear.
        if (UfoGameCanvas.map.segments == null) return true;

        // Order the endpoints by X
        if (x2 < x1) {
            // The endpoints are swapped so the left one is passed to segmentsIntersect first.
            int tmpX = x1;
            int tmpY = y1;
            x1 = x2;
            x2 = tmpX;
            y1 = y2;
            y2 = tmpY;
        }

        if (UfoGameCanvas.map.segments != null) {
            // The first wall segment crossed blocks the line.
            for (int i = 0; i < UfoGameCanvas.map.segments.length; i++) {
                if (UfoGameCanvas.instance.segmentsIntersect(x1, y1, x2, y2,
                        UfoGameCanvas.map.segments[i][0],
                        UfoGameCanvas.map.segments[i][1],
                        UfoGameCanvas.map.segments[i][2],
                        UfoGameCanvas.map.segments[i][3])) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Check if this unit can see the target. Soldiers of type 15 and 16 in their
     * first frame are also hidden by nearby map objects.
     */
    private boolean canSee(Unit other) {
        // Without walls only a stance-frame soldier can be hidden, so everyone else is visible at
        // once.
        if (UfoGameCanvas.map.segments == null
                && (other.type != 15 && other.type != 16 || other.frameIndex != 0)) {
            return true;
        }

        // Walls block all types before object cover is considered.
        if (!isLineClear(posX, posY, other.posX, other.posY)) return false;

        // Only soldiers of type 15 and 16 in frame 0 get cover from objects within one tile of
        // them.
        if ((other.type == 15 || other.type == 16) && other.frameIndex == 0) {
            int tileX = other.posX / 16;
            int tileY = other.posY / 16;
            short[][] barriers;
            if ((barriers = UfoGameCanvas.instance.getObjectsInRect(tileX - 1, tileY - 1, tileX + 1, tileY + 1)) != null) {
                int minX, minY, maxX, maxY;
                // The left endpoint is passed first, as in isLineClear. A line counts as blocked if
                // it crosses either center line of an object tile: the vertical one at x * 16 + 8
                // or the horizontal one at y * 16 + 8.
                if (other.posX < posX) {
                    minX = other.posX;
                    minY = other.posY;
                    maxX = posX;
                    maxY = posY;
                } else {
                    minX = posX;
                    minY = posY;
                    maxX = other.posX;
                    maxY = other.posY;
                }

                // Test both center lines of each object tile
                for (int i = 0; i < barriers.length; i++) {
                    // Example: an object at tile (4, 6) blocks with the vertical line x = 72 from
                    // y 96 to 112 and the horizontal line y = 104 from x 64 to 80.
                    if (UfoGameCanvas.instance.segmentsIntersect(minX, minY, maxX, maxY,
                            barriers[i][1] * 16 + 8, barriers[i][2] * 16,
                            barriers[i][1] * 16 + 8, (barriers[i][2] + 1) * 16)
                            || UfoGameCanvas.instance.segmentsIntersect(minX, minY, maxX, maxY,
                            barriers[i][1] * 16, barriers[i][2] * 16 + 8,
                            (barriers[i][1] + 1) * 16, barriers[i][2] * 16 + 8)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return true;
    }

    // =====================================================================
    // Order queue
    // =====================================================================

    /**
     * Append an order.
     *
     * @param actionType 0 move, 1 attack, 2 stop, 3 medkit, 4 grenade, 5 take control, 8 release
     * @param tileX      target tile X
     * @param tileY      target tile Y
     * @param targetUnit target unit for unit orders
     */
    public final void addOrder(byte actionType, int tileX, int tileY, Unit targetUnit) {
        // A queue marked stale by markPathDirty is wiped before the new order is added.
        if (ordersStale) {
            reset();
        }

        // Skip a move to the tile already queued or occupied
        if (actionType == 0
                && (orderTiles != null && orderTiles[orderTiles.length - 1][0] == tileX
                    && orderTiles[orderTiles.length - 1][1] == tileY
                    || orderTiles == null && posX / 16 == tileX && posY / 16 == tileY)) {
            // A move to the tile of the last queued order, of any type, or, with an empty queue,
            // to the unit's own tile adds nothing and plays no sound.
            return;
        }

        // Grenade orders are checked against the grenades carried and against line of sight to the
        // tile center.
        if (actionType == 4) {
            // No more grenade orders than grenades
            if (orderTypes != null) {
                // With an empty queue this count check is skipped.
                int grenadeCount = 0;
                for (int i = 0; i < orderTypes.length; i++) {
                    if (orderTypes[i] == 4) {
                        grenadeCount++;
                    }
                }
                // Example: two grenades left and two grenade orders queued rejects a third with
                // message 3.
                if (grenadeCount >= (inventory[1] & 0x3ff)) {
                    UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 3));
                    return;
                }
            }
            // Target must be in line of sight
            if (!isLineClear(posX, posY, tileX * 16 + 8, tileY * 16 + 8)) {
                // A wall between the unit and the tile center rejects the throw with message 1.
                UfoGameCanvas.instance.showUnitMessage(this, UfoGameCanvas.instance.getText((byte) 1));
                return;
            }
        }

        // All four arrays are copied into new arrays one longer. The tile rows themselves are
        // shared, not copied.
        short[][] newTiles = new short[orderTiles != null ? orderTiles.length + 1 : 1][2];
        byte[] newTypes = new byte[newTiles.length];
        Unit[] newTargets = new Unit[newTiles.length];
        boolean[] newDone = new boolean[newTiles.length];

        if (orderTiles != null) {
            for (int i = 0; i < orderTiles.length; i++) {
                newTiles[i] = orderTiles[i];
                newTypes[i] = orderTypes[i];
                newTargets[i] = orderTargets[i];
                newDone[i] = orderDone[i];
            }
        }

        // The new order always starts unfinished. update requests it if it is a move, or runOrder
        // handles it if it is an action.
        newTiles[newTiles.length - 1][0] = (short) tileX;
        newTiles[newTiles.length - 1][1] = (short) tileY;
        newTypes[newTypes.length - 1] = actionType;
        newTargets[newTargets.length - 1] = targetUnit;
        newDone[newDone.length - 1] = false;

        orderTiles = null;
        orderTypes = null;
        orderTargets = null;
        orderDone = null;
        orderTiles = newTiles;
        orderTypes = newTypes;
        orderTargets = newTargets;
        orderDone = newDone;

        // One of two confirm sounds, picked at random, plays for each accepted order.
        SoundManager.play(TileMap.randomBelow(100) <= 50 ? SoundManager.confirmSound : SoundManager.acknowledgeSound, 1);
    }

    /**
     * Mark the order queue to be cleared on the next added order.
     */
    public final void markPathDirty() {
        // An empty queue stays unmarked, so the next order is simply appended.
        if (orderTiles != null) {
            ordersStale = true;
        }
    }

    /**
     * Clear the order queue, path and combat timers.
     */
    public final void reset() {
        // Clears orders, target, route and firing. A pending path request is cancelled, so no late
        // setPath answer is applied.
        detoured = false;
        target = null;
        orderTiles = null;
        orderTypes = null;
        orderTargets = null;
        orderDone = null;
        ordersStale = false;
        fireTime = -1L;
        // A unit that was walking returns to frame 1.
        if (moving) {
            frameIndex = 1;
        }
        if (pathRequested) {
            UfoGameCanvas.instance.getPathFinder(isEnemy).removeListener(this);
        }
        pathRequested = false;
        moving = false;
        path = null;
        state = 0;
    }

    // =====================================================================
    // Equipment
    // =====================================================================

    /**
     * Put an item in a slot.
     *
     * @param itemType  item type (below 32 = weapon, 32 and up = item)
     * @param slotIdx   slot index
     * @param quantity  item count; weapons get full ammo instead
     */
    public final void setEquipment(byte itemType, byte slotIdx, byte quantity) {
        // Without an inventory, or with a slot index out of range, nothing changes.
        if (inventory != null && inventory.length > slotIdx) {
            if (itemType < 32) {
                // Weapons ignore quantity and get the full ammo from weaponStats. Ammo must stay
                // below 1024 to fit in the 10 count bits; the largest table value is 300.
                inventory[slotIdx] = (short) ((itemType << 10) + weaponStats[itemType][1]);
                return;
            }

            // Passive items
            switch (itemType) {
                // Items 35 and 36 add their bonus to the unit, and repeated calls add up. The slot
                // then keeps the item with a count of 0.
                case 35:
                    armorBonus += bonusValues[itemType - 32];
                    quantity = 0;
                    break;
                case 36:
                    dodgeBonus += bonusValues[itemType - 32];
                    quantity = 0;
                    break;
                default:
                    break;
            }

            // Example: item 33 with quantity 2 gives 33 << 10 + 2 = 33794, stored as the short
            // -31742. It still decodes to 33 because & 0xfc00 keeps 0x8400.
            inventory[slotIdx] = (short) ((itemType << 10) + quantity);
            return;
        }
    }

    /**
     * Refill all slots: weapons to full ammo, items above 32 to 3.
     */
    public final void refillSlots() {
        // Units without an inventory are skipped.
        if (inventory == null) return;

        for (int i = 0; i < inventory.length; i++) {
            // Weapons 1 to 31 get full ammo. Types above 32 are set to a count of 3, including
            // passive items 35 and 36. Type 0 and the empty type 32 stay as they are.
            if ((inventory[i] & 0xfc00) >> 10 < 32 && (inventory[i] & 0xfc00) >> 10 != 0) {
                inventory[i] = (short) ((inventory[i] & 0xfc00) + weaponStats[(inventory[i] & 0xfc00) >> 10][1]);
            } else if ((inventory[i] & 0xfc00) >> 10 > 32) {
                inventory[i] = (short) ((inventory[i] & 0xfc00) + 3);
            }
        }
    }

    /**
     * Reset all movement/combat state flags.
     */
    public final void clearState() {
        // Clears movement, control and combat flags, but leaves orders, health and equipment
        // alone. With pathRequested false, setPath ignores any answer still on its way.
        moving = false;
        pathRequested = false;
        waitingAtDoor = false;
        blocked = false;
        path = null;
        alerted = false;
        controlled = false;
        controlling = false;
        markState = 0;
        state = 0;
        target = null;
    }

    /**
     * Cycle to the next equipment slot.
     */
    public final void nextSlot() {
        // Wraps to slot 0 after the last slot.
        weaponSlot++;
        if (weaponSlot >= inventory.length) {
            weaponSlot = 0;
        }
    }

    // =====================================================================
    // Hit detection
    // =====================================================================

    /**
     * Check if a rectangle (sx, sy, w, h) overlaps this unit's footprint.
     */
    public final boolean overlaps(int sx, int sy, int w, int h) {
        int targetX;
        int targetY;
        // Combatants have a 12-pixel footprint centered on posX in x and running down from posY in
        // y. Other types use posX and posY as the corner.
        switch (type) {
            case 15: case 16: case 17: case 18:
            case 19: case 20: case 21: case 22:
            case 23:
                // Centered horizontally on the position
                targetX = posX - pixelWidth / 2;
                targetY = posY;
                break;
            default:
                targetX = posX;
                targetY = posY;
                break;
        }

        // Two spans overlap if one starts inside the other. Example: footprint x 34 and rectangle
        // x 16 width 48 give dx = 18 > 0 and 18 - 48 < 0, so they overlap along x.
        int dx;
        int dy;
        if (((dx = targetX - sx) <= 0 && dx + pixelWidth > 0 || dx > 0 && dx - w < 0)
                && ((dy = targetY - sy) <= 0 && dy + pixelHeight > 0 || dy > 0 && dy - h < 0)) {
            return true;
        }
        return false;
    }

    /**
     * Check if tile (x, y) lies in the doorway of this door.
     */
    public final boolean isAdjacent(int x, int y) {
        // The doorway covers the door tile plus one tile on each side across the door. Example:
        // type 12 facing 0 at (5, 5) covers (4, 5) to (6, 5).
        switch (type) {
            case 12:
                if (direction == 0) {
                    if (posY == y && x >= posX - 1 && x <= posX + 1) return true;
                    return false;
                }
                if (posX == x && y >= posY - 1 && y <= posY + 1) return true;
                return false;

            case 13:
                // Double doors cover their two tiles plus a row or column on each side: y - 1 to y
                // + 1 for type 13, x - 1 to x + 1 for type 14.
                if (y >= posY - 1 && y <= posY + 1 && x >= posX && x < posX + pixelWidth) return true;
                return false;

            case 14:
                if (x >= posX - 1 && x <= posX + 1 && y >= posY && y < posY + pixelHeight) return true;
                return false;

            default:
                return false;
        }
    }

    /**
     * Check if this unit occupies tile (x, y).
     */
    public final boolean occupies(int x, int y) {
        // Doors cover pixelWidth by pixelHeight tiles from their top-left tile.
        switch (type) {
            case 12:
            case 13:
            case 14:
                for (int i = 0; i < pixelHeight; i++) {
                    for (int j = 0; j < pixelWidth; j++) {
                        if (posX + j == x && posY + i == y) {
                            return true;
                        }
                    }
                }
                break;

            case 15: case 16: case 17: case 18:
            case 19: case 20: case 21: case 22:
            case 23:
                // Combatants occupy the tile under their pixel position.
                if (x == posX / 16 && y == posY / 16) {
                    return true;
                }
                return false;

            default:
                break;
        }
        return false;
    }

    /**
     * Approximate distance between two points.
     */
    public final static int distance(int x0, int y0, int x1, int y1) {
        // An octagonal estimate: 964 / 1024 of the larger axis plus 420 / 1024 of the smaller one.
        int dx = Math.abs(x0 - x1);
        int dy = Math.abs(y0 - y1);
        if (dx > dy) {
            // Addition binds tighter than the shift. Example: dx 30, dy 40 gives (964 * 40 + 420 *
            // 30) >> 10 = 51160 >> 10 = 49, against a true distance of 50.
            return 964 * dx + 420 * dy >> 10;
        }
        return 964 * dy + 420 * dx >> 10;
    }

    /**
     * Position along the slide, t from 0 to 100.
     */
    public final void interpolate(int t) {
        // With slideX holding the displacement times 10, this equals base + displacement * t /
        // 100. Integer division truncates toward zero, so negative displacements round toward the
        // start point.
        posX = (baseX * 1000 + slideX * t) / 1000;
        posY = (baseY * 1000 + slideY * t) / 1000;
    }

}
