/*
 * Turns a tool id into its ToolEffect and holds the targeting, striking and technique-disrupting
 * helpers those effects share. forId builds a fresh effect object for each known id, and each
 * nested effect overrides only the hooks it needs, such as skill, onHit, onHurt or tick. Area
 * skills gather targets with cone, which filters through foe. Aimed skills pick one target with
 * aimed, then usually land damage through strike or a Tools damage source. Disrupt is the common
 * way to break a target's techniques. The Chain hook entity's hit is resolved in chainHit, which
 * may hand off to pullSelf. The public static counters are shared tallies that the effects
 * increment as they fire.
 */
package net.quatero.survival.tool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.quatero.Net;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.Fb1232Break;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.quatero.skill.Rct;
import net.quatero.skill.SimpleDomain;
import net.quatero.survival.curse.CurseDamage;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder for the tool effect set: the private constructor blocks instances, and the
 * nested effect classes are reached only through forId.
 */
public final class ToolEffects {

    /**
     * Running tallies, one per effect kind, incremented by disrupt, the dispel branch, the nail
     * drive, the bone jet, rope burns, soul wounds and both pull paths; nothing in this class
     * resets them.
     */
    public static int disrupts;
    public static int dispels;
    public static int drives;
    public static int jets;
    public static int burns;
    public static int soulWounds;
    public static int pulls;

    private ToolEffects() {}

    // ── Registry ──────────────────────────────────────────────────────────────

    static ToolEffect forId(String id) {
        // Each call returns a new instance, so any effect that kept per-object state would not
        // share it between lookups; an unknown id gets an anonymous ToolEffect that keeps every
        // default hook.
        return switch (id) {
            case "kugi_hammer" -> new Hammer();
            case "tozama" -> new Tozama();
            case "naginata" -> new Naginata();
            case "meimei_axe" -> new MeimeiAxe();
            case "ryukotsu" -> new Ryukotsu();
            case "black_rope" -> new BlackRope();
            case "thousand_mile_chain" -> new Chain();
            case "playful_cloud" -> new PlayfulCloud();
            case "split_soul_katana" -> new SplitSoul();
            case "inverted_spear" -> new InvertedSpear();
            default -> new ToolEffect() {};
        };
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    /** Living thing we should be hitting: alive, not us, not a spectator or armor stand, not an ally. */
    static boolean foe(class_1309 attacker, class_1309 target) {
        // The self check comes first, so the attacker never passes its own filter; the remaining
        // checks drop anything already linked to the attacker by the Techniques ally and
        // own-summon rules or by the two attacker-side relation calls.
        return target != attacker && target.method_5805() && !target.method_7325()
            && target.method_5732() && !(target instanceof class_1531)
            && !attacker.method_5722(target) && !Techniques.allied(attacker, target)
            && !Techniques.ownSummon(attacker, target)
            && !attacker.method_5794(target);
    }

    /** Nearby foes inside a horizontal forward cone, nearest first. */
    static List<class_1309> cone(class_1309 attacker, double range, double halfAngleDeg,
                                 double vertical) {
        // The look vector is flattened so pitch does not narrow the cone; aiming straight up or
        // down leaves no horizontal part, so the body yaw is used instead.
        class_243 look = flat(attacker.method_5828(1.0f));
        if (look == class_243.field_1353) look = flat(class_243.method_1030(0, attacker.method_36454()));
        class_243 origin = attacker.method_19538();
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        List<class_1309> out = new ArrayList<>();
        // The search box is grown by one block past range because the reach test below subtracts
        // half the target's width, so wide targets whose centre lies just outside range can still
        // count.
        for (class_1309 e : attacker.method_37908().method_8390(class_1309.class,
                attacker.method_5829().method_1014(range + 1.0), t -> foe(attacker, t))) {
            class_243 d = e.method_5829().method_1005().method_1020(origin);
            // The vertical allowance grows with the target's height: with vertical 1.5, a target 2
            // blocks tall is kept while its centre is within 2.5 blocks above or below.
            if (Math.abs(d.field_1351) > vertical + e.method_17682() * 0.5) continue;   // too far above or below
            class_243 hd = flat(d);
            // This is the horizontal centre distance minus half the target's width: a target 1
            // block wide whose centre is 5 blocks away measures 4.5, which fits a 4.5 range.
            double dist = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)
                    - e.method_17681() * 0.5;   // surface reach
            if (dist > range) continue;                          // larger targets count from the hull
            // Touching close always connects; out to the rim the cone decides.
            if (hd != class_243.field_1353 && hd.method_1026(look) < cos && dist > 0.6) continue;
            out.add(e);
        }
        // Sorting by squared distance to the attacker lets single-target callers such as Tozama
        // take index 0 as the closest foe.
        out.sort(Comparator.comparingDouble(e -> e.method_5858(attacker)));
        return out;
    }

