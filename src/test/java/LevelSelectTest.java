/*
 * Browses the level select, whose previews build each level's layer, and checks that left from
 * level 1 wraps to level 30, that select on a locked level stays on the select screen, and that
 * level 1 starts as a single level with all 8 tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void theLevelSelectBrowsesPreviewsAndStartsOnlyUnlockedLevels() {
        Phone.toMenu();
        Phone.choose(3);
        Phone.waitState(121);
        Phone.choose(8);
        Phone.waitState(125);
        assertEquals(1, GameData.currentLevel);
        assertEquals(8, GameData.layer.sprites.length);
        Phone.press(Phone.LEFT);
        assertEquals(30, GameData.currentLevel);
        assertEquals(66, GameData.layer.sprites.length);
        assertFalse(GameData.levelUnlocked[29]);
        Phone.press(Phone.SELECT);
        assertEquals(125, GameCanvas.curState);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameData.currentLevel);
        Phone.press(Phone.SELECT);
        Phone.playing();
        assertEquals(0, GameData.playMode);
        assertEquals(8, GameData.tilesLeft);
    }
}
