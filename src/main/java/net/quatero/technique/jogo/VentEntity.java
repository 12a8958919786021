/*
 * A server-side state machine for one vent. It waits in CRACK until its age reaches warn, then
 * enters ERUPT and finally COLLAPSE, after which it removes itself. A SINGLE vent fires pillar
 * hits along its normal. A CROSS vent instead sweeps a segment toward its aim point 2 blocks per
 * tick. Entering COLLAPSE runs terrain once to melt blocks and send a scorch decal. The normal,
 * aim, mode, phase, warn, target, owner id and ambient flag are tracked data that clients can
 * read, while the hit set, phase age and wave progress live only on the server.
 */
package net.quatero.technique.jogo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** A vent emitter entity. It runs its warning, eruption and collapse phases, the hurt checks,
 *  the molten terrain pass and the decal; clients only receive FX commands from it. */
public class VentEntity extends class_1297 {
    /**
     * Mode values, then phase values stored in the tracked PHASE byte.
     */
    public static final byte SINGLE = 0, CROSS = 1;
    public static final byte CRACK = 0, ERUPT = 1, COLLAPSE = 2;
    /**
     * Each key is synced to clients; its starting value is set in method_5693.
     */
    private static final class_2940<Vector3f> NORMAL =
            class_2945.method_12791(VentEntity.class, class_2943.field_42237);
    private static final class_2940<Vector3f> AIM =
            class_2945.method_12791(VentEntity.class, class_2943.field_42237);
    private static final class_2940<Byte> MODE =
            class_2945.method_12791(VentEntity.class, class_2943.field_13319);
    private static final class_2940<Byte> PHASE =
            class_2945.method_12791(VentEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> WARN =
            class_2945.method_12791(VentEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TARGET =
            class_2945.method_12791(VentEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> OWNER =
            class_2945.method_12791(VentEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> AMBIENT =
            class_2945.method_12791(VentEntity.class, class_2943.field_13323);

    /**
     * A single vent erupts for 20 ticks, with pulses at phase ages 5, 10, 15 and 20 after the
     * initial burst.
     */
    public static final int PILLAR_TICKS = 20;
    public static final int COLLAPSE_TICKS = 40;

    /**
     * The UUID lets the tick loop find the owner again when the reference is null or removed.
     */
    @Nullable private UUID ownerUuid;
    @Nullable private class_1309 owner;
    /**
     * The same set serves both modes: pillar uses it to tell first contact from repeat contact,
     * and wave uses it to skip anyone already hit.
     */
    private final Set<UUID> hitOnce = new HashSet<>();
    /**
     * Reset to 0 on each phase change.
     */
    private int phaseAge;
    /**
     * Distance to the aim point plus 3, rounded up; set when a cross vent erupts.
     */
    private int waveLen;
    /**
     * How far the wave front has travelled along its direction, clamped to waveLen.
     */
    private double waveHead;

    /** Running counts of eruptions and hits. */
    public static int erupts = 0;
    public static int hits = 0;
    public static int waveHits = 0;

    public VentEntity(class_1299<?> type, class_1937 world) {
        super((class_1299<? extends class_1297>) type, world);
        this.field_5960 = true;
        this.method_5875(true);
    }

    public VentEntity(class_1937 world, class_1309 owner, class_243 pos, class_243 normal,
                      byte mode, @Nullable class_243 aim, int warn, int targetId) {
        this(JogoModule.VENT, world);
        this.owner = owner;
        this.ownerUuid = owner.method_5667();
        this.method_33574(pos);
        this.field_6011.method_12778(NORMAL, new org.joml.Vector3f((float) normal.field_1352,
                (float) normal.field_1351, (float) normal.field_1350));
        // Without an aim the AIM value is the vent's own position.
        class_243 a = aim == null ? pos : aim;
        this.field_6011.method_12778(AIM, new org.joml.Vector3f((float) a.field_1352,
                (float) a.field_1351, (float) a.field_1350));
        this.field_6011.method_12778(MODE, mode);
        this.field_6011.method_12778(WARN, warn);
        this.field_6011.method_12778(TARGET, targetId);
        // The owner's network id is stored so clients can relate the vent to its owner.
        this.field_6011.method_12778(OWNER, owner.method_5628());
    }

    static VolcanoConfig cfg() { return JogoModule.CONFIG; }

    @Override protected void method_5693() {
        this.field_6011.method_12784(NORMAL, new org.joml.Vector3f(0, 1, 0));
        this.field_6011.method_12784(AIM, new org.joml.Vector3f());
        this.field_6011.method_12784(MODE, SINGLE);
        this.field_6011.method_12784(PHASE, CRACK);
        this.field_6011.method_12784(WARN, 16);
        this.field_6011.method_12784(TARGET, -1);
        this.field_6011.method_12784(OWNER, -1);
        this.field_6011.method_12784(AMBIENT, false);
    }

    public class_243 normal() {
        org.joml.Vector3f n = this.field_6011.method_12789(NORMAL);
        return new class_243(n.x, n.y, n.z);
    }

    public class_243 aim() {
        org.joml.Vector3f a = this.field_6011.method_12789(AIM);
        return new class_243(a.x, a.y, a.z);
    }

    public byte mode() { return this.field_6011.method_12789(MODE); }
    public byte phase() { return this.field_6011.method_12789(PHASE); }
    public int warn() { return this.field_6011.method_12789(WARN); }
    public int targetId() { return this.field_6011.method_12789(TARGET); }
    public boolean ambient() { return this.field_6011.method_12789(AMBIENT); }
    public VentEntity ambient(boolean a) { this.field_6011.method_12778(AMBIENT, a); return this; }
    public int ownerId() { return this.field_6011.method_12789(OWNER); }

    @Override public void method_5773() {
        super.method_5773();
        // All phase logic, hurting and terrain work run only on the server.
        if (this.method_37908().field_9236) return;
        if (owner == null || owner.method_31481()) {
            // Stays null if the UUID is unknown or no living entity has it; Heat.hurt and
            // Burn.apply then receive a null owner.
            owner = (ownerUuid != null && this.method_37908() instanceof class_3218 sw
                    && sw.method_14190(ownerUuid) instanceof class_1309 o) ? o : null;
        }

        int warn = warn();
        // For example, with warn 16 the vent erupts on the tick its age reaches 16; the phase
        // change keeps this from repeating.
        if (phase() == CRACK && this.field_6012 >= warn) {
            this.field_6011.method_12778(PHASE, ERUPT);
            phaseAge = 0;
            erupts++;
            this.method_37908().method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(),
                    VolcanoSounds.VENT_ERUPT, class_3419.field_15248, 2.0f, mode() == CROSS ? 1.15f : 1.0f);
            // The cast relies on the client check above.
            VolcanoNet.near((class_3218) this.method_37908(), this.method_19538(), 64, VolcanoNet.FX_VENT, this.method_5628(),
                    buf -> buf.writeByte(VolcanoNet.VENT_ERUPT));
            if (mode() == CROSS) {
                class_243 dir = aim().method_1020(this.method_19538());
                // For an aim point 10 blocks away, waveLen is 13, and the wave reaches it after 7
                // ticks (2, 4, …, 12, 13).
                waveLen = (int) Math.ceil(dir.method_1033() + 3.0);
                waveHead = 0;
            } else pillar(true);
        }

        // Runs in the same tick as the eruption, so phaseAge is 1 on the first ERUPT tick.
        if (phase() == ERUPT) {
            phaseAge++;
            if (mode() == CROSS) {
                if (wave()) toCollapse();
            } else {
                if (phaseAge % 5 == 0) pillar(false);
                if (phaseAge >= PILLAR_TICKS) toCollapse();
            }
        } else if (phase() == COLLAPSE) {
            phaseAge++;
            if (phaseAge >= COLLAPSE_TICKS) this.method_31472();
        }
        // A hard cap: whatever the phase, the vent is removed 200 ticks after its warning ends.
        if (this.field_6012 > warn + 200) this.method_31472();
    }

    private void toCollapse() {
        this.field_6011.method_12778(PHASE, COLLAPSE);
        phaseAge = 0;
        // Called once per vent, since the phase leaves ERUPT here.
        terrain();
    }

    private void pillar(boolean first) {
        VolcanoConfig c = cfg();
        class_243 up = normal();
        class_243 base = this.method_19538();
        double h = c.ventHeight, r = c.ventRadius;
        // A box from the base to the pillar top, padded by r + 1, collects candidates for the
        // exact cylinder test.
        class_238 box = new class_238(base, base.method_1019(up.method_1021(h))).method_1014(r + 1);
        for (class_1309 e : this.method_37908().method_8390(class_1309.class, box,
                en -> en.method_5805() && en != owner)) {
            class_243 rel = e.method_5829().method_1005().method_1020(base);
            // Projection onto the normal; only entities from 0.6 below the base up to height h
            // pass.
            double along = rel.method_1026(up);
            if (along < -0.6 || along > h) continue;
            class_243 perp = rel.method_1020(up.method_1021(along));
            // Radial distance less half the entity width, so an entity counts once its side
            // reaches the radius.
            if (perp.method_1033() - e.method_17681() / 2.0 > r) continue;
            // True only the first time this entity is recorded.
            boolean firstHit = hitOnce.add(e.method_5667());
            // && binds tighter than ||: the eruption call gives everyone the full hit, and other
            // cases take the 2.0 damage, 40 burn branch.
            if (first || firstHit && phaseAge <= 2) {
                if (Heat.hurt(owner, e, Heat.VENT, c.ventDamage, this, null, false)) {
                    hits++;
                    Burn.apply(owner, e, 60);
                    // With attribute 0 and ventLift 1.0 the push is 1.0 along the normal; when the
                    // normal's y is below 0.5 an extra 0.25 is added upward.
                    double k = (1.0 - 0.75 * e.method_26825(class_5134.field_23718)) * c.ventLift;
                    e.method_5762(up.field_1352 * k, up.field_1351 * k + (up.field_1351 < 0.5 ? 0.25 : 0),
                            up.field_1350 * k);
                    e.field_6037 = true;
                }
            } else if (Heat.hurt(owner, e, Heat.VENT, 2.0f, this, null, false)) {
                Burn.apply(owner, e, 40);
            }
        }
    }

    private boolean wave() {
        VolcanoConfig c = cfg();
        // Starts half a block off the surface and aims 0.6 above the aim point.
        class_243 origin = this.method_19538().method_1019(normal().method_1021(0.5));
        class_243 dir = aim().method_1031(0, 0.6, 0).method_1020(origin);
        double len = waveLen;
        // A zero-length direction ends the wave at once, sending the vent to COLLAPSE.
        if (dir.method_1027() < 1.0E-6) return true;
        class_243 d = dir.method_1029();
        double a = waveHead;
        // This tick's sweep runs from the old head a to the new head, covering at most 2 blocks.
        waveHead = Math.min(len, waveHead + 2);
        class_243 p0 = origin.method_1019(d.method_1021(a));
        class_243 p1 = origin.method_1019(d.method_1021(waveHead));
        for (class_1309 e : this.method_37908().method_8390(class_1309.class,
                new class_238(p0, p1).method_1014(1.6),
                en -> en.method_5805() && en != owner)) {
            if (hitOnce.contains(e.method_5667())) continue;
            // The target box is grown by 0.6, 0.4 and 0.6, then hit if the sweep crosses it or
            // either end lies inside it.
            class_238 eb = e.method_5829().method_1009(0.6, 0.4, 0.6);
            if (eb.method_992(p0, p1).isPresent() || eb.method_1006(p0) || eb.method_1006(p1)) {
                // Recorded before hurting, so a hit that fails is not tried again.
                hitOnce.add(e.method_5667());
                if (Heat.hurt(owner, e, Heat.VENT, c.crossDamage, null, p1, true)) {
                    waveHits++;
                    Burn.apply(owner, e, 60);
                }
            }
        }
        // True once the head reaches waveLen, which makes the caller collapse the vent.
        return waveHead >= len;
    }

    private void terrain() {
        if (!(this.method_37908() instanceof class_3218 sw)) return;
        VolcanoConfig c = cfg();
        class_243 up = normal();
        // With ventBlocks off the tier is 0: no blocks change, but the scorch decal is still sent.
        int tier = c.ventBlocks ? Molten.level(sw) : 0;
        class_243 base = this.method_19538();
        if (tier >= 1) {
            class_2350 face = class_2350.method_10142(up.field_1352, up.field_1351, up.field_1350);
            // The block half a block behind the surface, which the vent sits on.
            class_2338 hole = class_2338.method_49638(base.method_1020(up.method_1021(0.5)));
            List<class_2338> cells = new ArrayList<>();
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                cells.add(switch (face.method_10166()) {
                    case field_11048 -> hole.method_10069(0, a, b);
                    case field_11052 -> hole.method_10069(a, 0, b);
                    default -> hole.method_10069(a, b, 0);
                });
            Molten.convert(sw, cells, owner, 2, tier, face);
            // Only tier 2 or above on a SINGLE vent also digs a column along the pillar.
            if (tier >= 2 && this.mode() == SINGLE) Dig.column(sw, owner, base, up, c.ventHeight, 1.2, true);
        }
        VolcanoNet.near(sw, base, 64, VolcanoNet.FX_SCORCH, -1,
                buf -> { VolcanoNet.pos(buf, base.method_1019(up.method_1021(0.02)));
                    buf.writeFloat((float) up.field_1352); buf.writeFloat((float) up.field_1351);
                    buf.writeFloat((float) up.field_1350);
                    // The decal is 2.4 for a cross vent and 3.6 for a single vent.
                    buf.writeFloat(mode() == CROSS ? 2.4f : 3.6f);
                    buf.method_10804(400); });
    }

    /** Whether an entity stands inside this vent's pillar, or close to a cross vent's target. */
    public boolean threatens(class_1297 e) {
        // Within 2 blocks of the aim point (squared distance under 4).
        if (mode() == CROSS) return e.method_19538().method_1025(aim()) < 4.0;
        class_243 rel = e.method_19538().method_1020(this.method_19538());
        class_243 up = normal();
        double along = rel.method_1026(up);
        // Uses the entity's position rather than its box, with slightly looser bounds than the
        // pillar hit test.
        return along > -1 && along < cfg().ventHeight
                && rel.method_1020(up.method_1021(along)).method_1033() < cfg().ventRadius + 0.6;
    }

    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5810() { return false; }
    /**
     * 16384 is 128 squared, so the vent renders within 128 blocks.
     */
    @Override public boolean method_5640(double d) { return d < 16384.0; }
    @Override public class_2596<class_2602> method_18002() { return new class_2604(this); }
    /**
     * Nothing is saved or loaded; a reloaded vent starts from the tracked defaults with no owner
     * UUID.
     */
    @Override protected void method_5749(class_2487 nbt) { }
    @Override protected void method_5652(class_2487 nbt) { }
    @Override public boolean method_31746() { return false; }

    /** An empty vent list. */
    static List<VentEntity> none() { return List.of(); }
}
