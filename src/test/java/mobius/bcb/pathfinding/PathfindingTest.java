/*
 * Checks the candidates Movements.generateMoves offers from chosen spots in the shared overworld,
 * then runs AStarPathfinder searches to completion. Each test edits blocks only in its own x
 * range, near 5000 for single moves and 6000 for searches, so tests on the same server don't see
 * each other's changes. The costs asserted are exact values for each move type, compared within a
 * small tolerance.
 */
package mobius.bcb.pathfinding;

import static mobius.bcb.TestServer.*;
import static mobius.bcb.pathfinding.PathNode.MoveType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import mobius.bcb.pathfinding.Movements.Candidate;
import net.minecraft.class_1661;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class PathfindingTest {
    static class_2338 p(int x, int y, int z) { return new class_2338(x, y, z); }

    static class_1661 inv(int slot, String item) {
        class_1661 inv = new class_1661();
        if (item != null) inv.method_5447(slot, stack(item, 1));
        return inv;
    }

    /**
     * Set.of rejects duplicate or null positions, so each forbidden position may be passed only
     * once.
     */
    static List<Candidate> moves(class_2338 pos, class_1661 inv, class_2338 goal, class_2338... forbidden) {
        return Movements.generateMoves(world(), pos, inv, goal, Set.of(forbidden));
    }

    static List<Candidate> at(List<Candidate> m, int x, int y, int z) {
        return m.stream().filter(c -> c.pos().equals(p(x, y, z))).toList();
    }

    static void has(List<Candidate> m, PathNode.MoveType type, int x, int y, int z, double cost) {
        // Costs are doubles such as 1.41 * 1.5, so they match within 1e-4.
        assertTrue(at(m, x, y, z).stream().anyMatch(c -> c.type() == type && Math.abs(c.cost() - cost) < 1e-4),
                type + " " + cost + " to " + x + "," + y + "," + z + " in " + m);
    }

    @Nested
    class Moves {
        @Test
        void walksStraightAndDiagonallyOnFlatGround() {
            List<Candidate> m = moves(p(5000, 64, 0), inv(0, null), p(5010, 64, 0));
            has(m, WALK, 5001, 64, 0, 1.0);
            // A diagonal step costs 1.41, a straight one 1.0.
            has(m, WALK, 4999, 64, -1, 1.41);
        }

        @Test
        void blockAtFeetStopsDiagonalsPastItAndIsJumpedOnto() {
            fill(5021, 64, 0, 5021, 64, 0, "stone");
            List<Candidate> m = moves(p(5020, 64, 0), inv(0, null), p(5030, 64, 0));
            // The stone at x 5021 blocks both diagonals that would pass its corner, while
            // diagonals on the open side remain.
            assertTrue(at(m, 5021, 64, 1).isEmpty());
            assertTrue(at(m, 5021, 64, -1).isEmpty());
            has(m, WALK, 5019, 64, 1, 1.41);
            has(m, JUMP, 5021, 65, 0, 3.0);
        }

        @Test
        void breakWalkCostsTheBreakAndSkipsForbiddenBlocks() {
            fill(5041, 64, 0, 5041, 64, 0, "stone");
            class_2338 pos = p(5040, 64, 0), goal = p(5050, 64, 0);
            // Breaking stone costs 50 bare-handed and 12.5, a quarter of that, with an iron
            // pickaxe.
            has(moves(pos, inv(0, null), goal), BREAK_WALK, 5041, 64, 0, 50.0);
            has(moves(pos, inv(0, "iron_pickaxe"), goal), BREAK_WALK, 5041, 64, 0, 12.5);
            // Forbidding the stone removes the break but not the jump onto it, which leaves the
            // stone standing.
            List<Candidate> m = moves(pos, inv(0, null), goal, p(5041, 64, 0));
            assertTrue(at(m, 5041, 64, 0).isEmpty(), m.toString());
            has(m, JUMP, 5041, 65, 0, 3.0);
        }

        @Test
        void jumpPillarAndMineDownLeaveForbiddenBlocksStanding() {
            fill(5161, 64, 0, 5161, 65, 0, "stone");
            fill(5171, 64, 0, 5171, 64, 0, "stone");
            fill(5171, 66, 0, 5171, 66, 0, "stone");
            fill(5180, 66, 0, 5180, 66, 0, "stone");
            // {bot, forbidden block, the move's target}: jump breaking its landing's foot, its head,
            // pillar breaking two above, mine down breaking the floor.
            class_2338[][] cases = {{p(5160, 64, 0), p(5161, 65, 0), p(5161, 65, 0)}, {p(5170, 64, 0), p(5171, 66, 0), p(5171, 65, 0)},
                {p(5180, 64, 0), p(5180, 66, 0), p(5180, 65, 0)}, {p(5190, 64, 0), p(5190, 63, 0), p(5190, 63, 0)}};
            // Each case first shows the move exists, so its absence afterwards is due to the
            // forbidden block alone.
            for (class_2338[] c : cases) {
                class_2338 to = c[2], goal = p(5200, 70, 0);
                assertFalse(at(moves(c[0], inv(0, "cobblestone"), goal), to.method_10263(), to.method_10264(), to.method_10260()).isEmpty());
                assertTrue(at(moves(c[0], inv(0, "cobblestone"), goal, c[1]), to.method_10263(), to.method_10264(), to.method_10260()).isEmpty(), c[1].toString());
            }
        }

        @Test
        void fallsUpToThreeBlocksAndFartherOnlyWithAClutchItem() {
            // Air at 5061 makes a two-block drop, a FALL costing 2.5. Air at 5059 puts the landing
            // at y 61, which is offered only as FALL_FAR, at 28, with a water bucket.
            fill(5061, 62, 0, 5061, 63, 0, "air");
            fill(5059, 61, 0, 5059, 63, 0, "air");
            class_2338 pos = p(5060, 64, 0), goal = p(5070, 64, 0);
            List<Candidate> m = moves(pos, inv(0, null), goal);
            has(m, FALL, 5061, 62, 0, 2.5);
            assertTrue(at(m, 5059, 61, 0).isEmpty());
            // The bucket counts from slot 20, outside the hotbar, unlike pillar blocks.
            has(moves(pos, inv(20, "water_bucket"), goal), FALL_FAR, 5059, 61, 0, 28.0);
        }

        @Test
        void pillarsUpOnlyWithABlockInTheHotbar() {
            fill(5085, 66, 0, 5085, 66, 0, "stone");
            class_2338 pos = p(5080, 64, 0), goal = p(5080, 70, 0);
            assertTrue(at(moves(pos, inv(0, null), goal), 5080, 65, 0).isEmpty());
            // Slot 9 doesn't count and slot 8 does: pillar blocks must be in slots 0 to 8.
            assertTrue(at(moves(pos, inv(9, "cobblestone"), goal), 5080, 65, 0).isEmpty());
            has(moves(pos, inv(8, "cobblestone"), goal), PILLAR_UP, 5080, 65, 0, 3.5);
            // Stone two above the feet at 5085 must be broken first, which raises the cost from
            // 3.5 to 52.5.
            has(moves(p(5085, 64, 0), inv(0, "cobblestone"), goal), PILLAR_UP, 5085, 65, 0, 52.5);
        }

        @Test
        void bridgesOverDeepGapsTowardTheGoalOnly() {
            // At x 5101 the air runs three deep and is bridged at cost 2.5 toward a goal in +x. At
            // z 1 it is two deep and gets no candidate at y 64. A goal behind the bot, in -x and
            // -z, gives no bridge at all.
            fill(5101, 61, 0, 5101, 63, 0, "air");
            fill(5100, 62, 1, 5100, 63, 1, "air");
            class_2338 pos = p(5100, 64, 0);
            List<Candidate> m = moves(pos, inv(0, "cobblestone"), p(5110, 64, 10));
            has(m, BRIDGE, 5101, 64, 0, 2.5);
            assertTrue(at(m, 5100, 64, 1).isEmpty());
            assertTrue(moves(pos, inv(0, "cobblestone"), p(5090, 64, -10)).stream().noneMatch(c -> c.type() == BRIDGE));
        }

        @Test
        void swimsEveryWayInWater() {
            // A 3 by 2 by 3 water box: straight, up and down each cost 1.5, a diagonal 1.41 times
            // 1.5.
            fill(5119, 62, -1, 5121, 63, 1, "water");
            List<Candidate> m = moves(p(5120, 63, 0), inv(0, null), p(5130, 63, 0));
            has(m, SWIM, 5121, 63, 0, 1.5);
            has(m, SWIM, 5121, 63, 1, 1.41 * 1.5);
            has(m, SWIM, 5120, 64, 0, 1.5);
            has(m, SWIM, 5120, 62, 0, 1.5);
        }

        @Test
        void minesDownOntoFloorOrIntoADeepShaftWithAClutchItem() {
            // An air shaft runs from y 59 to 62 under x 5145. At 5140, mining the floor lands on y
            // 63 at cost 28. At 5145 the mined block opens onto the shaft, so the move needs a
            // clutch item and lands at y 59 at cost 53.
            fill(5145, 59, 0, 5145, 62, 0, "air");
            class_2338 goal = p(5140, 0, 0);
            has(moves(p(5140, 64, 0), inv(0, null), goal), MINE_DOWN, 5140, 63, 0, 28.0);
            assertTrue(moves(p(5145, 64, 0), inv(0, null), goal).stream().noneMatch(c -> c.type() == MINE_DOWN));
            has(moves(p(5145, 64, 0), inv(0, "water_bucket"), goal), MINE_DOWN, 5145, 59, 0, 53.0);
        }
    }

    @Nested
    class Search {
        List<class_2338> run(AStarPathfinder f) {
            // Each call does part of the search; 100 calls must be enough to finish.
            for (int i = 0; i < 100 && !f.isDone(); i++) f.tick();
            assertTrue(f.isDone());
            return f.getPath().stream().map(n -> n.pos).toList();
        }

        List<class_2338> line(int x1, int x2) {
            return java.util.stream.IntStream.rangeClosed(x1, x2).mapToObj(x -> p(x, 64, 0)).toList();
        }

        void corridor(int x) {
            // Encloses x to x + 4 at y 64 and 65 in bedrock on every side, leaving a five-block
            // tunnel with closed ends.
            fill(x - 1, 63, -1, x + 5, 66, 1, "bedrock");
            fill(x, 64, 0, x + 4, 65, 0, "air");
        }

        @Test
        void toleranceZeroReachesTheExactGoal() {
            AStarPathfinder f = new AStarPathfinder(world(), new class_1661(), p(6000, 64, 0), p(6005, 64, 0), 0);
            assertEquals(line(6000, 6005), run(f));
            assertEquals(START, f.getPath().get(0).moveType);
        }

        @Test
        void toleranceIsABoxOnEachAxis() {
            AStarPathfinder f = new AStarPathfinder(world(), new class_1661(), p(6020, 64, 0), p(6025, 66, 0), 2);
            // Goal (6025, 66, 0) with tolerance 2: x 6023 and y 64 are both within 2, so the path
            // ends there.
            assertEquals(line(6020, 6023), run(f));
        }

        @Test
        void xzOnlyIgnoresYWithToleranceAtLeastFour() {
            // The trailing true ignores y, and tolerance 0 is raised to 4: 6046 - 6042 = 4, so the
            // search stops at 6042.
            AStarPathfinder f = new AStarPathfinder(world(), new class_1661(), p(6040, 64, 0), p(6046, 100, 0), 0, true);
            assertEquals(line(6040, 6042), run(f));
        }

        @Test
        void unreachableGoalGivesPathToClosestNodeUnder16() {
            corridor(6060);
            // The goal at 6079 lies 15 past the tunnel's last node at 6064, so the search returns
            // the path there; at 6080 the gap is 16 and the path is empty.
            assertEquals(line(6060, 6064), run(new AStarPathfinder(world(), new class_1661(), p(6060, 64, 0), p(6079, 64, 0), 0)));
            assertEquals(List.of(), run(new AStarPathfinder(world(), new class_1661(), p(6060, 64, 0), p(6080, 64, 0), 0)));
        }

        @Test
        void penalizedNodesAreAvoidedButNotBlocked() {
            // In the open the search routes around all three penalized nodes. In the closed tunnel
            // the single penalized node is the only way through and is still used.
            Set<class_2338> pen = Set.of(p(6101, 64, 0), p(6102, 64, 0), p(6103, 64, 0));
            AStarPathfinder open = new AStarPathfinder(world(), new class_1661(), p(6100, 64, 0), p(6104, 64, 0), 0);
            open.setPenalizedNodes(pen);
            List<class_2338> path = run(open);
            assertEquals(p(6104, 64, 0), path.get(path.size() - 1));
            assertTrue(path.stream().noneMatch(pen::contains), path.toString());
            corridor(6120);
            AStarPathfinder walled = new AStarPathfinder(world(), new class_1661(), p(6120, 64, 0), p(6124, 64, 0), 0);
            walled.setPenalizedNodes(Set.of(p(6122, 64, 0)));
            assertEquals(line(6120, 6124), run(walled));
        }
    }
}
