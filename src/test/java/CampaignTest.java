/*
 * Plays a fresh campaign through the command screen, type 4, and its sub-screens, each identified
 * by the type of the current Menu. It also holds the static helpers CampaignMissionsTest calls: on
 * and await watch screen types, row moves the selection, home returns to the command screen with
 * minute steps, campaign() reuses the running campaign or starts one won with cheat b, and roll
 * forces the next random event. Tests a_ to f_ each begin with campaign() and share one game,
 * while f_ and g_ each end on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The command screen and its sub-screens, played from a new campaign. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    static final int F = GameHarness.FIRE, L = GameHarness.SOFT_LEFT, R = GameHarness.SOFT_RIGHT;

    @BeforeClass
    public static void startGame() {
        GameHarness.toMainMenu(false);
    }

    static GameScreen gs() {
        return GameHarness.screen();
    }

    /**
     * Reads a private field of the current screen object through GameHarness.
     */
    static Object get(String field) {
        return GameHarness.get(gs(), field);
    }

    static Menu menu() {
        return (Menu) get("currentMenu");
    }

    /**
     * True only while activeMenu is showing and the current menu has this type; the result screen,
     * for example, is type 21.
     */
    static boolean on(int type) {
        return GameHarness.showing("activeMenu") && menu().type == type;
    }

    static void await(int type) {
        // Fails after 8 s if the screen never appears.
        GameHarness.await("screen " + type, () -> on(type), 8000);
    }

    /** The labels of the menu shown, joined as the screen reads them. */
    static String text() {
        StringBuilder b = new StringBuilder();
        for (Object item : menu().items) {
            b.append(((ItemRenderer) item).label);
        }
        return b.toString();
    }

    /**
     * Line of text table 0 of the screen, which the tests compare with the text the game shows.
     */
    static String t0(int line) {
        return gs().texts[0][line];
    }

    static long gameTime() {
        return GameScreen.getGameTime();
    }

    /** Moves the selection to a row with UP/DOWN, as a player does. */
    static void row(int index) {
        // Reads the real selected index after each press, so it stops on the wanted row from any
        // start, unlike the fixed-count helper in CampaignMenuJobsTest.
        while (Menu.getSelectedIndex(menu()) != index) {
            GameHarness.press(Menu.getSelectedIndex(menu()) < index ? GameHarness.DOWN : GameHarness.UP);
        }
    }

    /** Waits for the next clock step, then a moment so update() has finished it. */
    static void nextStep() {
        // Polls until the game time changes, giving up after 3 s.
        long t = gameTime();
        GameHarness.await("a clock step", () -> gameTime() != t, 3000);
        GameHarness.sleep(300);
    }

    /** Back to the command screen through Back and the message screens. */
    static void home() {
        // At most 12 SOFT_RIGHT presses, then a wait for the command screen, so a screen that
        // never leads there fails instead of looping.
        for (int i = 0; i < 12 && !on(4); i++) {
            GameHarness.press(R);
        }
        await(4);
        // Resets to minute steps after every return, so each test starts with 60000 ms steps, as
        // a_ expects.
        GameHarness.set(GameScreen.class, "timeUnit", (byte) 0);
    }

    /** The command screen of a running campaign; a new one (won with cheat b) when none runs. */
    static void campaign() {
        // A game that is not on the main menu is taken to be a running campaign and is only
        // brought back to its command screen.
        if (!GameHarness.showing("mainMenu")) {
            home();
            return;
        }
        newGame();
        win();
        assertTrue(text().contains(t0(77)));
        // The first mission frees region 2, and d_ relies on this for the region list.
        assertEquals("the first mission frees region 2", 0, GameScreen.getRegionStates(gs())[2][0]);
        closeResult();
        home();
        // Long.MAX_VALUE is never reached by the game time, so no random event arrives by itself;
        // roll() lowers it again.
        GameHarness.set(gs(), "nextSpawnTime", Long.MAX_VALUE); // no random event unless a test rolls one
    }

    /** From the main menu: New game, yes to playing without the tutorials, the intro page; the first mission loads. */
    static void newGame() {
        GameHarness.press(F);
        GameHarness.await("the tutorial question", () -> GameHarness.showing("confirmMenu"), 3000);
        // The first FIRE answers yes to the tutorial question, and the second closes the intro
        // page.
        GameHarness.press(F, F);
    }

    static void win() {
        GameHarness.await("the battle", () -> UfoGameCanvas.screenState == 3, 20000);
        // The pause lets the battle take keys before the cheat sequence, after which the helper
        // waits for the result, type 21.
        GameHarness.sleep(300);
        GameHarness.press('9', '4', '6', '6', '4', '7', '7', '4', '6', '6');
        await(21);
    }

    /** The result screen takes a key only after 2 s. */
    static void closeResult() {
        GameHarness.press(R);
        // The first press comes within 2 s and must be ignored; the second press, after
        // menuDeadline, closes the result.
        assertTrue("ignored for 2 s", on(21));
        GameHarness.await("2 s", () -> System.currentTimeMillis() > (Long) get("menuDeadline"), 3000);
        GameHarness.press(R);
    }

    /** The next clock step rolls for a random event with a seed whose roll (0..6) is the given one. */
    static void roll(int want, boolean alert) {
        long seed = 0;
        // Tries seeds from 0 upward. On each seed one draw is skipped, and the second draw, as
        // Math.abs(x % 7), must equal want. With alert set, a third draw, as Math.abs(x % 9) + 1,
        // must be 3, 6 or 9.
        for (;; seed++) {
            Random r = new Random(seed);
            r.nextInt();
            if (Math.abs(r.nextInt() % 7) == want && (!alert || (Math.abs(r.nextInt() % 9) + 1) % 3 == 0)) {
                break;
            }
        }
        // The found seed becomes the game's Random. nextSpawnTime = 1 lies before any game time,
        // so the roll happens at the next clock step.
        GameScreen.random = new Random(seed);
        GameHarness.set(gs(), "nextSpawnTime", 1L);
    }

    /** The main menu shows its own soft-key labels, whatever screen came before. */
    static void mainMenuLabels() {
        assertEquals(gs().texts[2][1], get("leftLabel"));
        assertEquals(gs().texts[2][7], get("rightLabel"));
    }

    @Test
    public void a_theClockRunsOnTheCommandScreenAndStarCyclesItsStep() {
        campaign();
        // The first nextStep only lines up with a step boundary, and the second measures one whole
        // step of 60000 ms.
        nextStep();
        long t = gameTime();
        nextStep();
        assertEquals(60000L, gameTime() - t);
        // STAR moves timeUnit from 0 to 1 to 2 and back to 0, giving steps of one hour, one day,
        // then one minute again.
        int[] steps = {3600000, 86400000, 60000};
        for (int s = 0; s < 3; s++) {
            GameHarness.press(GameHarness.STAR);
            assertEquals((byte) ((s + 1) % 3), GameHarness.get(GameScreen.class, "timeUnit"));
            nextStep();
            t = gameTime();
            nextStep();
            assertEquals(steps[s], gameTime() - t);
        }
        // the statistics screen stops the clock
        row(4);
        GameHarness.press(F);
        await(20);
        assertEquals(5, menu().items.size());
        t = gameTime();
        // 1.3 s is longer than the one-second pause between steps, so a running clock would have
        // moved.
        GameHarness.sleep(1300);
        assertEquals(t, gameTime());
        GameHarness.press(R);
        await(4);
        // Going back leaves row 4 (statistics) selected on the command screen.
        assertEquals(4, Menu.getSelectedIndex(menu()));
        assertEquals("the first mission counts as won", 1, GameScreen.missionsWon);
    }

    @Test
    public void b_rosterAndEquipmentRefuseAnItemAboveTheSoldiersRank() {
        campaign();
        Unit[] pool = UfoGameCanvas.unitIdPool;
        int soldiers = GameScreen.getUnitCount();
        // An empty pool of the same length, so that row 0 (the roster) must refuse to open; the
        // real pool is then put back.
        UfoGameCanvas.unitIdPool = new Unit[pool.length];
        GameHarness.await("an empty pool", () -> GameScreen.getUnitCount() == 0, 3000);
        row(0);
        GameHarness.press(F);
        assertTrue("an empty pool opens nothing", on(4));
        UfoGameCanvas.unitIdPool = pool;
        GameHarness.await("the pool", () -> GameScreen.getUnitCount() == soldiers, 3000);
        GameHarness.press(F);
        await(6);
        assertEquals(soldiers, menu().items.size());
        GameHarness.press(F);
        await(9);
        assertEquals("weapon row first", 4, Menu.getSelectedIndex(menu()));
        Unit soldier = GameScreen.getSelectedCreature();
        // Byte 2 of an item row holds research progress, where 100 means researched. Byte 11 must
        // be above the soldier's level, so the weapon is out of reach.
        GameScreen.getItemTable()[9][2] = 100; // PSG1 researched; it needs rank 3
        assertTrue(GameScreen.getItemTable()[9][11] > soldier.level);
        GameHarness.press(F);
        await(16);
        int psg = -1;
        for (int i = 0; i < menu().items.size(); i++) {
            if (((ItemRenderer) menu().items.elementAt(i)).kind == 9) {
                psg = i;
            }
        }
        // psg keeps the last row whose kind is 9; FIRE there must keep screen 16 and leave
        // inventory slot 0 unchanged.
        row(psg);
        short weapon = soldier.inventory[0];
        GameHarness.press(F);
        assertTrue("refused", on(16));
        assertEquals(weapon, soldier.inventory[0]);
        row(0); // no weapon
        GameHarness.press(F);
        await(9);
        // Row 0 of the item list is no weapon, which leaves the top six bits of inventory[0] (mask
        // 0xfc00, shifted by 10) at 0.
        assertEquals(0, (soldier.inventory[0] & 0xfc00) >> 10);
        GameHarness.press(R, R);
        await(4);
    }

    @Test
    public void c_researchProgressesByItsCostAndAnnouncesTheEnd() {
        campaign();
        row(1);
        GameHarness.press(F);
        await(7);
        int shotgun = -1;
        for (int i = 0; i < menu().items.size(); i++) {
            if (((ItemRenderer) menu().items.elementAt(i)).kind == 11) {
                shotgun = i;
            }
        }
        // shotgun stays -1 if the research list has no row of kind 11, and row(-1) would then
        // never end.
        row(shotgun);
        GameHarness.press(F);
        await(10);
        GameHarness.press(L);
        await(7);
        assertEquals(11, GameScreen.getActiveItem());
        GameHarness.press(R);
        await(4);
        byte[][] items = GameScreen.getItemTable();
        // Day steps, with one step first to line up before progress is set to 80 and the
        // accumulator is cleared.
        GameHarness.set(GameScreen.class, "timeUnit", (byte) 2);
        nextStep();
        items[11][2] = 80;
        GameHarness.set(GameScreen.class, "accumulator", 0L);
        long t = gameTime();
        nextStep();
        nextStep();
        // Each 1% of progress costs 15 × byte 4 × 864000. Each game second pays 10 ×
        // researchSpeed, so a day step of 86400 s pays 864000 × researchSpeed.
        long cost = 15 * items[11][4] * 864000L;
        long paid = (gameTime() - t) / 1000 * 10 * (Long) GameHarness.get(GameScreen.class, "researchSpeed");
        // Everything paid is either spent on whole percents since 80 or left in the accumulator.
        assertEquals(paid, (items[11][2] - 80) * cost + (Long) GameHarness.get(GameScreen.class, "accumulator"));
        await(18);
        assertTrue(text().startsWith(t0(1)));
        assertEquals(100, items[11][2]);
        assertEquals(-1, GameScreen.getActiveItem());
        home();
    }

    @Test
    public void d_anOwnRegionTakesATaskThatSpeedsResearchWhenDone() {
        campaign();
        row(2);
        GameHarness.press(F);
        await(8);
        // The region list has 24 rows, and row 2 is the region freed by the first mission.
        assertEquals(24, menu().items.size());
        row(2);
        GameHarness.press(F);
        await(11);
        GameHarness.press(F);
        await(15);
        // Screen 15 lists tasks; FIRE takes task 1 and returns to screen 11, and a second FIRE
        // there must not add a task.
        GameHarness.press(F); // task 1
        await(11);
        assertEquals(1, GameScreen.getRegionStates(gs())[2][1]);
        GameHarness.press(F);
        assertTrue("a region with a task takes no other", on(11));
        home();
        GameScreen.getRegionTimers(gs())[2][1] = 0;
        await(18);
        assertTrue(text().startsWith(t0(2)));
        assertTrue(text().endsWith(UfoGameCanvas.titles[2]));
        home();
        nextStep();
        // The finished task raises researchSpeed to 101.
        assertEquals(101L, GameHarness.get(GameScreen.class, "researchSpeed"));
    }

    @Test
    public void e_newsOfARecruitOnTheFirstDayOfAQuarter() {
        campaign();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(gameTime());
        // Sets the game clock 30 seconds before the end of the last day of a quarter, so the next
        // minute step lands on the first day of the next quarter.
        c.set(2054, Calendar.MARCH, 31, 23, 59, 30);
        GameHarness.set(GameScreen.class, "gameTime", c.getTimeInMillis());
        int before = GameScreen.getUnitCount();
        await(18);
        assertEquals(t0(8), text());
        assertEquals(before + 1, GameScreen.getUnitCount());
        GameHarness.press(R);
        await(4);
    }

    @Test
    public void f_anAttackOnAnEmptyBaseEndsTheGame() {
        campaign();
        UfoGameCanvas.unitIdPool = new Unit[UfoGameCanvas.unitIdPool.length];
        roll(6, true);
        await(21);
        assertEquals(t0(91), text().trim());
        assertEquals((byte) 2, GameHarness.get(GameScreen.class, "questMode"));
        GameHarness.press(R);
        assertTrue(GameHarness.showing("mainMenu"));
    }

    @Test
    public void g_anAbortedFirstMissionEndsTheGameToo() {
        // Starts from the main menu that f_ ended on, and aborts the first mission through
        // CampaignMissionsTest's pause-menu helper.
        newGame();
        GameHarness.await("the battle", () -> UfoGameCanvas.screenState == 3, 20000);
        CampaignMissionsTest.abort();
        assertEquals((byte) 2, GameHarness.get(GameScreen.class, "questMode"));
        closeResult();
        assertTrue(GameHarness.showing("mainMenu"));
        mainMenuLabels();
    }
}
