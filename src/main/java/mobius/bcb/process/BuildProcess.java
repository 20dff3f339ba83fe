/*
 * Drives a Carpet fake player through a layer-by-layer build of a litematic schematic anchored at
 * an absolute origin, as a state machine that advances one step per tick() call. NEXT_LAYER scans
 * each layer into positions to place and blocks to break. BUILD_LAYER places blocks, walking with
 * GotoProcess, and CLEAR_LAYER breaks blocks with AreaMineProcess; both hand control back to
 * NEXT_LAYER, and only a scan that finds nothing advances to the next Y. When the inventory lacks
 * blocks for a layer, a storage trip visits containers around storageCenter and takes items before
 * rescanning. After the last layer, CLEANUP breaks leftover blocks that are not part of the
 * schematic and sets done, and any failure sets failed, which stops all further work.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mobius.bcb.BotUtils;
import mobius.bcb.LitematicReader;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Schematic build via litematic data.
 * Works layer by layer, ensures complete per layer, remove wrong blocks, then moves up.
 */
public class BuildProcess {

    /**
     * Half-width of the box around the player's feet block in which findPlacement accepts targets,
     * checked on each axis separately.
     */
    private static final int SCAN_RADIUS = 4;
    // Placement/break reach in blocks, measured from the eyes
    private static final double REACH = 4.5;
    /**
     * Ticks skipped after each placement: with 2, BUILD_LAYER places at most every third tick
     * (place, count 2 to 1, count 1 to 0, place).
     */
    private static final int PLACE_COOLDOWN = 2;

    private final EntityPlayerMPFake player;
    private final LitematicReader.Schematic schematic;
    /**
     * World position added to every schematic-relative block position; layer Ys and all scan boxes
     * are offset from it.
     */
    private final class_2338 origin;
    /**
     * Centre of the container search; when null, a layer that lacks materials fails the build
     * instead of fetching them.
     */
    private final class_2338 storageCenter;
    private final int storageRadius;

    private final Set<class_2338> schematicSet;    // all schematic positions (absolute)
    private final List<Integer> layerYs;          // sorted absolute Y values (schematic layers)

    /**
     * Bounding size along X, Y and Z; the removal and cleanup scans walk this footprint starting
     * at origin.
     */
    private final int schemW, schemH, schemL;

    private enum Phase {
        NEXT_LAYER,
        BUILD_LAYER,
        CLEAR_LAYER,
        NEED_MATERIALS,
        NAVIGATE_STORAGE,
        LOOT_STORAGE,
        RETURN_TO_BUILD,
        CLEANUP, DONE
    }

    /**
     * tick dispatches on this value and the handlers reassign it.
     */
    private Phase phase = Phase.NEXT_LAYER;
    private boolean done = false, failed = false;

    // Build iteration
    private int layerIndex = 0;          // Index into layerYs
    /**
     * Absolute Y of the layer being worked; the sentinel only holds until the first NEXT_LAYER
     * tick sets it.
     */
    private int currentLayerY = Integer.MIN_VALUE;
    /**
     * Schematic positions of the current layer still to place; BUILD_LAYER prunes it as correct
     * blocks appear.
     */
    private List<class_2338> layerRemaining = new ArrayList<>();
    /**
     * Non-air positions of the current layer to break; CLEAR_LAYER prunes it as they turn to air.
     */
    private List<class_2338> layerToRemove = new ArrayList<>();

    private int placeCooldown = 0;

    // Processes
    private AreaMineProcess breakProcess = null;
    /**
     * Shared by the build, clear, cleanup and storage phases; each handler replaces it when its
     * goal changes, and phase switches cancel it or set it to null.
     */
    private GotoProcess gotoProcess = null;

    // Current movement target
    private class_2338 currentGoal = null;

    // Resource Storage
    private Map<class_2248, Integer> neededBlocks = new LinkedHashMap<>();
    /**
     * Containers found around storageCenter, in scan order (x, then y, then z ascending), which is
     * also the order in which they are visited.
     */
    private List<class_2338> storageChests = new ArrayList<>();
    /**
     * Index of the container being looted; once it reaches the list size, the storage trip ends.
     */
    private int chestIndex = 0;
    /**
     * Ticks spent at the current container: 1 opens it, 2 waits, 3 takes items; it is reset to 0
     * after each container.
     */
    private int storageTick = 0;

