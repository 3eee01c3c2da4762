import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSoundPromptLeadsToTheMainMenuWithSoundOn() {
        Phone.start(Phone.JAD, "memory");
        Phone.waitFor(() -> (Integer) Phone.get("loadPhase") == 7);
        assertTrue(GameCanvas.soundOn);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(120);
        assertTrue(GameCanvas.soundOn);
    }
}
