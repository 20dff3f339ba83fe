// Stand-in for Minecraft's ItemTags (intermediary class_3489): the tags the mod tests.
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_42611 = new class_6862<>(class_2960.method_60654("swords"));
    public static final class_6862<class_1792> field_42612 = new class_6862<>(class_2960.method_60654("axes"));
    public static final class_6862<class_1792> field_63257 = new class_6862<>(class_2960.method_60654("spears"));

    private class_3489() {}
}
