/*
 * Clears the first two campaign levels through the keys, checking that each clear marks the level
 * seen and moves currentLevel on, then leaves level 3 for the main menu and checks what it
 * reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {

    @Test
    public void theCampaignGoesOnFromLevelToLevel() {
        Phone.toMenu();
        Phone.choose(3);
        Phone.waitState(121);
        Phone.choose(9);
        Phone.playing();
        assertEquals(1, GameData.playMode);
        for (int level = 1; level <= 2; level++) {
            assertEquals(level, GameData.currentLevel);
            Phone.clear();
            Phone.waitState(128);
            assertTrue(GameCanvas.nextLevel);
            assertTrue(GameData.levelSeen[level - 1]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.playing();
        }
        assertEquals(3, GameData.currentLevel);
        // Level 3 is dealt fresh, so tilesLeft counts all 12 of its tiles.
        assertEquals(12, GameData.tilesLeft);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
        Phone.choose(3);
        Phone.waitState(121);
        assertEquals(0, GameCanvas.hiddenMask & 1);
        assertEquals(3, GameCanvas.maxLevel);
    }
}
