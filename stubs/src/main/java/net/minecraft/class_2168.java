// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command, and where.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_3222 player;
    private final MinecraftServer server;

    /** A source for the player, or the server console when player is null. */
    public class_2168(class_3222 player, MinecraftServer server) {
        this.player = player;
        this.server = server;
    }

    public class_3222 method_44023() { return player; }
    public class_1297 method_9228() { return player; }
    public MinecraftServer method_9211() { return server; }
    public class_3218 method_9225() { return player != null ? player.method_51469() : server.getOverworld(); }
    public class_243 method_9222() { return player != null ? player.method_73189() : class_243.ZERO; }
    public class_241 method_9210() { return player != null ? new class_241(player.method_36455(), player.method_36454()) : new class_241(0, 0); }

    /**
     * Ignores broadcastToOps; Minecraft also relays the feedback to operators when it is true.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { send(feedback.get()); }
    public void method_9213(class_2561 error) { send(error); }

    private void send(class_2561 text) {
        if (player != null) player.method_7353(text, false);
        else System.out.println(text.getString());
    }
}
