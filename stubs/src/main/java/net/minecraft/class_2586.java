// Stand-in for Minecraft's BlockEntity (intermediary class_2586).
package net.minecraft;

public abstract class class_2586 {
    protected final class_2338 pos;

    protected class_2586(class_2338 pos) { this.pos = pos; }
}
