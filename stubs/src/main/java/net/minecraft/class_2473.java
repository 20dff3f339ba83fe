// Stand-in for Minecraft's SaplingBlock (intermediary class_2473): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2473 extends class_2261 {
    public class_2473(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
