/*
 * Holds one search position with its cost so far g, its estimate h and their sum f, which orders
 * the open queue. The parent links let the finished path be read back to the start.
 */
package mobius.bcb.pathfinding;

import net.minecraft.class_2338;

/**
 * A node in the A* open/closed sets.
 */
public class PathNode {
    public final class_2338 pos;
    public double g;
    public double h;
    public double f;
    public PathNode parent;
    public MoveType moveType;

    public PathNode(class_2338 pos, double g, double h, PathNode parent, MoveType moveType) {
        this.pos = pos;
        this.g = g;
        this.h = h;
        this.f = g + h;
        this.parent = parent;
        this.moveType = moveType;
    }

    public enum MoveType {
        START, WALK, JUMP, FALL, BREAK_WALK, BREAK_JUMP, PILLAR_UP, MINE_DOWN, FALL_FAR, BRIDGE, SWIM
    }
}
