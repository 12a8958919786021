package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.domain.Imbue;
import net.quatero.domain.SureHit;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.NoJump;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Soai — the Copy Technique's domain. A timed barrier that lands periodic sure hits on enemies
 * inside, optionally imbued with a copied technique, and lets the owner draw copies while inside.
 * Enough damage to the owner inside, the owner leaving, a release or a lost clash collapses it.
 */
public final class ShinganSoai implements DomainManager.Rules {
    // Ticks between collapse and finish; reason codes sent with the end event.
    public static final int COLLAPSE = 12;
    public static final int END_TIME = 0;
    public static final int END_RELEASE = 1;
    public static final int END_OWNER = 2;
    public static final int END_BREAK = 3;
    public static final int END_CLASH = 4;
    /** Ticks the owner may be away from the domain world before it collapses. */
    private static final int OWNER_GRACE = 40;

    public static int opened;
    public static int ended;
    public static int lastEndReason = -1;
    public static int pulses;
    public static int draws;
    public static int shatters;
    public static String lastFlavor = "";
    public static int imbuedHits;   // strikes that landed an imbue effect
    public static int freeMounts;   // free re-mounts of the imbued copy
    public static int drawRefused;  // draws refused for lack of drawable copies

    /** Strike mode, fixed from the imbue at open time. */
    public static final int MODE_BLADE = 0; // no imbue, or one without a local or own effect
    public static final int MODE_LOCAL = 1; // local effect applied with each strike
    public static final int MODE_OWN = 2;   // the imbue's own effect through Imbue
    static final Set<String> LOCAL = Set.of(
            "quatero:projection", "quatero:blood_manipulation", "quatero:star_rage",
            "quatero:ten_shadows", "quatero:cursed_spirit_manipulation");
    /** Imbues that also land a scaled blade strike. */
    static final Set<String> CONTROL = Set.of("quatero:limitless", "quatero:projection");

    final UUID owner;
    final DomainBarrierEntity anchor;
    final int ticks;
    final float from, to, breakFrac;
    final String flavor;
    @Nullable final class_2960 imbued;
    final int mode;
    @Nullable public DomainManager.Domain domain;
    private int ownerAway;
    private int collapseAt = -1, endReason;
    private boolean wantRelease, finished;
    private float hurt;
    public final Map<UUID, Float> dealt = new HashMap<>();
    public final Map<UUID, Integer> strikes = new HashMap<>();

    private ShinganSoai(UUID owner, DomainBarrierEntity anchor, @Nullable class_2960 imbued, CopyConfig cfg) {
        this.owner = owner;
        this.anchor = anchor;
        this.imbued = imbued;
        this.mode = modeOf(imbued);
        // Blade mode sends an empty flavor even when a copy is imbued, so clients show a plain
        // Soai.
        this.flavor = mode == MODE_BLADE || imbued == null ? "" : imbued.toString();
        // Guarantees at least 20 ticks of sure-hit window before the collapse. With copySureStart
        // 40 and copyDomainTicks 60, ticks becomes max(40 + 12 + 20, 60) = 72.
        this.ticks = Math.max(cfg.copySureStart + COLLAPSE + 20, cfg.copyDomainTicks);
        this.from = cfg.copySureFrom;
        this.to = cfg.copySureTo;
        this.breakFrac = cfg.copyDomainBreakFrac;
    }

    static CopyConfig cfg() { return OkkotsuModule.CONFIG; }

    /** Opens the domain on the given anchor. Null if the domain could not be created. */
    @Nullable
    static ShinganSoai create(class_1309 caster, DomainBarrierEntity anchor) {
        CopyConfig cfg = cfg();
        ShinganSoai s = new ShinganSoai(caster.method_5667(), anchor, imbueOf(caster), cfg);
        DomainManager.Domain d = DomainManager.create(caster, anchor, cfg.copyDomainRadius, cfg.copyStageRadius, s);
        if (d == null) return null;
        s.domain = d;
        opened++;
        lastFlavor = s.flavor;
        // Opening the domain switches imbuing back on.
        CopyTechnique.state(caster).imbueOff = false;
        class_3218 dw = caster.method_5682().method_3847(DomainManager.WORLD);
        if (dw != null) dw.method_43128(null, d.stage.field_1352, d.stage.field_1351 + 1.0, d.stage.field_1350,
                CopySounds.SOAI_OPEN, class_3419.field_15248, 3f, 1f);
        return s;
    }

