// Stand-in for Minecraft's VoxelShape (intermediary class_265): empty, or one box within the block.
package net.minecraft;

public final class class_265 {
    public static final class_265 EMPTY = new class_265(null);
    public static final class_265 FULL = height(1.0);

    /** The box in block-local coordinates, or null when empty. */
    public final class_238 box;

    private class_265(class_238 box) { this.box = box; }

    /** A shape covering the block's full width from its floor up to the given height. */
    public static class_265 height(double top) { return new class_265(new class_238(0, 0, 0, 1, top, 1)); }

    public boolean method_1110() { return box == null; }

    public double method_1105(class_2350.class_2351 axis) {
        // An empty shape gives 0 here, where Minecraft's VoxelShape gives negative infinity.
        if (box == null) return 0;
        return axis == class_2350.class_2351.field_11048 ? box.maxX : axis == class_2350.class_2351.field_11052 ? box.maxY : box.maxZ;
    }
}
