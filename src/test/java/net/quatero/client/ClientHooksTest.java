package net.quatero.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4608;
import net.minecraft.class_5498;
import net.minecraft.class_746;
import net.minecraft.class_922;
import net.minecraft.server.MinecraftServer;
import net.quatero.Quatero;
import net.quatero.client.render.DomainAir;
import net.quatero.skill.client.SkillHull;
import net.quatero.survival.mission.CineNet;
import net.quatero.survival.mission.Plots;
import net.quatero.survival.tool.client.ToolProbe;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.blood.client.BloodFx;
import net.quatero.technique.gojo.client.BlueAimView;
import org.junit.jupiter.api.Test;

/**
 * The mod's client mixins at work in the client's frames, as host.Launch starts the client side: each session
 * runs in Launch's loader and gives what the hooked jobs computed.
 */
class ClientHooksTest {
    private static Map<String, Object> gojo, blood, jogo, mission;

    @SuppressWarnings("unchecked")
    private static Map<String, Object> inLaunch(Class<? extends Callable<Map<String, Object>>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-client-hooks-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        return ((Callable<Map<String, Object>>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
    }

    private static synchronized Map<String, Object> gojo() throws Exception {
        if (gojo == null) gojo = inLaunch(Gojo.class);
        return gojo;
    }

    private static synchronized Map<String, Object> blood() throws Exception {
        if (blood == null) blood = inLaunch(Blood.class);
        return blood;
    }

    private static synchronized Map<String, Object> jogo() throws Exception {
        if (jogo == null) jogo = inLaunch(Jogo.class);
        return jogo;
    }

    private static synchronized Map<String, Object> mission() throws Exception {
        if (mission == null) mission = inLaunch(Mission.class);
        return mission;
    }

    // InGameHudMixin: in fight mode the fight bar takes the hotbar's place: the fist, the first letter of each move,
    // then the granted RCT.
    @Test
    void fightModeDrawsTheFightBar() throws Exception {
        assertEquals(List.of("拳", "U", "B", "R", "B", "H", "反"), gojo().get("fightBar"));
    }

    // ChatHudMixin: with a technique's HUD docked on the right, the chat narrows from 320 to the GUI's 427 less the
    // band's 118 and a margin of 14.
    @Test
    void theChatNarrowsBesideTheTechniqueHud() throws Exception {
        assertEquals(295, gojo().get("chatWidth"));
    }

    // MouseMixin: one wheel step while holding blue moves its hold distance a block out.
    @Test
    void theWheelMovesBluesHoldDistance() throws Exception {
        assertEquals(1.0, (double) gojo().get("blueAfter") - (double) gojo().get("blueBefore"));
    }

    // LivingEntityRendererMixin: while RCT is held, the player's body seen in third person (the perspective key) gets its hull.
    @Test
    void rctDrawsItsHullOverTheBody() throws Exception {
        assertTrue((int) gojo().get("hulls") > 0, "hulls " + gojo().get("hulls"));
    }

    // ClientPlayerEntityMixin: health the server lowers reaches the client without restarting the hurt animation.
    @Test
    void aHealthSyncKeepsTheHurtPhase() throws Exception {
        assertArrayEquals(new float[] {10f, 0f}, (float[]) gojo().get("health"));
    }

    // ClientWorldMixin: inside limitless's domain the sky (and so the fog colour) is the domain's.
    @Test
    void theDomainGivesTheSkyItsColour() throws Exception {
        assertEquals(gojo().get("domainSky"), gojo().get("sky"));
    }

    // DownloadingTerrainScreenMixin: back from the domain the terrain screen is covered by the transition, no text.
    @Test
    void theTransitionCoversTheTerrainScreen() throws Exception {
        assertEquals(List.of("class_434"), gojo().get("terrainScreen"));
    }

    // DrawContextMixin: at a HUD scale of 1.5 (quatero.json's hudScale) the HUD lays out in the scaled window, so
    // the technique HUD's texts move yet all start on the 427 by 240 GUI.
    @Test
    void theHudScaleKeepsTheHudOnScreen() throws Exception {
        assertNotEquals(gojo().get("hud"), gojo().get("scaledHud"));
        int[] farthest = (int[]) gojo().get("scaledFarthest");
        assertTrue(farthest[0] < 427 && farthest[1] < 240, gojo().get("scaledHud").toString());
    }

    // SoundSystemMixin: leaving the world stops every sound and bumps the one-shot sounds' stop epoch.
    @Test
    void stoppingAllSoundsBumpsTheEpoch() throws Exception {
        assertEquals(1, gojo().get("epochs"));
    }

    /**
     * Limitless: its HUD at scale 1.5, the fight bar, the chat, blue's wheel, RCT seen in third person, a health sync,
     * the domain and back, then leaving.
     */
    public static final class Gojo implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() {
            Map<String, Object> got = new HashMap<>();
            ServerHost host = ServerHost.start("Tester", true);
            class_310 mc = host.client.client;
            host.run("jjk technique set @s quatero:limitless");
            host.run("jjk ce @s 1000");
            host.run("jjk skill grant @s rct");
            host.tick();
            got.put("hud", mc.hudTexts().stream().map(class_332.Drawn::toString).toList());
            // One frame with quatero.json's hudScale at 1.5, as if the player had set it.
            Quatero.CONFIG.hudScale = 1.5f;
            host.tick();
            Quatero.CONFIG.hudScale = 1f;
            got.put("scaledHud", mc.hudTexts().stream().map(class_332.Drawn::toString).toList());
            got.put("scaledFarthest", new int[] {mc.hudTexts().stream().mapToInt(class_332.Drawn::x).max().orElse(0),
                    mc.hudTexts().stream().mapToInt(class_332.Drawn::y).max().orElse(0)});
            host.run("key key.quatero.fight_mode");
            for (int i = 0; i < 3; i++) host.tick();
            got.put("chatWidth", mc.field_1705.method_1743().method_1811());
            // The fight bar's cells are the texts on the fist's row.
            List<class_332.Drawn> hud = mc.hudTexts();
            int row = hud.stream().filter(t -> t.text().equals("拳")).findFirst().orElseThrow().y();
            got.put("fightBar", hud.stream().filter(t -> t.y() == row).map(class_332.Drawn::text).toList());
            host.run("key key.quatero.ball 40");
            for (int i = 0; i < 15; i++) host.tick();
            got.put("blueBefore", BlueAimView.lastDist);
            // The window reports one step of the wheel.
            mc.field_1729.method_1598(mc.method_22683().method_4490(), 0, 1);
            host.tick();
            got.put("blueAfter", BlueAimView.lastDist);
            for (int i = 0; i < 40; i++) host.tick();
            host.player().method_6033(10f);
            host.tick();
            got.put("health", new float[] {mc.field_1724.method_6032(), mc.field_1724.field_6235});
            host.run("key key.togglePerspective");
            host.tick();
            int hulls = SkillHull.draws;
            host.run("key key.quatero.rct 30");
            for (int i = 0; i < 20; i++) host.tick();
            got.put("hulls", SkillHull.draws - hulls);
            for (int i = 0; i < 15; i++) host.tick();
            mc.field_1690.setPerspective(class_5498.field_26664);
            host.run("jjk ce @s 1000");
            host.run("key key.quatero.domain 40");
            for (int i = 0; i < 45; i++) host.tick();
            got.put("sky", mc.field_1687.method_23777(mc.field_1773.method_19418().method_19326(), 1f).toString());
            got.put("domainSky", String.valueOf(ClientState.domain.skyColor()));
            for (int i = 0; i < 600 && mc.field_1687.method_27983() != class_1937.field_25179; i++) host.tick();
            List<String> screen = new ArrayList<>();
            screen.add(mc.field_1755.getClass().getSimpleName());
            mc.screenTexts().forEach(t -> screen.add(t.text()));
            got.put("terrainScreen", screen);
            int epoch = Sfx.stopEpoch;
            host.stop();
            got.put("epochs", Sfx.stopEpoch - epoch);
            return got;
        }
    }

    // LivingEntityRendererMixin: a choso just hit by blood keeps its white overlay only, without the hurt tint.
    @Test
    void aBloodHitTakesNoHurtTint() throws Exception {
        assertEquals(List.of(class_4608.method_23625(0, 10)), blood().get("overlays"));
    }

    // LivingEntityDeathMixin: the blood-hit choso's death brings blood's burst of drops in place of the poof.
    @Test
    void aBloodDeathBurstsInBlood() throws Exception {
        assertTrue((int) blood().get("deathDrops") > 0, "drops " + blood().get("deathDrops"));
    }

    /**
     * Piercing blood at a choso; the overlay its renderer takes on each frame its client copy shows the hit, then the
     * blood drops spawned as its client copy dies (killed within the hit's 60 ticks).
     */
    public static final class Blood implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("jjk technique set @s quatero:blood_manipulation");
            host.run("jjk ce @s 1000");
            host.run("summon quatero:choso 0.5 63 3");
            host.run("jjk fight @e[type=quatero:choso] @s");
            class_1297 mob = null;
            for (class_1297 e : host.player().method_51469().entities()) if (e.method_5864() == BloodModule.CHOSO) mob = e;
            host.run("jjk cast @s skill_1 1");
            List<Integer> overlays = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                host.tick();
                class_1309 copy = (class_1309) host.client.client.field_1687.method_8469(mob.method_5628());
                if (copy.field_6235 > 0 && !overlays.contains(class_922.method_23622(copy, 0f))) overlays.add(class_922.method_23622(copy, 0f));
            }
            host.run("kill @e[type=quatero:choso]");
            // The copy dies as the server's mob is removed, after its death animation.
            int drops = 0;
            for (int i = 0; i < 40 && host.client.client.field_1687.method_8469(mob.method_5628()) != null; i++) {
                drops = BloodFx.dropsSpawned;
                host.tick();
                drops = BloodFx.dropsSpawned - drops;
            }
            host.stop();
            return Map.of("overlays", overlays, "deathDrops", drops);
        }
    }

    // BackgroundRendererMixin: a meteor hanging over the player pulls the terrain fog in from the view distance's 192.
    @Test
    void aMeteorThickensTheFog() throws Exception {
        assertTrue((int) jogo().get("fogFrames") > 0, "frames " + jogo().get("fogFrames"));
        assertTrue((float) jogo().get("fogEnd") < 192f, "fog end " + jogo().get("fogEnd"));
    }

    // ParticleManagerMixin: with the tool probe on, each particle the manager takes is tallied, the mod's own as "2d:".
    @Test
    void theToolProbeTalliesTheParticles() throws Exception {
        assertTrue((int) jogo().get("ownParticles") > 0, "tallied " + jogo().get("ownParticles"));
    }

    /**
     * Jogo's meteor cast over the player, with the tool probe on; the frames the domain air's fog applied on, the
     * terrain fog's end, and the mod's particles tallied.
     */
    public static final class Jogo implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("jjk technique set @s quatero:volcano");
            host.run("jjk ce @s 5000");
            host.run("key key.quatero.fight_mode");
            host.tick();
            int frames = DomainAir.fogFrames;
            ToolProbe.reset();
            ToolProbe.on = true;
            host.run("jjk cast @s skill_4");
            for (int i = 0; i < 40; i++) host.tick();
            ToolProbe.on = false;
            Map<String, Object> got = Map.of("fogFrames", DomainAir.fogFrames - frames, "fogEnd", RenderSystem.getShaderFogEnd(),
                    "ownParticles", ToolProbe.total("2d:"));
            host.stop();
            return got;
        }
    }

    // AbstractClientPlayerEntityMixin: in mahito's spirit form the player wears the spirit's skin, on the wide model.
    @Test
    void theSpiritFormChangesTheSkin() throws Exception {
        assertEquals(List.of("quatero:textures/entity/mahito_spirit.png", "default"), inLaunch(Mahito.class).get("skin"));
    }

    /** Mahito's spirit form (the domain key with its second flag); the skin and model the client player renders with. */
    public static final class Mahito implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("jjk technique set @s quatero:idle_transfiguration");
            host.run("jjk ce @s 5000");
            host.run("jjk cast @s domain+");
            for (int i = 0; i < 5; i++) host.tick();
            class_746 me = host.client.client.field_1724;
            Map<String, Object> got = Map.of("skin", List.of(me.method_3117().toString(), me.method_3121()));
            host.stop();
            return got;
        }
    }

    // MissionInteractMixin: on the mission stage a click on its floor passes through, before the protection refuses it.
    @Test
    void aClickOnTheStageFloorPasses() throws Exception {
        assertEquals("field_5811", mission().get("interact"));
    }

    // CineCameraMixin: a cinematic cut places the camera at its key and counts as third person, so the player's body shows.
    @Test
    void aCinematicTakesTheCamera() throws Exception {
        assertArrayEquals((double[]) mission().get("key"), (double[]) mission().get("camera"));
        assertEquals(true, mission().get("thirdPerson"));
    }

    // InGameHudMixin: during the cut the cinematic HUD takes the whole HUD's place; not even the chat's new line draws.
    @Test
    void aCinematicReplacesTheHud() throws Exception {
        assertEquals(List.of(), mission().get("hud"));
    }

    /** Exorcise on the haikyo stage: a click on the floor, then a cut as the boss cinematics send it, seen from above behind the player. */
    public static final class Mission implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() {
            Map<String, Object> got = new HashMap<>();
            ServerHost host = ServerHost.start("Tester", true);
            class_310 mc = host.client.client;
            // A technique named, not the innate one rolled at birth: some techniques' own HUD (Higuruma's gavel) draws in a cut too.
            host.run("jjk awaken @s quatero:shrine");
            host.run("jjk grade set @s 2");
            host.run("jjk mission start @s exorcise 2");
            for (int i = 0; i < 600 && mc.field_1687.method_27983() != Plots.WORLD; i++) host.tick();
            for (int i = 0; i < 5; i++) host.tick();
            class_746 me = mc.field_1724;
            class_2338 floor = me.method_24515().method_10074();
            class_3965 hit = new class_3965(class_243.method_24953(floor).method_1031(0, 0.5, 0), class_2350.field_11036, floor, false);
            got.put("interact", mc.field_1761.method_2896(me, class_1268.field_5808, hit).toString());
            class_243 at = me.method_19538();
            double[] key = {at.field_1352, at.field_1351 + 4, at.field_1350 - 6};
            // The cut (BossCine.sendStart's layout): one still shot of 100 ticks looking at the player, no boss.
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(1);
            buf.method_10814("test");
            buf.method_10804(100);
            buf.method_10804(0);
            buf.writeBoolean(true);
            buf.method_10804(100);
            buf.method_10804(-1);
            buf.writeDouble(at.field_1352);
            buf.writeDouble(at.field_1351);
            buf.writeDouble(at.field_1350);
            buf.writeFloat(0f);
            buf.method_10804(2);
            for (int t : new int[] {0, 100}) {
                buf.method_10804(t);
                buf.writeByte(0);
                for (double d : key) buf.writeDouble(d);
                buf.writeByte(0);
                buf.writeDouble(at.field_1352);
                buf.writeDouble(at.field_1351);
                buf.writeDouble(at.field_1350);
                buf.writeFloat(50f);
                buf.writeBoolean(false);
            }
            buf.method_10804(0);
            buf.method_10804(0);
            ServerPlayNetworking.send(host.player(), CineNet.START, buf);
            mc.field_1705.method_1743().addMessage(net.minecraft.class_2561.method_43470("Hello"));
            for (int i = 0; i < 3; i++) host.tick();
            class_4184 camera = mc.field_1773.method_19418();
            got.put("key", key);
            got.put("camera", new double[] {camera.method_19326().field_1352, camera.method_19326().field_1351, camera.method_19326().field_1350});
            got.put("thirdPerson", camera.method_19333());
            got.put("hud", mc.hudTexts().stream().map(class_332.Drawn::text).toList());
            host.stop();
            return got;
        }
    }
}
