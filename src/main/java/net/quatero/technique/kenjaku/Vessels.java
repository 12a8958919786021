/*
 * Decides whether a dying jujutsu NPC leaves a VesselEntity and spawns it. init hooks death,
 * entity unload and server stop. onDeath filters by config and nearby transplant users, then
 * either spawns at once through spawn or, for afterEnding bodies, parks a Deferred in DEFERRED
 * keyed by the dead entity's UUID. The unload hook later takes that entry out and spawns it where
 * the body was removed. Kenjaku NPCs go through kenjakuNpcBody, which rebuilds the config key from
 * the body they wore. aimed is a separate lookup that picks the vessel a caster is looking at.
 */
package net.quatero.technique.kenjaku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.Corpses;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Vessel bodies left by jujutsu NPCs: spawned on death, or deferred until the dead body is removed.
 */
final class Vessels {

    private Vessels() {
    }

    static TransplantConfig cfg() {
        return KenjakuModule.CONFIG;
    }

    static void init() {
        // Each call registers a new set of handlers, so this is meant to run once.
        ServerLivingEntityEvents.AFTER_DEATH.register(Vessels::onDeath);
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // remove, rather than get, means a deferred vessel is handled at most once per dead
            // entity. Entities without an entry return here.
            var deferred = DEFERRED.remove(entity.method_5667());
            if (deferred == null) return;
            // The deferred vessel is dropped for these three removal reasons and spawned for any other.
            if (entity.method_35049() == class_1297.class_5529.field_27002
                    || entity.method_35049() == class_1297.class_5529.field_27000
                    || entity.method_35049() == class_1297.class_5529.field_27001) return;
            // The vessel appears where the body is at unload time, with source -1 because the body
            // is gone.
            spawn(world, entity.method_19538(), deferred.yaw, deferred.body, deferred.tech,
                    deferred.name, deferred.ceMax, deferred.corpse, -1);
        });
        // DEFERRED is static, so clearing it keeps entries from one server run out of the next.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> DEFERRED.clear());
    }

    /** afterEnding vessel deferred until the boss body is removed. */
    record Deferred(float yaw, TransplantConfig.NpcBody body, class_2960 tech, String name, float ceMax,
                    UUID corpse) {
    }

    /**
     * Written by onDeath and emptied by the unload and server-stop hooks.
     */
    static final Map<UUID, Deferred> DEFERRED = new HashMap<>();

    /** Number of boss vessels deferred so far. */
    static int bossVessels;

    // ---- dispatch ----

    /** Leaves a vessel for a jujutsu NPC that died near a transplant user. */
    static void onDeath(class_1309 entity, class_1282 source) {
        // The pattern binds world for the rest of the method, and client-side deaths return here.
        if (!(entity.method_37908() instanceof class_3218 world) || KenjakuBreak.on("vessel")) return;
        if (!(entity instanceof JujutsuNpc)) return;
        // Kenjaku NPCs leave the body they were wearing instead.
        if (entity instanceof KenjakuEntity) {
            kenjakuNpcBody(world, entity, source);
            return;
        }
        // The key is the registry id string, such as "ns:path", so config npcBodies keys must use
        // that form.
        var type = class_7923.field_41177.method_10221(entity.method_5864());
        var body = cfg().npcBodies.get(type.toString());
        if (body == null) return;
        var tech = Techniques.home(entity);
        if (tech == null) return;
        if (!kenjakuNear(world, entity, source, cfg().vesselRange)) return;
        // A custom name is stored as "l:" plus its text; otherwise "k:" plus the translation key,
        // such as "k:entity.ns.path". VesselEntity.nameText decodes both, and kenjakuNpcBody
        // parses the "k:" form.
        var name = entity.method_16914()
                ? "l:" + entity.method_5477().getString()
                : "k:" + entity.method_5864().method_5882();
        var data = Techniques.data(entity);
        // -1 marks an unknown maximum, the same sentinel VesselEntity uses.
        float ceMax = data == null ? -1 : data.baseMax();
        // A deferred body spawns nothing now and leaves the dead entity unmarked; the unload hook
        // finishes the job.
        if (body.afterEnding && !KenjakuBreak.on("boss")) {
            DEFERRED.put(entity.method_5667(), new Deferred(entity.method_43078(), body, tech.id(), name, ceMax,
                    Corpses.deathId(entity)));
            bossVessels++;
            return;
        }
        // The entity id is passed so the vessel records which entity it came from.
        if (spawn(world, entity.method_19538(), entity.method_43078(), body, tech.id(), name, ceMax,
                Corpses.deathId(entity), entity.method_5628()) != null) {
            entity.method_5648(true); // the vessel stands in for the body
        }
    }

    @Nullable
    static VesselEntity spawn(class_3218 world, class_243 at, float yaw, TransplantConfig.NpcBody body,
                            class_2960 tech, String name, float ceMax, UUID corpse, int sourceId) {
        var vessel = KenjakuModule.VESSEL.method_5883(world);
        // Creation can yield null, in which case nothing is spawned or counted.
        if (vessel == null) return null;
        var excluded = cfg().excluded.contains(tech.toString())
                || (KenjakuBreak.on("hakariexcl") && "quatero:idle_death_gamble".equals(tech.toString()));
        // The vessel is placed 0.75 blocks off along the yaw and 0.05 up. Yaw 0 gives offset (0,
        // -0.75) on x and z, and yaw 90 gives (0.75, 0).
        double rad = Math.toRadians(yaw);
        vessel.method_5808(at.field_1352 + Math.sin(rad) * 0.75, at.field_1351 + 0.05,
                at.field_1350 - Math.cos(rad) * 0.75, yaw, 0f);
        // A non-empty skin gets the "tex:" prefix. The lifetime comes from vesselNpcTicks and
        // lands in MAX_LIFE.
        vessel.setup(body.skin.isEmpty() ? "" : "tex:" + body.skin, body.slim, name, tech,
                excluded ? "excluded" : "", cfg().vesselNpcTicks, sourceId);
        vessel.kind = "npc";
        vessel.ceMax = ceMax;
        // The traits are copied, so later changes to the vessel's list do not reach the config
        // body.
        vessel.traits = new ArrayList<>(body.traits);
        vessel.rct = body.rct;
        vessel.ward = body.ward;
        vessel.corpse = corpse;
        vessel.owner = null;
        world.method_8649(vessel);
        VesselEntity.spawned++;
        return vessel;
    }

    /** A kenjaku NPC wearing an NPC body leaves that body as a vessel. */
    static void kenjakuNpcBody(class_3218 world, class_1309 entity, class_1282 source) {
        if (KenjakuBreak.on("npcvessel")) return;
        var prior = entity.getAttached(KenjakuModule.DATA);
        if (prior == null || prior.body == null || !prior.body.npc()
                || !prior.body.name().startsWith("k:entity.")) return;
        // "k:entity.ns.path" becomes "ns:path". Only the first dot after the prefix splits, so
        // "k:entity.a.b.c" maps to "a:b.c", and a leading dot (sep 0) or no dot rejects the name.
        var type = prior.body.name().substring("k:entity.".length());
        int sep = type.indexOf('.');
        if (sep <= 0) return;
        var body = cfg().npcBodies.get(type.substring(0, sep) + ":" + type.substring(sep + 1));
        var tech = class_2960.method_12829(prior.body.technique());
        // The technique must parse and be registered, or no vessel is left.
        if (body == null || tech == null || Techniques.get(tech) == null) return;
        if (!kenjakuNear(world, entity, source, cfg().vesselRange)) return;
        if (spawn(world, entity.method_19538(), entity.method_43078(), body, tech,
                prior.body.name(), prior.body.ceMax(), Corpses.deathId(entity), entity.method_5628()) != null) {
            entity.method_5648(true);
        }
    }

    /** The killer or a player within range uses transplant, or a kenjaku NPC that can still hop is near. */
    static boolean kenjakuNear(class_3218 world, class_1309 entity, class_1282 source, double range) {
        // Checked in order: the killer, any live non-spectator player, then kenjaku NPCs. All
        // distance checks compare squared distances against range squared.
        if (source.method_5529() instanceof class_1309 p && TransplantTechnique.is(p)) return true;
        for (var p : world.method_18456()) {
            if (p.method_5805() && !p.method_7325() && p.method_5858(entity) <= range * range
                    && TransplantTechnique.is(p)) return true;
        }
        if (cfg().kenjakuNpcHop && !KenjakuBreak.on("npchop")) {
            // The box search only narrows the candidates; the exact distance is checked next. NPCs
            // with kenjakuNpcHopMax hops or more do not count.
            for (var k : world.method_8390(KenjakuEntity.class,
                    entity.method_5829().method_1014(range),
                    k -> k != entity && k.method_5805() && TransplantTechnique.is(k)
                            && k.mem().hops < cfg().kenjakuNpcHopMax)) {
                if (k.method_5858(entity) <= range * range) return true;
            }
        }
        return false;
    }

    // ---- aim ----

    /** The nearest vessel the caster looks at, or null. Within 1.5 blocks no line of sight is needed. */
    @Nullable
    static VesselEntity aimed(class_1309 caster, double range) {
        class_243 eye = caster.method_33571();
        // The ray runs range+1 blocks from the eye along the look vector, and the search box is
        // widened by 1.5 to catch vessels beside it.
        class_243 end = eye.method_1019(caster.method_5720().method_1021(range + 1));
        class_238 area = new class_238(eye, end).method_1014(1.5);
        VesselEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (var entity : caster.method_37908().method_8333(caster, area,
                e -> e instanceof VesselEntity v && v.method_5805())) {
            var box = entity.method_5829().method_1009(0.35, 0.4, 0.35);
            var hit = box.method_992(eye, end);
            // A vessel counts if the ray enters its widened box or the eye is already inside it,
            // which gives distance 0.
            if (hit.isEmpty() && !box.method_1006(eye)) continue;
            double d = hit.map(eye::method_1022).orElse(0.0);
            // With range 5, a hit at 5.4 is kept and one at 5.6 is not. Ties keep the earlier
            // vessel.
            if (d > range + 0.5 || d >= bestDist) continue;
            // Line of sight is needed only beyond 1.5 blocks.
            if (caster instanceof class_1309 && !caster.method_6057(entity) && d > 1.5) continue;
            best = (VesselEntity) entity;
            bestDist = d;
        }
        return best;
    }
}
