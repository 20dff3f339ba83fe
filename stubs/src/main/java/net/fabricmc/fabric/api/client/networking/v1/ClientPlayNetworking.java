// Stand-in for Fabric API's ClientPlayNetworking: client receivers of server payloads, and sending from
// the client (the console player's) to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new HashMap<>();
    /** The client connected to the server. */
    public static class_310 client;

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(id.id(), handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) { return receivers.containsKey(id.id()); }

    public static void send(class_8710 payload) {
        // Runs the server receiver at once on the calling thread, where Fabric API sends the
        // payload over the network connection.
        ServerPlayNetworking.deliver(client.player, PayloadTypeRegistry.playC2S().transmit(payload));
    }

    /** Hands a payload from the server to the client receiver of its id. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(class_310 to, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) receivers.get(payload.method_56479().id());
        if (handler != null) handler.receive(payload, () -> to);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
