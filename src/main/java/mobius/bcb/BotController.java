/*
 * Holds one bot's fake player, settings, BuildState and at most one running Task. Each public task
 * method builds a process, wraps its methods into a Task record and hands it to start(), which
 * cancels the previous task first. tick() is meant to be called once per server tick: mob defense
 * runs first, eating may use up the tick, then the task ticks and is ended when it reports done or
 * failed. updatePlayer swaps in a new player object and passes it on to mob defense and the
 * running task.
 */
package mobius.bcb;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mobius.bcb.process.AreaMineProcess;
import mobius.bcb.process.BuildProcess;
import mobius.bcb.process.DimensionalGotoProcess;
import mobius.bcb.process.ElytraProcess;
import mobius.bcb.process.GotoProcess;
import mobius.bcb.process.MaceSmashProcess;
import mobius.bcb.process.MineProcess;
import mobius.bcb.process.MobDefenseProcess;
import mobius.bcb.process.PursuitProcess;
import mobius.bcb.process.SpearChargeProcess;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Runs one bot's tasks, one at a time: starting a task cancels the running one. Each tick it lets
 * mob defense act, eats when hungry (the task waits meanwhile), then ticks the task.
 */
public class BotController {

    /** A running task: its process, its name for chat and /bot list, and the process's own calls. */
    private record Task(String name, Object process, Runnable tick, BooleanSupplier done, BooleanSupplier failed,
                        Runnable cancel, Supplier<String> progress, Consumer<EntityPlayerMPFake> update,
                        boolean saysFailure) {}

    /**
     * Not final: updatePlayer replaces it.
     */
    private EntityPlayerMPFake player;
    private final BotSettings settings;
    /**
     * Created once, so the loaded schematic, origin and storage survive across tasks.
     */
    private final BuildState buildState = new BuildState();
    private MobDefenseProcess mobDefense;
    /**
     * Null while idle.
     */
    private Task task = null;

    public BotController(EntityPlayerMPFake player, BotSettings settings) {
        this.player = player;
        this.settings = settings;
        // Mob defense is bound to one player object, so updatePlayer builds a new one.
        this.mobDefense = new MobDefenseProcess(player);
    }

    public boolean isAlive() { return player.method_5805() && !player.method_31481(); }
    public EntityPlayerMPFake getPlayer() { return player; }
    public BotSettings getSettings() { return settings; }
    public BuildState getBuildState() { return buildState; }

    public void updatePlayer(EntityPlayerMPFake fake) {
        player = fake;
        mobDefense = new MobDefenseProcess(fake);
        // Only the running task's update hook sees the new player; minearea, build and attack pass
        // a no-op hook here.
        if (task != null) task.update().accept(fake);
    }

    // ── Tasks ────────────────────────────────────────────────────────────────

    /** Walks to goal; a dimension other than the bot's own goes through portals. Null: the bot's own. */
    public void goTo(class_2338 goal, class_5321<class_1937> dimension) {
        String name = "goto " + goal.method_10263() + " " + goal.method_10264() + " " + goal.method_10260();
        // With no dimension or the bot's own, the walk is a plain GotoProcess with tolerance 0,
        // meaning the exact goal block.
        if (dimension == null || dimension == player.method_51469().method_27983()) {
            GotoProcess g = new GotoProcess(player, goal, 0);
            g.announceArrival = true;
            g.allowElytra = settings.allowElytra;
            g.allowTrident = settings.allowTrident;
            // saysFailure is true because announceArrival makes GotoProcess broadcast "could not
            // reach" itself.
            start(new Task(name, g, g::tick, g::isDone, g::isFailed, g::cancel, () -> "", g::updatePlayer, true));
            return;
        }
        // Any key other than the nether and end keys maps to OVERWORLD; the command only offers
        // those three.
        DimensionalGotoProcess.TargetDimension target = dimension == class_1937.field_25180 ? DimensionalGotoProcess.TargetDimension.NETHER
                : dimension == class_1937.field_25181 ? DimensionalGotoProcess.TargetDimension.END : DimensionalGotoProcess.TargetDimension.OVERWORLD;
        DimensionalGotoProcess d = new DimensionalGotoProcess(player, goal, target, 0);
        d.allowElytra = settings.allowElytra;
        d.allowTrident = settings.allowTrident;
        // The status name gains the dimension path, for example "goto 10 64 -5 in the_nether".
        start(new Task(name + " in " + dimension.method_29177().method_12832(), d, d::tick, d::isDone, d::isFailed, d::cancel,
                () -> "", d::updatePlayer, true));
    }

