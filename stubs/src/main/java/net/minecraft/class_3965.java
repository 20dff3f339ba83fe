// Stand-in for Minecraft's BlockHitResult (intermediary class_3965): a clicked or hit block face.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed;

    /**
     * The hit position and insideBlock are dropped here, unlike the game's BlockHitResult, which
     * keeps both.
     */
    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) { this(side, blockPos, false); }

    private class_3965(class_2350 side, class_2338 blockPos, boolean missed) {
        this.side = side;
        this.blockPos = blockPos;
        this.missed = missed;
    }

    /** A ray that hit nothing; blockPos is the block at its end. */
    public static class_3965 missed(class_2338 blockPos) { return new class_3965(class_2350.field_11036, blockPos, true); }

    @Override public class_240 method_17783() { return missed ? class_240.field_1333 : class_240.field_1332; }
    public class_2338 method_17777() { return blockPos; }
    public class_2350 method_17780() { return side; }
}
