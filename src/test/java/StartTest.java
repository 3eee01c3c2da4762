/*
 * Starts the game and checks that the left soft key at the sound prompt reaches state 120 with
 * sound still on. The "/d" resource is then read again through a stream that returns at most one
 * byte per read. The reloaded glyph height, text bytes and part offsets must match what start-up
 * loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSoundPromptLeadsToTheMainMenuWithSoundOn() throws Exception {
        Phone.start(Phone.JAD, "memory");
        Phone.waitFor(() -> (Integer) Phone.get("loadPhase") == 7);
        assertTrue(GameCanvas.soundOn);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(120);
        assertTrue(GameCanvas.soundOn);

        // The data file loads the same when its stream hands it over a byte at a time
        DataInputStream d = new DataInputStream(new FilterInputStream(App.class.getResourceAsStream("/d")) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at one byte means any loader that expects a single read to
                // fill its buffer would end up with short or shifted data.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        Image[] glyphs = (Image[]) Phone.get("glyphImages");
        Image font = glyphs[0];
        // These are taken before the reload so the comparison is against what start-up produced.
        byte[] text = (byte[]) Phone.get("textData"), offsetsY = (byte[]) Phone.get("partOffY");
        // The loaders run in the file's section order; this first byte array is read only to move
        // the stream to the glyph section.
        call("readByteArray", d);
        // Clearing the slot makes the height check below see an image built by this reload, not
        // the one left from start-up.
        glyphs[0] = null;
        call("loadGlyphs", d, 0);
        call("loadText", d);
        call("loadFrames", d);
        assertEquals(font.getHeight(), glyphs[0].getHeight());
        assertArrayEquals(text, (byte[]) Phone.get("textData"));
        assertArrayEquals(offsetsY, (byte[]) Phone.get("partOffY"));
    }

    /**
     * Every declared method with this name is invoked statically with the given arguments, so an
     * overload that does not fit them would throw.
     */
    private static void call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(null, args);
            }
        }
    }
}
