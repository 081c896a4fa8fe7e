/*
 * Plays missions started from the campaign's command screen, using CampaignTest's static helpers
 * on the same GameHarness game. Each test gets its command screen through CampaignTest.campaign(),
 * forces an event with CampaignTest.roll, and reaches the squad screen with offer() or
 * squadForAnOccupiedRegion(). It then sends the whole pool with launch() and ends the fight either
 * with CampaignTest.win() or with abort(). Tests run in name order, so a_ runs before b_, and most
 * of them end back on the command screen. f_ ends on the main menu, so g_ starts a new campaign.
 * h_ calls the private pickEntry directly to check how maps are chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions started from the campaign and the map choice they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignMissionsTest {
    /**
     * Short names for the three keys these tests press most.
     */
    static final int F = GameHarness.FIRE, L = GameHarness.SOFT_LEFT, R = GameHarness.SOFT_RIGHT;

    @BeforeClass
    public static void startGame() {
        GameHarness.toMainMenu(false);
    }

    static GameScreen gs() {
        // These delegate to CampaignTest, whose helpers read the same GameHarness screen, so both
        // classes act on one running game.
        return CampaignTest.gs();
    }

    static Menu menu() {
        return CampaignTest.menu();
    }

    static Vector events() {
        return GameScreen.getEvents(gs());
    }

    static byte[][] regions() {
        return GameScreen.getRegionStates(gs());
    }

    /**
     * The private map picker, called through reflection with true as its second argument. h_
     * treats the returned value as an index into UfoGameCanvas.levelIndex, and -1 as no map found.
     */
    static int pick(int kind) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("pickEntry", byte.class, boolean.class);
        m.setAccessible(true);
        return (Integer) m.invoke(gs(), (byte) kind, true);
    }

    /** From the command screen: the event list, the offer of this kind, its briefing, the squad screen. */
    static Message offer(int kind) {
        // Row 3 of the command screen opens the event list, type 14. Its rows follow the order of
        // the events vector, so index i of the vector is row i.
        CampaignTest.row(3);
        GameHarness.press(F);
        CampaignTest.await(14);
        Message m = null;
        // The loop has no upper bound: if no event has this kind, elementAt throws once i passes
        // the end, which fails the test.
        for (int i = 0; m == null; i++) {
            if (((Message) events().elementAt(i)).kind == kind) {
                m = (Message) events().elementAt(i);
                CampaignTest.row(i);
            }
        }
        GameHarness.press(F);
        CampaignTest.await(19);
        GameHarness.press(F);
        // The briefing, type 19, must ignore FIRE; only SOFT_LEFT goes on to the squad screen,
        // type 12.
        assertTrue("FIRE does nothing on a briefing", CampaignTest.on(19));
        GameHarness.press(L);
        CampaignTest.await(12);
        // The offer's xPos must be the map the mission will use (targetIndex), and c_ reads
        // levelIndex by the same xPos.
        assertEquals(m.xPos, (byte) GameHarness.get(GameScreen.class, "targetIndex"));
        return m;
    }

    /** Full health, so the short fights before the cheat's check never kill (stage 1 attacks also need it). */
    static void heal() {
        for (int i = 0; i < GameScreen.getUnitCount(); i++) {
            // Sets health to maxHealth for the first getUnitCount() entries of the pool.
            UfoGameCanvas.unitIdPool[i].health = UfoGameCanvas.unitIdPool[i].maxHealth;
        }
    }

    /** Selects the whole pool on the squad screen and launches. */
    static void launch() {
        heal();
        // SOFT_LEFT on each row of the squad screen selects that soldier; FIRE then launches, and
        // the helper waits up to 20 s for screenState 3.
        for (int i = 0; i < menu().items.size(); i++) {
            CampaignTest.row(i);
            GameHarness.press(L);
        }
        GameHarness.press(F);
        GameHarness.await("the battle", () -> UfoGameCanvas.screenState == 3, 20000);
    }

    static void abort() {
        // The short sleep comes before the pause key, and the pause menu is awaited before DOWN
        // and FIRE pick its second entry, which leads to the result screen, type 21.
        GameHarness.sleep(300);
        GameHarness.press(R); // pause menu
        GameHarness.await("the pause menu", () -> GameHarness.showing("pauseMenu"), 3000);
        GameHarness.press(GameHarness.DOWN, F);
        CampaignTest.await(21);
    }

    /** From a campaign's command screen to the squad screen that liberates the first occupied region. */
    static int squadForAnOccupiedRegion() {
        // Finds the first region whose state byte is 1, the state d_ checks as occupied. If no
        // region has it, the loop runs past the array and throws.
        CampaignTest.campaign();
        int r = 0;
        while (regions()[r][0] != 1) {
            r++;
        }
        // Row 2 opens the region list, type 8, whose rows match the indexes of getRegionStates.
        // Row r then, after two FIRE presses, reaches the squad screen.
        CampaignTest.row(2);
        GameHarness.press(F);
        CampaignTest.await(8);
        CampaignTest.row(r);
        GameHarness.press(F, F);
        CampaignTest.await(12);
        return r;
    }

    static void expect(String text) {
        // The failure message shows the whole screen text so that a mismatch can be read from the
        // report.
        assertTrue(CampaignTest.text() + " has " + text, CampaignTest.text().contains(text));
    }

    @Test
    public void b_liberatingARegionWithASquadOfAtMostTheMaximum() {
        int r = squadForAnOccupiedRegion();
        GameHarness.press(F);
        assertTrue("FIRE with nobody selected does nothing", CampaignTest.on(12));
        // maxSelected is lowered to 2, so that three SOFT_LEFT presses on rows 0, 1 and 2 can show
        // the cap.
        GameHarness.set(gs(), "maxSelected", (byte) 2);
        GameHarness.press(L, GameHarness.DOWN, L, GameHarness.DOWN, L);
        int chosen = 0;
        for (boolean s : GameScreen.getSelected()) {
            chosen += s ? 1 : 0;
        }
        assertEquals("a third soldier is ignored", 2, chosen);
        Unit veteran = UfoGameCanvas.unitIdPool[0];
        // 85 exp plus the mission's +20 gives 105, which the message below calls rank 4, yet the
        // level must rise by exactly 1.
        veteran.exp = 85;
        int rank = veteran.level;
        GameHarness.press(F);
        CampaignTest.win();
        expect(CampaignTest.t0(67) + " " + UfoGameCanvas.titles[r]);
        expect(": +20");
        assertEquals("105 exp is rank 4, but one mission gives one rank", rank + 1, veteran.level);
        // A won liberation sets the region's state byte to 0.
        assertEquals(0, regions()[r][0]);
        CampaignTest.closeResult();
        CampaignTest.home();
    }

    @Test
    public void a_aMapThatFailsToLoadShowsItsMessage() {
        int r = squadForAnOccupiedRegion();
        // Byte 5 of the target map's levelIndex entry is replaced so that its map cannot load,
        // then restored right after the launch keys so that later tests read the real value.
        byte[] map = UfoGameCanvas.levelIndex[(byte) GameHarness.get(GameScreen.class, "targetIndex")];
        byte file = map[5];
        map[5] = 0x0f; // no pak0_15.mpk
        GameHarness.press(L, F);
        map[5] = file;
        CampaignTest.await(13);
        expect(CampaignTest.t0(17));
        GameHarness.press(F);
        CampaignTest.await(4);
    }

    @Test
    public void c_spyOfferAbortedStaysThenWonIsGone() {
        CampaignTest.campaign();
        // Roll 3 gives a spy offer, reported on screen 18; the offer's map must be one whose
        // levelIndex byte 1 is 3.
        CampaignTest.roll(3, false);
        CampaignTest.await(18);
        CampaignTest.home();
        Message spy = offer(3);
        assertEquals(3, UfoGameCanvas.levelIndex[spy.xPos][1]);
        launch();
        abort();
        expect(CampaignTest.t0(102));
        CampaignTest.closeResult();
        CampaignTest.home();
        // An aborted spy mission leaves its offer in the event list, so offer(3) can open it
        // again.
        assertTrue(events().contains(spy));
        offer(3);
        launch();
        CampaignTest.win();
        expect(CampaignTest.t0(76));
        assertFalse(events().contains(spy));
        // A won spy mission removes the offer and sets byte 2 of its map's entry to 2.
        assertEquals("never offered again", 2, UfoGameCanvas.levelIndex[spy.xPos][2]);
        CampaignTest.closeResult();
        CampaignTest.home();
    }

    @Test
    public void d_aNeutralRegionsOfferExpiresOnceOrIsWonForItsRegion() {
        CampaignTest.campaign();
        // timeUnit is set to hour steps first, so the assert below shows that the neutral offer
        // itself resets it to minute steps.
        GameHarness.set(GameScreen.class, "timeUnit", (byte) 1);
        CampaignTest.roll(4, false);
        CampaignTest.await(18);
        assertEquals("the offer sets minute steps", (byte) 0, GameHarness.get(GameScreen.class, "timeUnit"));
        CampaignTest.home();
        Message help = (Message) events().lastElement();
        assertEquals(4, help.kind);
        // A timestamp of 1 lies before any game time, so the next clock step treats the offer as
        // expired.
        help.timestamp = 1;
        CampaignTest.await(18);
        assertEquals(CampaignTest.t0(4) + " " + UfoGameCanvas.titles[help.yPos] + ".", CampaignTest.text());
        assertEquals("occupied", 1, regions()[help.yPos][0]);
        assertFalse("an expired offer is removed", events().contains(help));
        CampaignTest.home();
        // After two more clock steps the screen is still type 4, so the expiry message was not
        // shown a second time.
        CampaignTest.nextStep();
        CampaignTest.nextStep();
        assertTrue("the expiry is not told again", CampaignTest.on(4));

        CampaignTest.roll(4, false);
        CampaignTest.await(18);
        CampaignTest.home();
        help = offer(4);
        launch();
        abort();
        expect(CampaignTest.t0(98) + " " + UfoGameCanvas.titles[help.yPos]);
        CampaignTest.closeResult();
        CampaignTest.home();
        offer(4);
        launch();
        CampaignTest.win();
        expect(CampaignTest.t0(73) + " " + UfoGameCanvas.titles[help.yPos]);
        assertEquals(0, regions()[help.yPos][0]);
        CampaignTest.closeResult();
        CampaignTest.home();
    }

    @Test
    public void e_anAlienAttackForcesTheDefence() {
        CampaignTest.campaign();
        heal();
        CampaignTest.roll(6, false);
        CampaignTest.await(18);
        expect(CampaignTest.t0(24));
        GameHarness.press(R);
        CampaignTest.await(12);
        GameHarness.press(R);
        assertTrue("no way back", CampaignTest.on(12));
        launch();
        CampaignTest.win();
        expect(CampaignTest.t0(78));
        CampaignTest.closeResult();
        CampaignTest.home();
    }

    @Test
    public void f_theQuestChainEndsTheCampaign() {
        CampaignTest.campaign();
        // Stage 2, with row 40 of the item table at progress 100 and its byte 7 set, gives the
        // roll of 0 an offer of kind 108.
        GameHarness.set(gs(), "stage", (byte) 2);
        GameScreen.getItemTable()[40][2] = 100;
        GameScreen.getItemTable()[40][7] = 1;
        CampaignTest.roll(0, false);
        CampaignTest.await(18);
        CampaignTest.home();
        offer(108);
        launch();
        CampaignTest.win();
        CampaignTest.closeResult();
        // Winning 108 leads to a briefing listMenu. FIRE there starts the next quest mission, kind
        // 111, and the aliens are spawned during that press.
        GameHarness.await("the next briefing", () -> GameHarness.showing("listMenu"), 3000);
        heal();
        // Stage 3 is held only while FIRE is pressed: at that stage ordinary aliens would all be
        // type 18. Aliens of another type therefore come from the quest itself, and stage is
        // restored to 2 right after.
        GameHarness.set(gs(), "stage", (byte) 3); // where ordinary aliens would all be type 18
        GameHarness.press(F);
        GameHarness.set(gs(), "stage", (byte) 2);
        assertEquals((byte) 111, GameHarness.get(GameScreen.class, "missionKind"));
        for (Unit alien : UfoGameCanvas.instance.unitLists[2]) {
            assertTrue("quest 111 brings its own type-20 aliens", alien.type != 18);
        }
        CampaignTest.win();
        expect(CampaignTest.t0(81));
        // Winning mission 111 raises the stage to 3.
        assertEquals((byte) 3, GameHarness.get(gs(), "stage"));
        CampaignTest.closeResult();
        CampaignTest.home();
        CampaignTest.roll(0, false);
        CampaignTest.await(18);
        CampaignTest.home();
        offer(109);
        launch();
        CampaignTest.win();
        CampaignTest.closeResult();
        // Kind 109 is followed by a briefing for mission 110. Winning that opens a final page
        // whose FIRE goes back to the main menu, where the soft-key labels must belong to the main
        // menu.
        GameHarness.await("the boss briefing", () -> GameHarness.showing("listMenu"), 3000);
        heal();
        GameHarness.press(F);
        assertEquals((byte) 110, GameHarness.get(GameScreen.class, "missionKind"));
        CampaignTest.win();
        CampaignTest.closeResult();
        GameHarness.await("the victory page", () -> GameHarness.showing("listMenu"), 3000);
        GameHarness.press(F);
        assertTrue(GameHarness.showing("mainMenu"));
        CampaignTest.mainMenuLabels();
    }

    @Test
    public void g_defendingOwnRegionAndASpecialMissionThatUnlocksAnItem() {
        CampaignTest.campaign();
        // Stage 2 enables defence offers (roll 5), and their region must have state 0, one the
        // player holds.
        GameHarness.set(gs(), "stage", (byte) 2); // defence offers and more special missions
        CampaignTest.roll(5, false);
        CampaignTest.await(18);
        CampaignTest.home();
        Message defend = offer(5);
        assertEquals("own region", 0, regions()[defend.yPos][0]);
        launch();
        CampaignTest.win();
        expect(CampaignTest.t0(71) + " " + UfoGameCanvas.titles[defend.yPos]);
        CampaignTest.closeResult();
        CampaignTest.home();
        // After the defence, an offer of kind 100 is expected in the event list. Winning it names
        // the item of table row 24 by its byte 1 and sets that row's byte 7 to 1.
        offer(100);
        launch();
        CampaignTest.win();
        byte[][] items = GameScreen.getItemTable();
        expect(CampaignTest.t0(79) + " " + Unit.itemNames[items[24][1]]);
        assertEquals(1, items[24][7]);
        CampaignTest.closeResult();
        CampaignTest.home();
    }

    @Test
    public void h_mapsAreChosenByTierAndCategory() throws Exception {
        CampaignTest.campaign();
        Method clear = GameScreen.class.getDeclaredMethod("clearQuests");
        clear.setAccessible(true);
        // clearQuests frees the maps already offered, so each pick below can return a fresh map.
        clear.invoke(gs()); // maps offered so far are free again
        // The statistics screen stops the clock, so no clock step recounts the regions while
        // getRegionStateCounts is changed below.
        CampaignTest.row(4); // statistics: the clock stops, so no step recounts the regions
        GameHarness.press(F);
        CampaignTest.await(20);
        byte[][] maps = UfoGameCanvas.levelIndex;
        int[] kinds = {-100, 100, 108, 111, 109};
        int[] categories = {1, 2, 3, 4, 5};
        for (int k = 0; k < kinds.length; k++) {
            // Each kind in kinds must return a map whose levelIndex byte 0 is the category at the
            // same position.
            assertEquals(categories[k], maps[pick(kinds[k])][0]);
        }
        // A second pick of -100 finds no map, because an attack map is not offered twice.
        assertEquals("an attack map is used once", -1, pick(-100));
        // Each row is stage, value written to getRegionStateCounts()[0], expected tier. For
        // example, stage 1 with 5 gives tier 1 and with 0 gives tier 0, while stage 3 with 0 gives
        // tier 2.
        int[][] tiers = {{1, 0, 0}, {1, 5, 1}, {1, 16, 1}, {2, 0, 1}, {3, 0, 2}};
        for (int[] t : tiers) {
            GameHarness.set(gs(), "stage", (byte) t[0]);
            GameScreen.getRegionStateCounts(gs())[0] = t[1];
            int map = pick(4);
            assertEquals(0, maps[map][0]);
            // The tier is the high four bits of byte 5: (value & 0xf0) >> 4.
            assertEquals("stage " + t[0] + " rank " + t[1], t[2], (maps[map][5] & 0xf0) >> 4);
            // Besides the map, pick(4) sets targetRegion to a region whose state is 2, neutral.
            assertEquals("a neutral region", 2, regions()[(Integer) GameHarness.get(gs(), "targetRegion")][0]);
        }
    }
}
