// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one game client, that of the
// console player. Its tasks run on the server's next tick, as the stand-in runs both in one process.
package net.minecraft;

import java.io.File;

public class class_310 {
    public final File field_1697;
    /** The player this client plays as. */
    public final class_3222 player;

    public class_310(File runDirectory, class_3222 player) {
        field_1697 = runDirectory;
        this.player = player;
    }

    public void execute(Runnable task) { player.getServer().execute(task); }
}
