// Stand-in for the fake-player library's EntityPlayerActionPack: the movement keys and look of a
// player. Each tick it sets the player's horizontal velocity from its yaw and keys (walk 0.216,
// sprint 0.28, sneak 0.065 blocks per tick).
package carpet.helpers;

import net.minecraft.class_243;
import net.minecraft.class_3222;

public class EntityPlayerActionPack {
    private final class_3222 player;
    private float forward, strafing;

    public EntityPlayerActionPack(class_3222 player) { this.player = player; }

    /** A null action stops that action; stopping USE stops using the held item. */
    public EntityPlayerActionPack start(ActionType type, Action action) {
        if (type == ActionType.USE && action == null) player.method_6075();
        return this;
    }

    public EntityPlayerActionPack setForward(float value) { forward = value; return this; }
    public EntityPlayerActionPack setStrafing(float value) { strafing = value; return this; }
    public EntityPlayerActionPack setSprinting(boolean value) { player.method_5728(value); return this; }
    public EntityPlayerActionPack setSneaking(boolean value) { player.method_5660(value); return this; }

    public EntityPlayerActionPack look(float yaw, float pitch) {
        player.method_36456(yaw);
        player.method_36457(pitch);
        return this;
    }

    /** Applies the keys for this tick; a gliding player keeps its velocity. */
    public void onUpdate() {
        if (player.method_6128()) return;
        double speed = player.method_5715() ? 0.065 : player.method_5624() ? 0.28 : 0.216;
        double w = Math.toRadians(player.method_36454());
        double mx = -Math.sin(w) * forward + Math.cos(w) * strafing, mz = Math.cos(w) * forward + Math.sin(w) * strafing;
        double len = Math.sqrt(mx * mx + mz * mz);
        if (len > 1) { mx /= len; mz /= len; }
        class_243 v = player.method_18798();
        player.method_18799(new class_243(mx * speed, v.field_1351, mz * speed));
    }

    public enum ActionType { USE }

    public static class Action {}
}
