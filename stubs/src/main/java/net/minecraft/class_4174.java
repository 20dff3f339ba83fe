// Stand-in for Minecraft's FoodComponent (intermediary class_4174): the food points eating gives.
package net.minecraft;

public record class_4174(int nutrition) {}
