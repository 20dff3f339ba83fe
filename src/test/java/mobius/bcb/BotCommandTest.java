/*
 * Drives the /bot command through the shared TestServer: each test types a console line with type,
 * then checks the newest chat line, the bot's BotRegistry entry and the world. Each test places
 * its bots at an x coordinate thousands of blocks from the others, so blocks and dropped items of
 * one test never reach another. Replies sent at once are read right after type returns. Results
 * that come later, such as a spawn becoming ready or a schematic load, are awaited with tickUntil
 * and a tick limit.
 */
package mobius.bcb;

import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import carpet.patches.EntityPlayerMPFake;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1542;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;

import org.junit.jupiter.api.Test;

/** /bot commands typed on the console; the tasks they start are in BotTasksTest and GotoTest. */
class BotCommandTest {

    /**
     * Returns the newest entry of the shared CHAT log, so it needs at least one recorded message,
     * or the index becomes -1.
     */
    private static String last() { return CHAT.get(CHAT.size() - 1); }

    @Test
    void spawnPutsAnOwnedBotWhereTheCallerStands() {
        type("/bot spawn Sam");
        assertEquals("[BCB] Spawning bot 'Sam'...", last());
        // The spawn reply comes at once but the bot only becomes ready later, so readiness is
        // polled with a limit of 60 before its position and owner are compared with the caller's.
        assertTrue(tickUntil(() -> BotRegistry.isReady("Sam"), 60));
        assertEquals(PLAYER.method_24515(), BotRegistry.get("Sam").getPlayer().method_24515());
        assertEquals(PLAYER.method_5667(), BotRegistry.get("Sam").getSettings().ownerUuid);
    }

    @Test
    void killRemovesTheBot() {
        EntityPlayerMPFake b = bot("Doomed", 30000.5, 64, 0.5);
        type("/bot kill Doomed");
        assertEquals("[BCB] Killed bot 'Doomed'", last());
        assertNull(BotRegistry.get("Doomed"));
        // Removal from BotRegistry is immediate, while the server's player list is only checked
        // after two more ticks.
        SERVER.tick(2);
        assertNull(SERVER.method_3760().method_14566("Doomed"));
        assertFalse(b.method_5805());
    }

    @Test
    void listShowsEachBotsTask() {
        bot("Idler", 31000.5, 64, 0.5);
        bot("Worker", 31010.5, 64, 0.5);
        // No tick runs between starting the task and listing it, which is why Worker still shows 0
        // mined.
        type("/bot mine Worker diamond_ore 5");
        type("/bot list");
        assertTrue(said("[BCB] Idler: idle"));
        assertTrue(said("[BCB] Worker: mine diamond_ore (0 mined)"));
    }

    @Test
    void stopEndsTheTaskAndStandsStill() {
        EntityPlayerMPFake b = bot("Halter", 32000.5, 64, 0.5);
        type("/bot goto Halter 32040 64 0");
        SERVER.tick(30);
        type("/bot stop Halter");
        assertEquals("[BCB] Halter stopped", last());
        // Two ticks let the stop take hold; the x recorded then must stay within 1e-9 over the
        // next 20 ticks, proving no leftover movement.
        SERVER.tick(2);
        double x = b.method_73189().field_1352;
        SERVER.tick(20);
        assertEquals(x, b.method_73189().field_1352, 1e-9);
        assertEquals("idle", BotRegistry.get("Halter").getStatus());
    }

    @Test
    void dropEmptiesTheInventory() {
        EntityPlayerMPFake b = bot("Dropper", 33000.5, 64, 0.5);
        // Two different slots are filled so the drop has to cover more than one slot; the search
        // below expects exactly one dropped entity per stack.
        b.method_31548().method_5447(12, stack("stone", 5));
        b.method_31548().method_5447(40, stack("shield", 1));
        type("/bot drop Dropper");
        assertEquals(0, count(b, "stone") + count(b, "shield"));
        // The box reaches 10 blocks either side of the bot's x and z and covers y 60 to 70, and
        // must hold exactly two item entities.
        assertEquals(2, world().method_8390(class_1542.class, new class_238(32990, 60, -10, 33010, 70, 10), e -> true).size());
    }

