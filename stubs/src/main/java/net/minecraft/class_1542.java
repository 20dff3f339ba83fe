// Stand-in for Minecraft's ItemEntity (intermediary class_1542): a dropped stack that falls and is picked up.
package net.minecraft;

public class class_1542 extends class_1297 {
    private final class_1799 stack;
    int pickupDelay;

    public class_1542(class_3218 world, double x, double y, double z, class_1799 stack, int pickupDelay) {
        super(world, 0.25f, 0.25f, 0.2125f);
        this.stack = stack;
        this.pickupDelay = pickupDelay;
        method_5814(x, y, z);
    }

    public class_1799 method_6983() { return stack; }
    public boolean method_6977() { return pickupDelay > 0; }

    /**
     * Never despawns or merges with nearby stacks, unlike Minecraft's item entity.
     */
    @Override public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        if (stack.method_7960()) method_5650();
        travel();
    }
}
