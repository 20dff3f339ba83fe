// Stand-in for Minecraft's HungerManager (intermediary class_1702): food level 0-20, one point lost every 600 ticks.
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private int timer = 0;

    public int method_7586() { return foodLevel; }
    public void method_7580(int level) { foodLevel = Math.max(0, Math.min(20, level)); }
    public void eat(int nutrition) { method_7580(foodLevel + nutrition); }

    void tick() {
        // Minecraft uses exhaustion and saturation, not a timer.
        if (++timer >= 600) { timer = 0; method_7580(foodLevel - 1); }
    }
}
