// Stand-in for Minecraft's ScreenHandler (intermediary class_1703): the container a player has open.
package net.minecraft;

public class class_1703 {
    public final class_1263 inventory;

    public class_1703(class_1263 inventory) { this.inventory = inventory; }
}
