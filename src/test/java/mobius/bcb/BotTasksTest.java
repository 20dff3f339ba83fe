/*
 * Runs each long task end to end on the shared TestServer: a /bot command starts it as a player
 * would, the server ticks until the completion message is in CHAT, and then blocks, inventories or
 * health are checked. Every test works at its own x coordinate so the worlds they change never
 * overlap. A BeforeAll hook writes a schematic file before the server's first tick, because the
 * build test reads the schematic listing the server asks for after the player joined. Tick limits
 * are upper bounds, and a failing wait prints the whole CHAT log.
 */
package mobius.bcb;

import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import carpet.patches.EntityPlayerMPFake;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1548;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each task of BotController, started with /bot as a player would, gets its result in the world. */
class BotTasksTest {

    /**
     * Places a chest block and returns the block entity at that position as an inventory, so tests
     * can fill it or count its contents.
     */
    private static class_1263 chest(int x, int y, int z) {
        fill(x, y, z, x, y, z, "chest");
        return (class_1263) world().method_8321(new class_2338(x, y, z));
    }

    /**
     * Adds up the counts of every slot holding the item; a one-item stack is built only to get the
     * item to compare against.
     */
    private static int countIn(class_1263 inv, String item) {
        int n = 0;
        for (int i = 0; i < inv.method_5439(); i++) if (inv.method_5438(i).method_31574(stack(item, 1).method_7909())) n += inv.method_5438(i).method_7947();
        return n;
    }

    @Test
    void minesIntoItsInventoryAndStoresWhenFull() {
        EntityPlayerMPFake b = bot("Miner", 10000.5, 64, 0.5);
        // Slots 0 to 34 full of cobblestone leave very little room, so mining soon fills the
        // inventory and forces a trip to the storage chest.
        for (int i = 0; i < 35; i++) b.method_31548().method_5447(i, stack("cobblestone", 64));
        fill(10001, 64, 0, 10001, 64, 0, "gold_ore");
        fill(9999, 64, 0, 9999, 64, 0, "gold_ore");
        // Three gold ores right next to the bot, one per ore the mine command asks for.
        fill(10000, 64, -1, 10000, 64, -1, "gold_ore");
        class_1263 chest = chest(10000, 64, 5);
        type("/bot set Miner pickMineItems true");
        // The storage is the chest placed at 10000 64 5, with radius 1.
        type("/bot set Miner mineStorage 10000 64 5 1");
        type("/bot mine Miner gold_ore 3");
        assertTrue(tickUntil(() -> said("[BCB] Done. Mined 3x gold_ore"), 1500), CHAT.toString());
        // A picked-up ore may already have been moved into the chest, so chest and inventory are
        // counted together.
        assertTrue(countIn(chest, "gold_ore") + count(b, "gold_ore") >= 1, "a mined ore's item was picked up");
        assertTrue(countIn(chest, "cobblestone") > 0, "the full inventory went into the storage chest");
    }

    @Test
    void minesAnAreaOut() {
        bot("Digger", 11000.5, 64, 0.5);
        // The corners span x 11002 to 11003, y 62 to 63 and z -1 to 1, twelve blocks that the loop
        // below requires to be air.
        type("/bot minearea Digger 11002 63 -1 11003 62 1");
        assertTrue(tickUntil(() -> said("[BCB] Area mine complete!"), 1500), CHAT.toString());
        for (int x = 11002; x <= 11003; x++) for (int y = 62; y <= 63; y++) for (int z = -1; z <= 1; z++)
            assertEquals("minecraft:air", blockAt(x, y, z));
    }

    /** A 3x2x3 hut (cobblestone floor, oak_planks above), put in Player's schematics folder before the
     *  first tick, so the listing the server asks for after Player joined has it. */
    @BeforeAll
    static void putSchematicInPlayersFolder() throws Exception {
        long states = 0;
        // Two bits per cell for 18 cells fill 36 bits of one long: cells 0 to 8 get palette index
        // 1 (cobblestone) and cells 9 to 17 get index 2 (oak_planks), so i = 0 adds 1 and i = 9
        // adds 2 << 18; no cell uses index 0, so every cell is filled.
        for (int i = 0; i < 18; i++) states |= (long) (i < 9 ? 1 : 2) << (i * 2);
        writeLitematic(DIR.resolve("schematics").resolve("hut.litematic"), 3, 2, 3,
            List.of("minecraft:air", "minecraft:cobblestone", "minecraft:oak_planks"), new long[]{states});
    }

