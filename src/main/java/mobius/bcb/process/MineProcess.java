/*
 * Runs a per-tick state machine that finds, breaks and counts blocks of one type until targetCount
 * is reached, a scan comes back empty, or the inventory fills with no storage set. Each tick()
 * call moves exactly one phase one step. SCAN fills the shared known list through an incremental
 * scanner and either starts a break or hands off to NAVIGATE. BREAK and CONFIRM count each block
 * that disappears, then route to PICKUP or STORE_ITEMS, which return to SCAN. The break-state,
 * navigation, pickup and store fields are reset by the phase that owns them before another phase
 * reuses them.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2846;
import net.minecraft.class_3218;
import net.minecraft.class_3225;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Collects N blocks of a target type.
 *
 * Breaking sends a START_DESTROY_BLOCK action, waits the computed number of
 * ticks, then sends STOP_DESTROY_BLOCK.
 *
 * Break timing: ticks = ceil(hardness * 30 / digSpeed).
 */
public class MineProcess {
    /**
     * Eye-to-block-centre reach in blocks; REACH_SQ is 4.5 * 4.5 = 20.25, so comparisons use
     * squared distances and need no square root.
     */
    private static final float REACH = 4.5f, REACH_SQ = REACH * REACH;

    private enum Phase { SCAN, BREAK, CONFIRM, PICKUP, STORE_ITEMS, NAVIGATE }

    private EntityPlayerMPFake player;
    private final class_2248 targetBlock;
    private final int targetCount;
    /**
     * Counts blocks seen gone in CONFIRM, not items picked up; tick() finishes once it reaches
     * targetCount.
     */
    private int collected = 0;
    private boolean done = false;
    private Phase phase = Phase.SCAN;

    /**
     * Candidate positions shared by every phase: filled when a scan completes, pruned by SCAN and
     * CONFIRM, and cleared together with the blacklist when every entry is blacklisted.
     */
    private final List<class_2338> known = new ArrayList<>();
    /**
     * Starts true so the first SCAN launches a scan; it stays false after a scan returns nothing,
     * which lets SCAN stop instead of rescanning forever.
     */
    private boolean knownDirty = true;
    /**
     * Non-null while a scan is in progress; tick() advances it before the phase dispatch, so it
     * progresses during every phase, not only SCAN.
     */
    private BotUtils.IncrementalScanner scanner = null;

    // Break state
    private class_2338 currentTarget = null;
    /**
     * breakTick counts ticks since startBreak and is compared with breakDuration; startSent keeps
     * the start action to a single send per attempt.
     */
    private int     breakTick      = 0;
    private int     breakDuration  = 0;
    private boolean startSent      = false;

    // Manual navigation
    private GotoProcess navGoto = null;
    private class_2338 navDest = null;
    private int navTick = 0;
    private static final int NAV_TIMEOUT = 400;
    /**
     * Destinations whose navigation timed out; SCAN skips them when picking a destination, but
     * closestReachable still accepts them.
     */
    private final Set<class_2338> blacklist = new HashSet<>();

    // Pickup
    public  boolean  pickMineItems      = false;
    /**
     * storagePos must be set for a full inventory to lead to STORE_ITEMS; storageRadius is the
     * half-width of the cube searched around it, so 0 checks storagePos alone.
     */
    public  class_2338 storagePos       = null;
    public  int      storageRadius      = 0;
    /**
     * Incremented per confirmed block; a pickup is forced once it reaches PICKUP_INTERVAL, even
     * with target blocks still nearby.
     */
    private int      minedSincePickup   = 0;
    private static final int PICKUP_INTERVAL = 200;
    private static final int NEARBY_R        = 5;
    private GotoProcess  pickupGoto   = null;
    /**
     * Id of the item entity pickupGoto is heading for; -1 means none, so the next PICKUP tick
     * builds a new route.
     */
    private int          pickupTarget = -1;
    private int          pickupTicks  = 0;

    private GotoProcess storeGoto  = null;
    /**
     * Null means the container list still has to be built on the next STORE_ITEMS tick; storeIdx
     * indexes it.
     */
    private List<class_2338> storeChests = null;
    private int      storeIdx      = 0;
    private int      storeTick     = 0;

    public MineProcess(EntityPlayerMPFake player, class_2248 targetBlock, int count) {
        this.player      = player;
        this.targetBlock = targetBlock;
        this.targetCount = count;
    }

