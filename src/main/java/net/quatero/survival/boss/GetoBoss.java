package net.quatero.survival.boss;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.jujutsu.Spirits;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.RainbowDragon;
import net.quatero.survival.mission.MissionMob;
import net.quatero.survival.mission.MissionTasks;
import net.quatero.survival.tool.ToolStack;
import net.quatero.technique.geto.GetoEntity;
import net.quatero.technique.geto.SpiritTechnique;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * Boss form of GetoEntity. It adds a synced stage and pose, mission-gated summons, damage credit,
 * the playful cloud drop and holding the body for an ending.
 */
public class GetoBoss extends GetoEntity implements MajorBoss, MissionMob {
    /** Pose states, synced to clients. */
    public static final byte POSE_NONE = 0, POSE_KNEEL = 1, POSE_SIT = 2;
    /**
     * STAGE and POSE both start at 0, registered in method_5693 below.
     */
    private static final net.minecraft.class_2940<Byte> STAGE =
            class_2945.method_12791(GetoBoss.class, class_2943.field_13319);
    private static final net.minecraft.class_2940<Byte> POSE =
            class_2945.method_12791(GetoBoss.class, class_2943.field_13319);

    @Nullable private UUID mission;
    private boolean objective;
    private boolean bossSetup;
    private boolean bypassing; // true while the current hit bypasses invulnerability
    /** Keeps the dead body from being removed until the ending releases it. */
    public boolean holdBody;
    /** Players credited with damaging him. */
    private final Set<UUID> hurtBy = new HashSet<>();
    /** Released spirits killed at his death. */
    public int statDusted;
    /** Rainbow dragons set to guard him. */
    public int statDragonGuards;

    public GetoBoss(class_1299<? extends GetoBoss> type, class_1937 world) {
        super(type, world);
        // Server side only: he spawns wielding the playful cloud.
        if (world != null && !world.field_9236 && cfg().wieldYuun && !MissionTasks.broken("yuun")) {
            class_1799 stack = ToolStack.create("playful_cloud", method_6051(), "named", cfg().yuunFloor);
            // An empty stack from create leaves his hand as it was.
            if (!stack.method_7960()) {
                method_6122(net.minecraft.class_1268.field_5808, stack);
                method_5946(class_1304.field_6173, 0.0F); // the held tool never drops
            }
        }
    }

    static BossConfig.Geto cfg() { return Bosses.CONFIG.geto; }

    public static class_5132.class_5133 bossAttributes() {
        return GetoEntity.createAttributes()
                .method_26868(class_5134.field_23716, Bosses.CONFIG.geto.hp);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(STAGE, (byte) 0);
        field_6011.method_12784(POSE, (byte) 0);
    }

    @Override @Nullable public UUID mission() { return mission; }
    @Override public void setMission(@Nullable UUID id) { mission = id; }
    @Override public boolean isObjective() { return objective; }
    @Override public void setObjective(boolean value) { objective = value; }
    @Override public byte stage() { return field_6011.method_12789(STAGE); }

    @Override
    public void raiseStage(byte value, int why) {
        // The stage only rises. Lower values and client-side calls are ignored.
        if (!method_37908().field_9236 && value > stage()) field_6011.method_12778(STAGE, value);
    }

    public byte poseState() { return field_6011.method_12789(POSE); }
    public void setPoseState(byte pose) { field_6011.method_12778(POSE, pose); }

    @Override protected String[] stockSpec() { return cfg().stock; }

    @Override
    public void ensureSetup() {
        super.ensureSetup();
        if (method_37908().field_9236 || bossSetup) return;
        // The flag is set before arming and saved as GetoBossSetup, so neither a failed create nor
        // a reload retries it.
        bossSetup = true;
        // One-time arm if his main hand is empty.
        if (cfg().wieldYuun && method_6047().method_7960() && !MissionTasks.broken("yuun")) {
            class_1799 stack = ToolStack.create("playful_cloud", method_6051(), "named", cfg().yuunFloor);
            if (!stack.method_7960()) {
                method_6122(net.minecraft.class_1268.field_5808, stack);
            }
        }
        // This runs even when nothing was placed, so whatever he holds gets a zero drop chance.
        method_5946(class_1304.field_6173, 0.0F);
    }

    /** True when he holds the playful cloud in his main hand. */
    public boolean wieldsYuun() {
        return net.quatero.survival.tool.ToolStack.isTool(method_6047())
                && "playful_cloud".equals(net.quatero.survival.tool.ToolStack.def(method_6047()).id());
    }

    // ── Mission combat limits ───────────────────────────────────────────────

    boolean inMissionFight() { return mission != null; }
    /**
     * No technique while kneeling or sitting.
     */
    @Override protected boolean mayTechnique() { return poseState() == POSE_NONE; }
    /** In a mission fight, Uzumaki and the parade wait for stage 2. */
    @Override protected boolean mayUzumaki() { return !inMissionFight() || stage() >= 2; }
    @Override protected boolean mayParade() { return !inMissionFight() || stage() >= 2; }

