// Stand-in for Minecraft's Entity (intermediary class_1297): position, rotation, velocity and the one
// movement routine every entity uses: gravity, drag, axis-by-axis collision against block collision
// shapes, a 0.6 step-up and the on-ground flag.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class class_1297 {
    private static int nextId = 1;

    protected class_3218 world;
    protected double x, y, z;
    protected class_243 velocity = class_243.ZERO;
    protected float yaw, pitch;
    protected boolean onGround, removed, sneaking, sprinting;
    protected final float width, height, eyeHeight;
    protected UUID uuid = UUID.randomUUID();
    private final int id = nextId++;
    public double field_6017;

    protected class_1297(class_3218 world, float width, float height, float eyeHeight) {
        this.world = world;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public class_2338 method_24515() { return class_2338.ofFloored(x, y, z); }
    public UUID method_5667() { return uuid; }
    public int method_5628() { return id; }
    /**
     * Returns the Java class's simple name, where Minecraft gives the custom name or the entity
     * type's translated name.
     */
    public class_2561 method_5477() { return class_2561.method_43470(getClass().getSimpleName()); }
    public class_243 method_73189() { return new class_243(x, y, z); }
    public class_243 method_33571() { return new class_243(x, y + method_18381(method_18376()), z); }
    public double method_23318() { return y; }
    public double method_23320() { return y + method_18381(method_18376()); }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = Math.max(-90f, Math.min(90f, pitch)); }

    /** Unit look vector: yaw 0 faces +Z, -90 faces +X; negative pitch looks up. */
    public class_243 method_5828(float tickDelta) {
        // tickDelta is ignored here; Minecraft uses it to interpolate between the previous and
        // current rotation.
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        return new class_243(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 v) { velocity = v; }
    public class_4050 method_18376() { return class_4050.field_18076; }
    public float method_18381(class_4050 pose) { return pose == class_4050.field_18077 ? 0.4f : eyeHeight; }
    public boolean method_24828() { return onGround; }
    public boolean method_5805() { return !removed; }
    public boolean method_31481() { return removed; }
    public void method_5728(boolean b) { sprinting = b; }
    public boolean method_5624() { return sprinting; }
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean b) { sneaking = b; }

    public void method_5768(class_3218 world) { method_5650(); }
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { return false; }
    public void method_5650() { removed = true; }

    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public class_238 method_5829() {
        double h = method_18376() == class_4050.field_18077 ? 0.6 : height;
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + h, z + width / 2);
    }

    public boolean isInWater() {
        // Reads only the fluid in the block holding the feet position; Minecraft tests fluid
        // heights across the whole bounding box.
        class_3610 f = world.method_8316(method_24515());
        return f.method_39360(class_3612.field_15910) || f.method_39360(class_3612.field_15909);
    }

    public void tick() { travel(); }

    /** Movement, then drag and gravity (slow sinking in water) for the next tick. */
    protected void travel() {
        move(velocity.field_1352, velocity.field_1351, velocity.field_1350);
        // Ground drag is a fixed 0.55 here, not taken from the slipperiness of the block
        // underneath as in Minecraft.
        double drag = onGround ? 0.55 : 0.91;
        double vy = isInWater() ? Math.max(velocity.field_1351 - 0.02, -0.1) : (velocity.field_1351 - 0.08) * 0.98;
        velocity = new class_243(velocity.field_1352 * drag, vy, velocity.field_1350 * drag);
    }

    /** Moves by the given amounts, stopped by block collision boxes; velocity keeps only the unblocked parts. */
    protected void move(double dx, double dy, double dz) {
        class_238 box = method_5829();
        List<class_238> boxes = collisionBoxes(box.expand(Math.abs(dx) + 1, Math.abs(dy) + 1, Math.abs(dz) + 1));
        double my = clip(boxes, box, 1, dy);
        class_238 moved = box.offset(0, my, 0);
        double mx = clip(boxes, moved, 0, dx);
        moved = moved.offset(mx, 0, 0);
        double mz = clip(boxes, moved, 2, dz);
        moved = moved.offset(0, 0, mz);
        boolean landed = dy < 0 && my > dy;
        // Every entity steps up 0.6 here, dropped items included; in Minecraft the base entity has
        // no step height and only living entities get one.
        if ((onGround || landed) && (mx != dx || mz != dz)) {
            double up = clip(boxes, box, 1, 0.6);
            class_238 s = box.offset(0, up, 0);
            double sx = clip(boxes, s, 0, dx);
            s = s.offset(sx, 0, 0);
            double sz = clip(boxes, s, 2, dz);
            s = s.offset(0, 0, sz);
            s = s.offset(0, clip(boxes, s, 1, -up), 0);
            if (sx * sx + sz * sz > mx * mx + mz * mz) { moved = s; mx = sx; mz = sz; my = dy = 0; landed = true; }
        }
        x = (moved.minX + moved.maxX) / 2;
        y = moved.minY;
        z = (moved.minZ + moved.maxZ) / 2;
        onGround = landed;
        if (my < 0) field_6017 -= my;
        if (onGround) field_6017 = 0;
        velocity = new class_243(mx != dx ? 0 : velocity.field_1352, my != dy ? 0 : dy, mz != dz ? 0 : velocity.field_1350);
    }

    private List<class_238> collisionBoxes(class_238 area) {
        List<class_238> out = new ArrayList<>();
        for (int bx = (int) Math.floor(area.minX); bx <= (int) Math.floor(area.maxX); bx++)
            for (int by = (int) Math.floor(area.minY); by <= (int) Math.floor(area.maxY); by++)
                for (int bz = (int) Math.floor(area.minZ); bz <= (int) Math.floor(area.maxZ); bz++) {
                    class_2338 p = new class_2338(bx, by, bz);
                    class_265 shape = world.method_8320(p).method_26220(world, p);
                    // Keeps one box per block shape, where Minecraft shapes such as stairs are
                    // made of several boxes.
                    if (!shape.method_1110()) out.add(shape.box.offset(bx, by, bz));
                }
        return out;
    }

    private static double clip(List<class_238> boxes, class_238 box, int axis, double d) {
        final double eps = 1e-7;
        for (class_238 b : boxes) {
            boolean overlaps = axis == 0 ? b.maxY > box.minY + eps && b.minY < box.maxY - eps && b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps
                    : axis == 1 ? b.maxX > box.minX + eps && b.minX < box.maxX - eps && b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps
                    : b.maxX > box.minX + eps && b.minX < box.maxX - eps && b.maxY > box.minY + eps && b.minY < box.maxY - eps;
            if (!overlaps) continue;
            double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ, bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
            double eMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, eMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (d > 0 && bMin >= eMax - eps) d = Math.min(d, bMin - eMax);
            else if (d < 0 && bMax <= eMin + eps) d = Math.max(d, bMax - eMin);
        }
        return d;
    }

    /** Moves this entity into another world. */
    public void changeWorld(class_3218 target, double x, double y, double z) {
        world.removeEntity(this);
        world = target;
        method_5814(x, y, z);
        velocity = class_243.ZERO;
        target.method_8649(this);
    }
}
