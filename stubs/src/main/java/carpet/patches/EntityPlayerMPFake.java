// Stand-in for the fake-player library's EntityPlayerMPFake: a server-side player with no client.
// createFake connects it on the next tick, through the same path as any player.
package carpet.patches;

import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public class EntityPlayerMPFake extends net.minecraft.class_3222 {
    private EntityPlayerMPFake(MinecraftServer server, class_3218 world, String name) { super(server, world, name); }

    /**
     * The gamemode and flying arguments are ignored in this stub, unlike carpet, which applies
     * them to the new player.
     */
    public static boolean createFake(String name, MinecraftServer server, class_243 pos, double yaw, double pitch,
                                     class_5321<class_1937> dimension, class_1934 gamemode, boolean flying) {
        server.execute(() -> {
            if (server.method_3760().method_14566(name) != null) return;
            EntityPlayerMPFake fake = new EntityPlayerMPFake(server, server.getWorld(dimension), name);
            fake.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
            fake.method_36456((float) yaw);
            fake.method_36457((float) pitch);
            server.method_3760().connect(fake);
        });
        return true;
    }

    /** A dead fake player leaves the server. */
    @Override protected void onDeath() { server.execute(() -> server.method_3760().remove(this)); }
}
