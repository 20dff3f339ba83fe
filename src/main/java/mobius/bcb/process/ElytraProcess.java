package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import net.minecraft.class_10192;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_9284;
import net.minecraft.class_9334;

/**
 * Full elytra flight process.
 *
 * Sequence:
 *   1. PREP     — equip elytra, put a rocket in slot 0, jump
 *   2. TAKEOFF  — start fall flight
 *   3. ASCENT   — climb with rockets until ≥TARGET_Y
 *   4. CRUISE   — glide toward the goal, refiring rockets between REFIRE_Y and CRUISE_Y
 *   5. LAND     — descend when within LAND_DIST, spinning while high above ground
 *   On landing the chestplate is swapped back if the elytra was lost mid-flight.
 */
public class ElytraProcess {

    // Tuning
    private static final float LAND_DIST     = 50f;   // start descent at 50 blocks XZ
    /**
     * Climb ends at 315, just below CRUISE_Y, so cruise starts gliding.
     */
    private static final float TARGET_Y      = 315f;  // enter cruise at this altitude
    private static final float CRUISE_Y      = 320f;  // refiring stops at this altitude
    /**
     * Gap between REFIRE_Y and CRUISE_Y: at y=300 a gliding bot keeps gliding down to 260, then
     * climbs back to 320 before gliding again.
     */
    private static final float REFIRE_Y      = 260f;  // refiring starts at or below this altitude
    private static final float GLIDE_PITCH   = 5f;    // cruise glide, nose slightly down
    /**
     * Negative pitch is nose up; GLIDE_PITCH's positive 5 is nose down.
     */
    private static final float ASCENT_PITCH  = -45f;  // rocket climb pitch
    private static final int   FIREWORK_SLOT = 0;     // slot 0 always holds the rocket

    private final EntityPlayerMPFake player;
    /**
     * Not final so setGoal can change it. Yaw and landing distance read it every tick.
     */
    private       class_2338         goal;

    private enum Phase { PREP, TAKEOFF, ASCENT, CRUISE, LAND }
    private Phase   phase             = Phase.PREP;
    private boolean done              = false;
    private boolean failed            = false;
    /**
     * Reset to 0 on each phase change. It drives the TAKEOFF timeout of 10, the LAND spin and the
     * LAND limit of 200.
     */
    private int     phaseTick         = 0;
    /**
     * Shared by ASCENT and CRUISE, so a cooldown left from the climb carries into refiring.
     */
    private int     fireworkCooldown  = 0;
    private boolean refiring          = false;

    /**
     * Set only by trySwapElytra when no usable elytra is left.
     */
    private boolean needChestplateOnLand = false;

    public ElytraProcess(EntityPlayerMPFake player, class_2338 goal) {
        this.player = player;
        this.goal   = goal;
    }

    public void setGoal(class_2338 g) { this.goal = g; }

