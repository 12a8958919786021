package net.quatero.technique.megumi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_5134;

/**
 * Shadow Garden: a domain-like field opened at the caster's feet.
 *
 * <p>Entities inside are slowed, CE users are drained, and anything that stands still long enough
 * starts to sink and is then rooted. The caster pays upkeep every tick; the garden ends when time or
 * CE runs out, when the caster leaves it for too long, or on burnout.
 *
 * <p>Ticked from {@link TenShadowsTechnique}.
 */
public final class ShadowGarden {
    /**
     * The cost is taken on this sign tick, four ticks before the garden opens at OPEN_AT; a cancel
     * from here on also burns the caster out.
     */
    public static final int PAY_AT = 12;
    public static final int OPEN_AT = 16;

    private ShadowGarden() {}

    /**
     * One fixed id for every garden, so removing it by id clears the garden slow no matter which
     * garden set it. Overlapping gardens share this one slot, and the last value written wins.
     */
    private static final UUID MOD_GARDEN = UUID.fromString("a4c6e8f0-2b3d-4e5f-9a1b-7c9d1e3f5a27");

    static TenShadowsConfig cfg() {
        return MegumiModule.CONFIG;
    }

    /** Your own garden is up. */
    public static boolean ownActive(class_1309 p) {
        var s = TenShadowsTechnique.peek(p);
        return s != null && s.garden != null && !s.garden.method_31481();
    }

    /** {@code e} is inside this caster's own open garden. */
    public static boolean contains(TenShadowsTechnique.State s, class_1309 e) {
        GardenAnchorEntity g = s.garden;
        if (g == null || g.method_31481() || g.method_37908() != e.method_37908()) return false;
        double r = g.radius();
        // Compares squared distances, so there is no square root. A radius of 8 admits a squared
        // distance up to 64.
        return g.method_19538().method_1025(e.method_19538()) <= r * r;
    }

    /** Some open garden — anybody's — covers {@code e}. */
    public static boolean covers(class_1309 e) {
        // Looks at every open area regardless of owner. Areas whose anchor is not a garden are
        // skipped.
        for (DomainManager.Area area : DomainManager.OPEN.values()) {
            if (!(area.anchor() instanceof GardenAnchorEntity g)) continue;
            if (g.method_31481() || g.method_37908() != e.method_37908()) continue;
            if (g.method_19538().method_1025(e.method_19538()) <= g.radius() * g.radius()) return true;
        }
        return false;
    }

    /** The shikigami stands inside its owner's garden. */
    static boolean empowers(class_1309 owner, class_1309 shiki) {
        var s = TenShadowsTechnique.peek(owner);
        return s != null && contains(s, shiki);
    }

    /** Resolve the summon point: the first floor up to six blocks below the caster's feet. */
    static class_243 groundCentre(class_1309 c) {
        class_2338 p = c.method_24515();
        var w = c.method_37908();
        for (int i = 0; i < 6; i++) {
            class_2338 q = p.method_10087(i);
            if (!w.method_8320(q.method_10074()).method_26220(w, q.method_10074()).method_1110()) {
                return new class_243(c.method_23317(), q.method_10264(), c.method_23321());
            }
        }
        return c.method_19538();
    }

    // ------------------------------------------------------------------ cast

    static void startSign(class_1309 c, TenShadowsTechnique.State s) {
        var d = Techniques.data(c);
        double radius = cfg().tsGardenRadius;
        // Tested at the ground centre, not the feet. The sign is refused inside a domain that does
        // not admit it, or where this circle would overlap another domain.
        if ((DomainManager.inAny(c) && !DomainManager.admitsInner(c))
                || DomainManager.overlaps(c.method_37908(), groundCentre(c), radius)) {
            TenShadowsTechnique.deny(c, "domain");
            return;
        }
        // Only checked here. The CE is paid later at PAY_AT.
        if (d.ce < cfg().tsGardenCost) { TenShadowsTechnique.deny(c, "ce"); return; }
        TenShadowsTechnique.begin(c, s, TenShadowsTechnique.Cast.GARDEN, false, -0.6);
        Net.anim(c, "ten_shadows:garden_sign", OPEN_AT, false, "");
        class_243 at = c.method_19538();
        TenShadowsNet.fxNear((net.minecraft.class_3218) c.method_37908(), at, radius + 32, TenShadowsNet.FX_GARDEN, c.method_5628(), b -> {
            b.writeByte(0);
            TenShadowsNet.pos(b, at); b.writeFloat((float) radius); b.writeByte(0);
        });
        TenShadowsSounds.play(c, TenShadowsSounds.GARDEN_SIGN, 1, 1);
    }

