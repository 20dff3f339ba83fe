/*
 * Runs each bot process on the shared server by calling its tick between server ticks: mining,
 * area mining, building, elytra flight, spear charge, mace smash, pursuit and travel between
 * dimensions. It checks the world, the bot's inventory and the process's end state. It also checks
 * the static tests that decide whether a combat move is tried. Each test puts its bots and blocks
 * at its own x so that tests sharing the server stay apart. Many results are read from exact [BCB]
 * chat lines through TestServer.said.
 */
package mobius.bcb.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import carpet.patches.EntityPlayerMPFake;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobius.bcb.LitematicReader;
import mobius.bcb.PortalRegistry;
import mobius.bcb.TestServer;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1642;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class ProcessRulesTest {

    /**
     * Bots stand at block centres on z 0. The given items go into slots 1, 2 and onward, leaving
     * slot 0 empty.
     */
    private static EntityPlayerMPFake bot(String name, int x, double y, String... items) {
        EntityPlayerMPFake bot = TestServer.bot(name, x + 0.5, y, 0.5);
        for (int i = 0; i < items.length; i++) bot.method_31548().method_5447(i + 1, TestServer.stack(items[i], 1));
        return bot;
    }

    private static boolean run(Runnable tick, BooleanSupplier until, int maxTicks) {
        // The process tick runs inside the condition, so every check ticks the process once before
        // the server ticks. The final check in tickUntil runs it once more, giving a process up to
        // maxTicks + 1 ticks. It returns whether the condition held.
        return TestServer.tickUntil(() -> { tick.run(); return until.getAsBoolean(); }, maxTicks);
    }

    private static void set(int x, int y, int z, String block) { TestServer.fill(x, y, z, x, y, z, block); }

    private static class_2338 pos(int x, int y, int z) { return new class_2338(x, y, z); }

    @Nested
    class Mine {
        @Test
        void fullInventoryWithoutStorageStops() {
            EntityPlayerMPFake bot = bot("MineFull", 10000, 64);
            // Slots 0 to 35 all hold 64 dirt, so a mined block has nowhere to go.
            for (int i = 0; i < 36; i++) bot.method_31548().method_5447(i, TestServer.stack("dirt", 64));
            set(10002, 64, 0, "hay_block");
            // Asks for 5, though only one hay block exists; the job still counts that one as
            // collected before stopping on the full inventory.
            MineProcess mp = new MineProcess(bot, class_7923.field_41175.get("hay_block"), 5);
            assertTrue(run(mp::tick, mp::isDone, 3000));
            assertEquals(1, mp.getCollected());
            assertTrue(TestServer.said("[BCB] Inventory full, no storage set. Stopping."));
        }

        @Test
        void aScanThatFindsNothingEndsTheJob() {
            // Finding nothing near x 40000 ends the job with a 0/1 report.
            MineProcess mp = new MineProcess(bot("MineNone", 40000, 64), class_7923.field_41175.get("diamond_ore"), 1);
            assertTrue(run(mp::tick, mp::isDone, 200));
            assertTrue(TestServer.said("[BCB] No diamond_ore found. Collected: 0/1"));
        }

        @Test
        void areaMineWithAStoragePositionButNoContainerCompletes() {
            // The area is one block, the floor beside the bot. Storage is set 20 blocks away with
            // radius 1 but holds no container, and the process must still finish and leave air
            // there.
            AreaMineProcess ap = new AreaMineProcess(bot("AreaNoChest", 40100, 64), pos(40101, 63, 0), pos(40101, 63, 0));
            ap.storagePos = pos(40100, 64, 20);
            ap.storageRadius = 1;
            assertTrue(run(ap::tick, ap::isDone, 300));
            assertEquals("minecraft:air", TestServer.blockAt(40101, 63, 0));
        }
    }

    @Nested
    class Build {
        /** Two layers of stone at x=0 and air at x=1. */
        private LitematicReader.Schematic stoneColumn() throws Exception {
            Path file = TestServer.DIR.resolve("stone_column.litematic");
            // Size 2 by 2 by 1 gives four 2-bit entries at index (y * 1 + z) * 2 + x. Bits 0 to 1
            // hold 1, stone at x 0, y 0. Bits 4 to 5 hold 1, stone at x 0, y 1. Indices 1 and 3
            // stay 0, air.
            TestServer.writeLitematic(file, 2, 2, 1, List.of("minecraft:air", "minecraft:stone"), new long[]{1L | 1L << 4});
            return LitematicReader.load(file, "stone_column");
        }

        @Test
        void missingMaterialsWithoutStorageFails() throws Exception {
            EntityPlayerMPFake bot = bot("BuildPoor", 12000, 64);
            // The bot holds nothing and no storage is given, so one tick is enough for the build
            // to fail.
            BuildProcess bp = new BuildProcess(bot, stoneColumn(), pos(12000, 64, 3), null, 0);
            bp.tick();
            assertTrue(bp.isFailed());
            assertTrue(TestServer.said("[BCB] Missing materials, no storage."));
        }

        @Test
        void wrongBlockInLayerFootprintIsRemovedBeforeTheNextLayer() throws Exception {
            EntityPlayerMPFake bot = bot("BuildClear", 13000, 64);
            set(13000, 64, 3, "stone");
            set(13001, 64, 3, "hay_block");
            // The first layer already has stone where the schematic wants it and hay at x 1 where
            // it wants air. The bot has no stone for the second layer, so it runs until it fails,
            // but by then the hay must be gone and the correct stone kept.
            BuildProcess bp = new BuildProcess(bot, stoneColumn(), pos(13000, 64, 3), null, 0);
            assertTrue(run(bp::tick, bp::isFailed, 600));
            assertEquals("minecraft:air", TestServer.blockAt(13001, 64, 3));
            assertEquals("minecraft:stone", TestServer.blockAt(13000, 64, 3));
        }

        @Test
        void wrongBlockOnASchematicPositionIsReplaced() throws Exception {
            EntityPlayerMPFake bot = bot("BuildSwap", 13100, 64, "stone", "stone");
            set(13100, 64, 3, "hay_block");
            // The bot carries exactly the two stones the column needs, and the hay on the lower
            // schematic position must be swapped for stone.
            BuildProcess bp = new BuildProcess(bot, stoneColumn(), pos(13100, 64, 3), null, 0);
            assertTrue(run(bp::tick, bp::isDone, 1000));
            assertEquals("minecraft:stone", TestServer.blockAt(13100, 64, 3));
            assertEquals("minecraft:stone", TestServer.blockAt(13100, 65, 3));
        }

        @Test
        void storageWithoutEnoughBlocksFailsTheBuild() throws Exception {
            EntityPlayerMPFake bot = bot("BuildShort", 13200, 64);
            set(13200, 64, -3, "chest");
            // The chest is empty, so the build fails with the storage message instead of the plain
            // missing-materials one.
            BuildProcess bp = new BuildProcess(bot, stoneColumn(), pos(13200, 64, 3), pos(13200, 64, -3), 1);
            assertTrue(run(bp::tick, bp::isFailed, 600));
            assertTrue(TestServer.said("[BCB] Missing materials in storage."));
        }

        @Test
        void blocksThatDoNotFitTheInventoryStayInTheChest() throws Exception {
            EntityPlayerMPFake bot = bot("BuildFull", 13300, 64);
            // With every slot full of dirt, the two stones in the chest, enough for the build,
            // must stay there; only the chest is checked after the run, whatever its result.
            for (int i = 0; i < 36; i++) bot.method_31548().method_5447(i, TestServer.stack("dirt", 64));
            set(13300, 64, -3, "chest");
            class_1263 chest = (class_1263) TestServer.world().method_8321(pos(13300, 64, -3));
            chest.method_5447(0, TestServer.stack("stone", 2));
            BuildProcess bp = new BuildProcess(bot, stoneColumn(), pos(13300, 64, 3), pos(13300, 64, -3), 1);
            run(bp::tick, bp::isFailed, 600);
            assertEquals(2, chest.method_5438(0).method_7947());
        }
    }

    @Nested
    class Elytra {
        private ElytraProcess flight(EntityPlayerMPFake bot) {
            // A goal 3000 blocks along x at the bot's height.
            return new ElytraProcess(bot, bot.method_24515().method_10069(3000, 0, 0));
        }

        @Test
        void failsAtOnceInTheNetherAtOrBelow127() {
            EntityPlayerMPFake bot = bot("ElyNether", 14000, 64, "elytra", "firework_rocket");
            // In the nether at y 127 the process fails on its first tick. The
            // class_1304.field_6174 slot, which holds the chestplate in other tests, stays empty.
            bot.changeWorld(TestServer.SERVER.getWorld(class_1937.field_25180), -4000.5, 127, 0.5);
            ElytraProcess ep = flight(bot);
            ep.tick();
            assertTrue(ep.isFailed());
            assertTrue(bot.method_6118(class_1304.field_6174).method_7960());
        }

        @Test
        void outOfRocketsClimbingBelow150Fails() {
            EntityPlayerMPFake bot = bot("ElyLow", 15000, 100, "elytra", "firework_rocket");
            ElytraProcess ep = flight(bot);
            // At y 100 the single rocket is spent climbing and the process fails within 20 ticks.
            assertTrue(run(ep::tick, ep::isFailed, 20));
            assertEquals(0, TestServer.count(bot, "firework_rocket"));
        }

        @Test
        void outOfRocketsClimbingAt150OrAboveCruises() {
            EntityPlayerMPFake bot = bot("ElyHigh", 16000, 200, "elytra", "firework_rocket");
            ElytraProcess ep = flight(bot);
            // At y 200 the rocket is spent too, but the process doesn't fail within 20 ticks and
            // the bot is still gliding.
            assertFalse(run(ep::tick, ep::isFailed, 20));
            assertEquals(0, TestServer.count(bot, "firework_rocket"));
            assertTrue(bot.method_6128());
        }

        @Test
        void aWornOutElytraIsStoredOnLandingWithoutAChestplate() {
            EntityPlayerMPFake bot = bot("ElyWorn", 41000, 64, "elytra");
            bot.method_31548().method_5447(2, TestServer.stack("firework_rocket", 16));
            ElytraProcess ep = flight(bot);
            // Waits until the bot glides before calling method_7974(430) on the worn elytra.
            assertTrue(run(ep::tick, bot::method_6128, 40));
            bot.method_6118(class_1304.field_6174).method_7974(430);
            assertTrue(run(ep::tick, () -> ep.isDone() || ep.isFailed(), 400));
            // With no chestplate to put back on, exactly one elytra is still counted on the bot.
            assertEquals(1, TestServer.count(bot, "elytra"));
        }
    }

    @Nested
    class SpearCharge {
        private static final String[] KIT = {"elytra", "diamond_spear", "firework_rocket"};

        private boolean attempt(EntityPlayerMPFake attacker, EntityPlayerMPFake target, double dx, double dy) {
            // Puts the target dx along x and dy up from the attacker, on z 0.5.
            target.method_5814(attacker.method_73189().field_1352 + dx, attacker.method_23318() + dy, 0.5);
            return SpearChargeProcess.shouldAttempt(attacker, target, true, true);
        }

        @Test
        void horizontalDistanceMustBe25To40() {
            EntityPlayerMPFake a = bot("SpearRange", 17000, 64, KIT), t = bot("SpearRangeT", 17030, 64);
            // 30 blocks is in range; 24 and 41 lie outside 25 to 40.
            assertTrue(attempt(a, t, 30, 0));
            assertFalse(attempt(a, t, 24, 0));
            assertFalse(attempt(a, t, 41, 0));
        }

        @Test
        void heightDifferenceAbove2Refuses() {
            EntityPlayerMPFake a = bot("SpearHeight", 18000, 64, KIT), t = bot("SpearHeightT", 18030, 64);
            // A height difference of 2 is accepted, 3 is refused.
            assertTrue(attempt(a, t, 30, 2));
            assertFalse(attempt(a, t, 30, 3));
        }

        @Test
        void blockWithin5AboveBotRefuses() {
            EntityPlayerMPFake a = bot("SpearRoof", 19000, 64, KIT), t = bot("SpearRoofT", 19030, 64);
            set(19000, 69, 0, "stone");
            // The stone sits 5 above the bot's feet at y 64.
            assertFalse(attempt(a, t, 30, 0));
        }

        private EntityPlayerMPFake lancer(String name, int x, int elytra, int spear) {
            // Elytra and spear go into the given slots and 16 rockets into slot 5, so each test
            // picks its own layout.
            EntityPlayerMPFake a = bot(name, x, 64);
            a.method_31548().method_5447(elytra, TestServer.stack("elytra", 1));
            a.method_31548().method_5447(spear, TestServer.stack("diamond_spear", 1));
            a.method_31548().method_5447(5, TestServer.stack("firework_rocket", 16));
            return a;
        }

        @Test
        void aSpearInTheRocketSlotStillCharges() {
            // The spear starts in slot 0 and the target 30 blocks back along x. Hurting the target
            // only passes if the same hit kills it.
            EntityPlayerMPFake a = lancer("SpearSlot0", 42000, 3, 0), t = bot("SpearSlot0T", 41970, 64);
            SpearChargeProcess sp = new SpearChargeProcess(a, t);
            assertTrue(run(sp::tick, () -> t.method_6032() < 20, 300));
            assertTrue(t.method_6032() <= 0, "a spear hit, not a rocket's");
        }

        @Test
        void anElytraFromSlot0Or1GoesBackWithoutTakingTheRocketsOrSpearsPlace() {
            for (int slot = 0; slot <= 1; slot++) {
                EntityPlayerMPFake a = lancer("SpearEly" + slot, 43000 + 1000 * slot, slot, 12), t = bot("SpearEly" + slot + "T", 42970 + 1000 * slot, 64);
                a.method_5673(class_1304.field_6174, TestServer.stack("diamond_chestplate", 1));
                SpearChargeProcess sp = new SpearChargeProcess(a, t);
                // The worn chestplate must be back on, with one of each item plus 15 rockets left:
                // one rocket spent and nothing lost, whether the elytra came from slot 0 or 1.
                assertTrue(run(sp::tick, sp::isDone, 400));
                assertTrue(a.method_6118(class_1304.field_6174).method_31574(class_7923.field_41178.get("diamond_chestplate")));
                assertEquals(List.of(1, 1, 1, 15), List.of(TestServer.count(a, "diamond_chestplate"), TestServer.count(a, "elytra"),
                        TestServer.count(a, "diamond_spear"), TestServer.count(a, "firework_rocket")), "from slot " + slot);
            }
        }

        @Test
        void missingRocketRefuses() {
            EntityPlayerMPFake a = bot("SpearNoFw", 20000, 64, "elytra", "diamond_spear");
            EntityPlayerMPFake t = bot("SpearNoFwT", 20030, 64);
            assertFalse(attempt(a, t, 30, 0));
        }
    }

    @Nested
    class MaceSmash {
        private static final String[] KIT = {"mace", "elytra", "firework_rocket"};

        private class_1642 zombie(EntityPlayerMPFake near, double dx, double dy) {
            // A zombie in the bot's world, dx along x and dy up from the bot.
            class_1642 z = new class_1642(near.method_51469());
            z.method_5814(near.method_73189().field_1352 + dx, near.method_23318() + dy, 0.5);
            return z;
        }

        @Test
        void rocketSmashHitsWithTheMaceFromSlot0OrAfterTakingItFromTheInventory() {
            // {mace, elytra, rockets}: a mace in the rockets' slot; an elytra in the slot findMace fills.
            int[][] kits = {{0, 1, 2}, {12, 2, 4}};
            for (int i = 0; i < kits.length; i++) {
                EntityPlayerMPFake bot = bot("MaceKit" + i, 44000 + 1000 * i, 64);
                bot.method_31548().method_5447(kits[i][0], TestServer.stack("mace", 1));
                bot.method_31548().method_5447(kits[i][1], TestServer.stack("elytra", 1));
                bot.method_31548().method_5447(kits[i][2], TestServer.stack("firework_rocket", 16));
                class_1642 z = zombie(bot, 5, 0);
                MaceSmashProcess mp = new MaceSmashProcess(bot, z, MaceSmashProcess.Mode.ROCKET);
                // The first hit must come within 300 ticks and kill the zombie outright.
                assertTrue(run(mp::tick, () -> z.method_6032() < 20, 300), "kit " + i);
                assertFalse(z.method_5805(), "one mace smash, kit " + i);
            }
        }

        @Test
        void blockInHeadroomAboveBotRefusesRocketSmash() {
            EntityPlayerMPFake bot = bot("MaceRoof", 21000, 64, KIT);
            class_1642 z = zombie(bot, 5, 0);
            // With open sky the smash is allowed; stone 25 above the bot's feet then refuses it.
            assertTrue(MaceSmashProcess.canRocketSmash(bot, z, true));
            set(21000, 89, 0, "stone");
            assertFalse(MaceSmashProcess.canRocketSmash(bot, z, true));
        }

        @Test
        void blockInHeadroomAboveTargetRefusesRocketSmash() {
            EntityPlayerMPFake bot = bot("MaceTRoof", 22000, 64, KIT);
            set(22005, 80, 0, "stone");
            // The stone lies 16 above the target, 5 along x from the bot.
            assertFalse(MaceSmashProcess.canRocketSmash(bot, zombie(bot, 5, 0), true));
        }

        @Test
        void wallBetweenRefusesRocketSmash() {
            EntityPlayerMPFake bot = bot("MaceWall", 23000, 64, KIT);
            set(23002, 66, 0, "stone");
            // The stone stands between bot and target, two above the bot's feet.
            assertFalse(MaceSmashProcess.canRocketSmash(bot, zombie(bot, 5, 0), true));
        }

        @Test
        void targetFartherThan8RefusesRocketSmash() {
            EntityPlayerMPFake bot = bot("MaceFar", 24000, 64, KIT);
            // A target 8 blocks away is accepted, one 8.5 away is refused.
            assertTrue(MaceSmashProcess.canRocketSmash(bot, zombie(bot, 8, 0), true));
            assertFalse(MaceSmashProcess.canRocketSmash(bot, zombie(bot, 8.5, 0), true));
        }

        @Test
        void resilientByHealthAbove15() {
            class_1642 z = zombie(bot("MaceHp", 25000, 64), 3, 0);
            // 15.5 is resilient and 15 is not: health must exceed 15.
            z.method_6033(15.5f);
            assertTrue(MaceSmashProcess.targetIsResilient(z));
            z.method_6033(15f);
            assertFalse(MaceSmashProcess.targetIsResilient(z));
        }

        @Test
        void resilientByTwoDiamondOrNetheritePieces() {
            class_1642 z = zombie(bot("MaceArmour", 26000, 64), 3, 0);
            z.method_6033(10f);
            z.method_5673(class_1304.field_6174, TestServer.stack("diamond_chestplate", 1));
            // One diamond piece plus iron is not enough. Putting netherite into the second slot
            // makes two and marks the zombie resilient, though both pieces are chestplates.
            z.method_5673(class_1304.field_6166, TestServer.stack("iron_chestplate", 1));
            assertFalse(MaceSmashProcess.targetIsResilient(z));
            z.method_5673(class_1304.field_6166, TestServer.stack("netherite_chestplate", 1));
            assertTrue(MaceSmashProcess.targetIsResilient(z));
        }

        @Test
        void simpleSmashNeeds5BlocksAbove() {
            EntityPlayerMPFake bot = bot("MaceHigh", 27000, 64, "mace");
            // A target 5 below is allowed, one 4.9 below is not.
            assertTrue(MaceSmashProcess.canSimpleSmash(bot, zombie(bot, 1, -5)));
            assertFalse(MaceSmashProcess.canSimpleSmash(bot, zombie(bot, 1, -4.9)));
        }

        @Test
        void simpleSmashNeedsMace() {
            EntityPlayerMPFake bot = bot("MaceNone", 28000, 64, "elytra");
            // An elytra is no mace, so the smash is refused.
            assertFalse(MaceSmashProcess.canSimpleSmash(bot, zombie(bot, 1, -6)));
        }
    }

    @Nested
    class Pursuit {
        @Test
        void cancelAfterTakingTheElytraFromSlot0KeepsEveryItem() {
            EntityPlayerMPFake bot = bot("ChaseSlot0", 46000, 64);
            // Elytra in slot 0, rockets in slot 4, chestplate worn. One tick lets the process take
            // the elytra, and cancelling must give back the chestplate and keep every item.
            bot.method_31548().method_5447(0, TestServer.stack("elytra", 1));
            bot.method_31548().method_5447(4, TestServer.stack("firework_rocket", 16));
            bot.method_5673(class_1304.field_6174, TestServer.stack("diamond_chestplate", 1));
            class_1642 z = new class_1642(bot.method_51469());
            z.method_5814(46010.5, 64, 0.5);
            PursuitProcess pp = new PursuitProcess(bot, z);
            pp.tick();
            pp.cancel();
            assertTrue(bot.method_6118(class_1304.field_6174).method_31574(class_7923.field_41178.get("diamond_chestplate")));
            assertEquals(List.of(1, 1, 16), List.of(TestServer.count(bot, "diamond_chestplate"), TestServer.count(bot, "elytra"),
                    TestServer.count(bot, "firework_rocket")));
        }
    }

    @Nested
    class DimensionalGoto {
        @Test
        void towardNetherWalksIntoNearestNetherPortalAndWaitsInIt() {
            EntityPlayerMPFake bot = bot("DimNether", 30000, 64);
            // The test registers only the farther portal position, yet the bot must end up
            // standing in this nearer portal.
            class_2338 near = pos(30000, 64, -6);
            TestServer.fill(30000, 64, -6, 30000, 65, -6, "nether_portal");
            TestServer.fill(30016, 64, 6, 30016, 65, 6, "nether_portal");
            PortalRegistry.registerNetherPortal(pos(30018, 64, 6));
            DimensionalGotoProcess dg = new DimensionalGotoProcess(bot,
                    pos(3753, 64, -1), DimensionalGotoProcess.TargetDimension.NETHER, 0);
            assertTrue(run(dg::tick, () -> bot.method_24515().equals(near), 300));
            // For 60 more ticks, process and server tick in turn and the bot must not leave the
            // portal.
            for (int i = 0; i < 60; i++) {
                dg.tick();
                TestServer.SERVER.tick(1);
                assertEquals(near, bot.method_24515());
            }
        }

        @Test
        void towardEndUsesEndPortalNotNearerNetherPortalAndBackTheExitPortal() {
            EntityPlayerMPFake bot = bot("DimEnd", 32000, 64);
            // A registered nether portal 3 blocks away is nearer than the end portal, yet the trip
            // to the End must use the end portal. Its registered position is off the portal block
            // by two in x and three in z.
            TestServer.fill(32003, 64, 0, 32003, 65, 0, "nether_portal");
            PortalRegistry.registerNetherPortal(pos(32003, 64, 0));
            set(31960, 64, 0, "end_portal");
            PortalRegistry.registerEndPortal(pos(31958, 64, 3));
            DimensionalGotoProcess dg = new DimensionalGotoProcess(bot,
                    pos(90, 64, 0), DimensionalGotoProcess.TargetDimension.END, 0);
            assertTrue(run(dg::tick, dg::isDone, 600));
            class_3218 end = TestServer.SERVER.getWorld(class_1937.field_25181);
            assertEquals(end, bot.method_51469());
            assertEquals(pos(90, 64, 0), bot.method_24515());
            DimensionalGotoProcess back = new DimensionalGotoProcess(bot,
                    pos(5, 64, 5), DimensionalGotoProcess.TargetDimension.OVERWORLD, 0);
            // The way back gets up to 1200 ticks and must end at the requested overworld position,
            // not just in the overworld.
            assertTrue(run(back::tick, back::isDone, 1200));
            assertEquals(TestServer.world(), bot.method_51469());
            assertEquals(pos(5, 64, 5), bot.method_24515());
        }
    }
}