    public void mine(class_2248 block, int count) {
        MineProcess m = new MineProcess(player, block, count);
        m.pickMineItems = settings.pickMineItems;
        m.storagePos = settings.mineStoragePos;
        m.storageRadius = settings.mineStorageRadius;
        // failed is always false, so a mine task ends only through isDone or cancel; its status
        // reads like "mine stone (12 mined)".
        start(new Task("mine " + class_7923.field_41175.method_10221(block).method_12832(), m, m::tick, m::isDone, () -> false,
                m::cancel, () -> m.getCollected() + " mined", m::updatePlayer, false));
    }

    public void mineArea(class_2338 corner1, class_2338 corner2) {
        AreaMineProcess a = new AreaMineProcess(player, corner1, corner2);
        a.pickMineItems = settings.pickMineItems;
        a.storagePos = settings.mineStoragePos;
        a.storageRadius = settings.mineStorageRadius;
        // cancel is a no-op here, so stopping minearea only clears the task and the keys through
        // end().
        start(new Task("minearea", a, a::tick, a::isDone, () -> false, () -> {}, () -> a.remaining() + " blocks left",
                p -> {}, false));
    }

    public void build() {
        // Reads BuildState at this moment; buildStart has already checked the phase, so a
        // schematic and an origin are set.
        BuildProcess b = new BuildProcess(player, buildState.schematic, buildState.origin, buildState.storagePos, buildState.storageRadius);
        start(new Task("build " + buildState.schematicFile, b, b::tick, b::isDone, b::isFailed, () -> {}, b::getProgress,
                p -> {}, true));
        // Set after start(), because start's cancel runs end(), which would turn BUILDING back
        // into READY.
        buildState.phase = BuildState.Phase.BUILDING;
    }

    public void attack(class_1309 target) {
        AttackTask a = new AttackTask(target);
        // done and failed are read through lambdas so the Task sees AttackTask's fields as they
        // change.
        start(new Task("attack " + target.method_5477().getString(), a, a::tick, () -> a.done, () -> a.failed, a::cancel,
                () -> "", p -> {}, true));
    }

    private void start(Task t) {
        // Cancelling first lets end() clear the old task before the new one is stored.
        cancel();
        task = t;
    }

    /** Cancels the running task and releases the movement keys. */
    public void cancel() {
        // The task's own cancel hook runs before end() resets the shared state.
        if (task != null) task.cancel().run();
        end();
    }

    private void end() {
        task = null;
        // Whenever a build ends, finished, failed or cancelled, the phase returns to READY, so
        // /bot build start can run again.
        if (buildState.phase == BuildState.Phase.BUILDING) buildState.phase = BuildState.Phase.READY;
        // The cast needs the player object to implement ServerPlayerInterface to reach its action
        // pack.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0f);
        ap.setStrafing(0f);
        ap.setSprinting(false);
        ap.setSneaking(false);
    }

    /** Passes a changed allowElytra on to a running walk. */
    public void onSettingsChanged() {
        if (task == null) return;
        // A dimensional walk is always told; a plain walk only when the value changes, and only
        // turning it on makes it reconsider flying. Turning it off just clears the field: a flight
        // already running goes on, because GotoProcess.tick does not read allowElytra.
        if (task.process() instanceof DimensionalGotoProcess d) d.setAllowElytra(settings.allowElytra);
        if (task.process() instanceof GotoProcess g && g.allowElytra != settings.allowElytra) {
            g.allowElytra = settings.allowElytra;
            if (settings.allowElytra) g.onElytraEnabled();
        }
    }

