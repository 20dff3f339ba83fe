// Stand-in for Minecraft's Heightmap (intermediary class_2902) and its Type.
package net.minecraft;

public class class_2902 {
    /**
     * Only one type exists here, while Minecraft's enum has several heightmap types.
     */
    public enum class_2903 { field_13203 }
}
