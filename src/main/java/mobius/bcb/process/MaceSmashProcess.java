/*
 * Drives a bot player through a per-tick state machine that ends in a melee hit on a target after
 * a fall. In SIMPLE mode the fall comes from a plain jump; in ROCKET mode it comes from an
 * elytra-and-rocket climb and dive. The caller builds it with a mode and calls tick once per tick
 * until isDone or isFailed returns true. The phases share the mace and elytra slot indexes and the
 * chest item saved in EQUIP_UP, and cleanup uses these to restore the chest slot. The static
 * helpers let a caller check beforehand whether either mode can run.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Mace smash attack.
 *
 * SIMPLE: jump and mace smash without elytra.
 * ROCKET: elytra + firework rockets to gain height, dive toward the target,
 *         then drop the elytra and mace smash.
 */
public class MaceSmashProcess {
    /**
     * The constructor picks the starting phase from the mode: SIMPLE starts in JUMP and ROCKET
     * starts in EQUIP_UP; both paths end in HIT and then CLEANUP.
     */
    public enum Mode { SIMPLE, ROCKET }

    private final EntityPlayerMPFake player;
    private final class_1309 target;
    private final Mode mode;

    /**
     * HIT compares this against method_1022 between the bot's and the target's positions, so a hit
     * needs a distance of at most 3.5 while the bot is not on the ground.
     */
    private static final double HIT_REACH = 3.5;

    /**
     * Only cleanup sets done, and failed marks missing items; neither is ever reset, so once
     * either is true every later tick returns at once.
     */
    private boolean done = false;
    private boolean failed = false;
    /**
     * A value of 0 means the axe hit has not been made; 1 makes the next in-reach HIT tick go on
     * to the mace even if the target is still blocking.
     */
    private int axeSwapTick = 0; // set once the axe hit has been made


    /**
     * SIMPLE runs JUMP, HIT, CLEANUP; ROCKET runs EQUIP_UP, ASCENT, PIVOT, DIVE, SWAP, HIT,
     * CLEANUP.
     */
    private enum Phase { JUMP, HIT, EQUIP_UP, ASCENT, PIVOT, DIVE, SWAP, CLEANUP }
    private Phase phase;
    /**
     * tick increments this before the switch, so the first tick after a reset to 0 sees 1; the
     * tick-numbered steps in PIVOT, DIVE and SWAP count from there. JUMP moves to HIT without a
     * reset, so in SIMPLE the HIT limit of 80 counts from construction.
     */
    private int phaseTick = 0;

    /**
     * A slot index of -1 means not found; elytraSlot can stay -1 only when the chest slot already
     * holds the elytra item.
     */
    private int maceSlot = -1;
    private int elytraSlot = -1;
    private class_1799 savedChest = class_1799.field_8037;

    // Constants
    private static final double SWAP_HEIGHT = 12.0; // height above target at which the elytra is dropped
    /**
     * applySmashHit uses this as a floor: a start of 70 and a current Y of 69.2 give 0.8, which is
     * raised to 1.5.
     */
    private static final double MIN_FALL_DIST = 1.5; // minimum fall distance credited to a smash

    /**
     * ASCENT moves on to PIVOT once phaseTick passes this, even if the 20-block rise has not been
     * reached.
     */
    private static final int ASCENT_MAX_TICKS = 60; // ~3 seconds

    // Track fall distance
    private double fallStartY = Double.MAX_VALUE;

    /**
     * The constructor does not touch the inventory; all setup happens on the first tick.
     */
    public MaceSmashProcess(EntityPlayerMPFake player, class_1309 target, Mode mode) {
        this.player = player;
        this.target = target;
        this.mode = mode;
        phase = mode == Mode.SIMPLE ? Phase.JUMP : Phase.EQUIP_UP;
    }