    /** Garden sign ticks: the CE cost is paid at {@link #PAY_AT}, the garden opens at {@link #OPEN_AT}. */
    static void tickSign(class_1309 c, JujutsuData d, TenShadowsTechnique.State s) {
        double radius = cfg().tsGardenRadius;
        // The situation may have changed since the sign began, so both checks run again before
        // paying. A refusal here has paid nothing, so it cancels as a sign before PAY_AT would
        // (no burnout).
        if (s.t == PAY_AT) {
            if ((DomainManager.inAny(c) && !DomainManager.admitsInner(c))
                    || DomainManager.overlaps(c.method_37908(), groundCentre(c), radius)) {
                TenShadowsTechnique.deny(c, "domain");
                s.t = PAY_AT - 1;
                TenShadowsTechnique.cancel(c, s, false);
                return;
            }
            if (!d.tryPay(cfg().tsGardenCost)) { TenShadowsTechnique.deny(c, "ce"); s.t = PAY_AT - 1; TenShadowsTechnique.cancel(c, s, false); return; }
        }
        // Ticks between PAY_AT and OPEN_AT do nothing.
        if (s.t < OPEN_AT) return;
        class_243 centre = groundCentre(c);
        // Only the overlap is checked again here. The cost is already paid, so an overlap now
        // burns the caster out instead of refunding.
        if (DomainManager.overlaps(c.method_37908(), centre, radius)) {
            burnout(c, d);
            TenShadowsTechnique.finish(c, s);
            return;
        }
        open(c, s, centre);
        TenShadowsTechnique.finish(c, s);
    }

    public static GardenAnchorEntity open(class_1309 c, TenShadowsTechnique.State s, class_243 centre) {
        var world = (net.minecraft.class_3218) c.method_37908();
        GardenAnchorEntity g = new GardenAnchorEntity(MegumiModule.GARDEN_ANCHOR, world);
        g.method_5808(centre.field_1352, centre.field_1351, centre.field_1350, 0, 0);
        g.owner = c.method_5667();
        g.setOwnerId(c.method_5628());
        double radius = cfg().tsGardenRadius;
        g.setRadius((float) radius);
        g.setLeft(cfg().tsGardenMaxTicks);
        // Decided once at opening and never recomputed while the garden stays up.
        boolean closed = indoors(c);
        g.setClosed(closed);
        world.method_8649(g);
        // Registering the area lets covers and the overlap checks see this garden. Cleanup removes
        // it again by anchor identity.
        DomainManager.open(c.method_5667(), g, g::radius);
        s.garden = g;
        TenShadowsNet.fxNear(world, centre, radius + 32, TenShadowsNet.FX_GARDEN, g.method_5628(), b -> {
            b.writeByte(1);
            TenShadowsNet.pos(b, centre); b.writeFloat((float) radius); b.writeByte(closed ? 1 : 0);
        });
        TenShadowsSounds.play(c, TenShadowsSounds.GARDEN_OPEN, 1.5f, 1);
        if (closed) spawnClones(c, g, world);
        if (c instanceof class_3222 sp) Techniques.sync(sp);
        return g;
    }

