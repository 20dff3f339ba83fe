package mobius.bcb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

/**
 * Client-side entry point for Baritone Carpet Bot Mod.
 *
 * Listens for RequestPayload from the server, reads the requested .litematic
 * file from the client's schematics/ folder, and UploadPayloads it back.
 */
@Environment(EnvType.CLIENT)
public class BaritoneCarpetBotClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The file read and upload run through the client's execute call rather than directly
        // inside this receiver.
        ClientPlayNetworking.registerGlobalReceiver(
            SchematicPackets.RequestPayload.ID,
            (payload, context) -> {
                String filename = payload.filename();
                context.client().execute(() -> sendFile(context.client(), filename));
            }
        );
    }

    // ── File upload ───────────────────────────────────────────────────────────

    /**
     * Reads the requested schematic file and sends it to the server in a
     * single payload.  "__LIST__" is special: sends the schematics folder listing.
     */
    private static void sendFile(class_310 client, String filename) {
        // Special: folder listing
        if ("__LIST__".equals(filename)) {
            sendFileList(client);
            return;
        }

        // Normalise: ensure .litematic extension
        String fname = filename.endsWith(".litematic") ? filename : filename + ".litematic";

        // Resolve path: <game-dir>/schematics/<fname>
        Path path = client.field_1697.toPath()
            .resolve("schematics")
            .resolve(fname);

        byte[] bytes;
        try {
            // Refuse paths that lead outside the schematics folder
            if (!path.normalize().startsWith(client.field_1697.toPath().resolve("schematics").normalize())) {
                throw new IOException("Path outside schematics folder");
            }
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            // Any read failure, including a refused path, still sends a reply under the requested
            // name with zero bytes.
            bytes = new byte[0]; // file not found → empty payload
        }

        ClientPlayNetworking.send(
            new SchematicPackets.UploadPayload(fname, bytes)
        );
    }

    /**
     * Sends the list of .litematic files in the schematics/ folder as
     * UTF-8 encoded newline-separated UploadPayloads (filename=\"__LIST__\"),
     * 50 names per payload.
     */
    private static void sendFileList(class_310 client) {
        Path dir = client.field_1697.toPath().resolve("schematics");
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                // The suffix is tested on the whole path string, which ends with the file name.
                s.filter(p -> p.toString().endsWith(".litematic"))
                 .map(p -> p.getFileName().toString())
                 .sorted()
                 .forEach(names::add);
            } catch (IOException ignored) {}
        }

        // Send in chunks
        for (int i = 0; i < names.size(); i += 50) {
            List<String> chunk = names.subList(i, Math.min(i + 50, names.size()));
            String joined = String.join("\n", chunk);
            byte[] bytes = joined.getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(
                new SchematicPackets.UploadPayload("__LIST__", bytes)
            );
        }
    }
}
