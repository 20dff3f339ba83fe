/*
 * Drives a server-side fake player through an elytra chase of a living target, advanced by one
 * tick call at a time, while the caller polls isDone and isFailed and may call cancel. The phase
 * moves from EQUIP to JUMP to GLIDE, and goes back to EQUIP when the player lands on the ground.
 * phaseTick counts ticks within the current phase, and rocketCooldown spaces out rocket uses.
 * EQUIP records the original chest item and the elytra's former slot, and cancel uses both to swap
 * them back. faceTarget and findInInventory are helpers shared by every phase.
 */
package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Rocket-assisted elytra pursuit of a target with melee hits.
 *
 * Phases:
 *   EQUIP  — put elytra on chest, fireworks in hotbar slot 0
 *   JUMP   — jump, deploy elytra, first rocket
 *   GLIDE  — steer toward target, hit it when in reach, keep rockets going
 */
public class PursuitProcess {

    /**
     * Rockets are always used from this slot; EQUIP and GLIDE each swap a rocket stack into it
     * before use.
     */
    private static final int    FIREWORK_SLOT  = 0;
    private static final int    ROCKET_COOLDOWN = 25;
    /**
     * Compared with the full 3D distance between the two positions, not only the horizontal one.
     */
    private static final double HIT_REACH      = 3.5;

    private enum Phase { EQUIP, JUMP, GLIDE }

    private final EntityPlayerMPFake player;
    private final class_1309         target;

    private Phase   phase         = Phase.EQUIP;
    private boolean done          = false;
    private boolean failed        = false;
    private int     phaseTick     = 0;
    private int     rocketCooldown = 0;
    /**
     * Filled only while empty and the chest holds something other than an elytra, so it keeps the
     * first non-elytra chest item seen.
     */
    private class_1799 savedChest = class_1799.field_8037;
    /**
     * Stays -1 if the elytra was already on the chest, and then cancel does not write any slot.
     */
    private int     elytraInvSlot = -1;

    public PursuitProcess(EntityPlayerMPFake player, class_1309 target) {
        this.player = player;
        this.target = target;
    }