    /**
     * Indoors unless the sky is clear straight above; with a roof, indoors when at least six of
     * eight horizontal rays hit a block within sixteen blocks.
     */
    public static boolean indoors(class_1309 c) {
        var w = c.method_37908();
        class_243 eye = c.method_33571();
        var up = new class_3959(eye, eye.method_1031(0, 6.0, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c);
        if (w.method_17742(up).method_17783() == class_239.class_240.field_1333) return false;
        int clear = 0;
        for (int i = 0; i < 8; i++) {
            class_243 dir = class_243.method_1030(0, i * 45f).method_1021(16.0);
            var hit = w.method_17742(new class_3959(eye, eye.method_1019(dir),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c));
            if (hit.method_17783() != class_239.class_240.field_1333) clear++;
        }
        return clear >= 6;
    }

    /** Two shadow clones placed on either side of the caster for a closed garden. */
    private static void spawnClones(class_1309 c, GardenAnchorEntity g, net.minecraft.class_3218 world) {
        for (int i = 0; i < 2; i++) {
            var clone = new ShadowCloneEntity(MegumiModule.SHADOW_CLONE, world);
            // Yaw plus and minus 90 puts one clone two blocks to each side, at the caster's own
            // height with no floor check. Each clone is recorded on the anchor so cleanup can
            // remove it.
            class_243 off = class_243.method_1030(0, c.method_36454() + (i == 0 ? 90 : -90)).method_1021(2.0);
            clone.method_5808(c.method_23317() + off.field_1352, c.method_23318(),
                    c.method_23321() + off.field_1350, c.method_36454(), 0);
            clone.setOwner(c);
            world.method_8649(clone);
            g.clones.add(clone);
        }
    }

    /** The sign was interrupted; once the cost has been paid this also burns the caster out. */
    static void cancel(class_1309 c, TenShadowsTechnique.State s) {
        // s.t at or past PAY_AT means the cost was already taken.
        if (s.t >= PAY_AT) burnout(c, Techniques.data(c));
        class_243 at = c.method_19538();
        TenShadowsNet.fxNear((net.minecraft.class_3218) c.method_37908(), at, cfg().tsGardenRadius + 32, TenShadowsNet.FX_GARDEN,
                c.method_5628(), b -> { b.writeByte(3); TenShadowsNet.pos(b, at); b.writeFloat(0); b.writeByte(0); });
        Net.anim(c, "ten_shadows:garden_sign", 1, false, "");
    }

    /** Technique burnout plus the garden's own burnout duration. */
    static void burnout(class_1309 c, JujutsuData d) {
        Techniques.burnout(c);
        if (d != null) d.burnout = cfg().tsGardenBurnout;
    }

    // ---------------------------------------------------------------- upkeep & rules

    /** Caster side, every tick while the garden exists. */
    static void ownerTick(class_1309 c, TenShadowsTechnique.State s, JujutsuData d) {
        GardenAnchorEntity g = s.garden;
        if (g == null) return;
        if (g.method_31481()) { s.garden = null; return; }
        g.touch();
        int left = cfg().tsGardenMaxTicks - g.life();
        g.setLeft(Math.max(0, left));
        // Upkeep is taken before the end check, floored at zero, so dropping under tsGardenMinCe
        // ends the garden on this same tick.
        d.ce = Math.max(0, d.ce - cfg().tsGardenUpkeep);
        // ticks spent away from the garden (beyond the radius plus a four-block margin)
        double r = g.radius();
        boolean outside = g.method_37908() != c.method_37908()
                || g.method_19538().method_1025(c.method_19538()) > (r + 4) * (r + 4);
        // Counts consecutive ticks away and resets to zero on return, so brief trips out never add
        // up.
        g.outside = outside ? g.outside + 1 : 0;
        // Any one of these ends the garden. Ending also burns out a caster who is still alive.
        if (left <= 0 || d.ce < cfg().tsGardenMinCe || g.outside >= cfg().tsGardenLeaveTicks || d.burnout > 0) {
            end(c, s, false);
            return;
        }
        // Plays every 40 ticks, the first time at life 1.
        if (g.life() % 40 == 1) TenShadowsSounds.play(g.method_37908(), g.method_19538(), TenShadowsSounds.GARDEN_FLOW, 0.6f, 1);
        rules(c, g);
    }

    private static void rules(class_1309 owner, GardenAnchorEntity g) {
        double r = g.radius();
        TenShadowsConfig cfg = cfg();
        Set<UUID> seen = new HashSet<>();
        // The query box reaches only six blocks above and below the anchor's box. With a larger
        // radius, entities high or low in the sphere are never found.
        for (class_1309 e : g.method_37908().method_8390(class_1309.class,
                g.method_5829().method_1009(r, 6.0, r),
                x -> x.method_5805() && !x.method_7325())) {
            if (e.method_5707(g.method_19538()) > r * r) continue;
            // Marked seen before any exclusion. The sweep below only releases entities that have
            // left the radius.
            seen.add(e.method_5667());
            if (e == owner) {
                // The owner's value is used as configured. The other slows are negated, so the
                // config holds them as positive amounts.
                setSlow(e, g, cfg.tsGardenOwnerSpeed);
                continue;
            }
            // Only the owner's own shikigami are exempt; other casters' shikigami are treated like
            // anyone else.
            if (e instanceof ShikigamiEntity sh && owner.method_5667().equals(sh.method_6139())) continue;
            if (e instanceof ShadowCloneEntity) continue;
            if (!Techniques.canAffect(owner, e, true)) continue;
            var de = Techniques.data(e);
            // Once the drain pushes CE under the threshold, the entity counts as having no CE and
            // gets the no-CE slow from the next tick.
            boolean hasCe = de != null && Techniques.of(e) != null && de.ce >= cfg.tsGardenCeThreshold;
            if (hasCe) de.ce = Math.max(0, de.ce - cfg.tsGardenCeDrain);
            setSlow(e, g, hasCe ? -cfg.tsGardenSlowCe : -cfg.tsGardenSlowNoCe);
            // mobs without CE rise at half speed
            if (!hasCe && e instanceof class_1308 && e.method_18798().field_1351 > 0.05) {
                e.method_18799(e.method_18798().method_18805(1, 0.5, 1));
            }
            sink(e, g, owner);
        }
        // Slowed entities not found this tick lose the modifier and their stand-still clock. If
        // find returns null, only the bookkeeping is dropped.
        var it = g.slowed.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (seen.contains(id)) continue;
            it.remove();
            g.still.remove(id);
            var left = TenShadowsTechnique.find(g.method_5682(), id);
            if (left != null) clearMods(left);
        }
    }

