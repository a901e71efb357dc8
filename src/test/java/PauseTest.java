/*
 * Drives the soft keys during a round: the left one pauses and resumes, the right one toggles
 * sound while playing and quits from the pause screen, and hideNotify pauses the game even during
 * loading. Bonus and music state show whether time and sound are halted.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    @Test
    public void softKeysPauseResumeQuitAndToggleSoundAndHidingPauses() {
        GameScreen game = Phone.start();
        Phone.newGame(true);
        Phone.waitNote();
        assertEquals(Player.STARTED, Phone.music().getState());

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, Phone.get("screen"));
        assertNotEquals(Player.STARTED, Phone.music().getState());
        int bonus = Phone.get("bonus");
        Phone.sleep(300);
        // bonus counts down during play, so an unchanged value after 300 ms shows the pause froze
        // it.
        assertEquals(bonus, Phone.get("bonus"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, Phone.get("screen"));
        Phone.waitFor(() -> Phone.get("bonus") < bonus);
        // It must drop by less than 20, so the paused time is not deducted after resuming.
        assertTrue(Phone.get("bonus") > bonus - 20);

        String[] labels = (String[]) Phone.field("softKeyLabels");
        String[] texts = (String[]) Phone.field("texts");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.soundMode);
        assertEquals(texts[15], labels[1]);
        assertNotEquals(Player.STARTED, Phone.music().getState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.soundMode);
        assertEquals(Player.STARTED, Phone.music().getState());

        game.hideNotify();
        assertEquals(8, Phone.get("screen"));
        game.showNotify();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.get("screen"));

        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.get("screen") == 2);
        long start = System.currentTimeMillis();
        game.hideNotify();
        // hideNotify must return within 1.5 seconds, sooner than the loading jingle ends.
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals(8, Phone.get("screen"));
    }
}
