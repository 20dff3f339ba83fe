/*
 * Registers the /bot command tree with Brigadier through Fabric's registration callback and sends
 * each complete command to one static handler. Almost every handler first resolves the named bot
 * through bot(), which has already told the caller why when it returns null, so the handler only
 * returns 0 in that case. Handlers then call BotRegistry or BotController and answer through
 * reply(), which returns 1, or error(), which returns 0. The build subcommands also need a calling
 * player whose client has the client mod. They move the bot's BuildState through SELECTING,
 * AWAITING_ORIGIN and READY, so /bot build start only runs after a file and an origin are given.
 * buildFile's real result arrives later, in a callback run when the client sends the file.
 */
package mobius.bcb;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_241;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * The /bot command: spawning, listing and stopping bots, and starting their tasks.
 * Replies and errors go to the caller as chat, starting "[BCB] ".
 */
public final class BotCommand {

    /**
     * Dimension names accepted by /bot goto, without the "minecraft:" prefix that goTo strips
     * before the lookup; any other name is an error.
     */
    private static final Map<String, class_5321<class_1937>> DIMENSIONS = Map.of(
        "overworld", class_1937.field_25179, "the_nether", class_1937.field_25180, "the_end", class_1937.field_25181);

    /** The boolean settings /bot set changes, each through its BotSettings setter. */
    private static final Map<String, BiConsumer<BotSettings, Boolean>> FLAGS = Map.of(
        "allowElytra", BotSettings::setAllowElytra, "allowSpear", BotSettings::setAllowSpear,
        "allowMace", BotSettings::setAllowMace, "allowBow", BotSettings::setAllowBow,
        "allowTrident", BotSettings::setAllowTrident, "pickMineItems", BotSettings::setPickMineItems);

    /**
     * Only static members; never instantiated.
     */
    private BotCommand() {}

