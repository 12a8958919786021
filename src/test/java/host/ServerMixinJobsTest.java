package host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.server.MinecraftServer;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.NoJump;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.curse.LandGod;
import net.quatero.survival.curse.tech.RootFence;
import net.quatero.survival.mission.Missions;
import net.quatero.technique.kenjaku.VesselEntity;
import net.quatero.technique.naoya.FrameLock;
import net.quatero.technique.naoya.Script;
import org.junit.jupiter.api.Test;

/** The server-side mixins' jobs, each run on its own server in host.Launch's loader, where the mixins apply. */
class ServerMixinJobsTest {
    @SuppressWarnings("unchecked")
    private static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-server-mixin-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Mixin starts once a process: asking for the client side applies the common mixins too.
        return ((Callable<T>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
    }

    /** Summons the type at x y z through the summon command; gives the new entity. */
    @SuppressWarnings("unchecked")
    static <T extends class_1297> T summon(ServerHost host, String type, double x, double y, double z) {
        List<class_1297> before = new ArrayList<>();
        for (class_1297 e : host.player().method_51469().entities()) before.add(e);
        host.run("summon " + type + " " + x + " " + y + " " + z);
        for (class_1297 e : host.player().method_51469().entities()) if (!before.contains(e)) return (T) e;
        throw new AssertionError("nothing summoned");
    }

    /** Health the victim loses to the player's melee hit of 10. */
    static float hit(class_3222 p, class_1309 victim) {
        float before = victim.method_6032();
        victim.method_5643(p.method_48923().method_48802(p), 10f);
        return before - victim.method_6032();
    }

    // LivingEntityMixin's armour and damage hooks ask TraitHooks: a SOUL holder's hit gets back a quarter of what the choso's
    // armour took (soulArmorBypass), and lands 1.15 times as hard on a curse (soulVsCurseMul).
    @Test
    void soulHitsPastArmourAndHarderOnCurses() throws Exception {
        float[] lost = inLaunch(Soul.class);
        assertTrue(lost[0] < 10f, "armour took " + (10f - lost[0]));
        assertEquals(lost[0] * 0.75f + 10f * 0.25f, lost[2], 1e-3f);
        assertEquals(lost[1] * 1.15f, lost[3], 1e-3f);
    }

    /** Health a choso and a teeth pack lose to the same hit, without and then with the soul trait. */
    public static final class Soul implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:limitless");
            float[] lost = new float[4];
            for (int k = 0; k < 2; k++) {
                if (k == 1) host.run("jjk trait grant @s soul");
                lost[2 * k] = hit(host.player(), summon(host, "quatero:choso", 3.5 + 3 * k, 63, 3));
                lost[2 * k + 1] = hit(host.player(), summon(host, "quatero:teeth_pack", -3.5 - 3 * k, 63, 3));
            }
            host.stop();
            return lost;
        }
    }

    // canHaveStatusEffect asks TraitHooks: a VESSEL holder takes no poison, while speed still takes.
    @Test
    void vesselBlocksPoisonOnly() throws Exception {
        assertEquals("false false true", inLaunch(Vessel.class));
    }

    /** Whether poison and speed were added to a vessel holder, and whether it has poison. */
    public static final class Vessel implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:limitless");
            host.run("jjk trait grant @s vessel");
            class_3222 p = host.player();
            boolean poison = p.method_6092(new class_1293(class_1294.field_5899, 200, 0));
            boolean has = p.method_6059(class_1294.field_5899);
            boolean speed = p.method_6092(new class_1293(class_1294.field_5904, 200, 0));
            host.stop();
            return poison + " " + has + " " + speed;
        }
    }

    // PlayerNameMixin and ServerPlayerListNameMixin ask NameView: a transplant user in a choso's body goes by the body's name, as the nametag rule says.
    @Test
    void aTransplantUserGoesByTheBodysName() throws Exception {
        assertEquals(List.of("Tester", "null", "Choso", "Choso", "Tester (Choso)"), inLaunch(Names.class));
    }

    /** A choso killed beside a transplant user leaves a vessel; the user hops in. Gives the names and list names before, with nametag 1 and 2. */
    public static final class Names implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:transplant");
            host.run("jjk ce @s 100000");
            class_3222 p = host.player();
            List<String> names = new ArrayList<>(List.of(p.method_5476().getString(), String.valueOf(p.method_14206())));
            summon(host, "quatero:choso", 0.5, 63, 3);
            for (int i = 0; i < 5; i++) host.tick();
            host.run("kill @e[type=quatero:choso]");
            for (int i = 0; i < 40; i++) host.tick();
            // The player stands two blocks before the vessel left, in fight mode, looking down at it.
            for (class_1297 e : p.method_51469().entities())
                if (e instanceof VesselEntity v) p.method_5808(v.method_23317(), 63, v.method_23321() - 2, 0f, 40f);
            FightMode.set(p, true);
            host.run("jjk cast @s domain 60");
            for (int i = 0; i < 62; i++) host.tick();
            host.run("gamerule jjkKenjakuNametag 1");
            names.add(p.method_5476().getString());
            names.add(p.method_14206().getString());
            host.run("gamerule jjkKenjakuNametag 2");
            names.add(p.method_5476().getString());
            host.stop();
            return names;
        }
    }

    // PlayerSizeMixin asks BodySize: idle transfiguration's shrink halves the player's box and eye height.
    @Test
    void theShrinkHalvesThePlayersSize() throws Exception {
        float[] r = inLaunch(Size.class);
        assertEquals(0.3f, r[0], 1e-4f);
        assertEquals(1.62f * 0.5f, r[1], 1e-4f);
    }

    /** The width and eye height after the shrink (skill_3's alternate press). */
    public static final class Size implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:idle_transfiguration");
            host.run("jjk ce @s 100000");
            host.run("jjk cast @s skill_3+ 1");
            host.tick();
            class_3222 p = host.player();
            float[] r = {p.method_17681(), p.method_5751()};
            host.stop();
            return r;
        }
    }

    // LivingEntityMixin's jump gate: a mob under NoJump stays on the ground when it jumps; one free to jump leaves it.
    @Test
    void noJumpKeepsAMobOnTheGround() throws Exception {
        double[] y = inLaunch(Jump.class);
        assertTrue(y[0] > 63, "free: " + y[0]);
        assertEquals(63.0, y[1], 1e-6);
    }

    /**
     * Two dolls set to jump (setJumping, as the game's jump control does), the second under NoJump as Rika's slam or the
     * womb's crush leave it; gives each one's height a tick later.
     */
    public static final class Jump implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:limitless");
            class_1309 free = summon(host, "quatero:possessed_doll", 3.5, 63, 3.5);
            class_1309 held = summon(host, "quatero:possessed_doll", -3.5, 63, 3.5);
            for (int i = 0; i < 5; i++) host.tick();
            NoJump.apply(held, 20, 128);
            free.method_6100(true);
            held.method_6100(true);
            host.tick();
            double[] y = {free.method_23318(), held.method_23318()};
            host.stop();
            return y;
        }
    }

    // LivingEntityJumpMixin: a mob scripted by projection's palm that jumps breaks the rule and is frozen in its frame.
    @Test
    void aScriptedMobThatJumpsIsFrozen() throws Exception {
        assertEquals("2 true", inLaunch(ScriptJump.class));
    }

    /** The palm touches a doll; the doll jumps. Gives the script's outcome (2: broke the rule) and whether it is frozen. */
    public static final class ScriptJump implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:projection");
            host.run("jjk ce @s 100000");
            class_1309 doll = summon(host, "quatero:possessed_doll", 0.5, 63, 2);
            host.run("jjk cast @s skill_2 1");
            for (int i = 0; i < 20 && !Script.scripted(doll); i++) host.tick();
            doll.method_6100(true);
            for (int i = 0; i < 5 && !Script.LAST.containsKey(doll.method_5667()); i++) host.tick();
            String out = Script.LAST.get(doll.method_5667()) + " " + FrameLock.frozen(doll);
            host.stop();
            return out;
        }
    }

    // The same rule for a player: the client's jump reaches the server through the move handler's jump.
    @Test
    void aScriptedPlayerThatJumpsIsFrozen() throws Exception {
        assertEquals("2 true", inLaunch(PlayerScriptJump.class));
    }

    /** With the client: Bob's palm touches Tester, who presses jump. Gives the script's outcome and whether Tester is frozen. */
    public static final class PlayerScriptJump implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("join Bob");
            class_3222 me = host.player(), bob = host.server.method_3760().getPlayer("Bob");
            bob.permissionLevel = 4;
            bob.method_5808(me.method_23317(), me.method_23318(), me.method_23321() + 1.5, 180f, 0f);
            host.run("as Bob jjk technique set @s quatero:projection");
            host.run("as Bob jjk ce @s 100000");
            host.run("as Bob jjk cast @s skill_2 1");
            for (int i = 0; i < 20 && !Script.scripted(me); i++) host.tick();
            host.run("key key.jump");
            for (int i = 0; i < 5 && !Script.LAST.containsKey(me.method_5667()); i++) host.tick();
            String out = Script.LAST.get(me.method_5667()) + " " + FrameLock.frozen(me);
            host.stop();
            return out;
        }
    }

    // UnseenMobMixin on setTarget: a curse set on an unawakened survival player drops it; once awakened, it keeps it.
    @Test
    void aCurseDropsAnUnawakenedTarget() throws Exception {
        assertEquals("null Tester", inLaunch(Unseen.class));
    }

    /** A teeth pack set on the player before and after the player awakens; gives its target each time. */
    public static final class Unseen implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            class_1308 mob = summon(host, "quatero:teeth_pack", 0.5, 63, 6);
            host.run("jjk fight @e[type=quatero:teeth_pack] @s");
            String before = String.valueOf(mob.method_5968());
            host.run("jjk technique set @s quatero:limitless");
            host.run("jjk fight @e[type=quatero:teeth_pack] @s");
            String after = mob.method_5968() == null ? "null" : mob.method_5968().method_5477().getString();
            host.stop();
            return before + " " + after;
        }
    }

    // MissionDifficultyMixin on setDifficulty: while a mission runs, the difficulty command cannot lower it; the player is told.
    @Test
    void aMissionKeepsTheDifficultyUp() throws Exception {
        assertEquals("hard 1 true", inLaunch(Difficulty.class));
    }

    /** Hard, then a dojo mission, then difficulty easy; gives the difficulty, the refusals and whether the player was told. */
    public static final class Difficulty implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:shrine");
            host.run("difficulty hard");
            host.run("jjk mission start @s dojo 0 1");
            int refused = Missions.refusedDifficulty;
            List<String> lines = host.run("difficulty easy");
            String out = host.server.method_27728().method_207().getName() + " " + (Missions.refusedDifficulty - refused)
                    + " " + lines.contains("The difficulty can't be lowered during a mission.");
            host.stop();
            return out;
        }
    }

    // RayRideMixin: a player riding a sky ray spirit stays on it and standing while sneaking.
    @Test
    void aRaySpiritRiderStaysOnWhileSneaking() throws Exception {
        assertEquals("true standing", inLaunch(RayRide.class));
    }

    /** Cursed spirit manipulation with a sky ray in stock: skill_1 mounts it, then the player sneaks a few ticks. */
    public static final class RayRide implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:cursed_spirit_manipulation");
            host.run("jjk ce @s 100000");
            host.run("jjk spirits give @s quatero:sky_ray");
            host.run("jjk cast @s skill_1 1");
            host.tick();
            class_3222 p = host.player();
            boolean mounted = Spirits.mountOf(p) != null;
            p.method_5660(true);
            for (int i = 0; i < 3; i++) host.tick();
            String out = (mounted && Spirits.mountOf(p) != null) + " " + (p.method_18376() == class_4050.field_18076 ? "standing" : p.method_18376());
            host.stop();
            return out;
        }
    }

    // LandGodCageMixin on Entity.move: the land god's fence keeps its caged foe's move inside the ring.
    @Test
    void theLandGodsFenceHoldsItsFoeIn() throws Exception {
        double[] r = inLaunch(Cage.class);
        assertTrue(r[0] > 0, "caged");
        assertTrue(r[1] <= r[2], r[1] + " from the centre, ring " + r[2]);
    }

    /**
     * A land god worn below half health (its second stage) raises its fence on the player, who then moves 10 blocks
     * sideways; gives caged, the distance from the fence's centre and its inner ring.
     */
    public static final class Cage implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:limitless");
            class_3222 p = host.player();
            LandGod god = summon(host, "quatero:land_god", 0.5, 63, 5);
            host.run("jjk fight @e[type=quatero:land_god] @s");
            god.method_6033(god.method_6063() * 0.4f);
            for (int i = 0; i < 200 && !RootFence.caged(p); i++) host.tick();
            RootFence.Cage cage = RootFence.get(p);
            double[] r = {0, 0, 0};
            if (cage != null) {
                p.method_5784(class_1313.field_6308, new class_243(10, 0, 0));
                r = new double[] {1, Math.hypot(p.method_23317() - cage.center.field_1352, p.method_23321() - cage.center.field_1350), cage.inner() + 1e-6};
            }
            host.stop();
            return r;
        }
    }

    // ToolSwingMixin: with playful cloud in the main hand a swing ends 2 ticks sooner than a bare hand's.
    @Test
    void playfulCloudSwingsFaster() throws Exception {
        assertArrayEquals(new int[] {7, 5}, inLaunch(Swing.class));
    }

    /** Ticks a swing lasts with a bare hand, then with playful cloud. */
    public static final class Swing implements Callable<int[]> {
        @Override
        public int[] call() {
            ServerHost host = ServerHost.start("Tester");
            class_3222 p = host.player();
            int[] ticks = new int[2];
            for (int k = 0; k < 2; k++) {
                if (k == 1) host.run("give @s quatero:playful_cloud");
                p.method_6104(class_1268.field_5808);
                while (p.field_6252 && ticks[k] < 20) { host.tick(); ticks[k]++; }
            }
            host.stop();
            return ticks;
        }
    }

    // ToolHealMixin on heal: a mob struck with the split soul katana heals at half the rate.
    @Test
    void aSoulWoundHalvesHealing() throws Exception {
        assertEquals(2f, inLaunch(Heal.class), 1e-4f);
    }

    /** The health a choso struck by the katana gains from a heal of 4. */
    public static final class Heal implements Callable<Float> {
        @Override
        public Float call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:limitless");
            host.run("give @s quatero:split_soul_katana");
            class_1309 mob = summon(host, "quatero:choso", 0.5, 63, 2);
            hit(host.player(), mob);
            float before = mob.method_6032();
            mob.method_6025(4f);
            float gained = mob.method_6032() - before;
            host.stop();
            return gained;
        }
    }
}
