/*
 * Holds one bot's owner, item permission flags and mining storage area, backed by an NBT file
 * named after the bot under the server's data/bcb directory. The constructor loads whatever the
 * file holds over the defaults, and each setter writes the whole record back at once, so the file
 * matches the state after the last setter call. Fields are public; assigning them directly changes
 * memory only, and the change is written by the next setter call.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Stores and persists per-bot settings (owner, allowed items, mining storage).
 *
 * Stored as NBT in {@code <world>/data/bcb/<botname>.nbt}.
 */
public class BotSettings {

    private static final String KEY_OWNER             = "owner";
    private static final String KEY_ALLOW_ELYTRA      = "allowElytra";
    private static final String KEY_ALLOW_SPEAR       = "allowSpear";
    private static final String KEY_ALLOW_MACE        = "allowMace";
    private static final String KEY_ALLOW_BOW         = "allowBow";
    private static final String KEY_ALLOW_TRIDENT     = "allowTrident";
    private static final String KEY_PICK_MINE_ITEMS   = "pickMineItems";
    private static final String KEY_MINE_STORAGE_POS  = "mineStoragePos";
    private static final String KEY_MINE_STORAGE_RAD  = "mineStorageRadius";

    /**
     * botName and server together pick the file path, so two instances with the same name share
     * one file and the last save wins.
     */
    private final String           botName;
    private final MinecraftServer  server;

    public UUID    ownerUuid         = null;
    public boolean allowElytra       = false;
    public boolean allowSpear        = false;
    public boolean allowMace         = false;
    public boolean allowBow          = false;
    public boolean allowTrident      = false;
    public boolean pickMineItems     = false;
    public class_2338 mineStoragePos = null;
    public int     mineStorageRadius = 0;

    public BotSettings(String botName, MinecraftServer server) {
        this.botName = botName;
        this.server  = server;
        // Field initializers have already run, so any key the file lacks keeps its default.
        load();
    }

    public void setAllowElytra(boolean v)              { allowElytra = v; save(); }
    public void setAllowSpear(boolean v)               { allowSpear = v; save(); }
    public void setAllowMace(boolean v)                { allowMace = v; save(); }
    public void setAllowBow(boolean v)                 { allowBow = v; save(); }
    public void setAllowTrident(boolean v)             { allowTrident = v; save(); }
    public void setPickMineItems(boolean v)            { pickMineItems = v; save(); }
    public void setMineStorage(class_2338 pos, int r)  { mineStoragePos = pos; mineStorageRadius = r; save(); }

    public void setOwner(UUID uuid) {
        ownerUuid = uuid;
        save();
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    private Path getPath() {
        // Recomputed on every load and save; a failure to create the directory is ignored here and
        // shows up only as a failed read or a write that is silently skipped.
        Path dir = server.method_27050(class_5218.field_24188)
            .resolve("data").resolve("bcb");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve(botName + ".nbt");
    }

    private void load() {
        Path path = getPath();
        // With no file yet, the bot keeps all defaults until its first setter call writes the
        // file.
        if (!Files.exists(path)) return;
        try {
            class_2487 nbt = class_2507.method_10633(path);
            if (nbt == null) return;
            Optional<String> ownerStr = nbt.method_10558(KEY_OWNER);
            // Keys are read in order inside one try, so a bad value such as an owner string that
            // UUID.fromString rejects stops the load there: fields read before it keep their
            // loaded values and all later ones keep defaults.
            if (ownerStr.isPresent()) ownerUuid = UUID.fromString(ownerStr.get());
            Optional<Boolean> elytraOpt  = nbt.method_10577(KEY_ALLOW_ELYTRA);
            if (elytraOpt.isPresent())  allowElytra  = elytraOpt.get();
            Optional<Boolean> spearOpt   = nbt.method_10577(KEY_ALLOW_SPEAR);
            if (spearOpt.isPresent())   allowSpear   = spearOpt.get();
            Optional<Boolean> maceOpt    = nbt.method_10577(KEY_ALLOW_MACE);
            if (maceOpt.isPresent())    allowMace    = maceOpt.get();
            Optional<Boolean> bowOpt     = nbt.method_10577(KEY_ALLOW_BOW);
            if (bowOpt.isPresent())     allowBow     = bowOpt.get();
            Optional<Boolean> tridentOpt = nbt.method_10577(KEY_ALLOW_TRIDENT);
            if (tridentOpt.isPresent()) allowTrident = tridentOpt.get();
            Optional<Boolean> pickOpt    = nbt.method_10577(KEY_PICK_MINE_ITEMS);
            if (pickOpt.isPresent())    pickMineItems = pickOpt.get();
            Optional<Integer> msx = nbt.method_10550(KEY_MINE_STORAGE_POS + "X");
            Optional<Integer> msy = nbt.method_10550(KEY_MINE_STORAGE_POS + "Y");
            Optional<Integer> msz = nbt.method_10550(KEY_MINE_STORAGE_POS + "Z");
            Optional<Integer> msr = nbt.method_10550(KEY_MINE_STORAGE_RAD);
            // The position is restored only when all three coordinates are present, for example
            // mineStoragePosX, mineStoragePosY and mineStoragePosZ, while the radius is read on
            // its own.
            if (msx.isPresent() && msy.isPresent() && msz.isPresent())
                mineStoragePos = new class_2338(msx.get(), msy.get(), msz.get());
            if (msr.isPresent()) mineStorageRadius = msr.get();
        } catch (Exception ignored) {}
    }

    private void save() {
        class_2487 nbt = new class_2487();
        // A null owner writes no key, so reloading leaves ownerUuid null.
        if (ownerUuid != null) nbt.method_10582(KEY_OWNER, ownerUuid.toString());
        nbt.method_10556(KEY_ALLOW_ELYTRA,  allowElytra);
        nbt.method_10556(KEY_ALLOW_SPEAR,   allowSpear);
        nbt.method_10556(KEY_ALLOW_MACE,    allowMace);
        nbt.method_10556(KEY_ALLOW_BOW,     allowBow);
        nbt.method_10556(KEY_ALLOW_TRIDENT, allowTrident);
        nbt.method_10556(KEY_PICK_MINE_ITEMS, pickMineItems);
        // The radius is stored only alongside a position, so setMineStorage(null, 5) keeps 5 in
        // memory but a reload gives 0.
        if (mineStoragePos != null) {
            nbt.method_10569(KEY_MINE_STORAGE_POS + "X", mineStoragePos.method_10263());
            nbt.method_10569(KEY_MINE_STORAGE_POS + "Y", mineStoragePos.method_10264());
            nbt.method_10569(KEY_MINE_STORAGE_POS + "Z", mineStoragePos.method_10260());
            nbt.method_10569(KEY_MINE_STORAGE_RAD, mineStorageRadius);
        }
        try {
            // Write errors are dropped, leaving the in-memory settings ahead of what is on disk.
            class_2507.method_10630(nbt, getPath());
        } catch (IOException ignored) {}
    }
}
