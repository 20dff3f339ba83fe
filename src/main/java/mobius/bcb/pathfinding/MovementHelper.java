package mobius.bcb.pathfinding;

import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2261;
import net.minecraft.class_2302;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2350;
import net.minecraft.class_2356;
import net.minecraft.class_2404;
import net.minecraft.class_2473;
import net.minecraft.class_2577;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3610;
import net.minecraft.class_3612;

/**
 * Stateless helpers for movement cost calculation and validity checks.
 */
public final class MovementHelper {

    // ── Cost constants ───────────────────────────────────────────────────────
    public static final double COST_WALK      = 1.0;
    public static final double COST_JUMP      = 2.0;
    public static final double COST_FALL_PER  = 0.5;
    public static final double COST_BREAK_BASE= 4.0;   // base + hardness*30/toolSpeed
    public static final double COST_PLACE     = 1.5;
    public static final double COST_DIAGONAL  = 1.41;  // sqrt(2) step for diagonal moves

    private MovementHelper() {}

    // ── Passability ───────────────────────────────────────────────────────────

    /** True if a player can stand at pos (2 blocks free, solid floor below). */
    public static boolean canStandAt(class_3218 world, class_2338 pos) {
        // Checks the floor below first, then the two cells for feet and head.
        return isSolid(world, pos.method_10074())
            && isPassable(world, pos)
            && isPassable(world, pos.method_10084());
    }

    /** True if the block at pos can be walked through. */
    public static boolean isPassable(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return true;
        class_2248 block = state.method_26204();
        // The block that Movements.isPowderSnow checks for is never passable, whatever its shape.
        if (block == class_2246.field_27879) return false;
        // These block classes count as passable before their collision shape is looked at.
        if (block instanceof class_2323) return true;
        if (block instanceof class_2320) return true;
        if (block instanceof class_2356) return true;
        if (block instanceof class_2577) return true;
        // Blocks of this class pass only when the fluid there is one of the two types isWaterAt
        // tests. Any other fluid blocks movement.
        if (block instanceof class_2404) {
            class_3610 fs = world.method_8316(pos);
            return fs.method_39360(class_3612.field_15910) || fs.method_39360(class_3612.field_15909);
        }
        class_265 shape = state.method_26220(world, pos);
        if (shape.method_1110()) return true;
        double maxY = shape.method_1105(class_2350.class_2351.field_11052);
        // A shape whose top is no higher than 0.7 counts as passable. A 0.5-high shape passes, but
        // a full 1.0 block does not.
        return maxY <= 0.7;
    }

    /** True if the block provides a solid floor (can stand on it). */
    public static boolean isSolid(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        class_2248 block = state.method_26204();
        // The exclusions must run before the ice and listed-block shortcuts, because those
        // shortcuts bypass the final method_26212 test.
        if (block == class_2246.field_27879) return false;
        if (state.method_26215()) return false;
        if (block instanceof class_2404) return false;
        // Ice is treated as solid (walking on ice is possible)
        if (isIce(world, pos)) return true;
        if (block == class_2246.field_10398 || block == class_2246.field_10540 || block == class_2246.field_22423) return true;
        return state.method_26212(world, pos);
    }

    /** True if the block is diggable with current tools. */
    public static boolean canBreak(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return false;
        float hardness = state.method_26214(world, pos);
        if (hardness < 0) return false; // unbreakable (bedrock etc.)
        // Fluid blocks can't be dug
        if (state.method_26204() instanceof class_2404) return false;
        // Never break a block holding lava
        class_3610 adjFluid = world.method_8316(pos);
        if (adjFluid.method_39360(class_3612.field_15908) || adjFluid.method_39360(class_3612.field_15907)) return false;
        return true;
    }

    /** Estimated break cost given the best tool speed in slots 0-8. */
    public static double breakCost(class_3218 world, class_2338 pos, class_1661 inv) {
        class_2680 state = world.method_8320(pos);
        float hardness = state.method_26214(world, pos);
        // Unbreakable blocks cost Double.MAX_VALUE. Callers check canBreak first, and it rejects
        // the same negative hardness.
        if (hardness < 0) return Double.MAX_VALUE;
        // Zero-hardness blocks cost a flat 0.5 (the COST_FALL_PER value), whatever tool is held.
        if (hardness == 0) return COST_FALL_PER;
        // Find best speed among inventory tools
        float bestSpeed = 1.0f;
        if (inv != null) {
            for (int i = 0; i < 9; i++) {
                class_1799 stack = inv.method_5438(i);
                if (stack.method_7960()) continue;
                float s = stack.method_7924(state);
                if (s > bestSpeed) bestSpeed = s;
            }
        }
        // Example: hardness 1.5 at speed 1 costs 4 + 45 = 49, and at speed 6 it costs 4 + 7.5 =
        // 11.5.
        return COST_BREAK_BASE + (hardness * 30.0 / bestSpeed);
    }

    /** True if the player has a block item in slots 0-8 that can be placed. */
    public static boolean hasPlaceableBlock(class_1661 inv) {
        return findPlaceableSlot(inv) >= 0;
    }

    /** Returns the inventory index (0-8) of a usable block, or -1 if none. */
    public static int findPlaceableSlot(class_1661 inv) {
        // A null inventory reports no block, which disables pillar and bridge moves.
        if (inv == null) return -1;
        for (int i = 0; i < 9; i++) {
            class_1799 stack = inv.method_5438(i);
            if (isPlaceableStack(stack)) return i;
        }
        return -1;
    }

    public static boolean isPlaceableStack(class_1799 stack) {
        if (stack.method_7960()) return false;
        if (!(stack.method_7909() instanceof class_1747)) return false;
        class_2248 b = class_2248.method_9503(stack.method_7909());
        if (b == class_2246.field_10124) return false;
        // Exclude blocks that are hard to place/use as walkable surfaces
        if (b instanceof class_2404) return false;
        if (b instanceof class_2320) return false;
        if (b instanceof class_2356) return false;
        if (b instanceof class_2261) return false;
        if (b instanceof class_2302) return false;
        if (b instanceof class_2473) return false;
        if (b instanceof class_2346) return false;
        // After the listed block classes are excluded, the default state of the block still has to
        // pass method_51367.
        return b.method_9564().method_51367();
    }

    public static boolean isWaterAt(class_3218 world, class_2338 pos) {
        class_3610 fs = world.method_8316(pos);
        return fs.method_39360(class_3612.field_15910) || fs.method_39360(class_3612.field_15909);
    }

    public static boolean isIce(class_3218 world, class_2338 pos) {
        class_2248 b = world.method_8320(pos).method_26204();
        return b == class_2246.field_10295 || b == class_2246.field_10225 || b == class_2246.field_10384 || b == class_2246.field_10110;
    }

    /** Straight-line distance heuristic. */
    public static double heuristic(class_2338 from, class_2338 to) {
        // Euclidean distance: (0,0,0) to (3,4,0) gives 5. It serves as the A* estimate and also
        // picks the fallback node.
        double dx = from.method_10263() - to.method_10263();
        double dy = from.method_10264() - to.method_10264();
        double dz = from.method_10260() - to.method_10260();
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }
}
