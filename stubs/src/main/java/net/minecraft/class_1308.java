// Stand-in for Minecraft's MobEntity (intermediary class_1308): targets the nearest living player within
// 16 blocks; stand-in mobs do not walk.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private class_1309 target;

    protected class_1308(class_3218 world, float width, float height, float eyeHeight) { super(world, width, height, eyeHeight); }

    public class_1309 method_5968() { return target; }

    @Override public void tick() {
        class_1309 nearest = null;
        double best = 16 * 16;
        // Targets by distance alone; Minecraft's target goals also check sight and game mode.
        for (class_3222 p : world.getPlayers()) {
            double d = p.method_73189().method_1025(method_73189());
            if (p.method_5805() && d <= best) { best = d; nearest = p; }
        }
        target = nearest;
        super.tick();
    }
}
