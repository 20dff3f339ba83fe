// Stand-in for Minecraft's CarpetBlock (intermediary class_2577): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2577 extends class_2248 {
    public class_2577(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
