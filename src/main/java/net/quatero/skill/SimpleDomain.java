/*
 * Runs a per-player protective cylinder with its own hit points. toggle starts a setup phase, and
 * tick raises the cylinder after wardSetTicks and pays the start cost. After that, tick charges
 * upkeep, applies erosion and ends the cylinder on sprinting, rising or lack of energy. While it
 * is raised the owner sits in the static ACTIVE map, which cover and sureHit use to cancel
 * non-INFO sure-hit effects for anyone inside. Hits and erosion wear it down until end breaks it
 * with a longer relock, and between uses it regenerates; wardHp below 0 marks it as never set.
 */
package net.quatero.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainManager;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * 簡易領域。張っている間、範囲内への必中効果を打ち消す球を出す。球にはHPがあり、被弾や領域の浸食で削れ、0で割れる。
 */
public final class SimpleDomain {

    private SimpleDomain() {
    }

    static SkillConfig c() {
        return GenericSkills.cfg();
    }

    /** 球の最大HP。 */
    public static float durability(class_1309 p) {
        // Grade scales the base, e.g. 100 × 1.5 = 150 at grade 6 with the default table, and
        // Math.max keeps the result at least 1.
        return Math.max(1f, c().wardDurability * SkillConfig.at(c().wardDurabilityByGrade, GenericSkills.grade(p), 1f));
    }

    public static boolean active(class_1309 p) {
        GenericSkills.State s = GenericSkills.peek(p);
        return s != null && s.wardUp;
    }

    /** 必中効果を球で打ち消す。打ち消したら0、対象外なら NaN を返す。INFO は打ち消さない。 */
    static float sureHit(class_1309 tgt, SureHit.Kind kind, @Nullable class_1309 src) {
        // NaN tells the caller the ward did not handle the effect, whereas 0 means it was fully
        // cancelled; the empty-map test skips the scan when no ward is up.
        if (kind == SureHit.Kind.INFO || ACTIVE.isEmpty() || SkillBreak.on("ward")) return Float.NaN;
        class_3222 owner = cover(tgt);
        if (owner == null) return Float.NaN;
        nullified++;
        GenericSkills.State os = GenericSkills.peek(owner);
        long now = GenericSkills.now(owner);
        // The block effect goes out at most once per BLOCK_FX_EVERY ticks per owner, although
        // every cancelled effect is still counted. The bearing is atan2(dz, dx) in degrees toward
        // the attacker, and yaw plus 90 puts the owner's facing on that same scale.
        if (os != null && now - os.blockFxAt >= BLOCK_FX_EVERY) {
            os.blockFxAt = now;
            // 攻め手の方角を送る（攻め手が無ければ持ち主の向き）
            SkillNet.fx(owner, (byte) 10,
                    src == null ? owner.method_36454() + 90f
                            : (float) Math.toDegrees(Math.atan2(src.method_23321() - owner.method_23321(),
                                    src.method_23317() - owner.method_23317())),
                    0f);
        }
        return 0f;
    }

    /** 球の状態（HP割合・半径・高さ）をクライアントへ送る。 */
    static void announce(class_3222 p, float hpFrac) {
        SkillNet.fx(p, (byte) 6, hpFrac, c().wardRadius);
        SkillNet.fx(p, (byte) 14, c().wardHeight, c().wardBelow);
    }

    /** 打ち消し演出を送る最小間隔(tick)。 */
    static final int BLOCK_FX_EVERY = 8;

    public interface Field {

        /**
         * Returns an erosion factor for the entity; drain multiplies the first positive one by
         * wardErode.
         */
        float drain(class_1309 p);
    }

    /**
     * Filled when a ward rises, rewritten each raised tick and removed in end; HashMap iteration
     * order decides which owner cover reports when wards overlap.
     */
    static final Map<UUID, class_3222> ACTIVE = new HashMap<>(); // 球を張っているプレイヤー

    public static int raised, broken, ended, nullified; // nullified=必中を打ち消した回数

    public static final List<Field> FIELDS = new ArrayList<>();

    /** 指定エンティティを守っている球の持ち主（本人の球 or 内側にいる他人の球）を返す。他ワールドは除外。 */
    @Nullable
    public static class_3222 cover(class_1309 tgt) {
        // Dead owners and owners in another world are skipped; a living owner covers themself
        // wherever they stand, anyone else only inside the cylinder.
        for (class_3222 owner : ACTIVE.values()) {
            if (owner.method_37908() != tgt.method_37908() || !owner.method_5805()) continue;
            if (owner == tgt || inside(owner, tgt)) return owner;
        }
        return null;
    }

