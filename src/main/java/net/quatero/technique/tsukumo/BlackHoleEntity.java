/*
 * Runs a black-hole sequence timed by its age (field_6012). At age 20 it sends an effect packet,
 * plays a sound, starts terrain work through StarBlocks.blackHole and adopts the matching
 * BlackHoleCarve job. Until age 180 it pulls entities toward a core that rises over time, and from
 * age 20 to 179 it damages living entities every bhEvery ticks. At age 180 a burst hits everything
 * within bhBurstRadius and the owner is killed, and from age 192 on the entity is discarded. The
 * owner is kept as a UUID and looked up again each tick, and shred and evaporate share one
 * per-cast damage cap for players.
 */
package net.quatero.technique.tsukumo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Balance;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1540;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * Чёрная дыра: сжатие, затем pull/shred вокруг ядра и финальное испарение,
 * после которого хозяин погибает.
 */
public class BlackHoleEntity extends class_1297 {
    /** Фаза сжатия до этого тика. */
    public static final int COLLAPSE = 20;
    /** Высота, на которую поднимается ядро. */
    public static final float CORE_LIFT = 6f;
    /** Конец — испарение. */
    public static final int EVAPORATE = 180;
    /** discard с этого тика. */
    public static final int GONE = 192;

    /** Подъём ядра по age (smoothstep). */
    public static double coreLift(double age) {
        // Smoothstep over ages 8..34: for example, at age 21 k=0.5, giving a lift of 6·0.25·2 = 3.
        double k = Math.max(0, Math.min(1, (age - 8) / 26.0));
        return CORE_LIFT * k * k * (3 - 2 * k);
    }

    /** Позиция ядра: позиция entity + подъём. */
    public class_243 core() {
        // Pull, shred, evaporate and the effects use this raised point, while terrain and the
        // carve match use the unraised position.
        return method_19538().method_1031(0, coreLift(field_6012), 0);
    }

    /**
     * Holds the caster's numeric entity id (-1 until setup) and is written into the effect
     * packets.
     */
    public static final class_2940<Integer> OWNER_ID = class_2945.method_12791(BlackHoleEntity.class, class_2943.field_13327);

    public int ownerId() {
        return field_6011.method_12789(OWNER_ID);
    }

    /**
     * Id цели захвата. -1 = нет.
     */
    public static final class_2940<Integer> GRAB_ID = class_2945.method_12791(BlackHoleEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> CARVE = class_2945.method_12791(BlackHoleEntity.class, class_2943.field_13327);

    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    public BlackHoleEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        field_5960 = true;
        method_5875(true);
    }

    @Override
    protected void method_5693() {
        field_6011.method_12784(OWNER_ID, -1);
        field_6011.method_12784(GRAB_ID, -1);
        // Фронт terrain carve'а. -2 = carve ещё не стартовал, -1 = нет carve'а;
        // иначе doneRadius*10, плюс CARVE_DONE когда достроен.
        field_6011.method_12784(CARVE, -2);
    }

    /**
     * A flag added on top of the encoded radius. For example, a finished carve with radius 7.35 is
     * stored as 100074 and read back as 7.4, so radius·10 has to stay below 100000.
     */
    public static final int CARVE_DONE = 100_000;

    /** Carve front радиус (отрицательный = нет carve'а). */
    public float carvedRadius() {
        int c = field_6011.method_12789(CARVE);
        // Negative codes are passed through unchanged, so callers can tell "not started" (-2) from
        // "no carve" (-1).
        return c < 0 ? c : (c % CARVE_DONE) / 10f;
    }

    public boolean carveDone() {
        return field_6011.method_12789(CARVE) >= CARVE_DONE;
    }

    /**
     * Хозяина держим не как Entity, а как UUID.
     */
    @Nullable private UUID owner;
    /**
     * Урон PvP-цели за весь каст — общий для accretion/horizon/burst.
     */
    private final Map<UUID, Float> pvp = new HashMap<>();
    public int pulled;   // сколько раз entity реально сдвинуты
    public int accretionHits, horizonHits, shredded, burstHits, terrainJobs;
    /**
     * Carve job этой дыры (null = нет).
     */
    @Nullable public BlackHoleCarve.Job carve;

