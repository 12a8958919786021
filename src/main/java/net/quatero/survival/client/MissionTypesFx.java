/*
 * Registers renderers for the two mission entities, installs tick as the per-entity effect hook in
 * MissionTasks and receives hint packets. A hint packet becomes Delayed entries in QUEUE, two
 * world ticks apart, and queue spawns each entry's particles at the end of a client tick once its
 * time has come. tick sends cursed objects to object and civilians to civilian; both scale
 * particle counts by PostFx.quality. QUEUE and PREV hold world-specific state, which worldChanged
 * empties.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.survival.mission.Civilian;
import net.quatero.survival.mission.CursedObject;
import net.quatero.survival.mission.MissionEntities;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.MissionTasks;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Client effects for the mission entities and for the hint trail sent by the server.
 * Clue points are snapped to the ground via {@link GroundFx}.
 */
@Environment(EnvType.CLIENT)
public final class MissionTypesFx {
    private MissionTypesFx() {}

    static final int TRACE = 0x2A0F3A, TRACE_HI = 0x8A4AC8, PAPER = 0xF2E6C8, GOLD = 0xE9C46A,
        INK = 0x1A0A20, WOOD = 0x5A3420, DAWN = 0xFFF2D0, DAWN2 = 0xFFC878;

    /**
     * One shared Random supplies every scatter offset, lifetime jitter and spark roll in this
     * class.
     */
    private static final Random R = new Random();
    /** Last seen state per cursed object id, to detect state changes. */
    private static final Map<Integer, Byte> PREV = new HashMap<>();