    /** 球が守る内側か（円柱判定）。 */
    public static boolean inside(class_1309 owner, class_1309 tgt) {
        boolean distortion = SkillBreak.on("reach");
        float radius = distortion ? 2.75f : c().wardRadius;
        double dx = owner.method_23317() - tgt.method_23317(), dz = owner.method_23321() - tgt.method_23321();
        double dh = tgt.method_23318() - owner.method_23318();
        // Horizontal distance is compared squared: with radius 4, a target 3 blocks off on both
        // axes gives 18 > 16 and is outside. Vertically, the target's y may be up to wardHeight
        // above and wardBelow below the owner's.
        if (dx * dx + dz * dz > radius * radius) return false;
        return distortion ? Math.abs(dh) < 2.5 : dh <= c().wardHeight && dh >= -c().wardBelow;
    }

    static void toggle(class_3222 p) {
        GenericSkills.State s = GenericSkills.state(p);
        if (s.wardUp || s.wardSet) { end(p, false); return; }
        if (GenericSkills.now(p) < s.wardLockUntil) { GenericSkills.deny(p, "wait"); return; }
        JujutsuData j = Techniques.data(p);
        if (j == null || j.ce < c().wardCost) { GenericSkills.deny(p, "ce"); return; }
        float max = durability(p);
        if (s.wardHp < 0f) s.wardHp = max; // 初回は満タンで張る
        // At or below 1 HP the press is refused; at wardRegen 0.5 a ward broken to 0 needs 3 ticks
        // of regeneration (1.5 HP), besides the broken lock.
        if (s.wardHp <= 1f) { GenericSkills.deny(p, "wait"); return; } // HPがほぼ無い間は回復待ち
        s.wardSet = true;
        s.wardSetT = 0;
        Net.anim(p, "gen:ward", 0, false, "gen:ward_hold");
        SkillNet.fx(p, (byte) 5, s.wardHp / max, c().wardRadius);
    }

    public static void end(class_3222 p, boolean broke) {
        GenericSkills.State s = GenericSkills.peek(p);
        if (s == null || !(s.wardUp || s.wardSet)) return;
        // wardHp is left as it is, so the next raise starts from the remaining hit points rather
        // than full.
        boolean wasUp = s.wardUp;
        s.wardUp = false;
        s.wardSet = false;
        ACTIVE.remove(p.method_5667());
        if (wasUp) ended++;
        if (broke) broken++;
        // 割れたときは長いロック
        s.wardLockUntil = GenericSkills.now(p) + (broke ? c().wardBrokenLock : c().wardEndLock);
        s.wardPoseOff = false;
        GenericSkills.releasePose(p);
        if (broke) Net.anim(p, "combat:stagger", 0, false, "");
        SkillNet.fx(p, broke ? (byte) 9 : (byte) 8, 0f, c().wardRadius);
        Rct.play(p, broke ? "star_ward_crack" : "star_ward", 1f, broke ? 1f : 1.3f);
        GenericSkills.sync(p, true);
    }

    static void tick(class_3222 p, GenericSkills.State s) {
        float max = durability(p);
        // 構え→球への遷移
        if (s.wardSet) {
            if (!GenericSkills.wardAvailable(p) && !SkillBreak.on("rcthold")) { end(p, false); return; }
            // The counter is incremented before the comparison, so with wardSetTicks 6 the ward
            // rises on the sixth setup tick.
            if (++s.wardSetT < c().wardSetTicks) return;
            // 起動コストは球が出る時点で払う
            JujutsuData j = Techniques.data(p);
            if (j == null || !j.tryPay(c().wardCost)) { GenericSkills.deny(p, "ce"); end(p, false); return; }
            s.wardSet = false;
            s.wardUp = true;
            raised++;
            ACTIVE.put(p.method_5667(), p);
            s.wardWorld = p.method_37908();
            announce(p, s.wardHp / max);
            Rct.play(p, "star_ward", 1f, 1f);
            GenericSkills.sync(p, true);
            return;
        }
        if (!s.wardUp) {
            // 張っていない間は、浸食を受けていなければ自然回復
            if (s.wardHp >= 0f && s.wardHp < max && drain(p) <= 0f)
                s.wardHp = Math.min(max, s.wardHp + c().wardRegen);
            return;
        }
        ACTIVE.put(p.method_5667(), p);
        if (!GenericSkills.wardAvailable(p) && !SkillBreak.on("rcthold")) { end(p, false); return; }
        // 維持コスト
        JujutsuData j = Techniques.data(p);
        // With wardUpkeep 2 a raised ward costs 40 energy per second at 20 ticks per second, on
        // top of the 80 start cost.
        if (j == null || !j.tryPay(c().wardUpkeep)) { GenericSkills.deny(p, "ce"); end(p, false); return; }
        // 走る・跳び上がる（水中・はしごを除く）と解ける
        boolean rising = !p.method_24828() && p.method_18798().field_1351 > 0.25 && !p.method_5799() && !p.method_6101();
        if (p.method_5624() || rising) {
            end(p, false);
            return;
        }
        float drain = SkillBreak.on("erode") ? 0f : drain(p);
        if (drain > 0f) {
            s.wardHp -= drain;
            // Erosion reaching 0 counts as a break, so the long wardBrokenLock applies. With
            // refinement 1 and the domain owner within 4 blocks, erosion is 3 per tick and a 100
            // HP ward breaks on the 34th tick.
            if (s.wardHp <= 0f) { s.wardHp = 0f; end(p, true); return; }
        }
        if (p.field_6012 % 4 == 0) SkillNet.fx(p, (byte) 7, s.wardHp / max, c().wardRadius);
        restorePose(p, s);
        if (s.wardWorld != p.method_37908()) {
            s.wardWorld = p.method_37908();
            s.wardResendAt = GenericSkills.now(p) + 1; // ワールド移動後に送り直す
        }
        long now = GenericSkills.now(p);
        // Besides every 10th tick, the full state is resent one and six ticks after a world
        // change.
        if (p.field_6012 % 10 == 0 || now == s.wardResendAt || now == s.wardResendAt + 5)
            announce(p, s.wardHp / max);
    }

