import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The campaign's rules that need no running game: the clock steps, healing and promotion. */
public class CampaignRulesTest {
    private static long step(int unit) {
        GameHarness.set(GameScreen.class, "timeUnit", (byte) unit);
        GameHarness.set(GameScreen.class, "lastClockTick", 0L);
        long before = GameScreen.getGameTime();
        long acc = (Long) GameHarness.get(GameScreen.class, "accumulator");
        assertTrue(GameScreen.advanceClock());
        // at most one step per real second
        assertFalse(GameScreen.advanceClock());
        long dt = GameScreen.getGameTime() - before;
        // research gains 10 x researchSpeed per game second
        assertEquals(dt / 1000 * 10 * 101, (Long) GameHarness.get(GameScreen.class, "accumulator") - acc);
        return dt;
    }

    @Test
    public void clockStepsByMinuteHourOrDayAndPaysResearchAndHealsThePool() {
        GameHarness.set(GameScreen.class, "calendar", Calendar.getInstance());
        GameHarness.set(GameScreen.class, "researchSpeed", 101L);
        Unit wounded = new Unit((byte) 15, -1, -1);
        Unit fit = new Unit((byte) 16, -1, -1);
        int full = wounded.health;
        wounded.health = 1000;
        UfoGameCanvas.unitIdPool = new Unit[] {wounded, fit, null};
        assertEquals(60000L, step(0));
        assertEquals("a minute heals at least 1 point", 1001, wounded.health);
        assertEquals(3600000L, step(1));
        assertEquals(86400000L, step(2));
        assertEquals("an hour heals 1/1080, a day 1/45", 1001 + full / 1080 + full / 45, wounded.health);
        assertEquals(full, fit.health);
        assertEquals(2, GameScreen.getUnitCount());
        // pool health in percent: (health sum) / (power sum)
        assertEquals((wounded.health + fit.health) / (Unit.powerTable[0][0] + Unit.powerTable[1][0]), GameScreen.getAverageHealth());
    }

    @Test
    public void aMissionPromotesByOneRankAtMost() {
        Unit.rankNames = new String[10]; // rank names, read from text7 in the game
        Unit u = new Unit((byte) 15, -1, -1);
        u.exp = 9;
        assertFalse(u.levelUp());
        u.exp = 100; // past the thresholds of ranks 1 to 4
        assertTrue(u.levelUp());
        assertEquals(1, u.level);
        assertEquals(Unit.powerTable[0][1] * 100, u.maxHealth);
        u.level = (byte) (Unit.rankNames.length - 1);
        u.exp = Short.MAX_VALUE;
        assertFalse("no rank above the last", u.levelUp());
    }
}
