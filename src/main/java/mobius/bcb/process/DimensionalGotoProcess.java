package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.Collections;
import java.util.Set;

import mobius.bcb.PortalRegistry;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/**
 * Multi-dimension navigation:
 *
 *   FIND_PORTAL     – navigate toward a portal leading to the target dimension (a PortalRegistry
 *                     position, refined by scanning nearby for an actual portal block)
 *   STAND_IN_PORTAL – stand still for PORTAL_STAND_TICKS
 *   WAIT_TRANSIT    – wait up to TRANSIT_WAIT_TICKS for the transport, otherwise search again
 *   FINAL_GOTO      – GotoProcess to the goal once in the target dimension
 *
 * Overworld → End uses End portals; End → elsewhere uses the End portal near the origin.
 */
public class DimensionalGotoProcess {

    // Ticks to stand still inside portal before moving on to waiting for transport
    private static final int PORTAL_STAND_TICKS = 80;
    /**
     * Restart rule: WAIT_TRANSIT goes back to FIND_PORTAL only once waitTicks exceeds this, so on
     * the 61st waiting tick.
     */
    private static final int TRANSIT_WAIT_TICKS = 60;

    /**
     * Not final because updatePlayer swaps in a new player object.
     */
    private EntityPlayerMPFake player;
    private final class_2338 goal;
    private final TargetDimension targetDim;
    /**
     * Only the final leg uses this. Portal legs use 0 or 2.
     */
    private final int tolerance;

    public enum TargetDimension { OVERWORLD, NETHER, END }

    /**
     * DONE and FAILED are terminal: tick returns at once and nothing here leaves them.
     */
    private enum Phase {
        FIND_PORTAL,    // navigate toward nearest portal
        STAND_IN_PORTAL,// stand still in portal and wait
        WAIT_TRANSIT,   // waiting to appear in new dimension
        EXIT_PORTAL,    // transported — hand off to final navigation
        FINAL_GOTO,     // navigate to goal in target dimension
        DONE,
        FAILED
    }

    // ── Config fields ────────────────────────────────────────────────────────
    public boolean announceArrival   = true;
    public boolean allowElytra       = false;
    public boolean allowTrident      = false;
    /**
     * The final leg gets this same set object at startFinalNav, not a copy.
     */
    public Set<class_2338> forbiddenBreak = Collections.emptySet();

    // ── Runtime ──────────────────────────────────────────────────────────────
    private Phase phase = Phase.FIND_PORTAL;
    private GotoProcess portalNav    = null;
    private GotoProcess exitNav      = null;
    private GotoProcess finalNav     = null;

    // The registered portal position we're navigating to.
    private class_2338 portalTarget  = null;
    // How many ticks we've stood in the portal
    private int standTicks           = 0;
    private int waitTicks            = 0;

    private boolean needOWFirst      = false;
    private TargetDimension intermediateTarget = null;

    public DimensionalGotoProcess(EntityPlayerMPFake player, class_2338 goal,
                                   TargetDimension targetDim, int tolerance) {
        this.player    = player;
        this.goal      = goal;
        this.targetDim = targetDim;
        this.tolerance = tolerance;
    }

    /**
     * The dimension check runs before the phase switch, so reaching targetDim from any phase goes
     * straight to final navigation.
     */
    public void tick() {
        if (phase == Phase.DONE || phase == Phase.FAILED) return;

        class_3218 world = player.method_51469();
        TargetDimension currentDim = getDim(world.method_27983());

        // Already in target dimension — just do final navigation
        if (currentDim == targetDim) {
            // Starts only once. Calling startFinalNav every tick would replace finalNav and throw
            // away its progress.
            if (phase != Phase.FINAL_GOTO) startFinalNav(world);
            tickFinalNav();
            return;
        }

        // Only reached while the bot is still outside targetDim.
        switch (phase) {
            case FIND_PORTAL     -> tickFindPortal(world, currentDim);
            case STAND_IN_PORTAL -> tickStandInPortal(world);
            case WAIT_TRANSIT    -> tickWaitTransit(world, currentDim);
            case EXIT_PORTAL     -> tickExitPortal(world);
            case FINAL_GOTO      -> tickFinalNav();
            default -> {}
        }
    }

