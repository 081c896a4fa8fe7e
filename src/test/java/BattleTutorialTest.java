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

/** Battle jobs played in the tutorials (J33, J35, J36, J39-J41, J43, J47-J49). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTutorialTest {
    static UfoGameCanvas c() {
        return UfoGameCanvas.instance;
    }

    static Unit[] own() {
        return c().unitLists[1];
    }

    /** Main menu, Tutorial item, FIRE on tutorial n, FIRE on its description page. */
    static void tutorial(int n) {
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.UP);
        for (int i = 0; i < n; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
        GameHarness.await("the battle", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_GAME, 8000);
    }

    /** Arrow keys until the cursor stands on the tile. */
    static void cursorTo(int x, int y) {
        for (int i = 0; i < 60 && (UfoGameCanvas.map.selectedX != x || UfoGameCanvas.map.selectedY != y); i++) {
            int sx = UfoGameCanvas.map.selectedX, sy = UfoGameCanvas.map.selectedY;
            GameHarness.press(sx < x ? GameHarness.RIGHT : sx > x ? GameHarness.LEFT : sy < y ? GameHarness.DOWN : GameHarness.UP);
        }
        assertEquals("cursor x", x, UfoGameCanvas.map.selectedX);
        assertEquals("cursor y", y, UfoGameCanvas.map.selectedY);
    }

    /** Command mode with u alone selected: FIRE on him in target selection (J39). */
    static void pick(Unit u) {
        if (!c().inCommandMode) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        cursorTo(u.posX / 16, u.posY / 16);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(u.showLabel);
        for (Unit o : own()) {
            assertTrue(o == u || !o.showLabel);
        }
    }

    /** # until the order type is the wanted one (J40). */
    static void order(int type) {
        byte[] types = (byte[]) GameHarness.get(c(), "orderTypes");
        for (int i = 0; i < types.length && types[(Byte) GameHarness.get(c(), "orderIndex")] != type; i++) {
            GameHarness.press(GameHarness.POUND);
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
        return bar;
    }

    static void type(String digits) {
        for (char ch : digits.toCharArray()) {
            GameHarness.press(ch);
        }
    }

    @BeforeClass
    public static void mainMenu() {
        GameHarness.toMainMenu(false);
    }

    @Test
    public void a_hudCommandModeSelectionAndOrderTypes() {
        tutorial(1); // a type 15, 16 and 17 soldier against two type-18 aliens
        // J33: the health-bar divisors are whole health points of each side, never 0
        assertEquals(100, c().highestUnitRank);
        assertEquals(100, c().highestEnemyRank);
        // J35: left soft toggles command mode, entering with one soldier selected
        if (c().inCommandMode) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        assertFalse(c().inCommandMode);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(c().inCommandMode && c().commandTargetSet);
        c().moveCursorTo(own()[0].posX / 16, own()[0].posY / 16); // the camera on a soldier
        assertTrue("own health bars drawn", healthBarPixels() > 0);
        // J36: 1 switches to unit selection; RIGHT highlights the next soldier; FIRE adds him
        GameHarness.press('1');
        assertFalse(c().commandTargetSet);
        int before = (Integer) GameHarness.get(c(), "selectedIndex");
        GameHarness.press(GameHarness.RIGHT);
        int next = (Integer) GameHarness.get(c(), "selectedIndex");
        assertTrue(next != before);
        boolean marked = own()[next].showLabel;
        GameHarness.press(GameHarness.FIRE);
        assertTrue(own()[next].showLabel != marked);
        GameHarness.press(GameHarness.UP);
        assertTrue(c().commandTargetSet);
        // J39 + J40: the type-16 soldier alone offers take control; # steps through and wraps
        pick(ofType(16));
        byte[] types = (byte[]) GameHarness.get(c(), "orderTypes");
        assertEquals(3, types.length);
        for (int i = 1; i <= types.length; i++) {
            GameHarness.press(GameHarness.POUND);
            assertEquals((byte) (i % types.length), GameHarness.get(c(), "orderIndex"));
        }
        order(2);
        GameHarness.press(GameHarness.SOFT_LEFT);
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
        for (boolean near = true; near; ) {
            near = false;
            for (Unit[] list : new Unit[][] {own(), c().unitLists[2]}) {
                for (Unit u : list) {
                    near |= Math.max(Math.abs(u.posX / 16 - x), Math.abs(u.posY / 16 - y)) < 4;
                }
            }
            if (near && ++x > 6) {
                x = 1;
                y++;
            }
        }
        cursorTo(x, y);
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        int queued = 0;
        for (byte t : (byte[]) GameHarness.get(thrower, "orderTypes")) {
            queued += t == 4 ? 1 : 0;
        }
        assertEquals(5, queued);
        assertNotNull(GameHarness.get(c(), "message")); // the refusal is said
        GameHarness.press(GameHarness.SOFT_LEFT);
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
        GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_LEFT);
        GameHarness.await("the alien controlled", () -> alien.controlled, 10000);
        assertTrue(controller.controlling);
        assertSame(alien, own()[own().length - 1]);
        // release: the controlled alien alone, order "release", FIRE
        pick(alien);
        order(3);
        GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_LEFT);
        GameHarness.await("the alien released", () -> !alien.controlled, 10000);
        assertSame(alien, c().unitLists[2][c().unitLists[2].length - 1]);
        type("746936369");
        assertFalse(UfoGameCanvas.toggles[0]);
    }

    @Test
    public void d_cheatCodes() {
        // J49 d and e switch on and off; c removes every visible alien, an armoured survivor too
        if (c().inCommandMode) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        type("7569");
        type("6624");
        assertTrue(UfoGameCanvas.toggles[3] && UfoGameCanvas.toggles[4]);
        type("7569");
        type("6624");
        assertFalse(UfoGameCanvas.toggles[3] || UfoGameCanvas.toggles[4]);
        Unit seen = c().unitLists[2][0];
        pick(ofType(15)); // he walks up to the alien until he sees it
        cursorTo(seen.posX / 16, seen.posY / 16);
        GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_LEFT);
        GameHarness.await("the alien seen", () -> seen.isVisible, 20000);
        if (c().inCommandMode) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        cursorTo(1, 14); // off the soldiers: the cheat's 5 is FIRE
        assertEquals(2, seen.armorLevel); // 60 %: twice its health does not kill it
        type("545536369");
        assertTrue(seen.health > 0);
        assertTrue(c().unitLists[2] == null || c().unitLists[2][0] != seen);
        // b wins at the next check; a tutorial goes back to the main menu and is marked done
        type("9466477466");
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        assertTrue((UfoGameCanvas.loadRecord(7)[0] & 2) != 0);
    }

    @Test
    public void e_pauseHideAndAbort() {
        tutorial(0);
        // J47: right soft pauses; Continue goes back to the battle
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("startMenu"));
        assertEquals(UfoGameCanvas.SCREEN_MENU, UfoGameCanvas.screenState);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(UfoGameCanvas.SCREEN_GAME, UfoGameCanvas.screenState);
        // hiding the MIDlet pauses the battle and stops the menus until it is shown again
        Display display = Display.getDisplay(UfoMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameHarness.await("the pause menu", () -> GameHarness.showing("startMenu") && !GameScreen.running, 5000);
        display.setCurrent(c());
        GameHarness.await("shown again", () -> GameScreen.running, 5000);
        // Abort ends a tutorial on the main menu
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 5000);
    }
}