    /**
     * Builds a one-block job whose target type is whatever currently stands at pos, and starts
     * breaking it right away with no scan or tool selection. CONFIRM then counts it, making
     * collected equal to targetCount of 1.
     */
    public static MineProcess forPos(EntityPlayerMPFake player, class_3218 world, class_2338 pos) {
        class_2248 block = world.method_8320(pos).method_26204();
        MineProcess mp = new MineProcess(player, block, 1);
        mp.startBreak(world, pos);
        mp.phase = Phase.BREAK;
        return mp;
    }

    /**
     * Order matters: the count check runs before eating or scanning, so a finished job never eats
     * or starts a scan; a successful eat returns early, so that tick neither advances the scanner
     * nor runs the phase.
     */
    public void tick() {
        if (done) return;
        class_3218 world = player.method_51469();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        // Done check FIRST
        if (collected >= targetCount) {
            finish(ap);
            return;
        }

        // Auto-eat
        if (BotUtils.tryEatIfHungry(player, 6)) return;

        // Incremental scan
        if (scanner != null) {
            // isDone is checked again after ticking so results are merged on the same tick the
            // scan finishes.
            if (!scanner.isDone()) scanner.tick();
            if (scanner.isDone()) {
                known.addAll(scanner.getResults());
                scanner = null;
                // A scan that found nothing leaves nothing to rescan for, so SCAN reports it.
                knownDirty = !known.isEmpty();
            }
        }

        switch (phase) {
            case SCAN         -> tickScan(world, ap);
            case BREAK        -> tickBreak(world, ap);
            case CONFIRM      -> tickConfirm(world);
            case PICKUP       -> tickPickup(world, ap);
            case STORE_ITEMS  -> tickStoreItems(world);
            case NAVIGATE     -> tickNavigate(world, ap);
        }
    }

    // ── SCAN ─────────────────────────────────────────────────────────────────

    private void tickScan(class_3218 world, EntityPlayerActionPack ap) {
        // Only positions within 32 blocks on both x and z are rechecked and dropped once no longer
        // targetBlock; farther entries stay as they are.
        known.removeIf(p -> {
            class_2338 bot = player.method_24515();
            int dx = Math.abs(p.method_10263() - bot.method_10263());
            int dz = Math.abs(p.method_10260() - bot.method_10260());
            if (dx < 32 && dz < 32) return !world.method_8320(p).method_27852(targetBlock);
            return false;
        });

        // A new scan starts only when known is empty and no scan has yet come back empty, and this
        // phase returns every tick until it finishes.
        if (known.isEmpty() && scanner == null && knownDirty) {
            // The limit passed is Integer.MAX_VALUE, and the 8 is passed through unchanged to the
            // scanner.
            scanner = new BotUtils.IncrementalScanner(player, world, targetBlock, Integer.MAX_VALUE, 8);
        }
        if (scanner != null) return;

        // Reached only when no scan is running and known is still empty, so the job ends here with
        // the progress message; the "/target" part is left out when targetCount is
        // Integer.MAX_VALUE.
        if (known.isEmpty()) {
            BotUtils.broadcast(player, "[BCB] No " +
                class_7923.field_41175.method_10221(targetBlock).method_12832() +
                " found. Collected: " + collected +
                (targetCount == Integer.MAX_VALUE ? "" : "/" + targetCount));
            ap.setForward(0);
            done = true;
            return;
        }

        // Try reachable target immediately
        class_2338 reachable = closestReachable(world);
        // A block already in reach is broken from where the bot stands, skipping navigation.
        if (reachable != null) {
            selectBestTool(world, reachable);
            startBreak(world, reachable);
            phase = Phase.BREAK;
            return;
        }

        // Navigate to nearest known block
        class_243 botPos = player.method_73189();
        // Picks the non-blacklisted entry with the smallest squared distance from the bot to the
        // block centre.
        class_2338 ore = null;
        double bestDist = Double.MAX_VALUE;
        for (class_2338 p : known) {
            if (blacklist.contains(p)) continue;
            double d = botPos.method_1028(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5);
            if (d < bestDist) { bestDist = d; ore = p; }
        }
        // Every remaining entry is blacklisted. Clearing both lists lets a later SCAN tick start a
        // fresh scan, provided knownDirty is still true.
        if (ore == null) { blacklist.clear(); known.clear(); return; }

        // Walks to a standing spot with a clear view when one exists, otherwise to the block
        // itself; navDest keeps the block so NAVIGATE can tell when it disappears.
        class_2338 navTarget = findLosPosition(world, ore);
        if (navTarget == null) navTarget = ore;
        navDest = ore;
        navTick = 0;
        navGoto = new GotoProcess(player, navTarget, 0);
        phase   = Phase.NAVIGATE;
    }

