/*
 * Plays client-side effects for Naoya NPCs, driven by onFx, which reads a sub-type byte and then
 * that sub-type's fields from the buffer in the order they were written. A glow message records an
 * expiry time per entity id in GLOW. tick then drops expired entries and sparks at each remaining
 * entity's chest every client tick. A stab cancels that entity's glow before drawing its streak
 * and blood spray, and bleeding puffs blood from the entity's bounding-box center. The public
 * counters count handled events and are zeroed only by resetCounts, while clear empties GLOW
 * alone.
 */
package net.quatero.technique.naoya.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.technique.naoya.NaoyaEntity;
import net.quatero.technique.naoya.ProjectionNet;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Client effects for Naoya NPCs: a timed chest glow, the stab streak with its spray, and bleeding.
 */
@Environment(EnvType.CLIENT)
public final class NaoyaNpcFx {
    private NaoyaNpcFx() {}

    /**
     * Maps an entity id to the ProjectionFx.now() time at which its glow ends; a repeat glow
     * message overwrites the earlier expiry.
     */
    private static final Map<Integer, Double> GLOW = new HashMap<>();
    public static int glowFrames, stabs, bleeds;
    static final int BLOOD = 0x8E1C24, BLOOD_DARK = 0x4E0E14;

    static void onFx(class_1297 e, class_2540 b) {
        switch (b.readByte()) {
            case ProjectionNet.NPC_TANTO_GLOW -> {
                int frames = b.method_10816();
                // Frames are read even when the entity is null, so the buffer is consumed the same
                // way; e.g. now 200 and frames 15 glow until 215.
                if (e != null) GLOW.put(e.method_5628(), ProjectionFx.now() + frames);
            }
            case ProjectionNet.NPC_TANTO_STAB -> {
                var at = ProjectionNet.readPos(b);
                var dir = ProjectionNet.readPos(b);
                stabs++;
                // Removing the glow here ends the chest sparks on the same tick the stab lands.
                if (e != null) GLOW.remove(e.method_5628());
                stab(e, at, dir);
            }
            // The bleed counter rises even when the entity is null, though nothing is drawn then.
            case ProjectionNet.NPC_BLEED -> { bleeds++; if (e != null) bleed(e); }
        }
    }

    static class_243 chest(class_1297 e) {
        // The heading comes from yaw with zero pitch, taken from field_6283 for a NaoyaEntity, and
        // side is that heading turned a right angle in the horizontal plane, so the point sits
        // 1.18 up, 0.2 forward and 0.15 to one side of the feet.
        class_243 look = class_243.method_1030(0f, e instanceof NaoyaEntity n ? n.field_6283 : e.method_36454());
        class_243 side = new class_243(-look.field_1350, 0, look.field_1352);
        return e.method_19538().method_1031(0, 1.18, 0).method_1019(look.method_1021(0.2)).method_1020(
                side.method_1021(0.15));
    }

    static void tick() {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || GLOW.isEmpty()) return;
        double now = ProjectionFx.now();
        // Expired entries are removed before drawing, so an entry still glows on the tick whose
        // time equals its expiry but not after.
        GLOW.entrySet().removeIf(en -> en.getValue() < now);
        for (var en : GLOW.entrySet()) {
            var ent = mc.field_1687.method_8469(en.getKey());
            // Entities not loaded in the client world keep their entry until it expires, but
            // nothing is drawn for them.
            if (ent == null) continue;
            glowFrames++;
            var pos = chest(ent);
            if (Fx.Budget.take(1)) QuateroParticle.create("projection_spark", pos, class_243.field_1353, 4)
                    .glow().color(0xFFF6D8, 0xE3C463).size(0.32f, 0.05f).alpha(0.95f).emit();
            if (Fx.Budget.take(1)) QuateroParticle.create("projection_spark", pos.method_1031(
                            ProjectionFx.RAND.method_43059() * 0.08, ProjectionFx.RAND.method_43059() * 0.08,
                            ProjectionFx.RAND.method_43059() * 0.08), new class_243(0, 0.02, 0), 6)
                    .glow().color(0xFFFFFF, 0xE3C463).size(0.08f, 0.02f).stretch(2).emit();
        }
    }

    static void stab(class_1297 e, class_243 at, class_243 dir) {
        // Without an entity, the streak starts 1.2 units back along dir from the hit point.
        class_243 from = e != null ? e.method_19538().method_1031(0, 1.25, 0) : at.method_1020(dir.method_1021(1.2));
        int steps = 10;
        // s runs from 0 through 10 inclusive, so 11 sparks span from the start to half a unit past
        // the hit point, and these are not charged to Fx.Budget.
        for (int s = 0; s <= steps; s++) QuateroParticle.create("projection_spark",
                        from.method_35590(at.method_1019(dir.method_1021(0.5)), (double) s / steps),
                        dir.method_1021(0.05), 5).glow().color(0xF4FAFF, 0xBFDCE6).size(0.09f, 0.02f)
                .stretch(3).emit();
        // Spray size follows the quality level: 18 at q 2 or more, 10 at 1 and 5 otherwise, and
        // the loop stops early once the budget refuses.
        int count = ProjectionFx.q() >= 2 ? 18 : ProjectionFx.q() == 1 ? 10 : 5;
        for (int k = 0; k < count && Fx.Budget.take(1); k++) QuateroParticle
                .create("projection_cel", at, dir.method_1021(0.18 + ProjectionFx.RAND.method_43058() * 0.2)
                        .method_1031(ProjectionFx.RAND.method_43059() * 0.08, 0.06 + ProjectionFx.RAND
                                .method_43058() * 0.1, ProjectionFx.RAND.method_43059() * 0.08), 18)
                .color(BLOOD, BLOOD_DARK).size(0.12f, 0.06f).spin(0.3f).gravity(0.05f).alpha(0.95f).emit();
        ProjectionFx.popCel(at, 8);
    }

    static void bleed(class_1297 e) {
        var center = e.method_5829().method_1005();
        // Bleeding uses 8 drops at quality 2 or higher and 4 otherwise, also capped by the budget.
        int count = ProjectionFx.q() >= 2 ? 8 : 4;
        for (int k = 0; k < count && Fx.Budget.take(1); k++) QuateroParticle
                .create("projection_cel", center.method_1031(ProjectionFx.RAND.method_43059() * 0.2,
                                ProjectionFx.RAND.method_43059() * 0.25, ProjectionFx.RAND.method_43059() * 0.2),
                        new class_243(ProjectionFx.RAND.method_43059() * 0.03, -0.02,
                                ProjectionFx.RAND.method_43059() * 0.03), 20).color(BLOOD, BLOOD_DARK)
                .size(0.09f, 0.05f).gravity(0.04f).alpha(0.95f).emit();
    }

    static void clear() { GLOW.clear(); }

    public static void resetCounts() { bleeds = stabs = glowFrames = 0; }
}