    @Test
    void buildsASchematicLayerByLayerFetchingBlocksFromStorage() {
        EntityPlayerMPFake b = bot("Builder", 12000.5, 64, 0.5);
        b.method_31548().method_5447(0, stack("cobblestone", 9));
        // The bot holds 9 cobblestone, exactly the floor, while the 9 planks of the top layer must
        // be fetched from this chest, which has one spare.
        chest(12010, 64, 8).method_5447(0, stack("oak_planks", 10));
        // With no file name, build answers with the list of the player's schematics.
        type("/bot build Builder");
        assertTrue(said("[BCB] Schematics: hut.litematic"), CHAT.toString());
        type("/bot build Builder hut.litematic");
        assertTrue(tickUntil(() -> said("[BCB] Loaded hut.litematic: 3x2x3, 18 blocks"), 5), CHAT.toString());
        // Origin 12006 64 6 puts the hut at x 12006 to 12008, y 64 to 65 and z 6 to 8, the cells
        // checked at the end; the storage chest at 12010 64 8 is outside that footprint.
        type("/bot build Builder origin 12006 64 6");
        type("/bot build Builder storage 12010 64 8 1");
        type("/bot build Builder start");
        assertEquals(BuildState.Phase.BUILDING, BotRegistry.get("Builder").getBuildState().phase);
        assertTrue(tickUntil(() -> said("[BCB] Build complete!"), 2000), CHAT.toString());
        // Wider than 2, the bot stands on the floor inside the top layer's targets while it builds them.
        for (int x = 12006; x <= 12008; x++) for (int z = 6; z <= 8; z++) {
            assertEquals("minecraft:cobblestone", blockAt(x, 64, z));
            assertEquals("minecraft:oak_planks", blockAt(x, 65, z));
        }
        // Once the build completes, the phase returns to READY.
        assertEquals(BuildState.Phase.READY, BotRegistry.get("Builder").getBuildState().phase);
    }

    @Test
    void reachesAGoalInTheNetherThroughAPortal() {
        // Two portal blocks stacked 4 blocks east of the bot give the way into the dimension of
        // the goal; the last assert checks the bot's world is the one the server returns for that
        // key.
        fill(13004, 64, 0, 13004, 65, 0, "nether_portal");
        EntityPlayerMPFake b = bot("Traveller", 13000.5, 64, 0.5);
        type("/bot goto Traveller 1630 64 5 the_nether");
        assertTrue(tickUntil(() -> said("[BCB] Traveller arrived at 1630 64 5"), 1500), CHAT.toString());
        assertSame(SERVER.getWorld(class_1937.field_25180), b.method_51469());
    }

    /**
     * Puts elytra, rockets and the weapon in slots 3 to 5 and allows elytra; each attack test then
     * turns on its own weapon setting.
     */
    private static EntityPlayerMPFake armed(String name, double x, String weapon) {
        EntityPlayerMPFake b = bot(name, x, 64, 0.5);
        b.method_31548().method_5447(3, stack("elytra", 1));
        b.method_31548().method_5447(4, stack("firework_rocket", 16));
        b.method_31548().method_5447(5, stack(weapon, 1));
        type("/bot set " + name + " allowElytra true");
        return b;
    }

    @Test
    void spearChargeHurtsAPlayer() {
        armed("Lancer", 14030.5, "diamond_spear");
        EntityPlayerMPFake target = bot("Knight", 14000.5, 64, 0.5);
        type("/bot set Lancer allowSpear true");
        type("/bot attack Lancer Knight");
        assertTrue(tickUntil(() -> target.method_6032() < 20, 200));
        assertTrue(target.method_6032() <= 0, "one charge hit, far more than a melee hit");
    }

    @Test
    void maceSmashHurtsAPlayer() {
        EntityPlayerMPFake b = armed("Smasher", 15005.5, "mace");
        EntityPlayerMPFake target = bot("Anvil", 15000.5, 64, 0.5);
        type("/bot set Smasher allowMace true");
        type("/bot attack Smasher Anvil");
        assertTrue(tickUntil(() -> b.method_73189().field_1351 > 80, 100), "rockets up before the dive");
        assertTrue(tickUntil(() -> target.method_6032() < 20, 300));
    }

    @Test
    void elytraPursuitHurtsAPlayer() {
        armed("Hunter", 16008.5, "diamond_sword");
        EntityPlayerMPFake target = bot("Prey", 16000.5, 64, 0.5);
        type("/bot attack Hunter Prey");
        assertTrue(tickUntil(() -> target.method_6032() < 20, 300));
    }

    @Test
    void aHungryBotEats() {
        EntityPlayerMPFake b = bot("Eater", 17000.5, 64, 0.5);
        b.method_31548().method_5447(20, stack("bread", 2));
        // Lowers the bot's value through method_7580 to 5; the bot passes if that value rises
        // above 5 within 60 ticks and exactly one of the two bread is gone.
        b.method_7344().method_7580(5);
        assertTrue(tickUntil(() -> b.method_7344().method_7586() > 5, 60));
        assertEquals(1, count(b, "bread"));
    }

    @Test
    void aSwellingCreeperNextToAWorkingBotIsWalledOff() {
        EntityPlayerMPFake b = bot("Guard", 18000.5, 64, 0.5);
        b.method_31548().method_5447(0, stack("cobblestone", 8));
        // Two obsidian blocks to mine keep the bot busy when the creeper shows up, so the guard
        // reacts during a task.
        fill(18000, 64, -1, 18000, 65, -1, "obsidian");
        type("/bot mine Guard obsidian 2");
        class_1548 creeper = new class_1548(world());
        // The creeper stands two blocks east of the bot, so the wall block is expected at 18001 64
        // 0, between them, and the bot's health must stay exactly 20.
        creeper.method_5814(18002.5, 64, 0.5);
        world().method_8649(creeper);
        assertTrue(tickUntil(() -> !creeper.method_5805(), 100), "the creeper went off");
        assertEquals("minecraft:cobblestone", blockAt(18001, 64, 0));
        assertEquals(20f, b.method_6032(), "the placed block took the blast");
    }
}