    public static void init() {
        EntityRendererRegistry.register(MissionEntities.CIVILIAN, CivilianRenderer::new);
        EntityRendererRegistry.register(MissionEntities.CURSED_OBJECT, CursedObjectRenderer::new);
        MissionTasks.clientFx = MissionTypesFx::tick;
        // The packet holds a VarInt count, that many float x/y/z triples for the trail points,
        // then one triple for the target. The buffer is read here in full, and hint is handed to
        // client.execute because it touches the world and QUEUE.
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.HINT, (client, handler, buf, sender) -> {
            int n = buf.method_10816();
            List<class_243> pts = new ArrayList<>();
            for (int i = 0; i < n; i++) pts.add(new class_243(buf.readFloat(), buf.readFloat(), buf.readFloat()));
            class_243 to = new class_243(buf.readFloat(), buf.readFloat(), buf.readFloat());
            client.execute(() -> hint(pts, to));
        });
        ClientTickEvents.END_CLIENT_TICK.register(MissionTypesFx::queue);
    }

    /** Snaps a clue point to the ground near it, or keeps it as is when none is found. */
    static class_243 clueGround(class_243 a) {
        // The lookup starts 0.6 blocks above the clue point, with 1.8 as the range argument; a
        // null result falls back to the unsnapped point.
        class_243 f = GroundFx.at(a.method_1031(0, 0.6, 0), 1.8);
        return f != null ? f : a;
    }

    /** Drops queued motes and remembered states, which belong to the previous world. */
    static void worldChanged() { QUEUE.clear(); PREV.clear(); }

    // ══════════════════════════ hint trail ══════════════════════════

    @Environment(EnvType.CLIENT) private record Delayed(long at, class_243 pos, class_243 vel, boolean end) {}
    /**
     * hint reaches QUEUE through client.execute and queue runs from the client tick event, so both
     * use it on the client thread.
     */
    private static final List<Delayed> QUEUE = new ArrayList<>();
    /** Counters of hints received and particles spawned. */
    public static int hints, motes;

    /**
     * Each snapped point drifts toward the next snapped point, and the last one toward the target.
     * For example, three points received at world time 100 are scheduled for 100, 102 and 104, and
     * only the third is flagged as the end.
     */
    static void hint(List<class_243> pts, class_243 to) {
        var mc = class_310.method_1551();
        // Without a world there is no clock to schedule against, so the hint is dropped and not
        // counted.
        if (mc.field_1687 == null) return;
        hints++;
        long now = mc.field_1687.method_8510();
        for (int i = 0; i < pts.size(); i++) {
            class_243 at = clueGround(pts.get(i));
            class_243 dir = (i + 1 < pts.size() ? clueGround(pts.get(i + 1)) : to).method_1020(at);
            // Points that snap to the same spot get zero velocity instead of a normalized
            // direction; other points get a velocity of length 0.035 along the direction.
            class_243 vel = dir.method_1027() < 1e-4 ? class_243.field_1353 : dir.method_1029().method_1021(0.035);
            QUEUE.add(new Delayed(now + i * 2L, at, vel, i == pts.size() - 1));
        }
    }

    /** Spawns queued hint motes once their tick arrives, scattered around each point and
     *  drifting toward the next one. */
    private static void queue(class_310 mc) {
        // While paused the queue is kept and resumes later; only the loss of the world clears it.
        if (mc.field_1687 == null || mc.method_1493()) {
            if (mc.field_1687 == null) QUEUE.clear();
            return;
        }
        long now = mc.field_1687.method_8510();
        int q = PostFx.quality();
        var it = QUEUE.iterator();
        while (it.hasNext()) {
            var d = it.next();
            // Entries that are not yet due stay in place for a later tick.
            if (d.at > now) continue;
            it.remove();
            // wisps scattered around the point, then two glow motes on it
            int n = q == 0 ? 2 : q == 1 ? 3 : 5;
            for (int i = 0; i < n; i++) {
                QuateroParticle.spawn("curse_wisp", d.pos.method_1031(
                        (R.nextDouble() - 0.5) * 0.7, 0.05 + R.nextDouble() * 0.2, (R.nextDouble() - 0.5) * 0.7),
                    d.vel.method_1031(0, 0.004, 0), 34 + R.nextInt(14)).size(0.35f, 0.6f)
                    .color(0x5A2A80, 0x1A0A28).alpha(0.75f).fade(0.2f, 0.5f).drag(0.96f);
                motes++;
            }
            QuateroParticle.spawn("glow_mote", d.pos.method_1031(0, 0.12, 0), d.vel.method_1021(0.5), 30)
                .glow().size(0.22f, 0.08f).color(0xC080FF, TRACE_HI).alpha(0.85f).fade(0.15f, 0.6f);
            QuateroParticle.spawn("glow_mote", d.pos.method_1031((R.nextDouble() - 0.5) * 0.4, 0.2,
                    (R.nextDouble() - 0.5) * 0.4), new class_243(0, 0.03, 0), 26)
                .glow().size(0.07f, 0.02f).color(0xE0B8FF, TRACE_HI).alpha(0.9f);
            motes += 2;
            if (d.end) {   // the last point gets a larger glow
                QuateroParticle.spawn("glow_mote", d.pos.method_1031(0, 0.4, 0), new class_243(0, 0.02, 0), 30)
                    .glow().size(0.4f, 0.1f).color(0xE0B8FF, TRACE).alpha(0.7f);
                motes++;
            }
        }
        // Entries are appended in arrival order, so trimming from the front drops the oldest; at
        // 450 entries the first 50 are removed.
        if (QUEUE.size() > 400) QUEUE.subList(0, QUEUE.size() - 400).clear();
        // prune remembered states of entities that are gone so a long session can't grow the map
        if (now % 200 == 0) PREV.keySet().removeIf(id -> mc.field_1687.method_8469(id) == null);
    }

    // ══════════════════════════ tick ══════════════════════════

    static void tick(class_1297 e) {
        // Entities that are neither cursed objects nor civilians get no effect.
        int q = PostFx.quality();
        if (e instanceof CursedObject co) object(co, q);
        else if (e instanceof Civilian c) civilian(c, q);
    }

    private static void object(CursedObject co, int q) {
        byte st = co.state();
        // put returns the last stored state, or null the first time an id is seen, so an object
        // first met in a nonzero state gets no burst.
        Byte prev = PREV.put(co.method_5628(), st);
        class_243 top = co.method_19538().method_1031(0, 0.62, 0);
        // The burst fires only for a change from state 0 to another state seen between two calls
        // for the same id.
        if (prev != null && prev == 0 && st != 0) {
            // burst of paper and sparks when the object leaves state 0
            for (int i = 0; i < 18; i++) {
                // Eighteen directions 20 degrees apart give a flat ring at horizontal speed 0.16;
                // each spark goes 1.4 times faster than its paper.
                double ang = i * Math.PI * 2 / 18;
                class_243 v = new class_243(Math.cos(ang) * 0.16, 0.05 + R.nextDouble() * 0.05, Math.sin(ang) * 0.16);
                QuateroParticle.spawn("paper", top, v, 26 + R.nextInt(10))
                    .size(0.16f, 0.1f).color(PAPER).spin(0.3f).drag(0.88f).gravity(0.15f).lit();
                QuateroParticle.spawn("spark", top, v.method_1021(1.4), 14)
                    .glow().size(0.1f, 0.02f).color(GOLD, 0x8A6A20).drag(0.85f);
            }
            QuateroParticle.spawn("glow_mote", top, class_243.field_1353, 12).glow().size(0.9f, 1.6f)
                .color(GOLD, 0x6A4A10).alpha(0.7f).fade(0f, 0.9f);
            // 18 paper, 18 sparks and 1 glow make 37.
            motes += 37;
        }
        if (st == 0) {
            // idle wisps and motes rising from the object
            int rate = q == 0 ? 6 : q == 1 ? 3 : 2;
            // field_6012 is used as a tick counter: at quality 0 a wisp appears every 6th tick and
            // a glow mote every 24th, at quality 1 every 3rd and 12th, otherwise every 2nd and
            // 8th.
            if (co.field_6012 % rate == 0) {
                QuateroParticle.spawn("curse_wisp", co.method_19538().method_1031((R.nextDouble() - 0.5) * 0.6, 0.58,
                        (R.nextDouble() - 0.5) * 0.5), new class_243(0, 0.02 + R.nextDouble() * 0.015, 0), 30)
                    .size(0.18f, 0.42f).color(0x3A1450, INK).alpha(0.6f).fade(0.15f, 0.6f);
                motes++;
            }
            if (co.field_6012 % (rate * 4) == 0) {
                QuateroParticle.spawn("glow_mote", co.method_19538().method_1031((R.nextDouble() - 0.5) * 0.5,
                        0.6, (R.nextDouble() - 0.5) * 0.4), new class_243(0, 0.025, 0), 22)
                    .glow().size(0.07f, 0.02f).color(0xB058E0, 0x4A1468);
                motes++;
            }
            // paper scraps circling the object; more of them, and closer, as the seal rises
            float seal = co.seal();
            if (seal > 0.01f) {
                // At quality 1 or higher a seal of 0.5 gives 1 + round(1.5) = 3 scraps; at quality
                // 0 it gives 1 + round(0.5) = 2.
                int n = 1 + Math.round(seal * (q == 0 ? 1 : 3));
                for (int i = 0; i < n; i++) {
                    // The ring turns 0.35 radians per tick and the scraps sit 2.1 radians apart.
                    double a = (co.field_6012 * 0.35 + i * 2.1) % (Math.PI * 2);
                    // The radius shrinks from 1.1 at seal 0 to 0.5 at seal 1.
                    double rr = 1.1 - seal * 0.6;
                    class_243 p = top.method_1031(Math.cos(a) * rr, -0.2 + R.nextDouble() * 0.6, Math.sin(a) * rr);
                    // Nine percent of the offset back toward the top plus a 0.05 sideways push
                    // makes the scraps spiral inward.
                    class_243 v = top.method_1020(p).method_1021(0.09).method_1031(-Math.sin(a) * 0.05, 0, Math.cos(a) * 0.05);
                    QuateroParticle.spawn("paper", p, v, 10).size(0.13f, 0.06f).color(PAPER).spin(0.25f).lit();
                    if (R.nextFloat() < seal)   // sparks become likelier as the seal rises
                        QuateroParticle.spawn("spark", p, v.method_1021(0.6), 8).glow()
                            .size(0.06f, 0.01f).color(GOLD, 0x8A6A20);
                    // Two is added even when the spark roll fails and only the paper was spawned.
                    motes += 2;
                }
            }
        }
        // being eaten: chips and ink fly off the body
        if (co.eat() > 0.01f && st != 2 && co.field_6012 % (q == 0 ? 4 : 2) == 0) {
            // Chips come off while eat is above 0.01 and the state is not 2, every 4th tick at
            // quality 0 and every 2nd tick otherwise.
            class_243 from = co.method_19538().method_1031((R.nextDouble() - 0.5) * 0.7, 0.3 + R.nextDouble() * 0.3,
                (R.nextDouble() - 0.5) * 0.7);
            class_243 vel = new class_243((R.nextDouble() - 0.5) * 0.12, 0.08 + R.nextDouble() * 0.06,
                (R.nextDouble() - 0.5) * 0.12);   // biased upward
            QuateroParticle.spawn("chip", from, vel, 20).size(0.07f, 0.05f)
                .color(0x5A3420, 0x2A1810).gravity(0.6f).lit();
            QuateroParticle.spawn("land_ink", from, vel.method_1021(0.5), 16)
                .size(0.12f, 0.05f).color(INK).gravity(0.4f).alpha(0.8f);
            motes += 2;
        }
    }

    private static void civilian(Civilian c, int q) {
        // Effects are only drawn for civilians in state 2.
        if (c.state() != 2) return;
        class_243 top = c.method_19538();
        if (c.savingAge == 1) {   // one-time burst on the first saving tick
            QuateroParticle.spawn("ray", top.method_1031(0, 1.0, 0), class_243.field_1353, 22).glow()
                .size(1.6f, 2.2f).color(DAWN, DAWN2).alpha(0.8f).fade(0.1f, 0.6f);
            for (int i = 0; i < 14; i++) {   // ring of motes around the civilian
                double ang = i * Math.PI * 2 / 14;
                QuateroParticle.spawn("glow_mote", top.method_1031(Math.cos(ang) * 0.5, 0.1, Math.sin(ang) * 0.5),
                    new class_243(Math.cos(ang) * 0.05, 0.01, Math.sin(ang) * 0.05), 18)
                    .glow().size(0.1f, 0.02f).color(DAWN, DAWN2).drag(0.9f);
            }
            // One ray plus 14 ring motes make 15.
            motes += 15;
        }
        // rising dawn-colored motes while in this state
        int rate = q == 0 ? 1 : q == 1 ? 2 : 3;
        // Here rate is a count per tick, not an interval: 1 mote at quality 0, 2 at quality 1 and
        // 3 otherwise, on every tick in state 2.
        for (int i = 0; i < rate; i++) {
            QuateroParticle.spawn("glow_mote", top.method_1031((R.nextDouble() - 0.5) * 0.6,
                R.nextDouble() * 1.8, (R.nextDouble() - 0.5) * 0.6), new class_243(0, 0.05 + R.nextDouble() * 0.04, 0),
                20 + R.nextInt(10)).glow().size(0.08f, 0.02f).color(DAWN, DAWN2).alpha(0.9f);
            motes++;
        }
    }
}
