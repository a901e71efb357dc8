/*
 * Checks that on the title the pound key followed by the right digit sequence toggles cheatEnabled
 * each time it is entered.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CheatTest {
    @Test
    public void cheatCodeOnTitleTogglesCheatMode() {
        Phone.start();
        Phone.press(Phone.SELECT);
        // This sequence differs from the accepted one in its third digit, so cheat mode stays off.
        Phone.press(Phone.POUND, 55, 50, 49, 52, 51);
        assertEquals(false, Phone.field("cheatEnabled"));
        Phone.press(Phone.POUND, 55, 50, 55, 52, 51);
        assertEquals(true, Phone.field("cheatEnabled"));
        Phone.press(Phone.POUND, 55, 50, 55, 52, 51);
        assertEquals(false, Phone.field("cheatEnabled"));
    }
}
