package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;
import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_7923;

/**
 * Elytra-spear charge attack.
 *
 * Phases:
 *   EQUIP  — elytra → chest, spear → hotbar, fireworks → slot 0
 *   TAKEOFF — jump, deploy elytra, boost with rocket
 *   CHARGE  — charge spear, hit on close contact, finish once past the target
 */
public class SpearChargeProcess {

    /**
     * Both range limits apply only in shouldAttempt and only to horizontal distance: 30 blocks
     * away qualifies, 20 or 45 does not.
     */
    private static final double MIN_RANGE        = 25.0; // minimum horizontal distance to attempt
    private static final double MAX_RANGE        = 40.0; // maximum horizontal distance to attempt
    /**
     * Compared with the full 3D distance in CHARGE, unlike the horizontal range check.
     */
    private static final double HIT_RANGE        = 4.5;  // distance at which the charge hit lands
    private static final double PASS_RANGE       = 6.0;  // charge ends when this far apart after the hit
    /**
     * Counted from the first CHARGE tick, so a hit needs at least 12 ticks (0.6 s) of flight after
     * the rocket.
     */
    private static final int    CHARGE_DELAY     = 12;   // ticks in CHARGE before a hit can land
    private static final float  FLAT_THRESH      = 4.0f;
    private static final int    FIREWORK_SLOT    = 0;

    private enum Phase { EQUIP, TAKEOFF, CHARGE, CLEANUP }

    private final EntityPlayerMPFake player;
    private final class_1657         target;

    private Phase     phase           = Phase.EQUIP;
    private boolean   done            = false;
    private boolean   failed          = false;
    private int       phaseTick       = 0;
    private int       spearSlot       = -1;
    private boolean   chargeStarted   = false;
    private boolean   closedIn        = false; // set once the charge hit has landed
    /**
     * NaN means no hit yet; until then faceTarget keeps steering each tick.
     */
    private float     lockedYaw       = Float.NaN; // player's yaw at closedIn moment — held constant afterwards
    /**
     * The bot must be outside HIT_RANGE at least once in CHARGE, so starting the charge already
     * close does not count as a hit.
     */
    private boolean   prevFar         = false; // was player beyond HIT_RANGE at some point
    private int       elytraSlot      = -1;  // where elytra came from: -2=already chest, -1=none, >=0=inv slot
    private class_1799 savedChest     = class_1799.field_8037;

    public SpearChargeProcess(EntityPlayerMPFake player, class_1657 target) {
        this.player = player;
        this.target = target;
    }

