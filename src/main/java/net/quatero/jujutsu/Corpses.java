package net.quatero.jujutsu;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Twin ids: entities spawned from the same death share a corpse id, and claiming one claims
 * every live twin with that id nearby.
 */
public final class Corpses {
    private Corpses() {}

    /** Search radius around the claimed entity. */
    public static final double TWIN_RANGE = 6.0;

    /** Implemented by entities that belong to a corpse. */
    public interface Twin {
        @Nullable UUID corpseId();
        void twinClaimed();
    }

    /**
     * The identity of a death: derived from the entity's UUID and the world time.
     */
    public static UUID deathId(class_1309 dead) {
        // The same entity dying at the same world time gives the same id. The string is hashed by
        // nameUUIDFromBytes into a type-3 UUID.
        long time = dead.method_37908().method_8510();
        return UUID.nameUUIDFromBytes((dead.method_5845() + "@" + time)
            .getBytes(StandardCharsets.UTF_8));
    }

    public static int claimed;

    /**
     * Claims every live twin near {@code used} that shares its corpse id. Returns how many were claimed.
     */
    public static int claim(class_1297 used) {
        // Returns 0 for a non-Twin entity, a world that is not class_3218, or a twin without a
        // corpse id.
        if (!(used instanceof Twin twin) || !(used.method_37908() instanceof class_3218 level)) return 0;
        UUID id = twin.corpseId();
        if (id == null) return 0;
        int n = 0;
        // Only Twin entities inside a box around used, grown by TWIN_RANGE, are tested.
        for (class_1297 e : level.method_8333(used,
                new class_238(used.method_24515()).method_1014(TWIN_RANGE),
                x -> x instanceof Twin)) {
            // Removed entities are skipped, so the count holds only twins actually claimed.
            if (id.equals(((Twin) e).corpseId()) && !e.method_31481()) {
                ((Twin) e).twinClaimed();
                n++;
            }
        }
        claimed += n;
        return n;
    }
}
