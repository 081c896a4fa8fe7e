import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle jobs in the campaign's first mission and on the shipped mission maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCampaignTest {
    static UfoGameCanvas c() {
        return UfoGameCanvas.instance;
    }

    static Unit[] own() {
        return c().unitLists[1];
    }

    /** Lets the battle run (leaving command mode whenever a report enters it) until the condition holds. */
    static void play(String what, BooleanSupplier until, long millis) {
        if (!playUpTo(until, millis)) {
            throw new AssertionError("timed out waiting for " + what + " " + state());
        }
    }

    /** The battle runs, out of the command mode that reports enter, until the condition or the time is up. */
    static boolean playUpTo(BooleanSupplier until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            if (c().inCommandMode) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            }
            GameHarness.sleep(50);
        }
        return true;
    }

    static String state() {
        StringBuilder b = new StringBuilder();
        for (Unit[] list : c().unitLists) {
            for (int i = 0; list != null && i < list.length; i++) {
                b.append(" t" + list[i].type + "(" + list[i].posX / 16 + "," + list[i].posY / 16 + ") hp" + list[i].health);
            }
            b.append(" |");
        }
        return b.toString();
    }

    static byte menuType() {
        Object m = GameHarness.get(c().menu, "currentMenu");
        return m == GameHarness.get(c().menu, "activeMenu") ? ((Menu) m).type : -1;
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Loads shipped map row `index` for the pool's first three soldiers, with the game thread held. */
    static void load(int index) {
        UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_LOADING;
        GameHarness.sleep(150);
        c().clearUnits();
        Unit[] squad = new Unit[3];
        System.arraycopy(UfoGameCanvas.unitIdPool, 0, squad, 0, 3);
        assertTrue(c().loadLevel(false, index, squad, null, false));
    }

    static void place(Unit u, int x, int y) {
        u.posX = x * 16 + 8;
        u.posY = y * 16 + 8;
    }

    /** The 2 s mission check: the result it sets (1 won, 2 lost), or -1. */
    static int check() {
        GameHarness.set(c(), "missionEndTime", -1L);
        GameHarness.set(c(), "missionResult", (byte) -1);
        c().checkMissionEnd(null, null);
        return (Byte) GameHarness.get(c(), "missionResult");
    }

    /** Camera and cursor steps outside command mode; false when a report got in between. */
    static boolean cameraSteps() {
        if (c().inCommandMode) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        // the first arrow only switches the camera mode; in free mode 3 arrows move the cursor
        int x = UfoGameCanvas.map.selectedX, y = UfoGameCanvas.map.selectedY;
        GameHarness.press(GameHarness.RIGHT);
        boolean ok = (c().cameraMode == 1 || c().cameraMode == 3) && x == UfoGameCanvas.map.selectedX;
        if (c().cameraMode == 1) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.DOWN);
        ok &= c().cameraMode == 3 && UfoGameCanvas.map.selectedY != y;
        for (int i = 0; i < 16; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        ok &= UfoGameCanvas.map.selectedX == 0; // it stops at the edge
        // # follows the next soldier
        GameHarness.press(GameHarness.POUND);
        ok &= c().cameraMode == 2 && GameHarness.get(c(), "selectedUnit") != null;
        return ok && !c().inCommandMode;
    }

    static boolean near(int x, int y, int tiles) {
        for (Unit[] list : c().unitLists) {
            for (int i = 0; list != null && i < list.length; i++) {
                if (Math.abs(list[i].posX / 16 - x) <= tiles && Math.abs(list[i].posY / 16 - y) <= tiles) {
                    return true;
                }
            }
        }
        return false;
    }

    @BeforeClass
    public static void firstMission() {
        GameHarness.toMainMenu(false);
        // New game, yes to playing without the tutorials, FIRE on the intro: the first mission
        GameHarness.press(GameHarness.UP, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
        GameHarness.await("the first mission", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_GAME, 10000);
        BattleTutorialTest.type("6624"); // cheat e: the aliens choose no targets in this mission
        assertTrue(UfoGameCanvas.toggles[4]);
    }

    @Test
    public void a_cameraCursorAndMinimap() {
        // (a soldier's report would enter command mode: then the steps are tried again)
        boolean ok = false;
        for (int attempt = 0; attempt < 5 && !ok; attempt++) {
            ok = cameraSteps();
        }
        assertTrue(ok);
        // 0 shows and hides the overview map
        GameHarness.press('0');
        assertTrue(c().mapView);
        GameHarness.press('0');
        assertFalse(c().mapView);
    }

    @Test
    public void b_moveOrders() {
        Unit walker = own()[0];
        BattleTutorialTest.pick(walker);
        // on a wall tile the order goes to a free tile beside it
        BattleTutorialTest.cursorTo(0, 6);
        GameHarness.press(GameHarness.FIRE);
        short[][] tiles = (short[][]) GameHarness.get(walker, "orderTiles");
        assertEquals(1, tiles.length);
        assertTrue(UfoGameCanvas.map.isEmptyTile(tiles[0][0], tiles[0][1]));
        assertTrue(Math.abs(tiles[0][0]) + Math.abs(tiles[0][1] - 6) <= 2);
        // a further FIRE appends a waypoint
        BattleTutorialTest.cursorTo(2, 9);
        GameHarness.press(GameHarness.FIRE);
        tiles = (short[][]) GameHarness.get(walker, "orderTiles");
        assertEquals(2, tiles.length);
        // the first order after leaving and entering again replaces the queue; then he walks there
        BattleTutorialTest.pick(walker);
        int tx = walker.posX / 16, ty = walker.posY / 16 + 3; // a free tile with no unit near it
        while (!UfoGameCanvas.map.isEmptyTile(tx, ty) || near(tx, ty, 1)) {
            ty = ty < 13 ? ty + 1 : 1;
            tx = ty == 1 ? tx % 13 + 1 : tx;
        }
        int gx = tx, gy = ty;
        BattleTutorialTest.cursorTo(gx, gy);
        GameHarness.press(GameHarness.FIRE);
        tiles = (short[][]) GameHarness.get(walker, "orderTiles");
        assertEquals(1, tiles.length);
        play("the soldier there", () -> walker.posX / 16 == gx && walker.posY / 16 == gy, 30000);
    }

    @Test
    public void d_pauseWinResultAndHiddenTime() {
        // right soft pauses, Continue returns
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("pauseMenu"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(UfoGameCanvas.SCREEN_GAME, UfoGameCanvas.screenState);
        // cheat b: won at the next check, then the result screen; keys wait 2 s
        if (c().inCommandMode) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        BattleTutorialTest.type("9466477466");
        GameHarness.await("the result screen", () -> menuType() == 21, 8000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(21, menuType());
        GameHarness.sleep(2000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        for (int i = 0; i < 10 && menuType() != 4; i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT); // news screens first
        }
        assertEquals(4, menuType());
        // hidden on the command screen, the campaign clock keeps running
        Display display = Display.getDisplay(UfoMIDlet.instance);
        long before = (Long) GameHarness.get(GameScreen.class, "gameTime");
        display.setCurrent(new Form("call"));
        GameHarness.sleep(1000);
        assertTrue((Long) GameHarness.get(GameScreen.class, "gameTime") > before);
        assertTrue(GameScreen.running);
        display.setCurrent(c());
    }

    @Test
    public void e_missionGoals() {
        // mission goals on the shipped maps: row 0 eliminate, 1 reconnaissance, 6 rescue, 11 destroy
        load(0);
        assertEquals(0, c().missionType);
        assertEquals("aliens " + c().unitLists[2].length, -1, check());
        while (c().unitLists[2] != null) {
            c().removeUnit(c().unitLists[2][0]);
        }
        assertEquals(1, check());

        load(1);
        assertEquals(3, c().missionType);
        Unit spy = own()[0];
        place(spy, c().targetArea[0], c().targetArea[1]);
        assertEquals(-1, check()); // the target area counts only after the spy area
        place(spy, c().spyArea[0], c().spyArea[1]);
        assertEquals(-1, check());
        place(spy, c().targetArea[0], c().targetArea[1]);
        assertEquals(1, check());

        load(6);
        assertEquals(2, c().missionType);
        Unit rescued = c().targetUnit;
        assertEquals(12, rescued.posX / 16);
        assertEquals(10, rescued.posY / 16);
        rescued.markState = -2; // picked up: he joins the squad
        c().addUnit(rescued, -1);
        assertEquals(-1, check());
        place(rescued, c().targetArea[2], c().targetArea[3]);
        assertEquals(1, check());

        load(11);
        assertEquals(1, c().missionType);
        short[] object = c().objects[0];
        assertEquals(-1, check());
        c().checkMissionEnd(null, object); // as a grenade that destroys it reports it
        assertEquals(1, (byte) (Byte) GameHarness.get(c(), "missionResult"));

        // the loss: no unit left
        while (own() != null) {
            c().removeUnit(own()[0]);
        }
        assertEquals(2, check());
    }

    @Test
    public void f_pathSightHitAndArmour() throws Exception {
        load(0);
        // path finding goes round the inner wall (x 7, y 5-7) in 4-way steps
        PathFinder finder = new PathFinder();
        finder.startSearch(5, 6, 9, 6);
        while (finder.search() == 1) {
            // search on
        }
        short[][] path = (short[][]) GameHarness.get(finder, "pathResult");
        assertEquals(9, path[0][0]);
        assertEquals(6, path[0][1]);
        int px = 5, py = 6;
        for (int i = path.length - 1; i >= 0; i--) {
            assertEquals(1, Math.abs(path[i][0] - px) + Math.abs(path[i][1] - py));
            assertTrue(UfoGameCanvas.map.isEmptyTile(path[i][0], path[i][1]));
            px = path[i][0];
            py = path[i][1];
        }
        assertTrue(path.length >= 8);
        // a corner tile walled in on both sides is refused
        finder.startSearch(3, 3, 0, 0);
        int state;
        while ((state = finder.search()) == 1) {
            // search on
        }
        assertEquals(3, state);

        // line of sight: the inner wall blocks, the open floor does not
        Unit a = own()[0];
        assertFalse((Boolean) call(a, "isLineClear", 5 * 16 + 8, 6 * 16 + 8, 9 * 16 + 8, 6 * 16 + 8));
        assertTrue((Boolean) call(a, "isLineClear", 5 * 16 + 8, 10 * 16 + 8, 9 * 16 + 8, 10 * 16 + 8));

        // hit chance falls with distance and is capped at 100
        Unit b = own()[1];
        place(a, 3, 10);
        place(b, 4, 10);
        int near = (Integer) call(Unit.class, "calcHitChance", a, a.level, b);
        place(b, 12, 10);
        int far = (Integer) call(Unit.class, "calcHitChance", a, a.level, b);
        assertTrue(near + " > " + far, near > far);
        assertTrue(near <= 100);

        // damage less armour: 30, 60 and 90 %, the heavy armour of item row 31 too
        b.health = 6000;
        b.armorLevel = 1;
        b.takeDamage(a, 1000);
        assertEquals(5300, b.health);
        b.armorLevel = 2;
        b.takeDamage(a, 1000);
        assertEquals(4900, b.health);
        b.armorLevel = 3;
        b.takeDamage(a, 1000);
        assertEquals(4800, b.health);
        UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_MENU;
    }

    @Test
    public void g_commandKeyAfterTheLastDeathLeavesTheLoss() {
        // the last soldier gone, the loss screen comes 2 s later; battle keys do nothing meanwhile
        load(0);
        while (own() != null) {
            c().removeUnit(own()[0]);
        }
        assertEquals(2, check());
        UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.FIRE, GameHarness.SOFT_LEFT);
        GameHarness.await("the result screen", () -> menuType() == 21, 8000);
        assertTrue(CampaignTest.text().contains(CampaignTest.t0(64)));
    }

    @Test
    public void h_tilesDoorsAndGrenadeBlasts() throws Exception {
        load(0);
        // a tile is drawn 8 px lower per diagonal (row + column), cached or not
        TileMap map = UfoGameCanvas.map;
        Column[][] tiles = (Column[][]) GameHarness.get(map, "tiles");
        boolean[] used = new boolean[128];
        Column tile = null;
        int x0 = 0, y0 = 0;
        for (int r = 0; r < tiles.length; r++) {
            for (int col = 0; col < tiles[r].length; col++) {
                for (byte b : tiles[r][col].blocks) {
                    used[b & 127] = true;
                }
                int[] iso = TileMap.isoToScreen(16 * col, 16 * r); // where the overview and the units place it
                int wx = TileMap.pixelOffset + iso[0] - 16, wy = iso[1];
                if (tile == null && r > 0 && tiles[r][col].blocks.length == 1 && !near(col, r, 1) && wx >= map.viewX
                        && wy >= map.viewY && wx + 32 <= map.viewX + map.viewWidth && wy + 16 <= map.viewY + map.viewHeight) {
                    tile = tiles[r][col];
                    x0 = wx - map.viewX;
                    y0 = wy - map.viewY;
                }
            }
        }
        int type = 1;
        while (used[type]) {
            type++;
        }
        assertTrue(tile != null && type < 14);
        Image saved = UfoGameCanvas.images[type - 1];
        Image solid = Image.createImage(32, 16);
        Graphics fill = solid.getGraphics();
        fill.setColor(0xff00ff);
        fill.fillRect(0, 0, 32, 16);
        UfoGameCanvas.images[type - 1] = solid;
        byte[] blocks = tile.blocks;
        tile.blocks = new byte[] {(byte) type};
        int w = c().getWidth(), h = c().getHeight();
        for (boolean cached : new boolean[] {false, true}) {
            c().showHud = cached;
            map.renderVisible();
            Image frame = Image.createImage(w, h);
            Graphics g = frame.getGraphics();
            map.translateToWorld(g);
            map.drawObjects(g, false);
            int[] rgb = new int[w * h];
            frame.getRGB(rgb, 0, w, 0, 0, w, h);
            int inside = 0;
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xffffff) == 0xff00ff) {
                    int px = i % w - x0, py = i / w - y0;
                    assertTrue("cached " + cached + " at " + px + "," + py, px >= 0 && px < 32 && py >= 0 && py < 16);
                    inside++;
                }
            }
            assertTrue(inside > 0);
        }
        tile.blocks = blocks;
        UfoGameCanvas.images[type - 1] = saved;

        // a soldier queued at a closing door, behind one queued before, opens it again and is let through
        Unit door = new Unit((byte) 12, 7, 6); // a door in the inner wall (no shipped map has one)
        Unit first = own()[0], next = own()[1];
        door.followers = new Unit[] {first};
        GameHarness.set(door, "doorState", (byte) 1);
        GameHarness.set(door, "frameIndex", (byte) 1);
        door.moveTime = 0L;
        door.addFollower(next);
        for (int i = 0; i < 20 && next.waitingAtDoor; i++) {
            door.update(false, (short) 0, (short) 0);
        }
        assertFalse(next.waitingAtDoor);

        // an alien that survives a grenade turns on the thrower, not on the grenade
        Unit alien = c().unitLists[2][0];
        alien.health = 30000;
        Unit grenade = new Unit((byte) 100, alien.posX, alien.posY);
        grenade.target = first; // as attackSlot hands on the thrower
        call(grenade, "explode");
        assertTrue(alien.health < 30000);
        assertSame(first, alien.target);
        UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_MENU;
    }
}
