// Stand-in for Minecraft's FallingBlock (sand, gravel) (intermediary class_2346): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2346 extends class_2248 {
    public class_2346(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
