// Stand-in for Minecraft's DamageSource (intermediary class_1282).
package net.minecraft;

/**
 * Holds only an attacker here; Minecraft's DamageSource also carries a damage type and the direct
 * source.
 */
public record class_1282(class_1297 attacker) {}
