package mobius.bcb;

import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The README's console session, line by line as typed. */
class ConsoleTest {
    @Test
    void spawnAndMineFromTheConsole() {
        type("/bot spawn Bob");
        type("/tick sprint 60");
        assertTrue(said("[BCB] Bot 'Bob' ready"));
        type("/bot mine Bob dirt 3");
        type("/tick sprint 200");
        assertTrue(said("[BCB] Done. Mined 3x dirt"));
    }
}
