package mobius.bcb;

import net.minecraft.class_2338;

/**
 * Shared build state.
 */
public class BuildState {

    public enum Phase {
        SELECTING,           // picking a schematic file
        AWAITING_ORIGIN,     // waiting for the origin to be provided or confirmed
        READY,               // origin set
        BUILDING             // build in progress
    }

    /**
     * A new state starts in SELECTING, with schematic, origin and storage chest all unset.
     */
    public Phase phase = Phase.SELECTING;
    public String schematicFile = null;
    public LitematicReader.Schematic schematic = null;
    public class_2338 origin = null;

    // storage chest location
    public class_2338 storagePos = null;
    public int storageRadius = 0;
}
