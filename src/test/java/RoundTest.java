/*
 * Plays a seeded silent round and answers notes four ways: the right key on an attack lane (3 or
 * above) hits, the right key on a lower lane blocks, and a wrong key or no key each cost the
 * gauge.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoundTest {
    @Test
    public void notesAreAnsweredByAttackBlockOrCostTheGauge() {
        Phone.start();
        GameScreen.random = new Random(7);
        Phone.newGame(false);
        boolean hit = false, block = false, wrong = false, late = false;
        while (!(hit && block && wrong && late)) {
            Phone.waitNote();
            int lane = Phone.get("lane"), target = Phone.get("target");
            int left = Phone.get("leftGauge"), right = Phone.get("rightGauge"), score = Phone.get("score");
            if (lane >= 3) {
                Phone.answer(48 + target);
                if (!hit) {
                    assertEquals(right - 10, Phone.get("rightGauge"));
                    assertTrue(Phone.get("score") > score);
                    // The first hit at level 0 takes 10 off the opponent gauge and raises combo to
                    // 2.
                    assertEquals(2, Phone.get("combo"));
                    hit = true;
                }
            } else if (!block) {
                Phone.answer(48 + target);
                assertEquals(left, Phone.get("leftGauge"));
                assertTrue(Phone.get("score") > score);
                block = true;
            } else if (!wrong) {
                Phone.answer(Phone.wrongKey(target));
                assertEquals(left - 35, Phone.get("leftGauge"));
                wrong = true;
            } else {
                // Leaving the note unanswered lets it time out, which costs the same 35 as a wrong
                // key.
                Phone.waitFor(() -> Phone.get("leftGauge") < left);
                assertEquals(left - 35, Phone.get("leftGauge"));
                late = true;
            }
        }
    }
}