    // ── Phase: FIND_PORTAL ──────────────────────────────────────────────────
    /**
     * Phase 1 — navigate toward the nearest known portal, preferring an actual
     * portal block found around it.
     */
    private void tickFindPortal(class_3218 world, TargetDimension currentDim) {
        // Already standing in a portal block? Don't navigate further.
        if (isInPortalBlock(world)) {
            // Cancel the old leg so it stops steering while the bot stands still.
            if (portalNav != null) { portalNav.cancel(); portalNav = null; }
            phase = Phase.STAND_IN_PORTAL; standTicks = 0;
            return;
        }

        class_2338 botPos = player.method_24515();
        // Looked up again every tick, so the nearest registered portal follows the bot as it
        // moves.
        portalTarget = getPortalForTransit(world, currentDim);
        // With no portal the phase stays FIND_PORTAL and retries every tick. It never fails from
        // here.
        if (portalTarget == null) {
            // Nowhere in THIS dimension to go.
            return;
        }

        // Scan around the registry position when it is within 64 blocks, otherwise around the bot
        class_2338 scanCenter = botPos.method_10262(portalTarget) <= 4096.0 ? portalTarget : botPos;
        // The scan covers 65 × 33 × 65 = 139,425 positions on every FIND_PORTAL tick.
        class_2338 actual = findActualPortalBlock(world, scanCenter, currentDim);
        class_2338 navTarget = actual != null ? actual : portalTarget;
        // Exact block when a real portal block was found, otherwise get within 2 blocks
        int navTol = actual != null ? 0 : 2;

        // Rebuild the leg only when the target block changes. Otherwise GotoProcess keeps its
        // progress across ticks.
        if (portalNav == null || !portalNav.getGoal().equals(navTarget)) {
            if (portalNav != null) portalNav.cancel();
            portalNav = new GotoProcess(player, navTarget, navTol);
            portalNav.allowElytra  = allowElytra;
            portalNav.allowTrident = allowTrident;
        }
        // Checked again after moving so a portal entered on this tick is caught right away.
        portalNav.tick();

        // Check if the bot walked into the portal block
        if (isInPortalBlock(world)) {
            portalNav.cancel(); portalNav = null;
            phase       = Phase.STAND_IN_PORTAL;
            standTicks  = 0;
        }
    }

