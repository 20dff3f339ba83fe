// Stand-in for Minecraft's ServerPlayerInteractionManager (intermediary class_3225): block breaking
// (START then STOP breaks the block and drops its item), using items and clicking blocks (opening
// containers, placing blocks and water).
package net.minecraft;

public class class_3225 {
    private static final double REACH = 6.0;
    private final class_3222 player;
    private class_2338 breaking;

    public class_3225(class_3222 player) { this.player = player; }

    private boolean inReach(class_2338 pos) { return player.method_33571().method_1025(class_243.method_24953(pos)) <= REACH * REACH; }

    public void method_14263(class_2338 pos, class_2846.class_2847 action, class_2350 side, int worldHeight, int sequence) {
        if (action == class_2846.class_2847.field_12968) { breaking = pos; return; }
        // STOP breaks the block however soon it follows START, whereas Minecraft also requires
        // enough mining progress and breaks at once on START in creative.
        boolean stop = action == class_2846.class_2847.field_12973 && pos.equals(breaking);
        breaking = null;
        class_3218 world = player.method_51469();
        class_2680 state = world.method_8320(pos);
        if (!stop || state.method_26215() || state.method_26214(world, pos) < 0 || state.method_26204() instanceof class_2404 || !inReach(pos)) return;
        world.method_8501(pos, class_2246.field_10124.method_9564());
        class_1792 item = state.method_26204().method_8389();
        // The drop is the block's own item, where Minecraft uses the block's loot table.
        if (item != class_1802.field_8162)
            world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.25, pos.method_10260() + 0.5, new class_1799(item), 10));
    }

    /** Eats food, fires a rocket while gliding, starts using a spear. */
    public class_1269 method_14256(class_3222 p, class_1937 world, class_1799 stack, class_1268 hand) {
        if (stack.method_57826(class_9334.field_50075) || stack.method_31573(class_3489.field_63257)) {
            p.startUsing(stack);
            return class_1269.SUCCESS;
        }
        class_9284 rocket = stack.method_58694(class_9334.field_49616);
        if (rocket != null && p.method_6128()) {
            p.boostRocket(rocket.comp_2391() * 10 + 10);
            stack.method_7934(1);
            return class_1269.SUCCESS;
        }
        return class_1269.PASS;
    }

    /** Opens a container unless sneaking; otherwise places a block item or water against the clicked face. */
    public class_1269 method_14262(class_3222 p, class_1937 w, class_1799 stack, class_1268 hand, class_3965 hit) {
        class_3218 world = p.method_51469();
        class_2338 pos = hit.method_17777();
        if (!inReach(pos)) return class_1269.PASS;
        if (!p.method_5715() && world.method_8321(pos) instanceof class_1263 inv) {
            p.field_7512 = new class_1703(inv);
            return class_1269.SUCCESS;
        }
        class_2338 target = world.method_8320(pos).method_26204().isReplaceable() ? pos : pos.method_10093(hit.method_17780());
        if (!world.method_8320(target).method_26204().isReplaceable()) return class_1269.PASS;
        if (stack.method_31574(class_1802.field_8705)) {
            world.method_8501(target, class_7923.field_41175.get("water").method_9564());
            for (int i = 0; i < p.method_31548().method_5439(); i++)
                if (p.method_31548().method_5438(i) == stack) p.method_31548().method_5447(i, new class_1799(class_7923.field_41178.get("bucket")));
            return class_1269.SUCCESS;
        }
        if (!(stack.method_7909() instanceof class_1747 blockItem)) return class_1269.PASS;
        // This always places the default state, whereas Minecraft lets the block pick its
        // placement state from the click.
        class_2680 state = blockItem.method_7711().method_9564();
        class_265 shape = state.method_26220(world, target);
        if (!shape.method_1110() && !world.method_8390(class_1309.class,
                shape.box.offset(target.method_10263(), target.method_10264(), target.method_10260()), e -> e.method_5805()).isEmpty())
            return class_1269.PASS;
        world.method_8501(target, state);
        stack.method_7934(1);
        return class_1269.SUCCESS;
    }
}