    /** Opens the domain around the caster unless they already own one. */
    public static boolean openNow(class_1309 caster) {
        // One domain per owner.
        if (DomainManager.owned(caster.method_5667()) != null) return false;
        DomainBarrierEntity barrier = DomainBarrierEntity.spawn(caster, cfg().copyDomainRadius);
        if (create(caster, barrier) == null) {
            // Dissolves the freshly spawned barrier when no domain was created, so it is not left
            // standing.
            barrier.dissolve();
            return false;
        }
        return true;
    }

    /** The owner's domain, if it is a Soai. */
    @Nullable
    public static ShinganSoai owned(UUID owner) {
        DomainManager.Domain d = DomainManager.owned(owner);
        return d != null && d.rules instanceof ShinganSoai s ? s : null;
    }

    /** Whether this entity is inside this domain. */
    public boolean contains(class_1297 e) { return domain != null && DomainManager.of(e) == domain; }

    /** The selected copy to imbue at open time; null if none or blocked. */
    @Nullable
    static class_2960 imbueOf(class_1309 caster) {
        if (CopyBreak.on("imbue")) return null;
        CopyData d = CopyTechnique.data(caster);
        String pos = d.selected;
        // With nothing selected, optionally fall back to the first copy.
        if (pos.isEmpty() && CopyBreak.on("imbuedefault") && !d.copies.isEmpty()) pos = d.copies.get(0).id().toString();
        class_2960 id = pos.isEmpty() ? null : class_2960.method_12829(pos);
        if (id == null || Techniques.get(id) == null) id = null;
        // The id must parse, name a registered technique, not be excluded, and be either owned or
        // have bites left.
        if (id == null || Copies.excluded(id) || !(d.has(id) || d.bites(id) > 0)) return null;
        // A feature lock on copying blocks the imbue as well.
        if (Techniques.featureLocked(caster, CopyTechnique.ID + "#copy") != null) return null;
        return id;
    }

    static int modeOf(@Nullable class_2960 id) {
        if (id == null) return MODE_BLADE;
        if (Imbue.of(id) != null) return MODE_OWN;
        return LOCAL.contains(id.toString()) ? MODE_LOCAL : MODE_BLADE;
    }

    static float imbueMul(@Nullable class_2960 id) {
        if (id == null) return 1f;
        Float v = cfg().copyImbueMul.get(id.toString());
        // Missing entries mean 1, and negative values clamp to 0.
        return v == null ? 1f : Math.max(0f, v);
    }

    @Nullable
    public class_2960 imbued() { return imbued; }

    public int mode() { return mode; }

    /** Lending is free while the lent copy is the imbue and the owner is inside the live domain. */
    static boolean free(class_1309 caster, @Nullable class_2960 lent) {
        if (lent == null || CopyBreak.on("imbuefree")) return false;
        ShinganSoai s = owned(caster.method_5667());
        return s != null && lent.equals(s.imbued) && s.contains(caster) && !s.finished;
    }

    /** Re-mounts the imbued copy for free when nothing is lent, drawn or cast and its slot is ready. */
    static void keepImbued(class_1309 caster, CopyTechnique.State s, JujutsuData jd) {
        if (CopyBreak.on("imbuefree")) return;
        ShinganSoai ru = owned(caster.method_5667());
        // No free re-mount once a collapse is scheduled.
        if (ru == null || ru.imbued == null || ru.finished || ru.collapseAt >= 0 || !ru.contains(caster)) return;
        if (s.imbueOff || s.drawn != null || s.cast != null || Techniques.lent(caster)) return;
        if (jd.burnout > 0 || CopyTechnique.now(caster) < s.ready[CopyTechnique.CD_BURN]) return;
        if (Lend.mount(caster, s, ru.imbued, false, true)) freeMounts++;
    }

    /** Requests a voluntary collapse on the next tick. */
    public void release() { wantRelease = true; }

    public int ticks() { return ticks; }

    public String flavor() { return flavor; }

    /**
     * Counts down to the start of the collapse, not its finish, and reads 0 once collapsing.
     */
    public int left() { return domain == null || collapseAt >= 0 ? 0 : Math.max(0, ticks - COLLAPSE - domain.age); }

