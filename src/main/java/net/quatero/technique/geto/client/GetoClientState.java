/*
 * Holds static state for the Geto client: the last sync data, two timestamps, and the counters and
 * fields that effect handling writes. GetoClientModule.onFx fills in the counters, lostKind,
 * lostAt and lastRefuse, readSync's Runnable replaces sync, and the disconnect hook calls clear,
 * which resets only sync and the timestamps.
 */
package net.quatero.technique.geto.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.geto.GetoSync;

import org.jetbrains.annotations.Nullable;

/** client-side state: the last GetoSync data plus counters stamped by FX packets. */
@Environment(EnvType.CLIENT)
public final class GetoClientState {
    private GetoClientState() {}

    @Nullable public static GetoSync.Data sync;

    public static double lostAt = -1000.0;
    public static String lostKind = "";
    public static double paradeAt = -1000.0;
    public static int grips, orbs, swallows, signs, rises, recalls, losts,
            refuses, commands, parades,
            uzuFires, uzuHits, uzuBreaks, uzuFizzles, released,
            extractFx, askRings,
            tatariFields,
            flameBursts;
    public static int lastRefuse = -1;

    public static void clear() {
        sync = null; lostAt = -1000.0; paradeAt = -1000.0;
    }
}
