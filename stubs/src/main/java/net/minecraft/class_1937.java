// Stand-in for Minecraft's World (intermediary class_1937): the dimension keys.
package net.minecraft;

public abstract class class_1937 implements class_1922 {
    public static final class_5321<class_1937> field_25179 = class_5321.of("overworld");
    public static final class_5321<class_1937> field_25180 = class_5321.of("the_nether");
    public static final class_5321<class_1937> field_25181 = class_5321.of("the_end");
}