    /** Spirit kinds that a mission fight unlocks at stage 1 and stage 2. */
    static final Set<String> STAGE1 =
            Set.of("kuchisake", "daruma", "kiss_tower", "lure_angler", "rainbow_dragon");
    static final Set<String> STAGE2 = Set.of("shell_brute", "light_monk", "land_god");

    @Override protected boolean mayCall(class_2960 id) {
        if (!inMissionFight()) return true;
        String p = id.method_12832();
        // Only the path is compared. Kinds in neither set are never restricted.
        if (STAGE2.contains(p)) return stage() >= 2;
        if (STAGE1.contains(p)) return stage() >= 1;
        return true;
    }

    @Override protected int maxOutNow() {
        if (!inMissionFight()) return super.maxOutNow();
        int[] ladder = cfg().maxOut;
        // The stage is clamped to the last rung. For example, ladder {2, 3, 5} at stage 4 gives 5.
        return ladder.length == 0 ? super.maxOutNow()
                : ladder[Math.min(stage(), ladder.length - 1)];
    }

    @Override protected int uzuMinHold() { return inMissionFight() ? cfg().uzuHold : 0; }

    // In a mission, unowned curses of the same mission are not his targets.
    @Override public boolean method_18395(class_1309 target) {
        if (mission != null && target instanceof CurseEntity d
                && mission.equals(d.mission()) && !d.owned()) return false;
        return super.method_18395(target);
    }

    /**
     * Releases up to {@code n} stocked spirits in a fan around him: strongest first, one per
     * kind, within his free summon budget. Heavy summons, uncallable kinds and ambush spirits
     * are skipped. Returns how many were released.
     */
    public int releaseMany(int n, float radius) {
        if (method_37908().field_9236) return 0;
        net.quatero.technique.geto.Stock stock = net.quatero.technique.geto.SpiritTechnique.stock(this);
        java.util.List<net.quatero.technique.geto.Stock.Orb> alive = new java.util.ArrayList<>();
        String[] front = net.quatero.technique.geto.GetoModule.CONFIG.getoNpcFront;
        String[] back = net.quatero.technique.geto.GetoModule.CONFIG.getoNpcBack;
        for (var orb : stock.orbs) {
            if (orb.out || orb.kept || orb.spec() == null) continue;
            if (net.quatero.jujutsu.Spirits.heavySummon(orb.kind)) continue;
            if (!mayCall(orb.kind)) continue;
            if (net.quatero.technique.geto.GetoNpcBrain.tactic(orb.kind, front, back)
                    == net.quatero.technique.geto.GetoNpcBrain.Tactic.AMBUSH) continue;
            alive.add(orb);
        }
        // Strongest first, older orbs first on ties.
        alive.sort(java.util.Comparator.comparingInt(net.quatero.technique.geto.Stock.Orb::points)
                .reversed().thenComparingLong(o -> o.serial));
        java.util.Set<class_2960> firstFree = new java.util.HashSet<>();
        // Keep only the first orb of each kind.
        alive.removeIf(o -> !firstFree.add(o.kind));
        // The cap is floored at 0. An orb whose release returns 0 is passed over without using up
        // a fan slot.
        int cap = Math.max(0, maxOutNow() - stock.outCount());
        int done = 0, want = Math.min(n, cap);
        for (int i = 0; i < alive.size() && done < want; i++) {
            // Fan centred on his facing, 0.9 rad between spirits.
            double f = Math.toRadians(this.method_43078())
                    + (done - (Math.min(want, alive.size()) - 1) / 2.0) * 0.9;
            class_243 p = this.method_19538().method_1031(-Math.sin(f) * radius, 0.0, Math.cos(f) * radius);
            if (SpiritTechnique.releaseNow(this, alive.get(i), p) > 0) {
                done++;
                // Released rainbow dragons guard him for 200 ticks.
                java.util.List<net.minecraft.class_1308> wheeled = SpiritTechnique.state(this).out
                        .get(alive.get(i).serial);
                if (wheeled != null) for (var d : wheeled)
                    if (d instanceof RainbowDragon rd) {
                        rd.startGuard(this, 200);
                        statDragonGuards++;
                    }
            }
        }
        return done;
    }

    /** Kills every living released spirit. Returns how many were killed. */
    public int dustOut(SpiritTechnique.State st) {
        int n = 0;
        // Copies are iterated, so the loop stays valid even if killing a body changes st.out or
        // its buckets.
        for (List<class_1308> bucket : new ArrayList<>(st.out.values())) {
            for (class_1308 body : new ArrayList<>(bucket)) {
                if (!body.method_5805()) continue;
                body.method_5768();
                n++;
            }
        }
        return n;
    }

    // ── damage, credit and death ──

