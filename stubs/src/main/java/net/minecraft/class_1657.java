// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): inventory (the equipped slots read
// and write inventory slots 36-40), hunger, attacks with a 10-tick cooldown, item pickup and elytra take-off.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661();
    private final class_1702 hunger = new class_1702();
    public class_1703 field_7512;
    private int ticksSinceAttack = 100;

    protected class_1657(class_3218 world) { super(world, 0.6f, 1.8f, 1.62f); }

    public class_1661 method_31548() { return inventory; }
    public class_1702 method_7344() { return hunger; }
    /**
     * Shows nothing here; Minecraft displays the text in chat or on the action bar.
     */
    public void method_7353(class_2561 text, boolean overlay) {}

    private static int armorSlot(class_1304 slot) {
        return switch (slot) { case field_6166 -> 36; case field_6172 -> 37; case field_6174 -> 38; case field_6169 -> 39; case field_6171 -> 40; default -> -1; };
    }

    @Override public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(inventory.method_67532()) : inventory.method_5438(armorSlot(slot));
    }

    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        inventory.method_5447(slot == class_1304.field_6173 ? inventory.method_67532() : armorSlot(slot), stack);
    }

    /** Deals 1 + the main-hand attack damage, plus a bonus growing with the fall distance for a mace. */
    public void method_7324(class_1297 target) {
        class_1799 hand = method_6047();
        double damage = 1;
        class_9285 mods = hand.method_58694(class_9334.field_49636);
        if (mods != null) for (class_9285.Entry e : mods.modifiers())
            if (e.slot() == class_9274.field_49217 && e.attribute() == class_5134.field_23721) damage += e.modifier().comp_2449();
        double fall = field_6017;
        if (hand.method_31574(class_1802.field_49814) && fall > 1.5)
            damage += Math.min(fall, 3) * 4 + Math.max(0, Math.min(fall - 3, 5)) * 2 + Math.max(0, fall - 8);
        // Damage is neither scaled by the attack cooldown nor raised by critical hits here, as it
        // is in Minecraft.
        ticksSinceAttack = 0;
        target.method_64397(world, world.method_48963().method_48802(this), (float) damage);
    }

    public float method_7261(float baseTime) { return Math.min(1f, (ticksSinceAttack + baseTime) / 10f); }

    public class_1542 method_7329(class_1799 stack, boolean dropAtSelf, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(world, x, y + eyeHeight - 0.3, z, stack.method_7972(), 40);
        item.method_18799(method_5828(1f).method_1021(0.3));
        world.method_8649(item);
        return item;
    }

    public void method_7346() { field_7512 = null; }

    /** Starts elytra flight when airborne with an elytra worn. */
    public void method_23669() {
        // No check for water, levitation or elytra durability here; Minecraft makes these checks
        // before it starts gliding.
        if (!onGround && !gliding && method_6118(class_1304.field_6174).method_31574(class_1802.field_8833)) gliding = true;
    }

    @Override protected void finishEating(class_4174 food) { hunger.eat(food.nutrition()); }

    @Override public void tick() {
        ticksSinceAttack++;
        hunger.tick();
        super.tick();
        if (!method_5805()) return;
        for (class_1542 item : world.method_8390(class_1542.class, method_5829().expand(1, 0.5, 1), e -> !e.method_6977() && !e.method_31481())) {
            inventory.method_7394(item.method_6983());
            if (item.method_6983().method_7960()) item.method_5650();
        }
    }
}
