/*
 * Clears level 1 twice: first with a forced score of 500 against a seeded best time of 1000,
 * expecting a new best, sound 2, level 2 unlocked and a one-letter name stored, then 100 slower,
 * expecting no name entry and the record unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleLevelTest {

    @Test
    public void aBestTimeAsksForAName() {
        Phone.toMenu();
        // 1000 is above the 500 set below, so this clear must count as a new best.
        GameCanvas.bestTimes[0] = 1000;
        Phone.play(1);
        GameData.score = 500;
        Phone.clear();
        Phone.waitState(128);
        assertTrue(GameCanvas.newBestTime);
        assertEquals(2, Phone.get("currentSound"));
        assertTrue(GameData.levelUnlocked[1]);
        // The score is read after the clear, because the stored best time must equal this value.
        int time = GameData.score;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(102);
        Phone.press(Phone.SELECT, Phone.SOFT_RIGHT);
        Phone.waitState(125);
        assertEquals(time, GameCanvas.bestTimes[0]);
        assertEquals(1, GameCanvas.bestNameLengths[0]);
        assertEquals(GameCanvas.textData[GameCanvas.textOffsets[21]], GameCanvas.bestNames[0][0]);

        // slower than that: no name entry
        Phone.press(Phone.SELECT);
        Phone.playing();
        GameData.score = time + 100;
        Phone.clear();
        Phone.waitState(128);
        assertTrue(GameCanvas.levelDone);
        Phone.press(Phone.SELECT);
        // Here SELECT leaves the state at 128, whereas after the faster clear SOFT_LEFT led to
        // name entry in state 102.
        assertEquals(128, GameCanvas.curState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(125);
        assertEquals(time, GameCanvas.bestTimes[0]);
    }
}
