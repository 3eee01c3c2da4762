/*
 * Forces the faces of level 3 so that only one pair of free tiles matches, then breaks that pair
 * and checks that the level ends with noMoves set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoMoveTest {

    @Test
    public void whenNoTwoFreeTilesMatchTheLevelEnds() {
        Phone.toMenu();
        Phone.play(3);
        Sprite[] s = GameData.layer.sprites;
        int a = Phone.tile(0, 0, 0), b = Phone.tile(10, 0, 0);
        // The end-of-level check is held off while faces change, so no frame sees half a change.
        GameCanvas.levelEndCheck = false;
        Phone.frames();
        for (int i = 0; i < s.length; i++) s[i].frame = i;
        s[b].frame = a;
        GameCanvas.levelEndCheck = true;
        Phone.frames();
        assertEquals(1, GameData.playState);

        s[b].frame = b;
        Phone.waitState(128);
        assertTrue(GameCanvas.noMoves);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
    }
}
