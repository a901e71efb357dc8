/*
 * Loses two rounds to reach the continue screen, then checks that its right soft key starts a
 * fresh game with score, strikes and gauge reset, while its left soft key returns to the title and
 * keeps the score as the high score.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameOverTest {
    static void loseGame() {
        Phone.loseRound();
        Phone.loseRound();
        Phone.waitFor(() -> Phone.get("screen") == 16);
    }

    @Test
    public void twoLostRoundsEndTheGameAndTheContinueScreenReplaysOrReturns() {
        Phone.start();
        Phone.newGame(false);
        loseGame();
        String[] labels = (String[]) Phone.field("softKeyLabels");
        String[] texts = (String[]) Phone.field("texts");
        // The soft key labels come from the chosen language's texts, so entries are compared
        // rather than fixed words.
        assertEquals(texts[20], labels[0]);
        assertEquals(texts[19], labels[1]);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.get("screen"));
        assertEquals(0, Phone.get("score"));
        assertEquals(0, Phone.get("strikes"));
        assertEquals(100, Phone.get("leftGauge"));

        loseGame();
        int score = Phone.get("score");
        assertTrue(score > 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.get("screen"));
        assertEquals(score, GameScreen.highScore);
    }
}