    /**
     * Finds the portal block (bottom block of a portal column) closest to the bot
     * within ±32 horizontally and ±16 vertically of {@code hint}, or null.
     */
    private class_2338 findActualPortalBlock(class_3218 world, class_2338 hint, TargetDimension currentDim) {
        // The second block type is used in the End and for Overworld → End trips, as in the class
        // header. Every other trip looks for the first.
        class_2248 portalBlock;
        if (currentDim != TargetDimension.END
                && (targetDim != TargetDimension.END || currentDim != TargetDimension.OVERWORLD)) {
            portalBlock = class_2246.field_10316;
        } else {
            portalBlock = class_2246.field_10027;
        }
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        class_2338 bot = player.method_24515();
        for (int dx = -32; dx <= 32; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -32; dz <= 32; dz++) {
                    class_2338 p = hint.method_10069(dx, dy, dz);
                    // The block below must differ, so each portal column counts once, at its
                    // bottom block.
                    if (world.method_8320(p).method_26204() == portalBlock
                            && world.method_8320(p.method_10074()).method_26204() != portalBlock) {
                        // Distance is measured from the bot, not from hint. On a tie the strict <
                        // keeps the first block scanned.
                        double d = bot.method_10262(p);
                        if (d < bestDist) { bestDist = d; best = p; }
                    }
                }
            }
        }
        // Null when the box holds no matching block.
        return best;
    }

    // ── Phase: STAND_IN_PORTAL ──────────────────────────────────────────────
    private void tickStandInPortal(class_3218 world) {
        // Stand completely still, press neither forward nor sneak
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        // Movement keys are released every tick so nothing carries the bot out of the portal.
        ap.setForward(0);
        ap.setSprinting(false);
        player.method_5728(false);
        ap.setSneaking(false);
        standTicks++;

        // After 80 ticks standing still, the bot moves on to waiting for transport.
        if (standTicks >= PORTAL_STAND_TICKS) {
            phase     = Phase.WAIT_TRANSIT;
            waitTicks = 0;
        }
    }

    // ── Phase: WAIT_TRANSIT ─────────────────────────────────────────────────
    private void tickWaitTransit(class_3218 world, TargetDimension currentDim) {
        waitTicks++;
        if (currentDim == targetDim) {
            phase = Phase.EXIT_PORTAL;
            return;
        }
        // Transport took too long — restart portal search
        if (waitTicks > TRANSIT_WAIT_TICKS) {
            // Clearing portalTarget and portalNav makes the next FIND_PORTAL tick start a new
            // lookup and a new leg.
            phase = Phase.FIND_PORTAL;
            portalNav = null;
            portalTarget = null;
        }
    }

    // ── Phase: EXIT_PORTAL ──────────────────────────────────────────────────
    private void tickExitPortal(class_3218 world) {
        // Hand off directly to final navigation — no portal scan needed
        startFinalNav(world);
    }

    // ── Phase: FINAL_GOTO ───────────────────────────────────────────────────
    private void startFinalNav(class_3218 world) {
        // Each call replaces finalNav with a fresh leg, so it must run once per arrival.
        finalNav = new GotoProcess(player, goal, tolerance);
        // allowElytra=false: do NOT re-enable elytra after a dimension transit.
        finalNav.allowElytra  = false;
        // These settings are copied once here. Later changes to them only reach finalNav through
        // setAllowElytra.
        finalNav.allowTrident = allowTrident;
        finalNav.forbiddenBreak = forbiddenBreak;
        finalNav.announceArrival = announceArrival;
        phase = Phase.FINAL_GOTO;
    }

    private void tickFinalNav() {
        // Guard: FINAL_GOTO is only entered through startFinalNav, which sets finalNav.
        if (finalNav == null) { phase = Phase.FAILED; return; }
        finalNav.tick();
        if (finalNav.isDone()) { phase = Phase.DONE; }
        // Checked after isDone, so FAILED wins if both are true.
        if (finalNav.isFailed()) { phase = Phase.FAILED; }
    }

    // ── Coordinate helpers ──────────────────────────────────────────────────

    /**
     * Returns the position to navigate toward to FIND a portal block leading to {@code targetDim}.
     */
    private class_2338 getPortalForTransit(class_3218 world, TargetDimension currentDim) {
        class_2338 playerPos = player.method_24515();
        if (currentDim == TargetDimension.OVERWORLD) {
            if (targetDim == TargetDimension.NETHER) {
                // From the Overworld to the Nether, use the registered portal nearest the bot.
                class_2338 nearBot = PortalRegistry.nearestNetherPortal(playerPos);
                // If nothing registered near the bot, fall back to a goal-derived hint.
                return nearBot != null ? nearBot : PortalRegistry.netherToOverworld(goal);
            }
            // May be null, which leaves FIND_PORTAL waiting.
            if (targetDim == TargetDimension.END)
                return PortalRegistry.nearestEndPortal(playerPos);
        }
        if (currentDim == TargetDimension.NETHER) {
            // From the Nether every target uses the nearest registered portal.
            return PortalRegistry.nearestNetherPortal(playerPos);
        }
        if (currentDim == TargetDimension.END) {
            // Look for a registered End portal near the origin, else head to the origin
            class_2338 endOrigin = new class_2338(0, 64, 0);
            class_2338 reg = PortalRegistry.nearestEndPortal(endOrigin);
            return reg != null ? reg : endOrigin;
        }
        // Overworld with target OVERWORLD never gets here, because tick handles a matching
        // dimension first.
        return null;
    }

    /**
     * Only the bot's own block position is checked. Either portal type counts, whatever the
     * target.
     */
    private boolean isInPortalBlock(class_3218 world) {
        class_2338 pos = player.method_24515();
        class_2248 b = world.method_8320(pos).method_26204();
        return b == class_2246.field_10316 || b == class_2246.field_10027;
    }

    /**
     * A null on one side returns the other. Ties return a.
     */
    private static class_2338 closer(class_2338 from, class_2338 a, class_2338 b) {
        if (a == null) return b;
        if (b == null) return a;
        return from.method_10262(a) <= from.method_10262(b) ? a : b;
    }

    /**
     * Keys are compared by reference. Any key that is neither of the two maps to OVERWORLD.
     */
    private static TargetDimension getDim(class_5321<class_1937> key) {
        if (key == class_1937.field_25180) return TargetDimension.NETHER;
        if (key == class_1937.field_25181) return TargetDimension.END;
        return TargetDimension.OVERWORLD;
    }

    // ── Public API (mirror GotoProcess) ─────────────────────────────────────
    public void cancel() {
        if (portalNav  != null) portalNav.cancel();
        if (exitNav    != null) exitNav.cancel();
        if (finalNav   != null) finalNav.cancel();
        // After cancel, isFailed() is true and tick does nothing.
        phase = Phase.FAILED;
    }

    /**
     * Passed on to the portal and final legs so they steer the new player object.
     */
    public void updatePlayer(EntityPlayerMPFake p) {
        player = p;
        if (portalNav != null) portalNav.updatePlayer(p);
        if (finalNav  != null) finalNav.updatePlayer(p);
    }

    /**
     * Last value given to setAllowElytra. It detects the false → true edge.
     */
    private boolean lastAllowElytra = false;

    /**
     * Updates elytra permission on the running sub-navigations; the final leg is
     * notified when elytra becomes newly allowed.
     */
    public void setAllowElytra(boolean v) {
        allowElytra = v;
        if (finalNav != null) {
            // This can turn elytra back on for the final leg, which startFinalNav starts with it
            // off.
            finalNav.allowElytra = v;
            // Notifies only on the false → true edge. Enabling before the final leg exists still
            // updates lastAllowElytra, so no later notice is sent.
            if (v && !lastAllowElytra) finalNav.onElytraEnabled();
        }
        if (portalNav  != null) portalNav.allowElytra  = v;
        lastAllowElytra = v;
    }

    public boolean isDone()       { return phase == Phase.DONE; }
    public boolean isFailed()     { return phase == Phase.FAILED; }
    /**
     * Reflects only the final leg.
     */
    public boolean isPillaring()  { return finalNav  != null && finalNav.isPillaring(); }
    public boolean isBridging()   { return finalNav  != null && finalNav.isBridging(); }
    public boolean isElytraFlying() {
        return (portalNav  != null && portalNav.isElytraFlying())
            || (finalNav   != null && finalNav.isElytraFlying());
    }
    public class_2338 getGoal()   { return goal; }
}