    /** Horizontal part of a vector, normalized; zero if it has none. */
    static class_243 flat(class_243 v) {
        // A squared length under 1e-6 returns the shared zero constant itself rather than a new
        // vector, which is why callers can test the result with == against that constant.
        class_243 h = new class_243(v.field_1352, 0, v.field_1350);
        return h.method_1027() < 1e-6 ? class_243.field_1353 : h.method_1029();
    }

    static void sound(class_1297 at, class_3414 s, float vol, float pitch) {
        at.method_37908().method_43128(null, at.method_23317(), at.method_23318(), at.method_23321(), s,
                class_3419.field_15248, vol, pitch);
    }

    /** Player-attack hit that clears the target's invulnerability window first.
     *  Returns whether the damage connected, so callers can decline follow-up effects. */
    static boolean strike(class_3222 by, class_1309 to, float dmg) {
        // Zeroing this field before the hurt call lets several hits in the same tick each land;
        // without it, a second strike inside the window would be ignored.
        to.field_6008 = 0;
        return to.method_5643(by.method_48923().method_48802(by), dmg);
    }

    // ── Shared effects ────────────────────────────────────────────────────────

    /** Breaks the victim's techniques: interrupts and drops holds, ends simple domains and
     *  channels, staggers summons and boss-class curses, then seals them. With dispel, a
     *  summon with low max health is removed outright. Returns whether anything was broken. */
    public static boolean disrupt(class_1309 attacker, class_1309 victim, int sealTicks, boolean dispel) {
        // While the "effect" break is on, disrupt does nothing and reports false, so rope burns
        // and other follow-ups that depend on it are skipped too.
        if (ToolBreak.on("effect")) return false;
        boolean touched = false;
        // Flag 64 marks the dispel variant on both shatter effects sent to clients.
        int fxFlags = dispel ? 64 : 0;
        class_243 inward = victim.method_5829().method_1005().method_1020(attacker.method_33571());
        // The effect direction runs from the attacker's eye to the victim's centre; if the two
        // coincide, normalizing would fail, so the attacker's look is used instead.
        class_243 dir = inward.method_1027() < 1e-6 ? attacker.method_5828(1.0f) : inward.method_1029();
        // Summons are handled first: a dispelled low-health summon is removed and disrupt returns
        // at once, so that path never seals, never counts as a disrupt and never reaches the
        // checks below.
        if (Techniques.summonOwner(victim) != null) {
            // Dispel: a summon with low max health collapses outright.
            if (dispel && victim.method_6063() <= 60f) {
                ToolNet.fx(victim, 7, victim.method_5829().method_1005(), dir,
                        Math.round(victim.method_17682() * 10), fxFlags);
                // The summon is removed outright instead of being damaged, so death handling tied
                // to damage does not run; it counts as a dispel, not a disrupt.
                victim.method_31472();
                dispels++;
                sound(victim, class_3417.field_26979, 1f, 0.6f);
                return true;
            }
            // Otherwise: stagger it and seal its abilities below.
            Combat.stagger(victim, 40);
            touched = true;
        }
        // A victim with any technique state loses its current cast and all holds, and is marked
        // touched so the seal below applies.
        if (Techniques.of(victim) != null) {
            Techniques.interrupt(victim);
            Techniques.dropHolds(victim);
            touched = true;
        }
        // Player domains and channels are ended outright.
        if (victim instanceof class_3222 sp) {
            if (SimpleDomain.active(sp)) { SimpleDomain.end(sp, true); touched = true; }
            GenericSkills.State gs = GenericSkills.peek(sp);
            if (gs != null && gs.channel) { Rct.stop(sp, true); touched = true; }
        }
        // Boss-class curses are staggered too.
        if (CurseDamage.isCurse(victim) && Balance.bossClass(victim)) { Combat.stagger(victim, 20); touched = true; }
        // Seal, shatter effect, sound and the disrupts count all happen only when at least one
        // branch above did something, so hitting a plain mob costs nothing and returns false.
        if (touched) {
            ToolHooks.seal(victim, sealTicks);
            // Client-side shatter wave from the struck point.
            ToolNet.fx(victim, 6, victim.method_5829().method_1005(), dir, Math.round(victim.method_17682() * 10), fxFlags);
            sound(victim, class_3417.field_15081, 0.9f, 0.55f);
            disrupts++;
        }
        return touched;
    }

    // ── Hammer — Nail Hammer ──────────────────────────────────────────────────

    static final class Hammer implements ToolEffect {
        // ── Cursed Nails ──────────────────────────────────────────────────────
        static int fired;            // total nails fired
        static int lastFired;        // handful size of the latest volley

        /**
         * With the "nugget" break on, a different item stands in for nails, and both counting and
         * spending in release follow the same choice.
         */
        static class_1792 ammo() {
            return Fb1232Break.on("nugget") ? class_1802.field_8675 : Tools.NAIL_ITEM;
        }

