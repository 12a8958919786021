/*
 * Turns Jogo effect packets into client-side visuals. onFx reads a type, then usually a subtype,
 * from the buffer. Depending on the packet it spawns particles at once, queues Effect objects in
 * the shared EFFECTS list, or writes positions and timestamps into VolcanoClientState, MeteorFx,
 * ShellFx and MagmaView. tick advances and prunes the queued effects and the timed maps, and
 * lights and render walk the same list every frame. beforePost gathers heat-haze spots and a
 * vignette strength into PostFx. Stored timestamps are compared against ClientState.now() or
 * ClientState.time(td), while each Effect counts its own age in ticks.
 */
package net.quatero.technique.jogo.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.jogo.CraterCaster;
import net.quatero.technique.jogo.MeteorEntity;
import net.quatero.technique.jogo.VentEntity;
import net.quatero.technique.jogo.VolcanoNet;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Client-side Jogo effects: packet handling, ticking, lights and rendering. */
@Environment(EnvType.CLIENT)
final class VolcanoFx {

    /**
     * Static holder: the private constructor keeps the class from being instantiated outside
     * itself.
     */
    private VolcanoFx() {
    }

    // ── lifetimes ────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    interface Effect {
        /**
         * false to drop
         */
        boolean tick();

        /**
         * Draws one frame. td is added to the integer age throughout, so it acts as the fraction
         * of a tick since the last update.
         */
        void render(class_4587 ms, class_4184 cam, float td);

        /**
         * Called from lights() for every queued effect; effects that give no light keep this empty
         * default.
         */
        default void light(float td) {
        }

