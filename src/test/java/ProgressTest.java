/*
 * Wins rounds in cheat mode to check the score tally, the move to the next opponent, which sprites
 * the last opponent loads and how its rules play, and that the ending returns to the title with
 * the high score kept.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ProgressTest {
    /** Answers every note rightly until the round is decided. */
    static void winRound() {
        while (Phone.get("screen") == 7) {
            Phone.waitNote();
            Phone.answer(48 + Phone.get("target"));
        }
    }

    @Test
    public void wonRoundsScoreAdvanceToTheNextOpponentAndTheLastShowsTheEnding() {
        Phone.start();
        // Enters cheat mode on the title before starting a silent game, so early rounds are won
        // quickly.
        Phone.press(Phone.SELECT, Phone.POUND, 55, 50, 55, 52, 51);
        Phone.newGame(false);

        winRound();
        Phone.waitFor(() -> Phone.get("screen") == 9);
        int score = Phone.get("score"), bonus = Phone.get("bonus"), left = Phone.get("leftGauge");
        Phone.waitFor(() -> Phone.get("screen") == 10);
        // The tally adds bonus rounded down to tens, ten points per gauge unit left, 1000 for the
        // win and 1000 more for a full gauge; for example bonus 57 with gauge 100 adds 50 + 1000 +
        // 1000 + 1000 = 3050.
        assertEquals(score + bonus / 10 * 10 + left * 10 + 1000 + (left == 100 ? 1000 : 0), Phone.get("score"));

        Phone.waitFor(() -> Phone.get("screen") == 7);
        winRound();
        Phone.waitFor(() -> Phone.get("screen") == 10 && Phone.get("turnDone") == 1);
        assertEquals(1, Phone.get("level"));
        // Jumps ahead to the last opponent, whom the same loading brings in.
        Phone.set("level", 7);
        Phone.waitFor(() -> Phone.get("screen") == 7);
        Image[] sprites = (Image[]) Phone.field("sprites");
        // At level 7 only sprites 65 to 70 of the range 23 to 70 may be loaded, with sprite 7
        // present and sprite 0 absent.
        for (int i = 23; i <= 70; i++) {
            if (i >= 65) {
                assertNotNull(sprites[i]);
            } else {
                assertNull(sprites[i]);
            }
        }
        assertNotNull(sprites[7]);
        assertNull(sprites[0]);
        assertEquals(0, Phone.get("roundWins"));

        // At the last opponent cheat mode no longer wins with one hit nor spares a wrong key.
        boolean hit = false, wrong = false;
        while (!(hit && wrong)) {
            Phone.waitNote();
            int lane = Phone.get("lane"), target = Phone.get("target");
            if (lane >= 3 && !hit) {
                Phone.answer(48 + target);
                // One hit takes only the level-7 damage of 5 off the opponent gauge instead of
                // ending the round.
                assertEquals(95, Phone.get("rightGauge"));
                hit = true;
            } else if (lane < 3 && !wrong) {
                Phone.answer(Phone.wrongKey(target));
                // A wrong key costs the level-7 penalty of 55, leaving 45 of 100.
                assertEquals(45, Phone.get("leftGauge"));
                wrong = true;
            } else {
                Phone.answer(48 + target);
            }
        }
        Phone.set("roundWins", 1);
        Phone.set("rightGauge", 5);
        winRound();
        Phone.waitFor(() -> Phone.get("screen") == 12);
        int finalScore = Phone.get("score");
        Phone.waitFor(() -> Phone.get("screen") == 1);
        assertEquals(finalScore, GameScreen.highScore);
    }
}