    // ── BREAK ────────────────────────────────────────────────────────────────
    //
    // START_DESTROY_BLOCK is sent on the first tick; STOP_DESTROY_BLOCK is sent
    // once breakDuration ticks have passed.

    private void tickBreak(class_3218 world, EntityPlayerActionPack ap) {
        // Guards against BREAK being entered without startBreak having set a target.
        if (currentTarget == null) { phase = Phase.SCAN; return; }

        // A block that vanished before the timer ran out (broken by other means, or faster than
        // calculated) goes straight to CONFIRM, where it is counted.
        if (!world.method_8320(currentTarget).method_27852(targetBlock)) {
            phase = Phase.CONFIRM;
            return;
        }

        // breakTick is incremented before the check, so a 1-tick duration sends start and stop on
        // the same tick.
        breakTick++;
        faceBlock(currentTarget);
        ap.setForward(0);
        ap.setSprinting(false);

        class_2350 dir = closestFace(currentTarget);
        class_3225 gamemode = player.field_13974;

        if (!startSent) {
            // First tick: begin breaking
            gamemode.method_14263(
                currentTarget,
                class_2846.class_2847.field_12968,
                dir,
                384,
                0
            );
            startSent = true;
        }

        // The elapsed tick count is passed as the final argument of the stop action; CONFIRM then
        // checks whether the block actually disappeared.
        if (breakTick >= breakDuration) {
            // Time to finish
            gamemode.method_14263(
                currentTarget,
                class_2846.class_2847.field_12973,
                dir,
                384,
                breakTick
            );
            phase = Phase.CONFIRM;
        }
    }

    // ── CONFIRM ──────────────────────────────────────────────────────────────

    private void tickConfirm(class_3218 world) {
        // If the block is still there, startBreak resets breakTick and startSent, so the next
        // BREAK tick sends a fresh start action and waits the full recalculated duration.
        if (currentTarget != null && world.method_8320(currentTarget).method_27852(targetBlock)) {
            // Not broken yet — retry
            startBreak(world, currentTarget);
            phase = Phase.BREAK;
            return;
        }
        // Broken
        collected++;
        known.remove(currentTarget);
        currentTarget = null;
        minedSincePickup++;

        // A full inventory outranks pickup. With storage set, any navigation is cancelled and the
        // store fields are reset so STORE_ITEMS rebuilds its container list; otherwise the whole
        // job ends.
        if (isInventoryFull()) {
            if (storagePos != null) {
                if (navGoto != null) { navGoto.cancel(); navGoto = null; }
                storeChests = null; storeIdx = 0; storeTick = 0;
                phase = Phase.STORE_ITEMS;
            } else {
                BotUtils.broadcast(player, "[BCB] Inventory full, no storage set. Stopping.");
                done = true;
            }
        } else if (pickMineItems && shouldPickup(world)) {
            minedSincePickup = 0;
            phase = Phase.PICKUP;
        } else {
            phase = Phase.SCAN;
        }
    }

    // ── NAVIGATE ─────────────────────────────────────────────────────────────

    private void tickNavigate(class_3218 world, EntityPlayerActionPack ap) {
        // After 400 ticks without reaching the block, the destination is blacklisted so the next
        // SCAN chooses a different one.
        navTick++;
        if (navTick > NAV_TIMEOUT) {
            if (navDest != null) blacklist.add(navDest);
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            navDest = null; navTick = 0; phase = Phase.SCAN; return;
        }

        // Checked every tick while walking, so the bot stops and breaks as soon as any known block
        // comes into reach, even if it is not the destination.
        class_2338 reachable = closestReachable(world);
        if (reachable != null) {
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            navTick = 0;
            selectBestTool(world, reachable);
            startBreak(world, reachable);
            phase = Phase.BREAK;
            return;
        }

        // The destination disappeared while walking, so the route is dropped and SCAN picks again.
        if (navDest != null && !world.method_8320(navDest).method_27852(targetBlock)) {
            if (navGoto != null) { navGoto.cancel(); navGoto = null; }
            navDest = null; navTick = 0; phase = Phase.SCAN; return;
        }

        // A finished or missing route without reaching anything also returns to SCAN, which may
        // choose the same block again.
        if (navGoto != null && !navGoto.isDone()) {
            navGoto.tick();
        } else {
            navGoto = null; navDest = null; navTick = 0;
            phase = Phase.SCAN;
        }
    }

