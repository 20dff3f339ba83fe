// Stand-in for Minecraft's CropBlock (intermediary class_2302): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2302 extends class_2261 {
    public class_2302(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
