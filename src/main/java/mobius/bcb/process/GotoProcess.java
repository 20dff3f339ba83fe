/*
 * tick() is the only driver: while a flight runs it ticks only the flight; otherwise it checks
 * arrival, ticks the planner until a path exists, then steers toward path[index] with moves chosen
 * by the node's move type. Block breaking is shared through mining and miningPos, so only one
 * MineProcess exists at a time, and penalized keeps growing over the whole walk and is handed to
 * every new plan. The owner reads isDone and isFailed after each tick; cancel, onElytraEnabled and
 * updatePlayer may be called between ticks.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.AStarPathfinder;
import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.pathfinding.Movements;
import mobius.bcb.pathfinding.PathNode;

import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3965;

/**
 * Walks a bot to a goal block.
 *
 * Plans with AStarPathfinder (ticked once per game tick until done) and follows the path node by
 * node with the action pack, breaking, pillaring, bridging and clutching where the move needs it.
 * A goal farther than SEGMENT blocks is reached in stretches toward intermediate points. A node not
 * reached in time is penalized and the path is planned again; MAX_EMPTY_PLANS empty plans in a row
 * fail the walk. With allowElytra, a goal farther than ELYTRA_DISTANCE is first flown to.
 */
public class GotoProcess {
    /** Ticks to reach a node before it is penalized; a block break adds its own duration. */
    private static final int NODE_TIMEOUT = 60;
    /**
     * Only consecutive empty plans count: any usable plan resets the counter.
     */
    private static final int MAX_EMPTY_PLANS = 3;
    /** Horizontal length of one planned stretch toward a far goal. */
    private static final int SEGMENT = 64;
    /**
     * Compared with the horizontal distance from the bot to the goal block's centre.
     */
    private static final double ELYTRA_DISTANCE = 200.0;

    private EntityPlayerMPFake player;
    private final class_2338 goal;
    /**
     * 0 demands the exact goal block; otherwise it bounds each axis separately, see
     * withinTolerance.
     */
    private final int tolerance;

    public boolean allowElytra = false;
    /** Carried for the callers that set it; no walk uses a trident. */
    public boolean allowTrident = false;
    public boolean announceArrival = false;
    /**
     * Positions never to break, given both to every plan and to clearBlocks; callers replace the
     * empty default.
     */
    public Set<class_2338> forbiddenBreak = Collections.emptySet();

    private AStarPathfinder pathfinder = null;
    private List<PathNode> path = null;
    /**
     * The node being walked to; path[0] is where the plan started.
     */
    private int index = 0;
    /**
     * Grounded ticks spent on the current node; negative while a block break is still expected to
     * take time.
     */
    private int nodeTicks = 0;
    private int emptyPlans = 0;
    /**
     * Never cleared, so a node that timed out stays penalized for the rest of the walk.
     */
    private final Set<class_2338> penalized = new HashSet<>();

    private MineProcess mining = null;
    private class_2338 miningPos = null;
    private ElytraProcess elytra = null;
    /**
     * Makes the flight decision happen once per walk, unless onElytraEnabled resets it.
     */
    private boolean elytraChosen = false;
    /**
     * At most one clutch per node; reset when a node is reached.
     */
    private boolean clutchUsed = false;

    private boolean done = false, failed = false;
    private boolean pillaring = false, bridging = false;

    public GotoProcess(EntityPlayerMPFake player, class_2338 goal, int tolerance) {
        this.player = player;
        this.goal = goal;
        this.tolerance = tolerance;
    }

