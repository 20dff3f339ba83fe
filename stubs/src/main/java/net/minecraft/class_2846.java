// Stand-in for Minecraft's PlayerActionC2SPacket (intermediary class_2846) and its Action.
package net.minecraft;

public class class_2846 {
    /**
     * Only two actions exist here, while Minecraft's enum also has abort, drop-item and swap-hand
     * actions.
     */
    public enum class_2847 { field_12968, field_12973 }
}
