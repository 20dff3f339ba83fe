// Stand-in for Minecraft's FlowerBlock (intermediary class_2356): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2356 extends class_2261 {
    public class_2356(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
