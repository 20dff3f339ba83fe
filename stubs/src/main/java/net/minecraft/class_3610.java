// Stand-in for Minecraft's FluidState (intermediary class_3610): the fluid in a block.
package net.minecraft;

public final class class_3610 {
    public static final class_3610 EMPTY = new class_3610(class_3612.field_15906);
    private final class_3611 fluid;

    public class_3610(class_3611 fluid) { this.fluid = fluid; }

    public boolean method_39360(class_3611 f) { return fluid == f; }
    public boolean method_15769() { return fluid == class_3612.field_15906; }
}
