/*
 * Checks that the level index and the map loader agree, using one game started at the main menu
 * with sound off. The tests share that game and run in name order: the tutorial test runs first
 * and walks the menus by key presses, the index test then calls the canvas directly without
 * pressing keys, and the campaign test begins from the tutorial list the first one leaves open.
 * Each test checks where the squad was placed through assertOnStartCell, and reflection helpers
 * reach the screen's private unit-making methods.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order puts eachTutorial before indexHas before newCampaign, and newCampaign depends on
 * that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapsTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.toMainMenu(false);
    }

    @Test
    public void indexHasOneRowPerBlockAndEveryRowLoadsWithItsSquadOnTheStartCell() throws Exception {
        UfoGameCanvas canvas = UfoGameCanvas.instance;
        // Fills the static levelIndex that the checks and the loadLevel calls below read.
        canvas.loadLevelIndex(false);
        // {category, mission type, spawn cells, group<<4 | file}; the destroy, rescue and
        // reconnaissance blocks stand second in their files, so the blocks after them must be found
        byte[][] expected = new byte[20][];
        // Mission type of block 1 in tiers 0, 1 and 2.
        int[] missions = {3, 2, 1};
        for (int tier = 0; tier < 3; tier++) {
            for (int block = 0; block < 5; block++) {
                // Tiers take rows 0 to 14, five blocks each; for example tier 1, block 1 gives {0,
                // 2, 4, 0x10}, which is group 1 and file 0.
                expected[tier * 5 + block] = new byte[] {0, (byte) (block == 1 ? missions[tier] : 0), 4, (byte) (tier << 4)};
            }
            // Rows 15 to 17 hold categories 1 to 3; these and rows 18 and 19 all use group 2, file
            // 1.
            expected[15 + tier] = new byte[] {(byte) (1 + tier), 0, 4, 0x21};
        }
        expected[18] = new byte[] {4, 0, 4, 0x21};
        expected[19] = new byte[] {5, 0, 4, 0x21};
        assertEquals(expected.length, UfoGameCanvas.levelIndex.length);
        for (int row = 0; row < expected.length; row++) {
            byte[] r = UfoGameCanvas.levelIndex[row];
            // Only bytes 0, 1, 4 and 5 of each row are compared; the other bytes are not checked.
            assertArrayEquals("row " + row, expected[row], new byte[] {r[0], r[1], r[4], r[5]});
        }

        GameScreen gs = GameHarness.screen();
        for (int row = 0; row < expected.length; row++) {
            canvas.clearUnits();
            // Types 15, 16 and 17 make a squad of three, each equipped by unit().
            Unit[] squad = {unit(gs, 15), unit(gs, 16), unit(gs, 17)};
            // The row's byte 4, which is 4 for every row here, sets how many enemies are made.
            Unit[] enemies = (Unit[]) call(gs, "createUnits", (byte) 0, UfoGameCanvas.levelIndex[row][4]);
            assertTrue("row " + row, canvas.loadLevel(false, row, squad, enemies, false));
            assertEquals("mission type of row " + row, expected[row][1], canvas.missionType);
            assertOnStartCell(canvas);
        }
        canvas.clearUnits();
    }

    @Test
    public void eachTutorialOpensItsBattleOnTheTutorialMap() {
        int[] squads = {2, 3, 2, 2};
        int[] enemies = {1, 3, 1, 2};
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE); // Tutorial
        for (int t = 0; t < 4; t++) {
            GameHarness.await("the tutorial list", () -> GameHarness.showing("tutorialMenu"), 3000);
            for (int i = 0; i < t; i++) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.FIRE, GameHarness.FIRE); // the tutorial, then Start
            GameHarness.await("the battle", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_GAME, 3000);
            UfoGameCanvas canvas = UfoGameCanvas.instance;
            assertEquals("squad of tutorial " + t, squads[t], canvas.unitLists[1].length);
            assertEquals("enemies of tutorial " + t, enemies[t], canvas.unitLists[2].length);
            assertOnStartCell(canvas);
            // pause, abort: a tutorial goes back to the main menu
            GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.DOWN, GameHarness.FIRE);
            GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 3000);
            // Reopens the tutorial list for the next round; after the last round it stays open for
            // newCampaign.
            GameHarness.press(GameHarness.FIRE); // Tutorial stays selected
        }
    }

    @Test
    public void newCampaignOpensItsFirstMissionOnAnOrdinaryFirstTierMap() {
        // after the tutorials test: the tutorial list; back to the main menu, New game is the top row
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.UP, GameHarness.FIRE);
        GameHarness.await("the tutorials question", () -> GameHarness.showing("confirmMenu"), 3000);
        GameHarness.press(GameHarness.FIRE); // Yes, start without them
        GameHarness.await("the intro", () -> GameHarness.showing("listMenu"), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.await("the battle", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_GAME, 5000);
        UfoGameCanvas canvas = UfoGameCanvas.instance;
        assertEquals(3, canvas.unitLists[1].length);
        assertOnStartCell(canvas);
        assertTrue(canvas.unitLists[2].length > 0);
    }

    /** Soldier 0 stands on one of the map's start cells, (3,3) or (6,3), the others within 2 tiles. */
    private static void assertOnStartCell(UfoGameCanvas canvas) {
        Unit first = canvas.unitLists[1][0];
        // Pixel positions become tile cells by dividing by 16; for example posX 56 gives cell 3.
        int x = first.posX / 16, y = first.posY / 16;
        assertTrue("start cell " + x + "," + y, y == 3 && (x == 3 || x == 6));
        for (Unit u : canvas.unitLists[1]) {
            // The bound is checked on each axis separately, so a soldier two tiles away diagonally
            // still passes.
            assertTrue(Math.abs(u.posX / 16 - x) <= 2 && Math.abs(u.posY / 16 - y) <= 2);
        }
    }

    private static Unit unit(GameScreen gs, int type) throws Exception {
        Unit u = (Unit) call(gs, "makeRandomUnit", (byte) type);
        call(gs, "assignItems", u);
        return u;
    }

    /**
     * Only the target's own declared methods are searched, and the first with a matching name and
     * argument count is used. Arguments arrive boxed, so callers cast to byte: a Byte unboxes only
     * to a byte parameter, and an Integer would fail.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }
}
