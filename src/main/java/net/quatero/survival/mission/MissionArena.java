/*
 * Drives the arena set pieces of a mission, doing work only on every tenth mission tick. Until the
 * plot is arena-ready it only warns players near the gate. After that it removes approach-path
 * blocks one at a time as the nearest player closes in on the boss spawn, and fires each stage
 * phase once when the boss's stage reaches it. All block removal goes through cut, and apply
 * re-runs Plots.rewalk whenever something was actually removed.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.List;

import net.quatero.Quatero;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.survival.boss.BossCurse;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * 闘技場の仕掛け(接近路の崩し・ボスの段ごとの変化)。
 */
public final class MissionArena {
    private MissionArena() {}

    /**
     * Does nothing for missions without an arena.
     */
    static void tick(MinecraftServer s, class_3218 w, Mission m) {
        Stage.ArenaRun arena = m.arena;
        if (arena == null) return;
        if (m.age % 10 == 0) {
            Plot plot = m.plot;
            // While the plot is not arena-ready, only players in this world whose method_5707
            // value to the gate centre is under 25 get the message.
            if (!plot.arenaReady && plot.gate != null) {
                class_243 gc = plot.gate.method_22874().method_46558();
                for (class_3222 p : Missions.online(s, m)) {
                    if (p.method_51469() == w && p.method_5707(gc) < 25) {
                        p.method_7353(class_2561.method_43471("msg.quatero.msn.gate.thick"), true);
                    }
                }
                // Nothing below runs, neither crumbling nor phases, until the plot is ready.
                return;
            }
            class_1297 bossEnt = m.objective == null ? null : w.method_14190(m.objective);
            // A missing objective, or one that is not a class_1308, leaves fight null, which
            // counts as not fighting.
            class_1308 fight = bossEnt instanceof class_1308 me ? me : null;
            // ボスが交戦していない間、最も近づいた者に合わせて接近路を 1 つずつ崩す
            if (fight == null || fight.method_5968() == null) {
                if (m.approachIdx < arena.approach().size()) {
                    // Stays at Double.MAX_VALUE when no player in this world is inside the arena
                    // box, so no block can be cut.
                    double best = Double.MAX_VALUE;
                    class_243 bp = class_243.method_24953(arena.bossSpawn());
                    for (class_3222 p : Missions.online(s, m)) {
                        if (p.method_51469() != w || !arena.box().method_14662(p.method_24515())) continue;
                        best = Math.min(best, horiz(p.method_19538(), bp));
                    }
                    class_2338 nb = arena.approach().get(m.approachIdx);
                    double mine = horiz(class_243.method_24953(nb), bp);
                    // A player must be more than 2 blocks closer horizontally to the boss spawn
                    // than the next block. Example: block at 10, player at 7.5 gives 7.5 < 8, so
                    // the block is cut; a player at 8.5 cuts nothing. The index advances even when
                    // the block was already air, so at most one path block goes per ten ticks, in
                    // list order.
                    if (best < mine - 2.0) {
                        cut(s, w, List.of(nb), 0);
                        w.method_8396(null, nb, class_3417.field_19199,
                                class_3419.field_15245, 0.6f, 0.7f);
                        m.approachIdx++;
                    }
                }
            }
            // Phases only fire when the objective is a BossCurse.
            if (!(bossEnt instanceof BossCurse bc)) return;
            int bossStage = bc.stage();
            List<Stage.Phase> phases = arena.phases();
            for (int i = 0; i < phases.size(); i++) {
                Stage.Phase ph = phases.get(i);
                // Bit i marks phase i as fired. A phase with stage 0 or less never fires. If the
                // boss jumps several stages, every phase it passed fires in the same tick.
                if ((m.arenaDone & (1 << i)) == 0 && ph.stage() <= bossStage && ph.stage() > 0) {
                    // The bit is set before apply, so a phase that cuts nothing still never
                    // repeats.
                    m.arenaDone |= 1 << i;
                    apply(s, w, m, arena, ph);
                }
            }
        }
    }

    /**
     * Uses only the field_1352 and field_1350 components. Example: differences of 3 and 4 give 5.
     */
    static double horiz(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** 段の仕掛けを発動し、崩したマス数を返す。 */
    public static int apply(MinecraftServer s, class_3218 w, Mission m, Stage.ArenaRun arena, Stage.Phase ph) {
        int made = 0;
        // An unknown action leaves made at 0, skips rewalk, but is still logged.
        switch (ph.action()) {
            case "lamps_break" -> {
                // A group with no lamps gives an empty list, so nothing is cut.
                List<class_2338> lum = arena.lampsByGroup().getOrDefault(ph.group(), List.of());
                made = cut(s, w, lum, 0);
                for (class_2338 p : lum) {
                    // Each lamp draws from the world's method_8409 source, and a draw of 0.5 or
                    // more skips its sound.
                    if (w.method_8409().method_43057() >= 0.5f) continue;
                    w.method_8396(null, p, class_3417.field_15081,
                            class_3419.field_15245, 1.2f, 0.8f + w.method_8409().method_43057() * 0.3f);
                }
            }
            case "collapse" -> {
                List<class_2338> shell = new ArrayList<>();
                for (class_3341 b : ph.boxes()) {
                    for (class_2338 p : class_2338.method_10094(b.method_35415(), b.method_35416(), b.method_35417(),
                            b.method_35418(), b.method_35419(), b.method_35420())) {
                        shell.add(p.method_10062());
                    }
                }
                made = cut(s, w, shell, 2);
                if (!shell.isEmpty()) {
                    // The sound plays at the first position collected, which is the first box's
                    // first iterated position.
                    class_2338 mid = shell.get(0);
                    w.method_8396(null, mid, class_3417.field_15026,
                            class_3419.field_15245, 1.4f, 0.6f);
                }
            }
            default -> {}
        }
        // Only rewalks when at least one block was removed.
        if (made > 0) Plots.rewalk(m.plot, m.stage);
        Quatero.LOG.info("{}：闘技場 {} の段の仕掛け {}（段 {}）で {} マス", m, arena.id(), ph.action(), ph.stage(), made);
        return made;
    }

    /** 灯の群を消す(壊す)。点灯側は何もしない。 */
    static int setLamps(class_3218 w, Mission m, String group, boolean on) {
        Stage.ArenaRun arena = m.arena;
        if (arena == null || on) return 0;
        List<class_2338> lum = arena.lampsByGroup().getOrDefault(group, List.of());
        int n = cut(w.method_8503(), w, lum, 0);
        for (class_2338 p : lum) {
            if (w.method_8409().method_43057() >= 0.4f) continue;
            w.method_8396(null, p, class_3417.field_15081,
                    class_3419.field_15245, 1f, 0.7f + w.method_8409().method_43057() * 0.3f);
        }
        return n;
    }

    /** 空気以外のブロックを術として切り、切れた数を返す。 */
    static int cut(MinecraftServer s, class_3218 w, List<class_2338> set, int style) {
        int[] made = {0};
        var dust = new BlockCutter.Dust(64);
        BlockCutter.asTechnique(() -> {
            for (class_2338 p : set) {
                if (w.method_8320(p).method_26215()) continue;
                if (BlockCutter.cutOne(s, w, p, null, style,
                        BlockCutter.RULE, 0, Integer.MAX_VALUE, dust) > 0) made[0]++;
            }
        });
        if (made[0] > 0) dust.send();
        return made[0];
    }
}
