/*
 * Sets faces on level 3's two rows of six so that the row ends a and b match and c does not, then
 * drives cursor, select and take-back through the keys, and finally builds a small SpriteLayer
 * directly to check how groupByLayer counts tiles per layer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void pairsOfFreeTilesAreTakenAwayAndPutBack() {
        Phone.toMenu();
        Phone.play(3);
        // two rows of six: the ends are free, the others closed on both sides
        Sprite[] s = GameData.layer.sprites;
        int a = Phone.tile(0, 0, 0), b = Phone.tile(10, 0, 0), c = Phone.tile(0, 4, 0), closed = Phone.tile(2, 0, 0);
        GameCanvas.levelEndCheck = false;
        Phone.frames();
        s[a].frame = 0;
        s[b].frame = 0;
        s[c].frame = 1;
        GameCanvas.levelEndCheck = true;

        GameData.cursorTile = a;
        Phone.press(Phone.RIGHT);
        // RIGHT moves to the nearest free tile to the right; the closed tiles in between are
        // skipped, so the cursor lands on b.
        assertEquals(b, GameData.cursorTile);
        // pick ignores a tile that is not free, so nothing is selected.
        Phone.tap(closed);
        assertEquals(-1, GameData.selectedTile);
        Phone.tap(c);
        // Tapping the selected tile again drops the selection.
        Phone.tap(c);
        assertEquals(-1, GameData.selectedTile);
        Phone.tap(c);
        Phone.tap(a);
        assertEquals(a, GameData.selectedTile);
        Phone.tap(b);
        assertFalse(s[a].enabled || s[b].enabled);
        assertEquals(10, GameData.tilesLeft);
        assertEquals(1, GameData.moveCount);

        Phone.press(Phone.SOFT_LEFT);
        assertTrue(s[a].enabled && s[b].enabled);
        assertEquals(12, GameData.tilesLeft);
        assertEquals(0, GameData.moveCount);

        // a layer holding fewer tiles than it has room for is grouped by the tiles it holds
        SpriteLayer layer = new SpriteLayer(3, 240, 320);
        layer.configure(2, 2, 2, 20, 30, 6);
        layer.addSprite(0, new int[] {0, 0, 1}, Sprite.columns);
        layer.groupByLayer();
        assertEquals(0, layer.layerSizes[0]);
        assertEquals(1, layer.layerSizes[1]);
    }
}
