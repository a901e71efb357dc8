/*
 * Calls chooseNextNote by reflection to check how level and round set the answer window, damage,
 * penalty and which keys are asked, then plays a round with forced gauges to see who wins.
 */
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

// The round runs last, so that no note is chosen beside the table checks.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static void chooseNextNote() throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("chooseNextNote");
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void levelsShortenTheWindowLowerDamageAndRaiseThePenalty() throws Exception {
        // Each row first resets damage to 10 and penalty to 35; for example level 7 round 2 must
        // give window 16, damage 5 and penalty 60, so at levels 6 and 7 the penalty also grows
        // with the round.
        int[][] cases = { // level, round, window, damage, penalty
            {0, 1, 40, 10, 35}, {2, 1, 25, 8, 35}, {4, 1, 20, 6, 35},
            {6, 1, 19, 6, 40}, {6, 2, 19, 6, 45}, {7, 1, 16, 5, 55}, {7, 2, 16, 5, 60}
        };
        for (int[] c : cases) {
            Phone.set("damage", 10);
            Phone.set("penalty", 35);
            Phone.set("level", c[0]);
            Phone.set("round", c[1]);
            chooseNextNote();
            assertEquals(c[2], Phone.get("beatTimer"));
            assertEquals(c[3], Phone.get("damage"));
            assertEquals(c[4], Phone.get("penalty"));
        }
    }

    static Set<Integer> targetsAt(int level) throws Exception {
        Phone.set("level", level);
        Set<Integer> targets = new TreeSet<>(), lanes = new TreeSet<>();
        // 500 draws must cover every lane 0 to 5 at the given level.
        for (int i = 0; i < 500; i++) {
            chooseNextNote();
            targets.add(Phone.get("target"));
            lanes.add(Phone.get("lane"));
        }
        assertEquals("[0, 1, 2, 3, 4, 5]", lanes.toString());
        return targets;
    }

    @Test
    public void keysTwoFiveAndEightAreNotAskedOnTheFirstThreeLevels() throws Exception {
        GameScreen.random = new Random(3);
        assertEquals("[1, 3, 4, 6, 7, 9]", targetsAt(2).toString());
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", targetsAt(3).toString());
    }

    /** Sets the gauges and the time left during a round's intro, and returns who won it. */
    static int outcome(int left, int right, int time) {
        // Waits until the round intro is partway through, so the forced values are in place before
        // play begins.
        Phone.waitFor(() -> Phone.get("screen") == 7 && Phone.get("roundIntroTimer") < 34 && Phone.get("roundIntroTimer") > 3);
        Phone.set("leftGauge", left);
        Phone.set("rightGauge", right);
        Phone.set("bonus", time);
        Phone.waitFor(() -> Phone.get("screen") == 9);
        return Phone.get("outcome");
    }

    @Test
    public void whoWinsAnEmptyOpponentGaugeOrATimedOutTieAndLosesALowerGaugeAtTimeOut() {
        Phone.newGame(false);
        // Outcome 1 is a player win and 2 a loss: a lower gauge at time-out loses, while an empty
        // opponent gauge, even with the player's also empty, or a tie at time-out wins.
        assertEquals(2, outcome(40, 60, 1));
        assertEquals(1, outcome(0, 0, 999));
        assertEquals(1, outcome(50, 50, 1));
    }
}
