package net.quatero.survival.boss;

import java.util.ArrayDeque;

import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/** A named curse boss: a synced stage that only ever rises, a one-time HP
 *  scaling for nearby players, and an optional {@link PhaseGate} that can take
 *  over its health and stages. */
public abstract class BossCurse extends CurseEntity implements MajorBoss {
    /**
     * A synced byte, so clients see every stage change.
     */
    private static final class_2940<Byte> STAGE =
            class_2945.method_12791(BossCurse.class, class_2943.field_13319);
    /** Bounded log of stage raises: (game time, stage, reason), newest last. */
    public final ArrayDeque<long[]> stageLog = new ArrayDeque<>();
    private boolean scaled;
    /** CLIENT: tick the stage rose above 0; -1000 when it arrived raised within
     *  the first ticks, -1 while at stage 0. */
    public int clientStageAge = -1;

    protected BossCurse(class_1299<? extends BossCurse> type, class_1937 level) { super(type, level); }

    /** An owner that governs this boss's health and stages; installed as
     *  {@link #GATE}. */
    public interface PhaseGate {
        boolean governs(class_1309 rival);
        /** Corrects a health drop from {@code from} to {@code to}. */
        float clamp(class_1309 rival, float from, float to);
        /** While true, hits that don't bypass invulnerability are ignored. */
        boolean frozen(class_1309 rival);
    }
    public static final PhaseGate NO_GATE = new PhaseGate() {
        @Override public boolean governs(class_1309 r) { return false; }
        @Override public float clamp(class_1309 r, float from, float to) { return to; }
        @Override public boolean frozen(class_1309 r) { return false; }
    };
    /**
     * Static and shared by every boss at once; NO_GATE is the identity sentinel that method_6033
     * tests for.
     */
    public static PhaseGate GATE = NO_GATE;
    /** Set while a hit that bypasses invulnerability is being applied. */
    private boolean bypassing;

    @Override public boolean method_5643(class_1282 src, float dmg) {
        boolean bypass = src.method_48789(class_8103.field_42242);
        // A frozen gate drops the hit on the server only; the client still runs the normal path.
        if (!method_37908().field_9236 && !bypass && GATE.frozen(this)) return false;
        // The previous flag is saved and restored in finally, so a nested damage call, or one that
        // throws, leaves bypassing as it found it.
        boolean prev = bypassing;
        bypassing = bypass;
        try {
            return super.method_5643(src, dmg);
        } finally {
            bypassing = prev;
        }
    }

    @Override public void method_6033(float health) {
        // the gate corrects every health loss on the server except bypassing hits
        if (GATE != NO_GATE && method_37908() != null && !method_37908().field_9236 && !bypassing
                && health < method_6032())
            health = GATE.clamp(this, method_6032(), health);
        super.method_6033(health);
    }

    static BossConfig bcfg() { return Bosses.CONFIG; }

    @Override protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(STAGE, (byte) 0);
    }

    @Override public byte stage() { return field_6011.method_12789(STAGE); }

    @Override public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (STAGE.equals(key) && method_37908().field_9236)
            clientStageAge = field_6011.method_12789(STAGE) > 0 ? (field_6012 < 3 ? -1000 : field_6012) : -1;
    }

    /** The stage this health fraction warrants; default: always 0. */
    protected byte stageFor(float frac) { return 0; }

    /** Raise the stage and fire {@link #onStage}. No-op on the client and when
     *  the stage is already at or above target: the stage only rises. */
    public void raiseStage(byte target, int reason) {
        // A lower or equal target changes nothing, so the stage never falls.
        if (method_37908().field_9236 || target <= stage()) return;
        byte from = stage();
        field_6011.method_12778(STAGE, target);
        // Game time is logged as 0 when there is no server.
        stageLog.addLast(new long[] {method_5682() == null ? 0L : method_5682().method_3780(), target, reason});
        while (stageLog.size() > 16) stageLog.removeFirst();
        // Runs after the data is set, so stage() already returns the target inside onStage.
        onStage(from, target, reason);
    }

    /** Fires on the tick a stage rises (server side). */
    protected void onStage(byte from, byte to, int reason) {}

    /** Re-map the stage from the health fraction. Skipped while a gate governs. */
    protected void reviewStage(@Nullable class_1309 src) {
        if (GATE.governs(this)) return;
        // The max(1, ...) keeps a zero max health from dividing by zero.
        raiseStage(stageFor(method_6032() / Math.max(1f, method_6063())), 0);
    }

    public void reviewStageNow(@Nullable class_1309 src) { reviewStage(src); }

    /** Marks the boss as already scaled so the player-count scaling is skipped. */
    public void markScaled() { scaled = true; }

    @Override protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236) return;
        // player-count scaling runs once; an owned boss keeps its own numbers
        if (!scaled) {
            // Set before scaling so the scaling runs once even when nobody is near; it is saved as
            // "Scaled", so a reload does not scale again.
            scaled = true;
            if (!owned()) scaleForPlayers();
        }
        if (!gripped()) reviewStage(method_5968());
    }

    private void scaleForPlayers() {
        BossConfig cfg = bcfg();
        int near = method_37908().method_8390(class_1657.class,
                method_5829().method_1014(cfg.multiRadius),
                p -> !p.method_7325() && p.method_5805()).size();
        // A solo player or an empty area leaves the numbers unchanged.
        if (near <= 1) return;
        class_1324 a = method_5996(class_5134.field_23716);
        if (a == null) return;
        // The health fraction is kept across the change: base 500, 3 players and 0.5 per player
        // give base 1000, so a boss at 400/500 (0.8) ends at 800/1000.
        float frac = method_6032() / Math.max(1f, method_6063());
        // Only the base value is scaled; modifiers apply on top of it.
        a.method_6192(a.method_6201() * (1 + cfg.multiHpPerPlayer * (near - 1)));
        // Health rises here, so the gate clamp in method_6033 does not apply.
        method_6033(method_6063() * frac);
    }

    public boolean method_17326() { return true; }

    @Override public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10567("BossStage", stage());
        tag.method_10556("Scaled", scaled);
    }

    @Override public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        // Without the key the stage stays at the 0 defined in method_5693; without "Scaled" the
        // flag reads false and scaling runs on the next tick.
        if (tag.method_10545("BossStage")) field_6011.method_12778(STAGE, tag.method_10571("BossStage"));
        scaled = tag.method_10577("Scaled");
    }
}