    // Telemetry.
    public static int totalShredded, totalBurst, totalPulledTicks, evaporations;
    public static float lastMaxPull;

    /**
     * Until this is called, owner() returns null and both ids stay -1.
     */
    void setup(class_1309 caster, @Nullable class_1309 grabTarget) {
        this.owner = caster.method_5667();
        field_6011.method_12778(OWNER_ID, caster.method_5628());
        field_6011.method_12778(GRAB_ID, grabTarget == null ? -1 : grabTarget.method_5628());
    }

    /**
     * Horizon radius by age.
     */
    public static float horizon(int age) {
        // Mass.horizon is given the ticks elapsed since the end of the collapse.
        return age < COLLAPSE ? 0f : Mass.horizon(age - COLLAPSE);
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    @Override
    public boolean method_5640(double d2) {
        return d2 < 200.0 * 200.0; // видна издалека
    }

    @Override
    protected void method_5749(class_2487 n) {
    }

    @Override
    protected void method_5652(class_2487 n) {
    }

    public boolean method_5732() {
        return false;
    }

    @Nullable
    public class_1309 owner() {
        // Looks the UUID up in this world first, then through the server-wide lookup; anything
        // that is not a class_1309 gives null.
        if (owner == null || !(method_37908() instanceof class_3218 sw)) return null;
        class_1297 e = sw.method_14190(owner);
        if (e == null && sw.method_8503() != null) e = sw.method_8503().method_3760().method_14602(owner);
        return e instanceof class_1309 l ? l : null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return; // только сервер
        class_3218 sw = (class_3218) method_37908();
        StarRageConfig c = cfg();
        int a = field_6012;
        // Resolved once per tick; when it is null, pull excludes no one as owner and damage skips
        // the mine/canAffect filters.
        class_1309 caster = owner();
        var at = core();
        // Runs once, on the exact collapse tick.
        if (a == COLLAPSE) {
            StarNet.near(sw, at, 160, StarNet.FX_BH, method_5628(), b -> {
                b.writeByte(StarNet.BH_COLLAPSE);
                b.method_10804(ownerId());
                b.method_10804(-1);
            });
            sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350, StarSounds.BH_SUPPRESS, class_3419.field_15248, 4f, 1f);
            terrainJobs += StarBlocks.blackHole(sw, method_19538(), caster);
            // Свой carve job: последний запущенный, если origin совпадает.
            carve = BlackHoleCarve.last != null
                    && BlackHoleCarve.last.origin.equals(class_2338.method_49638(method_19538()))
                    && terrainJobs > 0 ? BlackHoleCarve.last : null;
            field_6011.method_12778(CARVE, carve == null ? -1 : 0);
        }
        // Published every 4 ticks: the radius is encoded ×10 and rounded, plus CARVE_DONE once the
        // job is done.
        if (carve != null && a % 4 == 0) field_6011.method_12778(CARVE, Math.round(carve.doneRadius() * 10) + (carve.done() ? CARVE_DONE : 0));
        if (a < EVAPORATE) pull(sw, at, a, caster);
        // Урон — после сжатия (≥COLLAPSE) и до испарения.
        if (a >= COLLAPSE && a < EVAPORATE && a % c.bhEvery == 0) shred(sw, at, a, caster);
        if (a % 40 == 0 && a < EVAPORATE) sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350, StarSounds.BH_PULL, class_3419.field_15248, 4f, 0.9f);
        if (a == EVAPORATE) evaporate(sw, at, caster);
        // That leaves 12 ticks between the burst and the discard.
        if (a >= GONE) method_31472();
    }

    /**
     * Тянет живых, предметы и падающие блоки к ядру.
     *
     * @param sw world
     * @param at центр
     * @param a  age
     * @param o  owner
     */
    private void pull(class_3218 sw, class_243 at, int a, @Nullable class_1309 o) {
        StarRageConfig c = cfg();
        if (StarBreak.on("pull")) return;
        float r = c.bhPullRadius;
        // До конца сжатия — критическая тяга.
        boolean refocus = a < COLLAPSE;
        // The query is a cube of half-size r around the core; the distance check below trims it to
        // a sphere.
        List<class_1297> in = sw.method_8333(this, new class_238(at, at).method_1014(r),
                e -> e instanceof class_1309 || e instanceof class_1542 || e instanceof class_1540);
        for (class_1297 e : in) {
            if (e == o || e.method_7325()) continue;
            // Skips a GarudaEntity when its method_6139 equals the owner's UUID.
            if (e instanceof GarudaEntity g && o != null && o.method_5667().equals(g.method_6139())) continue;
            if (e instanceof class_1657 pl && pl.method_7337() && pl.method_31549().field_7479) continue; // creative в полёте
            // Points from the entity's mid-height to the core.
            class_243 d = at.method_1020(e.method_19538().method_1031(0, e.method_17682() * 0.5, 0));
            double dist = d.method_1033();
            // Besides the range check, this keeps the normalisation on the next line from dividing
            // by near zero.
            if (dist > r || dist < 0.001) continue;
            class_243 n = d.method_1021(1 / dist);
            // На земле и далеко — тянем только горизонтально.
            double hd = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
            // The grounded case uses the same 12-block horizontal threshold as the existing note.
            if (e.method_24828() && hd > 12 && hd > 0.001) n = new class_243(d.field_1352 / hd, 0, d.field_1350 / hd);
            float v = refocus ? c.bhCriticalPull : Mass.pull(dist);
            // Boss-class living targets and targets off the ground scale both the goal speed and
            // the step.
            double boss = e instanceof class_1309 l && Balance.bossClass(l) ? c.bhBossPullMul : 1.0;
            double air = e.method_24828() ? 1.0 : c.bhAirPullMul;
            // Уже летит внутрь достаточно быстро — не трогаем.
            class_243 m = e.method_18798();
            // Only horizontal speed and any vertical speed already moving toward the core count as
            // inward, so a falling target is not credited for speed that goes away from the core.
            double inward = m.field_1352 * n.field_1352 + m.field_1350 * n.field_1350
                    + Math.max(0, m.field_1351 * n.field_1351);
            double goal = v * (boss * air);
            if (inward >= goal) {
                continue;
            }
            // Ограниченный шаг до целевой скорости.
            class_243 next = m.method_1019(n.method_1021(Math.min(Math.min(c.bhPullStep, goal * c.bhPullStepFrac) * (boss * air), goal - inward)));
            e.method_18799(next);
            // Синхронизировать скорость с клиентом.
            e.field_6037 = true;
            e.field_6017 = 0;
            pulled++;
            totalPulledTicks++;
            // A static maximum shared by all holes; it is never reset here.
            lastMaxPull = (float) Math.max(lastMaxPull, goal);
        }
    }

    /**
     * Урон у горизонта и в аккреции; хрупкие цели внутри горизонта уничтожаются.
     */
    private void shred(class_3218 sw, class_243 at, int a, @Nullable class_1309 o) {
        StarRageConfig c = cfg();
        float h = horizon(a);
        // The box reaches accretion+1 so the banding below sees every candidate.
        List<class_1309> in = sw.method_8390(class_1309.class, new class_238(at, at).method_1014(c.bhAccretion + 1),
                e -> e.method_5805() && !e.method_7325());
        for (class_1309 e : in) {
            if (e == o) continue;
            // With no resolved owner, every target passes these filters.
            if (o != null) {
                if (StarRageTechnique.mine(o, e)) continue;
                if (!Techniques.canAffect(o, e, true)) continue;
            }
            var p = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
            double d = p.method_1022(at);
            // Не игрок, не босс, без техники и с ограниченным max HP.
            boolean shreddable = !(e instanceof class_1657) && !Balance.bossClass(e)
                    && Techniques.of(e) == null && e.method_6063() <= c.bhShredMaxHp;
            if (d <= h && shreddable) {
                // The amount exceeds method_6032 + method_6067 by 100. The target then skips band
                // damage whether or not the hit landed.
                if (StarDamage.hurt(o, e, StarDamage.COLLAPSE, e.method_6032() + e.method_6067() + 100f, null, at, true, 0, false, 0, 0, 8)) {
                    shredded++;
                    totalShredded++;
                }
                continue;
            }
            // For example, with h=3 and bhAccretion 8: d=3.5 takes horizon damage, d=6 takes
            // accretion damage, and d=8.5 takes none.
            float dps = d <= h + 1 ? c.bhHorizonDamage
                    : d <= c.bhAccretion ? c.bhAccretionDamage : 0;
            if (dps <= 0) continue;
            if (e instanceof class_1657) {
                dps = pvpLeft(e, dps);
            }
            if (dps <= 0) continue;
            if (StarDamage.hurt(o, e, StarDamage.COLLAPSE, dps, null, at, true, 0, false, 0, 0, 7)) {
                if (d <= h + 1) horizonHits++;
                else accretionHits++;
                // Damage counts against the player's cap only when the hit actually landed.
                if (e instanceof class_1657) pvp.merge(e.method_5667(), dps, Float::sum);
            }
        }
    }

    /**
     * Остаток PvP-бюджета жертвы за каст.
     */
    private float pvpLeft(class_1309 e, float want) {
        float used = pvp.getOrDefault(e.method_5667(), 0f);
        // The remaining budget is clamped to [0, want]; for example, cap 20, used 15 and want 8
        // give 5.
        return Math.max(0f, Math.min(want, cfg().blackHolePvpCap - used));
    }

    /**
     * Финальная вспышка, затем хозяин погибает.
     */
    private void evaporate(class_3218 tempWorld, class_243 at, @Nullable class_1309 o) {
        StarRageConfig c = cfg();
        evaporations++;
        StarNet.near(tempWorld, at, 160, StarNet.FX_BH, method_5628(), b -> {
            b.writeByte(StarNet.BH_EVAPORATE);
            b.method_10804(ownerId());
            b.method_10804(-1);
        });
        tempWorld.method_43128(null, at.field_1352, at.field_1351, at.field_1350, StarSounds.BH_EVAPORATE, class_3419.field_15248, 6f, 1f);
        float r = c.bhBurstRadius;
        List<class_1309> in = tempWorld.method_8390(class_1309.class, new class_238(at, at).method_1014(r + 1),
                e -> e.method_5805() && !e.method_7325());
        for (class_1309 e : in) {
            if (e == o) continue;
            if (o != null) {
                if (StarRageTechnique.mine(o, e)) continue;
                if (!Techniques.canAffect(o, e, true)) continue;
            }
            var p = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
            // Mass.burst receives the distance from the target's mid-height to the core.
            float dmg = Mass.burst(p.method_1022(at));
            // Тот же PvP-кап за каст.
            if (e instanceof class_1657) dmg = pvpLeft(e, dmg);
            if (dmg > 0 && StarDamage.hurt(o, e, StarDamage.COLLAPSE, dmg, null, at, true, 0, false, 1.2f, 0.5f, 8)) {
                burstHits++;
                totalBurst++;
                if (e instanceof class_1657) pvp.merge(e.method_5667(), dmg, Float::sum);
            }
        }
        // The owner dies through BlackHole.die when it has a technique state, otherwise through
        // lethal self damage; with no resolved owner, no one dies.
        if (o != null) {
            StarRageTechnique.State st = StarRageTechnique.peek(o);
            if (st != null) BlackHole.die(o, st); else o.method_5643(StarDamage.source(tempWorld, StarDamage.SELF, null, null, null), Float.MAX_VALUE);
        }
    }
}
