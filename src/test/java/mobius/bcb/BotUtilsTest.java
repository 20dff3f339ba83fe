/*
 * Calls BotUtils' static helpers directly: enchantment and weapon scores, choice of mining tool,
 * depositing into a chest and scanning for blocks, with the expected numbers fixed by the
 * assertions. Stacks come from registry ids through TestServer's stack, and ench adds an
 * enchantment component built from a map of id to level. Tool and deposit tests use real bots so
 * the chosen slot and the remaining items can be read back, while the deposit target is a chest
 * block entity that is never placed in the world.
 */
package mobius.bcb;

import static mobius.bcb.BotUtils.*;
import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import carpet.patches.EntityPlayerMPFake;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_7923;
import net.minecraft.class_9304;
import net.minecraft.class_9334;
import org.junit.jupiter.api.Test;

class BotUtilsTest {
    /**
     * Default state of stone, the block every tool-choice test mines.
     */
    private static final class_2680 STONE = block("stone").method_9564();

    private static class_2248 block(String id) { return class_7923.field_41175.get(id); }

    /**
     * Builds a single item and replaces its enchantments with the given ids and levels.
     */
    private static class_1799 ench(String item, Map<String, Integer> levels) {
        class_1799 s = stack(item, 1);
        s.method_57379(class_9334.field_49633, new class_9304(levels));
        return s;
    }

    /**
     * True only when both the item and the exact count match.
     */
    private static boolean holds(class_1799 s, String item, int n) {
        return s.method_31574(class_7923.field_41178.get(item)) && s.method_7947() == n;
    }

    @Test
    void enchantmentScores() {
        // A namespaced id mixed with bare ones shows that both forms are read.
        assertEquals(8.4, weaponEnchantScore(ench("iron_sword", Map.of("minecraft:sharpness", 5, "unbreaking", 3, "knockback", 2))), 1e-9);
        assertEquals(0, weaponEnchantScore(stack("iron_sword", 1)));
        class_1799 armor = ench("iron_chestplate", Map.of("feather_falling", 4, "protection", 2));
        // The same chestplate scores 10 for one equipment slot and 4 for another, so the score
        // depends on the slot passed in.
        assertEquals(10, armorEnchantScore(armor, class_1304.field_6166), 1e-9);
        assertEquals(4, armorEnchantScore(armor, class_1304.field_6174), 1e-9);
        assertEquals(10.3, toolEnchantBonus(ench("iron_pickaxe", Map.of("efficiency", 5, "silk_touch", 3))), 1e-9);
        // bowEnchantScore scores a shield too, so it reads the enchantments whatever the item is.
        assertEquals(5.5, bowEnchantScore(ench("shield", Map.of("power", 2, "flame", 2, "infinity", 3))), 1e-9);
    }

    @Test
    void weaponTiersOutrankDamage() {
        // A wooden sword at 3067 ranks above a mace at 2550 and a netherite axe at 2100, while a
        // pickaxe gets only 1, so the weapon kind outweighs the material.
        assertEquals(3030 + 37, weaponPriority(ench("wooden_sword", Map.of("sharpness", 5))));
        assertEquals(2550, weaponPriority(stack("mace", 1)));
        assertEquals(2100, weaponPriority(stack("netherite_axe", 1)));
        assertEquals(1, weaponPriority(stack("netherite_pickaxe", 1)));
    }

    @Test
    void miningToolChoiceAddsEnchantBonusToSpeed() {
        EntityPlayerMPFake b = bot("Miner1", 1000.5, 64, 0.5);
        class_1661 inv = b.method_31548();
        inv.method_5447(0, stack("diamond_pickaxe", 1));
        inv.method_5447(1, stack("iron_shovel", 1));
        inv.method_5447(2, ench("wooden_pickaxe", Map.of("efficiency", 5)));
        // The wooden pickaxe with efficiency 5 in slot 2 beats the plain diamond one, and the
        // returned slot is also the one selected.
        assertEquals(2, selectBestMiningTool(b, STONE));
        assertEquals(2, inv.method_67532());
    }

