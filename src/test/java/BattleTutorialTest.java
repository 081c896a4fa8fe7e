import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle jobs played in the tutorials (J33, J35, J36, J38-J43, J45, J47-J49). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTutorialTest {
    static final int LSOFT = GameHarness.SOFT_LEFT, RSOFT = GameHarness.SOFT_RIGHT, UP = GameHarness.UP,
            DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

    static void press(int... keys) {
        GameHarness.press(keys);
    }

    static UfoGameCanvas c() {
        return UfoGameCanvas.instance;
    }

    static Unit[] own() {
        return c().unitLists[1];
    }

    /** Main menu, Tutorial item, FIRE on tutorial n, FIRE on its description page. */
    static void tutorial(int n) {
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        press(UP, UP, DOWN, FIRE);
        press(UP, UP, UP);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        GameHarness.await("the battle", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_GAME, 8000);
    }

    static void cursorTo(int x, int y) {
        if (!tryCursorTo(x, y)) {
            c().moveCursorTo(x, y); // the cursor snaps to a unit beside the tile
        }
    }

    /** Arrow keys until the cursor stands on the tile. */
    static boolean tryCursorTo(int x, int y) {
        for (int i = 0; i < 60 && (UfoGameCanvas.map.selectedX != x || UfoGameCanvas.map.selectedY != y); i++) {
            int sx = UfoGameCanvas.map.selectedX, sy = UfoGameCanvas.map.selectedY;
            press(sx < x ? RIGHT : sx > x ? LEFT : sy < y ? DOWN : UP);
        }
        return UfoGameCanvas.map.selectedX == x && UfoGameCanvas.map.selectedY == y;
    }

    /** Command mode afresh (order type 0), then FIRE on u in target selection: u alone (J39). */
    static void pick(Unit u) {
        for (int i = 0; i < 4; i++) { // a soldier's report may enter command mode in between
            leaveCommandMode();
            press(LSOFT);
            if (c().inCommandMode) {
                cursorTo(u.posX / 16, u.posY / 16);
                press(FIRE);
                boolean alone = c().inCommandMode && c().commandTargetSet;
                for (Unit o : own()) {
                    alone &= o.showLabel == (o == u);
                }
                if (alone) {
                    return;
                }
            }
        }
        throw new AssertionError("could not pick " + BattleCampaignTest.state());
    }

    /** # until the order type is the wanted one (J40). */
    static void order(int type) {
        byte[] types = (byte[]) GameHarness.get(c(), "orderTypes");
        for (int i = 0; i < types.length && types[(Byte) GameHarness.get(c(), "orderIndex")] != type; i++) {
            press('#');
        }
        assertEquals(type, types[(Byte) GameHarness.get(c(), "orderIndex")]);
    }

    static Unit ofType(int type) {
        for (Unit u : own()) {
            if (u.type == type) {
                return u;
            }
        }
        throw new AssertionError("no unit of type " + type);
    }

    /** Paints a frame the way the game thread does and counts the own health-bar colour. */
    static int healthBarPixels() {
        Image frame = Image.createImage(c().getWidth(), c().getHeight());
        c().needRedraw = true;
        c().paint(frame.getGraphics());
        int[] rgb = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int bar = 0;
        for (int p : rgb) {
            bar += (p & 0xffffff) == 0xff8080 ? 1 : 0;
        }
        if (bar == 0) try { java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(frame.getWidth(), frame.getHeight(), 1); bi.setRGB(0, 0, frame.getWidth(), frame.getHeight(), rgb, 0, frame.getWidth()); javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/probe7/fail" + System.nanoTime() + ".png")); System.err.println("NOBAR " + BattleCampaignTest.state()); } catch (Exception e) { }
        return bar;
    }

    static void leaveCommandMode() {
        for (int i = 0; i < 5 && c().inCommandMode; i++) { // a report may enter it again
            press(LSOFT);
        }
    }

    static void type(String digits) {
        for (char ch : digits.toCharArray()) {
            press(ch);
        }
    }

    @BeforeClass
    public static void mainMenu() {
        GameHarness.toMainMenu(false);
    }

    @Test
    public void a_hudCommandModeSelectionAndOrderTypes() {
        tutorial(1); // a type 15, 16 and 17 soldier against two type-18 aliens
        type("6624"); // J49 e: the aliens choose no targets in this tutorial
        // J33: the health-bar divisors are whole health points of each side, never 0 (bars: d_)
        assertEquals(100, c().highestUnitRank);
        assertEquals(100, c().highestEnemyRank);
        // J35: left soft toggles command mode, entering with one soldier selected
        leaveCommandMode();
        assertFalse(c().inCommandMode);
        press(LSOFT);
        assertTrue(c().inCommandMode && c().commandTargetSet);
        // J36: 1 switches to unit selection; RIGHT highlights the next soldier; FIRE adds him
        press('1');
        assertFalse(c().commandTargetSet);
        int before = (Integer) GameHarness.get(c(), "selectedIndex");
        press(RIGHT);
        int next = (Integer) GameHarness.get(c(), "selectedIndex");
        assertTrue(next != before);
        boolean marked = own()[next].showLabel;
        press(FIRE);
        assertTrue(own()[next].showLabel != marked);
        press(UP);
        assertTrue(c().commandTargetSet);
        // J39 + J40: the type-16 soldier alone offers take control; # steps through and wraps
        pick(ofType(16));
        byte[] types = (byte[]) GameHarness.get(c(), "orderTypes");
        assertEquals(3, types.length);
        for (int i = 1; i <= types.length; i++) {
            press('#');
            assertEquals((byte) (i % types.length), GameHarness.get(c(), "orderIndex"));
        }
        order(2);
        press(LSOFT);
        assertFalse(c().inCommandMode);
        for (Unit u : own()) {
            assertFalse(u.showLabel);
        }
    }

    @Test
    public void b_grenadesAndTheirCount() {
        // J41: the type-17 soldier carries 5 grenades; a sixth order is refused with textTable[3]
        Unit thrower = ofType(17);
        pick(thrower);
        order(1);
        int x = 1, y = 8; // left of the inner wall, at least 4 tiles from every unit
        while (BattleCampaignTest.near(x, y, 3)) {
            x = x % 6 + 1;
            y += x == 1 ? 1 : 0;
        }
        cursorTo(x, y);
        for (int i = 0; i < 6; i++) {
            press(FIRE);
        }
        int queued = 0;
        for (byte t : (byte[]) GameHarness.get(thrower, "orderTypes")) {
            queued += t == 4 ? 1 : 0;
        }
        assertEquals(5, queued);
        assertNotNull(GameHarness.get(c(), "message")); // the refusal is said
        press(LSOFT);
        GameHarness.await("grenades thrown", () -> (thrower.inventory[1] & 0x3ff) < 5, 15000);
    }

    @Test
    public void c_takeControlAndRelease() {
        // J43: with cheat a, hidden aliens can be targeted too (J49 a)
        Unit controller = ofType(16);
        pick(controller);
        type("746936369");
        assertTrue(UfoGameCanvas.toggles[0]);
        order(2);
        Unit alien = c().unitLists[2][0];
        cursorTo(alien.posX / 16, alien.posY / 16);
        press(FIRE, LSOFT);
        BattleCampaignTest.play("the alien controlled", () -> alien.controlled, 10000);
        assertTrue(controller.controlling);
        assertSame(alien, own()[own().length - 1]);
        // release: the controlled alien alone, order "release", FIRE
        pick(alien);
        order(3);
        press(FIRE, LSOFT);
        BattleCampaignTest.play("the alien released", () -> !alien.controlled, 10000);
        assertSame(alien, c().unitLists[2][c().unitLists[2].length - 1]);
        type("746936369");
        assertFalse(UfoGameCanvas.toggles[0]);
    }

    @Test
    public void d_cheatCodes() {
        // J49 d and e switch on and off; c removes every visible alien, an armoured survivor too
        leaveCommandMode();
        assertTrue(UfoGameCanvas.toggles[4]); // on since the tutorial started
        type("7569");
        type("6624");
        assertTrue(UfoGameCanvas.toggles[3] && !UfoGameCanvas.toggles[4]);
        type("7569");
        type("6624");
        assertTrue(!UfoGameCanvas.toggles[3] && UfoGameCanvas.toggles[4]);
        Unit seen = c().unitLists[2][0];
        Unit shooter = ofType(15);
        pick(shooter); // he walks up to the alien until he sees it, then shoots at it
        cursorTo(seen.posX / 16, seen.posY / 16);
        press(FIRE, LSOFT);
        BattleCampaignTest.play("the alien seen", () -> seen.isVisible, 20000);
        pick(shooter);
        cursorTo(seen.posX / 16, seen.posY / 16);
        press(FIRE, LSOFT);
        BattleCampaignTest.play("the alien hit", () -> seen.health < seen.maxHealth, 20000);
        pick(shooter); // J33: out in the open, his health bar is drawn (no divisor of 0 aborts the frame)
        c().moveCursorTo(shooter.posX / 16, shooter.posY / 16);
        assertTrue("own health bar drawn", healthBarPixels() > 0);
        leaveCommandMode();
        cursorTo(1, 14); // off the soldiers: the cheat's 5 is FIRE
        assertEquals(2, seen.armorLevel); // 60 %: twice its health does not kill it
        type("545536369");
        assertTrue(seen.health > 0);
        assertTrue(c().unitLists[2] == null || c().unitLists[2][0] != seen);
        // b wins at the next check (the shooter whose target went must not stall the game thread);
        // a tutorial goes back to the main menu and is marked done
        type("9466477466");
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        assertTrue((UfoGameCanvas.loadRecord(7)[0] & 2) != 0);
    }

    @Test
    public void e_reportMedkitAttack() {
        tutorial(0); // two soldiers, one drone coming at them
        // J45: a report enters command mode with the soldier alone selected, the cursor on the alien
        long end = System.currentTimeMillis() + 3000;
        while (!c().inCommandMode && System.currentTimeMillis() < end) {
            GameHarness.sleep(20);
        }
        if (!c().inCommandMode) { // the drone is still away: a soldier walks up to it
            Unit drone = c().unitLists[2][0];
            pick(own()[0]);
            cursorTo(drone.posX / 16, drone.posY / 16);
            press(FIRE, LSOFT);
        }
        GameHarness.await("a report", () -> c().inCommandMode, 20000);
        assertNotNull(GameHarness.get(c(), "message"));
        Unit said = null;
        for (Unit u : own()) {
            assertTrue(said == null || !u.showLabel);
            said = u.showLabel ? u : said;
        }
        Unit reporter = said;
        assertNotNull(reporter);
        GameHarness.await("the alien under the cursor", () -> c().targetEnemy != null, 3000);
        Unit alien = c().targetEnemy;
        // J42: the personal medkit heals its holder (+30 points, one charge); at full health nothing is used
        BattleCampaignTest.play("a soldier hit", () -> wounded() != null, 20000);
        Unit hurt = wounded();
        for (Unit patient : new Unit[] {hurt, own()[own()[0] == hurt ? own().length - 1 : 0]}) {
            pick(patient); // command mode: nobody shoots meanwhile
            order(4);
            int health = patient.health, charges = patient.inventory[1] & 0x3ff;
            boolean full = health == patient.maxHealth;
            press(FIRE);
            assertEquals(full ? health : Math.min(health + 3000, patient.maxHealth), patient.health);
            assertEquals(full ? charges : charges - 1, patient.inventory[1] & 0x3ff);
        }
        // J38: the cursor on the alien, FIRE: he shoots until it is dead
        pick(hurt);
        for (int i = 0; i < 3 && c().targetEnemy != alien; i++) {
            tryCursorTo(alien.posX / 16, alien.posY / 16); // the drone may move on
        }
        press(FIRE);
        assertEquals(1, ((byte[]) GameHarness.get(hurt, "orderTypes"))[0]);
        BattleCampaignTest.play("the alien dead", () -> alien.health == 0, 20000);
        // J46 + J48: the last alien gone wins; a tutorial goes back to the main menu, marked done
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        assertTrue((UfoGameCanvas.loadRecord(7)[0] & 1) != 0);
    }

    static Unit wounded() {
        for (Unit u : own() == null ? new Unit[0] : own()) {
            if (u.health < u.maxHealth && (u.inventory[1] & 0x3ff) > 0) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void f_pauseHideAndAbort() {
        tutorial(0);
        // J47: right soft pauses; Continue goes back to the battle
        press(RSOFT);
        assertTrue(GameHarness.showing("startMenu"));
        assertEquals(UfoGameCanvas.SCREEN_MENU, UfoGameCanvas.screenState);
        press(FIRE);
        assertEquals(UfoGameCanvas.SCREEN_GAME, UfoGameCanvas.screenState);
        // hiding the MIDlet pauses the battle and stops the menus until it is shown again
        Display display = Display.getDisplay(UfoMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameHarness.await("the pause menu", () -> GameHarness.showing("startMenu") && !GameScreen.running, 5000);
        display.setCurrent(c());
        GameHarness.await("shown again", () -> GameScreen.running, 5000);
        // Abort ends a tutorial on the main menu
        press(DOWN, FIRE);
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 5000);
    }
}
