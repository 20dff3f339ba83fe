// Stand-in for Minecraft's WorldChunk (intermediary class_2818): 24 sections from y -64 up, and the
// block entities in it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    private final class_1923 pos;
    private final class_2826[] sections;
    final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    boolean loaded;

    class_2818(class_1923 pos, class_2826[] sections) { this.pos = pos; this.sections = sections; }

    public class_2826[] method_12006() { return sections; }
    public class_1923 method_12004() { return pos; }
}
