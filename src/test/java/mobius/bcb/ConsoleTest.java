/*
 * Starts the server's main class in a separate JVM with the test classpath and a new temporary
 * directory, writes a scripted command session to its standard input and reads all its standard
 * output after it exits. Closing the input is what must end the process, and the assertions check
 * the replies in order.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The README's console session, typed into the console in a process of its own. */
class ConsoleTest {
    @Test
    void runsTypedLinesAsPlayersCommandsAndStopsAtTheEndOfInput() throws Exception {
        Path dir = Files.createTempDirectory("bcb-console");
        Process console = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", dir.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = console.getOutputStream()) {
            // The two 200-tick sprints after the mine command give the task time to finish before
            // the input ends.
            in.write("/bot spawn Bob\n/tick sprint 60\n/bot mine Bob dirt 3\n/tick sprint 200\n/tick sprint 200\n".getBytes(StandardCharsets.UTF_8));
        }
        // waitFor returns false if the process is still running after 60 seconds.
        assertTrue(console.waitFor(60, TimeUnit.SECONDS), "stops at the end of input");
        String out = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("[BCB] Bot 'Bob' ready\nSprinted 60 ticks\n[BCB] Bob mining 3x dirt\n"), out);
        assertTrue(out.contains("[BCB] Done. Mined 3x dirt\n"), out);
    }
}
