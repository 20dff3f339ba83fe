// Stand-in for Minecraft's PlantBlock (intermediary class_2261): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2261 extends class_2248 {
    public class_2261(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
