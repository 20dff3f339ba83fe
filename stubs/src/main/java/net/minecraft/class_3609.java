// Stand-in for Minecraft's FlowableFluid (intermediary class_3609): water and lava.
package net.minecraft;

public class class_3609 extends class_3611 {}