    public int age() { return domain == null ? 0 : domain.age; }

    /** Sure-hit damage fraction at a given age, ramping from {@code from} to {@code to}. */
    public static float sureAt(int age, int ticks, int start, float from, float to) {
        // Ramp fraction over the span from start to the collapse, clamped to 0..1. With start 40
        // and ticks 200 the span is 148. At age 114 this gives t = 0.5, so from 0.1 to 0.3 yields
        // 0.2. The max(1, ...) keeps the divisor positive for arbitrary arguments.
        float t = class_3532.method_15363((age - start) / (float) Math.max(1, ticks - COLLAPSE - start), 0f, 1f);
        return from + (to - from) * t;
    }

    /** Whether the target counts as an enemy of the caster for sure hits. */
    static boolean enemy(class_1309 caster, class_1309 t) {
        if (CopyBreak.on("enemy"))
            return t != caster && t.method_5805() && !(t instanceof RikaEntity); // break mode: no ally checks
        if (t == caster || !t.method_5805() || t.method_7325() || t instanceof RikaEntity) return false;
        if (!Techniques.canAffect(caster, t, true)) return false;
        if (t instanceof class_1308 m) {
            // A mob also counts as an enemy when it targets the caster, an ally of the caster, or
            // something the caster controls.
            if (m.method_5968() != null && (m.method_5968() == caster || Techniques.allied(m.method_5968(), caster)
                    || Techniques.controller(m.method_5968()) != null
                    && Techniques.controller(m.method_5968()).equals(caster.method_5667()))) return true;
        }
        if (t instanceof class_1569) return true;
        if (t instanceof class_1657 p) return p.method_5682() != null && p.method_5682().method_3852()
                && !Techniques.allied(caster, p);
        if (t instanceof JujutsuNpc) return true;
        // Otherwise only curses with no controller count.
        return Reverse.isCurse(t) && Techniques.controller(t) == null;
    }

    @Override
    public class_2960 technique() { return CopyTechnique.ID; }

    @Override
    public void writeEnter(class_2540 buf) {
        buf.method_10804(ticks);
        buf.method_10804(domain == null ? 0 : domain.age); // late joiners sync to the domain age
        buf.method_10814(flavor); // the imbued copy's id — "" = plain Soai
        buf.writeFloat(cfg().copyRefinement);
    }

    @Override
    public void tick(DomainManager.Domain dom, MinecraftServer s, @Nullable class_1309 caster) {
        if (finished) return;
        // Once a collapse is scheduled, nothing else runs until it finishes.
        if (collapseAt >= 0) {
            if (dom.age >= collapseAt) finish(s);
            return;
        }
        class_3218 dw = s.method_3847(DomainManager.WORLD);
        // Counts consecutive ticks with the owner missing or in another world, and resets on
        // return.
        ownerAway = (caster == null || caster.method_37908() != dw) ? ownerAway + 1 : 0;
        // Checks run in order owner, release, time, so the first matching end reason is the one
        // recorded.
        if ((caster != null && (!caster.method_5805() || Techniques.home(caster) != CopyTechnique.INSTANCE))
                || ownerAway > OWNER_GRACE) {
            collapse(s, END_OWNER);
            return;
        }
        if (wantRelease) {
            collapse(s, END_RELEASE);
            return;
        }
        if (dom.age >= ticks - COLLAPSE) {
            collapse(s, END_TIME);
            return;
        }
        // A single away tick skips pulses and the warning below.
        if (ownerAway > 0 || caster == null || dw == null) return; // no pulses while the owner is away
        // Exact-age match, so the 60-tick warning is lost if the owner is away on that tick.
        if (dom.age == ticks - COLLAPSE - 60) dom.event(s, 3, buf -> buf.method_10804(60), true);
        int start = cfg().copySureStart;
        // Pulses fall on start, start + every, and so on. The max(1, ...) avoids a modulo by zero.
        if (dom.age >= start && (dom.age - start) % Math.max(1, cfg().copySureEvery) == 0) pulse(dom, dw, caster);
    }

