// Stand-in for Minecraft's FluidBlock (intermediary class_2404): the water and lava blocks.
package net.minecraft;

public class class_2404 extends class_2248 {
    final class_3611 fluid;

    public class_2404(class_3611 fluid) {
        super(100f, class_265.EMPTY, null);
        this.fluid = fluid;
        replaceable();
    }
}