    /**
     * Nothing is registered by this call itself: the tree is added to the dispatcher when Fabric
     * fires CommandRegistrationCallback.
     */
    public static void register() {
        // Where a literal and an argument share a parent, as with mineStorage beside key, or
        // origin, storage and start beside file, Brigadier takes the literal branch when the typed
        // word matches it. mine without a count passes Integer.MAX_VALUE, which later prints as
        // "all", and minearea's first xyz group has no command, so only the complete six-number
        // form runs.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
            class_2170.method_9247("bot")
                .then(class_2170.method_9247("spawn").then(name().executes(BotCommand::spawn)))
                .then(class_2170.method_9247("kill").then(name().executes(BotCommand::kill)))
                .then(class_2170.method_9247("list").executes(BotCommand::list))
                .then(class_2170.method_9247("stop").then(name().executes(BotCommand::stop)))
                .then(class_2170.method_9247("goto").then(name().then(xyz("", c -> goTo(c, null),
                    class_2170.method_9244("dimension", StringArgumentType.string())
                        .executes(c -> goTo(c, StringArgumentType.getString(c, "dimension")))))))
                .then(class_2170.method_9247("mine").then(name().then(class_2170.method_9244("block", StringArgumentType.string())
                    .executes(c -> mine(c, Integer.MAX_VALUE))
                    .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                        .executes(c -> mine(c, IntegerArgumentType.getInteger(c, "count")))))))
                .then(class_2170.method_9247("minearea").then(name().then(xyz("1", null, xyz("2", BotCommand::mineArea, null)))))
                .then(class_2170.method_9247("attack").then(name().then(class_2170.method_9244("player", StringArgumentType.word())
                    .executes(BotCommand::attack))))
                .then(class_2170.method_9247("drop").then(name().executes(BotCommand::drop)))
                .then(class_2170.method_9247("set").then(name()
                    .then(class_2170.method_9247("mineStorage").then(xyz("", null, radius(BotCommand::setMineStorage))))
                    .then(class_2170.method_9244("key", StringArgumentType.word())
                        .then(class_2170.method_9244("value", BoolArgumentType.bool()).executes(BotCommand::set)))))
                .then(class_2170.method_9247("build").then(name().executes(BotCommand::buildList)
                    .then(class_2170.method_9247("origin").executes(c -> buildOrigin(c, false))
                        .then(xyz("", c -> buildOrigin(c, true), null)))
                    .then(class_2170.method_9247("storage").then(xyz("", null, radius(BotCommand::buildStorage))))
                    .then(class_2170.method_9247("start").executes(BotCommand::buildStart))
                    .then(class_2170.method_9244("file", StringArgumentType.string()).executes(BotCommand::buildFile))))));
    }

    // ── Argument helpers ─────────────────────────────────────────────────────

    private static RequiredArgumentBuilder<class_2168, String> name() {
        // A single word, so a bot name with spaces cannot be typed.
        return class_2170.method_9244("name", StringArgumentType.word());
    }

    /** x, y and z integer arguments (named with the suffix); z runs command and leads on to next where given. */
    private static RequiredArgumentBuilder<class_2168, Integer> xyz(String suffix, Command<class_2168> command,
                                                                    ArgumentBuilder<class_2168, ?> next) {
        // z is built first because it carries the command and the follow-on branch; x then y then
        // z are chained in front of it. For example, xyz("1", null, xyz("2", mineArea, null))
        // reads x1 y1 z1 x2 y2 z2, and only z2 executes.
        RequiredArgumentBuilder<class_2168, Integer> z = class_2170.method_9244("z" + suffix, IntegerArgumentType.integer());
        // A null command leaves the coordinates incomplete on their own, so next must then be
        // given.
        if (command != null) z.executes(command);
        if (next != null) z.then(next);
        return class_2170.method_9244("x" + suffix, IntegerArgumentType.integer())
            .then(class_2170.method_9244("y" + suffix, IntegerArgumentType.integer()).then(z));
    }

    /**
     * integer(0) rejects a negative radius while parsing, before any handler runs.
     */
    private static RequiredArgumentBuilder<class_2168, Integer> radius(Command<class_2168> command) {
        return class_2170.method_9244("radius", IntegerArgumentType.integer(0)).executes(command);
    }

    /**
     * The suffix must match the one given to xyz when the branch was built, or Brigadier finds no
     * argument by that name and throws.
     */
    private static class_2338 pos(CommandContext<class_2168> c, String suffix) {
        return new class_2338(IntegerArgumentType.getInteger(c, "x" + suffix), IntegerArgumentType.getInteger(c, "y" + suffix),
            IntegerArgumentType.getInteger(c, "z" + suffix));
    }

    /**
     * Returns 1 so a handler can end with return reply(...) as a success result.
     */
    private static int reply(CommandContext<class_2168> c, String message) {
        c.getSource().method_9226(() -> class_2561.method_43470("[BCB] " + message), false);
        return 1;
    }

    /**
     * Returns 0 so a handler can end with return error(...) and report failure.
     */
    private static int error(CommandContext<class_2168> c, String message) {
        c.getSource().method_9213(class_2561.method_43470("[BCB] " + message));
        return 0;
    }

    /** The named bot, or null after telling the caller it is unknown or not ready yet. */
    private static BotController bot(CommandContext<class_2168> c) {
        // has() can be true while get() is still null; that case is reported as "not ready" rather
        // than "unknown".
        String name = StringArgumentType.getString(c, "name");
        BotController bot = BotRegistry.get(name);
        if (bot == null) error(c, BotRegistry.has(name) ? "Bot '" + name + "' is not ready yet" : "Unknown bot '" + name + "'");
        return bot;
    }

    /**
     * Uses the player's own name, not the typed argument, in replies.
     */
    private static String botName(BotController bot) { return bot.getPlayer().method_5477().getString(); }

    // ── Commands ─────────────────────────────────────────────────────────────

    private static int spawn(CommandContext<class_2168> c) {
        // spawn works on the typed name and does not use bot(), since the bot does not exist yet.
        String name = StringArgumentType.getString(c, "name");
        class_2168 src = c.getSource();
        // A name is refused if the registry knows it, or if the same player lookup that attack
        // uses finds an online player with it.
        if (BotRegistry.has(name) || src.method_9211().method_3760().method_14566(name) != null)
            return error(c, "Bot '" + name + "' already exists");
        class_241 rotation = src.method_9210();
        // The bot takes the caller's position and rotation, and an id from the caller's entity, or
        // null when the source has no entity.
        BotRegistry.spawn(name, src.method_9225(), src.method_9222(), rotation.field_1342, rotation.field_1343,
            src.method_9228() != null ? src.method_9228().method_5667() : null);
        // Says "Spawning" because the spawn is only requested here, not confirmed.
        return reply(c, "Spawning bot '" + name + "'...");
    }

    private static int kill(CommandContext<class_2168> c) {
        String name = StringArgumentType.getString(c, "name");
        // Checks has() rather than bot(), so a bot that is not ready yet can still be killed.
        if (!BotRegistry.has(name)) return error(c, "Unknown bot '" + name + "'");
        BotRegistry.kill(name);
        return reply(c, "Killed bot '" + name + "'");
    }

    private static int list(CommandContext<class_2168> c) {
        if (BotRegistry.getAll().isEmpty()) return reply(c, "No bots");
        // One chat line per bot, such as "name: mine stone (12 mined)"; the result is 1 however
        // many bots there are.
        BotRegistry.getAll().forEach((name, bot) -> reply(c, name + ": " + bot.getStatus()));
        return 1;
    }

    private static int stop(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        // cancel also releases the bot's movement keys.
        bot.cancel();
        return reply(c, botName(bot) + " stopped");
    }

    private static int goTo(CommandContext<class_2168> c, String dimension) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        class_5321<class_1937> key = null;
        if (dimension != null) {
            // "minecraft:" is 10 characters, so "minecraft:the_nether" and "the_nether" give the
            // same key; the reply echoes the text as typed.
            key = DIMENSIONS.get(dimension.startsWith("minecraft:") ? dimension.substring(10) : dimension);
            if (key == null) return error(c, "Unknown dimension '" + dimension + "'");
        }
        class_2338 goal = pos(c, "");
        // A null key tells the controller to stay in the bot's current dimension.
        bot.goTo(goal, key);
        return reply(c, botName(bot) + " going to " + goal.method_10263() + " " + goal.method_10264() + " " + goal.method_10260()
            + (dimension != null ? " in " + dimension : ""));
    }

    private static int mine(CommandContext<class_2168> c, int count) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        String id = StringArgumentType.getString(c, "block");
        // An id that does not parse gives null, and then an empty Optional and the same "Unknown
        // block" error as an unregistered id.
        class_2960 key = class_2960.method_12829(id);
        Optional<class_2248> block = key == null ? Optional.empty() : class_7923.field_41175.method_17966(key);
        // Also refuses a block whose default state passes the method_26215 test, with the same
        // message.
        if (block.isEmpty() || block.get().method_9564().method_26215()) return error(c, "Unknown block '" + id + "'");
        bot.mine(block.get(), count);
        // Integer.MAX_VALUE stands for "no count given" and prints "all"; typing 2147483647
        // explicitly prints "all" too.
        return reply(c, botName(bot) + " mining " + (count == Integer.MAX_VALUE ? "all" : count + "x") + " "
            + class_7923.field_41175.method_10221(block.get()).method_12832());
    }

    private static int mineArea(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        // The corners go on as typed; their order is left to AreaMineProcess.
        bot.mineArea(pos(c, "1"), pos(c, "2"));
        return reply(c, botName(bot) + " mining the area");
    }

    private static int attack(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        String name = StringArgumentType.getString(c, "player");
        // Only online players can be targeted from here, although BotController.attack accepts any
        // class_1309.
        class_3222 target = c.getSource().method_9211().method_3760().method_14566(name);
        if (target == null) return error(c, "Unknown player '" + name + "'");
        bot.attack(target);
        return reply(c, botName(bot) + " attacking " + name);
    }

    private static int drop(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        // Runs at once, outside the task system; a running task is not cancelled.
        BotUtils.dropAll(bot.getPlayer());
        return reply(c, botName(bot) + " dropped its items");
    }

    private static int set(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        String key = StringArgumentType.getString(c, "key");
        BiConsumer<BotSettings, Boolean> setter = FLAGS.get(key);
        // The key is a free word, so an unknown setting is caught only here, after parsing.
        if (setter == null) return error(c, "Unknown setting '" + key + "'");
        boolean value = BoolArgumentType.getBool(c, "value");
        setter.accept(bot.getSettings(), value);
        // Only allowElytra reaches a running task; the other flags are copied into processes when
        // a task starts, so they apply from the next task on.
        bot.onSettingsChanged();
        return reply(c, botName(bot) + " " + key + " = " + value);
    }

    private static int setMineStorage(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        if (bot == null) return 0;
        class_2338 pos = pos(c, "");
        int radius = IntegerArgumentType.getInteger(c, "radius");
        // Affects only mine and minearea tasks started after this, because BotController copies
        // the storage when it builds those processes.
        bot.getSettings().setMineStorage(pos, radius);
        return reply(c, botName(bot) + " mineStorage = " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()
            + " radius " + radius);
    }

    // ── Build ────────────────────────────────────────────────────────────────

    /** The calling player when its client has the client mod, else null after saying why. */
    private static class_3222 moddedCaller(CommandContext<class_2168> c) {
        // For a non-player source the error is sent and the null player falls through to the final
        // return.
        class_3222 player = c.getSource().method_44023();
        if (player == null) error(c, "Only a player can use /bot build");
        else if (!ServerPlayNetworking.canSend(player, SchematicPackets.RequestPayload.ID)) {
            error(c, "Install the BCB client mod to use /bot build with your schematics");
            return null;
        }
        return player;
    }

    private static int buildList(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        // moddedCaller runs only when the bot exists, so the caller never gets two error messages.
        class_3222 player = bot == null ? null : moddedCaller(c);
        if (player == null) return 0;
        // The phase becomes SELECTING even when the list is empty.
        bot.getBuildState().phase = BuildState.Phase.SELECTING;
        List<String> files = SchematicPackets.getCachedFiles(player);
        // The list comes from the files cached for this player; no request goes to the client
        // here.
        if (files.isEmpty()) return reply(c, "No schematics found in your schematics folder");
        return reply(c, "Schematics: " + String.join(", ", files) + " (choose with /bot build " + botName(bot) + " <file>)");
    }

    private static int buildFile(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        class_3222 player = bot == null ? null : moddedCaller(c);
        if (player == null) return 0;
        String file = StringArgumentType.getString(c, "file");
        // The callback runs later, when the client answers, and uses the captured context and bot
        // after this command has already returned.
        SchematicPackets.requestFromClient(player, file, (name, bytes) -> {
            // An empty byte array is the client's answer for a file it does not have.
            if (bytes.length == 0) { error(c, "Schematic '" + name + "' not found"); return; }
            LitematicReader.Schematic schematic;
            try {
                schematic = LitematicReader.loadBytes(bytes, name);
            } catch (IOException e) {
                error(c, "Could not read '" + name + "': " + e.getMessage());
                return;
            }
            BuildState state = bot.getBuildState();
            state.schematicFile = name;
            state.schematic = schematic;
            // Loading a file always drops back to AWAITING_ORIGIN, so a new schematic needs a new
            // origin before buildStart accepts it.
            state.phase = BuildState.Phase.AWAITING_ORIGIN;
            reply(c, "Loaded " + name + ": " + schematic.widthX + "x" + schematic.heightY + "x" + schematic.lengthZ + ", "
                + schematic.blocks.size() + " blocks. Set the origin with /bot build " + botName(bot) + " origin [<x> <y> <z>]");
        });
        // Answered at once; whether the file loads is reported later by the callback.
        return reply(c, "Requesting " + file + " from your client...");
    }

    private static int buildOrigin(CommandContext<class_2168> c, boolean given) {
        BotController bot = bot(c);
        class_3222 player = bot == null ? null : moddedCaller(c);
        if (player == null) return 0;
        BuildState state = bot.getBuildState();
        if (state.schematic == null) return error(c, "Load a schematic first with /bot build " + botName(bot) + " <file>");
        // Without coordinates, the caller's current block position is the origin.
        state.origin = given ? pos(c, "") : player.method_24515();
        state.phase = BuildState.Phase.READY;
        return reply(c, "Origin set to " + state.origin.method_10263() + " " + state.origin.method_10264() + " "
            + state.origin.method_10260() + ". Start with /bot build " + botName(bot) + " start");
    }

    private static int buildStorage(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        class_3222 player = bot == null ? null : moddedCaller(c);
        if (player == null) return 0;
        BuildState state = bot.getBuildState();
        // Storage can be set in any phase; it is read when BotController.build creates the
        // BuildProcess.
        state.storagePos = pos(c, "");
        state.storageRadius = IntegerArgumentType.getInteger(c, "radius");
        return reply(c, "Build storage set to " + state.storagePos.method_10263() + " " + state.storagePos.method_10264() + " "
            + state.storagePos.method_10260() + " radius " + state.storageRadius);
    }

    private static int buildStart(CommandContext<class_2168> c) {
        BotController bot = bot(c);
        class_3222 player = bot == null ? null : moddedCaller(c);
        if (player == null) return 0;
        BuildState state = bot.getBuildState();
        // BUILDING is accepted so start restarts a running build: build() first cancels the old
        // task, end() turns BUILDING back to READY, then build() sets BUILDING again.
        if (state.phase != BuildState.Phase.READY && state.phase != BuildState.Phase.BUILDING)
            return error(c, "Set the origin first with /bot build " + botName(bot) + " origin [<x> <y> <z>]");
        bot.build();
        // schematicFile is the name the client sent back with the bytes.
        return reply(c, botName(bot) + " building " + state.schematicFile);
    }
}