    public void tick() {
        if (done || failed) return;
        // A vanished or dead target goes through cleanup, which restores gear and marks the
        // process done, not failed.
        if (target.method_31481() || !target.method_5805()) { cleanup(); return; }

        class_3218 world = player.method_51469();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();

        class_243 pos  = player.method_73189();
        class_243 tpos = target.method_73189();

        phaseTick++;

        switch (phase) {

            case EQUIP -> {
                // Elytra → chest
                if (savedChest.method_7960()) savedChest = player.method_6118(class_1304.field_6174).method_7972();
                // savedChest is captured first so that the elytra's slot can take the previous
                // chest item in the swap below.
                elytraSlot = findUsableElytra();
                if (elytraSlot == -1) { failed = true; return; }
                if (elytraSlot >= 0) {
                    class_1799 elytra = player.method_31548().method_5438(elytraSlot).method_7972();
                    player.method_31548().method_5447(elytraSlot,
                            savedChest.method_7960() ? class_1799.field_8037 : savedChest.method_7972());
                    player.method_5673(class_1304.field_6174, elytra);
                }
                if (elytraSlot == -2) savedChest = class_1799.field_8037; // already in chest, nothing to restore

                // Spear → hotbar
                spearSlot = findSpear();
                if (spearSlot < 0) { failed = true; return; }
                // If spear is in inventory (9+) or in the rockets' slot 0, swap it to slot 1
                if (spearSlot >= 9 || spearSlot == FIREWORK_SLOT) {
                    // The stacks trade places, so nothing is lost, and afterwards spearSlot refers
                    // to hotbar slot 1.
                    class_1799 spear = player.method_31548().method_5438(spearSlot).method_7972();
                    class_1799 inSlot = player.method_31548().method_5438(1).method_7972();
                    player.method_31548().method_5447(spearSlot, inSlot);
                    player.method_31548().method_5447(1, spear);
                    // An elytra taken from slot 1 left there what now sits in the spear's old slot.
                    if (elytraSlot == 1) elytraSlot = spearSlot;
                    spearSlot = 1;
                }

                // Fireworks → hotbar slot 0
                if (!player.method_31548().method_5438(FIREWORK_SLOT).method_31574(class_1802.field_8639)) {
                    int fw = findInInventory(class_1802.field_8639);
                    if (fw < 0) { failed = true; return; }
                    class_1799 fwStack = player.method_31548().method_5438(fw).method_7972();
                    class_1799 slot0   = player.method_31548().method_5438(FIREWORK_SLOT).method_7972();
                    player.method_31548().method_5447(FIREWORK_SLOT, fwStack);
                    player.method_31548().method_5447(fw, slot0.method_7960() ? class_1799.field_8037 : slot0);
                    // An elytra taken from slot 0 left there what now sits in fw.
                    if (elytraSlot == FIREWORK_SLOT) elytraSlot = fw;
                }
                player.method_31548().method_61496(FIREWORK_SLOT);
                phase    = Phase.TAKEOFF;
                phaseTick = 0;
            }

            case TAKEOFF -> {
                faceTarget(tpos, pos, 0f); // level for takeoff
                ap.setForward(0f);
                ap.setSprinting(false);

                // Schedule from the first TAKEOFF tick: tick 1 jumps, and tick 4 calls
                // method_23669 only if airborne. From tick 5 the rocket fires on the first tick
                // method_6128 is true. Landed at tick 10 or later resets the counter, so the next
                // tick is 1 and jumps again.
                if (phaseTick == 1) {
                    player.method_6043();
                } else if (phaseTick == 4 && !player.method_24828()) {
                    player.method_23669();
                } else if (phaseTick >= 5 && player.method_6128()) {
                    class_1799 fw = player.method_31548().method_5438(FIREWORK_SLOT);
                    player.field_13974.method_14256(player, world, fw, class_1268.field_5808);
                    player.method_6075();
                    // Switch to spear; charging starts in CHARGE
                    player.method_31548().method_61496(spearSlot);
                    phase    = Phase.CHARGE;
                    phaseTick = 0;
                } else if (phaseTick >= 10 && player.method_24828()) {
                    // Failed to launch — retry jump
                    phaseTick = 0;
                }
            }

            case CHARGE -> {
                // Touching ground mid-charge ends the attack through cleanup instead of
                // relaunching.
                if (player.method_24828()) {
                    player.method_66281();
                    cleanup();
                    return;
                }

                if (!player.method_6128()) player.method_23669();

                // Start charging once
                if (!chargeStarted) {
                    class_1799 spear = player.method_31548().method_5438(spearSlot);
                    player.field_13974.method_14256(player, world, spear, class_1268.field_5808);
                    chargeStarted = true;
                }

                // Restart the charge if it stopped
                if (!player.method_6115()) {
                    class_1799 spear = player.method_31548().method_5438(spearSlot);
                    player.field_13974.method_14256(player, world, spear, class_1268.field_5808);
                }

                // Full 3D distance; every range check in CHARGE uses it.
                double dist = pos.method_1022(tpos);

                // Track approach / departure
                if (dist > HIT_RANGE) prevFar = true;

                // closedIn makes the hit fire at most once per charge.
                if (prevFar && dist <= HIT_RANGE && !closedIn && phaseTick >= CHARGE_DELAY) {
                    closedIn   = true;
                    // The heading is captured at the hit and held afterwards, so the bot carries
                    // on past the target instead of turning back. That lets dist grow beyond
                    // PASS_RANGE and end the charge.
                    lockedYaw  = player.method_36454(); // capture heading at the hit
                    applyChargeHit(world, tpos);
                }

                // Hold the locked heading after the hit; before it, keep facing the target.
                if (!Float.isNaN(lockedYaw)) player.method_36456(lockedYaw);
                else faceTarget(tpos, pos, Float.NaN);

                // Done once we're fully past the target
                if (closedIn && dist > PASS_RANGE) {
                    ap.start(EntityPlayerActionPack.ActionType.USE, null);
                    player.method_66281();
                    cleanup();
                    return;
                }

                // 200 ticks is 10 s at 20 ticks per second.
                if (phaseTick > 200) { cleanup(); } // safety timeout
            }

            default -> { }
        }
    }