        /**
         * Called from beforePost to append haze entries, normally through VolcanoFx.haze; the
         * default adds none.
         */
        default void haze(List<float[]> out, class_243 cam) {
        }
    }

    /**
     * Live effects. add caps the list at 256 and tick removes any effect whose tick returns false.
     * lights, render and beforePost walk it with its iterator, so an effect must not call add from
     * inside its tick, light, render or haze.
     */
    static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Clock time until which the first-person hand glow is drawn. Starting at -100 keeps the glow
     * off until handGlow first sets it.
     */
    static double handGlowUntil = -100.0;
    /**
     * Colour of that glow; each handGlow call replaces it.
     */
    static int handColor = 0xFFD678;

    /**
     * Drops every queued effect. The VolcanoClientState, MeteorFx, ShellFx and MagmaView maps are
     * left as they are.
     */
    static void clear() {
        EFFECTS.clear();
    }

    /**
     * Once 256 effects are live, further ones are discarded without notice, so a flood of packets
     * cannot grow the list without bound.
     */
    static void add(Effect e) {
        if (EFFECTS.size() < 256) EFFECTS.add(e);
    }

    /**
     * Shortcut for the client instance, used by every method below.
     */
    static class_310 mc() {
        return class_310.method_1551();
    }

    /**
     * True only when a local player exists and its entity id equals entityId. With no player it
     * returns false, so per-player state is skipped.
     */
    static boolean isMe(int entityId) {
        return mc().field_1724 != null && mc().field_1724.method_5628() == entityId;
    }

    // ── S2C inbound ──────────────────────────────────────────────────

    static void onFx(int type, int entityId, class_2540 b) {
        // Each branch reads its own fields in the order the sender wrote them, so adding or
        // reordering a read here must match the writer exactly. Returning early with no world
        // leaves the rest of the buffer unread.
        class_310 mc = mc();
        if (mc.field_1687 == null) return;
        double now = ClientState.now();
        // ent is null when the id is not loaded on this client. Most branches check it before use;
        // FX_BUGS BUG_POP and the scorch and cell branches read only positions and data from the
        // buffer.
        class_1297 ent = mc.field_1687.method_8469(entityId);
        switch (type) {
            // ── BASALT ──
            case VolcanoNet.FX_BUGS -> {
                // The subtype byte picks the bug variant, and each variant then reads its own
                // extra fields.
                switch (b.readByte()) {
                    case VolcanoNet.BUG_WIND -> {
                        // victim is the id of the target entity; a negative value means there is
                        // none.
                        int victim = b.method_10816();
                        if (ent != null) add(new Swirl(ent, 12, 0xF06018));
                        if (isMe(entityId)) handGlow(14, 0xFFD678);
                        // When the local player is the victim, the caster's position and the
                        // current time are stored for VolcanoClientState.
                        if (victim >= 0 && isMe(victim) && ent != null) {
                            VolcanoClientState.bugFrom = ent.method_19538();
                            VolcanoClientState.bugAt = now;
                        }
                    }
                    case VolcanoNet.BUG_LAUNCH -> {
                        int victim = b.method_10816();
                        if (victim >= 0 && isMe(victim) && ent != null) {
                            VolcanoClientState.bugFrom = ent.method_19538();
                            // For a launch, bugAt is stamped 10 ticks in the past, so anything
                            // timed from it starts 10 ticks further along than after BUG_WIND.
                            VolcanoClientState.bugAt = now - 10;
                        }
                    }
                    case VolcanoNet.BUG_STUCK -> {
                        int victim = b.method_10816();
                        // stuckAt is stamped only on the victim's own client, but the shriek is
                        // shown to every viewer who has the caster loaded.
                        if (isMe(victim)) VolcanoClientState.stuckAt = now;
                        if (ent != null) add(new Shriek(ent));
                    }
                    case VolcanoNet.BUG_SHAKE -> {
                        if (ent != null) puff(ent.method_19538(), 0.5f);
                    }
                    case VolcanoNet.BUG_POP -> {
                        // Reads a position, then a flag. A hit pops at scale 1 and harmful; a miss
                        // pops at 0.45 with no debris, embers, ring or scorch.
                        class_243 p = VolcanoNet.readPos(b);
                        boolean hit = b.readBoolean();
                        pop(p, hit ? 1f : 0.45f, hit);
                    }
                    case VolcanoNet.BUG_SWAT -> {
                        class_243 p = VolcanoNet.readPos(b);
                        // Ten ash flakes with random velocities from FlameFx.R, then one spark.
                        for (int i = 0; i < 10; i++)
                            QuateroParticle.spawn("jogo_ash", p,
                                            new class_243(FlameFx.R.method_43059() * 0.1, FlameFx.R.method_43058() * 0.1, FlameFx.R.method_43059() * 0.1), 30)
                                    .size(0.1f, 0.06f).color(0x5E5450, 0x2C2220).gravity(0.02f).spin(0.3f);
                        QuateroParticle.spawn("jogo_spark", p, class_243.field_1353, 3).glow().size(0.6f, 0.2f).color(0xFFF6D8);
                    }
                    case VolcanoNet.BUG_CANCEL -> {
                        // Removes only the Swirl bound to this caster. If ent is null nothing
                        // matches, because a Swirl is only created with a non-null entity.
                        EFFECTS.removeIf(e -> e instanceof Swirl s && s.e == ent);
                    }
                }
            }

            // ── PALM ──
            case VolcanoNet.FX_PALM -> {
                // Three modes: wind-up, hit, and anything else, which only puffs smoke just in
                // front of the caster.
                byte mode = b.readByte();
                if (mode == VolcanoNet.PALM_WIND) {
                    int victim = b.method_10816();
                    if (ent != null) add(new PalmGlow(ent));
                    if (isMe(entityId)) handGlow(10, 0xFFF6D8);
                    if (victim >= 0 && isMe(victim) && ent != null) {
                        VolcanoClientState.palmFrom = ent.method_19538();
                        VolcanoClientState.palmAt = now;
                    }
                } else if (mode == VolcanoNet.PALM_HIT) {
                    class_243 p = VolcanoNet.readPos(b);
                    boolean hit = b.readBoolean();
                    // The blast direction runs from a point 0.4 below ent's method_33571 position
                    // to the hit point. With no entity it defaults to +z.
                    class_243 dir = ent != null
                            ? p.method_1020(ent.method_33571().method_1031(0, -0.4, 0))
                            : new class_243(0, 0, 1);
                    // A direction whose squared length is at most 1e-4 cannot be normalised
                    // usefully, so +z is used instead.
                    palmBlast(p, dir.method_1027() > 1e-4 ? dir.method_1029() : new class_243(0, 0, 1), hit);
                } else {
                    if (ent != null) puff(ent.method_33571().method_1019(ent.method_5720().method_1021(0.8)).method_1031(0, -0.4, 0), 0.4f);
                }
            }

            // ── VENT ──
            case VolcanoNet.FX_VENT -> {
                // Shakes the camera only for a vent within 24 units of the player, fading linearly
                // with distance. At 12 units the strength is 0.5 × (1 − 12/24) = 0.25, lasting 8.
                if (ent instanceof VentEntity v && mc.field_1724 != null) {
                    double d = mc.field_1724.method_19538().method_1022(v.method_19538());
                    if (d < 24) PostFx.shake((float) (0.5 * (1 - d / 24)), 8);
                }
            }

            // ── HANDS ──
            case VolcanoNet.FX_FLAME -> {
                switch (b.readByte()) {
                    case VolcanoNet.FLAME_WIND -> {
                        // Wind-up stores a flame with zero direction and the lit flag false;
                        // FLAME_ON later overwrites it with a direction and the flag true.
                        VolcanoClientState.FLAMES.put(entityId, VolcanoClientState.flame(0, 0, now, false));
                        if (isMe(entityId)) handGlow(14, 0xFFD678);
                    }
                    case VolcanoNet.FLAME_ON -> {
                        float x = b.readFloat(), z = b.readFloat();
                        VolcanoClientState.FLAMES.put(entityId, VolcanoClientState.flame(x, z, now, true));
                        // A lit flame gives a 42-tick hand glow, three times the wind-up's 14.
                        if (isMe(entityId)) handGlow(42, 0xFFF6D8);
                    }
                    case VolcanoNet.FLAME_DIR -> {
                        float x = b.readFloat(), z = b.readFloat();
                        float[] fl = VolcanoClientState.FLAMES.get(entityId);
                        // A turn only updates a flame that is already stored; a direction for an
                        // unknown entity is dropped.
                        if (fl != null) VolcanoClientState.flameTurn(fl, x, z, now);
                    }
                    case VolcanoNet.FLAME_OFF -> {
                        float[] fl = VolcanoClientState.FLAMES.get(entityId);
                        // A lit flame (slot 3 above 0.5) is not removed at once: slot 4 gets the
                        // snuff time and tick drops it 6 ticks later, so it can fade. An unlit
                        // flame is removed now.
                        if (fl != null && fl[3] > 0.5f) {
                            fl[4] = (float) now; // snuff
                        } else {
                            VolcanoClientState.FLAMES.remove(entityId);
                        }
                    }
                }
            }

            // ── LAVA ZONE ──
            case VolcanoNet.FX_LAVA -> {
                // Both phases read a centre and a radius first. The ring then reads a duration;
                // the melt reads a lake flag and then a duration.
                byte phase = b.readByte();
                class_243 cen = VolcanoNet.readPos(b);
                float rad = b.readFloat();
                if (phase == VolcanoNet.LAVA_RING) {
                    int dur = b.method_10816();
                    // The MagmaView ring is added only on the caster's client, but the
                    // VolcanoClientState ring fields are overwritten on every client, so the
                    // latest ring from any caster is the one kept.
                    if (isMe(entityId))
                        MagmaView.RINGS.add(new MagmaView.Ring(cen, rad, now, dur));
                    VolcanoClientState.lavaRing = cen;
                    VolcanoClientState.lavaRingR = rad;
                    VolcanoClientState.lavaRingAt = now;
                    VolcanoClientState.lavaRingDur = dur;
                    VolcanoClientState.lavaRingOwner = entityId;
                    if (isMe(entityId)) handGlow(20, 0xF06018);
                } else {
                    boolean lake = b.readBoolean();
                    int dur = b.method_10816();
                    // Only a lake adds a pool, but every melt calls MagmaView.melt and gives a
                    // small shake.
                    if (lake)
                        MagmaView.POOLS.add(new MagmaView.Pool(cen, rad, now, dur));
                    MagmaView.melt(cen, rad, now, dur);
                    PostFx.shake(0.3f, 6);
                }
            }

            // ── METEOR ──
            case VolcanoNet.FX_METEOR -> {
                byte phase = b.readByte();
                class_243 p = VolcanoNet.readPos(b);
                switch (phase) {
                    case VolcanoNet.METEOR_RISE -> {
                        float size = b.readFloat(), rise = b.readFloat();
                        double fy = b.readDouble();
                        // RISING stores x, y, z, size, rise and the start time in one array;
                        // beforePost reads index 5 as that start time.
                        MeteorFx.RISING.put(entityId, new double[]{p.field_1352, p.field_1351, p.field_1350, size, rise, now});
                        if (isMe(entityId)) {
                            // riseBase and riseAt are kept only on the caster's client, together
                            // with a 120-tick hand glow.
                            VolcanoClientState.riseBase = fy;
                            VolcanoClientState.riseAt = now;
                            handGlow(120, 0xF06018);
                        }
                    }
                    case VolcanoNet.METEOR_BREAK -> {
                        float r = b.readFloat();
                        MeteorFx.RISING.remove(entityId);
                        // A radius of zero or less removes the rising meteor without the shatter
                        // burst.
                        if (r > 0) MeteorFx.shatter(p, r);
                    }
                    // Java evaluates arguments left to right, so the float, varint, boolean and
                    // varint are read from the buffer in the order written here.
                    case VolcanoNet.METEOR_IMPACT -> MeteorFx.impact(p, b.readFloat(),
                            b.method_10816(), b.readBoolean(), b.method_10816());
                }
            }

            // ── SHELL ──
            case VolcanoNet.FX_SIGN -> {
                byte phase = b.readByte();
                class_243 cen = VolcanoNet.readPos(b);
                float r = b.readFloat();
                switch (phase) {
                    case VolcanoNet.SIGN_START -> {
                        if (isMe(entityId))
                            ShellFx.SIGNS.put(entityId, new double[]{cen.field_1352, cen.field_1351, cen.field_1350, r, now, -1});
                        // signAt, signR and signTime are set on every client, unlike SIGNS.
                        VolcanoClientState.signAt = cen;
                        VolcanoClientState.signR = r;
                        VolcanoClientState.signTime = now;
                    }
                    case VolcanoNet.SIGN_PAID -> {
                        double[] z = ShellFx.SIGNS.get(entityId);
                        if (z != null) z[5] = now;
                    }
                    case VolcanoNet.SIGN_CANCEL -> {
                        ShellFx.SIGNS.remove(entityId);
                        VolcanoClientState.signAt = null;
                    }
                    case VolcanoNet.SIGN_OPEN -> {
                        // Opening clears every sign. The outside notice is shown only when the
                        // current domain is not already an IronMountainView.
                        ShellFx.SIGNS.clear();
                        VolcanoClientState.signAt = null;
                        if (!(ClientState.domain instanceof IronMountainView))
                            VolcanoHud.outsideOpen();
                    }
                }
            }

            // ── SURGE (rage) ──
            case VolcanoNet.FX_RAGE -> {
                byte mode = b.readByte();
                if (mode == VolcanoNet.RAGE_FIST) {
                    // The fist mode reads only a position; every other mode reads a strength float
                    // first.
                    fistPop(VolcanoNet.readPos(b), ent);
                } else {
                    float str = b.readFloat();
                    if (mode == VolcanoNet.RAGE_SWELL && ent != null)
                        add(new Swell(ent, str));
                    if (mode == VolcanoNet.RAGE_BURST && ent != null) {
                        add(new RageBurst(ent, str));
                        // RAGING holds an expiry time 200 ticks ahead. tick removes entries once
                        // the clock passes it, and RAGE_END removes them early.
                        VolcanoClientState.RAGING.put(entityId, now + 200);
                        // The burst shakes the camera only when method_5858 between the player and
                        // ent is below 400.
                        if (mc.field_1724 != null && mc.field_1724.method_5858(ent) < 400)
                            PostFx.shake(0.6f, 10);
                    }
                    if (mode == VolcanoNet.RAGE_END)
                        VolcanoClientState.RAGING.remove(entityId);
                }
            }

            // ── HIT ──
            case VolcanoNet.FX_HIT -> JogoHit.onHit(entityId, b.readByte(), b.readFloat(), VolcanoNet.readPos(b));

            // NPC effects read the rest of the buffer themselves.
            case VolcanoNet.FX_NPC -> JogoNpcFx.onFx(ent, b);

            case VolcanoNet.FX_BURN -> {
                // Soot is applied only for a negative value; a non-negative value is read and
                // otherwise ignored.
                if (b.method_10816() < 0) {
                    // SOOT keeps the stamp, which tick expires after 60 ticks; sootFx counts every
                    // soot event.
                    VolcanoClientState.SOOT.put(entityId, now);
                    VolcanoClientState.sootFx++;
                    if (ent != null) soot(ent);
                }
            }
            case VolcanoNet.FX_CELLS -> {
                // The count comes first and sizes the array, then that many longs follow, each a
                // cell key for MagmaView.
                int n = b.method_10816();
                long[] ps = new long[n];
                for (int i = 0; i < n; i++) ps[i] = b.readLong();
                MagmaView.addCells(ps);
            }
            // Reads position, normal x, y and z, size and life in that order, since the arguments
            // evaluate left to right. Reach is fixed at 1.5 and the mark is never a crater.
            case VolcanoNet.FX_SCORCH -> scorch(VolcanoNet.readPos(b),
                    new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()),
                    b.readFloat(), b.method_10816(), 1.5, false);
        }
    }

    /**
     * Each call replaces the previous deadline and colour outright, so a short glow can cut a
     * longer one short.
     */
    static void handGlow(int ticks, int rgb) {
        handGlowUntil = ClientState.now() + ticks;
        handColor = rgb;
    }

    // ── reusable bits ────────────────────────────────────────────────

    static void puff(class_243 p, float s) {
        // Spawns a Pyro.q count of smoke particles, counting down, each spread sideways around p,
        // with width and height scaled by s.
        for (int i = Pyro.q(4, 3, 2); i-- > 0; )
            Pyro.smoke(p.method_1031(FlameFx.R.method_43059() * 0.2, 0, FlameFx.R.method_43059() * 0.2),
                            new class_243(0, 0.05, 0), 26 + FlameFx.R.method_43048(10))
                    .size(s * 0.6f, s * 2).alpha(0.6f).albedo(0x4A4240).heat(0.3f).buoy(0.004f).emit();
    }

    /**
     * Spawns n chunks at p, each thrown upward with a random sideways spread.
     */
    static void debris(class_243 p, int n) {
        for (int i = 0; i < n; i++) QuateroParticle.spawnBudget("jogo_chunk", p,
                        new class_243(FlameFx.R.method_43059() * 0.2, 0.15 + FlameFx.R.method_43058() * 0.25, FlameFx.R.method_43059() * 0.2), 30)
                .size(0.16f, 0.12f).gravity(0.04f).color(0xFFFFFF, 0x9A9090).spin(0.3f).fade(0.02f, 0.12f);
    }

    // ── scorch marks ──

    static void groundScorch(class_243 p, float size) {
        // Ground scorch with a default life of 300 ticks.
        groundScorch(p, size, 300);
    }

    static void groundScorch(class_243 p, float size, int life) {
        // Default reach of 1.5; never a crater.
        groundScorch(p, size, life, 1.5, false);
    }

    static @Nullable Scorch groundScorch(class_243 p, float size, int life, double reach, boolean crater) {
        // Ground marks always pass the shared UP normal, which sends Scorch.make down its floor
        // path.
        return scorch(p, UP, size, life, reach, crater);
    }

    /**
     * Scorch keeps this same instance as its normal, so changing its components would tilt every
     * ground mark.
     */
    static final Vector3f UP = new Vector3f(0, 1, 0);

    static @Nullable Scorch scorch(class_243 p, Vector3f n, float size, int life, double reach, boolean crater) {
        // make returns null when no floor or solid wall is found. Only a real mark is queued, and
        // the caller gets the same value back.
        Scorch s = Scorch.make(p, n, size, life, reach, crater);
        if (s != null) add(s);
        return s;
    }

    /**
     * Small fire burst with smoke; a harmful one also throws debris, embers, a ring and a scorch mark.
     */
    static void pop(class_243 p, float s, boolean harmful) {
        // The flash scales with s. At s = 0.45 the sprite is 1.6 × 0.45 = 0.72 and the light
        // radius is 6 × 0.45 = 2.7.
        add(new Flash(p, 1.6f * s, 4, 6f * s, 1.3f * s));
        // The loop bound is the count times s, so a miss at 0.45 spawns under half as many fire
        // particles as a hit.
        for (int i = 0; i < Pyro.q(14, 9, 5) * s; i++) {
            // Each flame starts 0.15 out along a random direction and flies outward with a slight
            // upward lift.
            class_243 r = Pyro.dir();
            Pyro.fire(p.method_1019(r.method_1021(0.15)), r.method_1021(0.12 + Pyro.f() * 0.1).method_1031(0, 0.03, 0),
                            9 + Pyro.R.method_43048(5))
                    .size(0.35f * s, 1.5f * s).heat(1.2f).fireEnd(0.6f).drag(0.84f).buoy(0.012f)
                    .albedo(0x2A2220).floor().emit();
        }
        for (int i = 0; i < Pyro.q(5, 3, 2) * s; i++)
            Pyro.smoke(p.method_1019(Pyro.dir().method_1021(0.3)).method_1031(0, 0.3, 0),
                            new class_243(Pyro.g() * 0.03, 0.06, Pyro.g() * 0.03), 34 + Pyro.R.method_43048(14))
                    .size(0.6f * s, 2.2f * s).heat(0.8f).alpha(0.8f).albedo(0x2A2220).buoy(0.005f).floor().emit();

        // Misses stop here: no debris, embers, ring or scorch.
        if (!harmful) return;
        Debris.burst(p, Pyro.q(4, 2, 1), 0.35, 0.12f, 0.26f, 0.6, 36);
        for (int i = Pyro.q(10, 6, 3); i-- > 0; )
            QuateroParticle.spawnBudget("jogo_ember", p,
                            Pyro.dir().method_1021(0.3 + Pyro.f() * 0.2).method_1031(0, 0.12, 0), 14 + Pyro.R.method_43048(8))
                    .glow().size(0.12f, 0.03f).color(0xFFF6D8, 0xF06018).stretch(2.2f).gravity(0.02f);
        // The ring lies flat, facing straight up.
        ring(p, new class_243(0, 1, 0), 0xFFB050, 0.2f, 1.8f, 7, 0.16f);
        // Scorch of size 2.2 that lasts 360 ticks.
        groundScorch(p, 2.2f, 360);
    }

    /** Palm blast: a cone of fire along dir, smoke, sparks and a ring. */
    static void palmBlast(class_243 p, class_243 dir, boolean hit) {
        // k scales the flash size and intensity, the fire and smoke counts and the ring radius; a
        // miss uses 0.6. The light radius stays 7 either way.
        float k = hit ? 1f : 0.6f;
        add(new Flash(p, 1.8f * k, 4, 7f, 1.4f * k));
        // fire is jittered inside a cone around dir rather than burst in all directions
        class_243 side = Math.abs(dir.field_1351) > 0.95 ? new class_243(1, 0, 0) : dir.method_1036(new class_243(0, 1, 0)).method_1029();
        // up completes a frame with dir and side, so the offsets below can be placed around the
        // cone's axis.
        class_243 up = dir.method_1036(side).method_1029();
        for (int i = 0; i < Pyro.q(22, 14, 7) * k; i++) {
            double a = Pyro.R.method_43058() * Math.PI * 2;
            // The random angle picks where around the axis each flame goes. Taking the square root
            // of the random radius keeps offsets from crowding the axis, and 0.45 is the cone's
            // half-width at unit distance.
            double r = Math.sqrt(Pyro.R.method_43058()) * 0.45;
            // The offset direction is renormalised, so every flame starts 0.2 out and moves at the
            // same base speed before its random extra.
            class_243 d = dir.method_1019(side.method_1021(Math.cos(a) * r)).method_1019(up.method_1021(Math.sin(a) * r)).method_1029();
            Pyro.fire(p.method_1019(d.method_1021(0.2)), d.method_1021(0.45 + Pyro.f() * 0.4),
                            8 + Pyro.R.method_43048(5))
                    .size(0.3f, 1.4f + Pyro.f() * 0.5f).heat(1.2f).fireEnd(0.62f).drag(0.84f)
                    .buoy(0.012f).turb(0.02f).albedo(0x2A2220).emit();
        }
        // Smoke begins more than 1.2 along dir and drifts forward and up.
        for (int i = 0; i < Pyro.q(5, 3, 2) * k; i++)
            Pyro.smoke(p.method_1019(dir.method_1021(1.2 + Pyro.f())),
                            dir.method_1021(0.08).method_1031(Pyro.g() * 0.03, 0.08, Pyro.g() * 0.03),
                            22 + Pyro.R.method_43048(12))
                    .size(0.6f, 2.0f).heat(0.7f).alpha(0.5f).albedo(0x3A3230).buoy(0.008f).turb(0.015f).emit();
        // Sparks fly mostly along dir with a random scatter.
        for (int i = Pyro.q(14, 9, 5); i-- > 0; )
            QuateroParticle.spawnBudget("jogo_spark", p,
                            dir.method_1021(0.5).method_1019(Pyro.dir().method_1021(0.25)), 6 + Pyro.R.method_43048(4))
                    .glow().size(0.3f, 0.05f).color(0xFFF6D8, 0xF06018).stretch(2.6f).drag(0.84f);
        // The ring faces along dir, unlike pop's ring, which faces up.
        ring(p, dir, 0xFFB050, 0.3f, 1.9f * k, 7, 0.2f);
    }

    /**
     * Small flash and fire; the first nearby living entity other than the attacker and the
     * local player is held briefly.
     */
    static void fistPop(class_243 p, class_1297 whose) {
        // A smaller flash than pop or palmBlast: size 1, light radius 4.
        add(new Flash(p, 1.0f, 3, 4f, 1.0f));
        for (int i = Pyro.q(6, 4, 2); i-- > 0; )
            Pyro.fire(p.method_1019(Pyro.dir().method_1021(0.15)), Pyro.dir().method_1021(0.08).method_1031(0, 0.04, 0),
                            7 + Pyro.R.method_43048(4)).size(0.3f, 1.0f).heat(1.15f).fireEnd(0.65f).drag(0.84f).emit();
        class_310 mc = mc();
        // Without a world only the fire is shown and nobody is held.
        if (mc.field_1687 == null) return;
        // Looks for living entities within 1.2 of p, other than whose and the local player. The
        // break means only the first one returned is held, for 2. A null whose excludes nobody
        // extra.
        for (class_1309 v : mc.field_1687.method_8390(class_1309.class, new class_238(p, p).method_1014(1.2),
                x -> x != whose && x != mc.field_1724)) {
            JogoHit.hold(v, 2);
            break;
        }
    }

    /** Soot over an entity's bounding box, with a few embers and some smoke. */
    static void soot(class_1297 e) {
        // The particle count is the product of bb's three measures times 90, passed through
        // method_15350 with bounds 30 and 160, so larger bodies get more soot.
        class_238 bb = e.method_5829();
        int burn = (int) class_3532.method_15350(
                bb.method_17939() * bb.method_17940() * bb.method_17941() * 90, 30, 160);
        for (int i = 0; i < burn; i++) {
            // Each soot particle starts at a random point between bb's corner fields and drifts
            // slowly downward.
            class_243 at = new class_243(class_3532.method_16436(FlameFx.R.method_43058(), bb.field_1323, bb.field_1320),
                    class_3532.method_16436(FlameFx.R.method_43058(), bb.field_1322, bb.field_1325),
                    class_3532.method_16436(FlameFx.R.method_43058(), bb.field_1321, bb.field_1324));
            QuateroParticle.spawn("jogo_soot", at,
                            new class_243(FlameFx.R.method_43059() * 0.01, -0.01 - FlameFx.R.method_43058() * 0.03,
                                    FlameFx.R.method_43059() * 0.01), 30 + FlameFx.R.method_43048(30))
                    .size(0.25f, 0.12f).color(0x5E5450, 0x1A1412).gravity(0.01f);
            // every fifth soot particle gets an ember
            if (i % 5 == 0) {
                QuateroParticle.spawn("jogo_ember", at,
                                new class_243(0, 0.03, 0), 16)
                        .glow().size(0.08f, 0.02f).color(0xF06018, 0x9A220C);
            }
        }
        // A Pyro.q count of smoke puffs rises from part way up the entity's body.
        for (int i = Pyro.q(6, 4, 2); i-- > 0; )
            Pyro.smoke(e.method_19538().method_1031(Pyro.g() * 0.2,
                                    e.method_17682() * (0.3 + 0.5 * Pyro.f()), Pyro.g() * 0.2),
                            new class_243(Pyro.g() * 0.02, 0.04, Pyro.g() * 0.02), 40 + Pyro.R.method_43048(15))
                    .size(0.5f, 1.8f).alpha(0.7f).albedo(0x3A3230).heat(0.4f).buoy(0.004f).emit();
    }

    /**
     * Chunks and embers thrown up from molten block cells.
     */
    static void moltenDust(long[] cells, int[] duration) {
        // at most 64 cells
        int n = Math.min(cells.length, 64);
        for (int i = 0; i < n; i++) {
            // Each long is decoded with class_2338.method_10092, and method_24953 gives the spawn
            // point for that cell.
            class_243 p = class_243.method_24953(class_2338.method_10092(cells[i]));
            QuateroParticle.spawnBudget("jogo_chunk", p,
                            new class_243(FlameFx.R.method_43059() * 0.15, 0.2 + FlameFx.R.method_43058() * 0.2, FlameFx.R.method_43059() * 0.15), 30)
                    .size(0.28f, 0.2f).gravity(0.05f).color(0xFFFFFF, 0x9A9090).spin(0.25f).fade(0.02f, 0.12f);
            // Every third cell, namely cells 0, 3, 6 and so on, also gets an ember.
            if (i % 3 == 0) QuateroParticle.spawnBudget("jogo_ember", p,
                            new class_243(0, 0.1, 0), 14).glow().size(0.12f, 0.04f).color(0xFFD678, 0xF06018).stretch(1.5f);
        }
    }

    // ── update ───────────────────────────────────────────────────────

    static void tick() {
        // The time is read once, so every expiry in this pass compares against the same instant.
        double now = ClientState.now();
        // Removing through the iterator drops finished effects without disturbing the loop.
        for (var it = EFFECTS.iterator(); it.hasNext(); ) if (!it.next().tick()) it.remove();
        // Soot stamps expire 60 ticks after they were set.
        VolcanoClientState.SOOT.entrySet().removeIf(en -> now - en.getValue() > 60);
        // RAGING holds expiry times, so an entry goes once the clock has passed it.
        VolcanoClientState.RAGING.entrySet().removeIf(en -> en.getValue() < now);
        // drop flames that finished fading, or that have run too long
        VolcanoClientState.FLAMES.entrySet().removeIf(en -> en.getValue()[4] > 0
                && now - en.getValue()[4] > 6
                || now - en.getValue()[2] > 80);

        class_310 mc = mc();
        // The pruning above runs even without a world; only the particle spawning below needs one.
        if (mc.field_1687 == null) return;
        // fire at the fists and smoke off raging entities
        for (var en : VolcanoClientState.RAGING.entrySet()) {
            // Ids that are not loaded, or not living, are skipped this tick but kept until they
            // expire.
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (!(e instanceof class_1309 le)) continue;
            // me uses the same first-person test as Swirl and PalmGlow. When it holds, no flames
            // are drawn at the fists.
            boolean me = e == mc.method_1560() && mc.field_1690.method_31044().method_31034();
            if (!me)
                for (int s = -1; s <= 1; s += 2) {
                    class_243 f = fist(le, s, 1f);
                    // A random gate against 0.8 thins the flames so they flicker instead of
                    // streaming.
                    if (FlameFx.R.method_43057() < 0.8f)
                        Pyro.tongue(f.method_1031(Pyro.g() * 0.05, 0, Pyro.g() * 0.05),
                                        new class_243(0, 0.04, 0), 6 + FlameFx.R.method_43048(3))
                                .size(0.22f, 0.45f).heat(1.1f).fireEnd(0.9f).buoy(0.012f).turb(0.006f).emit();
                }
            // Smoke rises only on every third world tick, and only when PostFx.quality() is at
            // least 1.
            if (mc.field_1687.method_8510() % 3 == 0 && PostFx.quality() >= 1)
                Pyro.smoke(e.method_19538().method_1031(0, e.method_17682() * 0.85, 0).method_1020(e.method_5720().method_1021(0.3)),
                                new class_243(Pyro.g() * 0.01, 0.07, Pyro.g() * 0.01), 30)
                        .size(0.3f, 1.2f).alpha(0.55f).albedo(0x2C2220).heat(0.5f).buoy(0.004f).emit();
        }
    }

    /**
     * world position of a body's fist at the given side
     */
    static class_243 fist(class_1309 le, int side, float td) {
        // The fist lies 0.38 to the side along the angle from method_43078, at 0.42 of the body
        // height; side -1 or 1 picks the hand.
        class_243 p = le.method_30950(td);
        float ar = (float) Math.toRadians(-le.method_43078());
        return p.method_1031(Math.cos(ar) * side * 0.38, le.method_17682() * 0.42, Math.sin(ar) * side * 0.38);
    }

    // ── lights + render ──────────────────────────────────────────────

    static void lights(float td) {
        // Effects add their lights before the world check, so that step does not depend on a
        // world.
        for (Effect e : EFFECTS) e.light(td);
        class_310 mc = mc();
        if (mc.field_1687 == null) return;
        double time = ClientState.time(td);
        // raging bodies glow
        for (var en : VolcanoClientState.RAGING.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            // Raging bodies glow at half their height, with a slow pulse in intensity.
            JogoLight.add(e.method_30950(td).method_1031(0, e.method_17682() * 0.5, 0),
                    4.5f, 0.45f * (0.85f + 0.15f * class_3532.method_15374((float) (time * 2.3))), 0xFF5020);
        }
    }

    static void render(class_4587 ms, class_4184 cam, float td) {
        class_310 mc = mc();
        if (mc.field_1687 == null) return;
        double time = ClientState.time(td);
        // Every queued effect draws first; the hand glow is drawn last.
        for (Effect e : EFFECTS) e.render(ms, cam, td);

        // first-person hand glow
        if (time < handGlowUntil && mc.field_1690.method_31044().method_31034() && mc.field_1724 != null) {
            // The glow fades over its last 6 time units. With 3 left, alpha is 3/6 = 0.5.
            float a = (float) class_3532.method_15350((handGlowUntil - time) / 6.0, 0, 1);
            // fwd and up are both built from the camera's two angles, up by lowering the first
            // angle by 90. side is their cross product.
            class_243 fwd = class_243.method_1030(cam.method_19329(), cam.method_19330());
            class_243 up = class_243.method_1030(cam.method_19329() - 90, cam.method_19330());
            class_243 side = fwd.method_1036(up).method_1029();
            var bb = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, false);
            // Two sprites, for s = -1 and 1, sit 0.75 ahead, 0.42 to each side and 0.42 down. s
            // also shifts the pulse phase so the two flicker apart.
            for (int s = -1; s <= 1; s += 2) {
                Draw.billboard(bb, ms, cam, fwd.method_1021(0.75).method_1019(side.method_1021(0.42 * s)).method_1019(up.method_1021(-0.42)),
                        0.32f, 0.32f, 0, 0, 0, 1, 1,
                        Draw.argb(0.5 * a * (0.85f + 0.15f * class_3532.method_15374((float) (time * 1.7 + s))), handColor));
            }
            // Each batch begun with Draw.glow is closed with Draw.end before another starts, the
            // pattern every effect below follows.
            Draw.end();
        }
    }

    static void beforePost(float td) {
        class_310 mc = mc();
        // Needs a player as well as a world, unlike render.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        double time = ClientState.time(td);
        class_243 camPos = mc.field_1773.method_19418().method_19326();

        // ── heat haze ──
        var hz = new ArrayList<float[]>();
        // Each stored flame adds haze. An unlit flame adds one small spot at its origin; a lit
        // flame adds two spots along its direction, at 4 and 9, raised 0.6 and 1.2.
        for (var en : VolcanoClientState.FLAMES.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e == null) continue;
            if (en.getValue()[3] < 0.5f) {
                haze(hz, FlameFx.origin(e, td), 0.5f, 1.2f, 0, camPos);
                continue;
            }
            class_243 d = VolcanoClientState.flameDir(en.getValue(), time);
            haze(hz, FlameFx.origin(e, td).method_1019(d.method_1021(4)).method_1031(0, 0.6, 0), 1f, 5f, 0.3f, camPos);
            haze(hz, FlameFx.origin(e, td).method_1019(d.method_1021(9)).method_1031(0, 1.2, 0), 0.7f, 5f, 0.6f, camPos);
        }
        // A vent adds haze when in phase 1 with mode 0, 4.5 along its normal. In phase 0 it adds a
        // smaller spot during the last 8 ticks before warn, and only if aimView allows its owner.
        for (VentEntity v : VentFx.vents()) {
            if (v.phase() == 1 && v.mode() == 0)
                haze(hz, v.method_19538().method_1019(v.normal().method_1021(4.5)), 0.9f, 4.5f, 1, camPos);
            else if (v.phase() == 0 && v.field_6012 > v.warn() - 8 && VolcanoClientState.aimView(v.ownerId()))
                haze(hz, v.method_19538().method_1019(v.normal().method_1021(1.0)), 0.55f, 2.2f, 0.5f, camPos);
        }
        // MagmaView adds its own haze, then each effect appends through its haze hook.
        MagmaView.haze(hz, camPos);
        for (Effect e : EFFECTS) e.haze(hz, camPos);
        for (var en : VolcanoClientState.RAGING.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(en.getKey());
            if (e != null)
                haze(hz, e.method_30950(td).method_1031(0, e.method_17682() * 0.8, 0), 0.45f, 1.4f, 0.8f, camPos);
        }
        // meteor haze and vignette
        float vig = 0;
        // Meteors in phase 2 or later add nothing. Others add haze below the rock and raise the
        // vignette when method_1025 to the camera is below 4496. Phase 1 gives 0.3; otherwise
        // field_6012 = 40 gives 0.18 + 0.1 × 0.5 = 0.23.
        for (MeteorEntity m : MeteorFx.meteors()) {
            if (m.phase() >= 2) continue;
            haze(hz, m.method_19538().method_1031(0, -MeteorEntity.rockRadius(m.radius()), 0),
                    0.8f, MeteorEntity.rockRadius(m.radius()) * 2, 0.4f, camPos);
            if (m.method_19538().method_1025(camPos) < 4496) {
                vig = Math.max(vig, m.phase() == 1 ? 0.3f
                        : 0.18f + 0.1f * class_3532.method_15363(m.field_6012 / 80f, 0, 1));
            }
        }
        // Rising meteors closer than 80 × 80 by method_1025 ramp the vignette from 0 to 0.12 over
        // 20 time units after their start stamp m[5].
        for (var m : MeteorFx.RISING.values())
            if (new class_243(m[0], m[1], m[2]).method_1025(camPos) < 80 * 80)
                vig = Math.max(vig, 0.12f * (float) class_3532.method_15350((time - m[5]) / 20.0, 0, 1));
        // Never lowers a vignette other code has already set; the value is scaled by 0.9, so 0.3
        // becomes 0.27.
        if (vig > 0) PostFx.toneVignette = Math.max(PostFx.toneVignette, vig * 0.9f);
        int quality = PostFx.quality();
        // Quality 0 keeps the vignette but writes no haze slots.
        if (quality == 0) return;
        // Sorted by strength, strongest first, so only the top 3 spots (4 at quality 2 or more)
        // reach PostFx.
        hz.sort((a, b) -> Float.compare(b[2], a[2]));
        int cap = quality >= 2 ? 4 : 3;
        for (int i = 0; i < Math.min(cap, hz.size()); i++) {
            float[] s = hz.get(i), sl = PostFx.haze[i];
            sl[0] = s[0];
            sl[1] = s[1];
            sl[2] = s[3]; // entries are (u, v, strength, size, dist, tall); slots take (u, v, size, strength)
            sl[3] = s[2];
            PostFx.hazeTall[i] = s[5];
        }
        // Records the most slots filled by any call; it only ever increases here.
        hazeSlotsUsed = Math.max(hazeSlotsUsed, Math.min(cap, hz.size()));
    }

    static int hazeSlotsUsed; // high-water mark of haze slots used

    /**
     * Adds one screen-space entry. It returns with nothing added beyond 48 units, or when
     * projection fails or lands more than 0.3 outside the 0 to 1 screen range.
     */
    static void haze(List<float[]> out, class_243 at, float k, float size, float tall, class_243 camPos) {
        double d = at.method_1022(camPos);
        if (d > 48) return;
        float[] sp = Fx.project(at);
        if (sp == null || sp[0] < -0.3f || sp[0] > 1.3f || sp[1] < -0.3f || sp[1] > 1.3f) return;
        // Screen size shrinks with distance. Size 5 at 10 units gives 5 / 10 × 0.9 = 0.45, kept
        // within 0.05 and 0.7; distances below 1 count as 1.
        float s = (float) class_3532.method_15350(size / Math.max(1, d) * 0.9, 0.05, 0.7);
        // Strength falls off linearly with distance but never below 0.15 of k. At 24 units it is k
        // × (1 − 24/48) = k × 0.5.
        out.add(new float[]{
                sp[0], sp[1], k * (float) class_3532.method_15350(1 - d / 48, 0.15, 1), s, (float) d, tall});
    }

    // ── primitives ───────────────────────────────────────────────────

    static void ring(class_243 p, class_243 n, int rgb, float r0, float r1, int life, float w) {
        // Queues one ring in the plane whose normal is n.
        add(new ThinRing(p, n, rgb, r0, r1, life, w));
    }

    static void groundRing(class_243 p, int rgb, float r0, float r1, int life, float w) {
        // Looks up to 2.5 below p for ground. With none found, the ring becomes a pair of tilted
        // air rings.
        class_243 g = GroundFx.ground(p, 2.5);
        if (g == null) {
            airRing(p, rgb, r0, r1, life, w);
            return;
        }
        // Set 0.015 below the found surface and flagged as ground, so render draws it through
        // JogoGround.ringLine.
        ThinRing r = new ThinRing(new class_243(g.field_1352, g.field_1351 - 0.015, g.field_1350), new class_243(0, 1, 0), rgb, r0, r1, life, w);
        r.ground = true;
        add(r);
    }

    /**
     * With no ground below: two tilted rings crossing at the point.
     */
    static void airRing(class_243 p, int rgb, float r0, float r1, int life, float w) {
        // Both rings tilt 38 degrees from vertical, with headings 90 degrees apart from a random
        // start, so they cross at p.
        double a0 = FlameFx.R.method_43058() * Math.PI;
        double tilt = Math.toRadians(38);
        for (int i = 0; i < 2; i++) {
            double a = a0 + i * Math.PI / 2;
            class_243 n = new class_243(Math.sin(tilt) * Math.cos(a), Math.cos(tilt), Math.sin(tilt) * Math.sin(a));
            // Each ring is 0.7 the size and 0.8 the life, but lives at least 4 ticks: life 7 gives
            // (int) 5.6 = 5.
            add(new ThinRing(p, n, rgb, r0 * 0.7f, r1 * 0.7f, Math.max(4, (int) (life * 0.8f)), w));
        }
    }

    @Environment(EnvType.CLIENT)
    static final class ThinRing implements Effect {
        /**
         * u and w span the ring's plane; both are perpendicular to its normal.
         */
        final class_243 p, u, w;
        final int rgb, life;
        final float r0, r1, width;
        int age;
        boolean ground;

        ThinRing(class_243 p, class_243 n, int rgb, float r0, float r1, int life, float width) {
            this.p = p;
            this.rgb = rgb;
            this.r0 = r0;
            this.r1 = r1;
            this.life = life;
            this.width = width;
            // A zero normal falls back to up. The helper axis is x when the normal is nearly
            // vertical, so the cross product never vanishes.
            class_243 nn = n.method_1027() < 1e-6 ? new class_243(0, 1, 0) : n.method_1029();
            u = nn.method_1036(Math.abs(nn.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
            w = nn.method_1036(u).method_1029();
        }

        public boolean tick() {
            // Lives life ticks: with life 7, the seventh call returns false.
            return ++age < life;
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            // t runs from 0 to 1 over the life. The radius eases from r0 to r1 through
            // Easing.outCubic, while the width thins to 40% and alpha falls to zero.
            double t = (age + td) / life;
            if (t >= 1) return;
            double r = r0 + (r1 - r0) * Easing.outCubic(t);
            if (ground) {
                // Ground rings use r × 10 segments, bounded to 24..128, and return after closing
                // their own batch.
                JogoGround.ringLine(Draw.glow(Draw.LINE, Draw.Blend.ADD, true), ms.method_23760().method_23761(),
                        cam.method_19326(), p, r, (int) class_3532.method_15350(r * 10, 24, 128), 1.0, 0.03,
                        (float) (width * (1 - 0.6 * t)), Draw.argb(1 - t, t < 0.25 ? 0xFFF6D8 : rgb), GroundFx.NEAR,
                        "jogo.ring");
                Draw.end();
                return;
            }
            // Air ring points are built relative to the camera, with r × 8 segments bounded to
            // 24..96.
            class_243 cc = p.method_1020(cam.method_19326());
            var pts = new ArrayList<class_243>();
            int n = (int) class_3532.method_15350(r * 8, 24, 96);
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n;
                pts.add(cc.method_1019(u.method_1021(Math.cos(a) * r)).method_1019(w.method_1021(Math.sin(a) * r)));
            }
            // near-white for the first quarter of its life, then the ring colour
            Draw.ribbon(Draw.glow(Draw.LINE, Draw.Blend.ADD, true), ms.method_23760().method_23761(), pts,
                    (float) (width * (1 - 0.6 * t)), 0, true, Draw.argb(1 - t, t < 0.25 ? 0xFFF6D8 : rgb));
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Flash implements Effect {
        final class_243 p;
        final float size, lightR, lightI;
        final int life;
        int age;

        Flash(class_243 p, float size, int life, float lightR, float lightI) {
            this.p = p;
            this.size = size;
            this.life = life;
            this.lightR = lightR;
            this.lightI = lightI;
        }

        /**
         * Stays alive 6 ticks past its drawn life, so its light keeps fading after the sprite is
         * gone.
         */
        public boolean tick() {
            return ++age < life + 6;
        }

        public void light(float td) {
            // Light falls with the square of the remaining fraction; halfway through life + 6 it
            // is at a quarter.
            float f = class_3532.method_15363(1 - (age + td) / (life + 6), 0, 1);
            JogoLight.add(p, lightR, lightI * f * f, 0xFFB060);
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            double t = age + td;
            // The sprite stops after life ticks, even though the effect lives on.
            if (t > life) return;
            float a = (float) (1 - t / life);
            // The outer halo is stronger in darkness: boost is 0.45 when day() is 1 and 1.0 when
            // it is 0.
            float boost = 0.45f + 0.55f * (1 - JogoLight.day());
            class_243 cc = p.method_1020(cam.method_19326());
            var bb = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
            // The white core grows from 0.8 to 1.2 of size as it fades.
            Draw.billboard(bb, ms, cam, cc, size * (0.8f + 0.4f * (float) t / life),
                    size * (0.8f + 0.4f * (float) t / life), 0, 0, 0, 1, 1, Draw.argb(0.95 * a, 0xFFF6D8));
            Draw.billboard(bb, ms, cam, cc, size * 2.4f, size * 2.4f, 0, 0, 0, 1, 1,
                    Draw.argb(0.3 * a * boost, 0xF06018));
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Swirl implements Effect {
        /**
         * The entity whose cast point the swirl follows; it is always non-null.
         */
        final class_1297 e;
        final int life;
        final int rgb;
        int age;

        Swirl(class_1297 e, int life, int rgb) {
            this.e = e;
            this.life = life;
            this.rgb = rgb;
        }

        /**
         * Both the embers and the glow follow CraterCaster.castPoint on the entity.
         */
        class_243 hands(float td) {
            return CraterCaster.castPoint(e, td);
        }

        public boolean tick() {
            // Ends as soon as method_31481 reports true for the entity.
            if (e.method_31481()) return false;
            class_243 h = hands(1f);
            // Three embers orbit 2.1 radians apart, stepping 0.6 per tick on a 0.35 radius with a
            // vertical wobble, and drift toward the centre.
            for (int i = 0; i < 3; i++) {
                double a = age * 0.6 + i * 2.1;
                class_243 o = new class_243(Math.cos(a) * 0.35, Math.sin(a * 1.3) * 0.15, Math.sin(a) * 0.35);
                QuateroParticle.spawnBudget("jogo_ember", h.method_1019(o), o.method_1021(-0.15).method_1031(0, 0.03, 0), 8)
                        .glow().size(0.1f, 0.03f).color(0xFFF6D8, rgb).stretch(1.5f);
            }
            // no flame at the hands when viewing this entity in first person
            if (e != mc().method_1560() || !mc().field_1690.method_31044().method_31034())
                Pyro.tongue(h.method_1031(Pyro.g() * 0.05, -0.05, Pyro.g() * 0.05),
                                new class_243(0, 0.03, 0), 6).size(0.14f, 0.3f).heat(1.1f).fireEnd(1).buoy(0.01f).emit();
            return ++age < life;
        }

        public void light(float td) {
            // The light grows linearly with age toward 0.45.
            JogoLight.add(hands(td), 3.5f, 0.45f * (age + td) / life, 0xFFA040);
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            class_243 cc = hands(td).method_1020(cam.method_19326());
            // The glow sprite grows and brightens over the life.
            float f = (age + td) / life;
            Draw.billboard(Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true), ms, cam, cc,
                    0.45f + 0.4f * f, 0.45f + 0.4f * f, 0, 0, 0, 1, 1, Draw.argb(0.35 + 0.5 * f, 0xFFD678));
            Draw.end();
        }
    }

    /**
     * Glow at the casting hand; its flames are hidden when viewing this entity in first person.
     */
    @Environment(EnvType.CLIENT)
    static final class PalmGlow implements Effect {
        final class_1297 e;
        int age;

        PalmGlow(class_1297 e) {
            this.e = e;
        }

        class_243 hand(float td) {
            // Uses method_43078 for living entities and method_36454 otherwise. The hand sits 0.4
            // toward the negative side, at 0.48 of the height, pushed 0.35 along method_5828.
            float ar = (float) Math.toRadians(-(e instanceof class_1309 le ? le.method_43078() : e.method_36454()));
            return e.method_30950(td)
                    .method_1031(Math.cos(ar) * -0.4, e.method_17682() * 0.48, Math.sin(ar) * -0.4)
                    .method_1019(e.method_5828(td).method_1021(0.35));
        }

        public boolean tick() {
            if (e.method_31481()) return false;
            if (e != mc().method_1560() || !mc().field_1690.method_31044().method_31034())
                for (int i = 0; i < 2; i++)
                    Pyro.tongue(hand(1).method_1031(Pyro.g() * 0.06, -0.04, Pyro.g() * 0.06),
                                    new class_243(0, 0.035, 0), 5 + FlameFx.R.method_43048(3))
                            .size(0.16f, 0.36f).heat(1.15f).fireEnd(1).buoy(0.012f).emit();
            // Fixed 10-tick life, separate from the entity.
            return ++age < 10;
        }

        public void light(float td) {
            // Eases in over the first 8 ticks, then holds at full for the rest.
            float ease = (float) Easing.outCubic(class_3532.method_15363((age + td) / 8, 0, 1));
            JogoLight.add(hand(td), 3 + 2 * ease, 0.4f + 0.5f * ease, 0xFFC070);
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            class_243 cc = hand(td).method_1020(cam.method_19326());
            float ease = (float) Easing.outCubic(class_3532.method_15363((age + td) / 8, 0, 1));
            // As with Flash, the orange halo is boosted as day() falls.
            float boost = 0.4f + 0.6f * (1 - JogoLight.day());
            var bb = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
            Draw.billboard(bb, ms, cam, cc, 0.3f + 0.35f * ease, 0.3f + 0.35f * ease, 0, 0, 0, 1, 1, Draw.argb(0.6 + 0.4 * ease, 0xFFF6D8));
            Draw.billboard(bb, ms, cam, cc, 1.1f * ease, 1.1f * ease, 0, 0, 0, 1, 1, Draw.argb(0.28 * ease * boost, 0xF06018));
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Shriek implements Effect {
        final class_1297 e;
        int age;

        Shriek(class_1297 e) {
            this.e = e;
        }

        public boolean tick() {
            // Lives up to 13 ticks, fewer if its entity is removed.
            return ++age < 13 && !e.method_31481();
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            class_243 cc = e.method_30950(td).method_1020(cam.method_19326());
            var bb = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
            for (int i = 0; i < 3; i++) {
                // Three pulses start 4 ticks apart and each spans 6 ticks. The third runs from age
                // 8 to 14, so the 13-tick life cuts it short.
                double t = (age + td - i * 4) / 6.0;
                if (t < 0 || t > 1) continue;
                Draw.billboard(bb, ms, cam, cc, (float) (0.3 + 0.9 * t), (float) (0.3 + 0.9 * t), 0, 0, 0, 1, 1,
                        Draw.argb(0.8 * (1 - t), 0xFFE8A0));
            }
            // blinking white core
            if (age / 2 % 2 == 0)
                Draw.billboard(bb, ms, cam, cc, 0.5f, 0.5f, 0, 0, 0, 1, 1, Draw.argb(0.9, 0xFFFFFF));
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Swell implements Effect {
        final class_1297 e;
        /**
         * Radius of the ground ring drawn under the body.
         */
        final float r;
        int age;

        Swell(class_1297 e, float r) {
            this.e = e;
            this.r = r;
        }

        public boolean tick() {
            if (e.method_31481()) return false;
            // Light smoke curls up at the feet on a random share of ticks.
            if (FlameFx.R.method_43057() < 0.6f)
                Pyro.smoke(e.method_19538().method_1031(Pyro.g() * 0.4, 0.1, Pyro.g() * 0.4),
                                new class_243(0, 0.05, 0), 14).size(0.3f, 1).alpha(0.35f).albedo(0xD8D4CE).heat(0.6f).emit();
            // Nine-tick life.
            return ++age < 9;
        }

        public void light(float td) {
            // f ramps from 0 to 1 over 8 ticks and drives the light, the glow and the ground
            // marks.
            float f = class_3532.method_15363((age + td) / 8, 0, 1);
            JogoLight.add(e.method_30950(td).method_1031(0, 1, 0), 4 + 2 * f, 0.4f + 0.6f * f, 0xFF3A18);
        }

        public void haze(List<float[]> out, class_243 cam) {
            // Haze sits at 0.6 of the body height.
            VolcanoFx.haze(out, e.method_19538().method_1031(0, e.method_17682() * 0.6, 0), 0.7f, 2, 0.6f, cam);
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            class_243 p = e.method_30950(td);
            float f = class_3532.method_15363((age + td) / 8, 0, 1);
            float boost = 0.45f + 0.55f * (1 - JogoLight.day());
            Draw.billboard(Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true), ms, cam,
                    p.method_1020(cam.method_19326()).method_1031(0, e.method_17682() * 0.6, 0), 2.0f + f, 2.4f + f, 0, 0, 0, 1, 1,
                    Draw.argb((0.18 + 0.3 * f) * boost, 0xC81E10));
            Draw.end();

            // ground crack and rings, only where aimView allows
            if (!VolcanoClientState.aimView(e.method_5628())) return;
            class_243 cam2 = cam.method_19326();
            // NaN from JogoGround.below means no ground within 2.5, so no crack or rings are
            // drawn.
            double gy = JogoGround.below(GroundFx.NEAR, p, 2.5);
            if (Double.isNaN(gy)) return;
            class_243 g = new class_243(p.field_1352, gy, p.field_1350);
            var crack = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
            float flick = 0.6f + 0.4f * class_3532.method_15374((float) ((age + td) * 1.4));
            // The crack grows from 0.8r to 1.6r as f rises, and its rotation comes from the entity
            // id, so each body's crack keeps the same shape.
            JogoGround.flat(crack, ms, g, cam2, r * 1.6f * (0.5f + 0.5f * f),
                    e.method_5628() * 0.7f, Draw.argb((0.4 + 0.5 * f) * flick, 0xFF4020),
                    GroundFx.NEAR, 0.6, "jogo.rage_crack");
            Draw.end();
            var line = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            var m = ms.method_23760().method_23761();
            JogoGround.ringLine(line, m, cam2, g, r, 48, 1, 0.06,
                    0.22f, Draw.argb(0.6 + 0.4 * f, 0xFF4020), GroundFx.NEAR, "jogo.rage_ring");
            // wider, fainter halo on the same ring
            JogoGround.ringLine(line, m, cam2, g, r, 48, 1, 0.06,
                    0.8f, Draw.argb(0.22 * f, 0xFF3010),
                    GroundFx.NEAR, "jogo.rage_ring");
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT)
    static final class RageBurst implements Effect {
        final class_1297 e;
        final class_243 p;
        final float r;
        final double gy;
        int age;

        RageBurst(class_1297 e, float r) {
            this.e = e;
            // The position is captured once, so the burst stays where it started even if the body
            // moves.
            this.p = e.method_19538();
            this.r = r;
            this.gy = JogoGround.below(GroundFx.NEAR, p, 2.5);
            // fire pluming straight up out of the body
            class_243 top = p.method_1031(0, e.method_17682() * 0.85, 0);
            // All particles, debris and the flash are created here, once, when the burst is built.
            for (int i = Pyro.q(30, 18, 8); i-- > 0; )
                Pyro.fire(top.method_1031(Pyro.g() * 0.3, 0, Pyro.g() * 0.3),
                                new class_243(Pyro.g() * 0.12, 0.5 + Pyro.f() * 0.45, Pyro.g() * 0.12),
                                12 + Pyro.R.method_43048(7))
                        .size(0.6f, 2.2f + Pyro.f()).heat(1.2f).fireEnd(0.68f).buoy(0.01f).drag(0.9f)
                        .turb(0.03f).albedo(0x2A2220).emit();
            // a ring of smoke rolling outward
            for (int i = Pyro.q(24, 16, 8), k = 0; k < i; k++) {
                // Even spacing around the circle plus a small random jitter.
                double a = (double) k / i * Math.PI * 2 + Pyro.f() * 0.2;
                class_243 d = new class_243(Math.cos(a), 0, Math.sin(a));
                Pyro.smoke(p.method_1019(d.method_1021(0.8)).method_1031(0, 0.3, 0),
                                d.method_1021(0.38 + Pyro.f() * 0.15).method_1031(0, 0.02, 0),
                                30 + Pyro.R.method_43048(12))
                        .size(1, 3).heat(0.7f).alpha(0.85f).albedo(0x2C2220).drag(0.88f).buoy(0.003f).emit();
            }
            Debris.burst(p.method_1031(0, 0.4, 0), Pyro.q(8, 5, 2), 0.5, 0.16f, 0.34f, 0.7, 40);
            // The flash is added during construction, before this burst is itself added, so it
            // comes earlier in EFFECTS.
            add(new Flash(top, 2.4f, 4, 10, 1.4f));
        }

        public boolean tick() {
            // Sixteen-tick life.
            return ++age < 16;
        }

        public void light(float td) {
            // The light fades linearly to zero over the 16 ticks.
            float f = class_3532.method_15363(1 - (age + td) / 16, 0, 1);
            JogoLight.add(p.method_1031(0, 1.5, 0), 8, 1.0f * f, 0xFF5020);
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            // Three flame pillars at x offsets of -0.35, 0 and 0.35 shrink from 2.6 tall as t
            // rises. They are drawn only while t < 0.6, about the first 9.6 ticks.
            double t = (age + td) / 16f;
            class_243 cc = p.method_1020(cam.method_19326());
            if (t < 0.6)
                for (int i = -1; i <= 1; i++) {
                    class_243 base = cc.method_1031(i * 0.35, 1.3, 0);
                    FlameFx.pillar(ms, base, base.method_1031(0, 2.6 * (1 - t), 0),
                            0.7f, 1.2f, ClientState.time(td), 1f, (float) t, 31 + i, 0);
                }
        }
    }

    /**
     * Scorch mark on the ground or on a wall; it smoulders while hot and fades when its
     * ground or wall goes away.
     */
    @Environment(EnvType.CLIENT)
    static final class Scorch implements Effect {
        /**
         * Follows the anchor as it is re-found.
         */
        class_243 p;
        /**
         * Surface normal; floor marks share the UP instance.
         */
        final Vector3f n;
        /**
         * rot is a random turn in radians, used to vary the mark and its cracks.
         */
        final float size, rot;
        final int life;
        final int ember; // hot phase: drives the glow, smoke and embers
        /**
         * Ticks lived, compared against ember for the hot phase and life for removal.
         */
        int age;
        @Nullable
        GroundSnap.Anchor anchor; // null ⇒ wall soot
        @Nullable // null ⇒ floor
        final class_2338 wall;
        final boolean deep;
        /**
         * Multiplies the drawn alpha: 1 is fully supported and 0 means the surface is gone.
         */
        float support = 1;
        /**
         * Last wall check result, refreshed every 10 ticks in tick.
         */
        boolean wallOk = true;

        private Scorch(class_243 p, Vector3f n, float size, int life,
                       @Nullable GroundSnap.Anchor anchor, @Nullable class_2338 wall, boolean deep) {
            this.p = p;
            this.n = n;
            this.size = size;
            this.life = life;
            this.anchor = anchor;
            this.wall = wall;
            this.deep = deep;
            // Random rotation of up to about one full turn.
            rot = FlameFx.R.method_43057() * 6.283f;
            // The hot phase is a third of life, capped at 120: life 360 gives 120, and life 300
            // gives 100.
            ember = Math.min(120, life / 3);
        }

        /**
         * A mark anchored to the floor, or on a solid wall block, or nothing.
         */
        static @Nullable Scorch make(class_243 p, Vector3f n, float size, int life, double reach, boolean crater) {
            // Any normal with y above 0.9 counts as a floor.
            if (n.y > 0.9f) {
                // Crater marks pass 10 where other marks pass 0.6; fluid surfaces are rejected.
                var a = GroundFx.anchor(p, reach, crater ? 10 : 0.6, GroundSnap.Fluid.REJECT);
                if (a == null) return null; // no ground ⇒ drop, not float
                // Raised 0.015 above the anchor.
                return new Scorch(new class_243(a.x, a.y + 0.015, a.z), n, size, life, a, null, crater);
            }
            class_638 w = mc().field_1687;
            if (w == null) return null;
            // The wall block is taken 0.1 behind p, against the normal.
            var wp = class_2338.method_49637(p.field_1352 - n.x * 0.1, p.field_1351 - n.y * 0.1, p.field_1350 - n.z * 0.1);
            if (!GroundSnap.solid(w, wp)) return null; // nothing to mark
            return new Scorch(p, n, size, life, null, wp, crater);
        }

        GroundSnap.Field field() {
            // Deep marks, or marks larger than 4, use the wide field.
            return !deep && !(size > 4) ? GroundFx.MARK : JogoGround.SCORCH_WIDE;
        }

        public boolean tick() {
            if (anchor != null) {
                // Floor support comes from GroundFx.tick on the anchor every tick.
                support = GroundFx.tick(anchor);
                // a deep mark that lost its ground searches again from above every 10 ticks
                if (!anchor.grounded && deep && age % 10 == 0) {
                    // The search starts 1.6 above yRef with reach 11.6, and the new anchor starts
                    // from the old support value.
                    var re = GroundFx.anchor(new class_243(anchor.x, anchor.yRef + 1.6, anchor.z),
                            11.6, 10, GroundSnap.Fluid.REJECT);
                    if (re != null) {
                        re.support = support;
                        anchor = re;
                    }
                }
                // The drawn position follows the anchor, raised the same 0.015 as in make.
                p = new class_243(anchor.x, anchor.y + 0.015, anchor.z);
                // A floor mark goes once support is gone, the anchor is ungrounded and it is older
                // than 20 ticks.
                if (support <= 0 && !anchor.grounded && age > 20) return false;
            } else if (wall != null) {
                // Wall solidity is rechecked every 10 ticks; support then moves toward wallOk in
                // steps of 0.15 through GroundSnap.follow.
                if (age % 10 == 0 && mc().field_1687 != null)
                    wallOk = GroundSnap.solid(mc().field_1687, wall);
                support = GroundSnap.follow(support, wallOk, 0.15f);
                if (support <= 0 && !wallOk) return false; // the wall is gone, and with it the mark
            }
            // smoulder while hot
            if (age < ember && PostFx.quality() >= 1) {
                // fade runs from 1 to 0 over the hot phase and scales both chances. Smoke chance
                // also grows with size, up to twice as much for sizes of 2 and above.
                float fade = 1 - (float) age / ember;
                if (FlameFx.R.method_43057() < 0.12f * fade * Math.min(2, size))
                    Pyro.smoke(p.method_1031(Pyro.g() * size * 0.25, 0.1, Pyro.g() * size * 0.25),
                                    new class_243(Pyro.g() * 0.01, 0.045, Pyro.g() * 0.01), 30 + FlameFx.R.method_43048(15))
                            .size(0.25f, 1).alpha(0.35f + 0.2f * fade).albedo(0x3A3230).heat(0.5f * fade).buoy(0.003f).turb(0.006f).floor().emit();
                if (FlameFx.R.method_43057() < 0.08f * fade)
                    QuateroParticle.spawnBudget("jogo_ember", p.method_1031(Pyro.g() * size * 0.25, 0.05, Pyro.g() * size * 0.25),
                                    new class_243(Pyro.g() * 0.01, 0.06, Pyro.g() * 0.01), 20).glow().size(0.08f, 0.02f).color(0xFFD678, 0x9A220C).drag(0.96f);
            }
            // Ends after life ticks unless support loss ended it earlier.
            return ++age < life;
        }

        /**
         * While hot, the light sits 0.4 out along the normal and fades linearly over the hot
         * phase.
         */
        public void light(float td) {
            // light only while hot
            if (age < ember)
                JogoLight.add(new class_243(p.field_1352 + n.x * 0.4, p.field_1351 + n.y * 0.4, p.field_1350 + n.z * 0.4),
                        size * 0.9f, 0.3f * (1 - (age + td) / ember), 0xF04010);
        }

        public void render(class_4587 ms, class_4184 cam, float td) {
            // f is the share of life used, driving the final fade.
            double f = (age + td) / life;
            class_243 camPos = cam.method_19326();
            class_243 cc = p.method_1020(camPos);
            if (cc.method_1027() > 96.0 * 96.0) return; // too far away
            // Full opacity until 75% of life, then linear to zero: at f = 0.875 alpha is 0.125 /
            // 0.25 = 0.5.
            float a = (float) (f > 0.75 ? (1 - f) / 0.25 : 1);
            a *= support; // dissolves as the grounding is lost
            if (a <= 0.004f) return;
            // Floor marks draw through JogoGround.flat at the anchor; wall marks draw through
            // Draw.oriented at the camera-relative point, facing n.
            boolean floor = anchor != null;
            class_243 surf = floor ? new class_243(anchor.x, anchor.y, anchor.z) : null;
            // Deep marks pass depth 1 to the ground drawing, others 0.
            double depth = deep ? 1 : 0;
            var cb = Draw.glow(JogoDraw.SCORCH, Draw.Blend.ALPHA, true);
            if (floor)
                JogoGround.flat(cb, ms, surf, camPos, size, rot,
                        Draw.argb(0.82 * a, 0xFFFFFF), field(), depth, "jogo.scorch");
            else
                Draw.oriented(cb, ms, cc, n, size, Draw.argb(0.82 * a, 0xFFFFFF));
            Draw.end();

            // glowing cracks while cooling; weaker on large marks and in daylight
            double ce = (age + td) / ember;
            if (ce < 1) {
                // cool is the remaining hot fraction, cut to 40% on marks larger than 3, then
                // scaled by the darkness factor and by support.
                float cool = (float) (1 - ce) * (size > 3 ? 0.4f : 1) * (0.45f + 0.55f * (1 - JogoLight.day())) * support;
                float flick = 0.75f + 0.25f * class_3532.method_15374((float) ((age + td) * 0.5 + rot * 3));
                // The colour steps down as cool falls: one colour above 0.7, another above 0.35,
                // and the darkest below.
                int col = cool > 0.7f ? 0xFFD678 : cool > 0.35f ? 0xF06018 : 0x9A220C;
                var cr = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
                if (floor) {
                    // The cracks sit 0.006 above the scorch, drawn at 0.75 of its size and turned
                    // by rot × 1.7.
                    ms.method_22903();
                    ms.method_22904(0, 0.006, 0);
                    JogoGround.flat(cr, ms, surf, camPos, size * 0.75f, rot * 1.7f,
                            Draw.argb(0.75 * cool * flick, col), field(), depth, "jogo.ember");
                    ms.method_22909();
                } else {
                    Draw.oriented(cr, ms, cc.method_1031(n.x * 0.006, n.y * 0.006, n.z * 0.006), n,
                            size * 0.75f, Draw.argb(0.75 * cool * flick, col));
                }
                Draw.end();
            }
        }
    }
}