    public void tick() {
        // cancel also sets done, so a cancelled walk ignores further ticks.
        if (done) return;
        class_3218 world = player.method_51469();

        if (elytra != null) {
            elytra.tick();
            if (!elytra.isDone() && !elytra.isFailed()) return;
            // Landed, or the flight failed: walk the rest either way.
            elytra = null;
        }

        // Standing in water counts as footing, for arrival, planning and the node timer alike.
        boolean grounded = player.method_24828() || MovementHelper.isWaterAt(world, player.method_24515());
        // Arrival is checked before the path, so reaching the goal ends the walk even with path
        // nodes left.
        if (grounded && withinTolerance(player.method_24515(), goal)) {
            finish(false);
            return;
        }

        if (path == null) {
            // Only the first pass here can start a flight, because chooseElytra marks itself
            // chosen.
            if (chooseElytra()) return;
            if (pathfinder == null) {
                // Plan only from solid footing, not mid-jump or mid-fall.
                if (!grounded) return;
                startPlan(world);
            }
            // Planning is spread over ticks; the bot waits until the planner reports done.
            pathfinder.tick();
            if (!pathfinder.isDone()) return;
            List<PathNode> planned = pathfinder.getPath();
            pathfinder = null;
            // A path under two nodes has no step beyond the start; three such plans in a row end
            // the walk as failed, which announces "could not reach" when announceArrival is set.
            if (planned.size() < 2) {
                if (++emptyPlans >= MAX_EMPTY_PLANS) finish(true);
                return;
            }
            emptyPlans = 0;
            path = planned;
            // Index 1 skips the start node, which the bot already stands on.
            index = 1;
            nodeTicks = 0;
        }

        if (index >= path.size()) {
            // The stretch or partial path is walked: plan again from here.
            path = null;
            releaseKeys();
            return;
        }

        PathNode node = path.get(index);
        // Reaching a node clears the per-node pillar, bridge and clutch flags for the next one.
        if (reached(world, node)) {
            index++;
            nodeTicks = 0;
            pillaring = bridging = clutchUsed = false;
            return;
        }
        // Only ticks with footing count, so a long fall does not time its node out.
        if (grounded && ++nodeTicks > NODE_TIMEOUT) {
            // The node goes into penalized and the path is dropped, so the next tick plans around
            // it.
            penalizeAndReplan(node);
            return;
        }
        // The previous node is needed by mine-down, pillar and bridge moves, which act relative to
        // where the bot stands.
        execute(world, node, path.get(index - 1));
    }

    // ── Planning ─────────────────────────────────────────────────────────────

