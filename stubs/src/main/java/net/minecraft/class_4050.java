// Stand-in for Minecraft's EntityPose (intermediary class_4050): standing, or gliding (0.6 high, eyes at 0.4).
package net.minecraft;

public enum class_4050 { field_18076, field_18077 }
