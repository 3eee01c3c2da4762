/*
 * Picks the menu item showing text 7 twice: the right soft key at state 130 returns to the main
 * menu with the MIDlet still running, and select ends it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstAndEndsTheMidletOnYes() {
        Phone.toMenu();
        Phone.choose(7);
        Phone.waitState(130);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
        assertFalse(Phone.ended());
        Phone.choose(7);
        Phone.waitState(130);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::ended);
        assertTrue(Phone.ended());
    }
}
