package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.List;

import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1548;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3965;

/**
 * Mob defense: called every tick to protect the bot from mobs targeting it.
 *
 * Priority order:
 *   1. Swelling creeper within 4 blocks → select a placeable block and place it
 *      next to the bot on the side facing the creeper
 *   2. Any mob within 1.5 blocks of the next waypoint → punch it
 *
 * Eating is suppressed while any mob targeting the bot is nearby.
 */
public class MobDefenseProcess {
    /**
     * Distances are compared squared: 4 becomes 16 and 1.5 becomes 2.25.
     */
    private static final double CREEPER_DIST     = 4.0;
    private static final double WAYPOINT_DIST    = 1.5;
    private static final double EAT_SUPPRESS     = 8.0;

    private final EntityPlayerMPFake player;
    /**
     * After any defensive action the next 10 ticks are skipped.
     */
    private int cooldown = 0;

    public MobDefenseProcess(EntityPlayerMPFake player) {
        this.player = player;
    }

    /**
     * Uses entity bounding-box checks only, no raycasts.
     */
    public void tick(boolean active, class_2338 nextWaypoint) {
        if (!active) return;
        class_3218 world = player.method_51469();

        if (cooldown > 0) { cooldown--; return; }

        class_243 pos = player.method_73189();
        class_238 nearby = class_238.method_30048(pos, 10, 6, 10);
        // Only living mobs whose current target is this bot are considered.
        List<class_1309> mobs = world.method_8390(class_1309.class, nearby,
            e -> e != player && e.method_5805() && !e.method_31481() && e instanceof class_1308 me && me.method_5968() == player);

        for (class_1309 e : mobs) {
            // 1. Swelling creeper close by
            if (e instanceof class_1548 creeper) {
                // A creeper that is not swelling or is farther away is skipped, never punched.
                if (creeper.method_7007() > 0 && pos.method_1025(e.method_73189()) <= CREEPER_DIST * CREEPER_DIST) {
                    placeBlockTowardsMob(world, e);
                    // At most one action per tick; the order of the list decides which mob is
                    // handled.
                    cooldown = 10; return;
                }
                continue;
            }
            // 2. Any mob touching our waypoint
            if (nextWaypoint != null) {
                // Measured to the centre of the waypoint block.
                double mobDistToWp = e.method_73189().method_1025(class_243.method_24953(nextWaypoint));
                if (mobDistToWp <= WAYPOINT_DIST * WAYPOINT_DIST) {
                    punchMob(e);
                    cooldown = 10; return;
                }
            }
        }
    }

    /** Suppress eating while any nearby mob is targeting the bot. */
    public boolean shouldSuppressEating() {
        class_3218 world = player.method_51469();
        class_243 pos = player.method_73189();
        class_238 box = class_238.method_30048(pos, 16, 8, 16);
        // Uses a larger box than tick(), 16 and 8 against 10 and 6.
        return world.method_8390(class_1308.class, box, mob -> {
            if ((Object) mob == player || !mob.method_5805() || mob.method_31481()) return false;
            return mob.method_5968() == player;
        }).size() > 0;
    }

    public boolean isEngaged() { return false; }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void punchMob(class_1309 mob) {
        class_243 from = player.method_33571();
        class_243 to   = mob.method_33571();
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        double dh = Math.sqrt(dx*dx + dz*dz);
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, dh)));
        // Attack and swing
        player.method_7324(mob);
        player.method_6104(class_1268.field_5808);
    }

    private void placeBlockTowardsMob(class_3218 world, class_1309 mob) {
        int slot = MovementHelper.findPlaceableSlot(player.method_31548());
        // Without a placeable block nothing is placed, but the caller still sets the cooldown.
        if (slot < 0) return;
        player.method_31548().method_61496(slot);
        class_1799 item = player.method_31548().method_5438(slot);
        // Place a block next to the bot on the side facing the mob
        class_243 pos = player.method_73189();
        class_243 mobPos = mob.method_73189();
        // Horizontal direction from the bot towards the mob
        class_2350 dir = class_2350.method_10150((float) Math.toDegrees(Math.atan2(-(mobPos.field_1352 - pos.field_1352), mobPos.field_1350 - pos.field_1350)));
        class_2338 target = player.method_24515().method_10093(dir);
        // Aim and place
        class_243 hitVec = class_243.method_24953(target).method_1031(0, 0.5, 0);
        // The hit names the target position itself, on its top face.
        class_3965 hit = new class_3965(hitVec, class_2350.field_11036, target, false);
        player.field_13974.method_14262(player, world, item, class_1268.field_5808, hit);
    }
}
