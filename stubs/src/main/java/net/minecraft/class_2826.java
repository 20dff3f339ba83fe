// Stand-in for Minecraft's ChunkSection (intermediary class_2826): 16x16x16 block states. A section
// starts as one state per layer and keeps a full array once a block in it is set.
package net.minecraft;

public class class_2826 {
    private final class_2680[] layers;
    private volatile class_2680[] states;
    private int nonAir;

    public class_2826(class_2680[] layers) {
        this.layers = layers;
        for (class_2680 s : layers) if (!s.method_26215()) nonAir += 256;
    }

    public boolean method_38292() { return nonAir == 0; }

    public class_2680 method_12254(int x, int y, int z) {
        class_2680[] s = states;
        return s != null ? s[(y << 8) | (z << 4) | x] : layers[y];
    }

    synchronized void set(int x, int y, int z, class_2680 state) {
        class_2680[] s = states;
        if (s == null) {
            s = new class_2680[4096];
            for (int i = 0; i < 4096; i++) s[i] = layers[i >> 8];
        }
        int i = (y << 8) | (z << 4) | x;
        if (s[i].method_26215() != state.method_26215()) nonAir += state.method_26215() ? -1 : 1;
        s[i] = state;
        states = s;
    }
}
