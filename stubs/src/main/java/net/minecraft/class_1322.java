// Stand-in for Minecraft's EntityAttributeModifier (intermediary class_1322).
package net.minecraft;

/**
 * Only the value here; Minecraft's modifier also has an id and an operation.
 */
public record class_1322(double comp_2449) {}