        /**
         * With the "charge" break on, the hammer reports no charge capacity, and skill fires a
         * fixed handful of three instead.
         */
        @Override public int chargeMax() { return Fb1232Break.on("charge") ? 0 : 3; }

        /**
         * Available charge is the matching ammo count capped at three. When the abilities flag is
         * set, the count is skipped and three is reported. The warn flag only controls the
         * out-of-nails action-bar message.
         */
        @Override public int chargeAvail(class_3222 p, class_1799 s, boolean warn) {
            if (p.method_31549().field_7477) return 3;
            int have = p.method_31548().method_18861(ammo());
            if (have <= 0 && warn) p.method_7353(class_2561.method_43471("msg.quatero.tool.no_nails"), true);
            return Math.min(3, have);
        }

        /**
         * Success means at least one nail left, so an empty inventory makes the skill report
         * failure.
         */
        @Override public boolean skill(class_3222 p, class_1799 s) {
            return release(p, s, Fb1232Break.on("charge") ? 3 : 1) > 0;
        }

        @Override public int release(class_3222 p, class_1799 s, int amount) {
            int avail = chargeAvail(p, s, true);
            if (avail <= 0) return 0;
            // The request is clamped to the range 1 to avail: asking for 5 with 2 nails on hand
            // fires 2, and asking for 0 still fires 1.
            int count = class_3532.method_15340(amount, 1, avail);
            // Spend one ammo per nail (the nugget break spends one for the whole handful).
            if (!p.method_31549().field_7477) {
                // Slots are walked in order, taking from each matching stack until the cost is
                // paid. For example, 3 nails split as 1 and 5 across two slots leaves 0 and 3.
                int costPer = Fb1232Break.on("nugget") ? 1 : count;
                for (int i = 0; i < p.method_31548().method_5439() && costPer > 0; i++) {
                    class_1799 st = p.method_31548().method_5438(i);
                    if (!st.method_31574(ammo())) continue;
                    int take = Math.min(costPer, st.method_7947());
                    st.method_7934(take);
                    costPer -= take;
                }
            }
            var look = p.method_5828(1.0f);
            var right = look.method_1036(new class_243(0, 1, 0));
            if (right.method_1027() < 1e-6) right = new class_243(1, 0, 0); else right = right.method_1029();
            // Damage per nail scales the base 4 by the stack's var slot and by its care level
            // times the configured per-level bonus.
            float dmg = 4.0f * ToolStack.var(s, 0) * (1 + ToolStack.care(s) * ToolConfig.C.carePerLevel);
            for (int i = 0; i < count; i++) {
                // Fanned handful spread sideways around the look direction.
                double spread = (i - (count - 1) * 0.5);
                var nail = new CursedNailEntity(p.method_37908(), p, dmg);
                var dir = look.method_1019(right.method_1021(spread * 0.06))
                        .method_1031(0, Math.abs(spread) * 0.02, 0).method_1029();
                nail.method_33574(p.method_33571().method_1019(look.method_1021(0.5))
                        .method_1019(right.method_1021(spread * 0.12)).method_1031(0, -0.1, 0));
                nail.setVelocity(dir.field_1352, dir.field_1351, dir.field_1350, 2.6f, 0.4f);
                p.method_37908().method_8649(nail);
            }
            // Fired counts every nail ever shot, while lastFired holds only this volley, and the
            // sound volumes rise with the handful size.
            fired += count;
            lastFired = count;
            sound(p, class_3417.field_14785, 0.3f + 0.05f * count, 1.9f);
            sound(p, class_3417.field_15187, 0.6f + 0.1f * count, 1.3f);
            Net.anim(p, "combat:tool_throw", 0, false, "");
            return count;
        }

        // Hammering a nailed target drives up to three embedded nails in for a short burst
        // of nail damage.
        @Override public void onHit(class_1309 attacker, class_1309 target, class_1799 tool,
                class_1282 src, float amount) {
            // The nails come from the target itself, so a hammer hit on an unnailed target, or one
            // away from a server world, does nothing extra.
            var nails = CursedNailEntity.stuckIn(target);
            if (nails.isEmpty() || !(target.method_37908() instanceof class_3218 sw)) return;
            // At most three nails are consumed per hit, and each removed nail adds 1.5 damage:
            // three nails deal 4.5 through the NAIL source, with the invulnerability window
            // cleared first.
            int drove = Math.min(3, nails.size());
            for (int i = 0; i < drove; i++) nails.get(i).method_31472();
            target.field_6008 = 0;
            target.method_5643(Tools.source(sw, Tools.NAIL, attacker, attacker), 1.5f * drove);
            drives += drove;
            ToolNet.fx(target, 8, target.method_5829().method_1005(), class_243.field_1353, drove, 0);
            sound(target, class_3417.field_14833, 0.5f, 1.6f);
        }
    }

    // ── Tozama — hilt end-strike dash ─────────────────────────────────────────