    @Test
    void offHotbarToolIsSwappedIntoSlot8() {
        EntityPlayerMPFake b = bot("Miner2", 2000.5, 64, 0.5);
        class_1661 inv = b.method_31548();
        // Dirt sits in slot 8 and the only pickaxe in slot 20, so the two are swapped: the tool
        // ends in 8 and the dirt in 20.
        inv.method_5447(8, stack("dirt", 5));
        inv.method_5447(20, stack("iron_pickaxe", 1));
        assertEquals(8, selectBestMiningTool(b, STONE));
        assertEquals(8, inv.method_67532());
        assertTrue(holds(inv.method_5438(8), "iron_pickaxe", 1));
        assertTrue(holds(inv.method_5438(20), "dirt", 5));
    }

    @Test
    void nearlyBrokenToolIsSkipped() {
        EntityPlayerMPFake b = bot("Miner3", 3000.5, 64, 0.5);
        class_1799 worn = stack("diamond_pickaxe", 1);
        // Damage of the maximum minus 9 leaves nine uses, few enough that the stone pickaxe in
        // slot 1 is chosen.
        worn.method_7974(worn.method_7936() - 9);
        b.method_31548().method_5447(0, worn);
        b.method_31548().method_5447(1, stack("stone_pickaxe", 1));
        assertEquals(1, selectBestMiningTool(b, STONE));
    }

    @Test
    void depositTopsUpMatchingStacksFirstAndKeepsGear() {
        EntityPlayerMPFake b = bot("Depot", 4000.5, 64, 0.5);
        class_1661 inv = b.method_31548();
        // Tool, food, armour and totem must each still be held once after the deposit.
        List<String> kept = List.of("iron_pickaxe", "bread", "iron_chestplate", "totem_of_undying");
        for (int i = 0; i < kept.size(); i++) inv.method_5447(i, stack(kept.get(i), 1));
        inv.method_5447(10, stack("cobblestone", 50));
        class_1263 chest = new class_2595(new class_2338(0, 0, 0));
        // 40 cobblestone already in slot 5: depositing 50 first tops it up to 64 with 24, then
        // puts the other 26 in empty slot 0, leaving slot 1 empty.
        chest.method_5447(5, stack("cobblestone", 40));
        depositToChest(b, chest);
        assertTrue(holds(chest.method_5438(5), "cobblestone", 64));
        assertTrue(holds(chest.method_5438(0), "cobblestone", 26));
        assertTrue(chest.method_5438(1).method_7960());
        assertEquals(0, count(b, "cobblestone"));
        for (String item : kept) assertEquals(1, count(b, item));
    }

    @Test
    void scanStopsAtTheCapInRingOrder() {
        // With the bot at 5015 64 8, the ore at 5008 70 8 is 7 away on x but 6 up, and the one at
        // 5024 64 8 is 9 away at the same height; with a limit of 1 the first is returned, so
        // rings grow outward along x and z, not by total distance.
        EntityPlayerMPFake b = bot("Scan1", 5015.5, 64, 8.5);
        fill(5008, 70, 8, 5008, 70, 8, "diamond_ore");
        fill(5024, 64, 8, 5024, 64, 8, "diamond_ore");
        assertEquals(List.of(new class_2338(5008, 70, 8)), scanForBlock(b, world(), block("diamond_ore"), 1, 1));
    }

    @Test
    void scanOfOreVariantsSortsByManhattanDistance() {
        // From 6015 64 8 the Manhattan distances are 1 for the deepslate ore, 21 for 6000 70 8 and
        // 25 for 5990 64 8, the order expected, which shows deepslate variants are matched too.
        EntityPlayerMPFake b = bot("Scan2", 6015.5, 64, 8.5);
        fill(6000, 70, 8, 6000, 70, 8, "diamond_ore");
        fill(6016, 64, 8, 6016, 64, 8, "deepslate_diamond_ore");
        fill(5990, 64, 8, 5990, 64, 8, "diamond_ore");
        assertEquals(List.of(new class_2338(6016, 64, 8), new class_2338(6000, 70, 8), new class_2338(5990, 64, 8)),
                scanForBlock(b, world(), getOreVariants(block("diamond_ore")), 10, 1));
    }
}