    public void tick(MinecraftServer server) {
        // Only a plain GotoProcess supplies its next waypoint to mob defense.
        GotoProcess walk = task != null && task.process() instanceof GotoProcess g ? g : null;
        // Mob defense ticks even while idle, and is told whether a task is running.
        mobDefense.tick(task != null, walk != null ? walk.getNextWaypoint() : null);
        // When the bot eats, the task does not tick at all that tick; mob defense can hold off
        // eating.
        if (!mobDefense.shouldSuppressEating() && BotUtils.tryEatIfHungry(player, 6)) return;
        if (task == null) return;
        // t keeps the Task that was ticked, for the checks and message below.
        Task t = task;
        t.tick().run();
        // failed is read first, so a task that is both done and failed counts as failed.
        boolean failed = t.failed().getAsBoolean();
        if (failed || t.done().getAsBoolean()) {
            // The message is sent only for tasks that do not announce failure themselves.
            if (failed && !t.saysFailure()) BotUtils.broadcast(player, "[BCB] " + name() + ": " + t.name() + " failed");
            end();
        }
    }

    /** "idle", or the running task with its progress where it has one. */
    public String getStatus() {
        if (task == null) return "idle";
        String progress = task.progress().get();
        // For example "minearea (37 blocks left)"; an empty progress shows just the name.
        return progress.isEmpty() ? task.name() : task.name() + " (" + progress + ")";
    }

    private String name() { return player.method_5477().getString(); }

    // ── Attack ───────────────────────────────────────────────────────────────

    /**
     * While the target lives, runs the first attack that applies and chooses again when it ends.
     * When none applies, or one fails, the bot says it can't attack and the task ends.
     */
    private final class AttackTask {
        private final class_1309 target;
        /**
         * The attack running now, or null between attacks.
         */
        private Task current = null;
        /**
         * Read by the outer Task's done and failed suppliers.
         */
        boolean done = false, failed = false;

        AttackTask(class_1309 target) { this.target = target; }

        void tick() {
            if (done) return;
            // A target counts as alive only when both checks agree, the same test isAlive uses.
            boolean alive = target.method_5805() && !target.method_31481();
            // A new attack is chosen only when none is running and the target still lives.
            if (current == null && alive) current = choose();
            if (current == null) {
                if (alive) cantAttack();
                else done = true;
                return;
            }
            // A running attack gets the tick that shows it the target is gone, to clean up.
            current.tick().run();
            if (!alive) {
                // Lets the finished attack run its cancel hook before the task reports done.
                cancel();
                done = true;
            } else if (current.failed().getAsBoolean()) cantAttack();
            else if (current.done().getAsBoolean()) current = null;
        }

        private Task choose() {
            // Checked in order: spear charge, against players only; rocket mace smash against a
            // resilient target; simple mace smash; elytra pursuit. The first that applies wins.
            if (target instanceof class_1657 p && SpearChargeProcess.shouldAttempt(player, p, settings.allowElytra, settings.allowSpear)) {
                SpearChargeProcess s = new SpearChargeProcess(player, p);
                return sub("spear", s, s::tick, s::isDone, s::isFailed, () -> {});
            }
            if (settings.allowMace && MaceSmashProcess.targetIsResilient(target)
                    && MaceSmashProcess.canRocketSmash(player, target, settings.allowElytra)) {
                MaceSmashProcess m = new MaceSmashProcess(player, target, MaceSmashProcess.Mode.ROCKET);
                return sub("mace", m, m::tick, m::isDone, m::isFailed, () -> {});
            }
            if (settings.allowMace && MaceSmashProcess.canSimpleSmash(player, target)) {
                MaceSmashProcess m = new MaceSmashProcess(player, target, MaceSmashProcess.Mode.SIMPLE);
                return sub("mace", m, m::tick, m::isDone, m::isFailed, () -> {});
            }
            if (settings.allowElytra && ElytraProcess.hasElytraAndFireworks(player)) {
                PursuitProcess p = new PursuitProcess(player, target);
                return sub("pursuit", p, p::tick, p::isDone, p::isFailed, p::cancel);
            }
            return null;
        }

        private Task sub(String name, Object process, Runnable tick, BooleanSupplier done, BooleanSupplier failed, Runnable cancel) {
            // Attacks never show progress, ignore updatePlayer, and never broadcast failure
            // themselves, since cantAttack speaks for them.
            return new Task(name, process, tick, done, failed, cancel, () -> "", p -> {}, false);
        }

        private void cantAttack() {
            BotUtils.broadcast(player, "[BCB] " + name() + " can't attack " + target.method_5477().getString());
            cancel();
            // Both flags are set so the outer tick ends the task; the attack Task says its own
            // failure, so no second message follows.
            done = failed = true;
        }

        void cancel() {
            if (current != null) current.cancel().run();
            current = null;
        }
    }
}