    static final class Tozama implements ToolEffect {
        /**
         * Curse targets take 1.3 times outgoing damage from this tool; everything else is
         * unchanged.
         */
        @Override public float outMul(class_1309 attacker, class_1309 target) {
            return CurseDamage.isCurse(target) ? 1.3f : 1.0f;
        }

        @Override public boolean skill(class_3222 p, class_1799 s) {
            class_243 look = flat(p.method_5828(1.0f));
            if (look == class_243.field_1353) look = flat(class_243.method_1030(0, p.method_36454()));
            class_243 pos = p.method_19538();
            // The dash sets horizontal speed to 1.25 along the flattened look and keeps any upward
            // speed, with at least 0.12, so the player hops slightly instead of scraping the
            // ground.
            p.method_18800(look.field_1352 * 1.25, Math.max(p.method_18798().field_1351, 0.12), look.field_1350 * 1.25);
            p.field_6037 = true;   // push the new velocity to the client
            // One hilt strike on the nearest foe in the cone.
            var hits = cone(p, 4.5, 22, 1.5);
            // Only the nearest foe in a 4.5-block, 22-degree cone takes the 1.5 times
            // attack-damage strike; the dash still happens and returns true with no target.
            if (!hits.isEmpty()) strike(p, hits.get(0), ToolStack.attackDamage(s) * 1.5f);
            ToolNet.fx(p, 1, pos.method_1031(0, 1.0, 0), look, 45, 0);
            sound(p, class_3417.field_14706, 0.8f, 1.6f);
            Net.anim(p, "combat:tool_dash", 0, false, "");
            return true;
        }
    }

    // ── Naginata — Moonha Slash ───────────────────────────────────────────────

    static final class Naginata implements ToolEffect {
        @Override public boolean spinFinisher() { return true; }
        @Override public boolean skill(class_3222 p, class_1799 s) {
            // Every foe within the 4.4 by 1.2 box that also passes the squared-distance check is
            // struck for full attack damage; n counts only strikes that landed, and is sent with
            // the effect.
            float each = ToolStack.attackDamage(s);
            int n = 0;
            for (class_1309 e : p.method_37908().method_8390(class_1309.class,
                    p.method_5829().method_1009(4.4, 1.2, 4.4),
                    t -> foe(p, t) && t.method_5858(p) <= 18.64)) {   // 4.3 block reach
                // The knockback direction is the flattened vector from player to target, passed
                // negated to match the knockback call's sign, so targets fly away from the player.
                if (strike(p, e, each)) { n++; class_243 d = flat(e.method_19538().method_1020(p.method_19538()));
                    e.method_6005(0.6, -d.field_1352, -d.field_1350);   // knocked outward
                } }
            ToolNet.fx(p, 2, p.method_19538().method_1031(0, 1.0, 0), flat(p.method_5828(1.0f)), 42, n);
            // Clearing plants runs two ticks later through ToolTerrain.later rather than during
            // the swing.
            ToolTerrain.later(p, 2, () -> ToolTerrain.mow((class_3218) p.method_37908(), p, 4.2));
            sound(p, class_3417.field_14706, 1f, 0.8f);
            Net.anim(p, "combat:tool_pole_4", 0, false, "");
            return true;
        }
    }

    // ── Meimei Axe — wide heavy swing + crowd control ─────────────────────────

    static final class MeimeiAxe implements ToolEffect {
        /**
         * Knockback from this axe is scaled to 1.5 times normal.
         */
        @Override public float knockbackMul() { return 1.5f; }
        @Override public void onHit(class_1309 attacker, class_1309 target, class_1799 tool,
                class_1282 source, float damage) {
            var gs = Combat.peek(target);
            // Guard breaks only for a target currently guarding and only for a hit of 7 damage or
            // more; weaker hits leave the guard intact.
            if (gs != null && gs.guarding && damage >= 7) Combat.breakGuard(target, source);
        }
        @Override public boolean skill(class_3222 p, class_1799 s) {
            // The sweep deals 1.2 times attack damage to every foe in a 5.2-block, 28-degree cone,
            // nearest first.
            float dmg = ToolStack.attackDamage(s) * 1.2f;
            class_243 look = flat(p.method_5828(1.0f));
            // Straight-up aim has no flat heading — fall back to the body's facing.
            if (look == class_243.field_1353) look = flat(class_243.method_1030(0, p.method_36454()));

            for (class_1309 e : cone(p, 5.2, 28, 1.6)) {
                if (strike(p, e, dmg)) e.method_5762(0, 0.45, 0);   // visibly knocked in the air
                // The velocity sync flag is raised for every target in the cone, including ones
                // whose strike did not land.
                e.field_6037 = true;
            }
            ToolNet.fx(p, 3, p.method_19538().method_1019(look.method_1021(1.2)), look, 52, 0);
            // The look is copied into a final local because the lambda cannot capture the
            // reassigned look variable; the ground slam follows three ticks later along that line.
            final class_243 slam = look;
            ToolTerrain.later(p, 3, () -> ToolTerrain.slamLine((class_3218) p.method_37908(), p, slam));
            sound(p, class_3417.field_15152, 0.5f, 1.4f);
            sound(p, class_3417.field_28973, 1f, 0.6f);
            Net.anim(p, "combat:tool_heavy_4", 0, false, "");
            return true;
        }
    }

