/*
 * Starts the game from a copy of the descriptor without its SiteURL lines, and checks that
 * hiddenMask bit 5 is set and that no menu position reached by eight down presses shows text 44.
 */
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MoreGamesHiddenTest {

    @Test
    public void withoutSiteUrlMoreGamesIsHidden() throws Exception {
        File jad = File.createTempFile("nosite", ".jad");
        String descriptor = new String(Files.readAllBytes(new File(Phone.JAD).toPath()), "UTF-8");
        Files.write(jad.toPath(), descriptor.replaceAll("SiteURL.*\n", "").getBytes("UTF-8"));
        Phone.toMenu(jad.getPath(), "memory");
        assertNotEquals(0, GameCanvas.hiddenMask & 0x20);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
            assertNotEquals(44, GameCanvas.menuSpec[GameCanvas.menuSpec[4] + 6]);
        }
    }
}
