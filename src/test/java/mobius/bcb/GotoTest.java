/*
 * Exercises /bot goto over different kinds of terrain, each at its own x, by shaping blocks with
 * fill, typing the command and ticking until the arrival or failure message. Arrival counts only
 * when the chat message appears and the block position of the bot in BotRegistry equals the goal.
 */
package mobius.bcb;

import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** /bot goto: GotoProcess walking each kind of move, in its own stretch of the world. */
class GotoTest {
    /**
     * Waits for the arrival message with the given tick limit, then requires the bot's block
     * position to equal the goal.
     */
    private static void assertArrives(String bot, int x, int y, int z, int ticks) {
        assertTrue(tickUntil(() -> said("[BCB] " + bot + " arrived at " + x + " " + y + " " + z), ticks), CHAT.toString());
        assertEquals(new class_2338(x, y, z), BotRegistry.get(bot).getPlayer().method_24515());
    }

    @Test
    void walksAcrossFlatGroundAndStopsThere() {
        EntityPlayerMPFake b = bot("Walker", 2000.5, 64, 0.5);
        type("/bot goto Walker 2012 64 7");
        assertArrives("Walker", 2012, 64, 7, 400);
        SERVER.tick(20);
        assertEquals(new class_2338(2012, 64, 7), b.method_24515());
        assertEquals("idle", BotRegistry.get("Walker").getStatus());
    }

    @Test
    void jumpsAStepAndBreaksThroughAWall() {
        EntityPlayerMPFake b = bot("Breaker", 3000.5, 64, 0.5);
        // A one-high stone line at x 3003 over z -60 to 60 is a step to jump, while the three-high
        // line at 3006 over the same span has to be broken through.
        fill(3003, 64, -60, 3003, 64, 60, "stone");
        fill(3006, 64, -60, 3006, 66, 60, "stone");
        type("/bot goto Breaker 3009 64 0");
        assertArrives("Breaker", 3009, 64, 0, 800);
        assertEquals("minecraft:stone", blockAt(3003, 64, 0), "the step is jumped, not broken");
        assertTrue(count(b, "stone") >= 2, "broke its way through the wall and picked the stone up");
    }

    @Test
    void pillarsUpToARaisedGoal() {
        EntityPlayerMPFake b = bot("Pillar", 4000.5, 64, 0.5);
        // 16 cobblestone to place; climbing to y 67 leaves cobblestone at 64 to 66 under the goal.
        b.method_31548().method_5447(0, stack("cobblestone", 16));
        type("/bot goto Pillar 4000 67 0");
        assertArrives("Pillar", 4000, 67, 0, 400);
        for (int y = 64; y <= 66; y++) assertEquals("minecraft:cobblestone", blockAt(4000, y, 0));
    }

    @Test
    void bridgesAGap() {
        EntityPlayerMPFake b = bot("Bridger", 5000.5, 64, 0.5);
        b.method_31548().method_5447(0, stack("cobblestone", 16));
        // Clears x 5003 to 5005 from y 63 down to 50 so the way over is a bridge at y 63, which
        // the loop below checks.
        fill(5003, 50, -60, 5005, 63, 60, "air");
        type("/bot goto Bridger 5008 64 0");
        assertArrives("Bridger", 5008, 64, 0, 600);
        for (int x = 5003; x <= 5005; x++) assertEquals("minecraft:cobblestone", blockAt(x, 63, 0));
    }

    @Test
    void replansAroundANodeItCannotReach() {
        // Half slabs at head height look passable to the planner but stop a walking player.
        bot("Stuck", 6000.5, 64, 0.5);
        fill(6004, 65, -1, 6004, 65, 1, "stone_slab");
        type("/bot goto Stuck 6008 64 0");
        assertArrives("Stuck", 6008, 64, 0, 1200);
    }

    @Test
    void saysWhenTheGoalCannotBeReached() {
        bot("Boxed", 7000.5, 64, 0.5);
        // Bedrock fills x 7009 to 7011, y 63 to 66 and z -1 to 1, then a 1x2 air pocket is cut at
        // the goal, so the goal exists but is sealed off; the bot must report it and go idle.
        fill(7009, 63, -1, 7011, 66, 1, "bedrock");
        fill(7010, 64, 0, 7010, 65, 0, "air");
        type("/bot goto Boxed 7010 64 0");
        assertTrue(tickUntil(() -> said("[BCB] Boxed could not reach 7010 64 0"), 600), CHAT.toString());
        assertEquals("idle", BotRegistry.get("Boxed").getStatus());
    }

    @Test
    void takesToTheAirOnceElytraIsAllowedMidWalk() {
        EntityPlayerMPFake b = bot("Flyer", 8000.5, 64, 0.5);
        b.method_31548().method_5447(5, stack("elytra", 1));
        b.method_31548().method_5447(6, stack("firework_rocket", 64));
        type("/bot goto Flyer 8400 64 0");
        // 40 ticks of walking while elytra is not allowed; the ground check shows the rockets are
        // left unused until the setting changes.
        SERVER.tick(40);
        assertTrue(b.method_24828(), "walking while elytra is not allowed");
        type("/bot set Flyer allowElytra true");
        assertTrue(tickUntil(() -> b.method_73189().field_1351 > 200, 400), "climbed on rockets");
        assertArrives("Flyer", 8400, 64, 0, 2000);
        // Fewer than the 64 rockets given means some were spent on the way.
        assertTrue(count(b, "firework_rocket") < 64);
    }
}