    // ── Ryukotsu — bone jet charge ────────────────────────────────────────────

    static final class Ryukotsu implements ToolEffect {
        /**
         * Stored charge never goes above 40; add clamps every gain to this cap.
         */
        static final float CAP = 40f;

        static void add(class_1309 holder, class_1799 tool, float v) {
            if (v <= 0) return;
            // Gains of zero or less are ignored, so nothing refreshes the idle stamp unless charge
            // actually went up.
            ToolStack.setStored(tool, Math.min(CAP, ToolStack.stored(tool) + v));
            // The world time is written under "IT" in the tool tag; tick reads it back to decide
            // when charge starts to drain.
            tool.method_7911("quatero_tool").method_10544("IT", holder.method_37908().method_8510());
        }

        @Override public void onHit(class_1309 attacker, class_1309 target, class_1799 tool,
                class_1282 source, float damage) {
            // The edge drinks the fight: 30% of what it cuts returns as charge.
            add(attacker, tool, damage * 0.30f);
        }

        @Override public void onHurt(class_1309 holder, class_1799 tool, class_1282 source,
                float dealt, boolean absorbed) {
            // Frontal means the flattened direction to the damage source has a dot product above
            // 0.3 with the flattened look, roughly within 72 degrees. Sources with no position, or
            // from behind, store nothing.
            if (absorbed) add(holder, tool, dealt);                // guarded blows store whole
            else if (source.method_5510() != null) {               // unguarded blows half, if from the front
                class_243 to = flat(source.method_5510().method_1020(holder.method_19538()));
                if (to != class_243.field_1353 && to.method_1026(flat(holder.method_5828(1.0f))) > 0.3) {
                    add(holder, tool, dealt * 0.5f);
                }
            }
        }

        @Override public void tick(class_1309 holder, class_1799 tool) {
            // The drain check runs once every 20 ticks of the holder's age, so any drain happens
            // at most once per second.
            if (holder.field_6012 % 20 != 0) return;
            float stored = ToolStack.stored(tool);
            if (stored <= 0) return;
            long stamp = tool.method_7911("quatero_tool").method_10537("IT");
            long now = holder.method_37908().method_8510();
            // Once more than 300 ticks have passed since the last gain, the charge drops by 1 per
            // check: 12 stored charge idles down to zero in 12 more seconds.
            if (now - stamp > 300) ToolStack.setStored(tool, stored - 1);   // 1/sec after 15s idle
        }

        @Override public boolean skill(class_3222 p, class_1799 s) {
            float stored = ToolStack.stored(s);
            // Fewer than 5 stored shows the rounded amount and fails without using the charge.
            if (stored < 5) {
                p.method_7353(class_2561.method_43469("msg.quatero.tool.ryukotsu_low", Math.round(stored)), true);
                return false;
            }
            class_243 look = p.method_5828(1.0f);
            p.method_5762(look.field_1352 * 1.2, Math.max(0.15, look.field_1351 * 0.5), look.field_1350 * 1.2);   // bone-jet launch
            p.field_6037 = true;   // push the new velocity to the client
            // Damage rises with stored charge: 5 gives 10 and a full 40 gives 38, dealt through
            // the JET source to every foe in a 6.5-block, 30-degree cone.
            float dmg = 6f + stored * 0.8f;
            class_3218 world = (class_3218) p.method_37908();
            for (class_1309 e : cone(p, 6.5, 30, 2.2)) {
                e.field_6008 = 0;
                e.method_5643(Tools.source(world, Tools.JET, p, p), dmg);
            }
            // All charge is spent at once, whatever the cone hit; the pre-reset value still drives
            // the effect size and blast cone below.
            ToolStack.setStored(s, 0);
            jets++;
            ToolNet.fx(p, 4, p.method_33571().method_1031(0, -0.3, 0), look, Math.round(stored), 0);
            ToolTerrain.blastCone(world, p, p.method_33571(), look, stored);
            sound(p, class_3417.field_14970, 1f, 0.5f);
            sound(p, class_3417.field_15152, 0.6f, 1.6f);
            Net.anim(p, "combat:tool_release", 0, false, "");
            return true;
        }
    }

    // ── Black Rope — crowd control chain ──────────────────────────────────────

    static final class BlackRope implements ToolEffect {
        @Override public boolean neutralizesInfinity(class_1799 s) {
            // While the stack has rope lives left, the tool counts as neutralizing infinity; at
            // zero it stops.
            return ToolStack.ropes(s) > 0;
        }

