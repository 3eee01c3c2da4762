/*
 * Plays levels 1 to 30 in order and checks each deal: every tile face has an even count, at least
 * one face has exactly four tiles, and there are at most three layers. Level 4 also checks which
 * tiles accept a tap. Each level is then cleared, must leave no tiles, and the next level is
 * started from state 125.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    @Test
    public void everyLevelIsDealtInPairsOfFacesSomeOnFourTilesAndCanBeCleared() {
        Phone.toMenu();
        Phone.play(1);
        for (int level = 1; level <= 30; level++) {
            assertEquals(level, GameData.currentLevel);
            Sprite[] s = GameData.layer.sprites;
            // Faces are counted by frame index, so any frame of 33 or above would throw here.
            int[] faces = new int[33];
            for (Sprite tile : s) faces[tile.frame]++;
            boolean four = false;
            for (int count : faces) {
                assertEquals(0, count % 2);
                four |= count == 4;
            }
            assertTrue(four);
            assertTrue(GameData.layerCount <= 3);
            // The tap checks run before clearing, while level 4's tiles are still on the board.
            if (level == 4) freeAndClosedTiles();

            Phone.clear();
            Phone.waitState(128);
            assertEquals(0, GameData.tilesLeft);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitState(125);
            if (level < 30) {
                // The loop's next assertion expects this step to have made the following level
                // current.
                Phone.press(Phone.RIGHT, Phone.SELECT);
                Phone.playing();
            }
        }
    }

    // Level 4: a row of four, a row of 1 2 2 1 (two stacks of two), a row of four
    private void freeAndClosedTiles() {
        // Each entry holds the three arguments passed to Phone.tile; the free ones are the row
        // ends and the tops of the two stacks, the closed ones sit beside or under them.
        int[][] free = {{0, 0, 0}, {6, 0, 0}, {2, 2, 1}, {4, 2, 1}};
        int[][] closed = {{2, 0, 0}, {4, 0, 0}, {2, 2, 0}, {4, 2, 0}};
        for (int[] t : free) {
            Phone.tap(Phone.tile(t[0], t[1], t[2]));
            assertEquals(Phone.tile(t[0], t[1], t[2]), GameData.selectedTile);
            // The closed-tile checks below expect -1 after each tap, which holds only if this
            // second tap clears the selection or closed taps drop it.
            Phone.tap(GameData.selectedTile);
        }
        for (int[] t : closed) {
            Phone.tap(Phone.tile(t[0], t[1], t[2]));
            assertEquals(-1, GameData.selectedTile);
        }
    }
}
