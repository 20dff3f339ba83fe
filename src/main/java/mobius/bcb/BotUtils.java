/*
 * Helpers for a Carpet fake player: finding matching blocks around it, picking and moving items,
 * scoring enchantments, and emptying, feeding or stripping its inventory. Block searches walk
 * square rings of chunks outward from the player's chunk, test every cell of each section, and
 * sort the hits by x+y+z distance from the player. IncrementalScanner runs the same walk as a
 * polled job: tick copies the section arrays on the caller's thread, then reads blocks on a shared
 * two-thread pool until a later tick sees the job finished. The selection methods add enchantment
 * scores to speed or priority, may swap the winner into hotbar slot 8, 7 or 0, and then call
 * method_61496 on that slot.
 */
package mobius.bcb;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_9274;
import net.minecraft.class_9285;
import net.minecraft.class_9304;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class BotUtils {

    private BotUtils() {}


    /** Generate a set of all ore variants based on the block provided. */
    public static Set<class_2248> getOreVariants(class_2248 block) {
        // A LinkedHashSet keeps the given block first and drops duplicates, since the loop below
        // also matches the block itself. Example: deepslate_iron_ore gives base iron_ore, and the
        // scan adds iron_ore and deepslate_iron_ore.
        Set<class_2248> result = new LinkedHashSet<>();
        result.add(block);
        class_2378<class_2248> reg = class_7923.field_41175;
        class_2960 id = reg.method_10221(block);
        if (id == null) return result;
        // Only the id path is compared, so entries from other namespaces with the same path also
        // match. The substring(10) below removes exactly the ten characters of "deepslate_".
        String path = id.method_12832();
        // strip deepslate_ prefix to find base variants
        String base = path.startsWith("deepslate_") ? path.substring(10) : path;
        // scan the registry for variants of this ore
        for (class_2248 b : reg) {
            class_2960 bid = reg.method_10221(b);
            if (bid == null) continue;
            String bp = bid.method_12832();
            // match both deepslate_ore_name and ore_name variants
            if (bp.equals(base) || bp.equals("deepslate_" + base)) {
                result.add(b);
            }
        }
        return result;
    }

    public static MinecraftServer getServer(EntityPlayerMPFake player) {
        return player.method_51469().method_8503();
    }

    public static void broadcast(EntityPlayerMPFake player, String message) {
        // The server is reached through the player's world; a null server makes the broadcast do
        // nothing.
        MinecraftServer server = getServer(player);
        if (server == null) return;
        class_2561 text = class_2561.method_43470(message);
        // One text object is built once and sent to every player in the server's list.
        server.method_3760().method_14571().forEach(p -> p.method_7353(text, false));
    }


    /**
     * Same search as the single-target overload, but a cell matches when its block is in the set.
     * Ring r holds 8r chunks (1 chunk at r=0), so chunkRadius 2 covers 25 chunks in all.
     */
    public static List<class_2338> scanForBlock(EntityPlayerMPFake player, class_3218 world, Set<class_2248> targets, int maxResults, int chunkRadius) {
        List<class_2338> results = new ArrayList<>();
        class_2338 playerPos = player.method_24515();
        // The shift by 4 is arithmetic, so negative coordinates floor correctly: x = -1 falls in
        // chunk -1, not 0.
        int pcx = playerPos.method_10263() >> 4, pcz = playerPos.method_10260() >> 4;
        int minY = world.method_31607(), height = world.method_31605();
        for (int r = 0; r <= chunkRadius; r++) {
            for (int cx = -r; cx <= r; cx++) for (int cz = -r; cz <= r; cz++) {
                // Cells strictly inside the ring were visited at a smaller radius; keeping only
                // the square's border visits each chunk once.
                if (Math.abs(cx) != r && Math.abs(cz) != r) continue;
                class_2818 chunk = world.method_14178().method_21730(pcx + cx, pcz + cz);
                if (chunk == null) continue;
                scanChunkMulti(chunk, targets, pcx + cx, pcz + cz, minY, height, results, maxResults);
                // Stopping here returns the first matches found in ring order, not the nearest
                // overall; the sort only reorders what was collected.
                if (results.size() >= maxResults) { sortByDistance(results, playerPos); return results; }
            }
        }
        sortByDistance(results, playerPos);
        return results;
    }

    /**
     * Block equality is tested with method_27852 on each state instead of set membership.
     */
    public static List<class_2338> scanForBlock(EntityPlayerMPFake player, class_3218 world, class_2248 target, int maxResults, int chunkRadius) {
        List<class_2338> results = new ArrayList<>();
        class_2338 playerPos = player.method_24515();
        int playerChunkX = playerPos.method_10263() >> 4;
        int playerChunkZ = playerPos.method_10260() >> 4;
        int minY = world.method_31607();
        int height = world.method_31605();

        for (int r = 0; r <= chunkRadius; r++) {
            for (int cx = -r; cx <= r; cx++) {
                for (int cz = -r; cz <= r; cz++) {
                    if (Math.abs(cx) != r && Math.abs(cz) != r) continue; // only edge chunks at radius r
                    class_2818 chunk = world.method_14178().method_21730(playerChunkX + cx, playerChunkZ + cz);
                    if (chunk == null) continue; // unloaded chunk, skip
                    scanChunk(chunk, target, playerChunkX + cx, playerChunkZ + cz, minY, height, results, maxResults);
                    if (results.size() >= maxResults) {
                        sortByDistance(results, playerPos);
                        return results;
                    }
                }
            }
        }

        sortByDistance(results, playerPos);
        return results;
    }

    /**
     * Sections run bottom to top; sc = height >> 4 caps the index so sections past the world
     * height are ignored. Null sections, or those for which method_38292 is true, are skipped
     * without reading any cells.
     */
    private static void scanChunkMulti(class_2818 chunk, Set<class_2248> targets, int chunkX, int chunkZ, int minY, int height, List<class_2338> results, int max) {
        var sections = chunk.method_12006();
        int sc = height >> 4;
        for (int si = 0; si < sections.length && si < sc; si++) {
            class_2826 s = sections[si];
            if (s == null || s.method_38292()) continue;
            // Example: with minY -64, section 5 starts at -64 + 80 = 16.
            int baseY = minY + (si << 4);
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                if (targets.contains(s.method_12254(x, y, z).method_26204())) {
                    // Because chunkX << 4 has its low four bits clear, OR-ing x in 0..15 equals
                    // adding it. For chunkX -2 this gives -32..-17.
                    results.add(new class_2338((chunkX << 4) | x, baseY + y, (chunkZ << 4) | z));
                    // Returning mid-section leaves the list at exactly max entries, so the
                    // caller's size check ends the whole scan.
                    if (results.size() >= max) return;
                }
            }
        }
    }

    /**
     * Same section walk as scanChunkMulti, with a single target block.
     */
    private static void scanChunk(class_2818 chunk, class_2248 target, int chunkX, int chunkZ, int minY, int height, List<class_2338> results, int max) {
        var sections = chunk.method_12006();
        int sectionCount = height >> 4;
        for (int si = 0; si < sections.length && si < sectionCount; si++) {
            class_2826 section = sections[si];
            if (section == null || section.method_38292()) continue;
            int baseY = minY + (si << 4);
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        class_2680 state = section.method_12254(x, y, z);
                        if (state.method_27852(target)) {
                            results.add(new class_2338((chunkX << 4) | x, baseY + y, (chunkZ << 4) | z));
                            if (results.size() >= max) return;
                        }
                    }
        }
    }

    private static void sortByDistance(List<class_2338> list, class_2338 origin) {
        // The key is the summed absolute x, y and z differences. Example: origin (0,64,0) and
        // (3,60,1) give 3+4+1 = 8. List.sort is stable, so equal distances keep scan order.
        list.sort(Comparator.comparingInt(p ->
            Math.abs(p.method_10263() - origin.method_10263()) + Math.abs(p.method_10264() - origin.method_10264()) + Math.abs(p.method_10260() - origin.method_10260())));
    }


    /** Deposit the bot's main inventory into the given inventory. Keeps food, tools and equipment. */
    public static void depositToChest(EntityPlayerMPFake player, class_1263 inv) {
        // Only slots 0..35 are emptied; any other inventory slots are left alone.
        for (int i = 0; i < 36; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            // keep food, tools and equipment
            if (stack.method_57826(class_9334.field_50077) ||
                stack.method_57826(class_9334.field_54196) ||
                stack.method_57826(class_9334.field_50075) ||
                stack.method_31574(class_1802.field_8288)) continue;
            // deposit into chest
            int remaining = stack.method_7947();
            // First pass tops up stacks already in the target that method_31577 pairs with this
            // one, up to method_7914. Example: a chest stack of 40 with limit 64 takes 24, so
            // remaining 30 becomes 6.
            for (int slot = 0; slot < inv.method_5439() && remaining > 0; slot++) {
                class_1799 cs = inv.method_5438(slot);
                if (!cs.method_7960() && class_1799.method_31577(cs, stack)) {
                    int space = cs.method_7914() - cs.method_7947();
                    if (space > 0) {
                        int move = Math.min(space, remaining);
                        cs.method_7933(move); remaining -= move;
                    }
                }
            }
            // Second pass fills empty slots with copies from method_46651, each holding at most
            // method_7914 items.
            for (int slot = 0; slot < inv.method_5439() && remaining > 0; slot++) {
                if (inv.method_5438(slot).method_7960()) {
                    int move = Math.min(remaining, stack.method_7914());
                    inv.method_5447(slot, stack.method_46651(move));
                    remaining -= move;
                }
            }
            // The source stack keeps its count during both passes; only here is the slot cleared
            // or cut down to what did not fit.
            if (remaining <= 0) {
                player.method_31548().method_5447(i, class_1799.field_8037);
            } else {
                player.method_31548().method_5438(i).method_7939(remaining);
            }
        }
    }


    /** Score a weapon's enchantments. */
    public static double weaponEnchantScore(class_1799 stack) {
        // Each enchantment adds weight times level, looked up by its id path. Example: sharpness 5
        // and unbreaking 3 give 7.5 + 0.9 = 8.4.
        if (stack.method_7960()) return 0;
        class_9304 comp = stack.method_58694(class_9334.field_49633);
        if (comp == null) return 0;
        double score = 0;
        for (var entry : comp.method_57539()) {
            // A key with no registry id becomes the empty string and falls to the default of 0.
            String id = entry.getKey().method_40230()
                .map(k -> k.method_29177().method_12832())
                .orElse("");
            int lvl = entry.getIntValue();
            score += switch (id) {
                case "sharpness"   -> lvl * 1.5;
                case "smite"       -> lvl * 0.8;
                case "bane_of_arthropods" -> lvl * 0.5;
                case "looting"     -> lvl * 0.3;
                case "fire_aspect" -> lvl * 0.4;
                case "unbreaking"  -> lvl * 0.3;
                case "mending"     -> lvl * 0.5;
                default            -> 0;
            };
        }
        return score;
    }

    /** Score armor piece by how much it protects. */
    public static double armorEnchantScore(class_1799 stack, class_1304 slot) {
        // Same summing as weaponEnchantScore with protection weights; feather_falling counts only
        // when slot equals class_1304.field_6166. Example: protection 4 and mending 1 give 8.5.
        if (stack.method_7960()) return 0;
        class_9304 comp = stack.method_58694(class_9334.field_49633);
        if (comp == null) return 0;
        double score = 0;
        for (var entry : comp.method_57539()) {
            String id = entry.getKey().method_40230()
                .map(k -> k.method_29177().method_12832())
                .orElse("");
            int lvl = entry.getIntValue();
            score += switch (id) {
                case "protection"         -> lvl * 2.0;
                case "blast_protection"   -> lvl * 1.0;
                case "fire_protection"    -> lvl * 1.0;
                case "projectile_protection" -> lvl * 1.0;
                case "feather_falling"    -> slot == class_1304.field_6166 ? lvl * 1.5 : 0;
                case "thorns"             -> lvl * 0.5;
                case "unbreaking"         -> lvl * 0.3;
                case "mending"            -> lvl * 0.5;
                case "swift_sneak"        -> lvl * 0.4;
                default                   -> 0;
            };
        }
        return score;
    }

    /** Get the enchantment bonus for a mining tool (efficiency, fortune, silk_touch). */
    public static double toolEnchantBonus(class_1799 stack) {
        // silk_touch and mending add a flat 0.3 whatever their level. Example: efficiency 5 and
        // unbreaking 3 give 10 + 0.6 = 10.6.
        if (stack.method_7960()) return 0;
        class_9304 comp = stack.method_58694(class_9334.field_49633);
        if (comp == null) return 0;
        double bonus = 0;
        for (var entry : comp.method_57539()) {
            String id = entry.getKey().method_40230()
                .map(k -> k.method_29177().method_12832())
                .orElse("");
            int lvl = entry.getIntValue();
            bonus += switch (id) {
                case "efficiency"   -> lvl * 2.0;
                case "fortune"      -> lvl * 0.5;
                case "silk_touch"   -> 0.3;
                case "unbreaking"   -> lvl * 0.2;
                case "mending"      -> 0.3;
                default             -> 0;
            };
        }
        return bonus;
    }

    /** Score a bow's enchantments. */
    public static double bowEnchantScore(class_1799 stack) {
        // flame and infinity are flat bonuses. Example: power 5 and infinity give 7.5 + 1.5 = 9.0.
        if (stack.method_7960()) return 0;
        class_9304 comp = stack.method_58694(class_9334.field_49633);
        if (comp == null) return 0;
        double score = 0;
        for (var entry : comp.method_57539()) {
            String id = entry.getKey().method_40230()
                .map(k -> k.method_29177().method_12832())
                .orElse("");
            int lvl = entry.getIntValue();
            score += switch (id) {
                case "power"      -> lvl * 1.5;
                case "punch"      -> lvl * 0.5;
                case "flame"      -> 1.0;
                case "infinity"   -> 1.5;
                case "unbreaking" -> lvl * 0.3;
                case "mending"    -> lvl * 0.3;
                default           -> 0;
            };
        }
        return score;
    }

    /**
     * Select the best tool in inventory (speed + enchant bonus) for the given block state.
     * Damageable items with fewer than 10 durability remaining are skipped.
     * A tool found outside the hotbar is swapped into hotbar slot 8.
     * Returns the selected slot index.
     */
    public static int selectBestMiningTool(EntityPlayerMPFake player, class_2680 state) {
        class_1661 inv = player.method_31548();
        // Starting at -1 lets the first eligible stack win. The strict comparison below keeps the
        // lowest slot on ties. If no stack qualifies, the slot from method_67532 is kept.
        float bestSpeed = -1;
        int bestSlot = inv.method_67532();
        for (int i = 0; i < inv.method_67533().size(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) continue;
            // skip damageable items with < 10 durability left
            if (stack.method_7963() && stack.method_7936() - stack.method_7919() < 10) continue;
            // Enchant bonus is added to raw speed, so it can outrank a faster stack. Example:
            // speed 1 with efficiency 5 scores 11 and beats an unenchanted speed-8 stack.
            float s = stack.method_7924(state) + (float) BotUtils.toolEnchantBonus(stack);
            if (s > bestSpeed) { bestSpeed = s; bestSlot = i; }
        }
        // the tool must sit in hotbar slots 0-8 to be selected
        if (bestSlot < 9) {
            inv.method_61496(bestSlot);
            return bestSlot;
        }
        // Both stacks are copied before either slot is written, so the second write does not read
        // an overwritten slot. Whatever was in slot 8 moves to the tool's old slot.
        class_1799 best = inv.method_5438(bestSlot).method_7972();
        class_1799 inSlot = inv.method_5438(8).method_7972();
        inv.method_5447(bestSlot, inSlot);
        inv.method_5447(8, best);
        inv.method_61496(8);
        return 8;
    }

    /** Highest raw destroy speed among the inventory items for the given block state. */
    public static float bestMiningSpeed(EntityPlayerMPFake player, class_2680 state) {
        // Unlike selectBestMiningTool, this ignores enchantments and durability and moves nothing;
        // it only reports the fastest raw value, never below 1.0.
        float best = 1.0F; // bare hand minimum
        for (int i = 0; i < player.method_31548().method_67533().size(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_7960()) continue;
            float sp = s.method_7924(state);
            if (sp > best) best = sp;
        }
        return best;
    }

    public static void selectBestWeapon(EntityPlayerMPFake player) {
        class_1661 inv = player.method_31548();
        // The current slot's priority is the baseline, so a later stack must strictly beat it to
        // be chosen.
        int bestSlot = inv.method_67532();
        int bestPriority = weaponPriority(inv.method_5438(bestSlot));

        for (int i = 0; i < inv.method_67533().size(); i++) {
            int p = weaponPriority(inv.method_5438(i));
            // A winner outside slots 0..8 is swapped into slot 7 at once. A later, better
            // off-hotbar stack swaps into 7 again, sending the earlier winner to that later
            // stack's slot.
            if (p > bestPriority) { bestPriority = p; if (i < 9) { bestSlot = i; } else { class_1799 best = inv.method_5438(i).method_7972(); class_1799 inSlot = inv.method_5438(7).method_7972(); inv.method_5447(i, inSlot); inv.method_5447(7, best); bestSlot = 7; } }
        }
        inv.method_61496(bestSlot);
    }

    public static int weaponPriority(class_1799 stack) {
        if (stack.method_7960()) return 0;
        // Tiers: tag field_42611 gives 3000, a field_55878 component gives 2500, tag field_42612
        // gives 2000. Anything else scores a flat 1 with no bonuses.
        int base = stack.method_31573(class_3489.field_42611) ? 3000 : stack.method_58694(class_9334.field_55878) != null ? 2500 : stack.method_31573(class_3489.field_42612) ? 2000 : 1;
        if (base == 1) return 1;
        // Both bonuses are truncated separately. Example: tier 3000, damage 6.0 and sharpness 5
        // (score 7.5) give 3000 + 60 + 37 = 3097.
        return base + (int)(getAttackDamage(stack) * 10) + (int)(weaponEnchantScore(stack) * 5);
    }

    public static double getAttackDamage(class_1799 stack) {
        // Only modifiers for class_5134.field_23721 in slot group class_9274.field_49217 are
        // summed. A missing component yields 0.
        class_9285 comp = stack.method_58694(class_9334.field_49636);
        if (comp == null) return 0;
        // A one-element array holds the running total, because the lambda cannot assign a local
        // variable.
        final double[] total = {0};
        comp.method_70727(class_9274.field_49217, (attr, mod, display) -> {
            if (attr.comp_349() == class_5134.field_23721.comp_349()) {
                total[0] += mod.comp_2449();
            }
        });
        return total[0];
    }

    public static int getFoodLevel(EntityPlayerMPFake player) {
        return player.method_7344().method_7586();
    }

    /** Eat food from the inventory if the food level is at or below the threshold. Returns true while eating. */
    public static boolean tryEatIfHungry(EntityPlayerMPFake player, int threshold) {
        // The threshold is inclusive: at food level 6 with threshold 6 the method goes on to eat.
        if (getFoodLevel(player) > threshold) return false;
        // If the item currently in use has a food component, eating is already under way and
        // nothing is moved or restarted.
        if (player.method_6115() && player.method_6030().method_58694(class_9334.field_50075) != null) return true; // already eating
        class_1661 inv = player.method_31548();
        int foodSlot = -1;
        for (int i = 0; i < inv.method_67533().size(); i++) {
            class_1799 stack = inv.method_5438(i);
            // The first stack in slot order with a field_50075 component is taken, not the most
            // filling one.
            if (!stack.method_7960() && stack.method_58694(class_9334.field_50075) != null) { foodSlot = i; break; }
        }
        if (foodSlot < 0) return false;
        // Food outside slots 0..8 is swapped with slot 0 using copies, so both stacks survive the
        // exchange.
        if (foodSlot >= 9) {
            class_1799 food = inv.method_5438(foodSlot).method_7972();
            class_1799 slot0 = inv.method_5438(0).method_7972();
            inv.method_5447(foodSlot, slot0);
            inv.method_5447(0, food);
            foodSlot = 0;
        }
        inv.method_61496(foodSlot);
        // reset the action pack's use action and stop the current item use (drawing a bow etc)
        if (player.method_6115()) {
            ((ServerPlayerInterface) player).getActionPack().start(EntityPlayerActionPack.ActionType.USE, null);
            // Any other item use is stopped first, so the call below starts a fresh use of the
            // food.
            player.method_6075();
        }
        // The stack is used with class_1268.field_5808 right after method_61496 selected its slot.
        // Returning true tells the caller eating is in progress.
        player.field_13974.method_14256(player, player.method_51469(), inv.method_5438(foodSlot), class_1268.field_5808);
        return true;
    }

    public static void dropAll(EntityPlayerMPFake player) {
        class_1661 inv = player.method_31548();
        // Each non-empty stack is passed to method_7329 and its slot then set to field_8037, so it
        // is not both dropped and kept.
        for (int i = 0; i < inv.method_67533().size(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (!stack.method_7960()) {
                player.method_7329(stack, false, false);
                inv.method_5447(i, class_1799.field_8037);
            }
        }
        // Slots 36..39 and 40 are handled in separate steps after the first loop.
        for (int i = 36; i <= 39; i++) {
            class_1799 stack = inv.method_5438(i);
            if (!stack.method_7960()) { player.method_7329(stack, false, false); inv.method_5447(i, class_1799.field_8037); }
        }
        class_1799 offhand = inv.method_5438(40);
        if (!offhand.method_7960()) { player.method_7329(offhand, false, false); inv.method_5447(40, class_1799.field_8037); }
    }


    /** Background threads that run the incremental scans. */
    private static final java.util.concurrent.ExecutorService SCAN_POOL =
        java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
            // Two daemon threads named BCB-Scanner are shared by every scanner; more than two
            // pending scans wait in the queue. Being daemons, they do not keep the JVM alive.
            Thread t = new Thread(r, "BCB-Scanner");
            t.setDaemon(true);
            return t;
        });

    private static final int CHUNKS_PER_TICK = 8;

    /**
     * One-shot scan object. Construct it, call tick until it returns true, then read getResults.
     * The centre is fixed at construction time, and results are filled and sorted by a pool
     * thread.
     */
    public static class IncrementalScanner {
        private final class_3218 world;
        private final class_2248 target;
        private Set<class_2248> targetSet = null;
        private final int maxResults;
        private final int chunkRadius;
        private final int playerChunkX, playerChunkZ;
        private final int minY, height;
        private final class_2338 playerPos;

        private final List<class_2338> results = new ArrayList<>();
        private int r = 0, cx, cz;
        private boolean done = false;

        public IncrementalScanner(EntityPlayerMPFake player, class_3218 world, Set<class_2248> targets, int maxResults, int chunkRadius) {
            // The set overload takes the set's first element as target, then sets targetSet, which
            // switches runFull to membership tests. An empty set makes iterator().next() throw
            // NoSuchElementException.
            this(player, world, targets.iterator().next(), maxResults, chunkRadius);
            this.targetSet = targets;
        }

        public IncrementalScanner(EntityPlayerMPFake player, class_3218 world, class_2248 target, int maxResults, int chunkRadius) {
            this.world       = world;
            this.target      = target;
            this.maxResults  = maxResults;
            this.chunkRadius = chunkRadius;
            // The player's position is captured once, so later movement does not shift the scan
            // centre or the sort origin.
            this.playerPos   = player.method_24515();
            this.playerChunkX = playerPos.method_10263() >> 4;
            this.playerChunkZ = playerPos.method_10260() >> 4;
            this.minY        = world.method_31607();
            this.height      = world.method_31605();
            this.cx          = -r;
            this.cz          = -r;
        }

        /**
         * Only tick reads and writes this; volatile makes the reference visible across threads.
         */
        private volatile java.util.concurrent.Future<?> future = null;
        // section arrays of each loaded chunk; the chunk origin at the same index is in prefetchedOrigins
        private List<class_2826[]> prefetchedSections = null;
        private List<int[]> prefetchedOrigins = null; // {chunkX, chunkZ}

        /**
         * Called every tick. On first call kicks off async scan and returns false.
         * Returns true once the scan has finished.
         */
        public boolean tick() {
            if (done) return true;

            // A null list marks the first tick; later ticks skip the chunk walk and only poll.
            if (prefetchedSections == null) {
                // first tick: walk chunks, snapshot their section arrays (array clone, no block reads)
                prefetchedSections = new ArrayList<>();
                prefetchedOrigins  = new ArrayList<>();
                for (int ri = 0; ri <= chunkRadius; ri++) {
                    for (int cxi = -ri; cxi <= ri; cxi++) {
                        for (int czi = -ri; czi <= ri; czi++) {
                            if (Math.abs(cxi) != ri && Math.abs(czi) != ri) continue;
                            class_2818 chunk = world.method_14178().method_21730(playerChunkX + cxi, playerChunkZ + czi);
                            if (chunk == null) continue;
                            // The clone copies only the array of section references, so later
                            // replacement of array entries in the chunk does not change what the
                            // worker reads.
                            prefetchedSections.add(chunk.method_12006().clone());
                            prefetchedOrigins.add(new int[]{playerChunkX + cxi, playerChunkZ + czi});
                        }
                    }
                }
                // The lists are complete before submit, and work done before submit is visible to
                // the pool thread.
                future = SCAN_POOL.submit(this::runFull);
                return false;
            }

            // Until the worker ends, every tick returns false without blocking the caller.
            if (!future.isDone()) return false;
            // Clearing the future means later ticks return early on done, which finish set before
            // the task completed.
            future = null;
            return true;
        }

        private void runFull() {
            try {
                // Same ring order, section walk and coordinate math as scanChunk, done here on the
                // pool thread over the snapshotted arrays.
                for (int i = 0; i < prefetchedSections.size(); i++) {
                    class_2826[] sections = prefetchedSections.get(i);
                    int[] origin = prefetchedOrigins.get(i);
                    int sectionCount = height >> 4;
                    for (int si = 0; si < sections.length && si < sectionCount; si++) {
                        class_2826 s = sections[si];
                        if (s == null || s.method_38292()) continue;
                        int baseY = minY + (si << 4);
                        for (int yi = 0; yi < 16; yi++)
                            for (int zi = 0; zi < 16; zi++)
                                for (int xi = 0; xi < 16; xi++) {
                                    class_2248 blk = s.method_12254(xi, yi, zi).method_26204();
                                    // A non-null targetSet decides the match; otherwise the block
                                    // is compared by reference with target.
                                    boolean match = targetSet != null ? targetSet.contains(blk) : blk == target;
                                    if (match) {
                                        results.add(new class_2338((origin[0] << 4) | xi, baseY + yi, (origin[1] << 4) | zi));
                                        // Returning straight after finish keeps the trailing
                                        // finish call from running a second time.
                                        if (results.size() >= maxResults) { finish(); return; }
                                    }
                                }
                    }
                }
            } catch (Exception e) {
                // swallow - partial results are fine
            }
            // After an exception, the matches gathered so far are still sorted and the scanner is
            // marked done.
            finish();
        }

        private void finish() {
            // Sorting happens before done is set, so a caller that sees done gets the ordered
            // list.
            sortByDistance(results, playerPos);
            done = true;
        }

        public boolean isDone() { return done; }
        /**
         * This returns the live list the worker writes to; read it only after the scan is done.
         */
        public List<class_2338> getResults() { return results; }
    }
}