        static void burn(class_1309 attacker, class_1799 tool) {
            // Burn only goes down to zero: with one rope left it reaches zero and, for a player
            // holder, sends the burnt message and sound.
            int r = ToolStack.ropes(tool);
            if (r <= 0) return;
            ToolStack.setRopes(tool, r - 1);
            burns++;
            if (r - 1 <= 0 && attacker instanceof class_3222 sp) {
                sp.method_7353(class_2561.method_43471("msg.quatero.tool.rope_burnt"), true);
                sound(sp, class_3417.field_15102, 0.8f, 0.7f);
            }
        }

        @Override public void onHit(class_1309 attacker, class_1309 target, class_1799 tool,
                class_1282 source, float damage) {
            // A successful disrupt spends one rope; players get the PvP seal length.
            int secs = target instanceof class_1657 ? ToolConfig.C.ropeSealTicksPvp
                    : ToolConfig.C.ropeSealTicks;
            // A rope life is spent only when disrupt reports something broken, so hits on plain
            // targets keep the rope.
            if (disrupt(attacker, target, secs, false)) burn(attacker, tool);
        }

        @Override public boolean skill(class_3222 p, class_1799 s) {
            // A miss shows the flyout and returns false with no damage and no rope spent.
            class_1309 t = aimed(p, 7.0);
            class_243 origin = p.method_33571().method_1031(0, -0.4, 0);
            if (t == null) {
                ToolNet.fx(p, 5, origin, p.method_5828(1.0f), 70, -1);   // whip-crack flyout, no hit
                sound(p, class_3417.field_14596, 0.8f, 0.6f);
                return false;
            }
            class_3218 world = (class_3218) p.method_37908();
            t.field_6008 = 0;
            // The LASH source deals plain attack damage after the invulnerability reset, so it
            // lands even right after another hit.
            t.method_5643(Tools.source(world, Tools.LASH, p, p), ToolStack.attackDamage(s));
            // The lash also disrupts the target.
            {
                int ls = (t instanceof class_1657)
                        ? ToolConfig.C.ropeSealTicksPvp : ToolConfig.C.ropeSealTicks;
                disrupt(p, t, ls, false);
            }
            // Unlike the melee hook, the lash spends a rope life whether or not the disrupt broke
            // anything.
            burn(p, s);   // and the coil spends one rope life
            // The effect gets the eye-to-target vector and the distance times ten, plus the
            // target's id for client-side linking.
            ToolNet.fx(p, 5, origin, t.method_5829().method_1005().method_1020(origin),
                    Math.round((float) Math.sqrt(t.method_5858(p)) * 10), t.method_5628());
            sound(p, class_3417.field_15093, 1f, 0.5f);
            Net.anim(p, "combat:tool_lash", 0, false, "");
            return true;
        }
    }

    /** First living foe roughly along the player's look, within range and not behind blocks. */
    @Nullable
    static class_1309 aimed(class_3222 p, double range) {
        class_243 eye = p.method_33571();
        class_243 end = eye.method_1019(p.method_5828(1.0f).method_1021(range));
        class_3965 block = p.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        // If a block is hit first, the segment is cut at that point, so the entity search cannot
        // reach past walls.
        if (block.method_17783() != class_239.class_240.field_1333) end = block.method_17784();
        // The entity search sweeps the player's box along the segment, grown by one block, and
        // accepts only living entities that pass foe, bounded by the squared segment length.
        class_3966 hit = class_1675.method_18075(p, eye, end,
                p.method_5829().method_18804(end.method_1020(eye)).method_1014(1.0),
                e -> e instanceof class_1309 le && foe(p, le), eye.method_1025(end));
        return hit != null && hit.method_17782() instanceof class_1309 le ? le : null;
    }

    // ── Thousand-Mile Chain — hook grapple ────────────────────────────────────

    static final class Chain implements ToolEffect {
        @Override public boolean skill(class_3222 p, class_1799 s) {
            // The spear bonus applies only when the real off-hand stack is the inverted spear and
            // is not worn out.
            class_1799 offhand = FightMode.realStack(p, class_1268.field_5810);
            boolean spear = offhand.method_31574(Tools.item("inverted_spear"))
                    && !ToolStack.worn(offhand);
            class_1309 aimed = aimed(p, 80.0);
            // An 80-block probe decides the reach: a foe found along the look that is not facing
            // the thrower doubles the hook range to 80; otherwise, or with no foe, the range is
            // 40.
            double reach = (aimed != null && !looksAt(aimed, p)) ? 80.0 : 40.0;
            var hook = new ChainHookEntity(p.method_37908(), p, ToolStack.attackDamage(s), reach, spear);
            class_243 look = p.method_5828(1.0f);
            hook.method_33574(p.method_33571().method_1019(look.method_1021(0.6)).method_1031(0, -0.2, 0));
            hook.setVelocity(look.field_1352, look.field_1351, look.field_1350, 2.8f, 0f);
            p.method_37908().method_8649(hook);
            sound(p, class_3417.field_24063, 1f, 0.7f);
            sound(p, class_3417.field_15001, 0.7f, 1.2f);
            Net.anim(p, "combat:tool_chain", 0, false, "");
            return true;
        }
    }

