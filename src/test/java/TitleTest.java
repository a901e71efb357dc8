/*
 * Checks the title's options row: LEFT and RIGHT move subIndex, SELECT on the sound entry toggles
 * soundMode, and the right soft key leaves the game after writing the high score to the RB record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TitleTest {
    @Test
    public void optionsMoveSoundTogglesAndRightSoftKeySavesAndExits() throws Exception {
        Phone.start();
        Phone.press(Phone.SELECT);
        // LEFT from entry 0 gives 1 and again 0, so the row wraps over two entries.
        Phone.press(Phone.LEFT);
        assertEquals(1, GameScreen.subIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.subIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.subIndex);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameScreen.soundMode);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameScreen.soundMode);
        Phone.press(Phone.SELECT);

        GameScreen.highScore = 1200;
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.current() instanceof GameScreen);
        RecordStore rs = RecordStore.openRecordStore("RB", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(1200, record.readInt());
    }
}
