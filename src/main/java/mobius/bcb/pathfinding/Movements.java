package mobius.bcb.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3610;
import net.minecraft.class_3612;

/**
 * Generates valid successor nodes from a given position, accounting for terrain.
 * Supports: walk, jump, fall, dig-through, pillar up/bridge (if block in inv), swim, mine down.
 */
public final class Movements {

    private Movements() {}

    // Cardinal + diagonal horizontal directions
    private static final int[][] DIRS = {
            {1,0}, {-1,0}, {0,1}, {0,-1},
            {1,1}, {1,-1}, {-1,1}, {-1,-1}
    };

    /**
     * One successor: the target position, the cost of this single step and the move that reaches
     * it.
     */
    public record Candidate(class_2338 pos, double cost, PathNode.MoveType type) {}

    /**
     * Return all successor candidates for {@code pos} that can be reached in one step.
     * {@code world} is the server world; {@code inv} used for break-cost calculation;
     * {@code goal} used to choose bridging directions.
     */
    public static List<Candidate> generateMoves(class_3218 world, class_2338 pos, class_1661 inv, class_2338 goal) {
        // Behaves like the five-argument form with nothing forbidden to break.
        return generateMoves(world, pos, inv, goal, Collections.emptySet());
    }

    public static List<Candidate> generateMoves(class_3218 world, class_2338 pos, class_1661 inv, class_2338 goal, Set<class_2338> forbiddenBreak) {
        List<Candidate> result = new ArrayList<>();

        for (int[] dir : DIRS) {
            int dx = dir[0], dz = dir[1];
            boolean diagonal = dx != 0 && dz != 0;
            // Diagonal steps cost 1.41 and are offered only when both cardinal neighbours are open
            // at feet and head.
            double base = diagonal ? MovementHelper.COST_DIAGONAL : MovementHelper.COST_WALK;

            class_2338 ahead     = pos.method_10069(dx, 0, dz);
            class_2338 aheadUp   = ahead.method_10084();
            class_2338 jumpLand  = pos.method_10069(dx, 1, dz);  // target for a 1-block jump
            class_2338 above     = pos.method_10084();
            class_2338 aboveAbove = pos.method_10086(2);

            // Diagonal: both adjacent cardinal cells must be passable
            boolean diagonalClear = !diagonal
                    || (MovementHelper.isPassable(world, pos.method_10069(dx, 0, 0)) &&
                        MovementHelper.isPassable(world, pos.method_10069(dx, 0, 0).method_10084()) &&
                        MovementHelper.isPassable(world, pos.method_10069(0, 0, dz)) &&
                        MovementHelper.isPassable(world, pos.method_10069(0, 0, dz).method_10084()));

            // ── Walk ──────────────────────────────────────────────────────
            if (diagonalClear
                    && (MovementHelper.isSolid(world, ahead.method_10074()) || isWater(world, pos.method_10074()))
                    && !isPowderSnow(world, ahead.method_10074())
                    && MovementHelper.isPassable(world, ahead)
                    && MovementHelper.isPassable(world, aheadUp)) {
                // Either a solid floor ahead or water under the current cell accepts the step, so
                // from water a walk can end over open space.
                result.add(new Candidate(ahead, base, PathNode.MoveType.WALK));
            }

            else if (!diagonal && MovementHelper.isSolid(world, ahead.method_10074())
                    && ahead.method_10074().method_10264() == pos.method_10264() - 1) {
                // break_walk: break the blocking block(s) if they're not forbidden
                boolean footBlocked    = !MovementHelper.isPassable(world, ahead)
                        && MovementHelper.canBreak(world, ahead)
                        && !forbiddenBreak.contains(ahead);
                boolean headBlocked    = !MovementHelper.isPassable(world, aheadUp)
                        && MovementHelper.canBreak(world, aheadUp)
                        && !forbiddenBreak.contains(aheadUp);
                // Reached only when the plain walk failed, and only on cardinal steps. A cell that
                // is blocked but unbreakable or in forbiddenBreak is neither clear nor blocked, so
                // it yields no candidate.
                boolean footClear      = MovementHelper.isPassable(world, ahead);
                boolean headClear      = MovementHelper.isPassable(world, aheadUp);
                if (footBlocked && headClear) {
                    // lower block is the obstacle
                    double breakC = base + MovementHelper.breakCost(world, ahead, inv);
                    // Example: a cardinal step into a hardness-1.5 block by hand costs 1 + 49 =
                    // 50.
                    result.add(new Candidate(ahead, breakC, PathNode.MoveType.BREAK_WALK));
                } else if (footClear && headBlocked) {
                    // upper block is the obstacle (e.g. leaves at head level)
                    double breakC = base + MovementHelper.breakCost(world, aheadUp, inv);
                    result.add(new Candidate(ahead, breakC, PathNode.MoveType.BREAK_WALK));
                } else if (footBlocked && headBlocked) {
                    // both blocks in the way
                    double breakC = base
                            + MovementHelper.breakCost(world, ahead, inv)
                            + MovementHelper.breakCost(world, aheadUp, inv);
                    // Both breaks are summed, so two such blocks by hand cost 1 + 49 + 49 = 99.
                    result.add(new Candidate(ahead, breakC, PathNode.MoveType.BREAK_WALK));
                }
            }

            // ── Jump up 1 block ───────────────────────────────────────────
            boolean hasHeadroom = MovementHelper.isPassable(world, above)
                               && MovementHelper.isPassable(world, aboveAbove);
            // A diagonal jump checks only the raised cells beside the path, one level up.
            boolean jumpDiagClear = !diagonal
                    || (MovementHelper.isPassable(world, pos.method_10069(dx, 1, 0)) &&
                        MovementHelper.isPassable(world, pos.method_10069(0, 1, dz)));
            if (hasHeadroom && jumpDiagClear
                    && MovementHelper.isSolid(world, jumpLand.method_10074())
                    && !isPowderSnow(world, jumpLand.method_10074())) {
                // Tried in order: a clear landing, then a breakable foot block under a clear head,
                // then a clear foot under a breakable head. When both foot and head are blocked,
                // no jump is offered.
                if (MovementHelper.isPassable(world, jumpLand)
                        && MovementHelper.isPassable(world, jumpLand.method_10084())) {
                    // Cost is base + 2, which is 3.0 straight and 3.41 diagonal.
                    result.add(new Candidate(jumpLand, base + MovementHelper.COST_JUMP, PathNode.MoveType.JUMP));
                } else if (MovementHelper.canBreak(world, jumpLand) && !forbiddenBreak.contains(jumpLand)
                        && MovementHelper.isPassable(world, jumpLand.method_10084())) {
                    // Blocker is at foot level of the landing spot
                    double breakC = base + MovementHelper.COST_JUMP
                            + MovementHelper.breakCost(world, jumpLand, inv);
                    result.add(new Candidate(jumpLand, breakC, PathNode.MoveType.BREAK_JUMP));
                } else if (MovementHelper.isPassable(world, jumpLand)
                        && MovementHelper.canBreak(world, jumpLand.method_10084())
                        && !forbiddenBreak.contains(jumpLand.method_10084())) {
                    // Blocker is at head level of the landing spot (e.g. 1-high overhang)
                    double breakC = base + MovementHelper.COST_JUMP
                            + MovementHelper.breakCost(world, jumpLand.method_10084(), inv);
                    result.add(new Candidate(jumpLand, breakC, PathNode.MoveType.BREAK_JUMP));
                }
            }

            // ── Fall (drop down to a lower floor) ─────────────────────────
            // Only falls horizontally — vertical drops are caught by mine_down
            if (MovementHelper.isPassable(world, ahead) && MovementHelper.isPassable(world, aheadUp)
                    && !isWater(world, ahead)
                    && !isPowderSnow(world, ahead)) {
                // The clutch check scans the whole inventory once for every direction that reaches
                // this point.
                boolean hasClutch = hasClutchItem(inv);
                // Without clutch: safe fall up to 3 blocks; with clutch: up to 256 blocks
                int maxDrop = hasClutch ? 256 : 3;
                // drop counts down from ahead to the floor. The landing sits on that floor, drop -
                // 1 below the current level.
                for (int drop = 1; drop <= maxDrop; drop++) {
                    class_2338 floor = ahead.method_10087(drop);
                    class_2338 landing = floor.method_10084();
                    if (!MovementHelper.isPassable(world, floor)) {
                        // Requiring a landing below the current level skips drop 1, where the
                        // floor is level ground that walk already handles.
                        if (landing.method_10264() < pos.method_10264()
                                && MovementHelper.isPassable(world, landing)
                                && MovementHelper.isPassable(world, landing.method_10084())) {
                            // Fall of up to 3 blocks is cheap; larger falls need clutch
                            if (drop <= 3) {
                                // Example: drop 3 straight costs 1 + 1.5 = 2.5 and lands 2 lower.
                                double fallCost = base + MovementHelper.COST_FALL_PER * drop;
                                result.add(new Candidate(landing, fallCost, PathNode.MoveType.FALL));
                            } else {
                                // fall_far — extra fixed cost plus per-block cost
                                double fallCost = base + 25.0 + MovementHelper.COST_FALL_PER * drop;
                                // Example: drop 10 straight with a clutch item costs 1 + 25 + 5 =
                                // 31.
                                result.add(new Candidate(landing, fallCost, PathNode.MoveType.FALL_FAR));
                            }
                            // Only the first landing in each direction is offered.
                            break;
                        }
                        if (!MovementHelper.isPassable(world, landing)) break; // wall, stop
                    }
                }
            }
        }

        // ── Pillar up ────────────────────────────────────────────────────
        if (MovementHelper.hasPlaceableBlock(inv)) {
            class_2338 up = pos.method_10084();
            class_2338 upUp = pos.method_10086(2);
            if (MovementHelper.isPassable(world, up) && MovementHelper.isPassable(world, upUp)) {
                // Pillar moves the node straight up one cell for 1.5 + 2 = 3.5. When the cell two
                // up is breakable instead of passable, its break cost is added.
                result.add(new Candidate(up, MovementHelper.COST_PLACE + MovementHelper.COST_JUMP, PathNode.MoveType.PILLAR_UP));
            } else if (MovementHelper.isPassable(world, up) && MovementHelper.canBreak(world, upUp)
                    && !forbiddenBreak.contains(upUp)) {
                // Break the block above to make room, then pillar up
                double breakCost = MovementHelper.COST_PLACE + MovementHelper.COST_JUMP
                        + MovementHelper.breakCost(world, upUp, inv);
                result.add(new Candidate(up, breakCost, PathNode.MoveType.PILLAR_UP));
            }
        }

        // ── Bridge  (place a block under feet while walking forward) ──────
        // Only generated when we have blocks
        if (MovementHelper.hasPlaceableBlock(inv)) {
            // Bridging uses cardinal directions only.
            for (int[] dir : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                class_2338 br_ahead = pos.method_10069(dir[0], 0, dir[1]);
                class_2338 br_head  = br_ahead.method_10084();
                // Only bridge if this direction moves us toward the goal
                double distBefore = Math.abs(pos.method_10263() - goal.method_10263()) + Math.abs(pos.method_10260() - goal.method_10260());
                double distAfter  = Math.abs(br_ahead.method_10263() - goal.method_10263()) + Math.abs(br_ahead.method_10260() - goal.method_10260());
                // The step must shrink the X+Z Manhattan distance. From (0,0) toward a goal at
                // (5,0), only +X passes (4 < 5), while -X and ±Z give 6 and are skipped. A goal
                // straight above or below allows no bridge.
                if (distAfter >= distBefore) continue; // direction is away from goal — skip
                // Target must be over a gap at least 3 blocks deep
                boolean deepGap = !MovementHelper.isSolid(world, br_ahead.method_10074())
                        && !MovementHelper.isSolid(world, br_ahead.method_10087(2))
                        && !MovementHelper.isSolid(world, br_ahead.method_10087(3));
                // Requires no floor within three cells below the target. Shallower drops are left
                // to walk and fall.
                if (deepGap
                        && MovementHelper.isPassable(world, br_ahead)
                        && MovementHelper.isPassable(world, br_head)) {
                    // Flat 2.5 per bridged cell.
                    result.add(new Candidate(br_ahead, MovementHelper.COST_PLACE + MovementHelper.COST_WALK, PathNode.MoveType.BRIDGE));
                }
            }
        }

        // ── Swim (in water — cost 1.5x walk) ─────────────────────────────
        boolean botInWater = isWater(world, pos) || isWater(world, pos.method_10074());
        // Water at the current cell or just below enables swimming.
        if (botInWater) {
            double swimCost = 1.5;
            for (int[] sdir : DIRS) {
                class_2338 sw = pos.method_10069(sdir[0], 0, sdir[1]);
                boolean sdiag = sdir[0] != 0 && sdir[1] != 0;
                // Costs 1.5 straight and 2.115 diagonal. Unlike walking, diagonal swims do not
                // check the corner cells.
                double scost = (sdiag ? MovementHelper.COST_DIAGONAL : MovementHelper.COST_WALK) * swimCost;
                if (MovementHelper.isPassable(world, sw) && MovementHelper.isPassable(world, sw.method_10084())) {
                    result.add(new Candidate(sw, scost, PathNode.MoveType.SWIM));
                }
            }
            // Swim up
            class_2338 swUp = pos.method_10084();
            if (MovementHelper.isPassable(world, swUp) && MovementHelper.isPassable(world, swUp.method_10084())) {
                result.add(new Candidate(swUp, swimCost, PathNode.MoveType.SWIM));
            }
            // Swim down
            class_2338 swDn = pos.method_10074();
            // Swimming down needs only that one cell to be passable.
            if (MovementHelper.isPassable(world, swDn)) {
                result.add(new Candidate(swDn, swimCost, PathNode.MoveType.SWIM));
            }
        }

        // ── Mine down (dig the block below; drops over 3 need a clutch item) ──
        class_2338 floor_md = pos.method_10074();
        // Offered only when the cell below can be broken.
        if (MovementHelper.canBreak(world, floor_md) && !forbiddenBreak.contains(floor_md)) {
            class_2338 landingFloor = pos.method_10087(2);

            // Solid or diggable below: just step down into the mined block
            if (MovementHelper.isSolid(world, landingFloor) || MovementHelper.canBreak(world, landingFloor)) {
                double mineCost = MovementHelper.breakCost(world, floor_md, inv) + 6.0;
                // Lands in the mined cell itself, one below, for break cost + 6. Hardness 1.5 by
                // hand gives 55.
                result.add(new Candidate(landingFloor.method_10084(), mineCost, PathNode.MoveType.MINE_DOWN));
            } else if (MovementHelper.isPassable(world, landingFloor)) {
                // Open space below: fall until the first non-passable block, never into water
                for (int d = 2; d <= 64; d++) {
                    // Scans down at most 64 cells. Water ends the scan with no candidate, and so
                    // does finding no floor within range.
                    class_2338 check = pos.method_10087(d);
                    if (isWater(world, check)) break;
                    if (!MovementHelper.isPassable(world, check)) {
                        // Example: the first obstacle at d = 5 gives drop 4, which needs a clutch
                        // item and costs 25 more.
                        int drop = d - 1;
                        if (drop <= 3 || hasClutchItem(inv)) {
                            double fallCost = MovementHelper.breakCost(world, floor_md, inv) + 6.0
                                    + (drop <= 3 ? 0.0 : 25.0);
                            result.add(new Candidate(check.method_10084(), fallCost, PathNode.MoveType.MINE_DOWN));
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The same block that isPassable and isSolid both reject.
     */
    private static boolean isPowderSnow(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26204() == class_2246.field_27879;
    }

    /**
     * Same fluid test as MovementHelper.isWaterAt.
     */
    private static boolean isWater(class_3218 world, class_2338 pos) {
        class_3610 fs = world.method_8316(pos);
        return fs.method_39360(class_3612.field_15910) || fs.method_39360(class_3612.field_15909);
    }

    /** Items that soften a fall: with one, falls over 3 blocks are allowed. */
    public static final Set<class_1792> CLUTCH_ITEMS = Set.of(
                class_1802.field_8705,
                class_1802.field_27876,
                class_1802.field_8786,
                class_1802.field_17528,
                class_1802.field_8828,
                class_1802.field_21086,
                class_1802.field_8258,
                class_1802.field_8789,
                class_1802.field_8059,
                class_1802.field_8863,
                class_1802.field_8368,
                class_1802.field_8893,
                class_1802.field_8262,
                class_1802.field_8112,
                class_1802.field_8464,
                class_1802.field_8390,
                class_1802.field_8754,
                class_1802.field_8146,
                class_1802.field_8286,
                class_1802.field_8679,
                class_1802.field_8349,
                class_1802.field_8417
        );

    private static boolean hasClutchItem(class_1661 inv) {
        if (inv == null) return false;
        // Every slot in method_67533 is checked, not just 0-8.
        for (int i = 0; i < inv.method_67533().size(); i++) {
            if (CLUTCH_ITEMS.contains(inv.method_5438(i).method_7909())) return true;
        }
        return false;
    }
}
