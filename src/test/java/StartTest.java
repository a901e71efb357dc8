/*
 * Starts the game to check what loads before the language menu, how the menu wraps, and that
 * choosing a language fills texts from all.txt and shows the title.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void logoSpritesAndLanguageMenuLoadAndTheChosenLanguagesTextsShowTheTitle() throws Exception {
        GameScreen game = Phone.start();
        String[] menu = (String[]) Phone.field("menuItems");
        assertEquals(5, menu.length);
        assertEquals("English", menu[0]);
        assertNotNull(Phone.field("logo"));
        Image[] sprites = (Image[]) Phone.field("sprites");
        for (int i = 0; i < 94; i++) {
            // Sprites 0, 8 to 22 and 71 onward must be loaded at start; the others are not checked
            // here.
            if (i == 0 || i >= 8 && i <= 22 || i >= 71) {
                assertNotNull(sprites[i]);
            }
        }
        Phone.press(Phone.UP);
        // UP from the first entry wraps to the last of the five.
        assertEquals(4, game.menuIndex);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, game.menuIndex);

        Phone.press(Phone.SELECT);
        String[] expected = new String[43];
        try (DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("all.txt"))) {
            // all.txt holds the 5 language names, then 43 texts per language in menu order, so
            // skipping 5 + 43 strings reaches the second language's block.
            for (int i = 0; i < 5 + 43; i++) {
                in.readUTF();
            }
            for (int i = 0; i < 43; i++) {
                expected[i] = in.readUTF();
            }
        }
        assertArrayEquals(expected, (String[]) Phone.field("texts"));
        assertEquals("Commencer", expected[13]);
        assertEquals(1, Phone.get("screen"));
    }
}
