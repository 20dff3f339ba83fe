// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the connected players. Connecting
// adds the player to its world and fires Fabric's JOIN; removing fires DISCONNECT.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    public List<class_3222> method_14571() { return players; }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void connect(class_3222 player) {
        players.add(player);
        player.method_51469().method_8649(player);
        // JOIN and DISCONNECT each get a fresh handler, so they never share one; the game passes
        // the player's single network handler to both.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), new PacketSender() {}, server);
    }

    public void remove(class_3222 player) {
        if (!players.remove(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
        player.method_5650();
    }
}
