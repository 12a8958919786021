/*
 * Applies the on-hit effects of two traits to a victim when a player lands their own blow, keeping
 * per-victim timers in the map V keyed by the victim's UUID. afterHit filters the damage source,
 * then rasp slows the victim and seals it on a cooldown, while lightning, on its own cooldown,
 * slows, sends effects and sound and deals an extra SHOCK hit. Every timer is an absolute server
 * tick from now, so one Victim record serves the slow, the seal and both cooldowns. tick removes
 * expired slow modifiers and drops records once all timers have passed; clear wipes everything.
 */
package net.quatero.trait;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

/**
 * 瞬发类禀赋的命中状态。
 *
 * <p>{@link Trait#RASP}：命中即减速；冷却 {@code raspSealCooldown} 到时再封住目标的技能，
 * 时长 {@code raspSealTicks}，期间 {@linkplain #sealed 读槽} 返回被封。</p>
 *
 * <p>{@link Trait#LIGHTNING}：按 {@code lightningCooldown} 节律减速、播放电击音效，
 * 并追加一次电击伤害；伤害结算时暂时清零无敌帧。</p>
 */
public final class TraitHits {
    private TraitHits() {}

    /** 电击伤害类型。{@link #own} 以此排除，电击不再触发禀赋。 */
    public static final class_5321<class_8110> SHOCK =
            class_5321.method_29179(class_7924.field_42534, Quatero.id("trait_shock"));
    /** 减速挂载修饰符的 uuid。 */
    static final UUID SLOW = UUID.fromString("5d1f2a8e-3c47-4b90-a6e2-91c0d7b3f4a6");

    // ---------- 运行期状态(不入存档)----------

    static final class Victim {
        /**
         * All four timers start at -1, so any real tick already counts as expired: the first rasp
         * hit seals at once and the first lightning hit is off cooldown.
         */
        long slowUntil = -1, sealUntil = -1, sealReady = -1, shockReady = -1;
        /**
         * Starting at -100 lets the first sealed notice through, since now minus -100 is at least
         * 10 for any tick from -90 up.
         */
        long msgAt = -100;
        float slowMul = 1f;
        boolean slowOn;
    }

    /**
     * state creates entries lazily; sealed and sealLeft only read; entries leave only through tick
     * or clear.
     */
    static final Map<UUID, Victim> V = new HashMap<>();

    /** 计数：封印次数、电击次数、被封时的按键次数。 */
    public static int seals, shocks, sealedPresses;

    /** 电击伤害结算中，防止重入。 */
    private static boolean inShock;

    /**
     * Without a server the clock reads 0.
     */
    static long now(class_1297 e) { return e.method_5682() == null ? 0 : e.method_5682().method_3780(); }

    static Victim state(class_1309 e) { return V.computeIfAbsent(e.method_5667(), u -> new Victim()); }

    /** src 是否为 p 亲手造成的伤害(排除 PULSE、该伤害标签与电击)。 */
    static boolean own(class_1282 src, class_3222 p) {
        // All checks must pass: p is the source's attacker, and the source has neither tag nor the
        // SHOCK type, so the extra shock never re-triggers traits.
        return src.method_5529() == p
                && !src.method_48789(net.quatero.jujutsu.JujutsuTags.PULSE)
                && !src.method_48789(class_8103.field_42242)
                && !src.method_49708(SHOCK);
    }

    /** 命中后入口。 */
    public static void afterHit(class_1309 victim, class_1282 src, float amount) {
        if (inShock) return; // 电击自身的伤害不再触发
        // Only a player attacker counts, never self-damage, and only sources passing own; a victim
        // without a server is skipped.
        if (!(src.method_5529() instanceof net.minecraft.class_3222 me) || me == victim || !own(src, me)
                || victim.method_5682() == null) return;
        long now = now(victim);
        if (Traits.active(me, Trait.RASP)) rasp(me, victim, now);
        if (Traits.active(me, Trait.LIGHTNING)) lightning(me, victim, now);
    }

    static void rasp(net.minecraft.class_3222 me, class_1309 v, long now) {
        TraitConfig c = Traits.cfg();
        Victim s = state(v);
        // 每次命中都施减速
        slow(v, s, c.raspSlowMul, c.raspSlowTicks, now);
        // The 'rasp' flag suppresses the seal but not the slow; 'raspcd' skips the cooldown.
        // Example: seal 40, cooldown 100, hit at tick 1000 gives sealUntil 1040 and sealReady
        // 1100, so a hit at 1050 only slows.
        boolean seal = !TraitBreak.on("rasp") && (now >= s.sealReady || TraitBreak.on("raspcd"));
        if (seal) {
            // Negative config values clamp to 0, giving a seal that ends at once or no cooldown.
            s.sealUntil = now + Math.max(0, c.raspSealTicks);
            s.sealReady = now + Math.max(0, c.raspSealCooldown);
            seals++;
        }
        fx(v, me, seal ? TraitNet.RASP_SEAL : TraitNet.RASP_HIT);
    }

    /** caster 是否被封印；被封时给玩家提示。 */
    public static boolean sealed(class_1309 caster) {
        Victim s = V.get(caster.method_5667());
        if (s == null) return false;
        long now = now(caster);
        // sealUntil is exclusive: in the example above the victim is sealed at 1039 and free at
        // 1040.
        if (now >= s.sealUntil) return false;
        sealedPresses++;
        // 抬头提示,不堆叠刷屏
        if (caster instanceof net.minecraft.class_3222 sp && now - s.msgAt >= 10) {
            s.msgAt = now;
            sp.method_7353(net.minecraft.class_2561.method_43471("message.quatero.trait.sealed")
                    .method_27692(net.minecraft.class_124.field_1080), true);
        }
        return true;
    }