    /**
     * Precomputes the absolute position set and the sorted layer list; the world is not read here.
     */
    public BuildProcess(EntityPlayerMPFake player, LitematicReader.Schematic schematic,
                        class_2338 origin, class_2338 storageCenter, int storageRadius) {
        this.player = player;
        this.schematic = schematic;
        this.origin = origin;
        this.storageCenter = storageCenter;
        this.storageRadius = storageRadius;

        this.schematicSet = new HashSet<>();
        // Positions are stored as absolute coordinates, so membership tests compare world
        // positions directly.
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            schematicSet.add(origin.method_10081(b.pos()));

        this.schemW = schematic.widthX;
        this.schemH = schematic.heightY;
        this.schemL = schematic.lengthZ;

        // Layer list: sorted absolute Y values, built from the bottom up.
        Set<Integer> ys = new TreeSet<>();
        // The TreeSet sorts the values and drops duplicates: with origin Y 64, blocks at relative
        // Y 0 and 2 and height 3, the layers are 64, 65 and 66, and the loop below adds the middle
        // one.
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            ys.add(origin.method_10264() + b.pos().method_10264());
        // Include every Y within the schematic height, even without blocks
        for (int y = 0; y < schemH; y++)
            ys.add(origin.method_10264() + y);
        this.layerYs = new ArrayList<>(ys);
    }

    // TICK

    public void tick() {
        // Once finished or failed, later calls do nothing, so callers can keep ticking and poll
        // isDone and isFailed.
        if (done || failed) return;
        class_3218 world = player.method_51469();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        // Exactly one phase handler runs per call.
        switch (phase) {
            case NEXT_LAYER -> tickNextLayer(world);
            case BUILD_LAYER -> tickBuildLayer(world, ap);
            case CLEAR_LAYER -> tickClearLayer(world, ap);
            case NEED_MATERIALS -> tickNeedMaterials(world);
            case NAVIGATE_STORAGE -> tickNavigateStorage(world, ap);
            case LOOT_STORAGE -> tickLootStorage(world);
            case RETURN_TO_BUILD -> tickReturnToBuild(world, ap);
            case CLEANUP -> tickCleanup(world);
            case DONE -> {
            }
        }
    }

    // NEXT_LAYER

    private void tickNextLayer(class_3218 world) {
        // With every layer handled, the cleanup sweep runs next.
        if (layerIndex >= layerYs.size()) {
            phase = Phase.CLEANUP;
            return;
        }

        currentLayerY = layerYs.get(layerIndex);

        // Positions of this schematic layer not yet placed correctly and free of a breakable block
        layerRemaining.clear();
        for (LitematicReader.SchematicBlock b : schematic.blocks) {
            int worldY = origin.method_10264() + b.pos().method_10264();
            if (worldY != currentLayerY) continue;
            class_2338 wp = origin.method_10081(b.pos());
            if (!isCorrectlyPlaced(world, wp) && !MovementHelper.canBreak(world, wp))
                layerRemaining.add(wp);
        }

        // Blocks in this world layer that do NOT belong to the schematic, or breakable wrong blocks
        // on schematic positions -> remove
        layerToRemove.clear();
        for (int x = 0; x < schemW; x++)
            for (int z = 0; z < schemL; z++) {
                // The relative Y is currentLayerY minus origin Y, which puts the footprint scan on
                // the absolute layer.
                class_2338 wp = origin.method_10069(x, currentLayerY - origin.method_10264(), z);
                // Precedence groups this as (not a schematic position, or wrong and breakable) and
                // not air, so a correct block and air never enter the list.
                if ((!schematicSet.contains(wp) || !isCorrectlyPlaced(world, wp) && MovementHelper.canBreak(world, wp))
                        && !world.method_8320(wp).method_26215())
                    layerToRemove.add(wp);
            }

        if (layerRemaining.isEmpty() && layerToRemove.isEmpty()) {
            // Nothing to place or remove on this layer
            layerIndex++;
            return;
        }

        // Needed block check (for this layer only)
        computeNeededForLayer(world);
        // Materials are checked before any placing or breaking starts on this layer.
        if (!neededBlocks.isEmpty()) {
            if (storageCenter == null) {
                BotUtils.broadcast(player, "[BCB] Missing materials, no storage.");
                failed = true;
                return;
            }
            phase = Phase.NEED_MATERIALS;
            return;
        }

        phase = Phase.BUILD_LAYER;
        // Clearing the goal makes BUILD_LAYER's first tick start a fresh walk.
        currentGoal = null;
    }