    /** Whether the target is facing the given entity (within about 60 degrees). */
    static boolean looksAt(class_1309 target, class_1309 by) {
        // The vector runs from the target's eye to the other entity's eye; when they coincide, the
        // target counts as looking.
        class_243 to = by.method_33571().method_1020(target.method_33571());
        if (to.method_1027() < 1e-6) return true;
        return target.method_5828(1.0f).method_1026(to.method_1029()) > 0.5;
    }

    /** Hook connected: damage lands, the spear variant disrupts, and the target is pulled in —
     *  or the thrower is pulled to heavy or wide targets, or when sneaking. */
    public static void chainHit(class_3222 p, class_1309 t, ChainHookEntity h) {
        class_3218 world = (class_3218) p.method_37908();
        class_1282 source = Tools.source(world, Tools.CHAIN_DMG, h, p);
        t.field_6008 = 0;
        // The hook's stored damage plus 4 when thrown with the spear is dealt through CHAIN_DMG
        // with the source entity set to the hook, after clearing the invulnerability window.
        float dmg = h.damage() + (h.spear() ? 4f : 0f);   // inverted point pierces
        boolean landed = t.method_5643(source, dmg);
        // Spear hook: disrupt with dispel.
        if (h.spear()) {
            int secs = (t instanceof class_1657)
                    ? ToolConfig.C.sealTicksPvp : ToolConfig.C.sealTicks;
            disrupt(p, t, secs, true);
        }
        // A target that died or was removed, by the damage or by a dispel, gets no pull.
        if (!t.method_5805() || t.method_31481()) return;
        class_243 in = p.method_19538().method_1020(t.method_19538());
        double d = in.method_1033();
        // Targets within 1.5 blocks of the thrower are neither pulled nor travelled to.
        if (d < 1.5) return;                     // already close
        // Heavy or wide targets stay put and pull the thrower in instead.
        boolean forceChargeBosses = t.method_6063() >= 100 || t.method_17681() >= 1.4F;
        if (p.method_5715() || forceChargeBosses) {
            pullSelf(p, t.method_19538().method_1031(0, t.method_17682() * 0.5, 0));
        } else {
            // Pull speed grows with distance and caps at 2.0: at 10 blocks it is 0.35 plus 1.2,
            // giving 1.55, and from about 13.75 blocks on it stays at 2.0.
            class_243 pull = in.method_1029().method_1021(Math.min(2.0, 0.35 + d * 0.12));
            // Vertical speed gets 0.25 added and at least 0.25, so pulled targets lift off the
            // ground instead of dragging.
            t.method_18800(pull.field_1352, Math.max(0.25, pull.field_1351 + 0.25), pull.field_1350);
            t.field_6037 = true;
            pulls++;
        }
        if (landed) sound(t, class_3417.field_24062, 1f, 0.6f);
    }

    /** Launches the player toward a point, with capped speed and fall protection. */
    public static void pullSelf(class_3222 p, class_243 at) {
        class_243 to = at.method_1020(p.method_19538());
        double d = to.method_1033();
        // Points under one block away are ignored, so a very close target leaves the player's
        // motion untouched.
        if (d < 1.0) return;
        // Launch speed is 0.6 plus 0.1 per block, capped at 2.4: 10 blocks gives 1.6, and 18
        // blocks or more gives 2.4.
        class_243 launch = to.method_1029().method_1021(Math.min(2.4, 0.6 + d * 0.10));
        // Upward speed gets 0.3 added and is never under 0.35, so even a downward pull starts with
        // a lift.
        p.method_18800(launch.field_1352, Math.max(0.35, launch.field_1351 + 0.3), launch.field_1350);
        p.field_6037 = true;   // push the new velocity to the client
        p.field_6017 = 0;   // the flying drop isn't fall damage
        ToolHooks.protectFall(p, 60);   // landing safety for the flying-up case
        pulls++;
    }

    // ── Playful Cloud ─────────────────────────────────────────────────────────