    @Override public boolean method_5643(class_1282 src, float amt) {
        boolean priv = src.method_48789(class_8103.field_42242);
        // While the curse gate has him frozen, only damage with that tag gets through.
        if (!method_37908().field_9236 && !priv && BossCurse.GATE.frozen(this)) return false;
        // The previous value is restored in finally, so a nested call or an exception can't leave
        // bypassing set. method_6033 reads the flag while super runs.
        boolean was = bypassing;
        bypassing = priv;
        try {
            boolean hit = super.method_5643(src, amt);
            if (hit && !method_37908().field_9236) {
                // Credit is given only when the hit landed, and only on the server.
                UUID who = credit(src.method_5529());
                if (who != null) hurtBy.add(who);
            }
            return hit;
        } finally {
            bypassing = was;
        }
    }

    /** Who gets credit for a hit: the player, or the owner of the spirit or tamed entity. */
    @Nullable static UUID credit(@Nullable net.minecraft.class_1297 src) {
        if (src instanceof net.minecraft.class_3222 p) return p.method_5667();
        UUID owner = Spirits.ownerOf(src);
        // The Spirits owner takes precedence over the class_6025 owner.
        if (owner == null && src instanceof class_6025 t) owner = t.method_6139();
        return owner;
    }

    /** Health loss is clamped by the curse gate unless the current hit bypasses it. */
    @Override
    public void method_6033(float health) {
        // Only health loss is clamped; healing passes through. The world null check covers calls
        // made before the world is set.
        if (BossCurse.GATE != BossCurse.NO_GATE && method_37908() != null
                && !method_37908().field_9236 && !bypassing && health < method_6032())
            health = BossCurse.GATE.clamp(this, method_6032(), health);
        super.method_6033(health);
    }

    @Override
    public void method_6078(class_1282 src) {
        // Released spirits are always cleaned up, whatever killed him.
        if (!method_37908().field_9236) {
            SpiritTechnique.State st = SpiritTechnique.peek(this);
            if (st != null) statDusted += dustOut(st);
            UUID who = credit(src.method_5529());
            if (who != null) hurtBy.add(who);
            giveYuun();
        }
        super.method_6078(src);
    }

    /** Gives each credited online player the playful cloud, once. */
    void giveYuun() {
        if (MissionTasks.broken("getodrop") || method_5682() == null) return;
        for (UUID id : hurtBy) {
            class_3222 p = method_5682().method_3760().method_14602(id);
            // Players who are offline now are skipped, and nothing here retries them.
            if (p == null) continue;
            net.quatero.survival.boss.BossDrops.giveOnce(p, "geto_playful_cloud",
                    net.quatero.survival.tool.ToolStack.create("playful_cloud", method_6051(), "named",
                            cfg().yuunFloor),
                    net.minecraft.class_2561.method_43471("message.quatero.geto.yuun"));
        }
    }

    /** Credits damage dealt by other paths. */
    public void recordHurt(UUID who) { hurtBy.add(who); }

    // ── the body ──

    @Override
    protected void method_6108() {
        // field_6213 is reset and super is skipped on every tick while the body is held or he is
        // sitting.
        if (holdBody || poseState() == POSE_SIT) { field_6213 = 0; return; }
        super.method_6108();
    }

    @Override public void holdForEnding() { holdBody = true; }

    @Override
    public void releaseAfterEnding() { releaseBody(); }

    /** Stops holding the body; a dead body is then discarded. */
    public void releaseBody() {
        holdBody = false;
        // A living boss only has the flag cleared.
        if (!method_37908().field_9236 && !method_5805()) {
            method_31472();
        }
    }

    /** Places him at {@code pos} facing {@code yaw}, motionless, in the sitting pose. */
    public void sitAt(class_243 pos, float yaw) {
        method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0.0F);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        field_5982 = field_6220 = field_6259 = yaw;
        method_18799(class_243.field_1353);
        setPoseState(POSE_SIT);
        net.quatero.Net.anim(this, "geto:sit", -1, false, "");
    }

    public boolean method_17326() { return true; }

    // ── save data ──

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Mission is written only when set; loading checks for it, so a missing tag restores null.
        if (mission != null) nbt.method_25927("Mission", mission);
        nbt.method_10556("Objective", objective);
        nbt.method_10567("BossStage", stage());
        nbt.method_10556("GetoBossSetup", bossSetup);
        class_2499 hurt = new class_2499();
        for (UUID id : hurtBy) hurt.add(class_2512.method_25929(id));
        nbt.method_10566("HurtBy", hurt);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        mission = nbt.method_25928("Mission") ? nbt.method_25926("Mission") : null;
        objective = nbt.method_10577("Objective");
        // This sets the value directly, bypassing raiseStage, so loading can restore a lower
        // stage. Without the tag, the stage keeps its current value.
        if (nbt.method_10545("BossStage")) field_6011.method_12778(STAGE, nbt.method_10571("BossStage"));
        bossSetup = nbt.method_10577("GetoBossSetup");
        hurtBy.clear();
        for (class_2520 t : nbt.method_10554("HurtBy", 11)) hurtBy.add(class_2512.method_25930(t));
    }

    /** Block position he stands on. */
    public class_2338 feet() { return method_24515(); }
}
