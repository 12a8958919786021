package net.quatero.technique.sukuna.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;

/** Client mirrors of Sukuna's synced state, plus the tracked poses. */
@Environment(EnvType.CLIENT)
public final class SukunaClientState {

    /** One tracked entity's current pose. */
    @Environment(EnvType.CLIENT)
    public static final class Pose {
        public int kind;
        public double start;
        public double end;
    }

    /**
     * Keyed by entity id. Removed on entity unload and cleared on disconnect.
     */
    public static final Map<Integer, Pose> POSES = new HashMap<>();

    private SukunaClientState() {}

    /** The entity's pose until POSE_RELEASE after its end, or null. */
    public static Pose pose(int entityId) {
        Pose p = POSES.get(entityId);
        // A pose ending at tick 16 is still returned until tick 22.
        if (p == null || ClientState.now() >= p.end + POSE_RELEASE) return null;
        return p;
    }

    /**
     * Equal to the 6-tick release window in SukunaClientModule.firstPerson.
     */
    public static final int POSE_RELEASE = 6;

    /**
     * Written only by the readSync task, in the order of its sync array.
     */
    public static int sukunaFlags, cookLeft, foes, shrineLeft, dust, chant, worldWait;
}
