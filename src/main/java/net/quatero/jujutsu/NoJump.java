package net.quatero.jujutsu;

import java.util.UUID;

import net.quatero.combat.Fb1231Break;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

/** Keeps entities from jumping for a while. Players (or everyone, with the
 *  "jump128" switch on) get a jump-boost effect at the given amplifier; other
 *  mobs are tracked against the server tick count until their time runs out. */
public final class NoJump {
    private NoJump() {}

    private static final java.util.Map<UUID, Long> UNTIL = new java.util.HashMap<>();

    public static void apply(class_1309 e, int ticks, int playerAmp) {
        // Players, or every entity when the switch is on, get the effect; the deadline map is used
        // only for other mobs.
        if (e instanceof class_1657 || Fb1231Break.on("jump128")) {
            e.method_6092(new class_1293(class_1294.field_5913, ticks, playerAmp, false, false, false));
        } else {
            // Without a server there is no tick count, so nothing is recorded.
            if (e.method_5682() == null) return;
            long now = e.method_5682().method_3780();
            // Expired deadlines are swept only once the map passes 512 entries.
            if (UNTIL.size() > 512) UNTIL.values().removeIf(t -> t < now); // drop expired entries
            // Math::max keeps the later deadline: with 150 stored, a call at tick 100 for 20 ticks
            // gives 120, and 150 stays.
            UNTIL.merge(e.method_5667(), now + ticks, Math::max);
        }
    }
    public static boolean blocked(class_1309 e) {
        // Always false on the client side.
        if (e.method_37908().field_9236 || e.method_5682() == null || UNTIL.isEmpty()) return false;
        Long t = UNTIL.get(e.method_5667());
        if (t == null) return false;
        // The deadline tick itself still blocks; later ticks remove the entry and return false.
        if (t < e.method_5682().method_3780()) { UNTIL.remove(e.method_5667()); return false; }
        return true;
    }
    public static void clear() { UNTIL.clear(); }
}
