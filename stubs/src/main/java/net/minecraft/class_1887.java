// Stand-in for Minecraft's Enchantment (intermediary class_1887): known by its registry key only.
package net.minecraft;

public class class_1887 {}
