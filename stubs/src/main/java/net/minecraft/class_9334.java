// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): the components the mod reads.
package net.minecraft;

/**
 * Bare named keys with no codec or registry entry, unlike the game's.
 */
public final class class_9334 {
    public static final class_9331<class_9304> field_49633 = new class_9331<>("enchantments");
    public static final class_9331<class_9285> field_49636 = new class_9331<>("attribute_modifiers");
    public static final class_9331<class_9284> field_49616 = new class_9331<>("fireworks");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");
    public static final class_9331<class_9424> field_50077 = new class_9331<>("tool");
    public static final class_9331<class_10590> field_55878 = new class_9331<>("weapon");

    private class_9334() {}
}
