/*
 * Client-side visuals for the eye lord and its crawling eyes. Model hooks decide which eye bones
 * show, how brightly they glow and how large they are. Tick and phase-change hooks spawn
 * particles, rings and shakes. A world pass draws sagging threads from seen eyes to the local
 * player. An after-entity hook redraws flagged entities as inflated one-colour shells to make
 * outlines. Shared static state includes the POPPED mask map, the drawingHull re-entry flag,
 * REVEAL_DRAWN and public counters that are bumped only when something is actually drawn.
 */
package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.CrawlingEye;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.EyeLord;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Клиентские эффекты Вожака глаз и ползучих глаз: частицы фаз, свечение костей, ореол взгляда,
 *  нити от глаз к игроку и обводки тел. */
@Environment(EnvType.CLIENT)
public final class EyeLordFx {

    /**
     * Colours are packed 0xRRGGBB with no alpha byte; opacity is always passed separately, through
     * Draw.argb or a particle's alpha.
     */
    static final int GOLD = 0xE0B040, GOLD_HI = 0xFFE08A, GOLD_PALE = 0xFFF2C4, ICE = 0xFFF0B8;
    static final int FLESH_DARK = 0x3A0D12, FLESH = 0x86202A, RAW = 0xA8343A;
    static final int FLUID = 0xE9DFCC, SLIME = 0x6E5A3A;
    static final int CE_DEEP = 0x2A1340, INK = 0x0E0914;

    private EyeLordFx() {}

    /**
     * One shared random source supplies all particle jitter in this class.
     */
    private static final Random R = new Random();

    /** Задержка до первого глаза и шаг между соседними глазами при раскрытии, в тиках. */
    public static final int OPEN_DELAY = 0, OPEN_STEP = 2;
    /** Число глаз-болванок {@code wake_NN} на модели. */
    public static final int SMALL_EYES = 12;

    // ───────── хэлперы моделей ─────────

    /** Раскрыт ли i-й глаз: со старта стадии прошло не меньше OPEN_DELAY+OPEN_STEP*i тиков;
     *  -1000 — стадия пришла уже раскрытой. */
    public static boolean opened(BossCurse l, int i) {
        // Before stage 1 every eye counts as closed, whatever its age.
        if (l.stage() < 1) return false;
        // The sentinel is tested before the subtraction, so it is never used as a real start tick.
        if (l.clientStageAge == -1000) return true;
        // Any other negative age means the start tick is unknown, so the eye stays closed.
        // Example: start 100, now 105; eye 2 needs 4 ticks and is open, eye 3 needs 6 and is not.
        return l.clientStageAge >= 0 && l.field_6012 - l.clientStageAge >= OPEN_DELAY + OPEN_STEP * i;
    }

    /** Скрыть ли кость: {@code wake_NN} видна только у раскрытого глаза, {@code sleep_NN} — только у закрытого. */
    public static boolean hidden(EyeLord l, String bone) {
        // Bones with any other prefix fall through to false, so this method never hides them.
        if (bone.startsWith("wake_")) return !opened(l, index(bone));
        if (bone.startsWith("sleep_")) return opened(l, index(bone));
        return false;
    }

