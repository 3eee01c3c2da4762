/*
 * Checks that the menu's reset entry asks before acting: declining with the right soft key keeps a
 * seeded best time, while confirming with the left one zeroes all thirty best times and sets each
 * name to the text between offsets 18 and 19.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ResetBestTimesTest {

    @Test
    public void resetAsksAndYesClearsEveryBestTime() {
        Phone.toMenu();
        // The expected reset name is copied out of the text table before the reset runs, so the
        // comparison uses the game's own bytes.
        byte[] nobody = Arrays.copyOfRange(GameCanvas.textData, GameCanvas.textOffsets[18], GameCanvas.textOffsets[19]);
        // Slot 4 gets a nonzero time and a name length so the declined reset has something visible
        // to preserve.
        GameCanvas.bestTimes[4] = 42;
        GameCanvas.bestNameLengths[4] = 1;
        Phone.choose(4);
        Phone.waitState(122);
        Phone.choose(41);
        Phone.waitState(128);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(122);
        assertEquals(42, GameCanvas.bestTimes[4]);

        Phone.choose(41);
        Phone.waitState(128);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(122);
        for (int i = 0; i < 30; i++) {
            assertEquals(0, GameCanvas.bestTimes[i]);
            assertArrayEquals(nobody, Arrays.copyOf(GameCanvas.bestNames[i], GameCanvas.bestNameLengths[i]));
        }
    }
}
