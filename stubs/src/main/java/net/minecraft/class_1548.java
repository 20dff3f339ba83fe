// Stand-in for Minecraft's CreeperEntity (intermediary class_1548): swells while its target is within
// 3 blocks and explodes after 30 ticks of swelling, hurting its target unless a block stands between.
package net.minecraft;

public class class_1548 extends class_1308 {
    private int fuse = 0, fuseSpeed = -1;

    public class_1548(class_3218 world) { super(world, 0.6f, 1.7f, 1.445f); }

    public int method_7007() { return fuseSpeed; }

    @Override public void tick() {
        super.tick();
        class_1309 t = method_5968();
        fuseSpeed = t != null && t.method_73189().method_1022(method_73189()) < 3 ? 1 : -1;
        fuse = Math.max(0, fuse + fuseSpeed);
        if (fuse >= 30) {
            class_243 from = method_73189().method_1031(0, height / 2, 0);
            class_243 to = t.method_73189().method_1031(0, t.height / 2, 0);
            class_3965 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
            // A fixed 15 damage to the target only; Minecraft's explosion scales with distance,
            // hits every entity nearby and breaks blocks.
            if (hit.method_17783() == class_239.class_240.field_1333) t.method_64397(world, new class_1282(this), 15f);
            method_5650();
        }
    }
}
