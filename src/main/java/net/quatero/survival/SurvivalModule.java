package net.quatero.survival;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Cores;
import net.quatero.jujutsu.CreativeTools;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Drops;
import net.quatero.survival.mission.MissionCurses;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.mission.Vows;
import net.quatero.survival.party.Parties;
import net.quatero.survival.tool.Tools;
import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Survival mode: awakening, grades, missions, parties, curses and tools, all
 * wired into the technique system from {@link #init()}.
 */
public final class SurvivalModule implements TechniqueModule {
    /** 1 = survival acquisition active; 0 = the mode is off. */
    public static final class_1928.class_4313<class_1928.class_4312> ACQUISITION =
            GameRuleRegistry.register("jjkTechniqueAcquisition", class_1928.class_5198.field_24094,
                    GameRuleFactory.createIntRule(1, 0, 1));

    /** Whether grade gates apply. */
    public static final class_1928.class_4313<class_1928.class_4310> GRADE_GATES =
            GameRuleRegistry.register("jjkGradeGates", class_1928.class_5198.field_24094,
                    GameRuleFactory.createBooleanRule(true));

    /** Per-player survival progress; persistent and copied on death. */
    public static final AttachmentType<Progress> PROGRESS = AttachmentRegistry
            .<Progress>builder().persistent(Progress.CODEC).copyOnDeath()
            .initializer(Progress::new)
            .buildAndRegister(Quatero.id("progress"));

    /** Whether missions are on. */
    public static final class_1928.class_4313<class_1928.class_4310> MISSIONS =
            GameRuleRegistry.register("jjkMissions", class_1928.class_5198.field_24094,
                    GameRuleFactory.createBooleanRule(true));

    /** Whether missions can cost items. */
    public static final class_1928.class_4313<class_1928.class_4310> MISSION_ITEM_LOSS =
            GameRuleRegistry.register("jjkMissionItemLoss", class_1928.class_5198.field_24094,
                    GameRuleFactory.createBooleanRule(true));

    /** Where a player goes back to when a mission ends; persistent. */
    public static final AttachmentType<DomainManager.Return> MISSION_RETURN =
            AttachmentRegistry.createPersistent(Quatero.id("mission_return"), DomainManager.Return.CODEC);

    public static final class_2960 AWAKEN = Quatero.id("sv_awaken");
    public static final class_2960 ADV_ROOT = Quatero.id("survival/root");
    public static final class_2960 ADV_AWAKEN = Quatero.id("survival/awaken");

    public static SurvivalConfig CONFIG = new SurvivalConfig();

    /** True in a GameTest JVM; the mode then stays off unless
     *  {@link #testOverride} is raised. */
    public static boolean TEST_JVM = System.getProperty("fabric-api.gametest") != null;
    /**
     * Raised to let acquisition run inside a GameTest JVM; every SERVER_STARTED hook below puts it
     * back to false. It is volatile so a write from another thread is seen by the tick loop.
     */
    public static volatile boolean testOverride;

    @Override
    public void init() {
        // Replaced once at init; the default instance built above stands until then.
        CONFIG = QuateroConfig.load("survival", SurvivalConfig.class);

        // combat stat providers, all answered by Merit
        Techniques.masteryProvider(Merit::mastery);
        Techniques.guardScaleProvider(Merit::guardScale);
        Techniques.outputProvider(Merit::output);
        Techniques.growthProvider(Merit::growth);

        // /jjk grade <n> creative hatch: a message when the mode is off, null on success
        CreativeTools.gradeSetter = SurvivalModule::creativeGrade;
        // /jjk technique keeps the attachment's innate id in step for awakened players
        CreativeTools.techniqueChanged = (p, id) -> {
            Progress pr = p.getAttached(PROGRESS);
            // Players without the attachment or not yet awakened keep their innate id unchanged.
            if (pr != null && pr.awakened) pr.innate = id.toString();
        };

        Techniques.gateProvider(new Techniques.GateProvider() {
            @Override
            public class_2561 locked(class_1309 caster, Technique.Slot slot, boolean assist) {
                // a sworn vow seals the ability before any grade gate is asked
                class_2561 sealed = Vows.locked(caster, slot);
                // Gates is consulted only when no vow seals the slot, so a vow lock always wins
                // over a grade gate.
                return sealed != null ? sealed : Gates.locked(caster, slot, assist);
            }

            @Override
            public void denied(class_1309 caster, Technique.Slot slot, boolean assist, class_2561 reason) {
                // a vow-sealed ability on a player gets its own short notice
                if (Vows.locked(caster, slot) != null && caster instanceof class_3222 p) {
                    p.method_7353(class_2561.method_43471("msg.quatero.vow.sealed"), true);
                    p.method_17356(class_3417.field_15131, class_3419.field_15248, 0.5f, 0.6f);
                    return;
                }
                Gates.denied(caster, slot, assist, reason);
            }
        });

        Techniques.featureGate(new Techniques.FeatureGate() {
            @Override
            public class_2561 locked(class_1309 caster, String key) {
                return Gates.featureLocked(caster, key);
            }

            @Override
            public boolean granted(class_1309 caster, String key) {
                return Gates.featureGranted(caster, key);
            }
        });

        Spirits.gradeProvider(Gates::spiritGrade);

        Cores.AWAKEN = (p, key) -> Birth.awaken(p, key);

        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> Birth.onJoin(h.field_14140));

        ServerLivingEntityEvents.AFTER_DEATH.register(Birth::onDeath);
        ServerPlayerEvents.AFTER_RESPAWN.register(Grades::afterRespawn);

        // once a second
        ServerTickEvents.END_SERVER_TICK.register(srv -> {
            // Only ticks divisible by 20 pass, e.g. tick 40 runs and ticks 41 to 59 return.
            if (srv.method_3780() % 20 != 0) return;
            // Acquisition and missions are checked independently, so missions keep running while
            // acquisition is off, and the reverse.
            if (active(srv))
                for (class_3222 p : srv.method_3760().method_14571()) Birth.tick(p);
            // one loop, two jobs: the terminal check and the mission board rotation
            if (Missions.active(srv))
                for (class_3222 p : srv.method_3760().method_14571()) {
                    Terminal.check(p);
                    Board.rotate(p);
                }
        });

        // a fresh server never inherits a previous test override
        ServerLifecycleEvents.SERVER_STARTED.register(srv -> testOverride = false);

        CommandRegistrationCallback.EVENT.register((d, b, e) -> SurvivalCommands.register(d));

        Terminal.init();
        Drops.init();
        Missions.init();
        Parties.init();
        Curses.init();
        Tools.init();
        // an absorbed mission curse counts as that curse's death for its mission
        Spirits.absorbListener((entity, player) -> {
            // A curse with no server is ignored.
            if (entity instanceof CurseEntity c && c.method_5682() != null)
                MissionCurses.onCurseDeath(c.method_5682(), c);
        });
        // True only for players standing inside some mission.
        Spirits.missionProvider(e -> e instanceof class_3222 p && Missions.insideAny(p));
        Bestiary.init();
    }

    /** True while acquisition is live on this server. */
    public static boolean active(@Nullable MinecraftServer server) {
        // No server means inactive.
        if (server == null) return false;
        // In a GameTest JVM the gamerule is ignored unless testOverride is raised.
        if (TEST_JVM && !testOverride) return false;
        // The rule is limited to 0..1, so anything but 1 means off.
        return server.method_3767().method_8356(ACQUISITION) == 1;
    }

    @Nullable
    public static Progress progress(class_3222 p) {
        // Null when the attachment has not been set on this player.
        return p.getAttached(PROGRESS);
    }

    /** Creative grade setting: awakens the player first if not yet graded, then
     *  sets the grade. A message when the mode is off, null on success. */
    static class_2561 creativeGrade(class_3222 p, int g) {
        if (!active(p.method_5682())) return class_2561.method_43471("msg.quatero.creative.grade_off");
        Progress pr = Birth.ensure(p);
        // A null from Birth.ensure gets the same mode-off message.
        if (pr == null) return class_2561.method_43471("msg.quatero.creative.grade_off");
        if (!Grades.graded(pr)) {
            // wake them and keep their current technique as the innate one
            pr.src = "roll";
            pr.awakened = true;
            Technique it = Techniques.home(p);
            // An innate id already set is kept; with no home technique it becomes "none".
            if (pr.innate == null) pr.innate = it == null ? "none" : it.id().toString();
        }
        Grades.set(p, pr, g);
        // Null tells CreativeTools the grade was applied.
        return null;
    }
}
