package net.quatero.survival.boss;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.mission.MissionMob;
import net.quatero.survival.mission.MissionTasks;
import net.quatero.survival.tool.Tools;
import net.quatero.technique.naoya.NaoyaEntity;
import net.quatero.technique.naoya.NaoyaNpcBrain;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * Naoya as a Survival boss: mission binding, stage-gated moves, the gated health floor,
 * the pattern drop for every credited player and the kneel/hold poses.
 */
public class NaoyaBoss extends NaoyaEntity implements MajorBoss, MissionMob {
    public static final byte POSE_NONE = (byte) 0;
    public static final byte POSE_KNEEL = (byte) 1;

    /**
     * Four extra synced values. All start from the defaults set in method_5693 until loaded or
     * changed.
     */
    private static final class_2940<Byte> STAGE = class_2945.method_12791(NaoyaBoss.class, class_2943.field_13319);
    private static final class_2940<Byte> FACE = class_2945.method_12791(NaoyaBoss.class, class_2943.field_13319);
    private static final class_2940<Byte> POSE = class_2945.method_12791(NaoyaBoss.class, class_2943.field_13319);
    private static final class_2940<Boolean> HAORI = class_2945.method_12791(NaoyaBoss.class, class_2943.field_13323);

    /** The mission this boss belongs to (null = not a mission fight). */
    @Nullable
    private UUID mission;
    private boolean objective;
    /** Set while handling damage that bypasses invulnerability; such damage skips the gate. */
    private boolean bypassing;

    /** Players credited with damage; each of them gets the pattern drop. */
    private final Set<UUID> hurtBy = new HashSet<>();

    public static final String DROP_KEY = "naoya_pattern_3";

    public NaoyaBoss(class_1299<? extends NaoyaBoss> type, class_1937 level) {
        super(type, level);
    }

    static BossConfig.Naoya bcfg() {
        return Bosses.CONFIG.naoya;
    }

    public static class_5132.class_5133 bossAttributes() {
        return NaoyaEntity.createAttributes().method_26868(class_5134.field_23716, Bosses.CONFIG.naoya.hp);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(STAGE, (byte) 0);
        this.field_6011.method_12784(FACE, (byte) 0);
        this.field_6011.method_12784(POSE, POSE_NONE);
        this.field_6011.method_12784(HAORI, true);
    }

    // --- mission binding ----------------------------------------------------------------

    @Override
    public @Nullable UUID mission() {
        return mission;
    }

    @Override
    public void setMission(@Nullable UUID id) {
        mission = id;
    }

    @Override
    public boolean isObjective() {
        return objective;
    }

    @Override
    public void setObjective(boolean v) {
        objective = v;
    }

    /** True while bound to a mission. */
    boolean inMissionFight() {
        return mission != null;
    }

    // --- stage ---------------------------------------------------------------------------

    @Override
    public byte stage() {
        return this.field_6011.method_12789(STAGE);
    }

    @Override
    public void raiseStage(byte s, int reason) {
        // Only raises and never lowers, and only on the server. The reason code is not used here.
        if (!this.method_37908().field_9236 && s > stage()) this.field_6011.method_12778(STAGE, s);
    }

    public boolean hasHaori() {
        return this.field_6011.method_12789(HAORI);
    }

    public void setHaori(boolean on) {
        this.field_6011.method_12778(HAORI, on);
    }

    public byte face() {
        return this.field_6011.method_12789(FACE);
    }

    public void setFace(byte f) {
        this.field_6011.method_12778(FACE, f);
    }

    /** Synced pose: {@link #POSE_NONE} or {@link #POSE_KNEEL}. */
    public byte poseState() {
        return this.field_6011.method_12789(POSE);
    }

    public void setPoseState(byte pose) {
        this.field_6011.method_12778(POSE, pose);
    }

    @Override
    public NaoyaNpcBrain.Mode mode(@Nullable class_1309 target) {
        if (!inMissionFight()) return super.mode(target); // outside missions: the normal ladder
        // Stages above 2 clamp to LAST.
        return switch (Math.min(2, stage())) { // stage 0/1/2 maps to PLAY/SERIOUS/LAST
            case 0 -> NaoyaNpcBrain.Mode.PLAY;
            case 1 -> NaoyaNpcBrain.Mode.SERIOUS;
            default -> NaoyaNpcBrain.Mode.LAST;
        };
    }

    // --- move gates: outside missions everything is allowed, inside they unlock by stage ---

    static boolean gatesOpen() {
        // When this mission task is broken, every move unlocks even inside a mission fight.
        return MissionTasks.broken("naoyagates");
    }

    @Override
    protected boolean mayFlurry() {
        return !inMissionFight() || gatesOpen() || stage() >= bcfg().flurryStage;
    }

    @Override
    protected boolean maySubsonic() {
        return !inMissionFight() || gatesOpen() || stage() >= bcfg().subsonicStage;
    }

    @Override
    protected boolean mayStory() {
        return !inMissionFight() || gatesOpen() || stage() >= bcfg().storyStage;
    }

    @Override
    protected boolean mayTanto() {
        return !inMissionFight() || gatesOpen() || stage() >= bcfg().tantoStage;
    }

    @Override
    protected int tantoNeed() {
        // At least one answer, even when the configured count is zero or negative.
        return inMissionFight() ? Math.max(1, bcfg().tantoAnswers) : super.tantoNeed();
    }

    /** Whether the named move is currently unlocked; unknown names are allowed. */
    public boolean allows(String technique) {
        return switch (technique) {
            case "flurry" -> mayFlurry();
            case "subsonic" -> maySubsonic();
            case "story" -> mayStory();
            case "tanto" -> mayTanto();
            default -> true;
        };
    }

    @Override
    protected boolean smartRoutes() {
        return !MissionTasks.broken("naoyaroute");
    }