    private void pulse(DomainManager.Domain dom, class_3218 dw, class_1309 caster) {
        pulses++;
        float p = sureAt(dom.age, ticks, cfg().copySureStart, from, to);
        // Only a search bound. The DomainManager.of check below decides membership.
        class_238 inside = new class_238(dom.stage, dom.stage).method_1009(dom.stageRadius + 8, 64, dom.stageRadius + 8);
        List<Integer> ids = new ArrayList<>();
        List<class_243> at = new ArrayList<>();
        for (class_1309 t : dw.method_8390(class_1309.class, inside,
                t -> t != caster && t.method_5805() && DomainManager.of(t) == dom
                        && !dom.viewer(t.method_5667()) && enemy(caster, t)))
            if (strike(caster, t, p, dom.age)) {
                ids.add(t.method_5628());
                at.add(t.method_19538());
            }
        if (!ids.isEmpty())
            dw.method_43128(null, dom.stage.field_1352, dom.stage.field_1351 + 1.0, dom.stage.field_1350,
                    CopySounds.SOAI_SURE, class_3419.field_15248, mode == MODE_OWN ? 0.9f : 1.6f, 1f);
        // Sent even with no targets, while the sound plays only on a hit. ids and at are parallel
        // by index.
        dom.event(dw.method_8503(), 0, buf -> {
            buf.method_10814(flavor);
            buf.method_10804(ids.size());
            for (int i = 0; i < ids.size(); i++) { buf.method_10804(ids.get(i)); CopyNet.pos(buf, at.get(i)); }
        }, true);
    }

    /** One sure strike. Returns whether it landed; damage dealt and strikes are tallied per target. */
    boolean strike(class_1309 caster, class_1309 t, float p, int age) {
        if (!(t.method_37908() instanceof class_3218 tw)) return false;
        // Absorption is counted so that damage soaked by it is tallied as dealt.
        float before = t.method_6032() + t.method_6067();
        float m = imbueMul(imbued);
        boolean blade = false;
        // String.valueOf maps a null imbue to "null", which is never in CONTROL.
        if (CONTROL.contains(String.valueOf(imbued)) && mode != MODE_BLADE)
            blade = blade(tw, caster, t, p, cfg().copyImbueControlBlade); // control imbues also land a blade
        boolean hit;
        if (mode == MODE_OWN) {
            Imbue.Entry own = Imbue.of(imbued);
            int every = Math.max(1, cfg().copySureEvery);
            // Same ramp fraction as sureAt, without the from/to scaling.
            float aim = class_3532.method_15363((age - cfg().copySureStart)
                    / (float) Math.max(1, ticks - COLLAPSE - cfg().copySureStart), 0f, 1f);
            // The imbuestop break mode forces strength 99 and leaves the multiplier as m.
            float strength = CopyBreak.on("imbuestop") ? 99f : m;
            hit = own != null && t.method_5805() && own.effect().hit(
                    new Imbue.Pulse(caster, caster, every, age, aim, m, strength), t);
            if (hit) imbuedHits++;
        } else if (mode == MODE_LOCAL) {
            hit = local(tw, caster, t, p, String.valueOf(imbued), m);
            if (hit) imbuedHits++;
        } else {
            hit = blade(tw, caster, t, p, 1f);
        }
        // Counts as a hit if either the imbue or the control blade landed.
        hit |= blade;
        // Outer clamp keeps healing from counting as negative damage. Inner clamp ignores overkill
        // below 0 health. A target at 20 health and 4 absorption left at 15 health and 0
        // absorption gives 9.
        float dealt = Math.max(0f, before - Math.max(0f, t.method_6032()) - t.method_6067());
        if (dealt > 0) this.dealt.merge(t.method_5667(), dealt, Float::sum);
        if (hit) strikes.merge(t.method_5667(), 1, Integer::sum);
        return hit;
    }

    /** Sure-hit blade damage, scaled by max health, strength, how well it lands and the multiplier. */
    private boolean blade(class_3218 w, class_1309 caster, class_1309 t, float p, float mul) {
        // A zero multiplier (imbueMul clamps negatives to 0) skips the strike entirely rather than
        // dealing 0.
        if (mul <= 0f) return false;
        float lands = SureHit.lands(t, SureHit.Kind.BLADE, caster);
        if (lands <= 0f) return false;
        t.field_6008 = 0; // reset invulnerability frames so the strike lands
        // Damage is max health × p × lands × mul. For example, 40 × 0.2 × 1 × 1 = 8.
        t.method_5643(CopyDamage.source(w, CopyDamage.SURE, caster, caster, null), t.method_6063() * p * lands * mul);
        return true;
    }