    public void tick() {
        if (done || failed) return;

        // When target.method_5805() is false or method_31481() is true, cleanup ends the process
        // in any phase.
        if (!target.method_5805() || target.method_31481()) {
            cleanup();
            return;
        }

        class_3218 world = player.method_51469();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        class_243 pos = player.method_73189();
        class_243 tpos = target.method_73189();

        phaseTick++;

        switch (phase) {
            // === SIMPLE: mace from ground, no elytra ===
            case JUMP -> {
                // Runs on every JUMP tick until the bot is airborne; a mace moved in from slots
                // 9–35 lands in slot 2, and later calls find it in the hotbar scan.
                maceSlot = findMace();
                if (maceSlot < 0) { failed = true; return; }
                player.method_31548().method_61496(maceSlot);

                faceTarget(tpos, pos);

                // The bot jumps while method_24828 is true; on the first tick it is false, the
                // current Y becomes the fall start and the phase changes to HIT.
                if (player.method_24828()) {
                    player.method_6043();
                } else {
                    fallStartY = pos.field_1351; // record start height for fall distance
                    phase = Phase.HIT;
                }
            }

            case HIT -> {
                faceTarget(tpos, pos);

                double dist = pos.method_1022(tpos);
                if (dist <= HIT_REACH && !player.method_24828()) {
                    // Axe disable before hitting with mace
                    boolean blocking = target.method_6115() && target.method_6030().method_31574(class_1802.field_8255);
                    // The axe branch runs at most once before the smash; its return skips the
                    // below-target and timeout checks for that tick. With no axe found, the code
                    // goes straight on to the mace.
                    if (blocking && axeSwapTick == 0) {
                        // Switch to axe and hit the shielding target first
                        int axeSlot = findBestAxeSlot();
                        if (axeSlot >= 0) {
                            player.method_31548().method_61496(axeSlot);
                            player.method_7324(target);
                            player.method_6104(class_1268.field_5808);
                            axeSwapTick = 1;
                            return; // mace hit follows on a later tick
                        }
                    }
                    // Switch back to mace and smash
                    axeSwapTick = 0;
                    // maceSlot is selected again because the axe branch may have left another
                    // hotbar slot selected.
                    player.method_31548().method_61496(maceSlot);

                    applySmashHit(world, pos);
                    // The CLEANUP case runs on the next tick, unless one of the checks below calls
                    // cleanup first in this same tick.
                    phase = Phase.CLEANUP;
                    phaseTick = 0;
                }

                // HIT ends without a hit once the bot is more than 3 blocks below the target's Y,
                // or after 80 ticks.
                if (pos.field_1351 < tpos.field_1351 - 3.0) { cleanup(); }
                if (phaseTick > 80) { cleanup(); }
            }

            // === ROCKET: full elytra + rocket flow ===
            case EQUIP_UP -> {
                // Taken before any swap; if the elytra item is already worn, savedChest holds it
                // and the equip swap below is skipped.
                savedChest = player.method_6118(class_1304.field_6174).method_7972();

                elytraSlot = findInInventory(class_1802.field_8833);
                if (elytraSlot < 0) {
                    class_1799 currentChest = player.method_6118(class_1304.field_6174);
                    if (!currentChest.method_31574(class_1802.field_8833)) {
                        failed = true;
                        return;
                    }
                }

                maceSlot = findMace();
                if (maceSlot < 0) { failed = true; return; }
                // findMace may have swapped the elytra out of hotbar slot 2.
                if (elytraSlot == maceSlot) elytraSlot = findInInventory(class_1802.field_8833);

                // Swaps the inventory elytra into the chest slot and the previous chest item into
                // that inventory slot. For example, with the elytra in slot 14, the worn chest
                // item goes to 14. elytraSlot is non-negative here, because a negative value means
                // the chest check already passed.
                if (!player.method_6118(class_1304.field_6174).method_31574(class_1802.field_8833)) {
                    class_1799 elytra = player.method_31548().method_5438(elytraSlot).method_7972();
                    player.method_31548().method_5447(elytraSlot, savedChest.method_7960() ? class_1799.field_8037 : savedChest.method_7972());
                    player.method_5673(class_1304.field_6174, elytra);
                }

                int fw = findInInventory(class_1802.field_8639);
                // cleanup sets done and failed is then set as well, so both flags end up true.
                if (fw < 0) { cleanup(); failed = true; return; }
                // Rockets are kept in hotbar slot 0 because both rocket uses read slot 0 directly.
                // The displaced stack goes to the rocket's old slot. A mace moved off slot 0 is
                // found again (in the hotbar), and the elytra's slot follows the stack that held it.
                if (fw != 0) {
                    class_1799 fwStack = player.method_31548().method_5438(fw).method_7972();
                    class_1799 slot0 = player.method_31548().method_5438(0).method_7972();
                    player.method_31548().method_5447(0, fwStack);
                    player.method_31548().method_5447(fw, slot0.method_7960() ? class_1799.field_8037 : slot0);
                    if (maceSlot == 0) maceSlot = findMace();
                    if (elytraSlot == 0 || elytraSlot == maceSlot) elytraSlot = fw;
                }

                // Selects slot 0, which holds the rocket stack used in ASCENT and DIVE.
                player.method_31548().method_61496(0);
                phase = Phase.ASCENT;
                phaseTick = 0;
            }

            // Each tick does at most one step: it jumps while grounded, calls method_23669 until
            // method_6128 is true, and then pitches to -80 and fires the first rocket.
            case ASCENT -> {
                // Still on the ground: jump first
                if (player.method_24828()) {
                    player.method_6043();
                    break;
                }

                if (!player.method_6128()) {
                    player.method_23669();
                    break;
                }

                ap.look(player.method_36454(), -80f);

                // Fire the first rocket once gliding
                if (!rocketFired) {
                    // Double.MIN_VALUE is the smallest positive double and serves only as an
                    // equality sentinel; rocketFired is never cleared, so this runs once per
                    // instance.
                    if (launchY == Double.MIN_VALUE) launchY = pos.field_1351;
                    class_1799 fw = player.method_31548().method_5438(0);
                    player.field_13974.method_14256(player, world, fw, class_1268.field_5808);
                    rocketFired = true;
                    break;
                }

                // For a launch at Y 64, reaching Y 84 gives a rise of 20, which starts PIVOT.
                double riseAboveLaunch = pos.field_1351 - launchY;
                if (riseAboveLaunch >= 20.0 || phaseTick > ASCENT_MAX_TICKS) {
                    phase = Phase.PIVOT;
                    phaseTick = 0;
                }
            }

            // On tick 1 the saved chest item goes back on and the elytra returns to elytraSlot; on
            // tick 2 the swap is reversed and method_23669 is called again; on tick 3 rockets are
            // put in slot 0 and DIVE starts.
            case PIVOT -> {
                if (phaseTick == 1) {
                    // Put the saved chest piece back on and face the target
                    class_1799 elytraOld = player.method_6118(class_1304.field_6174).method_7972();
                    player.method_5673(class_1304.field_6174, savedChest.method_7960() ? class_1799.field_8037 : savedChest.method_7972());
                    if (elytraSlot >= 0) {
                        player.method_31548().method_5447(elytraSlot,
                                elytraOld.method_7960() ? class_1799.field_8037 : elytraOld);
                    }
                    faceTargetDown(tpos, pos);
                }

                if (phaseTick == 2 && elytraSlot >= 0) {
                    class_1799 elytra = player.method_31548().method_5438(elytraSlot).method_7972();
                    player.method_31548().method_5447(elytraSlot,
                            savedChest.method_7960() ? class_1799.field_8037 : savedChest.method_7972());
                    player.method_5673(class_1304.field_6174, elytra);
                    player.method_23669();
                }

                if (phaseTick == 3) {
                    int fw2 = findInInventory(class_1802.field_8639);
                    // A result of 0 means the rockets are already in slot 0; -1 means none are
                    // left, and slot 0 is selected anyway.
                    if (fw2 > 0) {
                        class_1799 fwStack = player.method_31548().method_5438(fw2).method_7972();
                        class_1799 slot0 = player.method_31548().method_5438(0).method_7972();
                        player.method_31548().method_5447(0, fwStack);
                        player.method_31548().method_5447(fw2, slot0.method_7960() ? class_1799.field_8037 : slot0);
                    }
                    player.method_31548().method_61496(0);
                    phase = Phase.DIVE;
                    phaseTick = 0;
                }
            }

            // Every DIVE tick calls method_23669, aims one block above the target, and holds
            // forward and sprint through the action pack.
            case DIVE -> {
                // Keep gliding
                player.method_23669();
                faceTargetDown(tpos, pos);
                ap.setForward(1f);
                ap.setSprinting(true);
                player.method_5728(true);

                // Fire rocket at tick 3 for fast fall
                if (phaseTick == 3) {
                    class_1799 fw = player.method_31548().method_5438(0);
                    player.field_13974.method_14256(player, world, fw, class_1268.field_5808);
                    player.method_31548().method_61496(maceSlot);
                }

                // With the bot at Y 90 and the target at Y 70 the height is 20, so the dive goes
                // on; at 81.5 the height is 11.5, which is at most 12, so SWAP starts.
                double heightAbove = pos.field_1351 - tpos.field_1351;
                if (heightAbove <= SWAP_HEIGHT || phaseTick > 100) {
                    phase = Phase.SWAP;
                    phaseTick = 0;
                }
            }

            // Tick 1 calls method_66281, undoes the elytra swap, selects the mace and records the
            // fall start; tick 2 faces the target and enters HIT with phaseTick reset.
            case SWAP -> {
                if (phaseTick == 1) {
                    player.method_66281();
                    // Restore saved chest first, then put elytra in inventory
                    class_1799 oldChest = player.method_6118(class_1304.field_6174).method_7972();
                    player.method_5673(class_1304.field_6174, savedChest.method_7960() ? class_1799.field_8037 : savedChest.method_7972());
                    if (elytraSlot >= 0) {
                        player.method_31548().method_5447(elytraSlot,
                                oldChest.method_7960() ? class_1799.field_8037 : oldChest);
                    }
                    player.method_31548().method_61496(maceSlot);
                    fallStartY = pos.field_1351;
                }

                if (phaseTick >= 2) {
                    faceTarget(tpos, pos);
                    phase = Phase.HIT;
                    phaseTick = 0;
                }
            }

            case CLEANUP -> cleanup();
        }
    }