    /** No death fall inside a mission fight. */
    @Override
    protected boolean fallOnDeath() {
        return !inMissionFight();
    }

    // --- damage and the health gate -------------------------------------------------------

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        // A frozen gate rejects every hit that does not bypass invulnerability, before any damage
        // handling runs.
        boolean bypass = src.method_48789(class_8103.field_42242);
        if (!this.method_37908().field_9236 && !bypass && BossCurse.GATE.frozen(this)) return false;
        // The previous flag is restored in finally, so nested damage calls leave the outer call's
        // state intact. method_6033 reads this flag while super runs.
        boolean was = bypassing;
        bypassing = bypass;
        try {
            boolean hit = super.method_5643(src, amount);
            if (hit && !this.method_37908().field_9236) {
                // Credit the attacker (or its owner) for the pattern drop.
                UUID who = credit(src.method_5529());
                // The set keeps each player once, however many hits they land.
                if (who != null) this.hurtBy.add(who);
            }
            return hit;
        } finally {
            bypassing = was;
        }
    }

    /** The player credited for a hit: the attacker itself, or the owner of a spirit or tamed mob. */
    static @Nullable UUID credit(@Nullable class_1297 e) {
        // Players are credited directly. Next comes a spirit owner; a tamed mob's owner is used
        // only when there is no spirit owner.
        if (e instanceof class_3222 p) return p.method_5667();
        UUID owner = Spirits.ownerOf(e);
        if (owner == null && e instanceof class_6025 m) owner = m.method_6139();
        return owner;
    }

    @Override
    public void method_6033(float hp) {
        // The gate clamps only server-side health drops outside a bypassing hit, and only when a
        // gate is installed. Healing passes untouched.
        if (BossCurse.GATE != BossCurse.NO_GATE && this.method_37908() != null && !this.method_37908().field_9236 && !bypassing && hp < this.method_6032()) hp = BossCurse.GATE.clamp(this, this.method_6032(), hp);
        super.method_6033(hp);
    }

    public void recordHurt(UUID player) { hurtBy.add(player); }

    @Override
    public void method_6078(class_1282 source) {
        // The killer is credited too; every credited player then gets the pattern.
        if (!this.method_37908().field_9236) {
            // The killer is added before the drop so the final blow is credited even if no earlier
            // hit recorded it.
            UUID killer = credit(source.method_5529());
            if (killer != null) hurtBy.add(killer);
            givePattern();
        }
        super.method_6078(source);
    }

    /** In a mission fight, gives the pattern once to every credited player who is online. */
    void givePattern() {
        // No drop when disabled in config or when the drop task is broken. Drops happen only in a
        // mission fight with a running server.
        if (!bcfg().firstKillPattern || MissionTasks.broken("naoyadrop")) return;
        if (this.method_5682() == null || !inMissionFight()) return;
        for (UUID id : hurtBy) {
            // Players not found online are skipped for this death. They do not get the pattern
            // later from this boss.
            class_3222 p = this.method_5682().method_3760().method_14602(id);
            if (p != null) BossDrops.giveOnce(p, DROP_KEY, new class_1799(Tools.PATTERN_3),
                    class_2561.method_43471("message.quatero.naoya.pattern"));
        }
    }

    // --- holding the body ------------------------------------------------------------------

    /** While held or kneeling, the death timer stays at zero so the body is not removed. */
    @Override
    protected void method_6108() {
        if (this.method_37908().field_9236) {
            // The client always holds the timer at zero, so only the server advances it.
            this.field_6213 = 0;
            return;
        }
        // While held or kneeling, the body stays in the world.
        if (holdBody || poseState() == POSE_KNEEL) {
            this.field_6213 = 0;
        } else super.method_6108();
    }

    public boolean method_17326() {
        return true;
    }

    /** Keeps the dead body in the world until {@link #releaseAfterEnding()}. */
    public boolean holdBody;

    @Override
    public void holdForEnding() {
        holdBody = true;
    }

    @Override
    public void releaseAfterEnding() {
        holdBody = false;
        // A body that is no longer alive when released is removed right away on the server, since
        // its death timer was held at zero.
        if (!this.method_37908().field_9236 && !this.method_5805()) this.method_31472();
    }

    /** Stops him in place and plays the kneel animation. */
    public void kneel() {
        // Zeroes velocity before the pose so he stops where he stands.
        this.method_18799(class_243.field_1353);
        setPoseState(POSE_KNEEL);
        Net.anim(this, "naoya:kneel", -1, false, "");
    }

    // --- persistence ----------------------------------------------------------------------

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // The mission is written only when set, and a missing key reads back as null. The pose is
        // not saved.
        if (mission != null) tag.method_25927("Mission", mission);
        tag.method_10556("Objective", objective);
        tag.method_10567("BossStage", stage());
        tag.method_10556("Haori", hasHaori());
        tag.method_10567("Face", face());
        class_2499 hurt = new class_2499();
        for (UUID id : hurtBy) hurt.add(class_2512.method_25929(id));
        tag.method_10566("HurtBy", hurt);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        mission = tag.method_25928("Mission") ? tag.method_25926("Mission") : null;
        objective = tag.method_10577("Objective");
        // Absent keys keep the defaults from method_5693.
        if (tag.method_10545("BossStage")) field_6011.method_12778(STAGE, tag.method_10571("BossStage"));
        if (tag.method_10545("Haori")) field_6011.method_12778(HAORI, tag.method_10577("Haori"));
        if (tag.method_10545("Face")) field_6011.method_12778(FACE, tag.method_10571("Face"));
        hurtBy.clear();
        for (class_2520 t : tag.method_10554("HurtBy", 11)) hurtBy.add(class_2512.method_25930(t));
    }
}