    private void startPlan(class_3218 world) {
        class_2338 start = player.method_24515();
        class_1661 inv = player.method_31548();
        // Only horizontal distance decides on a stretch. From (0,64,0) toward (300,70,400) the
        // distance is 500 > 64, so the stretch ends at x = round(300/500*64) = 38, z =
        // round(400/500*64) = 51, and the next plan starts from wherever the bot gets to.
        double dx = goal.method_10263() - start.method_10263(), dz = goal.method_10260() - start.method_10260();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > SEGMENT) {
            int ix = start.method_10263() + (int) Math.round(dx / dist * SEGMENT);
            int iz = start.method_10260() + (int) Math.round(dz / dist * SEGMENT);
            // The stretch end's y is the height the world's method_8624 gives for that column,
            // since the real terrain there is unknown to the plan.
            int iy = world.method_8624(class_2902.class_2903.field_13203, ix, iz);
            pathfinder = new AStarPathfinder(world, inv, start, new class_2338(ix, iy, iz), 0, true);
        } else {
            pathfinder = new AStarPathfinder(world, inv, start, goal, tolerance);
        }
        // Every plan is fed the same growing penalized set.
        pathfinder.setForbiddenBreak(forbiddenBreak);
        pathfinder.setPenalizedNodes(penalized);
    }

    private void penalizeAndReplan(PathNode node) {
        penalized.add(node.pos);
        stopMining();
        releaseKeys();
        path = null;
        pillaring = bridging = false;
    }

    /** Starts an elytra flight when it is allowed, the goal is far enough and the gear is there. */
    private boolean chooseElytra() {
        // elytraChosen is set even when no flight starts, so distance and gear are checked only
        // once per walk.
        if (!allowElytra || elytraChosen) return false;
        elytraChosen = true;
        class_243 pos = player.method_73189();
        double dx = goal.method_10263() + 0.5 - pos.field_1352, dz = goal.method_10260() + 0.5 - pos.field_1350;
        // A goal 150 blocks away stays on foot whatever the gear; at 250 blocks it flies if
        // ElytraProcess finds an elytra and fireworks.
        if (Math.sqrt(dx * dx + dz * dz) <= ELYTRA_DISTANCE || !ElytraProcess.hasElytraAndFireworks(player)) return false;
        // Drops any plan in progress, since the flight replaces it.
        pathfinder = null;
        releaseKeys();
        elytra = new ElytraProcess(player, goal);
        return true;
    }

    // ── Walking the path ─────────────────────────────────────────────────────

    /** Same rule as AStarPathfinder's goal test without xzOnly. */
    private boolean withinTolerance(class_2338 pos, class_2338 target) {
        if (tolerance == 0) return pos.equals(target);
        // Each axis is bounded alone: with tolerance 2, standing at (12,63,9) counts for a goal at
        // (10,64,10).
        return Math.abs(pos.method_10263() - target.method_10263()) <= tolerance
                && Math.abs(pos.method_10264() - target.method_10264()) <= tolerance
                && Math.abs(pos.method_10260() - target.method_10260()) <= tolerance;
    }

    private boolean reached(class_3218 world, PathNode node) {
        class_2338 pos = player.method_24515();
        boolean at = pos.equals(node.pos)
                // A clutch block placed on the landing floor lands the bot one higher.
                || (node.moveType == PathNode.MoveType.FALL_FAR && pos.equals(node.pos.method_10084()));
        // The bot must also stand or swim there, so passing over a node mid-air does not count.
        return at && (player.method_24828() || MovementHelper.isWaterAt(world, pos));
    }

    private void execute(class_3218 world, PathNode node, PathNode prev) {
        switch (node.moveType) {
            case BREAK_WALK, BREAK_JUMP -> {
                // Head block first, then feet block; walking starts only once both are passable.
                if (clearBlocks(world, node, node.pos.method_10084(), node.pos)) moveTo(node.pos, true);
            }
            case MINE_DOWN -> {
                // Breaks the block under the previous node and drops in without jumping.
                if (clearBlocks(world, node, prev.pos.method_10074())) moveTo(node.pos, false);
            }
            case PILLAR_UP -> pillarUp(world, node, prev);
            case BRIDGE -> bridge(world, node, prev);
            case FALL_FAR -> fallFar(world, node);
            default -> moveTo(node.pos, true);
        }
    }

    /** Faces the block's centre and walks to it; jumps when it is higher and the bot stands. */
    private void moveTo(class_2338 target, boolean mayJump) {
        EntityPlayerActionPack ap = actionPack();
        class_243 pos = player.method_73189();
        double dx = target.method_10263() + 0.5 - pos.field_1352, dz = target.method_10260() + 0.5 - pos.field_1350;
        // Turning is skipped within 0.01 of the centre on both axes, where the angle would swing
        // wildly; facing +z gives yaw 0.
        if (Math.abs(dx) > 0.01 || Math.abs(dz) > 0.01) player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        ap.setSneaking(false);
        ap.setSprinting(false);
        // Stops walking within 0.15 blocks of the centre so the bot does not overshoot the node.
        ap.setForward(dx * dx + dz * dz > 0.15 * 0.15 ? 1f : 0f);
        boolean inWater = MovementHelper.isWaterAt(player.method_51469(), player.method_24515());
        // Jumps only toward a higher block, and only when standing or in water.
        if (mayJump && target.method_10264() > player.method_24515().method_10264() && (player.method_24828() || inWater)) {
            player.method_6043();
        }
    }

    /**
     * Breaks the blocking blocks in order, one MineProcess at a time. True once all are passable; a
     * block that may not or cannot be broken penalizes the node.
     */
    private boolean clearBlocks(class_3218 world, PathNode node, class_2338... blocks) {
        for (class_2338 b : blocks) {
            if (MovementHelper.isPassable(world, b)) {
                // A block that became passable while being mined stops its MineProcess.
                if (b.equals(miningPos)) stopMining();
                continue;
            }
            // A forbidden or unbreakable block makes the node impossible, so it is penalized and
            // replanned.
            if (forbiddenBreak.contains(b) || !MovementHelper.canBreak(world, b)) {
                penalizeAndReplan(node);
                return false;
            }
            if (!b.equals(miningPos)) {
                stopMining();
                class_2680 state = world.method_8320(b);
                BotUtils.selectBestMiningTool(player, state);
                float hardness = state.method_26214(world, b);
                // The node's time limit starts after the break's own duration.
                nodeTicks = -(int) Math.ceil(Math.max(hardness, 0) * 30f / BotUtils.bestMiningSpeed(player, state));
                mining = MineProcess.forPos(player, world, b);
                miningPos = b;
            }
            // One mining tick per call; false until every listed block is passable.
            mining.tick();
            return false;
        }
        return true;
    }

    private void stopMining() {
        if (mining != null) mining.cancel();
        mining = null;
        miningPos = null;
    }

    /** Jumps in place and places a block under its feet once they are above the block's top. */
    private void pillarUp(class_3218 world, PathNode node, PathNode prev) {
        pillaring = true;
        // The space above the node must be clear before jumping into it.
        if (!clearBlocks(world, node, node.pos.method_10084())) return;
        int slot = MovementHelper.findPlaceableSlot(player.method_31548());
        if (slot < 0) { penalizeAndReplan(node); return; }
        player.method_31548().method_61496(slot);
        class_243 pos = player.method_73189();
        double dx = prev.pos.method_10263() + 0.5 - pos.field_1352, dz = prev.pos.method_10260() + 0.5 - pos.field_1350;
        // Centres on the previous block within 0.2 first, so the placed block lands under the bot.
        if (player.method_24828() && dx * dx + dz * dz > 0.2 * 0.2) {
            moveTo(prev.pos, false);
            return;
        }
        EntityPlayerActionPack ap = actionPack();
        ap.setForward(0f);
        player.method_36457(90f);
        if (player.method_24828()) {
            player.method_6043();
        } else if (pos.field_1351 >= prev.pos.method_10264() + 1.0
                && MovementHelper.isPassable(world, prev.pos)) {
            click(world, slot, prev.pos.method_10074(), class_2350.field_11036);
        }
    }

    /** Places the floor block of the node against the side of the block the bot stands on, then steps on. */
    private void bridge(class_3218 world, PathNode node, PathNode prev) {
        bridging = true;
        class_2338 floor = node.pos.method_10074();
        if (MovementHelper.isSolid(world, floor)) {
            moveTo(node.pos, false);
            return;
        }
        int slot = MovementHelper.findPlaceableSlot(player.method_31548());
        if (slot < 0) { penalizeAndReplan(node); return; }
        actionPack().setForward(0f);
        // Clicks the face of the block under prev that points toward the node, which puts the new
        // block in the node's floor.
        for (class_2350 side : class_2350.values())
            if (prev.pos.method_10093(side).equals(node.pos)) click(world, slot, prev.pos.method_10074(), side);
    }

    /** Walks off toward the landing and, shortly before it, puts water or a block on the landing floor. */
    private void fallFar(class_3218 world, PathNode node) {
        moveTo(node.pos, false);
        double above = player.method_73189().field_1351 - node.pos.method_10264();
        // At most once per node, and only while airborne, falling, and no more than 4 blocks above
        // the landing.
        if (clutchUsed || player.method_24828() || player.method_18798().field_1351 >= 0 || above > 4) return;
        int slot = findClutchSlot();
        if (slot < 0) return;
        clutchUsed = true;
        player.method_36457(90f);
        click(world, slot, node.pos.method_10074(), class_2350.field_11036);
    }

    /** The first clutch item Movements counts; one outside the hotbar is swapped into slot 8. */
    private int findClutchSlot() {
        class_1661 inv = player.method_31548();
        // Searches slots 0 to 35 in order; a match in 0 to 8 is used where it is.
        for (int i = 0; i < 36; i++) {
            if (!Movements.CLUTCH_ITEMS.contains(inv.method_5438(i).method_7909())) continue;
            if (i < 9) return i;
            class_1799 clutch = inv.method_5438(i).method_7972();
            // Copies are swapped so slot 8 ends up holding the clutch item and its old stack takes
            // the clutch item's place.
            inv.method_5447(i, inv.method_5438(8).method_7972());
            inv.method_5447(8, clutch);
            return 8;
        }
        return -1;
    }

    /** Uses the stack in the hotbar slot on a face of a block, sneaking so containers do not open. */
    private void click(class_3218 world, int slot, class_2338 pos, class_2350 side) {
        EntityPlayerActionPack ap = actionPack();
        player.method_31548().method_61496(slot);
        // The hit point is the centre of the clicked face: the block centre moved half a block
        // along the face's direction.
        class_243 hitVec = class_243.method_24953(pos).method_1019(class_243.method_24954(side.method_62675()).method_1021(0.5));
        ap.setSneaking(true);
        player.field_13974.method_14262(player, world, player.method_31548().method_5438(slot), class_1268.field_5808,
                new class_3965(hitVec, side, pos, false));
        player.method_6104(class_1268.field_5808);
        ap.setSneaking(false);
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    private EntityPlayerActionPack actionPack() { return ((ServerPlayerInterface) player).getActionPack(); }

    private void releaseKeys() {
        EntityPlayerActionPack ap = actionPack();
        ap.setForward(0f);
        ap.setStrafing(0f);
        ap.setSprinting(false);
        ap.setSneaking(false);
    }

    private void finish(boolean fail) {
        // Only finish and the empty-plan rule set done from inside the walk; failed is true just
        // for the empty-plan case.
        done = true;
        failed = fail;
        stopMining();
        releaseKeys();
        // fail picks "could not reach" over "arrived at"; nothing is said unless announceArrival
        // is set.
        if (announceArrival) {
            String at = goal.method_10263() + " " + goal.method_10264() + " " + goal.method_10260();
            BotUtils.broadcast(player, "[BCB] " + player.method_5477().getString()
                    + (fail ? " could not reach " : " arrived at ") + at);
        }
    }

    /**
     * Cancelling neither sets failed nor announces anything.
     */
    public void cancel() {
        done = true;
        stopMining();
        if (elytra != null) elytra.cancel();
        elytra = null;
        releaseKeys();
    }

    /** Makes the elytra choice again at once, now that elytra is allowed. */
    public void onElytraEnabled() {
        // Ignored once the walk is over or a flight is already running.
        if (done || elytra != null) return;
        elytraChosen = false;
        // When a flight starts, the path and any mining are dropped; chooseElytra has already
        // dropped the planner.
        if (chooseElytra()) {
            stopMining();
            path = null;
        }
    }

    public void updatePlayer(EntityPlayerMPFake p) {
        player = p;
        // A MineProcess in progress gets the new player too.
        if (mining != null) mining.updatePlayer(p);
    }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }
    public class_2338 getGoal() { return goal; }
    public boolean isPillaring() { return pillaring; }
    public boolean isBridging() { return bridging; }
    public boolean isElytraFlying() { return elytra != null; }

    /** The block of the path node the bot is heading for, or null. */
    public class_2338 getNextWaypoint() {
        // Null while planning, flying or between stretches; BotController hands this to mob
        // defense.
        return path != null && index < path.size() ? path.get(index).pos : null;
    }
}
