/*
 * Starts from the descriptor with memory storage, answers the sound prompt with the right soft
 * key, and checks that sound is off in memory and saved as 0 in settings record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartSoundOffTest {

    @Test
    public void theRightSoftKeyTurnsSoundOffAndSavesIt() throws Exception {
        Phone.start(Phone.JAD, "memory");
        Phone.waitFor(() -> (Integer) Phone.get("loadPhase") == 7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
        assertFalse(GameCanvas.soundOn);
        RecordStore settings = RecordStore.openRecordStore("MJ3D_ST_3721150", false);
        assertEquals(0, settings.getRecord(1)[0]);
    }
}
