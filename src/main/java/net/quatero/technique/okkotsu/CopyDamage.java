/*
 * Declares the mod's copy damage keys and hurt, the shared entry point for applying one of them to
 * a living target. hurt filters the target, deals damage through a source built by source(), and
 * adds its own horizontal push. It then sends a hit effect through CopyNet. The damage call runs
 * inside the NO_KB flag, so suppressKnockback() reports true to code on the same thread during
 * that call. dodging and parrying only read a victim's Combat state.
 */
package net.quatero.technique.okkotsu;

import java.util.List;

import net.quatero.Quatero;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

public final class CopyDamage {
    private CopyDamage() {
    }

    private static class_5321<class_8110> type(String name) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(name));
    }

    public static final class_5321<class_8110> SLASH = type("copy_slash");
    public static final class_5321<class_8110> WAVE = type("copy_wave");
    public static final class_5321<class_8110> PLUNGE = type("copy_plunge");
    public static final class_5321<class_8110> QUAKE = type("copy_quake");
    public static final class_5321<class_8110> RIKA_FIST = type("rika_fist");
    public static final class_5321<class_8110> RIKA_BITE = type("rika_bite");
    public static final class_5321<class_8110> RIKA_BLAST = type("rika_blast");
    public static final class_5321<class_8110> POSITIVE = type("copy_positive");
    public static final class_5321<class_8110> PURE_LOVE = type("pure_love");
    public static final class_5321<class_8110> JUGON_BLAST = type("jugon_blast");
    public static final class_5321<class_8110> JUGON_CRUSH = type("jugon_crush");
    public static final class_5321<class_8110> JUGON_DIE = type("jugon_die");
    public static final class_5321<class_8110> SURE = type("copy_sure");
    public static final class_5321<class_8110> THROAT = type("copy_throat");

    /**
     * ALL holds all 14 keys and is the list isCopy scans. HOME is a 10-key subset that leaves out
     * the three JUGON keys and THROAT.
     */
    public static final List<class_5321<class_8110>> ALL = List.of(SLASH, WAVE, PLUNGE, QUAKE,
            RIKA_FIST, RIKA_BITE, RIKA_BLAST, POSITIVE, PURE_LOVE,
            JUGON_BLAST, JUGON_CRUSH, JUGON_DIE, SURE, THROAT);

    public static final List<class_5321<class_8110>> HOME = List.of(SLASH, WAVE, PLUNGE, QUAKE,
            RIKA_FIST, RIKA_BITE, RIKA_BLAST, POSITIVE, PURE_LOVE, SURE);

    /**
     * This is a linear scan with method_49708. A new key is recognised only if it is also added to
     * ALL.
     */
    public static boolean isCopy(class_1282 src) {
        for (class_5321<class_8110> t : ALL) {
            if (src.method_49708(t)) {
                return true;
            }
        }
        return false;
    }

    // true while hurt() is dealing damage, so vanilla knockback can be skipped
    private static final ThreadLocal<Boolean> NO_KB = ThreadLocal.withInitial(() -> false);

    /**
     * The flag is per thread, so only code running on the thread of an in-progress hurt call sees
     * true.
     */
    public static boolean suppressKnockback() {
        return NO_KB.get();
    }

    /**
     * A hit with no direct entity but with both an attacker and a position goes to
     * Balance.sourceAt. In every other case pos is ignored, and the source carries direct and
     * attacker as given, either of which may be null.
     */
    public static class_1282 source(class_1937 world, class_5321<class_8110> type,
            @Nullable class_1297 direct, @Nullable class_1297 attacker, @Nullable class_243 pos) {
        if (direct == null && pos != null && attacker != null) {
            return Balance.sourceAt(world, type, attacker, pos);
        }
        return new class_1282(
                world.method_30349().method_30530(class_7924.field_42534).method_40290(type),
                direct, attacker);
    }

    public static boolean dodging(class_1309 victim) {
        Combat.State s = Combat.peek(victim);
        return s != null && s.iframes > 0;
    }

    /**
     * The window is inclusive, so the tick equal to parryUntil still parries. A missing Combat
     * state or a null method_5682() counts as not parrying.
     */
    public static boolean parrying(class_1309 victim) {
        Combat.State s = Combat.peek(victim);
        return s != null && s.guarding
                && victim.method_5682() != null
                && victim.method_5682().method_3780() <= s.parryUntil;
    }

    public static boolean hurt(@Nullable class_1309 caster, class_1309 v,
            class_5321<class_8110> type, float amount, @Nullable class_1297 direct, @Nullable class_243 pos,
            boolean area, float push, float lift, int hitKind) {
        if (!v.method_5805() || v == caster) {
            return false;
        }
        // With a caster, Techniques.canAffect decides. Without one, only method_7325, or for
        // players method_7337 together with the field_7479 flag, can exclude the victim.
        if (caster != null) {
            if (!Techniques.canAffect(caster, v, area)) {
                return false;
            }
        } else if (v.method_7325() || v instanceof class_1657 p && p.method_7337() && p.method_31549().field_7479) {
            return false;
        }
        if (v instanceof RikaEntity r && caster != null && caster.method_5667().equals(r.spiritOwner())) {
            return false;
        }
        if (amount <= 0f) {
            return false;
        }
        if (v instanceof class_1657 && type == PURE_LOVE) {
            amount = Math.min(amount, OkkotsuModule.CONFIG.loveBeamPvpCap);
        }
        v.field_6008 = 0;
        // The flag is cleared in finally, so an exception from method_5643 cannot leave knockback
        // suppressed on this thread.
        NO_KB.set(true);
        boolean ok;
        try {
            ok = v.method_5643(source(v.method_37908(), type, direct, caster, pos), amount);
        } finally {
            NO_KB.set(false);
        }
        // When method_5643 returns false, the method returns before the push and the effect
        // packet.
        if (!ok) {
            return false;
        }
        // The push origin falls back in this order: the direct entity unless it is the victim,
        // then pos, then the caster. As a last resort it uses the victim itself, whose zero offset
        // triggers the fallback direction below.
        class_243 from;
        if (direct != null && direct != v) {
            from = direct.method_19538();
        } else if (pos != null) {
            from = pos;
        } else if (caster != null) {
            from = caster.method_19538();
        } else {
            from = v.method_19538();
        }
        if (push > 0f || lift > 0f) {
            class_243 away = v.method_19538().method_1020(from).method_18805(1, 0, 1);
            // Below about 0.01 blocks of horizontal offset, the push follows the caster's
            // flattened method_5720 vector, or +Z when there is no caster.
            if (away.method_1027() < 1.0E-4) {
                away = caster != null ? caster.method_5720().method_18805(1, 0, 1) : new class_243(0, 0, 1);
            }
            // The strength is push times (1 - 0.6 * attribute value), then halved. For example,
            // push 4 with attribute 0.5 gives 2.8, added as 1.4. Lift is only halved.
            class_243 k = away.method_1029().method_1021(push
                    * (1 - v.method_26825(class_5134.field_23718) * 0.6));
            v.method_5762(k.field_1352 * 0.5, lift * 0.5, k.field_1350 * 0.5);
            v.field_6037 = true;
        }
        // The packet carries the requested amount after the PvP cap, not the health actually lost.
        // ownerId falls back from the caster, to the direct entity, to -1.
        float dealt = amount;
        class_243 hitPos = from;
        int ownerId = caster != null ? caster.method_5628() : direct != null ? direct.method_5628() : -1;
        CopyNet.fx(v, CopyNet.FX_HIT, buf -> {
            buf.writeByte(hitKind);
            buf.writeFloat(dealt);
            CopyNet.pos(buf, hitPos);
            buf.method_10804(ownerId);
        });
        return true;
    }
}
