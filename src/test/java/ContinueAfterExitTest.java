/*
 * Checks that a game left in level 2 and closed through the menu comes back in a new JVM: main
 * plays the first run in a child process with its own user.home, and the test then starts again on
 * that home and compares board, time and history.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class ContinueAfterExitTest {

    // The first run: takes a pair away in level 2, leaves, exits through the menu, prints what it left
    public static void main(String[] args) {
        Phone.toMenu(Phone.JAD, "file");
        Phone.play(2);
        Phone.takeFirstPair();
        Phone.tap(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(120);
        String board = Phone.board();
        Phone.choose(7);
        Phone.waitState(130);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::ended);
        // Stdout is the only channel through which the parent reads the first run's results.
        System.out.println("LEFT " + GameData.score + " " + board);
        System.exit(0);
    }

    @Test
    public void continueAfterAnExitBringsBackTheGame() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), "ContinueAfterExitTest").redirectErrorStream(true).start();
        String left = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("LEFT ")) left = line.substring(5);
        }
        assertEquals(0, first.waitFor());
        // The line holds the score, a space, then the board string.
        int time = Integer.parseInt(left.substring(0, left.indexOf(' ')));

        // The second run must use the child's home to find the record store it wrote.
        System.setProperty("user.home", home.getPath());
        Phone.toMenu(Phone.JAD, "file");
        assertEquals(0, GameCanvas.hiddenMask & 1);
        Phone.choose(2);
        Phone.playing();
        assertEquals(left.substring(left.indexOf(' ') + 1), Phone.board());
        assertEquals(time, GameData.savedTime);
        assertTrue(GameData.score <= time + 1);

        // the history came back too
        Phone.press(Phone.SOFT_LEFT);
        // Taking back the one saved pair puts every tile on the board again.
        assertEquals(GameData.layer.sprites.length, GameData.tilesLeft);
    }
}