    // ── PICKUP ───────────────────────────────────────────────────────────────

    private void tickPickup(class_3218 world, EntityPlayerActionPack ap) {
        // Looks for item entities in a 16-block cube centred on the bot; the filter keeps only
        // entities for which method_6977 returns false.
        class_243 pos = player.method_73189();
        class_238 box = new class_238(pos.field_1352-8, pos.field_1351-8, pos.field_1350-8,
            pos.field_1352+8, pos.field_1351+8, pos.field_1350+8);
        List<class_1542> items = world.method_18023(class_1299.field_6052, box,
            e -> !e.method_6977());
        pickupTicks++;

        // With nothing left to collect, a full inventory goes to storage when storagePos is set;
        // otherwise the bot returns to SCAN.
        if (items.isEmpty()) {
            if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks = 0; pickupTarget = -1;
            phase = (storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.SCAN;
            return;
        }

        // Caps a pickup run at about 80 ticks (fewer when the close-range branch adds 5 per tick)
        // so unreachable items cannot stall mining.
        if (pickupTicks > 80) {
            if (pickupGoto != null) { pickupGoto.cancel(); pickupGoto = null; }
            pickupTicks = 0; pickupTarget = -1;
            phase = (storagePos != null && isInventoryFull()) ? Phase.STORE_ITEMS : Phase.SCAN;
            return;
        }

        class_1542 nearest = items.stream()
            .min(Comparator.comparingDouble(e -> e.method_73189().method_1025(pos)))
            .orElse(null);
        if (nearest == null) { phase = Phase.SCAN; return; }

        double distSq = nearest.method_73189().method_1025(pos);
        // Squared distance under 2 (about 1.41 blocks) counts as close enough, so the bot just
        // waits for the item; if its route has already finished, pickupTicks grows by 6 per tick
        // instead of 1.
        if (distSq < 2.0) {
            if (pickupGoto != null && pickupGoto.isDone()) pickupTicks += 5;
            return;
        }

        // Replans when the nearest item changes, when there is no route, or when the route has
        // finished but the item is still more than 2 blocks away (squared distance above 4).
        if (nearest.method_5628() != pickupTarget || pickupGoto == null ||
                (pickupGoto.isDone() && distSq > 4.0)) {
            if (pickupGoto != null) pickupGoto.cancel();
            pickupTarget = nearest.method_5628();
            pickupGoto = new GotoProcess(player, nearest.method_24515(), 0);
        }
        if (pickupGoto != null && !pickupGoto.isDone()) pickupGoto.tick();
    }

    // ── STORE ITEMS ──────────────────────────────────────────────────────────

    private void tickStoreItems(class_3218 world) {
        storeTick++;

        // The first STORE_ITEMS tick searches a cube of side 2r+1 around storagePos, so r=2 checks
        // 125 positions. It accepts blocks whose registry path contains "chest" or "shulker_box",
        // or equals "barrel".
        if (storeChests == null) {
            storeChests = new ArrayList<>();
            int r = storageRadius;
            for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
            for (int z = -r; z <= r; z++) {
                class_2338 p = storagePos.method_10069(x, y, z);
                String id = class_7923.field_41175.method_10221(
                    world.method_8320(p).method_26204()).method_12832();
                if (id.contains("chest") || id.equals("barrel") || id.contains("shulker_box"))
                    storeChests.add(p);
            }
            if (storeChests.isEmpty()) { storeChests = null; phase = Phase.SCAN; return; }
            storeIdx = 0; storeTick = 0;
            // The bot walks to the neighbour of the container on one fixed side, with the
            // GotoProcess third argument set to 1.
            storeGoto = new GotoProcess(player, storeChests.get(0).method_10093(class_2350.field_11035), 1);
            return;
        }

        // The route must finish before interaction; storeTick is reset on arrival so the sequence
        // below always starts again from 1.
        if (storeGoto != null && !storeGoto.isDone()) { storeGoto.tick(); return; }
        if (storeGoto != null) { storeGoto = null; storeTick = 0; }

        if (storeIdx >= storeChests.size()) {
            storeChests = null; storeTick = 0;
            phase = Phase.SCAN; return;
        }

        class_2338 chest = storeChests.get(storeIdx);
        // Tick 1 faces the container centre and uses it with an empty stack; tick 2 waits; tick 3
        // deposits into it if it turned out to be a container.
        if (storeTick == 1) {
            class_243 eye = player.method_33571();
            class_243 to  = class_243.method_24953(chest).method_1020(eye);
            double dh = Math.sqrt(to.field_1352*to.field_1352 + to.field_1350*to.field_1350);
            player.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
            player.method_36457((float) -Math.toDegrees(Math.atan2(to.field_1351, dh)));
            class_3965 hit = new class_3965(
                class_243.method_24953(chest), class_2350.field_11036, chest, false);
            player.field_13974.method_14262(player, world, class_1799.field_8037, class_1268.field_5808, hit);
            return;
        }
        if (storeTick < 3) return;

        class_2586 be = world.method_8321(chest);
        if (be instanceof class_1263 cont) BotUtils.depositToChest(player, cont);
        if (player.field_7512 != null) player.method_7346();

        // Another container is visited only while the inventory is still full; otherwise storing
        // ends, returning to PICKUP when pickup is enabled.
        storeIdx++;
        if (isInventoryFull() && storeIdx < storeChests.size()) {
            storeGoto = new GotoProcess(player, storeChests.get(storeIdx).method_10093(class_2350.field_11035), 1);
            storeTick = 0;
        } else {
            storeChests = null; storeTick = 0;
            phase = pickMineItems ? Phase.PICKUP : Phase.SCAN;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private class_2338 closestReachable(class_3218 world) {
        // Returns the first entry in list order that qualifies, not the nearest one.
        class_243 eye = player.method_33571();
        class_2338 bot = player.method_24515();
        for (class_2338 p : known) {
            // The squared distance in whole blocks must not exceed 100, so at most 10 blocks.
            if (bot.method_10262(p) > 100) continue; // 10 blocks max
            if (!world.method_8320(p).method_27852(targetBlock)) continue;
            // For example, a block whose centre is 4 blocks away on x and 2.5 on y gives 16 + 6.25
            // = 22.25 > 20.25, so it is skipped.
            if (eyeDistSq(eye, p) > REACH_SQ) continue;
            if (hasLineOfSight(world, eye, p)) return p;
            // Adjacency override — block right next to the bot
            int dx = Math.abs(p.method_10263() - bot.method_10263());
            int dy = Math.abs(p.method_10264() - bot.method_10264());
            int dz = Math.abs(p.method_10260() - bot.method_10260());
            // A block within one column of the bot and up to two rows above or below it is
            // accepted even when the ray is blocked.
            if (dx <= 1 && dy <= 2 && dz <= 1) return p;
        }
        return null;
    }

    private class_2338 findLosPosition(class_3218 world, class_2338 ore) {
        // Tries 5 × 5 × 3 = 75 standing spots around the ore and returns the first in loop order
        // that has a view, not the closest; the eye is assumed 1.62 above the spot's corner,
        // offset 0.5 on x and z.
        for (int dx = -2; dx <= 2; dx++)
        for (int dz = -2; dz <= 2; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                class_2338 candidate = ore.method_10069(dx, dy, dz);
                if (!MovementHelper.canStandAt(world, candidate)) continue;
                class_243 eye = class_243.method_24954(candidate).method_1031(0.5, 1.62, 0.5);
                if (hasLineOfSight(world, eye, ore)) return candidate;
            }
        }
        return null;
    }

    private boolean hasLineOfSight(class_3218 world, class_243 eye, class_2338 target) {
        class_243 center = class_243.method_24953(target);
        class_3959 ctx = new class_3959(eye, center,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player);
        class_3965 hit = world.method_17742(ctx);
        // The view counts as clear if the ray result's type is field_1333, or if the position the
        // ray stops at is the target itself.
        return hit.method_17783() == class_239.class_240.field_1333 || hit.method_17777().equals(target);
    }

    /**
     * Chooses the face along the axis where the eye is farthest from the block centre; on a tie
     * the vertical axis wins first, then x over z.
     */
    private class_2350 closestFace(class_2338 target) {
        class_243 e = player.method_33571();
        class_243 c = class_243.method_24953(target);
        double dx = e.field_1352 - c.field_1352, dy = e.field_1351 - c.field_1351, dz = e.field_1350 - c.field_1350;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ay >= ax && ay >= az) return dy > 0 ? class_2350.field_11036 : class_2350.field_11033;
        if (ax >= az)             return dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
        return dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    private boolean shouldPickup(class_3218 world) {
        // Past the interval, pickup runs no matter what; otherwise it runs only when none of the
        // 11 × 11 × 11 = 1331 positions around the bot hold targetBlock.
        if (minedSincePickup >= PICKUP_INTERVAL) return true;
        class_2338 p = player.method_24515();
        for (int dx = -NEARBY_R; dx <= NEARBY_R; dx++)
        for (int dy = -NEARBY_R; dy <= NEARBY_R; dy++)
        for (int dz = -NEARBY_R; dz <= NEARBY_R; dz++)
            if (world.method_8320(p.method_10069(dx, dy, dz)).method_27852(targetBlock)) return false;
        return true;
    }

    private boolean isInventoryFull() {
        // The inventory counts as full when none of the first 36 slots is empty; other slot
        // indices are not checked.
        for (int i = 0; i < 36; i++)
            if (player.method_31548().method_5438(i).method_7960()) return false;
        return true;
    }

    private double eyeDistSq(class_243 eye, class_2338 p) {
        double dx = eye.field_1352-(p.method_10263()+0.5), dy = eye.field_1351-(p.method_10264()+0.5), dz = eye.field_1350-(p.method_10260()+0.5);
        return dx*dx+dy*dy+dz*dz;
    }

    private void selectBestTool(class_3218 world, class_2338 pos) {
        BotUtils.selectBestMiningTool(player, world.method_8320(pos));
    }

    // ── BREAK TIMING ─────────────────────────────────────────────────────────
    //
    //   ticks_needed = ceil(hardness * 30 / digSpeed)
    //
    // Instant-break blocks (hardness <= 0): 1 tick
    // Minimum 1 tick for any block.

    private void startBreak(class_3218 world, class_2338 pos) {
        currentTarget = pos;
        breakTick     = 0;
        startSent     = false;
        breakDuration = calcBreakTicks(world, pos);
        faceBlock(pos);
    }

    /**
     * For example, hardness 3 with digSpeed 6 gives ceil(90 / 6) = 15 ticks, and hardness 1.5 with
     * digSpeed 1 gives 45 ticks.
     */
    private int calcBreakTicks(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        float hardness = state.method_26214(world, pos);

        if (hardness <= 0) return 1; // instant-break

        // Use BotUtils tool-aware speed so correct tool speeds up breaking.
        float digSpeed = BotUtils.bestMiningSpeed(player, state);

        // The extra max(1, …) keeps any very small positive quotient at one tick, matching the
        // instant-break case.
        return Math.max(1, (int) Math.ceil((hardness * 30f) / digSpeed));
    }

    /**
     * Yaw and pitch point from the eye to the block centre; faceBlock runs at startBreak and on
     * every BREAK tick so the aim follows the bot as it moves.
     */
    private void faceBlock(class_2338 target) {
        class_243 from = player.method_33571();
        class_243 to   = class_243.method_24953(target);
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        double dh = Math.sqrt(dx*dx + dz*dz);
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    private void finish(EntityPlayerActionPack ap) {
        BotUtils.broadcast(player, "[BCB] Done. Mined " + collected + "x " +
            class_7923.field_41175.method_10221(targetBlock).method_12832());
        ap.setForward(0); ap.setSprinting(false);
        done = true;
    }

    /**
     * Stops the job by setting done and cancels only the navigation route; pickup and store routes
     * are left untouched.
     */
    public void    cancel()   { done = true; if (navGoto != null) navGoto.cancel(); }
    public boolean isDone()   { return done; }
    /**
     * Swaps the player object that every later tick reads; state in the running phase stays as it
     * is.
     */
    public void    updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public int     getCollected() { return collected; }
}
