/*
 * Works out which extracted spirit effect a Uzumaki shot carries and applies it. pick chooses the
 * strongest extractable fed entry and Kind.of maps its id to a Kind. onHit then applies the
 * per-victim effect and onFire the release effect, each bumping a counter on the Uzumaki.Charge it
 * is given. TATARI shots leave Field strips in the static FIELDS list. tick must run every server
 * tick to age, expire and damage them, and clear empties the list. All tuning comes from
 * GetoModule.CONFIG.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;

import org.jetbrains.annotations.Nullable;

public final class Extraction {
    private Extraction() {
    }

    public enum Kind {
        NONE, PLAIN, ASK, TATARI, FLAME, WARP;

        /**
         * Ids that are not listed fall back to PLAIN, so any extracted spirit still yields a kind;
         * only a null id gives NONE.
         */
        public static Kind of(@Nullable net.minecraft.class_2960 kind) {
            if (kind == null)
                return NONE;
            return switch (kind.toString()) {
                case "quatero:kuchisake" -> ASK;
                case "quatero:land_god" -> TATARI;
                case "quatero:jogo" -> FLAME;
                case "quatero:finger_bearer" -> WARP;
                default -> PLAIN;
            };
        }
    }

    static GetoConfig cfg() {
        return GetoModule.CONFIG;
    }

    /**
     * Keeps the entry with the highest grade ordinal among those Uzumaki.extracts accepts, and
     * breaks a grade tie by more points; on equal grade and points the earlier entry stays. For
     * example, two same-grade entries with 10 and 14 points yield the 14-point one. Returns null
     * for an empty list or when nothing qualifies.
     */
    @Nullable
    public static Uzumaki.Fed pick(List<Uzumaki.Fed> fed) {
        Uzumaki.Fed best = null;
        for (Uzumaki.Fed cand : fed) {
            if (!Uzumaki.extracts(cand.grade()))
                continue;
            if (best == null
                    || cand.grade().ordinal() > best.grade().ordinal()
                    || (cand.grade() == best.grade() && cand.points() > best.points()))
                best = cand;
        }
        return best;
    }

    /**
     * NONE covers both an empty list and a list with no extractable entry; otherwise the chosen
     * entry's id decides through Kind.of.
     */
    public static Kind kindOf(List<Uzumaki.Fed> fed) {
        Uzumaki.Fed best = pick(fed);
        return best == null ? Kind.NONE : Kind.of(best.kind());
    }

    static void onHit(
            net.minecraft.class_1309 caster,
            net.minecraft.class_1309 victim,
            Kind kind,
            Uzumaki.Charge charge) {
        // Each branch pairs its effect with exactly one counter on charge; PLAIN and NONE do
        // nothing and count nothing.
        switch (kind) {
            case TATARI -> {
                Spirits.tatariMark(caster, victim);
                charge.tatariMarks++;
            }
            case FLAME -> {
                victim.method_5639(cfg().uzuFlameFire);
                charge.flameHits++;
            }
            case WARP -> {
                Spirits.warpField(caster, victim.method_19538());
                charge.warpFields++;
            }
            case ASK -> {
                Combat.stagger(victim, cfg().uzuAskStagger);
                charge.askHits++;
                net.minecraft.class_1291 slit = net.minecraft.class_7923.field_41174
                        .method_10223(net.quatero.Quatero.id("slit_mouth"));
                // The slit_mouth effect is looked up by id on each hit and goes only to class_1657
                // victims, and only when the lookup found it; other victims still get the stagger
                // and the count.
                if (victim instanceof net.minecraft.class_1657 && slit != null) {
                    if (victim.method_6115() && victim.method_6030().method_19267())
                        victim.method_6075();
                    victim.method_37222(new net.minecraft.class_1293(slit, cfg().uzuAskSlitTicks, 0,
                            false, false, false), caster);
                }
            }
            default -> {}
        }
    }

    /**
     * A timed TATARI damage strip running from from along dir times len, width wide. left counts
     * down in tick and hits counts successful damage. The owner is kept as a UUID plus a
     * was-player flag, so targeting rules still work once the owner entity is gone.
     */
    public static final class Field {
        final net.minecraft.class_3218 world;
        final UUID owner;
        final boolean ownerWasPlayer;
        public final net.minecraft.class_243 from;
        public final net.minecraft.class_243 dir;
        public final float len;
        public final float width;
        public int left;
        public int hits;

        Field(net.minecraft.class_3218 world, UUID owner, boolean ownerWasPlayer, net.minecraft.class_243 from,
                net.minecraft.class_243 dir, float len, float width, int left) {
            this.world = world;
            this.owner = owner;
            this.ownerWasPlayer = ownerWasPlayer;
            this.from = from;
            this.dir = dir;
            this.len = len;
            this.width = width;
            this.left = left;
        }

        // Projects the entity onto the field's horizontal axis, then checks lateral distance and height band.
        public boolean inside(net.minecraft.class_1297 e) {
            net.minecraft.class_243 pos = e.method_19538();
            net.minecraft.class_243 horizontal = new net.minecraft.class_243(dir.field_1352, 0, dir.field_1350);
            double hLen = horizontal.method_1033();
            // A vertical or zero dir has no horizontal axis, so no entity counts as inside.
            if (hLen < 1.0E-4)
                return false;
            net.minecraft.class_243 hDir = horizontal.method_1021(1 / hLen);
            // dir need not be unit length: reach is len times dir's horizontal length, matching
            // the end point from + dir*len used elsewhere. For example, dir (3,0,4) with len 6
            // gives hLen 5 and reach 30.
            double reach = len * hLen;
            net.minecraft.class_243 rel = new net.minecraft.class_243(pos.field_1352 - from.field_1352, 0, pos.field_1350 - from.field_1350);
            double along = rel.method_1026(hDir);
            if (along < 0 || along > reach)
                return false;
            double lateral = rel.method_1020(hDir.method_1021(along)).method_1033();
            // along/hLen is the position as a multiple of dir, so centerY follows dir's vertical
            // slope and is lowered by 1.6; the entity must sit within 2.5 of it, and laterally
            // within half the width plus half its method_17681().
            double centerY = from.field_1351 + dir.field_1351 * (along / hLen) - 1.6;
            return lateral <= width / 2 + e.method_17681() / 2
                    && Math.abs(pos.field_1351 - centerY) <= 2.5;
        }
    }

    /**
     * Shared by onFire (adds), tick (ages, damages, removes) and clear; fields() hands out this
     * same list, not a copy.
     */
    static final List<Field> FIELDS = new ArrayList<>();

    public static List<Field> fields() {
        return FIELDS;
    }

    static void onFire(
            net.minecraft.class_1309 caster,
            net.minecraft.class_243 from,
            net.minecraft.class_243 dir,
            float len,
            float width,
            Kind kind,
            Uzumaki.Charge charge) {
        // Effects only run on a class_3218 world; anywhere else nothing is spawned or counted.
        if (!(caster.method_37908() instanceof net.minecraft.class_3218 serverWorld))
            return;
        switch (kind) {
            case TATARI -> {
                // Width is raised to at least 1.5, and clients receive this widened value together
                // with the start, direction, length and tick count.
                Field field = new Field(serverWorld, caster.method_5667(),
                        caster instanceof net.minecraft.class_1657, from, dir, len,
                        Math.max(1.5f, width), cfg().uzuTatariTicks);
                FIELDS.add(field);
                charge.tatariFields++;
                net.minecraft.class_243 f = from;
                net.minecraft.class_243 d = dir;
                float l = len;
                float w = field.width;
                int left = field.left;
                // Effect id 7: tatari field visual
                GetoNet.fx(caster, GetoNet.FX_UZU, out -> {
                    out.writeByte(GetoNet.UZU_FIELD);
                    GetoNet.pos(out, f);
                    GetoNet.pos(out, d);
                    out.writeFloat(l);
                    out.writeFloat(w);
                    out.method_10804(left);
                });
            }
            case FLAME -> {
                // The burst is centred on the beam's far end, from + dir*len.
                net.minecraft.class_243 end = from.method_1019(dir.method_1021(len));
                float r = cfg().uzuFlameRadius;
                net.minecraft.class_1282 source = new net.minecraft.class_1282(
                        serverWorld.method_30349().method_30530(net.minecraft.class_7924.field_42534)
                                .method_40290(Uzumaki.DAMAGE), caster, caster);
                UUID me = caster.method_5667();
                int hits = 0;
                // The box query is only a coarse pass. A candidate must also be alive and not
                // method_7325, not one of the caster's spirits, and allowed by canAffect. Its box
                // centre must also lie within r plus half its method_17681() of end.
                for (net.minecraft.class_1297 t : serverWorld.method_8333(caster,
                        new net.minecraft.class_238(end, end).method_1014(r),
                        e -> e instanceof net.minecraft.class_1309 && !(e instanceof net.minecraft.class_1531))) {
                    net.minecraft.class_1309 target = (net.minecraft.class_1309) t;
                    if (!target.method_5805() || target.method_7325())
                        continue;
                    if (me.equals(Spirits.ownerOf(target)) || !Techniques.canAffect(caster, target, true)
                            || target.method_5829().method_1005().method_1022(end) > r + target.method_17681() / 2)
                        continue;
                    // Against class_1657 targets the damage is capped at pvpHitCap times
                    // method_6063(). With defaults 8 and 0.6, a value of 20 gives a cap of 12, so
                    // 8 passes unchanged; a value of 10 would cap it at 6.
                    float amount = target instanceof net.minecraft.class_1657
                            ? Math.min(cfg().uzuFlameDamage, target.method_6063() * cfg().pvpHitCap)
                            : cfg().uzuFlameDamage;
                    target.field_6008 = 0;
                    if (target.method_5643(source, amount))
                        hits++;
                    // Fire is applied even when the damage call returns false; only successful
                    // damage adds to hits.
                    target.method_5639(cfg().uzuFlameFire);
                }
                charge.flameBursts++;
                charge.flameBurstHits += hits;
                serverWorld.method_43128(null, end.field_1352, end.field_1351, end.field_1350,
                        net.minecraft.class_3417.field_15152, net.minecraft.class_3419.field_15248, 1.2f, 1.4f);
                // Effect id 8: flame burst visual
                GetoNet.fx(caster, GetoNet.FX_UZU, out -> {
                    out.writeByte(GetoNet.UZU_BURST);
                    GetoNet.pos(out, end);
                    out.writeFloat(r);
                });
            }
            default -> {}
        }
    }

    static void tick(net.minecraft.server.MinecraftServer server) {
        Iterator<Field> iterator = FIELDS.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            // The decrement comes first, so a 100-tick field deals damage at 80, 60, 40 and 20 and
            // is removed on reaching 0: four pulses in all. Fields whose world belongs to a
            // different server instance are dropped as well.
            if (--field.left <= 0 || field.world.method_8503() != server) {
                iterator.remove();
                continue;
            }
            // Fields only deal damage once per second
            if (field.left % 20 != 0)
                continue;
            // The owner may be absent or dead. The source then gets a null attacker, and canAffect
            // relies on ownerWasPlayer instead of a live entity.
            net.minecraft.class_1309 caster = field.world.method_14190(field.owner) instanceof net.minecraft.class_1309 live
                    && live.method_5805() ? live : null;
            net.minecraft.class_243 end = field.from.method_1019(field.dir.method_1021(field.len));
            // The broad box grows by half the width plus one sideways and by 3 vertically;
            // inside() then does the exact strip test.
            net.minecraft.class_238 box = new net.minecraft.class_238(field.from, end)
                    .method_1009(field.width / 2 + 1, 3, field.width / 2 + 1);
            net.minecraft.class_1282 source = new net.minecraft.class_1282(
                    field.world.method_30349().method_30530(net.minecraft.class_7924.field_42534)
                            .method_40290(Uzumaki.DAMAGE), caster, caster);
            for (net.minecraft.class_1309 target : field.world.method_8390(net.minecraft.class_1309.class, box,
                    e -> e.method_5805() && !(e instanceof net.minecraft.class_1531))) {
                // The owner and the owner's own spirits are never hit by its field.
                if (target.method_5667().equals(field.owner) || field.owner.equals(Spirits.ownerOf(target))
                        || target.method_7325())
                    continue;
                if (!Techniques.canAffect(caster, field.ownerWasPlayer, target, true))
                    continue;
                if (!field.inside(target))
                    continue;
                float amount = target instanceof net.minecraft.class_1657
                        ? Math.min(cfg().uzuTatariDamage, target.method_6063() * cfg().pvpHitCap)
                        : cfg().uzuTatariDamage;
                target.field_6008 = 0;
                if (target.method_5643(source, amount))
                    field.hits++;
                // Each pulse reapplies a 30-tick effect at amplifier uzuTatariSlow; its length
                // exceeds the 20-tick gap between pulses.
                target.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909,
                        30, cfg().uzuTatariSlow, false, true, true));
            }
        }
    }

    /**
     * Drops every live field at once, with no further damage.
     */
    static void clear() {
        FIELDS.clear();
    }
}
