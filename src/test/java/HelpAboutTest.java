/*
 * Opens the screens for menu texts 6 and 5, checking that the first has a page per PageMarks frame
 * and scrolls a line per key, and that the second has no page marks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpAndAboutShowTheirTextsInLinesThatScroll() {
        Phone.toMenu();
        Phone.choose(6);
        Phone.waitState(123);
        assertEquals(PageMarks.frames.length, Phone.get("pageCount"));
        int last = GameCanvas.itemCount - GameCanvas.visibleCount;
        assertTrue(last > 0);
        // The last pass presses once past the end, where scrollPos must stay at last.
        for (int i = 1; i <= last + 1; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(Math.min(i, last), GameCanvas.scrollPos);
        }
        Phone.press(Phone.UP);
        assertEquals(last - 1, GameCanvas.scrollPos);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);

        Phone.choose(5);
        Phone.waitState(124);
        assertEquals(0, Phone.get("pageCount"));
        assertTrue(GameCanvas.itemCount > 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
    }
}
