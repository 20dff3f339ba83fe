/*
 * Runs an A* search spread over many calls. Each tick() pops up to 5000 nodes from an f-ordered
 * open queue, closes them, and pushes successors from Movements.generateMoves, adding extra cost
 * on penalized positions. The open, closed and bestG state carries across calls, so the setters
 * belong before the first tick(). When the goal test passes, the parent chain becomes the path;
 * otherwise the closed node nearest the goal, if under 16 blocks away, gives a partial path, or
 * the result is empty.
 */
package mobius.bcb.pathfinding;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.class_1661;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Incremental A* pathfinder. Call tick() each tick until isDone().
 */
public class AStarPathfinder {
    private static final int NODES_PER_TICK = 5000;
    /**
     * Total pops over all ticks, counting skipped duplicates too, so fewer distinct positions may
     * get closed.
     */
    private static final int NODE_BUDGET    = 200_000;

    private final class_3218 world;
    private final class_1661 inv;
    private final class_2338 start, goal;
    private final int tolerance;
    private final boolean xzOnly;
    private final class_2338 effectiveGoal;

    private final PriorityQueue<PathNode> open;
    private final Map<class_2338, PathNode> closed;
    /**
     * Lowest g pushed so far per position; a candidate is pushed only when it beats this, so the
     * queue can hold older, worse entries for the same position.
     */
    private final Map<class_2338, Double>   bestG;

    private boolean done = false;
    private List<PathNode> result = null;
    private int explored = 0;
    private Set<class_2338> forbiddenBreak = Collections.emptySet();
    private Set<class_2338> penalizedNodes = Collections.emptySet();

    private static final double PENALTY_COST = 50.0;

    /** Block positions the bot must not break during pathfinding. */
    public void setForbiddenBreak(Set<class_2338> forbidden) { this.forbiddenBreak = forbidden; }

    /** Nodes that get an extra g-cost in A* instead of being blocked. */
    public void setPenalizedNodes(Set<class_2338> penalized) { this.penalizedNodes = penalized; }

    public AStarPathfinder(class_3218 world, class_1661 inv, class_2338 start, class_2338 goal, int tolerance) {
        this(world, inv, start, goal, tolerance, false);
    }

    public AStarPathfinder(class_3218 world, class_1661 inv, class_2338 start, class_2338 goal,
                           int tolerance, boolean xzOnly) {
        this.world = world;
        this.inv = inv;
        this.start = start;
        this.goal = goal;
        this.tolerance = tolerance;
        this.xzOnly = xzOnly;
        this.effectiveGoal = goal;

        this.open    = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        this.closed  = new HashMap<>();
        this.bestG   = new HashMap<>();

        PathNode startNode = new PathNode(start, 0, MovementHelper.heuristic(start, effectiveGoal),
                null, PathNode.MoveType.START);
        open.add(startNode);
        bestG.put(start, 0.0);
    }

    /** Run up to NODES_PER_TICK expansions. */
    public void tick() {
        if (done) return;

        int budget = NODES_PER_TICK;
        // The post-decrement allows exactly NODES_PER_TICK pops per call before yielding.
        while (!open.isEmpty() && explored < NODE_BUDGET && budget-- > 0) {
            PathNode current = open.poll();
            explored++;

            // A position is closed on its first pop, and later queue entries for it are skipped.
            if (closed.containsKey(current.pos)) continue;
            closed.put(current.pos, current);

            // A goal reached by a MINE_DOWN step is not accepted; the node stays closed and the
            // search continues.
            if (isGoal(current.pos) && current.moveType != PathNode.MoveType.MINE_DOWN) {
                result = reconstruct(current);
                done = true;
                return;
            }

            for (Movements.Candidate c : Movements.generateMoves(world, current.pos, inv, effectiveGoal, forbiddenBreak)) {
                if (closed.containsKey(c.pos())) continue;
                // Penalized positions stay reachable but cost 50 more, for example g 10 plus step
                // cost 1 gives 61.
                double penalty = penalizedNodes.contains(c.pos()) ? PENALTY_COST : 0.0;
                double newG = current.g + c.cost() + penalty;
                Double ex = bestG.get(c.pos());
                if (ex != null && ex <= newG) continue;
                bestG.put(c.pos(), newG);
                open.add(new PathNode(c.pos(), newG,
                        MovementHelper.heuristic(c.pos(), effectiveGoal), current, c.type()));
            }
        }

        // Only this tick's budget ran out: continue searching on the next call
        if (!open.isEmpty() && explored < NODE_BUDGET) return;

        // Reached when the queue is empty or the global budget is spent without a goal.
        if (!closed.isEmpty()) {
            // Picks the closed node nearest the goal by straight-line distance.
            PathNode best = closed.values().stream()
                    .min(Comparator.comparingDouble(n -> MovementHelper.heuristic(n.pos, effectiveGoal)))
                    .orElse(null);
            if (best != null && MovementHelper.heuristic(best.pos, effectiveGoal) < 16) {
                result = reconstruct(best);
            }
        }

        if (result == null) result = Collections.emptyList();
        done = true;
    }

    public boolean isDone() { return done; }

    /** Returns the path nodes, or empty list if no path found. */
    public List<PathNode> getPath() { return result != null ? result : Collections.emptyList(); }

    private boolean isGoal(class_2338 pos) {
        if (xzOnly) {
            // Height is ignored and the tolerance is raised to at least 4, so tolerance 1 accepts
            // positions up to 4 away on x and on z.
            return Math.abs(pos.method_10263() - goal.method_10263()) <= Math.max(tolerance, 4)
                    && Math.abs(pos.method_10260() - goal.method_10260()) <= Math.max(tolerance, 4);
        }
        if (tolerance == 0) return pos.equals(goal);
        // Otherwise each axis must lie within tolerance, which gives a cube around the goal.
        return Math.abs(pos.method_10263() - goal.method_10263()) <= tolerance
                && Math.abs(pos.method_10264() - goal.method_10264()) <= tolerance
                && Math.abs(pos.method_10260() - goal.method_10260()) <= tolerance;
    }

    private List<PathNode> reconstruct(PathNode end) {
        LinkedList<PathNode> path = new LinkedList<>();
        // Follows parent links back to the start node, inserting each at the front so the list
        // runs from start to end.
        for (PathNode n = end; n != null; n = n.parent) path.addFirst(n);
        return path;
    }
}