    public void tick() {
        if (done || failed) return;

        // Safety: bail out in the Nether at or below y=127
        // Applies in every phase, including PREP.
        if (player.method_51469().method_27983() == class_1937.field_25180
                && player.method_73189().field_1351 <= 127) {
            // Stop fall flight before giving up.
            if (player.method_6128()) player.method_66281();
            failed = true;
            return;
        }

        class_3218               world = player.method_51469();
        EntityPlayerActionPack   ap   = ((ServerPlayerInterface) player).getActionPack();
        class_243                pos  = player.method_73189();
        // Increments before the switch, so the first tick after a reset sees 1. TAKEOFF times out
        // on its 10th tick.
        phaseTick++;

        switch (phase) {
            // ── Prep: swap in elytra + rockets, then jump ──────────────────
            case PREP -> {
                // Swap by copies: the elytra goes to the chest slot and the old chest item goes
                // back into the elytra's slot.
                if (!hasElytraEquipped()) {
                    int elytraSlot = findInInventory(class_1802.field_8833);
                    // No elytra anywhere: fail before leaving the ground.
                    if (elytraSlot < 0) { failed = true; return; }
                    class_1799 elytra  = player.method_31548().method_5438(elytraSlot).method_7972();
                    class_1799 current = player.method_6118(class_1304.field_6174).method_7972();
                    player.method_5673(class_1304.field_6174, elytra);
                    player.method_31548().method_5447(elytraSlot,
                        current.method_7960() ? class_1799.field_8037 : current);
                }
                // The rocket stack moves to slot 0 and whatever was there takes its old slot.
                if (!hasFireworkInSlot()) {
                    int fwSlot = findInInventory(class_1802.field_8639);
                    if (fwSlot < 0) { failed = true; return; }
                    class_1799 fw   = player.method_31548().method_5438(fwSlot).method_7972();
                    class_1799 slot = player.method_31548().method_5438(FIREWORK_SLOT).method_7972();
                    player.method_31548().method_5447(FIREWORK_SLOT, fw);
                    player.method_31548().method_5447(fwSlot, slot.method_7960() ? class_1799.field_8037 : slot);
                }
                player.method_31548().method_61496(FIREWORK_SLOT);
                // Jump while grounded. The first tick off the ground moves to TAKEOFF.
                if (player.method_24828()) {
                    player.method_6043();
                } else {
                    phase     = Phase.TAKEOFF;
                    phaseTick = 0;
                }
            }

            // ── Takeoff: start fall flight, move on once flying or after 10 ticks ──
            case TAKEOFF -> {
                player.method_23669();
                // Moves on after 10 ticks even when not flying. ASCENT keeps calling method_23669
                // until flight starts.
                if (player.method_6128() || phaseTick >= 10) {
                    phase     = Phase.ASCENT;
                    phaseTick = 0;
                }
            }

            // ── Ascent: nose up, rocket whenever the cooldown ends, until ≥ TARGET_Y ───
            case ASCENT -> {
                // A missing or nearly broken elytra skips steering this tick while a replacement
                // is swapped in.
                if (!hasElytraEquipped()) { trySwapElytra(); return; }
                if (!player.method_6128()) player.method_23669(); // keep alive if it dropped
                setYawTowardGoal();
                player.method_36457(ASCENT_PITCH);
                if (fireworkCooldown > 0) {
                    fireworkCooldown--;
                } else if (hasFireworkInSlot()) {
                    class_1799 fw       = player.method_31548().method_5438(FIREWORK_SLOT);
                    // Read before use, since firing may use up the stack in slot 0.
                    int        cooldown = getFireworkBoostTicks(fw);
                    player.field_13974.method_14256(player, world, fw, class_1268.field_5808);
                    fireworkCooldown = cooldown;
                    // Keep slot 0 stocked for the next shot.
                    refillFireworkSlot();
                }
                // Uses the position read at the start of this tick, not after the rocket.
                if (pos.field_1351 >= TARGET_Y) {
                    phase     = Phase.CRUISE;
                    phaseTick = 0;
                    refiring  = false;
                }
                // Ran out of rockets during climb: if we've gained meaningful altitude drop straight to cruise.
                if (!hasFireworkInSlot() && findInInventory(class_1802.field_8639) < 0) {
                    if (pos.field_1351 >= 150.0) {
                        phase     = Phase.CRUISE;
                        phaseTick = 0;
                        refiring  = false;
                    } else {
                        failed = true;
                    }
                }
            }

            // ── Cruise: hold altitude with pitch + rockets ─────────────────
            // Two modes:
            //   GLIDE  (refiring=false) nose down GLIDE_PITCH, no boost.
            //   REFIRE (refiring=true)  nose up ASCENT_PITCH, climb back to CRUISE_Y then glide.
            // Refiring starts at REFIRE_Y and only ends at CRUISE_Y.
            case CRUISE -> {
                if (!hasElytraEquipped()) { trySwapElytra(); return; }
                if (!player.method_6128()) player.method_23669();
                setYawTowardGoal();

                double y = pos.field_1351;
                // With no rockets, refiring stays on, holding the climb pitch without thrust until
                // y reaches CRUISE_Y.
                if (!refiring && y <= REFIRE_Y) refiring = true;
                if (refiring && y >= CRUISE_Y) refiring = false;

                if (refiring) {
                    player.method_36457(ASCENT_PITCH);
                    if (fireworkCooldown > 0) {
                        fireworkCooldown--;
                    } else if (hasFireworkInSlot()) {
                        class_1799 fw = player.method_31548().method_5438(FIREWORK_SLOT);
                        // Read before use, since firing may use up the stack in slot 0.
                        int        cooldown = getFireworkBoostTicks(fw);
                        player.field_13974.method_14256(player, world, fw, class_1268.field_5808);
                        fireworkCooldown = cooldown;
                        refillFireworkSlot();
                    }
                } else {
                    player.method_36457(GLIDE_PITCH); // pure glide, no boost
                }

                // Switch to landing when within LAND_DIST of goal
                double xzDist = Math.sqrt(
                    Math.pow(pos.field_1352 - goal.method_10263(), 2) +
                    Math.pow(pos.field_1350 - goal.method_10260(), 2));
                // Measured to the goal block's corner, while yaw aims at its centre (+0.5).
                if (xzDist <= LAND_DIST) {
                    phase     = Phase.LAND;
                    phaseTick = 0;
                }
                // Dropped below y=64 — hand off to LAND
                if (y < 64.0) {
                    phase     = Phase.LAND;
                    phaseTick = 0;
                }
                // Landed early
                if (player.method_24828()) {
                    if (player.method_6128()) player.method_66281();
                    if (needChestplateOnLand) equipBestChestplate();
                    done = true;
                }
            }

            // ── Land: two-mode descent using fall flight ───────────────────
            // High above ground: dive steeply while spinning the yaw.
            // Within 10 blocks above the surface: face the goal with a fixed pitch.
            case LAND -> {
                class_243 lpos = player.method_73189();
                // +0.5 aims at the block centre.
                double ldx = goal.method_10263() + 0.5 - lpos.field_1352;
                double ldz = goal.method_10260() + 0.5 - lpos.field_1350;
                // atan2(-dx, dz): a goal due +x (dx=1, dz=0) gives -90°, a goal due +z gives 0°.
                float  baseYaw = (float) Math.toDegrees(Math.atan2(-ldx, ldz));

                int surfaceY = world.method_8624(
                    class_2902.class_2903.field_13203,
                    (int) Math.floor(lpos.field_1352), (int) Math.floor(lpos.field_1350));
                double aboveGround = lpos.field_1351 - surfaceY;

                // Make sure we're fall flying
                if (!player.method_6128()) player.method_23669();

                // Switch between the two modes at 10 blocks above the surface height of the bot's
                // column.
                if (aboveGround <= 10.0) {
                    // Near surface: aim at goal
                    player.method_36456(baseYaw);
                    player.method_36457(-40f);
                } else {
                    // High altitude: spin while diving steeply
                    player.method_36456(baseYaw + phaseTick * 6f);
                    player.method_36457(60f);
                }

                // Stop flight, release the movement keys, and restore a chestplate if the elytra
                // ran out.
                if (player.method_24828()) {
                    player.method_66281();
                    ap.setForward(0); ap.setSprinting(false);
                    if (needChestplateOnLand) equipBestChestplate();
                    done = true;
                    return;
                }
                // If the bot is still airborne 200 ticks into LAND, the flight fails.
                if (phaseTick >= 200) failed = true;
            }
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private void setYawTowardGoal() {
        class_243 pos = player.method_73189();
        double dx = goal.method_10263() + 0.5 - pos.field_1352;
        double dz = goal.method_10260() + 0.5 - pos.field_1350;
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    private boolean hasElytraEquipped() {
        class_1799 chest = player.method_6118(class_1304.field_6174);
        // A nearly broken elytra counts as not equipped.
        return chest.method_31574(class_1802.field_8833) && !isBroken(chest);
    }

    private void trySwapElytra() {
        // Takes the first usable elytra in slot order. The old chest item goes into its slot.
        for (int i = 0; i < player.method_31548().method_67533().size(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_31574(class_1802.field_8833) && !isBroken(s)) {
                class_1799 old = player.method_6118(class_1304.field_6174).method_7972();
                player.method_5673(class_1304.field_6174, s.method_7972());
                player.method_31548().method_5447(i, old.method_7960() ? class_1799.field_8037 : old);
                return;
            }
        }
        // Out of usable elytras — go to landing.
        // equipBestChestplate() runs on landing since needChestplateOnLand is set.
        needChestplateOnLand = true;
        // Called from ASCENT and CRUISE, and forces LAND from either.
        phase     = Phase.LAND;
        phaseTick = 0;
    }

    private void equipBestChestplate() {
        // bestTier starts at 0, so any chest item with tier 1 or more beats having none.
        class_1799 best = class_1799.field_8037; int bestSlot = -1, bestTier = 0;
        for (int i = 0; i < player.method_31548().method_67533().size(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_7960()) continue;
            class_10192 eq = s.method_58694(class_9334.field_54196);
            // Only items that equip to the same slot the elytra occupies.
            if (eq == null || eq.comp_3174() != class_1304.field_6174) continue;
            // Elytras are skipped, even though they fit that slot.
            if (s.method_31574(class_1802.field_8833)) continue;
            String id = class_7923.field_41178.method_10221(s.method_7909()).method_12832();
            // netherite 5, diamond 4, iron 3, any other id 1. The strict > keeps the earliest slot
            // on ties.
            int tier = id.startsWith("netherite_") ? 5 : id.startsWith("diamond_") ? 4 : id.startsWith("iron_") ? 3 : 1;
            if (tier > bestTier) { bestTier = tier; bestSlot = i; best = s; }
        }
        class_1799 old = player.method_6118(class_1304.field_6174).method_7972();
        if (bestSlot >= 0) {
            player.method_31548().method_5447(bestSlot, old.method_7960() ? class_1799.field_8037 : old);
            player.method_5673(class_1304.field_6174, best.method_7972());
        } else if (player.method_31548().method_7394(old)) {
            // No chestplate: the worn item goes into the inventory, and stays worn when it is full.
            player.method_5673(class_1304.field_6174, class_1799.field_8037);
        }
    }

    private static boolean isBroken(class_1799 stack) {
        // Items that take no damage never count as broken.
        if (!stack.method_7963()) return false;
        // Fewer than 10 uses left counts as broken: max 100 with damage 91 leaves 9, so broken.
        return stack.method_7936() - stack.method_7919() < 10;
    }

    private boolean hasFireworkInSlot() {
        // Only slot 0 counts, not rockets elsewhere in the inventory.
        return player.method_31548().method_5438(FIREWORK_SLOT).method_31574(class_1802.field_8639);
    }

    /** Keep fireworks in slot 0 by moving a stack from the inventory when it runs out. */
    private void refillFireworkSlot() {
        // Refills only when slot 0 is out. The whole stack moves and its source slot is emptied.
        if (hasFireworkInSlot()) return;
        int slot = findInInventory(class_1802.field_8639);
        if (slot < 0) return;
        class_1799 fw = player.method_31548().method_5438(slot).method_7972();
        player.method_31548().method_5447(FIREWORK_SLOT, fw);
        player.method_31548().method_5447(slot, class_1799.field_8037);
    }

    /**
     * Lowest matching slot index, or -1 when there is none.
     */
    private int findInInventory(class_1792 item) {
        for (int i = 0; i < player.method_31548().method_67533().size(); i++)
            if (player.method_31548().method_5438(i).method_31574(item)) return i;
        return -1;
    }

    /** Returns the ticks to wait before the next rocket, based on the rocket's flight duration. */
    private int getFireworkBoostTicks(class_1799 fw) {
        // No flight data falls back to 25 ticks.
        class_9284 props = fw.method_58694(class_9334.field_49616);
        if (props == null) return 25;
        // Flight duration 2 → 35, 3 → 45. Any other value, including 1, → 25.
        return switch (props.comp_2391()) {
            case 2 -> 35;
            case 3 -> 45;
            default -> 25;
        };
    }

    /** True if bot has elytra + fireworks available. */
    public static boolean hasElytraAndFireworks(EntityPlayerMPFake player) {
        // An elytra may be worn or carried; rockets count only when carried.
        boolean hasElytra = false, hasRocket = false;
        class_1799 chest = player.method_6118(class_1304.field_6174);
        if (chest.method_31574(class_1802.field_8833) && !isBroken(chest)) hasElytra = true;
        for (int i = 0; i < player.method_31548().method_67533().size(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_31574(class_1802.field_8833) && !isBroken(s)) hasElytra = true;
            if (s.method_31574(class_1802.field_8639)) hasRocket = true;
        }
        return hasElytra && hasRocket;
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }

    public void cancel() {
        // Cancel reports done, not failed.
        done = true;
        // Stop any active fall flight
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0); ap.setSprinting(false);
        player.method_66281();
        // Keep the current yaw and level the pitch to 0.
        ap.look(player.method_36454(), 0f);
    }
}