    // BUILD_LAYER - Build all blocks in the given layer

    private void tickBuildLayer(class_3218 world, EntityPlayerActionPack ap) {
        // Remove completed blocks from the list
        layerRemaining.removeIf(wp -> isCorrectlyPlaced(world, wp));

        // Every free position of the layer is placed before any wrong block in it is broken.
        if (layerRemaining.isEmpty()) {
            // Layer placed -> remove wrong blocks
            phase = Phase.CLEAR_LAYER;
            currentGoal = null;
            // A walk still running is cancelled, so CLEAR_LAYER starts from its own target.
            if (gotoProcess != null) {
                gotoProcess.cancel();
                gotoProcess = null;
            }
            return;
        }

        // Place block (if in range and support block available)
        if (placeCooldown > 0) {
            placeCooldown--;
        } else {
            // findPlacement can move an item into hotbar slot 8 even when it returns null.
            Placement p = findPlacement(world);
            // A target whose full cube overlaps the player's bounding box is not placed on this
            // tick.
            if (p != null && player.method_5829().method_994(new class_238(p.targetPos()))) {
                // The target holds the bot: jump, as pillaring does, and place it once the feet
                // are above its top.
                if (player.method_24828()) player.method_6043();
            } else if (p != null) {
                doPlace(world, p);
                placeCooldown = PLACE_COOLDOWN;
            }
        }

        // Approach: only move closer to the nearest missing block of this layer
        class_2338 nearest = findNearestInList(layerRemaining);
        if (nearest != null) {
            // The walk goal is the position directly above the nearest missing block.
            class_2338 standTarget = nearest.method_10084();
            // A new walk starts only when the goal changes or the previous walk has ended;
            // otherwise the same walk keeps ticking.
            if (!standTarget.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = standTarget;
                // Runs before each new walk and moves schematic blocks out of hotbar slots 0 to 7.
                protectSchematicBlocksInHotbar();
                gotoProcess = new GotoProcess(player, standTarget, 2);
                // The field receives this same set object, so later changes to schematicSet would
                // be seen through it.
                gotoProcess.forbiddenBreak = schematicSet;
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    // CLEAR_LAYER - Remove wrong blocks from the current layer

    private void tickClearLayer(class_3218 world, EntityPlayerActionPack ap) {
        // Positions that are already air, through this bot's breaking or otherwise, drop out
        // first.
        layerToRemove.removeIf(wp -> world.method_8320(wp).method_26215());

        if (layerToRemove.isEmpty()) {
            // Layer cleared -> NEXT_LAYER checks it again, builds what the removed blocks freed and
            // moves on once it is complete
            phase = Phase.NEXT_LAYER;
            currentGoal = null;
            if (gotoProcess != null) {
                gotoProcess.cancel();
                gotoProcess = null;
            }
            return;
        }

        // Continue breaking
        if (breakProcess != null) {
            // An ongoing break finishes before another target is chosen, and returning here pauses
            // walking meanwhile.
            if (!breakProcess.isDone()) {
                breakProcess.tick();
                return;
            }
            breakProcess = null;
        }

        // Break in reach
        class_243 eyePos = player.method_33571();
        // Takes the first in-reach entry in list order, not the nearest; reach is measured from
        // the eyes to the block centre against REACH squared, 20.25.
        for (class_2338 wp : layerToRemove) {
            if (world.method_8320(wp).method_26215()) continue;
            if (eyePos.method_1025(class_243.method_24953(wp)) > REACH * REACH) continue;
            // A one-block area, since both corners are the same position.
            breakProcess = new AreaMineProcess(player, wp, wp);
            // Ticked at once so the break starts on this same tick.
            breakProcess.tick();
            return;
        }

        // First walk to a wrong block
        class_2338 nearest = findNearestInList(layerToRemove);
        if (nearest != null) {
            // The walk goal is the wrong block itself here, not the position above it.
            if (!nearest.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = nearest;
                gotoProcess = new GotoProcess(player, nearest, 2);
                gotoProcess.forbiddenBreak = schematicSet;
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    // PLACEMENT

    private record Placement(class_2338 targetPos, class_2338 supportPos,
                             class_2350 faceToClick, class_243 hitVec, int hotbarSlot) {
    }

    /**
     * Returns the first entry of layerRemaining that lies near the feet, has its block somewhere
     * in slots 0 to 35 and has a neighbour that can be clicked within reach; it returns null when
     * none qualifies.
     */
    private Placement findPlacement(class_3218 world) {
        // Reach from the eyes
        class_243 eyePos = player.method_33571();

        // Only blocks from the current layer that are
        // within SCAN_RADIUS blocks of the player's standing position
        class_2338 center = player.method_24515();

        for (class_2338 wp : layerRemaining) {
            if (isCorrectlyPlaced(world, wp)) continue;
            // Skips entries from another layer; layerRemaining is built for currentLayerY only.
            if (wp.method_10264() != currentLayerY) continue;
            // At most SCAN_RADIUS blocks away on each axis
            if (Math.abs(wp.method_10263() - center.method_10263()) > SCAN_RADIUS) continue;
            if (Math.abs(wp.method_10260() - center.method_10260()) > SCAN_RADIUS) continue;
            if (Math.abs(wp.method_10264() - center.method_10264()) > SCAN_RADIUS) continue;

            class_2680 desired = getSchematicBlock(wp);
            // A negative slot means no stack of the block is in slots 0 to 35, so this target is
            // skipped.
            int slot = findHotbarSlot(desired.method_26204());
            if (slot < 0) continue;

            for (class_2350 dir : class_2350.values()) {
                class_2338 support = wp.method_10093(dir);
                class_2680 ss = world.method_8320(support);
                if (ss.method_26215()) continue;
                // Air is never used as support, and neither is a schematic position that holds the
                // wrong block.
                if (schematicSet.contains(support) && !isCorrectlyPlaced(world, support)) continue;

                class_2350 faceToClick = dir.method_10153();
                // The click point is the centre of the support face that points at the target: for
                // target (0,64,0) and support (0,63,0), the face points up and the hit is
                // (0.5,63.5,0.5) plus (0,0.5,0), which is (0.5,64,0.5).
                class_243 hitVec = class_243.method_24953(support)
                        .method_1019(class_243.method_24954(faceToClick.method_62675()).method_1021(0.5));

                // Only attempt placement if the hit position is within reach
                if (eyePos.method_1025(hitVec) > REACH * REACH) continue;

                // The first direction in enum order that passes every check wins.
                return new Placement(wp, support, faceToClick, hitVec, slot);
            }
        }
        return null;
    }

    /**
     * Selects the slot, turns the view toward the hit point, sends a block interaction on the
     * support face with the main-hand stack, then swings the main hand.
     */
    private void doPlace(class_3218 world, Placement p) {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        player.method_31548().method_61496(p.hotbarSlot());

        class_243 eyePos = player.method_33571();
        class_243 toHit = p.hitVec().method_1020(eyePos);
        double dh = Math.sqrt(toHit.field_1352 * toHit.field_1352 + toHit.field_1350 * toHit.field_1350);
        // Yaw is atan2(-dx, dz) in degrees: a hit straight along +Z gives 0, and one straight
        // along -X gives 90.
        player.method_36456((float) Math.toDegrees(Math.atan2(-toHit.field_1352, toHit.field_1350)));
        // Pitch is minus the elevation angle: a hit 1 below and 1 away horizontally gives
        // atan2(-1, 1) = -45, so the pitch is 45.
        player.method_36457((float) -Math.toDegrees(Math.atan2(toHit.field_1351, dh)));
        ap.setSneaking(true);

        // The false flag marks the hit as not being inside a block.
        class_3965 hit = new class_3965(p.hitVec(), p.faceToClick(), p.supportPos(), false);
        // The stack passed is the main-hand stack, the one just selected.
        player.field_13974.method_14262(player, world, player.method_6047(), class_1268.field_5808, hit);
        player.method_6104(class_1268.field_5808);
        ap.setSneaking(false);
    }

    // CLEANUP

    private List<class_2338> cleanupList = null;

    /**
     * Builds the list on the first call and afterwards only prunes it; each tick it finishes a
     * break, starts one on the first in-reach entry, or walks toward the nearest entry.
     */
    private void tickCleanup(class_3218 world) {
        if (cleanupList == null) {
            cleanupList = new ArrayList<>();
            // Scan the entire area
            for (int x = 0; x < schemW; x++)
                for (int y = 0; y < schemH + 10; y++)
                    for (int z = 0; z < schemL; z++) {
                        // The scan runs from origin Y up to ten layers past the schematic height
                        // over the X/Z footprint; schematic positions are never listed, even when
                        // they hold a wrong block.
                        class_2338 wp = origin.method_10069(x, y, z);
                        if (!schematicSet.contains(wp) && !world.method_8320(wp).method_26215())
                            cleanupList.add(wp);
                    }
            // An empty first scan finishes the build at once.
            if (cleanupList.isEmpty()) {
                BotUtils.broadcast(player, "[BCB] Build complete!");
                stopMovement();
                done = true;
                return;
            }
        }
        // Entries that have become air are dropped before checking for completion.
        cleanupList.removeIf(wp -> world.method_8320(wp).method_26215());
        if (cleanupList.isEmpty()) {
            BotUtils.broadcast(player, "[BCB] Build complete!");
            stopMovement();
            done = true;
            return;
        }

        if (breakProcess != null) {
            if (!breakProcess.isDone()) {
                breakProcess.tick();
                return;
            }
            breakProcess = null;
        }
        class_243 eyePos = player.method_33571();
        for (class_2338 wp : cleanupList) {
            if (world.method_8320(wp).method_26215()) continue;
            if (eyePos.method_1025(class_243.method_24953(wp)) > REACH * REACH) continue;
            breakProcess = new AreaMineProcess(player, wp, wp);
            breakProcess.tick();
            return;
        }

        // First walk to a wrong block
        class_2338 nearest = findNearestInList(cleanupList);
        if (nearest != null) {
            if (!nearest.equals(currentGoal) || gotoProcess == null || gotoProcess.isDone()) {
                currentGoal = nearest;
                gotoProcess = new GotoProcess(player, nearest, 2);
                gotoProcess.forbiddenBreak = schematicSet;
            }
            if (!gotoProcess.isDone()) gotoProcess.tick();
        }
    }

    // RESOURCE MANAGEMENT

    private void computeNeededForLayer(class_3218 world) {
        // Rebuilt from scratch on each call, in the order in which blocks first appear in
        // layerRemaining.
        neededBlocks.clear();
        for (class_2338 wp : layerRemaining) {
            class_2248 block = getSchematicBlock(wp).method_26204();
            // Air positions need no item.
            if (block == class_2246.field_10124) continue;
            neededBlocks.merge(block, 1, Integer::sum);
        }
        // Subtracts what slots 0 to 35 already hold: 20 stone positions with 12 stone in the
        // inventory leave 8, and with 25 stone the value clamps to 0 and the entry is removed
        // below.
        neededBlocks.replaceAll((b, total) -> Math.max(0, total - countItem(b)));
        neededBlocks.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private void tickNeedMaterials(class_3218 world) {
        storageChests.clear();
        int r = storageRadius;
        // Scans a cube of (2r+1)^3 positions, 343 for r = 3, once per storage trip.
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    class_2338 p = storageCenter.method_10069(x, y, z);
                    if (isContainer(world, p))
                        storageChests.add(p);
                }
        // Finding no container in the cube fails the build.
        if (storageChests.isEmpty()) {
            BotUtils.broadcast(player, "[BCB] No chests found.");
            failed = true;
            return;
        }
        chestIndex = 0;
        storageTick = 0;
        // The goal is the container's neighbour on one fixed side, the same side for every
        // container.
        gotoProcess = new GotoProcess(player, storageChests.get(0).method_10093(class_2350.field_11035), 1);
        phase = Phase.NAVIGATE_STORAGE;
    }

    private void tickNavigateStorage(class_3218 world, EntityPlayerActionPack ap) {
        // Looting starts once the walk reports done; this handler does not check where the player
        // stands.
        if (gotoProcess != null && !gotoProcess.isDone()) {
            gotoProcess.tick();
            return;
        }
        gotoProcess = null;
        // Reset so that the first LOOT tick counts 1, the tick that opens the container.
        storageTick = 0;
        phase = Phase.LOOT_STORAGE;
    }

    private void tickLootStorage(class_3218 world) {
        // Incremented before the checks, so the end-of-trip check below also runs on a tick where
        // storageTick becomes 1.
        storageTick++;
        if (neededBlocks.isEmpty() || chestIndex >= storageChests.size()) {
            // Every chest was visited and blocks still lack: another trip would find no more.
            if (!neededBlocks.isEmpty()) {
                BotUtils.broadcast(player, "[BCB] Missing materials in storage.");
                failed = true;
                return;
            }
            phase = Phase.RETURN_TO_BUILD;
            return;
        }
        class_2338 chestPos = storageChests.get(chestIndex);
        // First tick: aims at the container's centre and interacts with it using an empty stack,
        // then returns.
        if (storageTick == 1) {
            class_243 eye = player.method_33571();
            class_243 to = class_243.method_24953(chestPos).method_1020(eye);
            double dh = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
            player.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
            player.method_36457((float) -Math.toDegrees(Math.atan2(to.field_1351, dh)));
            class_3965 hit = new class_3965(class_243.method_24953(chestPos), class_2350.field_11036, chestPos, false);
            player.field_13974.method_14262(player, world, class_1799.field_8037, class_1268.field_5808, hit);
            return;
        }
        // Tick 2 only waits; items are taken on tick 3.
        if (storageTick < 3) return;
        class_2586 be = world.method_8321(chestPos);
        // Items are read from and written back to the block entity's inventory directly; a
        // container without an inventory block entity yields nothing but still counts as visited.
        if (be instanceof class_1263 inv) {
            // Stops scanning slots as soon as nothing more is needed.
            for (int slot = 0; slot < inv.method_5439() && !neededBlocks.isEmpty(); slot++) {
                class_1799 stack = inv.method_5438(slot);
                if (stack.method_7960()) continue;
                // Items that are not block items map to air and are skipped.
                class_2248 b = class_2248.method_9503(stack.method_7909());
                if (b == class_2246.field_10124) continue;
                Integer need = neededBlocks.get(b);
                if (need == null) continue;
                // Takes at most what is still needed and rewrites the slot with the rest. Taking
                // 10 from a stack of 64 leaves 54; taking the whole stack leaves a count of 0.
                // What does not fit in the inventory stays in the chest.
                int take = Math.min(need, stack.method_7947());
                class_1799 taken = stack.method_46651(take);
                player.method_31548().method_7394(taken);
                // What the inventory refused stays in taken and is subtracted here: needing 10
                // from a stack of 64 with room for only 6 leaves 4 in taken, so take becomes 6,
                // the slot keeps 58 and 4 are still needed.
                take -= taken.method_7947();
                inv.method_5447(slot, stack.method_46651(stack.method_7947() - take));
                int rem = need - take;
                if (rem <= 0) neededBlocks.remove(b);
                else neededBlocks.put(b, rem);
            }
        }
        // Closes the open container screen, if any, before moving on.
        if (player.field_7512 != null) player.method_7346();
        chestIndex++;
        // Walks to the next chest only while chests remain and something is still needed.
        // Otherwise storageTick returns to 0 and the next tick's check switches to
        // RETURN_TO_BUILD, or fails the build when blocks still lack.
        if (chestIndex < storageChests.size() && !neededBlocks.isEmpty()) {
            gotoProcess = new GotoProcess(player, storageChests.get(chestIndex).method_10093(class_2350.field_11035), 1);
            phase = Phase.NAVIGATE_STORAGE;
        }
        storageTick = 0;
    }

    /**
     * Waits for any walk still running, then hands control to NEXT_LAYER to rescan; coming from
     * LOOT the walk is already null, so the switch happens on the first tick and BUILD_LAYER's
     * approach walks back.
     */
    private void tickReturnToBuild(class_3218 world, EntityPlayerActionPack ap) {
        if (gotoProcess != null && !gotoProcess.isDone()) {
            gotoProcess.tick();
            return;
        }
        gotoProcess = null;
        phase = Phase.NEXT_LAYER; // re-evaluate layer
    }

    // HELPER

    private boolean isCorrectlyPlaced(class_3218 world, class_2338 wp) {
        // Compares the block type only, so the right block with other properties counts as placed;
        // a position outside the schematic is compared with air.
        return world.method_8320(wp).method_27852(getSchematicBlock(wp).method_26204());
    }

    /**
     * Searches all schematic blocks linearly on every call; a relative position with no entry
     * gives the default state of air.
     */
    private class_2680 getSchematicBlock(class_2338 worldPos) {
        class_2338 rel = worldPos.method_10059(origin);
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            if (b.pos().equals(rel)) return b.state();
        return class_2246.field_10124.method_9564();
    }

    private class_2338 findNearestInList(List<class_2338> list) {
        class_2338 p = player.method_24515();
        // Manhattan distance with the Y difference weighted three times: a block 2 east and 1 up
        // scores 5, one 4 north on the same level scores 4 and is chosen.
        return list.stream().min(Comparator.comparingInt(wp -> Math.abs(wp.method_10263() - p.method_10263()) + Math.abs(wp.method_10260() - p.method_10260()) + Math.abs(wp.method_10264() - p.method_10264()) * 3)).orElse(null);
    }

    /**
     * Adds up the stacks of the block's item across slots 0 to 35, hotbar included.
     */
    private int countItem(class_2248 block) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (!s.method_7960() && class_2248.method_9503(s.method_7909()) == block) n += s.method_7947();
        }
        return n;
    }

    /**
     * Returns a hotbar slot from 0 to 8 holding the block, or swaps the first matching stack from
     * slots 9 to 35 into slot 8; returns -1 when there is none.
     */
    private int findHotbarSlot(class_2248 block) {
        for (int i = 0; i < 9; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (!s.method_7960() && class_2248.method_9503(s.method_7909()) == block) return i;
        }
        for (int i = 9; i < 36; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (!s.method_7960() && class_2248.method_9503(s.method_7909()) == block) {
                // Slot 8 is copied before being overwritten, so its previous stack lands in the
                // slot the block came from; an empty copy is stored as the empty stack.
                class_1799 old = player.method_31548().method_5438(8).method_7972();
                player.method_31548().method_5447(8, s.method_7972());
                player.method_31548().method_5447(i, old.method_7960() ? class_1799.field_8037 : old);
                return 8;
            }
        }
        return -1;
    }

    private boolean isContainer(class_3218 world, class_2338 pos) {
        // Matches by registry path: any id that contains chest or shulker_box, or equals barrel.
        String id = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204()).method_12832();
        return id.contains("chest") || id.equals("barrel") || id.contains("shulker_box");
    }

    /**
     * Moves every hotbar stack whose block appears anywhere in the schematic into the main
     * inventory.
     */
    private void protectSchematicBlocksInHotbar() {
        Set<class_2248> needed = new HashSet<>();
        for (LitematicReader.SchematicBlock b : schematic.blocks)
            needed.add(b.state().method_26204());
        // Slot 8 is left alone; findHotbarSlot swaps blocks into it.
        for (int i = 0; i < 8; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (!s.method_7960() && needed.contains(class_2248.method_9503(s.method_7909()))) {
                // Each matching stack goes to the first empty slot from 9 to 35; with no free slot
                // it stays where it is.
                for (int m = 9; m < 36; m++)
                    if (player.method_31548().method_5438(m).method_7960()) {
                        player.method_31548().method_5447(m, s.method_7972());
                        player.method_31548().method_5447(i, class_1799.field_8037);
                        break;
                    }
            }
        }
    }

    /**
     * Zeroes forward and strafe input, stops sprinting and cancels any walk; in this class it is
     * called only when the build completes.
     */
    private void stopMovement() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f);
        ap.setStrafing(0f);
        ap.setSprinting(false);
        player.method_5728(false);
        if (gotoProcess != null) {
            gotoProcess.cancel();
            gotoProcess = null;
        }
    }

    public boolean isDone() {
        return done;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getProgress() {
        // Layer numbers are 1-based and clamped: with 5 layers, index 5 after the last layer shows
        // 5/5, and an empty layer list shows 0/0.
        return "Layer " + Math.min(layerIndex + 1, layerYs.size()) + "/" + layerYs.size();
    }
}
