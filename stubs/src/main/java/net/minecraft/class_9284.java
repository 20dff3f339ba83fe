// Stand-in for Minecraft's FireworksComponent (intermediary class_9284): a rocket's flight duration.
package net.minecraft;

public record class_9284(int comp_2391) {}