    @Test
    void setSavesTheSettingsToTheBotsFile() {
        bot("Keeper", 34000.5, 64, 0.5);
        type("/bot set Keeper allowMace true");
        assertEquals("[BCB] Keeper allowMace = true", last());
        type("/bot set Keeper mineStorage 34000 64 9 2");
        // A fresh BotSettings built from the name and the server loads the bot's file again, so
        // these asserts prove both changes were written out, not only held in memory.
        BotSettings reloaded = new BotSettings("Keeper", SERVER);
        assertTrue(reloaded.allowMace);
        assertEquals(new class_2338(34000, 64, 9), reloaded.mineStoragePos);
        assertEquals(2, reloaded.mineStorageRadius);
    }

    @Test
    void originWithoutCoordinatesIsWhereTheCallerStands() {
        bot("Mason", 35000.5, 64, 0.5);
        BuildState state = BotRegistry.get("Mason").getBuildState();
        // A schematic with no blocks and size 1x1x1 is enough to allow setting the origin; with no
        // schematic loaded, origin answers with the error listed in the cases below.
        state.schematic = new LitematicReader.Schematic("empty", List.of(), 1, 1, 1);
        type("/bot build Mason origin");
        assertEquals(PLAYER.method_24515(), state.origin);
        assertEquals(BuildState.Phase.READY, state.phase);
    }

    @Test
    void mistakesAreAnsweredWithAnErrorAndChangeNothing() throws Exception {
        EntityPlayerMPFake b = bot("Careful", 36000.5, 64, 0.5);
        BuildState state = BotRegistry.get("Careful").getBuildState();
        // Each pair is a command and the exact reply it must get; the command also serves as the
        // failure message.
        String[][] cases = {
            {"/bot stop Nobody", "[BCB] Unknown bot 'Nobody'"},
            {"/bot spawn Careful", "[BCB] Bot 'Careful' already exists"},
            {"/bot mine Careful unobtainium", "[BCB] Unknown block 'unobtainium'"},
            {"/bot goto Careful 1 64 1 the_moon", "[BCB] Unknown dimension 'the_moon'"},
            {"/bot attack Careful Ghost", "[BCB] Unknown player 'Ghost'"},
            {"/bot set Careful allowFlight true", "[BCB] Unknown setting 'allowFlight'"},
            {"/bot build Careful origin 1 64 1", "[BCB] Load a schematic first with /bot build Careful <file>"},
            {"/bot build Careful start", "[BCB] Set the origin first with /bot build Careful origin [<x> <y> <z>]"},
        };
        for (String[] c : cases) {
            type(c[0]);
            assertEquals(c[1], last(), c[0]);
        }
        // Stopping right after spawn, with no tick in between, reaches the bot while it is not yet
        // ready.
        type("/bot spawn Pending");
        type("/bot stop Pending");
        assertEquals("[BCB] Bot 'Pending' is not ready yet", last());

        type("/bot build Careful lost.litematic");
        // The missing file is reported only after ticks, so the reply is awaited with a limit of
        // 5; the whole CHAT log is printed on failure.
        assertTrue(tickUntil(() -> said("[BCB] Schematic 'lost.litematic' not found"), 5), CHAT.toString());
        // Three arbitrary bytes make a file that exists but cannot be parsed, so this case gets
        // the read error rather than not found.
        Files.write(DIR.resolve("schematics").resolve("junk.litematic"), new byte[]{1, 2, 3});
        type("/bot build Careful junk.litematic");
        assertTrue(tickUntil(() -> said("[BCB] Could not read 'junk.litematic'"), 5));

        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Replies to this source go to standard output instead of CHAT, so System.out is swapped
        // for a buffer and restored in finally even if execute throws.
        System.setOut(new PrintStream(console, true));
        try {
            SERVER.getCommandDispatcher().execute("bot build Careful", new class_2168(null, SERVER));
        } finally {
            System.setOut(out);
        }
        assertEquals("[BCB] Only a player can use /bot build", console.toString().trim());
        List<String> botChat = new ArrayList<>();
        // Pointing the bot's chat at a list captures exactly what is sent to that bot as the
        // command's source.
        b.chat = botChat::add;
        SERVER.getCommandDispatcher().execute("bot build Careful", new class_2168(b, SERVER));
        assertEquals(List.of("[BCB] Install the BCB client mod to use /bot build with your schematics"), botChat);
        // After every failed command the build state still has no schematic, no origin, the
        // SELECTING phase and an idle status, which is the part about changing nothing.
        assertNull(state.schematic);
        assertNull(state.origin);
        assertEquals(BuildState.Phase.SELECTING, state.phase);
        assertEquals("idle", BotRegistry.get("Careful").getStatus());
    }
}