    /** 封印剩余 tick 数。0 = 没封。 */
    public static int sealLeft(class_1309 e) {
        Victim s = V.get(e.method_5667());
        // Example: sealUntil 1040 at tick 1000 gives 40; an expired or default -1 timer clamps to
        // 0.
        return s == null ? 0 : (int) Math.max(0, s.sealUntil - now(e));
    }

    static void lightning(net.minecraft.class_3222 me, class_1309 v, long now) {
        TraitConfig c = Traits.cfg();
        Victim s = state(v);
        // The cooldown gates the whole effect and restarts before anything else, even when damage
        // is later skipped.
        if (now < s.shockReady) return; // 冷却未到
        s.shockReady = now + Math.max(0, c.lightningCooldown);
        // 施减速
        slow(v, s, c.lightningSlowMul, c.lightningSlowTicks, now);
        fx(v, me, TraitNet.SHOCK);
        // 电击音效
        v.method_37908().method_43128(null, v.method_23317(), v.method_23320(), v.method_23321(),
                net.quatero.technique.megumi.TenShadowsSounds.NUE_SHOCK, net.minecraft.class_3419.field_15248,
                0.45f, 1.7f);
        // With the 'shock' flag or non-positive damage, the slow, effect and sound still happen
        // but no extra damage.
        if (TraitBreak.on("shock") || c.lightningDamage <= 0) return;
        // 电击伤害：暂时清零无敌帧，结算后还原无敌帧与上次伤害值
        int kept = v.field_6008;
        float savedLast = v instanceof net.quatero.combat.Combat.LastDamageAccess sa ? sa.quatero$getLastDamageTaken() : 0f;
        // Set before the damage call so any afterHit reached from inside it returns at once;
        // finally resets it even if the call throws.
        inShock = true;
        try {
            v.field_6008 = 0;
            // shocks counts only hits that method_5643 reports as applied.
            if (v.method_5643(v.method_48923().method_48796(SHOCK, me), c.lightningDamage)) shocks++;
        } finally {
            inShock = false;
            // Restoration happens only when method_5805 is true.
            if (v.method_5805()) {
                v.field_6008 = kept;
                if (v instanceof net.quatero.combat.Combat.LastDamageAccess sv)
                    sv.quatero$setLastDamageTaken(savedLast);
            }
        }
    }

    // ---------- 减速 ----------

    /**
     * 施减速。只在更强、尚未生效或已过期时以 {@code mul} 重挂 {@link #SLOW}，
     * 否则只延长时长。
     */
    static void slow(class_1309 v, Victim s, float mul, int ticks, long now) {
        // Multipliers of 1 or more and non-positive durations are ignored, so a config disables a
        // slow with either.
        if (ticks <= 0 || mul >= 1f) return;
        // 时长取更长的；倍率只换成更狠的
        boolean renew = !s.slowOn || mul < s.slowMul || now >= s.slowUntil;
        s.slowUntil = Math.max(s.slowUntil, now + ticks);
        if (!renew) return;
        s.slowMul = mul;
        net.minecraft.class_1324 m = v.method_5996(net.minecraft.class_5134.field_23719);
        if (m == null) return;
        // Removing first avoids a second modifier with the same uuid.
        if (m.method_6199(SLOW) != null) m.method_6200(SLOW);
        // The amount is mul - 1: 0.6 gives -0.4, which slowMul reads back as 1 + -0.4 = 0.6.
        m.method_26835(new net.minecraft.class_1322(SLOW, "quatero trait", mul - 1f,
                net.minecraft.class_1322.class_1323.field_6331));
        s.slowOn = true;
    }

    /** 当前减速修饰的移速倍率，没有则为 1。 */
    public static float slowMul(class_1309 e) {
        net.minecraft.class_1324 m = e.method_5996(net.minecraft.class_5134.field_23719);
        net.minecraft.class_1322 mod = m == null ? null : m.method_6199(SLOW);
        return mod == null ? 1f : (float) (1 + mod.method_6186());
    }

    /** 每 tick：摘掉到期的减速，移除已无状态的条目。 */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (V.isEmpty()) return;
        long now = server.method_3780();
        var it = V.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Victim s = en.getValue();
            // The flags are cleared even when find returns null.
            if (s.slowOn && now >= s.slowUntil) {
                class_1309 v = find(server, en.getKey());
                if (v != null) {
                    net.minecraft.class_1324 m = v.method_5996(net.minecraft.class_5134.field_23719);
                    if (m != null && m.method_6199(SLOW) != null) m.method_6200(SLOW);
                }
                s.slowOn = false;
                s.slowMul = 1f;
            }
            // 减速、封印与两种冷却都结束后移除
            if (!s.slowOn && now >= s.sealReady && now >= s.shockReady && now >= s.sealUntil) {
                it.remove();
            }
        }
    }

    private static class_1309 find(net.minecraft.server.MinecraftServer server, UUID u) {
        for (var w : server.method_3738()) {
            net.minecraft.class_1297 e = w.method_14190(u);
            if (e instanceof class_1309 le) return le;
        }
        return null;
    }

    static void fx(class_1309 v, class_1309 attacker, byte kind) {
        // Payload order matches the FX channel: kind byte, victim id, attacker id, sent through
        // Net.around around v.
        Net.around(v, TraitNet.FX, b -> {
            b.writeByte(kind);
            b.method_10804(v.method_5628());
            b.method_10804(attacker.method_5628());
        });
    }

    /** 清空全部运行期状态。 */
    public static void clear() {
        V.clear();
        inShock = false;
    }
}