    /** Local imbue: the copied technique's effect with (or instead of) the blade. Returns whether it landed. */
    private boolean local(class_3218 w, class_1309 caster, class_1309 t, float p, String id, float m) {
        float s = CopyBreak.on("imbuestop") ? 99f : m;
        switch (id) {
            case "quatero:projection" -> {
                // Binds instead of cutting.
                if (SureHit.lands(t, SureHit.Kind.BLADE, caster) <= 0f) return false;
                if (t.method_5805())
                    Jugon.bind(t, Math.max(1, Math.round(cfg().copyImbueFrameTicks * s)), false);
                return true;
            }
            case "quatero:blood_manipulation" -> {
                if (!blade(w, caster, t, p, m)) return false;
                if (t.method_5805()) RikaEntity.bleed(t, 120);
                return true;
            }
            case "quatero:star_rage" -> {
                if (!blade(w, caster, t, p, m)) return false;
                if (t.method_5805()) {
                    t.method_6092(new class_1293(class_1294.field_5909, 20, 2, false, false));
                    NoJump.apply(t, 20, 128);
                    if (!t.method_24828()) {
                        // Airborne targets keep 40% of horizontal speed and are pushed down by
                        // 0.7.
                        t.method_18799(t.method_18798().method_18805(0.4, 0, 0.4).method_1031(0, -0.7, 0));
                        t.field_6037 = true;
                    }
                }
                return true;
            }
            case "quatero:ten_shadows" -> {
                // Ten shadows and cursed spirit manipulation strike at multiplier 1, so
                // copyImbueMul does not scale their blade.
                if (!blade(w, caster, t, p, 1f)) return false;
                if (t.method_5805()) {
                    t.method_6092(new class_1293(class_1294.field_5909, 20, 2, false, false));
                    NoJump.apply(t, 20, 128);
                }
                return true;
            }
            case "quatero:cursed_spirit_manipulation" -> {
                if (!blade(w, caster, t, p, 1f)) return false;
                // Pulls the target toward the caster.
                class_243 to = caster.method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                // Skips the push when the target is almost level with the caster, where
                // normalizing a near-zero vector is meaningless.
                if (t.method_5805() && to.method_1027() > 0.001) {
                    t.method_5762(to.method_1029().method_1021(0.6).field_1352, 0.1,
                            to.method_1029().method_1021(0.6).field_1350);
                    t.field_6037 = true;
                }
                return true;
            }
            default -> { return blade(w, caster, t, p, 1f); }
        }
    }

    /** Copies that can be drawn; the imbued copy is left out (in imbuedraw break mode, only while others remain). */
    static List<class_2960> drawable(class_1309 c, @Nullable class_2960 imbued) {
        List<class_2960> list = new ArrayList<>();
        for (CopyData.Entry e : CopyTechnique.data(c).copies)
            if (Techniques.get(e.id()) != null) list.add(e.id());
        // In imbuedraw break mode a lone copy stays drawable even if it is the imbue. removeIf
        // drops every entry equal to it.
        if (imbued != null && (!CopyBreak.on("imbuedraw") || list.size() >= 2)) list.removeIf(imbued::equals);
        return list;
    }

    /* ---- drawing copies ---- */

