/*
 * Carries schematic file requests and uploads between the server and its client over custom
 * payload channels. requestFromClient stores a one-shot callback for the player and sends a
 * RequestPayload. The matching UploadPayload later removes that callback and runs it on the server
 * thread. File listings reuse the request channel with the filename "__LIST__". The client's
 * answer arrives either as newline-separated text in an UploadPayload, which is appended to
 * fileCache, or as a ListResponsePayload, which replaces the cached list.
 */
package mobius.bcb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Server-side schematic sync.
 *
 * Registry of pending callbacks keyed by player UUID.
 */
public final class SchematicPackets {

    /**
     * One slot per player: a second request sent before the reply replaces the first callback,
     * which is then never called.
     */
    private static final Map<UUID, BiConsumer<String, byte[]>> pending = new ConcurrentHashMap<>();
    /**
     * Filenames reported per player; they stay until clearCache or a ListResponsePayload replaces
     * them.
     */
    private static final Map<UUID, List<String>> fileCache = new ConcurrentHashMap<>();

    private SchematicPackets() {}

    // ── Public API ────────────────────────────────────────────────────────

    public static void clearCache(UUID uuid) { fileCache.remove(uuid); }

    public static List<String> getCachedFiles(class_3222 player) {
        // Returns the cached list itself, or an immutable empty list when nothing is cached.
        return fileCache.getOrDefault(player.method_5667(), Collections.emptyList());
    }

    public static void requestFromClient(class_3222 player, String filename,
                                         BiConsumer<String, byte[]> callback) {
        // If the client cannot receive the request, nothing is stored and the callback is never
        // called.
        if (!ServerPlayNetworking.canSend(player, RequestPayload.ID)) return;
        pending.put(player.method_5667(), callback);
        ServerPlayNetworking.send(player, new RequestPayload(filename));
    }

    public static void requestFileList(class_3222 player) {
        if (ServerPlayNetworking.canSend(player, RequestPayload.ID)) {
            // This sentinel filename is how the receiver below tells a listing reply apart from a
            // file upload.
            ServerPlayNetworking.send(player, new RequestPayload("__LIST__"));
        }
    }

    // ── Registration ──────────────────────────────────────────────────────

    public static void registerTypes() {
        PayloadTypeRegistry.playS2C().register(RequestPayload.ID, RequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ListRequestPayload.ID, ListRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UploadPayload.ID, UploadPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ListResponsePayload.ID, ListResponsePayload.CODEC);
    }

    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(UploadPayload.ID, (payload, context) -> {
            // The sentinel is checked first, so a listing reply never consumes a pending file
            // callback.
            if ("__LIST__".equals(payload.filename())) {
                String text = new String(payload.bytes(), StandardCharsets.UTF_8);
                UUID uuid = context.player().method_5667();
                // 只收集返回内容，追加到缓存
                if (!fileCache.containsKey(uuid)) 
                    fileCache.put(uuid, new CopyOnWriteArrayList<>());
                // Each reply is appended, so repeated listing requests accumulate entries unless
                // clearCache runs between them.
                fileCache.get(uuid).addAll(Arrays.asList(text.split("\n")));
                return;
            }

            // remove makes the callback one-shot, and an upload with no pending request is
            // ignored.
            BiConsumer<String, byte[]> cb = pending.remove(context.player().method_5667());
            // The receiver runs on the network thread, so the callback is handed to the server
            // thread before any world or file work.
            if (cb != null) context.server().execute(() -> cb.accept(payload.filename(), payload.bytes()));
        });
        ServerPlayNetworking.registerGlobalReceiver(ListResponsePayload.ID, (payload, context) -> {
            // This replaces any list built up from earlier replies.
            fileCache.put(context.player().method_5667(), payload.filenames());
        });
    }


    // ── Payload records ───────────────────────────────────────────────────

    public record RequestPayload(String filename) implements class_8710 {
        public static final class_8710.class_9154<RequestPayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("bcb", "schematic_request"));
        public static final class_9139<class_2540, RequestPayload> CODEC =
            class_9139.method_56438((p, buf) -> buf.method_10814(p.filename),
                           buf -> new RequestPayload(buf.method_19772()));
        @Override public class_8710.class_9154<RequestPayload> method_56479() { return ID; }
    }

    public record UploadPayload(String filename, byte[] bytes) implements class_8710 {
        public static final class_8710.class_9154<UploadPayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("bcb", "schematic_upload"));
        /**
         * The encoder writes the filename, then the bytes, and the decoder reads them back in the
         * same order.
         */
        public static final class_9139<class_2540, UploadPayload> CODEC =
            class_9139.method_56438((p, buf) -> { buf.method_10814(p.filename); buf.method_10813(p.bytes); },
                           buf -> new UploadPayload(buf.method_19772(), buf.method_10795()));
        @Override public class_8710.class_9154<UploadPayload> method_56479() { return ID; }
    }

    public record ListRequestPayload() implements class_8710 {
        public static final class_8710.class_9154<ListRequestPayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("bcb", "schematic_list_req"));
        public static final class_9139<class_2540, ListRequestPayload> CODEC =
            class_9139.method_56438((p, buf) -> {}, buf -> new ListRequestPayload());
        @Override public class_8710.class_9154<ListRequestPayload> method_56479() { return ID; }
    }

    public record ListResponsePayload(List<String> filenames) implements class_8710 {
        public static final class_8710.class_9154<ListResponsePayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("bcb", "schematic_list_resp"));
        public static final class_9139<class_2540, ListResponsePayload> CODEC =
            class_9139.method_56438((p, buf) -> {
                    buf.method_10804(p.filenames.size());
                    for (String f : p.filenames) buf.method_10788(f, 512);
                },
                buf -> {
                    // The count is read first. Capacity is capped at the readable bytes, so a huge
                    // declared count cannot preallocate a huge list, and a negative count gives an
                    // empty list because the loop never runs. Each name is limited to 512.
                    int n = buf.method_10816();
                    List<String> names = new ArrayList<>(Math.min(Math.max(n, 0), buf.readableBytes()));
                    for (int i = 0; i < n; i++) names.add(buf.method_10800(512));
                    return new ListResponsePayload(names);
                });
        @Override public class_8710.class_9154<ListResponsePayload> method_56479() { return ID; }
    }
}
