// Stand-in for Minecraft's ToolComponent (intermediary class_9424): the tool kind and its mining speed.
package net.minecraft;

public record class_9424(String kind, float speed) {}
