// Stand-in for Minecraft's TallPlantBlock (intermediary class_2320): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2320 extends class_2261 {
    public class_2320(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
