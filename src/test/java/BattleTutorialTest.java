import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle jobs played in the second tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTutorialTest {
    static final int LSOFT = GameHarness.SOFT_LEFT, RSOFT = GameHarness.SOFT_RIGHT, UP = GameHarness.UP,
            DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

    static void press(int... keys) {
        GameHarness.press(keys);
    }

    static void await(String what, java.util.function.BooleanSupplier until, long millis) {
        GameHarness.await(what, until, millis);
    }

    static void play(String what, java.util.function.BooleanSupplier until, long millis) {
        BattleCampaignTest.play(what, until, millis);
    }

    static UfoGameCanvas c() {
        return UfoGameCanvas.instance;
    }

    static Unit[] own() {
        return c().unitLists[1];
    }

    /** Main menu, Tutorial item, FIRE on tutorial n, FIRE on its description page. */
    static void tutorial(int n) {
        await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        press(UP, UP, DOWN, FIRE, UP, UP, UP);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        await("the battle", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_GAME, 8000);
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

    /** Command mode afresh (order type 0), then FIRE on u in target selection: u alone. */
    static void pick(Unit u) {
        for (int i = 0; i < 4; i++) { // a soldier's report may enter command mode in between
            leaveCommandMode();
            press(LSOFT);
            if (c().inCommandMode) {
                cursorTo(u.posX / 16, u.posY / 16);
                press(FIRE);
                boolean alone = c().inCommandMode && c().commandTargetSet;
                for (Unit o : own()) {
                    alone &= o.selected == (o == u);
                }
                if (alone) {
                    return;
                }
            }
        }
        throw new AssertionError("could not pick " + BattleCampaignTest.state());
    }

    /** # until the order type is the wanted one. */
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
        throw new AssertionError("no type " + type);
    }

    /** Draws u the way the map does, walls left out, and counts the own health-bar colour. */
    static int healthBarPixels(Unit u) {
        int w = c().getWidth(), h = c().getHeight(), bar = 0;
        Image frame = Image.createImage(w, h);
        Graphics g = frame.getGraphics();
        UfoGameCanvas.map.translateToWorld(g);
        u.drawUnit(g);
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int p : rgb) {
            bar += (p & 0xffffff) == 0xff8080 ? 1 : 0;
        }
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
        type("6624"); // cheat e: the aliens choose no targets in this tutorial
        // the health-bar divisors are whole health points of each side, never 0 (bars: d_)
        assertEquals(100, c().maxSquadHealth);
        assertEquals(100, c().maxEnemyHealth);
        // left soft toggles command mode, entering with one soldier selected
        leaveCommandMode();
        assertFalse(c().inCommandMode);
        press(LSOFT);
        assertTrue(c().inCommandMode && c().commandTargetSet);
        // 1 switches to unit selection; RIGHT highlights the next soldier; FIRE adds him
        press('1');
        assertFalse(c().commandTargetSet);
        int before = (Integer) GameHarness.get(c(), "selectedIndex");
        press(RIGHT);
        int next = (Integer) GameHarness.get(c(), "selectedIndex");
        assertTrue(next != before);
        boolean marked = own()[next].selected;
        press(FIRE);
        assertTrue(own()[next].selected != marked);
        press(UP);
        assertTrue(c().commandTargetSet);
        // the type-16 soldier alone offers take control; # steps through and wraps
        pick(ofType(16));
        byte[] types = (byte[]) GameHarness.get(c(), "orderTypes");
        assertEquals(3, types.length);
        for (int i = 1; i <= types.length; i++) {
            press('#');
            assertEquals((byte) (i % types.length), GameHarness.get(c(), "orderIndex"));
        }
        order(2);
        Object shown = GameHarness.get(c(), "message");
        press(LSOFT);
        boolean left = !c().inCommandMode;
        for (Unit u : own()) {
            left &= !u.selected;
        }
        Object after = GameHarness.get(c(), "message"); // a soldier's report enters command mode again
        assertTrue(left || after != null && after != shown);
    }

    @Test
    public void b_fixedMedkitsAndGrenades() {
        // the first soldier carries the medkit of item row 22 (kit 33), the second that of row 23
        Unit medic = own()[0], patient = own()[1];
        assertEquals(34, patient.getSlotType(1));
        assertEquals(33, medic.getSlotType(1));
        // kit 33, order 4, FIRE on a wounded comrade: he gets 30 points back
        patient.health -= 4000;
        int health = patient.health;
        pick(medic);
        order(4);
        cursorTo(patient.posX / 16, patient.posY / 16);
        press(FIRE, LSOFT);
        play("the comrade healed", () -> patient.health == health + 3000, 20000);
        assertEquals(-32768, medic.inventory[1]); // its one charge is used
        // the type-17 soldier carries 5 grenades; a sixth order is refused with textTable[3]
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
        await("grenades thrown", () -> (thrower.inventory[1] & 0x3ff) < 5, 15000);
    }

    @Test
    public void c_takeControlAndRelease() {
        // with cheat a, hidden aliens can be targeted too
        Unit controller = ofType(16);
        pick(controller);
        type("746936369");
        assertTrue(UfoGameCanvas.toggles[0]);
        order(2);
        Unit alien = c().unitLists[2][0];
        cursorTo(alien.posX / 16, alien.posY / 16);
        press(FIRE, LSOFT);
        play("the alien controlled", () -> alien.controlled, 10000);
        assertTrue(controller.controlling);
        assertSame(alien, own()[own().length - 1]);
        // release: the controlled alien alone, order "release", FIRE
        pick(alien);
        order(3);
        press(FIRE, LSOFT);
        play("the alien released", () -> !alien.controlled, 10000);
        assertSame(alien, c().unitLists[2][c().unitLists[2].length - 1]);
        type("746936369");
        assertFalse(UfoGameCanvas.toggles[0]);
    }

    @Test
    public void d_cheatCodes() {
        // cheats d and e switch on and off; c removes every visible alien, an armoured survivor too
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
        play("the alien seen", () -> seen.isVisible, 20000);
        for (int i = 0; seen.health == seen.maxHealth; i++) { // an alien on a soldier's tile hides under him
            assertTrue("the alien hit " + BattleCampaignTest.state(), i < 3);
            shooter = own()[i % own().length];
            pick(shooter);
            cursorTo(seen.posX / 16, seen.posY / 16);
            press(FIRE, LSOFT);
            BattleCampaignTest.playUpTo(() -> seen.health != seen.maxHealth, 8000);
        }
        pick(shooter); // his health bar is drawn (no divisor of 0 aborts the frame)
        c().moveCursorTo(shooter.posX / 16, shooter.posY / 16);
        Unit drawn = shooter;
        await("own health bar drawn", () -> healthBarPixels(drawn) > 0, 5000); // once the camera is on him
        leaveCommandMode();
        cursorTo(1, 14); // off the soldiers: the cheat's 5 is FIRE
        assertEquals(2, seen.armorLevel); // 60 %: twice its health does not kill it
        Unit gunner = shooter;
        play("him firing", () -> gunner.target == seen && gunner.fireTime != -1, 5000);
        type("545536369");
        assertTrue(seen.health > 0);
        assertTrue(c().unitLists[2] == null || c().unitLists[2][0] != seen);
        assertTrue(gunner.target == null && gunner.fireTime == -1); // he stops firing at it
        // b wins at the next check (the shooter whose target went must not stall the game thread);
        // a tutorial goes back to the main menu and is marked done
        type("9466477466");
        await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        assertTrue((UfoGameCanvas.loadRecord(7)[0] & 2) != 0);
    }
}
