/*
 * Changes sound and language, saves with a set high score through the right soft key, then
 * restarts the MIDlet and checks that high score, soundMode and the language menu position are
 * read back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RecordsTest {
    @Test
    public void highScoreSoundAndLanguageAreReadBackAtTheNextStart() {
        GameScreen game = Phone.start();
        assertEquals(0, GameScreen.highScore);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.press(Phone.LEFT, Phone.SELECT);
        GameScreen.highScore = 4321;
        Phone.press(Phone.RIGHT_SOFT);

        GameScreen.highScore = 0;
        GameScreen.soundMode = 0;
        game = Phone.restart();
        assertEquals(4321, GameScreen.highScore);
        assertEquals(1, GameScreen.soundMode);
        assertEquals(3, game.menuIndex);
    }
}
