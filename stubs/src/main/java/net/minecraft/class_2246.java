// Stand-in for Minecraft's Blocks (intermediary class_2246): the blocks of the stand-in world, each
// registered with its id and, where it has one, its block item. Fields the mod names carry their
// intermediary names; the others are reached by id through class_7923.field_41175.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = reg("air", new class_2248(0f, class_265.EMPTY, null).replaceable(), false);
    public static final class_2248 field_10316 = reg("nether_portal", new class_2248(-1f, class_265.EMPTY, null).transparent(), false);
    public static final class_2248 field_10027 = reg("end_portal", new class_2248(-1f, class_265.EMPTY, null).transparent(), false);
    public static final class_2248 field_10295 = reg("ice", new class_2248(0.5f, class_265.FULL, "pickaxe").transparent(), true);
    public static final class_2248 field_10225 = reg("packed_ice", new class_2248(0.5f, class_265.FULL, "pickaxe"), true);
    public static final class_2248 field_10384 = reg("blue_ice", new class_2248(2.8f, class_265.FULL, "pickaxe"), true);
    public static final class_2248 field_10110 = reg("frosted_ice", new class_2248(0.5f, class_265.FULL, "pickaxe").transparent(), false);
    public static final class_2248 field_10540 = reg("obsidian", new class_2248(50f, class_265.FULL, "pickaxe"), true);
    public static final class_2248 field_22423 = reg("crying_obsidian", new class_2248(50f, class_265.FULL, "pickaxe"), true);
    public static final class_2248 field_10398 = reg("end_portal_frame", new class_2248(-1f, class_265.height(0.8125), null).transparent(), true);
    public static final class_2248 field_27879 = reg("powder_snow", new class_2248(0.25f, class_265.EMPTY, "shovel").transparent(), false);

    static {
        reg("bedrock", new class_2248(-1f, class_265.FULL, null), true);
        reg("stone", new class_2248(1.5f, class_265.FULL, "pickaxe"), true);
        reg("cobblestone", new class_2248(2f, class_265.FULL, "pickaxe"), true);
        reg("deepslate", new class_2248(3f, class_265.FULL, "pickaxe"), true);
        reg("stone_slab", new class_2248(2f, class_265.height(0.5), "pickaxe").transparent(), true);
        reg("dirt", new class_2248(0.5f, class_265.FULL, "shovel"), true);
        reg("grass_block", new class_2248(0.6f, class_265.FULL, "shovel"), true);
        reg("oak_planks", new class_2248(2f, class_265.FULL, "axe"), true);
        // Only the log gets a property here; in Minecraft, doors, slabs, chests and crops have
        // block states too.
        reg("oak_log", new class_2248(2f, class_265.FULL, "axe").property(new class_2754<>("axis", class_2350.class_2351.class)), true);
        reg("glass", new class_2248(0.3f, class_265.FULL, null).transparent(), true);
        reg("sand", new class_2346(0.5f, class_265.FULL, "shovel"), true);
        reg("gravel", new class_2346(0.6f, class_265.FULL, "shovel"), true);
        for (String ore : new String[]{"coal_ore", "iron_ore", "gold_ore", "diamond_ore"}) {
            reg(ore, new class_2248(3f, class_265.FULL, "pickaxe"), true);
            reg("deepslate_" + ore, new class_2248(4.5f, class_265.FULL, "pickaxe"), true);
        }
        reg("netherrack", new class_2248(0.4f, class_265.FULL, "pickaxe"), true);
        reg("end_stone", new class_2248(3f, class_265.FULL, "pickaxe"), true);
        reg("water", new class_2404(class_3612.field_15910), false);
        reg("lava", new class_2404(class_3612.field_15908), false);
        reg("chest", new class_2248(2.5f, class_265.height(0.875), "axe").transparent().container(), true);
        reg("barrel", new class_2248(2.5f, class_265.FULL, "axe").container(), true);
        reg("shulker_box", new class_2248(2f, class_265.FULL, "pickaxe").transparent().container(), true);
        // Minecraft's hoe breaks hay faster; with no hoe kind here, hay has no tool.
        reg("hay_block", new class_2248(0.5f, class_265.FULL, null), true);
        reg("slime_block", new class_2248(0f, class_265.FULL, null).transparent(), true);
        reg("honey_block", new class_2248(0f, class_265.height(0.9375), null).transparent(), true);
        reg("cobweb", new class_2248(4f, class_265.EMPTY, null).transparent(), true);
        // No collision shape here, while a Minecraft door collides as a thin panel on one side of
        // its block.
        reg("oak_door", new class_2323(3f, class_265.EMPTY, "axe").transparent(), true);
        reg("short_grass", new class_2261(0f, class_265.EMPTY, null).replaceable(), true);
        reg("tall_grass", new class_2320(0f, class_265.EMPTY, null).replaceable(), true);
        reg("dandelion", new class_2356(0f, class_265.EMPTY, null).transparent(), true);
        reg("wheat", new class_2302(0f, class_265.EMPTY, null).transparent(), true);
        reg("oak_sapling", new class_2473(0f, class_265.EMPTY, null).transparent(), true);
        reg("white_carpet", new class_2577(0.1f, class_265.height(0.0625), null).transparent(), true);
    }

    private class_2246() {}

    private static class_2248 reg(String id, class_2248 block, boolean withItem) {
        class_7923.field_41175.register(id, block);
        if (withItem) block.item = class_7923.field_41178.register(id, new class_1747(block));
        return block;
    }
}
