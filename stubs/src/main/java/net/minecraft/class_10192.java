// Stand-in for Minecraft's EquippableComponent (intermediary class_10192): the slot an item is worn in.
package net.minecraft;

/**
 * Only the slot here; Minecraft's component also holds sounds, models and other fields.
 */
public record class_10192(class_1304 comp_3174) {}