    /** Starts a draw inside the domain: readiness check, cost paid up front, then the pull cast.
     *  The draw itself lands at t=6; the cooldown starts when the pull ends. */
    static void startPull(class_1309 c, CopyTechnique.State s) {
        ShinganSoai ru = owned(c.method_5667());
        if (ru == null || !ru.contains(c)) return;
        // Same slot index that tickPull and shatter pass to cooldown.
        if (CopyTechnique.now(c) < s.ready[CopyTechnique.CD_PULL]) {
            CopyTechnique.deny(c, "wait");
            return;
        }
        if (s.drawn != null) {
            CopyTechnique.deny(c, "copy_drawn");
            return;
        }
        if (drawable(c, ru.imbued).isEmpty()) {
            drawRefused++;
            CopyTechnique.deny(c, ru.imbued != null ? "copy_draw_none" : "copy_cannot");
            return;
        }
        // All refusals happen before payment, so a denied draw costs no CE.
        if (!CopyTechnique.pay(c, s, cfg().copyDrawCost)) {
            CopyTechnique.deny(c, "ce");
            return;
        }
        // The lend must end before the pull begins, since the drawn copy is mounted as a lend at t
        // = 6.
        if (Techniques.lent(c)) Lend.end(c, s, true); // the current lend ends before the draw
        CopyTechnique.begin(c, s, CopyTechnique.Cast.PULL, false, -0.5);
        s.paid = true;
        s.pulls++;
        CopyTechnique.anim(c, "copy:pull_katana");
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(),
                CopySounds.SOAI_PULL, class_3419.field_15248, 1.2f, 1f);
    }

    static void tickPull(class_1309 c, CopyTechnique.State s) {
        // Exact match makes the draw happen once per pull. The pool is rebuilt because the domain
        // or copies may have changed since startPull.
        if (s.t == CopyTechnique.PULL_PICK) {
            ShinganSoai ru = owned(c.method_5667());
            List<class_2960> pool = drawable(c, ru == null ? null : ru.imbued);
            if (pool.isEmpty() || ru == null) { // domain gone or nothing left to draw
                CopyTechnique.finish(c, s);
                return;
            }
            class_2960 pick = pool.get(c.method_6051().method_43048(pool.size()));
            s.drawn = pick;
            s.drawnIdle = 0;
            s.drawnUsed = false;
            s.drawnAfter = -1;
            draws++;
            // the drawn copy is mounted straight away
            Lend.mount(c, s, pick, true);
            if (ru.domain != null)
                ru.domain.event(c.method_5682(), 1, buf -> {
                    buf.method_10804(c.method_5628());
                    buf.method_10814(pick.toString());
                }, true);
            if (c instanceof class_3222 v)
                v.method_7353(class_2561.method_43469("message.quatero.copy.drawn", Copies.name(pick)), true);
        }
        if (s.t >= CopyTechnique.PULL_END) {
            s.cast = null;
            CopyTechnique.setSlow(c, 0); // the pull's slow ends with it
            // CE baseline for detecting use of the drawn copy.
            s.ceMark = Techniques.data(c).ce;
            CopyTechnique.cooldown(c, s, CopyTechnique.CD_PULL, cfg().copyDrawCooldown);
            if (c instanceof class_3222 v) Techniques.sync(v);
        }
    }

    /** Shatters the drawn copy once it has been used and its cast is over, after idling too long,
     *  or when the owner leaves the domain or loses the lend. Use is a busy technique or a CE drop. */
    static void tickDrawn(class_1309 c, CopyTechnique.State s) {
        // The pull itself is still in progress.
        if (s.cast == CopyTechnique.Cast.PULL) return;
        ShinganSoai ru = owned(c.method_5667());
        if (ru == null || !ru.contains(c) || !Techniques.lent(c)) {
            shatter(c, s);
            return;
        }
        Technique lt = Techniques.of(c);
        boolean recasting = lt != null && lt.busy(c);
        float ce = Techniques.data(c).ce;
        // Use means a busy technique or CE more than 15 below the mark. A negative mark disables
        // the CE test.
        if (recasting || s.ceMark >= 0 && s.ceMark - ce > 15f) s.drawnUsed = true;
        if (s.drawnUsed && !recasting) {
            // A few ticks after use end, the slot clears.
            if (s.drawnAfter < 0) s.drawnAfter = 0;
            // Shatters on the fourth tick after use ends.
            if (++s.drawnAfter >= 4) shatter(c, s);
            return;
        }
        // Idle time counts only before first use. The draw break mode disables the idle shatter.
        if (!s.drawnUsed && ++s.drawnIdle >= cfg().copyDrawIdleTicks && !CopyBreak.on("draw"))
            shatter(c, s);
    }

    /** Ends the drawn copy and its lend and starts the draw cooldown. Safe to call any tick. */
    static void shatter(class_1309 c, CopyTechnique.State s) {
        // Clearing drawn first makes repeat calls return at once.
        if (s.drawn == null) return;
        s.drawn = null;
        shatters++;
        if (Techniques.lent(c)) Lend.end(c, s, true);
        ShinganSoai ru = owned(c.method_5667());
        if (ru != null && ru.domain != null) ru.domain.event(c.method_5682(), 2,
                buf -> buf.method_10804(c.method_5628()), true);
        // The draw cooldown restarts on every shatter, not only at the end of the pull.
        CopyTechnique.cooldown(c, s, CopyTechnique.CD_PULL, cfg().copyDrawCooldown);
    }

    // ---- severability --------------------------------------------------------------------

    /** Damage taken by the owner inside the domain; enough of it breaks the domain. */
    void hurtOwner(class_1309 victim, float dealt) {
        // Only damage taken while the domain is live and the victim is inside it counts.
        if (finished || collapseAt >= 0 || domain == null || DomainManager.of(victim) != domain) return;
        hurt += dealt;
        // Cumulative threshold. With 20 max health and breakFrac 0.5, a total of 10 damage breaks
        // the domain.
        if (hurt >= victim.method_6063() * breakFrac && victim.method_5682() != null)
            collapse(victim.method_5682(), END_BREAK);
    }

    public float hurt() { return hurt; }

    // ---- collapse / finish ---------------------------------------------------------------

    private void collapse(MinecraftServer s, int reason) {
        // Only the first collapse takes effect, so its reason wins.
        if (collapseAt >= 0 || domain == null) return;
        // Finish happens COLLAPSE ticks later, in tick().
        collapseAt = domain.age + COLLAPSE;
        endReason = reason;
        domain.event(s, 4, buf -> { buf.method_10804(reason); buf.method_10804(COLLAPSE); }, true);
        // The barrier shatters at the start of the collapse, not at the finish.
        if (anchor.method_5805()) anchor.shatter();
        domain.origin.method_43128(null, domain.center.field_1352, domain.center.field_1351, domain.center.field_1350,
                CopySounds.SOAI_END, class_3419.field_15248, 3f, 1f);
    }

    private void finish(MinecraftServer s) {
        if (finished || domain == null) return;
        finished = true;
        ended++;
        lastEndReason = endReason;
        class_1309 owner = domain.end(s);
        if (owner != null && owner.method_5805()) {
            // A drawn copy ends with the domain.
            CopyTechnique.State st = CopyTechnique.peek(owner);
            if (st != null && st.drawn != null) shatter(owner, st);
            // The owner burns out after their domain ends.
            if (Techniques.home(owner) == CopyTechnique.INSTANCE) Techniques.burnout(owner);
        }
    }

    // ---- DomainManager.Rules -------------------------------------------------------------

    @Override
    public void onEnd(DomainManager.Domain dom, MinecraftServer s, boolean overwrite) {
        // Also clears the drawn copy on ends that skip finish. When both run, shatter's guard
        // makes the second call a no-op.
        class_1309 owner = DomainManager.ownerOf(s, this.owner);
        if (owner == null) return;
        // Clear any drawn copy when the domain ends.
        CopyTechnique.State st = CopyTechnique.peek(owner);
        if (st != null && st.drawn != null) shatter(owner, st);
    }

    @Override
    public void attach(DomainManager.Domain dom) { domain = dom; }

    @Override
    public float refinement() { return cfg().copyRefinement; }

    @Override
    public boolean yields() { return wantRelease; }

    /** Strikes a foe caught by the domain, at no less than the sure-hit start strength. */
    @Override
    public void firstStrike(DomainManager.Domain dom, class_1309 e, MinecraftServer s) {
        class_1309 caster = DomainManager.ownerOf(s, owner);
        if (caster == null || !Techniques.canAffect(caster, e, true)
                || !(e.method_37908() instanceof class_3218 w)) return;
        // Clamping the age to the start means a foe caught early takes at least the from strength.
        int age = Math.max(cfg().copySureStart, dom.age);
        strike(caster, e, sureAt(age, ticks, cfg().copySureStart, from, to), age);
    }

    @Override
    public void onWin(DomainManager.Domain dom, MinecraftServer s) {
        // Moves age one tick short of the start, so sure hits begin almost at once.
        if (dom.age < cfg().copySureStart) dom.age = cfg().copySureStart - 1; // skip ahead to the sure hits
    }

    @Override
    public void onBroken(DomainManager.Domain dom, MinecraftServer s) {
        collapse(s, END_CLASH);
    }

    @Override
    public void onAbort(MinecraftServer s, @Nullable class_1309 owner) {
        // Aborted before it started: the owner still burns out.
        finished = true;
        if (owner != null && owner.method_5805()) Techniques.burnout(owner);
    }

    @Override
    public boolean leaveBehind(class_1297 e) { return e instanceof RemainsEntity; }
}
