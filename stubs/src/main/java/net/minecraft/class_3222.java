// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a connected player. Moved each
// tick by its action pack; standing 80 ticks in a nether portal (or stepping into an end portal) takes
// it to the other dimension. Chat sent to it goes to its chat sink (the console prints it).
package net.minecraft;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 implements ServerPlayerInterface {
    protected final MinecraftServer server;
    public final class_3225 field_13974;
    private final EntityPlayerActionPack actionPack;
    private final String name;
    /** The game client this player plays on, or null (fake players, players without the client mod). */
    public class_310 client;
    /** Where the chat this player sees goes; null drops it. */
    public Consumer<String> chat;
    /** Ticks spent in a portal; -1 until the player has stepped out after a crossing. */
    private int portalTicks = 0;

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world);
        this.server = server;
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        field_13974 = new class_3225(this);
        actionPack = new EntityPlayerActionPack(this);
    }

    public class_3218 method_51469() { return world; }
    public MinecraftServer getServer() { return server; }
    @Override public class_2561 method_5477() { return class_2561.method_43470(name); }
    @Override public EntityPlayerActionPack getActionPack() { return actionPack; }

    @Override public void method_7353(class_2561 text, boolean overlay) { if (chat != null) chat.accept(text.getString()); }

    /**
     * This is empty here, whereas in Minecraft a dying player drops its inventory unless
     * keepInventory is set and a death message may be sent.
     */
    @Override protected void onDeath() {}

    @Override public void tick() {
        if (!method_5805()) return;
        actionPack.onUpdate();
        super.tick();
        class_2248 in = world.method_8320(method_24515()).method_26204();
        if (in != class_2246.field_10316 && in != class_2246.field_10027) portalTicks = 0;
        else if (portalTicks >= 0 && (in == class_2246.field_10027 || ++portalTicks >= 80)) {
            portalTicks = -1;
            server.crossPortal(this, in == class_2246.field_10027);
        }
    }
}
