// Stand-in for Minecraft's WeaponComponent (intermediary class_10590).
package net.minecraft;

/**
 * No fields here; Minecraft's component holds the damage per attack and a time that disables
 * blocking.
 */
public record class_10590() {}