    static final class PlayfulCloud implements ToolEffect {
        @Override public boolean noCe() { return true; }
        @Override public boolean spinFinisher() { return true; }
        @Override public float outMul(class_1309 attacker, class_1309 target) {
            // Outgoing damage gains 0.2 per level of the effect read into speed, counting
            // amplifier plus one. Amplifier 1 gives 1.4, and with no technique active it rises to
            // 1.7.
            class_1293 speed = attacker.method_6112(class_1294.field_5904);
            return 1f + 0.2f * (speed == null ? 0 : speed.method_5578() + 1)
                    + (Techniques.of(attacker) == null ? 0.3f : 0f);   // no technique up → +30%
        }
        @Override public void onHit(class_1309 a, class_1309 t, class_1799 s, class_1282 src, float dmg) {
            class_243 d = t.method_19538().method_1020(a.method_19538());
            class_243 h = new class_243(d.field_1352, 0, d.field_1350);
            // Direction falls back from target offset to the attacker's flat look, then to a fixed
            // axis, so stacked entities still get a valid push.
            if (h.method_1027() < 1e-4) h = flat(a.method_5828(1.0f));
            if (h.method_1027() < 1e-6) h = new class_243(0, 0, 1); else h = h.method_1029();
            if (!t.method_31481()) {
                t.method_6005(0.75, -h.field_1352, -h.field_1350);
                t.method_5762(0, 0.1, 0);
                t.field_6037 = true;
            }
            class_1937 world = t.method_37908();
            {
                world.method_43128(null, t.method_23317(), t.method_23323(0.5), t.method_23321(),
                        class_3417.field_14649, class_3419.field_15248, 1.3f, 0.55f);
                world.method_43128(null, t.method_23317(), t.method_23323(0.5), t.method_23321(),
                        class_3417.field_14670, class_3419.field_15248, 0.55f, 0.6f);
                world.method_43128(null, t.method_23317(), t.method_23323(0.5), t.method_23321(),
                        class_3417.field_15152, class_3419.field_15248, 0.35f, 1.7f);
                // The impact effect sits at 55 percent of the target's height, shifted toward the
                // attacker by half its width. The last value is strength times 100, so 12 damage
                // gives 160 and anything from 22.8 up caps at 250.
                ToolNet.fx(t, 11, t.method_19538().method_1031(0, t.method_17682() * 0.55, 0)
                                .method_1020(h.method_1021(t.method_17681() * 0.5)),
                        h, a.method_5628(), Math.round(Math.min(2.5f, 0.6f + dmg / 12f) * 100));
            }
        }
        @Override public boolean skill(class_3222 p, class_1799 s) {
            // The spin is handed to ToolSkills.whirl; the effect and the animation both get the
            // same value of 30.
            ToolSkills.whirl(p, s, 30, 5, 3.2, 0.45f);
            ToolNet.fx(p, 9, p.method_19538().method_1031(0, 1.1, 0), class_243.field_1353, 30, p.method_5628());
            sound(p, class_3417.field_14706, 1f, 0.6f);
            Net.anim(p, "combat:tool_spin", 30, false, "");
            return true;
        }
    }

    // ── Split Soul Katana ─────────────────────────────────────────────────────

    static final class SplitSoul implements ToolEffect {
        /**
         * Non-player targets get a bypass of 1, while players get the configured PvP bypass
         * fraction instead.
         */
        @Override public float armorBypass(class_1309 a, class_1309 t) {
            // Players take the configured PvP bypass; everything else is fully bypassed.
            return t instanceof class_1657 ? ToolConfig.C.pvpSoulBypass : 1f;
        }
        @Override public boolean ignoresHardness() { return true; }
        @Override public void onHit(class_1309 attacker, class_1309 target, class_1799 tool,
                class_1282 source, float damage) {
            // Every hit applies a 100-tick soul wound through ToolHooks, whether or not the damage
            // did anything else.
            ToolHooks.soulWound(target, 100);   // 5s
            soulWounds++;
            ToolNet.fx(target, 10, target.method_5829().method_1005(), attacker.method_5828(1.0f),
                    Math.round(target.method_17682() * 10), 0);
        }
    }

    // ── Inverted Spear of Heaven ──────────────────────────────────────────────

    static final class InvertedSpear implements ToolEffect {
        /**
         * Unlike the rope, the spear neutralizes infinity regardless of stack state.
         */
        @Override public boolean neutralizesInfinity(class_1799 s) {
            return true;
        }

        @Override public void onHit(class_1309 attacker, class_1309 target, class_1799 tool,
                class_1282 source, float damage) {
            // Every hit disrupts with dispel.
            ToolEffects.disrupt(attacker, target,
                    target instanceof class_1657
                            ? ToolConfig.C.sealTicksPvp : ToolConfig.C.sealTicks, true);
        }
    }

    // ── Shared secondaries ────────────────────────────────────────────────────

    /** Leech affix: hitting a curse refunds CE to an attacker with a technique. */
    static void leech(class_1309 attacker, class_1309 target, class_1799 tool) {
        // Refunds the affix value as CE; a value of zero or less, or a non-curse target, ends the
        // call before the technique lookups.
        float heal = ToolStack.affix(tool, Affix.LEECH);
        if (heal <= 0 || !CurseDamage.isCurse(target)) return;
        // Attackers without an active technique or without jujutsu data get nothing.
        if (Techniques.of(attacker) == null) return;
        JujutsuData data = Techniques.data(attacker);
        if (data != null) data.refund(heal);
    }

    /**
     * Clamps to the range 0 to 1: -0.2 becomes 0 and 1.5 becomes 1.
     */
    static float clamp01(float v) { return class_3532.method_15363(v, 0f, 1f); }
}
