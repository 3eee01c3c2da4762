/*
 * Toggles sound and vibration from the options screen and checks that leaving writes both as the
 * first two bytes of the settings record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndVibrationToggleAndAreSavedOnLeaving() throws Exception {
        Phone.toMenu();
        Phone.choose(4);
        Phone.waitState(122);
        Phone.choose(11);
        // choose itself presses select, so sound is toggled once here and once more by the next
        // press.
        assertFalse(GameCanvas.soundOn);
        Phone.press(Phone.SELECT);
        assertTrue(GameCanvas.soundOn);
        Phone.choose(12);
        assertFalse(GameCanvas.vibrateOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
        byte[] settings = RecordStore.openRecordStore("MJ3D_ST_3721150", false).getRecord(1);
        assertArrayEquals(new byte[] {1, 0}, new byte[] {settings[0], settings[1]});
    }
}
