// Stand-in for Minecraft's DoorBlock (intermediary class_2323): a block class the mod tests with instanceof.
package net.minecraft;

public class class_2323 extends class_2248 {
    public class_2323(float hardness, class_265 shape, String tool) { super(hardness, shape, tool); }
}