    /**
     * The stand-still clock: {st[0] still ticks, st[1] phase, st[2] phase ticks}. Still long enough
     * starts the sink warning, which then roots the entity; moving or iframes release it.
     */
    private static void sink(class_1309 e, GardenAnchorEntity g, class_1309 owner) {
        TenShadowsConfig cfg = cfg();
        int[] st = g.still.computeIfAbsent(e.method_5667(), id -> new int[]{0, 0, 0});
        // Horizontal only, so jumping in place does not reset the clock.
        double moved = Math.hypot(e.method_23317() - e.field_6014, e.method_23321() - e.field_5969);
        var cs = Combat.peek(e);
        boolean invuln = cs != null && cs.iframes > 0;
        switch (st[1]) {
            case 0 -> { // still-counting
                // Moving 0.03 or more resets the count, so the still ticks must be consecutive.
                st[0] = moved < 0.03 ? st[0] + 1 : 0;
                if (st[0] >= cfg.tsGardenStillTicks) {
                    st[1] = 1; st[2] = 0;
                    TenShadowsNet.fxTo(Omens.casterOnly(owner, Net.watching(e)), TenShadowsNet.FX_SINK, e.method_5628(),
                            b -> b.writeByte(0));
                    if (Omens.broken) TenShadowsSounds.play(e, TenShadowsSounds.RIPPLE_WARN, 0.8f, 0.8f);
                }
            }
            case 1 -> { // sinking, then root
                // A release goes back to counting from zero, so the full still time must build up
                // again.
                if (moved >= 0.03 || invuln) { st[0] = 0; st[1] = 0; TenShadowsNet.fx(e, TenShadowsNet.FX_SINK, b -> b.writeByte(2)); break; }
                st[2]++;
                if (st[2] >= cfg.tsGardenSinkWarn) {
                    st[1] = 2; st[2] = 0;
                    // The root lasts tsGardenSinkTicks, the same count phase 2 waits, so the
                    // release effect matches the end of the root.
                    TenShadowsTechnique.root(e, cfg.tsGardenSinkTicks);
                    TenShadowsNet.fx(e, TenShadowsNet.FX_SINK, b -> b.writeByte(1));
                    TenShadowsSounds.play(e, TenShadowsSounds.GARDEN_SINK, 1, 1);
                }
            }
            // Moving does not release a rooted entity; only the timer or iframes do.
            default -> { // rooted until the sink time runs out or iframes start
                st[2]++;
                if (st[2] >= cfg.tsGardenSinkTicks || invuln) { st[0] = 0; st[1] = 0; TenShadowsNet.fx(e, TenShadowsNet.FX_SINK, b -> b.writeByte(2)); }
            }
        }
    }