    /** Индекс глаза по имени кости {@code kind_NN}; при нечисловом хвосте — 0. */
    static int index(String bone) {
        // Everything after the first underscore is parsed, so "wake_07" gives 7. A name with no
        // underscore makes indexOf return -1, substring(0) returns the whole name, parsing fails
        // and the result is 0.
        try { return Integer.parseInt(bone.substring(bone.indexOf('_') + 1)); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Множитель свечения кости: ядро и веки Вожака разгораются в фазе 39 и гаснут в фазе 40,
     *  раскрытые глаза слегка пересвечены; ядро ползучего глаза горит, пока он ретранслирует. */
    public static float glow(CurseEntity e, String bone, float td) {
        if (e instanceof EyeLord l) {
            byte ph = l.phase();
            if (bone.equals("core") || bone.startsWith("lid_")) {
                if (ph == CurseEntity.GAZE) {
                    // k ramps from 0 to 1 over cueTicks since the phase began, then clamps.
                    // Math.max(1, …) keeps a cue length of 0 from dividing by zero.
                    float k = class_3532.method_15363((l.field_6012 + td - l.clientPhaseAge)
                            / (float)Math.max(1, l.cueTicks()), 0f, 1f);
                    // Example: at k=0 the glow is 1.4 ± 0.25, and at k=1 it is 2.6 ± 0.25, with
                    // the ± coming from a fast sine flicker.
                    return 1.4f + 1.2f * k + 0.25f * class_3532.method_15374((l.field_6012 + td) * 2.1f);
                }
                if (ph == CurseEntity.BLINDED) return 0.2f;
            }
            // Wake bones are brighter while gazing; every other lord bone keeps 1.
            if (bone.startsWith("wake_")) return ph == CurseEntity.GAZE ? 1.9f : 1.15f;
            return 1f;
        }
        if (e instanceof CrawlingEye c) {
            if (bone.equals("core") && relaying(c))
                return 2.2f + 0.3f * class_3532.method_15374((c.field_6012 + td) * 2.4f);
        }
        return 1f;
    }

    /** Входит ли глаз в список увиденных у Вожака, который сейчас в фазе 39. */
    static boolean relaying(CrawlingEye c) {
        // Every SEEN entry is scanned on each call, so the cost grows with the number of lords and
        // ids.
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return false;
        for (var en : EyeLordClient.SEEN.entrySet()) {
            // Entries whose key no longer resolves to an EyeLord, or whose lord is below stage 1
            // or not gazing, are skipped.
            if (!(mc.field_1687.method_8469(en.getKey()) instanceof EyeLord l) || l.stage() < 1
                    || l.phase() != CurseEntity.GAZE) continue;
            for (int id : en.getValue().ids) if (id == c.method_5628()) return true;
        }
        return false;
    }

    /** Масштаб кости: у детёныша ядро увеличено. */
    public static float boneScale(CurseEntity e, String bone) {
        // Only the core of a young crawling eye is scaled, by 1.4; every other bone keeps 1.
        return e instanceof CrawlingEye c && c.young() && bone.equals("core") ? 1.4f : 1f;
    }

    // ───────── координаты модели ─────────

    /** Локальная точка модели → мир: поворот по body yaw и масштаб s. */
    static class_243 model(class_1309 e, double lx, double ly, double lz, double s, float td) {
        // Body yaw is interpolated between the previous and current tick by td. It is in degrees
        // before conversion.
        double a = Math.toRadians(class_3532.method_17821(td, e.field_6220, e.field_6283));
        double c = Math.cos(a), si = Math.sin(a);
        // (lx, lz) is rotated about the vertical axis and everything is scaled by s. The result is
        // added to the interpolated position. Example at yaw 90°: c=0 and si=1, so local (0, y,
        // 0.5) becomes an offset of -0.5 on x and 0 on z.
        return e.method_30950(td).method_1031((lx * c - lz * si) * s, ly * s, (lx * si + lz * c) * s);
    }

    /** Центр глаза Вожака; в фазе 39 глаз выдвинут вперёд. */
    static class_243 lordEye(EyeLord l, float td) {
        // The eye sits 13/16 up. Its forward offset grows by exactly 1/16 (0.53125 to 0.59375)
        // during the gaze phase.
        return model(l, 0, 13 / 16d, l.phase() == CurseEntity.GAZE ? 0.59375 : 0.53125, 1, td);
    }

    /** Центр ползучего глаза; детёныш меньше. */
    static class_243 smallEye(CrawlingEye c, float td) {
        // The young scale of 0.7 shrinks both the height and the forward offset.
        return model(c, 0, 9 / 16d, 0.375, c.young() ? 0.7 : 1, td);
    }

    /** Точка на спине Вожака. */
    static class_243 back(EyeLord l) { return model(l, 0, 1.15, -0.3, 1, 1); }

    // ───────── по тикам ─────────

    /** Частицы по фазам: 24 — ошмётки со спины (залп на t == 6), 15 — дымка, 40 — капли из-под глаза;
     *  плюс попы раскрытия глаз. */
    static void tick(EyeLord l, byte p, float t) {
        // Quality 0, quality 1 and quality 2 or higher each pick different particle counts below.
        int q = PostFx.quality();
        // The window t = 3..7 inclusive gives five ticks of trickle around the single burst.
        if (p == CurseEntity.SUMMON && t >= 3 && t <= 7) {
            class_243 s = back(l);
            // Example: quality 1 spawns 16 chips at t == 6 and 3 on the other ticks; quality 2 or
            // higher spawns 24 in the burst.
            int burst = t == 6 ? (q == 0 ? 10 : q == 1 ? 16 : 24) : (q == 0 ? 1 : 3);
            for (int i = 0; i < burst; i++) {
                class_243 v = new class_243(R.nextGaussian() * 0.09, 0.12 + R.nextDouble() * 0.16,
                        R.nextGaussian() * 0.09);
                // About 40% of chips are small slime-coloured flakes; the rest are larger and
                // flesh-coloured.
                boolean flake = R.nextFloat() < 0.4f;
                QuateroParticle.spawn("curse_chip", s.method_1031(R.nextGaussian() * 0.2, 0,
                                R.nextGaussian() * 0.2), v, 18 + R.nextInt(14))
                        .size(flake ? 0.07f : 0.1f + R.nextFloat() * 0.05f, 0.05f).gravity(0.05f).drag(0.97f)
                        .color(flake ? SLIME : R.nextBoolean() ? RAW : FLESH, FLESH_DARK).alpha(1).lit()
                        .collide(pp -> {});
            }
            // births counts bursts, not particles: it rises once, on the t == 6 tick.
            if (t == 6) births++;
        }
        // A wisp rises from inside the body every third tick of the awaken phase.
        if (p == CurseEntity.AWAKEN && l.field_6012 % 3 == 0)
            QuateroParticle.spawn("curse_wisp", CurseClient.inBody(l),
                    new class_243(R.nextGaussian() * 0.02, 0.04, R.nextGaussian() * 0.02), 18)
                    .size(0.2f, 0.6f).color(CE_DEEP, INK).alpha(0.6f);
        // Drips fall from just below the eye every fourth tick, but only while t < 30.
        if (p == CurseEntity.BLINDED && l.field_6012 % 4 == 0 && t < 30)
            QuateroParticle.spawn("curse_chip", lordEye(l, 1).method_1031(R.nextGaussian() * 0.12, -0.1, 0),
                    new class_243(0, -0.02, 0), 20).size(0.06f, 0.04f).gravity(0.04f)
                    .color(R.nextBoolean() ? FLUID : RAW, FLESH_DARK).alpha(1).lit();

        // Маска уже показанных попов; если стадия пришла раскрытой, все 12 глаз считаются показанными.
        if (l.stage() >= 1) {
            // 0xFFF sets the low 12 bits, one per eye. A lord that arrived already open therefore
            // starts with every pop marked done and emits none.
            int m = POPPED.getOrDefault(l, l.clientStageAge == -1000 ? 0xFFF : 0);
            // The bound 12 matches SMALL_EYES and the 12 bits of the mask.
            for (int i = 0; i < 12; i++) {
                // Each eye pops once: it is skipped when its bit is set or when it is not yet
                // open.
                if ((m & 1 << i) != 0 || !opened(l, i)) continue;
                m |= 1 << i;
                openPop(l, i);
            }
            // The mask is written back every tick, even when it is unchanged.
            POPPED.put(l, m);
        }
    }

    /**
     * Keys are held weakly, so masks go away with lords that are no longer referenced elsewhere.
     */
    private static final WeakHashMap<EyeLord, Integer> POPPED = new WeakHashMap<>();

    /** Поп раскрытия глаза: крошки из кости {@code wake_NN} и вспышка. */
    private static void openPop(EyeLord l, int i) {
        // The counter rises even when the particle position falls back to the body point.
        eyesOpened++;
        CurseModels.Info info = CurseModels.get(l);
        // If the model info or the bone centre is unavailable, the pop is placed at
        // CurseClient.inBody instead.
        org.joml.Vector3f c = info == null ? null
                : CurseModels.boneCenter(info, "wake_" + String.format("%02d", i));
        class_243 ppos = c == null ? CurseClient.inBody(l) : CurseClient.modelToWorld(l, c.x, c.y, c.z);
        // Two chips on quality 0, four otherwise; the first chip is always GOLD_HI and the rest
        // RAW.
        for (int n = 0, cnt = PostFx.quality() == 0 ? 2 : 4; n < cnt; n++)
            QuateroParticle.spawn("curse_chip", ppos, new class_243(R.nextGaussian() * 0.05,
                            0.06 + R.nextDouble() * 0.06, R.nextGaussian() * 0.05), 12 + R.nextInt(8))
                    .size(0.06f, 0.03f).gravity(0.05f).color(n == 0 ? GOLD_HI : RAW, FLESH_DARK).alpha(1).lit();
        // A zero-velocity glow lasting 6 ticks gives the flash.
        QuateroParticle.spawn("curse_core", ppos, class_243.field_1353, 6)
                .glow().size(0.12f, 0.3f).color(GOLD_HI, GOLD).alpha(0.8f);
    }

    /** Кольца и выбросы на переходах фаз. */
    static void phase(EyeLord l, byte from, byte to) {
        if (to == CurseEntity.BLINDED) {
            class_243 base = lordEye(l, 1);
            // f is a horizontal unit direction built from the lord's method_43078 rotation. The
            // spray and the ring both face along it.
            class_243 f = class_243.method_1030(0, l.method_43078());
            int cnt = PostFx.quality() == 0 ? 12 : 22;
            for (int i = 0; i < cnt; i++)
                QuateroParticle.spawn("curse_chip", base, f.method_1021(0.1 + R.nextDouble() * 0.12)
                                .method_1031(R.nextGaussian() * 0.08, 0.06 + R.nextDouble() * 0.1,
                                        R.nextGaussian() * 0.08), 16 + R.nextInt(12))
                        .size(0.08f + R.nextFloat() * 0.05f, 0.04f).gravity(0.05f).drag(0.96f)
                        .color(i % 3 == 0 ? FLUID : i % 3 == 1 ? RAW : GOLD, FLESH_DARK).alpha(1).lit();
            // The ring's normal is f flattened to the horizontal plane.
            Fx.ring3d(base, new Vector3f((float)f.field_1352, 0, (float)f.field_1350),
                    RAW, 0.05f, 0.45f, 6, false);
            // The camera shakes only when the lord is within 10 blocks.
            if (CurseClient.near(l, 10)) PostFx.shake(0.25f, 6);
        }
        if (to == CurseEntity.AWAKEN) {
            // Both awaken rings sit just above the feet, and the second is lifted a further 0.04.
            class_243 c = ((class_1297)l).method_19538().method_1031(0, 0.06, 0);
            Fx.ring3d(c, CE_DEEP, 0.4f, 3.4f, 18, true);
            Fx.ring3d(c.method_1031(0, 0.04, 0), GOLD, 0.2f, 2.2f, 12, true);
            // The awaken shake reaches farther (16 blocks) and lasts longer than the blinded one.
            if (CurseClient.near(l, 16)) PostFx.shake(0.3f, 14);
        }
    }

    /** Сигналы фаз; эффектов пока нет. */
    static void cue(EyeLord l, int kind, int ticks) {}

    /** Заморозка: ледяное кольцо и искры вокруг тела; для себя от первого лица ничего не рисуется. */
    static void frozen(int id, int ticks, int kind) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Ids that do not resolve to a living entity in the current world are ignored.
        if (mc.field_1687 == null || !(mc.field_1687.method_8469(id) instanceof class_1309 e)) return;
        // firstPerson is true only when the frozen entity is the camera entity and the view is
        // first person.
        boolean firstPerson = e == mc.method_1560()
                && mc.field_1690.method_31044().method_31034();
        if (!firstPerson) Fx.ring3d(e.method_19538().method_1031(0, 0.05, 0),
                ICE, 0.2f, 1.4f, 10, true);
        // Zero sparks in first person makes the loop below do nothing.
        int sparks = firstPerson ? 0 : PostFx.quality() == 0 ? 6 : 12;
        // Sparks are spread over 1.2× the entity's width and its full height. Each lives ticks
        // plus 0–5 extra ticks.
        for (int i = 0; i < sparks; i++)
            QuateroParticle.spawn("curse_chip", e.method_19538().method_1031(
                                    (R.nextDouble() - 0.5) * e.method_17681() * 1.2,
                                    R.nextDouble() * e.method_17682(),
                                    (R.nextDouble() - 0.5) * e.method_17681() * 1.2),
                            new class_243(R.nextGaussian() * 0.01, 0.01, R.nextGaussian() * 0.01),
                            ticks + R.nextInt(6))
                    .glow().size(0.07f, 0.03f).color(GOLD_PALE, GOLD).alpha(0.9f).drag(0.9f);
    }

    /** true, пока hull() рисует тело, — чтобы afterEntity не срабатывал повторно. */
    static boolean drawingHull;
    /** Счётчики отрисованного. */
    public static int foundHulls, frozenHulls, revealHulls, xrayHulls,
            threads, gazeRings, eyesOpened, births;
    /** Id сущностей, которым нарисована обводка просвета. */
    public static final Set<Integer> REVEAL_DRAWN = new HashSet<>();

    /** Ореол у глаза Вожака: сияние, два кольца по взгляду и, на высоком качестве, лучи. */
    @Environment(EnvType.CLIENT)
    static final class GazeHalo implements Fx.Effect {
        final EyeLord l;
        final int len;
        int age;

        GazeHalo(EyeLord l, int len) {
            this.l = l;
            // The length is floored at 4 so the grow ramp lasts at least four ticks.
            this.len = Math.max(4, len);
        }

        @Override
        public boolean tick() {
            // Example with len 10: ages 1–10 require the lord to be gazing; ages 11–14 run on for
            // the fade regardless of phase; age 15 ends the effect. Removal of the lord ends it at
            // any age.
            return ++age < len + 5 && !l.method_31481() && (l.phase() == CurseEntity.GAZE || age > len);
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            // grow eases from 0 to 1 over len ticks and then stays at 1.
            float grow = (float) Easing.outCubic(Math.min(1.0, (age + td) / len));
            // fade is one minus Easing.prog over [len, len+5], so it only starts to fall once grow
            // is complete.
            float fade = (float) (1.0 - Easing.prog(age + td, len, len + 5));
            if (fade <= 0) return;
            // Positions are made camera-relative by subtracting cp before drawing.
            class_243 c = EyeLordFx.lordEye(l, td).method_1020(cp);
            class_243 f = class_243.method_1030(0, class_3532.method_17821(td, l.field_6220, l.field_6283));
            Vector3f n = new Vector3f((float) f.field_1352, 0, (float) f.field_1350);
            float pulse = 0.85f + 0.15f * class_3532.method_15374((age + td) * 2.2f);
            // The glow sprite grows from 0.55 to 1.0 in size as grow goes from 0 to 1.
            Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), ms, cam, c, 0.55f + 0.45f * grow,
                    0.55f + 0.45f * grow, 0f, 0f, 0f, 1f, 1f, Draw.argb(0.3 * fade * pulse, GOLD_HI));
            // Each batch is closed with Draw.end before the next Draw.glow call opens another.
            Draw.end();
            class_287 rings = Draw.glow(Fx.RING, Draw.Blend.ADD, true);
            // The rings are pushed 0.04 and 0.06 along the gaze so they sit in front of the eye,
            // each facing along n.
            Draw.oriented(rings, ms, c.method_1019(f.method_1021(0.04)), n, 0.5f + 0.65f * grow,
                    Draw.argb(0.65 * fade, GOLD));
            Draw.oriented(rings, ms, c.method_1019(f.method_1021(0.06)), n, 0.3f + 0.3f * grow * pulse,
                    Draw.argb(0.75 * fade, GOLD_PALE));
            Draw.end();
            if (PostFx.quality() >= 2) {
                class_243 up = new class_243(0, 1, 0);
                // side = f × up, normalised. Together with up it spans the plane at right angles
                // to the gaze, where the rays fan out.
                class_243 side = f.method_1036(up).method_1029();
                class_287 rays = Draw.glow(Draw.WHITE, Draw.Blend.ADD, true);
                Matrix4f m = ms.method_23760().method_23761();
                for (int i = 0; i < 10; i++) {
                    double a = i / 10.0 * Math.PI * 2 + (age + td) * 0.05;
                    // The ten rays are spaced 36° apart in that plane, and the whole fan turns
                    // slowly with age.
                    class_243 dir = up.method_1021(Math.cos(a)).method_1019(side.method_1021(Math.sin(a)));
                    // w is perpendicular to both the ray and the gaze, giving a 0.012 half-width.
                    // The far end uses 0.3 of it, so each ray tapers.
                    class_243 w = dir.method_1036(f).method_1029().method_1021(0.012);
                    class_243 p0 = c.method_1019(dir.method_1021(0.22));
                    class_243 p1 = c.method_1019(dir.method_1021(0.22 + 0.55 * grow));
                    Draw.quad(rays, m, p0.method_1019(w), p1.method_1019(w.method_1021(0.3)),
                            p1.method_1020(w.method_1021(0.3)), p0.method_1020(w), 0f, 0f, 1f, 1f,
                            Draw.argb(0.45 * fade, GOLD_HI));
                }
                Draw.end();
            }
            // Depth testing is switched back on after the additive passes.
            RenderSystem.enableDepthTest();
        }
    }

    /** Нити от увиденных глаз к игроку (не дальше 18 блоков, число по качеству). */
    static void renderWorld(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || EyeLordClient.SEEN.isEmpty()) return;
        float td = ctx.tickDelta();
        class_243 cam = ctx.camera().method_19326();
        int q = PostFx.quality();
        // At most 2, 5 or 10 threads are drawn, by quality.
        int cap = q == 0 ? 2 : q == 1 ? 5 : 10;
        // Threads end at 55% of the player's height at the interpolated position.
        class_243 target = mc.field_1724.method_30950(td).method_1031(0, mc.field_1724.method_17682() * 0.55, 0);
        List<class_243[]> lines = new ArrayList<>();
        for (EyeLordClient.Seen seen : EyeLordClient.SEEN.values()) {
            for (int id : seen.ids) {
                // Once the cap is reached, each later inner loop breaks at once, so the total
                // never exceeds cap.
                if (lines.size() >= cap) break;
                class_1297 ent = mc.field_1687.method_8469(id);
                class_243 from = ent instanceof EyeLord lord ? lordEye(lord, td)
                        : ent instanceof CrawlingEye eye ? smallEye(eye, td) : null;
                // method_1025 gives a squared distance, and 324 is 18 squared.
                if (from != null && !(from.method_1025(target) > 324.0))
                    lines.add(new class_243[]{from, target, new class_243(seen.found ? 1 : 0, 0, 0)});
            }
        }
        if (lines.isEmpty()) return;
        class_4587 ms = ctx.matrixStack();
        double time = ClientState.time(td);
        class_287 buf = Draw.glow(Draw.WHITE, Draw.Blend.ADD, true);
        Matrix4f m = ms.method_23760().method_23761();
        for (class_243[] line : lines) {
            boolean found = line[2].field_1352 > 0;
            List<class_243> pts = new ArrayList<>();
            class_243 a = line[0].method_1020(cam);
            class_243 b = line[1].method_1020(cam);
            // dist is measured in world space, before the points are shifted to camera-relative.
            double dist = line[0].method_1022(line[1]);
            // провис по длине нити и лёгкая волна во времени
            for (int i = 0; i <= 10; i++) {
                double k = i / 10.0;
                // The sag peaks mid-thread and is capped at 0.35. Example: a 5-block thread sags
                // 0.15; any thread of about 11.7 blocks or longer hits the cap.
                double sag = Math.sin(k * Math.PI) * Math.min(0.35, dist * 0.03);
                // The wave phase is offset by the source's x, so separate threads do not ripple in
                // step.
                double wave = Math.sin(k * 9 + time * 0.4 + line[0].field_1352) * 0.02;
                pts.add(a.method_35590(b, k).method_1031(0, -sag + wave, 0));
            }
            // Eleven points give ten segments, each drawn as its own two-point ribbon.
            for (int i = 0; i < pts.size() - 1; i++) {
                double k = i / 10.0;
                // Alpha is a base (0.55 found, 0.3 otherwise) times a pulse moving along the
                // thread, times a tail fade for the last quarter. Example: at k = 0.9 the tail
                // factor is 0.4.
                double alpha = (found ? 0.55 : 0.3)
                        * (0.55 + 0.45 * (0.5 + 0.5 * Math.sin((k - time * 0.08) * Math.PI * 4)))
                        * Math.min(1.0, (1.0 - k) * 4);
                Draw.ribbon(buf, m, pts.subList(i, i + 2), found ? 0.035f : 0.025f, 0f, false,
                        Draw.argb(alpha, found ? GOLD_HI : GOLD));
            }
            threads++;
        }
        Draw.end();
        RenderSystem.enableDepthTest();
    }

    /** Нужна ли сущности обводка: найдена, просвечена или заморожена. */
    static boolean looks(class_1297 e) {
        // Returns early when all three sets are empty, before any per-id lookups.
        if (EyeLordClient.FOUND.isEmpty() && EyeLordClient.REVEAL.isEmpty() && EyeLordClient.FROZEN.isEmpty())
            return false;
        int id = e.method_5628();
        return EyeLordClient.isFound(id) || EyeLordClient.isRevealed(id) || EyeLordClient.frozenOf(id) != null;
    }

    /** Обводки после отрисовки сущности; себя от первого лица не обводим. */
    static void afterEntity(class_1297 e, class_243 rel, float td, class_4587 ms, class_4597 vcp) {
        // Returns during hull's own re-render and for anything that is not a living entity.
        if (drawingHull || !(e instanceof class_1309)) return;
        int id = e.method_5628();
        double time = ClientState.time(td);
        double[] fr = EyeLordClient.frozenOf(id);
        class_310 mc = class_310.method_1551();
        if (e == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return;
        if (fr != null) {
            // fr[0] — начало заморозки, fr[1] — её длительность
            double dt = time - fr[0];
            // The outline fades in over 4 units after the start, then fades out over the 4 units
            // after fr[1]. Once dt passes fr[1] + 4, k is 0.
            float k = (float) (Easing.outCubic(Easing.prog(dt, 0.0, 4.0))
                    * (1.0 - Easing.prog(dt, fr[1], fr[1] + 4.0)));
            float pulse = 0.8f + 0.2f * class_3532.method_15374((float) time * 3.1f);
            // Values of k at or below 0.02 skip the draw, and the counter is not bumped.
            if (k > 0.02f && hull(e, rel, td, ms, vcp, Layers.RIM, ICE, 0.95f * k * pulse, 0.055f))
                frozenHulls++;
        } else if (EyeLordClient.isFound(id)) {
            float pulse = 0.65f + 0.35f * class_3532.method_15374((float) time * 0.9f);
            if (hull(e, rel, td, ms, vcp, Layers.RIM, GOLD, 0.85f * pulse, 0.045f)) foundHulls++;
        }
        // The reveal check is independent of the one above, so reveal shells can stack on top of a
        // frozen or found shell.
        if (EyeLordClient.isRevealed(id)) {
            // Two shells are drawn: a wider rim in normal depth and a thinner, fainter one that
            // shows only where the body is hidden.
            if (hull(e, rel, td, ms, vcp, Layers.RIM, 0xBFE6FF, 0.8f, 0.045f)) revealHulls++;
            if (hull(e, rel, td, ms, vcp, Layers.XRAY, GOLD, 0.32f, 0.03f)) xrayHulls++;
            REVEAL_DRAWN.add(id);
        }
    }

    /** Перерисовывает тело сущности раздутым по нормалям на w цветом rgb в слой layer. */
    static boolean hull(class_1297 e, class_243 rel, float td, class_4587 ms, class_4597 vcp, class_1921 layer,
            int rgb, float a, float w) {
        // Entities without a renderer get no outline, and the method returns false.
        class_897 r = class_310.method_1551().method_1561().method_3953(e);
        if (r == null) return false;
        // The renderer's own position offset is added so the shell lines up with the normal draw.
        class_243 off = r.method_23169(e, td);
        // Yaw is interpolated the same way the entity's normal render does it.
        float yaw = class_3532.method_16439(td, e.field_5982, e.method_36454());
        // геометрию с нормалями пускаем в оболочку, остальное (тени, метки) отбрасываем
        class_4597 src = requested -> requested.method_23031() == class_290.field_1580
                ? new HullBuffer(vcp.getBuffer(layer), rgb, a, w) : NOOP;
        // Pushed before the translate and popped in finally, so the caller's matrix stack is
        // always left balanced.
        ms.method_22903();
        ms.method_22904(rel.field_1352 + off.field_1352, rel.field_1351 + off.field_1351,
                rel.field_1350 + off.field_1350);
        // Set just before rendering so the nested afterEntity call returns at once instead of
        // outlining again.
        drawingHull = true;
        try {
            // The entity's full render runs again, but every buffer it asks for goes through src.
            r.method_3936(e, yaw, td, ms, src, 15728880);
            return true;
        } catch (RuntimeException ex) {
            return false;
        } finally {
            // The flag is cleared and the stack popped on success and on failure alike.
            drawingHull = false;
            ms.method_22909();
        }
    }

    /** Буфер оболочки: сдвигает вершины по нормали и красит их одним цветом на полной яркости. */
    @Environment(EnvType.CLIENT)
    static final class HullBuffer implements class_4588 {
        final class_4588 out;
        final float r, g, b, a, w;
        float x, y, z, nx, ny, nz;

        HullBuffer(class_4588 out, int rgb, float a, float w) {
            this.out = out;
            // rgb is unpacked into 0–1 floats; for example 0xE0 becomes 224/255 ≈ 0.878.
            r = (rgb >> 16 & 0xff) / 255f;
            g = (rgb >> 8 & 0xff) / 255f;
            b = (rgb & 0xff) / 255f;
            this.a = a;
            this.w = w;
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha,
                float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The vertex moves w along its normal; incoming colour, UV, overlay and light are all
            // replaced. Example: w = 0.045 pushes it 0.045 along a unit normal.
            out.method_23919(x + nx * w, y + ny * w, z + nz * w, r, g, b, a, 0.5f, 0.5f, class_4608.field_21444,
                    15728880, nx, ny, nz);
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            // The position is stored and only emitted when method_1344 ends the vertex.
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        /**
         * Builder calls for colour, texture, overlay and light keep nothing, since the output uses
         * fixed values.
         */
        @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22917(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            // The normal is stored for use when the vertex ends.
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void method_1344() {
            // Replays the stored position and normal through the bulk method above; the
            // placeholder colour and light arguments are ignored there.
            method_23919(x, y, z, 1f, 1f, 1f, 1f, 0f, 0f, 0, 0, nx, ny, nz);
        }

        /**
         * Fixed colour and its reset are no-ops here.
         */
        @Override public void method_22901(int red, int green, int blue, int alpha) {}
        @Override public void method_35666() {}
    }

    @Environment(EnvType.CLIENT)
    static final class Layers extends class_1921 {
        private Layers() { super("quatero_eye_hull", class_290.field_1592, class_293.class_5596.field_27382,
                0, false, false, () -> {}, () -> {}); }

        /** Отсечение передних граней: от раздутой оболочки остаётся только задняя сторона — контур. */
        private static final class_4668.class_4684 CULL_FRONT = new class_4668.class_4684(
                "quatero_eye_cull_front", () -> {
                    // Culling is enabled with the front face culled; teardown sets the culled face
                    // back to GL_BACK.
                    RenderSystem.enableCull();
                    GL11.glCullFace(GL11.GL_FRONT);
                }, () -> GL11.glCullFace(GL11.GL_BACK));

        /** Обводка тела. */
        static final class_1921 RIM = method_24049(
                "quatero_eye_rim", class_290.field_1580, class_293.class_5596.field_27382, 4096,
                false, true, class_1921.class_4688.method_23598()
                        .method_34578(field_38344)
                        .method_34577(new class_4668.class_4683(Draw.WHITE, false, false))
                        .method_23615(field_21367).method_23603(field_21344)
                        .method_23614(CULL_FRONT).method_23611(field_21385).method_23616(field_21350)
                        .method_23617(false));

        /** Обводка, видимая только сквозь препятствия (тест глубины GL_GREATER). */
        static final class_1921 XRAY = method_24049(
                "quatero_eye_xray", class_290.field_1580, class_293.class_5596.field_27382, 4096,
                false, true, class_1921.class_4688.method_23598()
                        .method_34578(field_38344)
                        .method_34577(new class_4668.class_4683(Draw.WHITE, false, false))
                        .method_23615(field_21367).method_23603(field_21344)
                        .method_23604(new class_4668.class_4672(">", 0x204))
                        .method_23611(field_21385).method_23616(field_21350).method_23617(false));
    }

    /**
     * Sink for every non-normal format that hull's source receives: each call returns this or does
     * nothing, so none of that geometry reaches a real buffer.
     */
    static final class_4588 NOOP = new class_4588() {
        @Override public class_4588 method_22912(double x, double y, double z) { return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22917(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_1344() {}
        @Override public void method_22901(int r, int g, int b, int a) {}
        @Override public void method_35666() {}
    };
}
