// Stand-in for Minecraft's LivingEntity (intermediary class_1309): health, equipment, item use,
// jumping and elytra gliding (a plain glide that keeps its speed along the look direction, pulled
// toward 1.5 blocks/tick along it while a rocket burns).
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    protected float health = 20f;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    protected class_1799 activeItem = class_1799.field_8037;
    protected int itemUseTime = 0;
    protected boolean gliding = false;
    protected int rocketTicks = 0;

    protected class_1309(class_3218 world, float width, float height, float eyeHeight) { super(world, width, height, eyeHeight); }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    public class_1799 method_6030() { return activeItem; }
    public boolean method_6115() { return !activeItem.method_7960(); }
    public void method_6075() { activeItem = class_1799.field_8037; itemUseTime = 0; }
    public void startUsing(class_1799 stack) { activeItem = stack; itemUseTime = 0; }
    /**
     * Does nothing here; Minecraft starts the arm swing animation.
     */
    public void method_6104(class_1268 hand) {}

    public void method_6043() {
        velocity = new class_243(velocity.field_1352, isInWater() ? 0.2 : 0.42, velocity.field_1350);
    }

    public boolean method_6128() { return gliding; }
    @Override public class_4050 method_18376() { return gliding ? class_4050.field_18077 : class_4050.field_18076; }
    public void method_66281() { gliding = false; rocketTicks = 0; }
    public void boostRocket(int ticks) { rocketTicks = ticks; }

    public float method_6032() { return health; }
    public void method_6033(float h) { health = h; }

    @Override public boolean method_5805() { return !removed && health > 0; }

    @Override public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (!method_5805()) return false;
        // Every hit lands in full here; Minecraft reduces damage with armour and ignores weaker
        // hits during the hurt cooldown.
        health -= amount;
        if (health <= 0) onDeath();
        return true;
    }

    @Override public void method_5768(class_3218 world) { health = 0; onDeath(); }

    protected void onDeath() { method_5650(); }

    @Override public void tick() {
        // Eating always takes 32 ticks here; Minecraft takes the item's consume time, which is
        // shorter for some foods.
        if (method_6115() && activeItem.method_57826(class_9334.field_50075) && ++itemUseTime >= 32) {
            finishEating(activeItem.method_58694(class_9334.field_50075));
            activeItem.method_7934(1);
            method_6075();
        }
        if (gliding && !method_6118(class_1304.field_6174).method_31574(class_1802.field_8833)) method_66281();
        if (gliding) glide(); else travel();
    }

    protected void finishEating(class_4174 food) {}

    private void glide() {
        class_243 look = method_5828(1f);
        class_243 v = velocity.method_1031(0, -0.04, 0);
        v = v.method_1021(0.9).method_1019(look.method_1021(v.length() * 0.1));
        if (rocketTicks > 0) {
            rocketTicks--;
            v = v.method_1019(look.method_1021(1.5).method_1020(v).method_1021(0.5));
        }
        v = v.method_1021(0.99);
        velocity = v;
        move(v.field_1352, v.field_1351, v.field_1350);
        if (onGround) method_66281();
    }
}