    /** 外れていた構えポーズを、戦闘動作が落ち着いたら戻す。 */
    static void restorePose(class_3222 p, GenericSkills.State s) {
        if (!s.wardPoseOff) return;
        Combat.State cs = Combat.peek(p);
        // A missing combat state counts as idle; any combo step, guard or stagger leaves the pose
        // off until a later tick.
        if (cs != null && (cs.combo.step != 0 || cs.combo.last != 0 || cs.guarding || cs.wantGuard || cs.stagger > 0)) return;
        s.wardPoseOff = false;
        Net.anim(p, "gen:ward_hold", -1, false, "");
    }

    /** 被弾で球を削る。PULSE タグのダメージは削らない。一撃が wardBreakHit 以上なら即座に割れる。 */
    static void onHit(class_3222 p, class_1282 src, float amount) {
        GenericSkills.State s = GenericSkills.peek(p);
        if (s == null || !s.wardUp || amount <= 0f) return;
        if (src.method_48789(JujutsuTags.PULSE)) return;
        // A single hit of at least wardBreakHit (8) breaks it outright. Smaller hits cost three
        // times their damage, so seven 5-damage hits break a 100 HP ward: six leave 10 and the
        // seventh goes below 0.
        if (amount >= c().wardBreakHit) {
            s.wardHp = 0f;
            end(p, true);
            return;
        }
        s.wardHp -= amount * c().wardHitMul;
        if (s.wardHp <= 0f) {
            s.wardHp = 0f;
            end(p, true);
        }
    }

    /** 球への毎tickの浸食量：他人の領域・開放された領域・フィールドから。 */
    public static float drain(class_1309 p) {
        float dps = c().wardErode;
        DomainManager.Domain d = DomainManager.of(p);
        // A foreign domain takes precedence: if the player is inside one and is neither its owner
        // nor a viewer, its result is returned even when it is 0.
        if (d != null && !d.owner.equals(p.method_5667()) && !d.viewer(p.method_5667())) {
            // 一時停止中・衝突中は削れない
            if (d.paused || Clash.inField(p)) return 0f;
            class_1309 owner = p.method_5682() == null ? null : d.ownerEntity(p.method_5682());
            float refine = d.rules == null ? 1f : d.rules.refinement();
            return refine * dps * near(owner, p);
        }
        // Only the first open area containing the player is used, and the near-owner multiplier
        // and the area's wardErodeMul do not stack: the larger applies.
        for (DomainManager.Area a : DomainManager.OPEN.values()) {
            if (a.owner().equals(p.method_5667()) || a.anchor().method_31481()) continue;
            if (a.world() != p.method_37908() || a.center().method_1025(p.method_19538()) > a.radius() * a.radius()) continue;
            if (Clash.inField(p)) return 0f;
            float refine = DomainManager.refinementOf(a);
            class_1309 owner = p.method_5682() == null ? null : DomainManager.ownerOf(p.method_5682(), a.owner());
            float ward = a.rules() == null ? 1f : a.rules().wardErodeMul();
            return refine * dps * Math.max(near(owner, p), ward);
        }
        for (Field f : FIELDS) {
            float e = f.drain(p);
            if (e > 0f) return e * dps;
        }
        return 0f;
    }

    /** 領域の主が近くにいるときの浸食倍率。 */
    static float near(@Nullable class_1309 owner, class_1309 p) {
        float nr = c().wardOwnerNear;
        if (owner != null && owner.method_37908() == p.method_37908() && owner.method_5858(p) <= nr * nr)
            return c().wardOwnerNearMul;
        return 1f;
    }

    /** 回避で球は解ける。 */
    static void onDodge(class_3222 p) {
        end(p, false);
    }

    /** 球HPの割合（未設定なら1）。 */
    public static float hpFrac(class_3222 p) {
        GenericSkills.State s = GenericSkills.peek(p);
        // Reports 1 when there is no state or wardHp still holds the never-set marker; otherwise
        // the fraction is clamped into 0 to 1.
        return s != null && !(s.wardHp < 0f) ? class_3532.method_15363(s.wardHp / durability(p), 0f, 1f) : 1f;
    }
}
