import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in the emulator in this JVM, as the phone starts it, and plays it through
// GameCanvas's own key handlers. A fresh start needs a fresh JVM: one per test class.
public final class Phone {

    /**
     * These are MIDP key codes as GameCanvas receives them; GameData reads -6 as undo.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final String JAD = "target/mahjong.jad";

    static void start(String jad, String rms) {
        System.setProperty("microedition.profiles", "MIDP-2.0");
        // The emulator's screen is 240 by 320, the size startLevel lays the board out for.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, "--rms", rms, "App"});
        waitFor(() -> App.instance != null && GameCanvas.instance != null);
    }

    // Starts the game, answers the sound prompt with the left soft key: the main menu
    static void toMenu() {
        toMenu(JAD, "memory");
    }

    static void toMenu(String jad, String rms) {
        start(jad, rms);
        // Waits for loadPhase 7 before answering the prompt.
        waitFor(() -> (Integer) get("loadPhase") == 7);
        press(SOFT_LEFT);
        waitState(120);
    }

    // From the main menu through the level select into a level, its board dealt
    static void play(int level) {
        choose(3);
        waitState(121);
        choose(8);
        waitState(125);
        // The level is unlocked first, since select starts only unlocked levels. Right steps
        // through the levels and wraps.
        GameData.levelUnlocked[level - 1] = true;
        while (GameData.currentLevel != level) press(RIGHT);
        press(SELECT);
        playing();
    }

    static void playing() {
        // Requires curState 101 and playState 1: the board is dealt and keys are taken.
        waitFor(() -> GameCanvas.curState == 101 && GameData.playState == 1);
    }

    /**
     * x and y are in half-tile units, z is the layer, as the layout holds them.
     */
    static int tile(int x, int y, int z) {
        Sprite[] s = GameData.layer.sprites;
        for (int i = 0; i < s.length; i++) {
            if (s[i].coords[0] == x && s[i].coords[1] == y && s[i].coords[2] == z) return i;
        }
        throw new AssertionError("no tile at " + x + " " + y + " " + z);
    }

    // Puts the cursor on a tile and presses select
    static void tap(int tile) {
        // The cursor is set directly, so any tile can be tapped, closed or removed ones too.
        GameData.cursorTile = tile;
        GameCanvas.instance.keyPressed(SELECT);
        GameCanvas.instance.keyReleased(SELECT);
    }

    // Takes away tile 0 and another tile of its face, in a level where all tiles are free
    static void takeFirstPair() {
        Sprite[] s = GameData.layer.sprites;
        int partner = 1;
        while (s[partner].frame != s[0].frame) partner++;
        tap(0);
        tap(partner);
    }

    // Clears the board through the game's keys by a search: takes a pair away, and puts the last
    // one back with the left soft key where no way on is left; the end-of-level check waits meanwhile.
    // Faces are dealt lowest first, so only pairs of the lowest face left are tried: once a face is
    // gone the board is the same whichever of its tiles went together, and the deal's order clears it.
    static void clear() {
        // If the check were not held off, a dead end met mid-search would end the level.
        GameCanvas.levelEndCheck = false;
        frames();
        if (!search()) fail("the board cannot be cleared");
        GameCanvas.levelEndCheck = true;
    }

    private static boolean search() {
        Sprite[] s = GameData.layer.sprites;
        if (GameData.tilesLeft == 0) return true;
        int face = Integer.MAX_VALUE;
        // Clearing the lowest face left first follows the deal's order.
        for (Sprite tile : s) if (tile.enabled) face = Math.min(face, tile.frame);
        for (int i = 0; i < s.length; i++) {
            for (int j = i + 1; j < s.length; j++) {
                if (s[i].enabled && s[j].enabled && s[i].frame == face && s[j].frame == face) {
                    tap(i);
                    // j is tapped only when i got selected. Any selection left over is dropped, so
                    // the next try starts with none.
                    if (GameData.selectedTile == i) tap(j);
                    if (GameData.selectedTile >= 0) tap(GameData.selectedTile);
                    // The pair went only if i is gone. When the search below fails, the left soft
                    // key puts it back. Recursion is one call deep per pair removed.
                    if (!s[i].enabled) {
                        if (search()) return true;
                        GameCanvas.instance.keyPressed(SOFT_LEFT);
                        GameCanvas.instance.keyReleased(SOFT_LEFT);
                    }
                }
            }
        }
        return false;
    }

    // What a continue must bring back: level, board, cursor, selection, tiles left and history
    static String board() {
        // Two frames run first, so the game has handled what came before.
        frames();
        StringBuilder b = new StringBuilder(GameData.currentLevel + " " + Arrays.toString(GameData.tileStates));
        b.append(" " + GameData.cursorTile + " " + GameData.selectedTile + " " + GameData.tilesLeft);
        for (int i = 0; i < GameData.moveCount; i++) b.append(Arrays.toString(GameData.moves[i]));
        return b.toString();
    }

    /**
     * Reads a private static field of GameCanvas.
     */
    static Object get(String privateField) {
        try {
            Field f = GameCanvas.class.getDeclaredField(privateField);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.yield();
        }
    }

    static void waitState(int state) {
        // The state alone is not enough: no next state or command may be pending either.
        waitFor(() -> GameCanvas.curState == state && GameCanvas.nextState == 0 && GameCanvas.pendingCmd == 0);
        frames();
    }

    // Lets the game draw two whole frames: each ends by clearing releasedMask (bit 30 is no key's)
    static void frames() {
        for (int i = 0; i < 2; i++) {
            // The first wait may only finish a frame already under way; the second ensures a frame
            // drawn wholly afterwards.
            GameCanvas.releasedMask |= 1 << 30;
            waitFor(() -> (GameCanvas.releasedMask & 1 << 30) == 0);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
            frames();
        }
    }

    // Goes down a menu to the item showing the given text, and selects it
    static void choose(int text) {
        // At most ten presses; after that the item reached is selected, whatever it shows.
        for (int i = 0; i < 10 && GameCanvas.menuSpec[GameCanvas.menuSpec[4] + 6] != text; i++) press(DOWN);
        press(SELECT);
    }

    static boolean ended() {
        // Ended once the emulator's current MIDlet is no longer this game's.
        return MIDletBridge.getCurrentMIDlet() != App.instance;
    }
}
