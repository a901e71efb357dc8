/*
 * Follows the music player through loading, a round, game over and the sound setting, with started
 * waiting for each new player to reach STARTED. The loading jingle must finish before play, the
 * round music must keep looping, the game-over tune must close after one play, and sound off must
 * leave music stopped.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MusicTest {
    /** Waits until a player other than the given one has started, and returns it. */
    static Player started(Player before) {
        Phone.waitFor(() -> Phone.music() != null && Phone.music() != before && Phone.music().getState() == Player.STARTED);
        return Phone.music();
    }

    @Test
    public void loadingWaitsForItsJingleRoundsLoopGameOverPlaysOnceAndSoundOffIsSilent() {
        Phone.start();
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitFor(() -> Phone.get("screen") == 2);
        long loading = System.currentTimeMillis();
        Player jingle = started(null);
        Phone.waitFor(() -> Phone.get("screen") == 7);
        // Loading lasts more than 1.5 seconds because play waits for the jingle.
        assertTrue(System.currentTimeMillis() - loading > 1500);

        Player round = started(jingle);
        // After 2.5 seconds the same player must still run, so the round music loops instead of
        // being replaced.
        Phone.sleep(2500);
        assertSame(round, Phone.music());
        assertEquals(Player.STARTED, round.getState());

        Phone.loseRound();
        Phone.loseRound();
        Phone.waitFor(() -> Phone.get("screen") == 11);
        Player gameOver = started(round);
        Phone.waitFor(() -> gameOver.getState() == Player.CLOSED);

        Phone.waitFor(() -> Phone.get("screen") == 16);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.soundMode);
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.sleep(500);
        assertNotEquals(Player.STARTED, Phone.music().getState());
    }
}
