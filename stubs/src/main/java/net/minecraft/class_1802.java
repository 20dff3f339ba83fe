// Stand-in for Minecraft's Items (intermediary class_1802): every item of the stand-in world, registered
// with its id. Fields the mod names carry their intermediary names; the others are reached by id
// through class_7923.field_41178.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = reg("air", new class_1792());
    public static final class_1792 field_8833 = reg("elytra", new class_1792().durability(432).with(class_9334.field_54196, new class_10192(class_1304.field_6174)));
    public static final class_1792 field_8639 = reg("firework_rocket", new class_1792().with(class_9334.field_49616, new class_9284(1)));
    public static final class_1792 field_8255 = reg("shield", new class_1792().durability(336));
    public static final class_1792 field_8288 = reg("totem_of_undying", new class_1792().maxCount(1));
    public static final class_1792 field_49814 = reg("mace", new class_1792().durability(500)
            .with(class_9334.field_49636, class_9285.attackDamage(5)).with(class_9334.field_55878, new class_10590()));
    public static final class_1792 field_8705 = reg("water_bucket", new class_1792().maxCount(1));
    public static final class_1792 field_27876 = reg("powder_snow_bucket", new class_1792().maxCount(1));
    public static final class_1792 field_8786 = blockItem("cobweb");
    public static final class_1792 field_17528 = blockItem("hay_block");
    public static final class_1792 field_8828 = blockItem("slime_block");
    public static final class_1792 field_21086 = blockItem("honey_block");
    public static final class_1792 field_8258 = bed("white"), field_8059 = bed("orange"), field_8349 = bed("magenta"),
            field_8286 = bed("light_blue"), field_8863 = bed("yellow"), field_8679 = bed("lime"), field_8417 = bed("pink"),
            field_8754 = bed("gray"), field_8146 = bed("light_gray"), field_8390 = bed("cyan"), field_8262 = bed("purple"),
            field_8893 = bed("blue"), field_8464 = bed("brown"), field_8368 = bed("green"), field_8789 = bed("red"),
            field_8112 = bed("black");

    static {
        reg("bucket", new class_1792().maxCount(16));
        reg("bread", new class_1792().with(class_9334.field_50075, new class_4174(5)));
        reg("cooked_beef", new class_1792().with(class_9334.field_50075, new class_4174(8)));
        String[] tiers = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};
        float[] speed = {2, 4, 5, 6, 12, 8, 9};
        int[] uses = {59, 131, 190, 250, 32, 1561, 2031};
        for (int t = 0; t < tiers.length; t++) {
            String n = tiers[t];
            int bonus = Math.min(t, 4) - (n.equals("golden") ? 3 : 0);
            tool(n + "_pickaxe", new class_1792(), "pickaxe", speed[t], uses[t], 1 + bonus);
            tool(n + "_shovel", new class_1792(), "shovel", speed[t], uses[t], 1.5 + bonus);
            tool(n + "_axe", new class_1743(), "axe", speed[t], uses[t], 6 + bonus).tag(class_3489.field_42612);
            reg(n + "_sword", new class_1792().durability(uses[t]).tag(class_3489.field_42611)
                    .with(class_9334.field_49636, class_9285.attackDamage(3 + bonus)).with(class_9334.field_55878, new class_10590()));
            reg(n + "_spear", new class_1792().durability(uses[t]).tag(class_3489.field_63257)
                    .with(class_9334.field_49636, class_9285.attackDamage(2 + bonus)));
        }
        // Every chestplate lasts 240 uses here, as iron does in Minecraft, where leather, diamond
        // and netherite last 80, 528 and 592.
        for (String n : new String[]{"leather", "iron", "diamond", "netherite"})
            reg(n + "_chestplate", new class_1792().durability(240).with(class_9334.field_54196, new class_10192(class_1304.field_6174)));
    }

    private class_1802() {}

    /** Loads this class, and with it every block and item. */
    static void init() {}

    private static class_1792 reg(String id, class_1792 item) { return class_7923.field_41178.register(id, item); }

    private static class_1792 blockItem(String id) {
        class_2246.field_10124.hashCode(); // blocks register their items first
        return class_7923.field_41178.get(id);
    }

    private static class_1792 bed(String color) { return reg(color + "_bed", new class_1792().maxCount(1)); }

    private static class_1792 tool(String id, class_1792 item, String kind, float speed, int uses, double damage) {
        return reg(id, item.durability(uses).with(class_9334.field_50077, new class_9424(kind, speed))
                .with(class_9334.field_49636, class_9285.attackDamage(damage)));
    }
}