    private void cleanup() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.start(EntityPlayerActionPack.ActionType.USE, null);
        ap.setForward(0f);
        ap.setSprinting(false);
        player.method_5728(false);
        player.method_66281();
        // Only an elytra taken from the inventory goes back to its slot. When it was already worn,
        // EQUIP cleared savedChest, so neither branch changes the chest.
        if (elytraSlot >= 0) {
            // Return the worn chest item to the elytra's slot and restore the saved chest item
            class_1799 curChest = player.method_6118(class_1304.field_6174).method_7972();
            player.method_31548().method_5447(elytraSlot, curChest);
            player.method_5673(class_1304.field_6174,
                    savedChest.method_7960() ? class_1799.field_8037 : savedChest);
        } else if (!savedChest.method_7960()) {
            player.method_5673(class_1304.field_6174, savedChest);
        }
        // Level the pitch
        player.method_36457(0f);
        BotUtils.selectBestWeapon(player);
        done = true;
    }

    private void faceTarget(class_243 tpos, class_243 pos, float forcePitch) {
        double dx = tpos.field_1352 - pos.field_1352;
        double dz = tpos.field_1350 - pos.field_1350;
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (Float.isNaN(forcePitch)) {
            // Aim half a block below the target's eyes
            double aimY = tpos.field_1351 + target.method_18381(target.method_18376()) - 0.5;
            // Pitch is measured from the bot's eye height to the aim point. An aim point 1 block
            // above the eyes at 4 blocks horizontal gives about -14.
            double dy   = aimY - player.method_23320();
            double dh   = Math.sqrt(dx * dx + dz * dz);
            player.method_36457((float) -Math.toDegrees(Math.atan2(dy, dh)));
        } else {
            // TAKEOFF passes 0 so the bot stays level while jumping.
            player.method_36457(forcePitch);
        }
    }

    /**
     * Returns the inventory slot of a usable elytra, or -2 if already in chest, or -1 if none available.
     */
    private int findUsableElytra() {
        // Check chest first — already wearing an elytra we can use
        class_1799 chest = player.method_6118(class_1304.field_6174);
        // A worn elytra is preferred, so no swap is needed; -2 tells EQUIP to leave the chest as
        // it is.
        if (chest.method_31574(class_1802.field_8833) && isElytraUsable(chest)) return -2;
        for (int i = 0; i < 36; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_31574(class_1802.field_8833) && isElytraUsable(s)) return i;
        }
        return -1;
    }

    /** Usable = undamageable or at least 10 durability left. */
    private boolean isElytraUsable(class_1799 s) {
        // Remaining durability is max minus damage: a max of 100 with 91 damage leaves 9, which is
        // rejected.
        return !s.method_7963() || s.method_7936() - s.method_7919() >= 10;
    }

    /**
     * Returns the first inventory slot holding a spear, or -1 if no spear is found.
     */
    private int findSpear() {
        for (int i = 0; i < 36; i++) {
            // A spear is matched by item tag, so any item in that tag qualifies.
            if (player.method_31548().method_5438(i).method_31573(class_3489.field_63257)) return i;
        }
        return -1;
    }

    private int findInInventory(class_1792 item) {
        for (int i = 0; i < 36; i++)
            if (player.method_31548().method_5438(i).method_31574(item)) return i;
        return -1;
    }

    // ── Static qualification checks ──────────────────────────────────────────

    /**
     * True if the preconditions for an elytra spear charge are met.
     */
    public static boolean shouldAttempt(EntityPlayerMPFake player, class_1657 target,
                                         boolean allowElytra, boolean allowSpear) {
        if (!allowElytra || !allowSpear) return false;
        if (target == null || !target.method_5805()) return false;

        class_243 pos  = player.method_73189();
        class_243 tpos = target.method_73189();
        double xzDist = Math.sqrt(Math.pow(pos.field_1352 - tpos.field_1352, 2.0)
                + Math.pow(pos.field_1350 - tpos.field_1350, 2.0));

        // Required items
        boolean hasSpear = false, hasElytra = false, hasRocket = false;
        // Uses the same 10-point durability rule as isElytraUsable, and a worn elytra counts as
        // well as one in the inventory.
        class_1799 chest = player.method_6118(class_1304.field_6174);
        if (chest.method_31574(class_1802.field_8833)
                && (!chest.method_7963() || chest.method_7936() - chest.method_7919() >= 10))
            hasElytra = true;
        for (int i = 0; i < 36; i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_31573(class_3489.field_63257)) hasSpear  = true;
            if (s.method_31574(class_1802.field_8833) && (!s.method_7963() || s.method_7936() - s.method_7919() >= 10))
                hasElytra = true;
            if (s.method_31574(class_1802.field_8639)) hasRocket = true;
        }

        // Require clear headroom (5 blocks) above the bot before launching.
        class_3218 world = player.method_51469();
        // More than 2 blocks of height difference rejects the attempt.
        float yDiff = (float) Math.abs(pos.field_1351 - tpos.field_1351);
        int blockedAt = 0;
        // Checks the 5 blocks directly above the bot's block position; blockedAt stays 0 only if
        // all of them are passable.
        for (int dy = 1; dy <= 5; dy++) {
            if (!MovementHelper.isPassable(world, player.method_24515().method_10086(dy))) { blockedAt = dy; break; }
        }

        return !(xzDist < MIN_RANGE || xzDist > MAX_RANGE)
                && hasSpear && hasElytra && hasRocket
                && yDiff <= 2.0f
                && blockedAt == 0;
    }

    /** Apply one spear charge hit — called only on the tick gliding strikes the target. */
    private void applyChargeHit(class_3218 world, class_243 tpos) {
        class_243 look  = player.method_5828(1f);
        class_243 relVel = player.method_18798().method_1020(target.method_18798());
        // Closing speed along the look direction is per tick, and times 20 gives blocks per
        // second. Closing at 1.5 blocks per tick is 30, so a diamond spear deals 30 and a
        // netherite one 36.
        double bps  = relVel.method_1026(look) * 20.0;
        // Below 5.1 the hit deals nothing, but closedIn is already set, so no second attempt
        // follows.
        if (bps < 5.1) return;
        // Floored to whole points: 12.7 with a stone spear is 7.62, giving 7.
        float damage = (float) Math.floor(bps * getSpearMultiplier());
        if (damage < 1f) damage = 1f;
        class_1282 src = world.method_48963().method_48802(player);
        target.method_64397(world, src, damage);
    }

    private double getSpearMultiplier() {
        // Keyed by the registry path of the item in spearSlot at hit time; any unlisted path falls
        // back to 0.5.
        String id = class_7923.field_41178
                .method_10221(player.method_31548().method_5438(spearSlot).method_7909())
                .method_12832();
        return switch (id) {
            case "netherite_spear" -> 1.2;
            case "diamond_spear"   -> 1.0;
            case "iron_spear"      -> 0.8;
            case "golden_spear"    -> 0.8;
            case "copper_spear"    -> 0.7;
            case "stone_spear"     -> 0.6;
            default                -> 0.5;
        };
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }
}
