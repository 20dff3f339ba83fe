// Stand-in for Minecraft's NbtSizeTracker (intermediary class_2505): the most bytes an NBT read may take.
package net.minecraft;

public final class class_2505 {
    final long maxBytes;

    private class_2505(long maxBytes) { this.maxBytes = maxBytes; }

    public static class_2505 method_53899(long maxBytes) { return new class_2505(maxBytes); }
}
