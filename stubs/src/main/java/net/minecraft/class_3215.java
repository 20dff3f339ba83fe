// Stand-in for Minecraft's ServerChunkManager (intermediary class_3215).
package net.minecraft;

public class class_3215 {
    private final class_3218 world;

    class_3215(class_3218 world) { this.world = world; }

    /** The chunk when it is loaded, else null (nothing is loaded by asking). */
    public class_2818 method_21730(int chunkX, int chunkZ) {
        class_2818 c = world.chunks.get(class_3218.key(chunkX, chunkZ));
        return c != null && c.loaded ? c : null;
    }
}
