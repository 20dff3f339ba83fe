/*
 * Mines every position in the inclusive box spanned by two corners, advancing one step per tick()
 * call through a phase state machine. NEXT prunes cleared targets and picks the nearest one, then
 * either starts breaking it when within reach or hands movement to a GotoProcess in NAVIGATE.
 * BREAK aims the player and sends a start and a finish action spaced by a computed tick count.
 * After a block is found gone, the process can chase nearby item entities (PICKUP) or, when
 * storagePos is set and the inventory is full, walk to containers near storagePos and deposit
 * (STORE_ITEMS). Counters and goto objects are shared fields reset on each phase entry, and the
 * caller must keep calling tick() until isDone() reports true.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mobius.bcb.BotUtils;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2846;
import net.minecraft.class_3218;
import net.minecraft.class_3225;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

public class AreaMineProcess {

    /**
     * Compared as REACH * REACH against a squared distance, so the real limit is 20.25 squared
     * blocks.
     */
    private static final double REACH = 4.5;

    private final EntityPlayerMPFake player;
    /**
     * Filled once in x, then y, then z order; tickNext removes entries whose state reports
     * method_26215.
     */
    private final List<class_2338> targets;

    private enum Phase { NEXT, NAVIGATE, BREAK, PICKUP, STORE_ITEMS, DONE }
    private Phase phase = Phase.NEXT;
    private boolean done = false;

    private class_2338 current = null;
    private GotoProcess gotoProcess = null;
    private int breakTick = 0;
    private int breakDuration = 0;
    /**
     * Ensures the start action is sent once per block, even though tickBreak runs every tick.
     */
    private boolean breakStartSent = false;

    /**
     * Caller-set options; leaving storagePos null turns off every storing branch.
     */
    public boolean pickMineItems = false;
    public class_2338 storagePos = null;
    public int storageRadius = 0;

    /**
     * Corners may come in any order because min and max normalise them: (5,10,2) and (3,10,4) give
     * x 3..5, y 10, z 2..4, which is nine positions.
     */
    public AreaMineProcess(EntityPlayerMPFake player, class_2338 corner1, class_2338 corner2) {
        this.player = player;
        int minX = Math.min(corner1.method_10263(), corner2.method_10263());
        int minY = Math.min(corner1.method_10264(), corner2.method_10264());
        int minZ = Math.min(corner1.method_10260(), corner2.method_10260());
        int maxX = Math.max(corner1.method_10263(), corner2.method_10263());
        int maxY = Math.max(corner1.method_10264(), corner2.method_10264());
        int maxZ = Math.max(corner1.method_10260(), corner2.method_10260());

        targets = new ArrayList<>();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    targets.add(new class_2338(x, y, z));
    }

    /**
     * Does nothing once done is set; each call runs at most one phase handler.
     */
    public void tick() {
        if (done) return;
        class_3218 world = player.method_51469();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        switch (phase) {
            case NEXT:     tickNext(world); break;
            case NAVIGATE: tickNavigate(world, ap); break;
            case BREAK:    tickBreak(world, ap); break;
            case PICKUP:   tickPickup(world, ap); break;
            case STORE_ITEMS: tickStoreItems(world); break;
            default: break;
        }
    }

    /**
     * Pruning happens before the empty check, so completion is detected as soon as every target
     * reports method_26215.
     */
    private void tickNext(class_3218 world) {
        targets.removeIf(p -> world.method_8320(p).method_26215());
        if (targets.isEmpty()) {
            // A final store that found no container comes back here with storeOnDone set and
            // completes.
            if (storagePos != null && !storeOnDone) {
                phase = Phase.STORE_ITEMS;
                storeTick = 0;
                storeChests = null;
                storeOnDone = true;
            } else {
                BotUtils.broadcast(player, "[BCB] Area mine complete!");
                done = true;
            }
            return;
        }
        class_243 eye = player.method_33571();
        class_2338 playerPos = player.method_24515();
        // Nearest remaining block, vertical distance weighted double
        current = targets.stream()
            .filter(p -> !world.method_8320(p).method_26215())
            .min(Comparator.comparingInt(p ->
                Math.abs(p.method_10263() - playerPos.method_10263()) +
                Math.abs(p.method_10260() - playerPos.method_10260()) +
                Math.abs(p.method_10264() - playerPos.method_10264()) * 2))
            .orElse(null);
        if (current == null) { done = true; return; }
        // Squared eye distance to the point method_24953 builds from current; within reach,
        // breaking starts this tick with no movement.
        if (eye.method_1025(class_243.method_24953(current)) <= REACH * REACH) {
            startBreak(world);
        } else {
            gotoProcess = new GotoProcess(player, current, 1);
            phase = Phase.NAVIGATE;
        }
    }

    private void tickNavigate(class_3218 world, EntityPlayerActionPack ap) {
        // The target is rechecked after the walk because it may have been cleared meanwhile;
        // breaking then starts wherever the walk left the player.
        if (gotoProcess != null && !gotoProcess.isDone()) { gotoProcess.tick(); return; }
        gotoProcess = null;
        if (world.method_8320(current).method_26215()) { phase = Phase.NEXT; return; }
        startBreak(world);
    }

    /**
     * The tool is selected before hardness and speed are read, so the duration is computed with
     * the tool just chosen.
     */
    private void startBreak(class_3218 world) {
        BotUtils.selectBestMiningTool(player, world.method_8320(current));
        class_2680 state = world.method_8320(current);
        float hard = state.method_26214(world, current);
        float speed = BotUtils.bestMiningSpeed(player, state);
        // Break time in ticks
        breakDuration = hard <= 0f ? 1 : Math.max(1, (int) Math.ceil(hard / speed * 20));
        breakTick = 0;
        breakStartSent = false;
        phase = Phase.BREAK;
    }

    private void tickBreak(class_3218 world, EntityPlayerActionPack ap) {
        // A vanished block ends BREAK: a full inventory with storage set goes to STORE_ITEMS,
        // otherwise PICKUP with fresh counters, or NEXT.
        if (world.method_8320(current).method_26215()) {
            if (storagePos != null && isInventoryFull()) {
                phase = Phase.STORE_ITEMS;
                storeTick = 0;
                storeChests = null;
            } else {
                phase = pickMineItems ? Phase.PICKUP : Phase.NEXT;
                if (pickMineItems) { pickupTicks = 0; pickupGoto = null; }
            }
            return;
        }
        class_243 eye = player.method_33571();
        class_243 toBlock = class_243.method_24953(current).method_1020(eye);
        double dh = Math.sqrt(toBlock.field_1352 * toBlock.field_1352 + toBlock.field_1350 * toBlock.field_1350);
        // Yaw is atan2(-dx, dz) and pitch is minus atan2(dy, horizontal distance); a target at dx
        // = -1, dz = 0 gives yaw 90 degrees.
        player.method_36456((float) Math.toDegrees(Math.atan2(-toBlock.field_1352, toBlock.field_1350)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(toBlock.field_1351, dh)));
        // Forward movement and sprinting are cleared so the player stays in place while the break
        // progresses.
        ap.setForward(0f); ap.setSprinting(false);
        class_3225 im = player.field_13974;
        if (!breakStartSent) {
            im.method_14263(current,
                class_2846.class_2847.field_12968,
                class_2350.field_11036, 384, 0);
            breakStartSent = true;
        }
        breakTick++;
        // Once breakDuration ticks have passed, the second action is sent with the elapsed tick
        // count and control returns to NEXT.
        if (breakTick >= breakDuration) {
            im.method_14263(current,
                class_2846.class_2847.field_12973,
                class_2350.field_11036, 384, breakTick);
            phase = Phase.NEXT;
        }
    }

    private GotoProcess pickupGoto = null;
    private int pickupTicks = 0;
    private int pickupTarget = -1;
    /**
     * The scan box is a cube reaching 8 blocks each way from the player; PICKUP_WAIT caps a pickup
     * phase at 80 counted ticks.
     */
    private static final int PICKUP_RADIUS = 8;
    private static final int PICKUP_WAIT   = 80;

    private void tickPickup(class_3218 world, EntityPlayerActionPack ap) {
        class_243 pos = player.method_73189();
        class_238 scanBox = new class_238(
            pos.field_1352 - PICKUP_RADIUS, pos.field_1351 - PICKUP_RADIUS, pos.field_1350 - PICKUP_RADIUS,
            pos.field_1352 + PICKUP_RADIUS, pos.field_1351 + PICKUP_RADIUS, pos.field_1350 + PICKUP_RADIUS);

        // Item entities of type field_6052 in the box, skipping any for which method_6977 is true.
        List<class_1542> items = world.method_18023(
            class_1299.field_6052, scanBox, e -> !e.method_6977());
        pickupTicks++;

        if (items.isEmpty()) {
            if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks = 0; pickupTarget = -1;
            phase = (storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.NEXT;
            return;
        }
        // Timeout exit; like the empty case it cancels any walk and prefers storing when the
        // inventory is full.
        if (pickupTicks > PICKUP_WAIT) {
            if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks = 0; pickupTarget = -1;
            phase = (storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.NEXT;
            return;
        }

        class_1542 nearest = items.stream()
            .min(Comparator.comparingDouble(e -> e.method_73189().method_1025(pos)))
            .orElse(null);
        if (nearest == null) { phase = Phase.NEXT; return; }

        double distSq = nearest.method_73189().method_1025(pos);
        // Closer than about 1.41 blocks the player just waits; if the walk has ended, each tick
        // counts 6, so the wait runs out after about fourteen ticks instead of eighty.
        if (distSq < 2.0) {
            if (pickupGoto != null && pickupGoto.isDone()) pickupTicks += 5;
            return;
        }
        class_2338 itemPos = nearest.method_24515();
        // A new walk starts when the nearest item changes, when none exists, or when the previous
        // walk ended still more than 2 blocks away.
        if (nearest.method_5628() != pickupTarget || pickupGoto == null
                || (pickupGoto.isDone() && distSq > 4.0)) {
            if (pickupGoto != null) pickupGoto.cancel();
            pickupTarget = nearest.method_5628();
            pickupGoto = new GotoProcess(player, itemPos, 0);
        }
        if (pickupGoto != null && !pickupGoto.isDone()) pickupGoto.tick();
    }

    private GotoProcess storeGoto = null;
    private int storeTick = 0;
    private List<class_2338> storeChests = null;
    private int storeChestIdx = 0;
    private boolean storeOnDone = false;

    private void tickStoreItems(class_3218 world) {
        storeTick++;

        // A null list means containers must be rescanned: the cube of side 2r + 1 around
        // storagePos, so radius 0 checks only storagePos itself.
        if (storeChests == null) {
            storeChests = new ArrayList<>();
            int r = storageRadius;
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        class_2338 p = storagePos.method_10069(x, y, z);
                        String id = class_7923.field_41175
                            .method_10221(world.method_8320(p).method_26204()).method_12832();
                        // Matching uses the registry id path, so any id containing chest or
                        // shulker_box counts, plus exactly barrel.
                        if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box"))
                            storeChests.add(p);
                    }
            // With no container found, NEXT either resumes mining or, on the final trip, completes
            // because storeOnDone is already set.
            if (storeChests.isEmpty()) { phase = Phase.NEXT; return; }
            storeChestIdx = 0;
            // The walk goal is the neighbour of the container on the side given by field_11035.
            storeGoto = new GotoProcess(player, storeChests.get(0).method_10093(class_2350.field_11035), 1);
            return;
        }

        if (storeGoto != null && !storeGoto.isDone()) { storeGoto.tick(); return; }
        // storeTick restarts at 0 after the walk, so the use happens on the next tick.
        if (storeGoto != null) { storeGoto = null; storeTick = 0; }

        // Safety exit when every listed container has been visited.
        if (storeChestIdx >= storeChests.size()) {
            storeChests = null; storeTick = 0;
            phase = Phase.NEXT;
            return;
        }

        class_2338 chestPos = storeChests.get(storeChestIdx);

        // First tick at the chest: face it and open it; deposit a couple of ticks later
        if (storeTick == 1) {
            class_243 eye = player.method_33571();
            class_243 to = class_243.method_24953(chestPos).method_1020(eye);
            double dh = Math.sqrt(to.field_1352*to.field_1352 + to.field_1350*to.field_1350);
            player.method_36456((float)Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
            player.method_36457((float)-Math.toDegrees(Math.atan2(to.field_1351, dh)));
            // Uses the block with an empty stack and hand field_5808 through method_14262, aimed
            // at the container's face field_11036.
            class_3965 hit = new class_3965(
                class_243.method_24953(chestPos), class_2350.field_11036, chestPos, false);
            player.field_13974.method_14262(
                player, world, class_1799.field_8037, class_1268.field_5808, hit);
            return;
        }
        // Tick 2 is an idle gap; depositing happens from tick 3.
        if (storeTick < 3) return;

        class_2586 be = world.method_8321(chestPos);
        // A position whose block entity is not a class_1263 is skipped, but the index still
        // advances.
        if (be instanceof class_1263 inv)
            BotUtils.depositToChest(player, inv);

        if (player.field_7512 != null) player.method_7346();

        storeChestIdx++;
        // Another container is visited only while the inventory stays full; otherwise the trip
        // ends and mining or pickup resumes.
        if (isInventoryFull() && storeChestIdx < storeChests.size()) {
            storeGoto = new GotoProcess(player, storeChests.get(storeChestIdx).method_10093(class_2350.field_11035), 1);
            storeTick = 0;
        } else {
            storeChests = null; storeTick = 0;
            if (storeOnDone) {
                BotUtils.broadcast(player, "[BCB] Area mine complete!");
                done = true;
            } else {
                phase = pickMineItems ? Phase.PICKUP : Phase.NEXT;
            }
        }
    }

    /**
     * Returns false at the first slot from 0 to 35 whose stack reports method_7960.
     */
    private boolean isInventoryFull() {
        for (int i = 0; i < 36; i++)
            if (player.method_31548().method_5438(i).method_7960()) return false;
        return true;
    }

    public boolean isDone() { return done; }
    /**
     * Counts the list as last pruned by tickNext, so blocks cleared since then are still included.
     */
    public int remaining() { return targets.size(); }
}
