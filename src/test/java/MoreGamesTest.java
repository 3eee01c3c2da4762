/*
 * Selects the menu item with text 44 and checks that the MIDlet ends after asking the device to
 * open a URL, as recorded through the emulator's message listener.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheSiteAndEndsTheMidlet() {
        Vector<String> requests = new Vector<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        Phone.toMenu();
        assertEquals(0, GameCanvas.hiddenMask & 0x20);
        Phone.choose(44);
        Phone.waitFor(() -> Phone.ended() && !requests.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/", requests.get(0));
    }
}
