import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** Two starts of the game, each in a JVM of its own, sharing one record store on disk. */
public class RestartTest {
    /** The run inside each JVM: "first" answers the first start and spends a skill point; "second" reports. */
    public static void main(String[] args) throws Exception {
        // Both phases use the file store, so the second sees what the first saved.
        Game game = Game.start("file");
        if (args[0].equals("first")) {
            game.pressTo(Game.FIRE, 24);
            game.pressTo(Game.RIGHT_SOFT, 16);
            game.pressTo(Game.LEFT_SOFT, 0);
            java.lang.reflect.Field sound = GameScreen.class.getDeclaredField("soundPlayer");
            sound.setAccessible(true);
            System.out.println("sound=" + ((SoundManager) sound.get(game.screen)).isEnabled());
            game.open(1, 6);
            game.press(Game.DOWN);
            game.pressToState(Game.FIRE, 5);
            game.press(Game.RIGHT);
            game.pressTo(Game.RIGHT_SOFT, 6);
        }
        System.out.println("menu=" + GameScreen.currentScreen + " melee=" + GameScreen.statValues[0]
                + " coins=" + GameScreen.coins);
        // Ends the JVM, so the parent's waitFor returns.
        System.exit(0);
    }

    private static String run(File home, String phase) throws Exception {
        // The same java and class path as this run, with user.home set to the shared temporary
        // folder.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "RestartTest", phase)
                .redirectErrorStream(true).start();
        // Only the report lines are kept, each followed by a space. stderr is merged, so this one
        // loop drains both streams.
        String last = "";
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null;)
            if (line.startsWith("menu=") || line.startsWith("sound="))
                last += line + " ";
        process.waitFor();
        return last;
    }

    @Test
    public void progressAndTheLanguageSurviveARestart() throws Exception {
        // A new folder for each run, so the first phase is a true first start.
        File home = Files.createTempDirectory("restart").toFile();
        // answering "no" to the sound question leaves the sound off
        assertEquals("sound=false menu=6 melee=1 coins=2 ", run(home, "first"));
        // the second start asks no language: it goes straight to the sound question
        assertEquals("menu=24 melee=1 coins=2 ", run(home, "second"));
    }
}
