/*
 * Leaves level 1 for the main menu after taking a pair, then continues after a wait and again
 * after hideNotify, checking that the board comes back unchanged and that the time did not run on
 * while in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaveContinueTest {

    @Test
    public void leavingForTheMenuAndContinuingKeepsTheGameAndItsTime() throws Exception {
        Phone.toMenu();
        Phone.play(1);
        Phone.takeFirstPair();
        String board = Phone.board();
        int time = GameData.score;

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
        Thread.sleep(2500);
        Phone.choose(2);
        Phone.playing();
        assertEquals(board, Phone.board());
        assertTrue(GameData.score <= time + 1);

        GameCanvas.instance.hideNotify();
        Phone.waitState(120);
        Phone.choose(2);
        Phone.playing();
        assertEquals(board, Phone.board());
    }
}
