// Stand-in for Minecraft's NbtList (intermediary class_2499): a list of NBT elements.
package net.minecraft;

import java.util.ArrayList;
import java.util.Optional;

public class class_2499 extends ArrayList<class_2520> implements class_2520 {
    public Optional<class_2487> method_10602(int i) {
        return i >= 0 && i < size() && get(i) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }
}