    /**
     * Sets field_6017 to the fall height just for the method_7324 call and then zeroes it. For
     * example, a fall start of 82 and a current Y of 71 give 11.
     */
    private void applySmashHit(class_3218 world, class_243 pos) {
        double fallHeight = Math.max(MIN_FALL_DIST, fallStartY - pos.field_1351);
        player.field_6017 = (float) fallHeight;
        player.method_7324(target);
        player.field_6017 = 0.0;
    }

    /**
     * Stops forward and sprint, calls method_5728(false) and method_66281, and resets pitch to 0.
     * It swaps the chest slot back only when the elytra item is worn and savedChest is non-empty
     * by method_7960, so a repeat call leaves the inventory as it is.
     */
    private void cleanup() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f);
        ap.setSprinting(false);
        player.method_5728(false);
        player.method_66281();

        // Restore saved chest and put elytra back in inventory slot
        class_1799 chest = player.method_6118(class_1304.field_6174);
        if (chest.method_31574(class_1802.field_8833) && !savedChest.method_7960()) {
            player.method_5673(class_1304.field_6174, savedChest);
            if (elytraSlot >= 0) {
                player.method_31548().method_5447(elytraSlot,
                        chest.method_7960() ? class_1799.field_8037 : chest.method_7972());
            }
        }
        player.method_36457(0);

        // Restore weapon slot to best weapon
        BotUtils.selectBestWeapon(player);
        done = true;
    }

    // === Helpers ===

    private void faceTarget(class_243 tpos, class_243 pos) {
        double dx = tpos.field_1352 - pos.field_1352, dz = tpos.field_1350 - pos.field_1350, dy = tpos.field_1351 - pos.field_1351;
        double dh = Math.sqrt(dx * dx + dz * dz);
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    private void faceTargetDown(class_243 tpos, class_243 pos) {
        double dx = tpos.field_1352 - pos.field_1352, dz = tpos.field_1350 - pos.field_1350;
        // The same as faceTarget, but it aims one block above the target's position.
        double dy = tpos.field_1351 + 1.0 - pos.field_1351; // look toward head
        double dh = Math.sqrt(dx * dx + dz * dz);
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    /**
     * Returns the first hotbar slot whose item is a class_1743 instance; axes are not compared.
     * Otherwise it swaps the first match in slots 9–35 with slot 7.
     */
    private int findBestAxeSlot() {
        // Prefer hotbar axe
        for (int i = 0; i < 9; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_7909() instanceof class_1743) return i;
        }
        // Move from main inventory to slot 7
        for (int i = 9; i < 36; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_7909() instanceof class_1743) {
                class_1799 cur = player.method_31548().method_5438(7).method_7972();
                player.method_31548().method_5447(7, s.method_7972());
                player.method_31548().method_5447(i, cur);
                return 7;
            }
        }
        return -1;
    }

    /**
     * Checks hotbar slots 0–8 first; otherwise it swaps the first mace in slots 9–35 with whatever
     * is in slot 2 and returns 2.
     */
    private int findMace() {
        for (int i = 0; i < 9; i++)
            if (player.method_31548().method_5438(i).method_31574(class_1802.field_49814)) return i;
        // Move from main inventory to slot 2
        for (int i = 9; i < 36; i++) {
            if (player.method_31548().method_5438(i).method_31574(class_1802.field_49814)) {
                class_1799 mace = player.method_31548().method_5438(i).method_7972();
                class_1799 slot2 = player.method_31548().method_5438(2).method_7972();
                player.method_31548().method_5447(i, slot2.method_7960() ? class_1799.field_8037 : slot2);
                player.method_31548().method_5447(2, mace);
                return 2;
            }
        }
        return -1; // no mace
    }

    /**
     * Returns the lowest matching index from 0 to 35, or -1.
     */
    private int findInInventory(class_1792 item) {
        for (int i = 0; i < 36; i++)
            if (player.method_31548().method_5438(i).method_31574(item)) return i;
        return -1;
    }

    public boolean isDone() { return done; }
    public boolean isFailed() { return failed; }

    private double launchY = Double.MIN_VALUE;
    private double lastVelY = 0.0;
    private boolean rocketFired = false; // first rocket fired on first gliding ASCENT tick

    // === Static helpers ===

    public static boolean targetIsResilient(class_1309 target) {
        if (target.method_6032() > 15f) return true;
        int goodArmor = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169,
                class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            class_1799 s = target.method_6118(slot);
            if (!s.method_7960()) {
                String id = class_7923.field_41178.method_10221(s.method_7909()).method_12832();
                if (id.startsWith("diamond_") || id.startsWith("netherite_")) goodArmor++;
            }
        }
        return goodArmor >= 2;
    }

    /** True if the bot is at least 5 blocks above the target and carries a mace. */
    public static boolean canSimpleSmash(EntityPlayerMPFake player, class_1309 target) {
        // A difference of exactly 5.0 passes; only inventory indexes 0–35 are searched.
        double dy = player.method_23318() - target.method_23318();
        if (dy < 5.0) return false;
        for (int i = 0; i < 36; i++)
            if (player.method_31548().method_5438(i).method_31574(class_1802.field_49814)) return true;
        return false;
    }

    /**
     * Checks the blocks 1 to height above pos and stops at the first one that is not air by
     * method_26215, has a non-zero method_26214 value and is not a class_2404 block.
     */
    private static boolean hasSolidAbove(class_3218 world, class_2338 pos, int height) {
        for (int i = 1; i <= height; i++) {
            class_2680 s = world.method_8320(pos.method_10086(i));
            if (!s.method_26215() && s.method_26214(world, pos.method_10086(i)) != 0.0f
                    && !(s.method_26204() instanceof class_2404)) return true;
        }
        return false;
    }

    /** Check for solid wall between bot and target at the target's body level. */
    private static boolean hasWallBetween(class_3218 world, class_2338 bot, class_2338 target) {
        // Step-sample from bot to target, check for solid blocks at player body height
        double dx = target.method_10263() - bot.method_10263(), dz = target.method_10260() - bot.method_10260();
        // Block coordinates are integers, so dist is either 0 or at least 1; only a shared column
        // returns early.
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1.0) return false;
        // There is one sample per block of horizontal distance. For dist 5, s runs from 1 to 5
        // with t from 0.2 to 1.0, so the target's column is checked and the bot's is not.
        int steps = (int) dist + 1;
        for (int s = 1; s < steps; s++) {
            double t = s / dist;
            int cx = (int) Math.floor(bot.method_10263() + dx * t), cz = (int) Math.floor(bot.method_10260() + dz * t);
            // Check player body height (target Y to Y+2)
            for (int h = 0; h <= 2; h++) {
                // Each sample checks three blocks, from the target's Y up to Y+2, with the same
                // solidity test as hasSolidAbove.
                class_2338 check = new class_2338(cx, target.method_10264() + h, cz);
                class_2680 bs = world.method_8320(check);
                if (!bs.method_26215() && bs.method_26214(world, check) != 0.0f
                        && !(bs.method_26204() instanceof class_2404)) return true;
            }
        }
        return false;
    }

    /**
     * Runs the checks from cheapest to costliest: the flag first, then 25 clear blocks above both
     * entities, no wall, a distance of at most 8, and finally a mace, an elytra (worn or in slots
     * 0–35) and a rocket.
     */
    public static boolean canRocketSmash(EntityPlayerMPFake player, class_1309 target, boolean allowElytra) {
        if (!allowElytra) return false;
        class_3218 world = player.method_51469();
        if (hasSolidAbove(world, player.method_24515(), 25)) return false;
        if (hasSolidAbove(world, target.method_24515(), 25)) return false;
        if (hasWallBetween(world, player.method_24515(), target.method_24515())) return false;
        double dist = player.method_73189().method_1022(target.method_73189());
        if (dist > 8.0) return false;

        boolean hasMace = false, hasElytra = false, hasRocket = false;
        class_1799 chest = player.method_6118(class_1304.field_6174);
        if (chest.method_31574(class_1802.field_8833)) hasElytra = true;

        for (int i = 0; i < 36; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_31574(class_1802.field_49814)) hasMace = true;
            if (s.method_31574(class_1802.field_8833)) hasElytra = true;
            if (s.method_31574(class_1802.field_8639)) hasRocket = true;
        }
        return hasMace && hasElytra && hasRocket;
    }
}