    public void tick() {
        // No code path clears these flags, so a finished process stays inert.
        if (done || failed) return;
        // A dead or removed target ends the process as done, not as failed.
        if (!target.method_5805() || target.method_31481()) { done = true; return; }

        class_3218 world  = player.method_51469();
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        class_243 pos  = player.method_73189();
        class_243 tpos = target.method_73189();

        // Incremented before the switch, so the first tick spent in a phase sees 1.
        phaseTick++;

        switch (phase) {

            case EQUIP -> {
                // Elytra from inventory to chest
                class_1799 curChest = player.method_6118(class_1304.field_6174);
                // Remember the original chest item so it can be restored
                if (savedChest.method_7960() && !curChest.method_31574(class_1802.field_8833)) savedChest = curChest.method_7972();

                if (!player.method_6118(class_1304.field_6174).method_31574(class_1802.field_8833)) {
                    elytraInvSlot = findInInventory(class_1802.field_8833);
                    if (elytraInvSlot < 0) { failed = true; return; }
                    // The elytra's slot receives a copy of the saved chest item, which swaps the
                    // two.
                    class_1799 elytra = player.method_31548().method_5438(elytraInvSlot).method_7972();
                    player.method_31548().method_5447(elytraInvSlot,
                            savedChest.method_7960() ? class_1799.field_8037 : savedChest.method_7972());
                    player.method_5673(class_1304.field_6174, elytra);
                }

                // Fireworks to hotbar slot 0
                if (!player.method_31548().method_5438(FIREWORK_SLOT).method_31574(class_1802.field_8639)) {
                    int fw = findInInventory(class_1802.field_8639);
                    // Without rockets anywhere in slots 0 to 35, the process fails before takeoff.
                    if (fw < 0) { failed = true; return; }
                    class_1799 fwStack = player.method_31548().method_5438(fw).method_7972();
                    class_1799 slot0   = player.method_31548().method_5438(FIREWORK_SLOT).method_7972();
                    player.method_31548().method_5447(FIREWORK_SLOT, fwStack);
                    player.method_31548().method_5447(fw, slot0.method_7960() ? class_1799.field_8037 : slot0);
                    // What the elytra's slot held now sits where the rockets were.
                    if (elytraInvSlot == FIREWORK_SLOT) elytraInvSlot = fw;
                }
                player.method_31548().method_61496(FIREWORK_SLOT);
                phase = Phase.JUMP;
                phaseTick = 0;
            }

            case JUMP -> {
                faceTarget(tpos, pos);
                // The player jumps while on the ground; each airborne tick requests flight, and
                // the rocket fires only once flight is reported.
                if (player.method_24828()) {
                    player.method_6043();
                } else {
                    player.method_23669();
                    if (player.method_6128()) {
                        class_1799 fw = player.method_31548().method_5438(FIREWORK_SLOT);
                        player.field_13974.method_14256(player, world, fw, class_1268.field_5808);
                        rocketCooldown = ROCKET_COOLDOWN;
                        phase    = Phase.GLIDE;
                        phaseTick = 0;
                    }
                }
                // A successful switch to GLIDE resets phaseTick to 0, so this fails only after 21
                // ticks in JUMP without flight.
                if (phaseTick > 20) { failed = true; } // elytra didn't deploy in time
            }

            case GLIDE -> {
                // After landing, EQUIP finds the elytra already worn and only re-checks the
                // rockets, so the bot relaunches.
                if (player.method_24828()) {
                    player.method_66281();
                    phase = Phase.EQUIP; // landed — re-equip and take off again
                    phaseTick = 0;
                    return;
                }
                if (!player.method_6128()) player.method_23669();

                // Fly toward target
                faceTarget(tpos, pos);
                ap.setForward(1f);
                ap.setSprinting(true);
                player.method_5728(true);

                // Melee hit when in reach and the attack is fully charged
                if (pos.method_1022(tpos) <= HIT_REACH && player.method_7261(0f) >= 1f) {
                    BotUtils.selectBestWeapon(player);
                    player.method_7324(target);
                }

                // Keep rocket alive
                if (rocketCooldown > 0) { rocketCooldown--; return; }
                // The scan starts at slot 0, so no swap is made while slot 0 still holds rockets.
                int fw = findInInventory(class_1802.field_8639);
                // The cooldown stays 0, so the search repeats every tick until rockets appear.
                if (fw < 0) return; // no rockets left — keep gliding
                if (fw != FIREWORK_SLOT) {
                    class_1799 fwStack = player.method_31548().method_5438(fw).method_7972();
                    class_1799 slot0   = player.method_31548().method_5438(FIREWORK_SLOT).method_7972();
                    player.method_31548().method_5447(FIREWORK_SLOT, fwStack);
                    player.method_31548().method_5447(fw, slot0.method_7960() ? class_1799.field_8037 : slot0);
                }
                player.method_31548().method_61496(FIREWORK_SLOT);
                class_1799 fwStack = player.method_31548().method_5438(FIREWORK_SLOT);
                player.field_13974.method_14256(player, world, fwStack, class_1268.field_5808);
                rocketCooldown = ROCKET_COOLDOWN;
            }
        }
    }

    public void cancel() {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f);
        ap.setSprinting(false);
        player.method_5728(false);
        player.method_66281();
        // Restore the saved chest item and return the elytra to its inventory slot
        class_1799 chest = player.method_6118(class_1304.field_6174);
        // Restores only while the elytra is still worn and a chest item was saved; otherwise the
        // elytra stays on.
        if (chest.method_31574(class_1802.field_8833) && !savedChest.method_7960()) {
            player.method_5673(class_1304.field_6174, savedChest);
            if (elytraInvSlot >= 0) {
                // The elytra copy overwrites its old slot, which EQUIP filled with the saved chest
                // item, undoing that swap.
                player.method_31548().method_5447(elytraInvSlot,
                        chest.method_7960() ? class_1799.field_8037 : chest.method_7972());
            }
        }
        // Cancelling counts as done, never as failed.
        done = true;
    }

    private void faceTarget(class_243 tpos, class_243 pos) {
        double dx = tpos.field_1352 - pos.field_1352;
        double dz = tpos.field_1350 - pos.field_1350;
        double dy = tpos.field_1351 - pos.field_1351;
        double dh = Math.sqrt(dx * dx + dz * dz);
        // Yaw is atan2(-dx, dz); a target 10 blocks along +x gives -90 degrees. Pitch is the
        // negated elevation angle, so a target 10 up and 10 away gives -45.
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    private int findInInventory(class_1792 item) {
        // Searches indices 0 to 35 only and returns the lowest match, or -1.
        for (int i = 0; i < 36; i++)
            if (player.method_31548().method_5438(i).method_31574(item)) return i;
        return -1;
    }

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }
}