    /** Idempotent slow — only touch the modifier when its value actually changes. */
    private static void setSlow(class_1309 e, GardenAnchorEntity g, double value) {
        var attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        class_1322 existing = attr.method_6199(MOD_GARDEN);
        // Same value within 1e-6: the modifier is left alone, and the entity is only recorded as
        // slowed.
        if (existing != null && Math.abs(existing.method_6186() - value) < 1.0E-6) {
            g.slowed.add(e.method_5667());
            return;
        }
        attr.method_6200(MOD_GARDEN);
        attr.method_26835(new class_1322(MOD_GARDEN, "quatero chimera shadow garden", value,
                class_1322.class_1323.field_6331));
        g.slowed.add(e.method_5667());
    }

    static void clearMods(class_1309 e) {
        var attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(MOD_GARDEN);
    }

    /** Once per garden, a large enough hit on the caster inside it is taken by a decoy instead. */
    static boolean decoy(class_1309 e, TenShadowsTechnique.State s, net.minecraft.class_1282 src, float raw) {
        GardenAnchorEntity g = s.garden;
        // decoyUsed is never reset on an anchor, so each newly opened garden gets exactly one
        // decoy.
        if (g == null || g.method_31481() || g.decoyUsed || raw < cfg().tsGardenDecoyMin) return false;
        if (!contains(s, e)) return false;
        // Hits tagged PULSE or class_8103.field_42242, and self-inflicted hits, are never taken by
        // the decoy.
        if (src.method_48789(JujutsuTags.PULSE) || src.method_48789(net.minecraft.class_8103.field_42242)) return false;
        if (src.method_5529() == e) return false;
        g.decoyUsed = true;
        class_243 at = e.method_19538().method_1031(0, 1.0, 0);
        TenShadowsNet.fxNear((net.minecraft.class_3218) e.method_37908(), at, 64, TenShadowsNet.FX_DECOY, e.method_5628(),
                b -> TenShadowsNet.pos(b, at));
        TenShadowsSounds.play(e, TenShadowsSounds.GARDEN_DECOY, 1, 1);
        return true;
    }

    // -------------------------------------------------------------------- end

    public static void end(class_1309 c, TenShadowsTechnique.State s, boolean byUser) {
        GardenAnchorEntity g = s.garden;
        // Cleared before anything else, so a second call finds no garden and returns.
        s.garden = null;
        if (g == null) return;
        class_243 at = g.method_19538();
        if (g.method_37908() instanceof net.minecraft.class_3218 w) {
            // Sent before the anchor is removed, since it uses the anchor's position and id.
            TenShadowsNet.fxNear(w, at, g.radius() + 32, TenShadowsNet.FX_GARDEN, g.method_5628(), b -> {
                b.writeByte(2);
                TenShadowsNet.pos(b, at); b.writeFloat(g.radius()); b.writeByte(g.closed() ? 1 : 0);
            });
        }
        cleanup(g);
        g.method_31472();
        // The anchor no longer tracks the owner's own slow after cleanup, so it is removed here
        // directly.
        clearMods(c);
        if (c.method_5805()) burnout(c, Techniques.data(c));
        if (c instanceof class_3222 sp) Techniques.sync(sp);
    }

    /** Drop every modifier, clone and domain entry this garden left behind. */
    static void cleanup(GardenAnchorEntity g) {
        var server = g.method_5682();
        // Without a server the entities cannot be looked up, but the tables are still emptied.
        if (server != null) for (UUID id : g.slowed) {
            var e = TenShadowsTechnique.find(server, id);
            if (e != null) clearMods(e);
        }
        g.slowed.clear();
        g.still.clear();
        for (ShadowCloneEntity c : g.clones) if (!c.method_31481()) c.method_31472();
        g.clones.clear();
        DomainManager.OPEN.values().removeIf(a -> a.anchor() == g);
    }

    static Map<UUID, int[]> stillTable(GardenAnchorEntity g) { return g.still; }
}
