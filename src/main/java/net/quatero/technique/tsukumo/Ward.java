package net.quatero.technique.tsukumo;

import net.quatero.jujutsu.JujutsuData;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3419;
import net.minecraft.class_8103;

/**
 * The star ward (kit196 domain hold): a dome of wardRadius over the caster. It rises over
 * wardSetTicks, then drains wardUpkeep CE a tick, regenerates wardRegen a tick and takes incoming
 * hits on its durability. Hits from attackers standing inside the dome wear it wardOwnerNearMul
 * times faster. At zero it breaks and locks for wardBrokenLock ticks; a plain end locks for
 * wardEndLock.
 */
final class Ward {
    private Ward() {
    }

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    /** Dome opacity for clients: fades from 1 toward 0.3 as the durability runs out. */
    private static float look(StarRageTechnique.State st) {
        float frac = st.wardHp < 0 ? 1 : st.wardHp / Math.max(1f, cfg().wardDurability);
        return 0.3f + 0.7f * frac;
    }

    private static void fx(class_1309 c, int action, float opacity) {
        StarNet.fx(c, StarNet.FX_WARD, b -> {
            b.writeByte(action);
            b.writeFloat(opacity);
        });
    }

    /** Domain hold: a standing ward comes down; otherwise the set-up starts, paying wardCost. */
    static void tryStart(class_1309 c, StarRageTechnique.State st, JujutsuData j) {
        if (st.ward) {
            end(c, st, false);
            return;
        }
        if (StarRageTechnique.now(c) < st.wardLockUntil) {
            StarRageTechnique.deny(c, "wait");
            return;
        }
        StarRageConfig cfg = cfg();
        if (!StarRageTechnique.pay(c, st, cfg.wardCost)) {
            StarRageTechnique.deny(c, "ce");
            return;
        }
        // Payment comes before begin, and begin resets paid, so it is set again.
        StarRageTechnique.begin(c, st, StarRageTechnique.Cast.WARD_SET, false, -0.5);
        st.paid = true;
        st.wardHp = cfg.wardDurability;
        fx(c, StarNet.WARD_SET, look(st));
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), StarSounds.WARD,
                class_3419.field_15248, 1.0f, 1.0f);
    }

    /** Set-up cast: the dome stands once wardSetTicks have passed. */
    static void tickSet(class_1309 c, StarRageTechnique.State st, JujutsuData j) {
        if (st.t < cfg().wardSetTicks)
            return;
        st.ward = true;
        st.wards++;
        // finish keeps the ward's slow while the ward stands.
        StarRageTechnique.finish(c, st);
        fx(c, StarNet.WARD_UP, look(st));
    }

    /** Every tick while the ward stands: upkeep first, then regeneration; out of CE it drops. */
    static void tick(class_1309 c, StarRageTechnique.State st, JujutsuData j) {
        StarRageConfig cfg = cfg();
        if (j == null || !j.tryPay(cfg.wardUpkeep)) {
            end(c, st, false);
            return;
        }
        st.wardHp = Math.min(cfg.wardDurability, st.wardHp + cfg.wardRegen);
    }

    /**
     * Incoming-damage hook: a standing ward takes the hit on its durability and lets through only
     * what it could not hold when it breaks. Damage that bypasses invulnerability and the caster's
     * own SELF and LAST damage pass untouched.
     */
    static float absorb(class_1309 v, class_1282 src, float amount) {
        StarRageTechnique.State st = StarRageTechnique.peek(v);
        if (st == null || !st.ward || amount <= 0 || src.method_48789(class_8103.field_42242)
                || src.method_49708(StarDamage.SELF) || src.method_49708(StarDamage.LAST))
            return amount;
        StarRageConfig cfg = cfg();
        class_1297 atk = src.method_5529();
        // An attacker inside the dome wears it faster: radius 2.2 is a squared distance of 4.84.
        float mul = atk != null && atk != v && atk.method_5858(v) <= cfg.wardRadius * cfg.wardRadius
                ? cfg.wardOwnerNearMul : 1f;
        float wear = amount * mul;
        if (wear < st.wardHp) {
            st.wardHp -= wear;
            fx(v, StarNet.WARD_HP, look(st));
            return 0f;
        }
        // The ward breaks; the part of the hit it could not hold goes through.
        float through = (wear - st.wardHp) / mul;
        end(v, st, true);
        return through;
    }

    /** Drops the ward: broken by damage, or ended (by the caster, lack of CE or teardown). */
    static void end(class_1309 c, StarRageTechnique.State st, boolean broken) {
        StarRageConfig cfg = cfg();
        st.ward = false;
        // A new ward always rises at full durability.
        st.wardHp = -1;
        st.wardLockUntil = StarRageTechnique.now(c) + (broken ? cfg.wardBrokenLock : cfg.wardEndLock);
        // A running cast keeps its own slow; otherwise the ward's slow is lifted.
        if (st.cast == null)
            StarRageTechnique.setSlow(c, 0);
        fx(c, broken ? StarNet.WARD_BREAK : StarNet.WARD_END, 0f);
        if (broken)
            c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(),
                    StarSounds.WARD_CRACK, class_3419.field_15248, 1.0f, 1.0f);
    }
}
