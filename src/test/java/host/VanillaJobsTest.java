package host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.concurrent.Callable;
import net.minecraft.class_1268;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.quatero.combat.Combat;
import net.quatero.survival.Birth;
import net.quatero.survival.curse.tech.TatariMark;
import org.junit.jupiter.api.Test;

/** The jobs the game's own zombie, despawn and splash potion reach, each on its own server in host.Launch's loader. */
class VanillaJobsTest {
    // A zombie strikes through MobEntity.tryAttack (3 of 20 health); staggered, MobEntityMixin makes it miss; an unawakened
    // player's bare-handed kill of it takes a point off the 12 to awaken (Birth.onKill).
    @Test
    void aZombieStrikesThroughTryAttackAndItsKillCountsTowardAwakening() throws Exception {
        assertArrayEquals(new float[] {17f, 17f, 11f}, GroundJobsTest.inLaunch(Zombie.class));
    }

    /** Gives the player's health after the zombie's first hit and after 60 staggered ticks, and the points left to awaken after the kill. */
    public static final class Zombie implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("gamerule jjkCurseSpawning false");
            class_3222 p = host.player();
            class_1642 z = ServerMixinJobsTest.summon(host, "minecraft:zombie", 0.5, 63, 4.5);
            for (int i = 0; i < 200 && p.method_6032() == 20f; i++) host.tick();
            float hit = p.method_6032();
            Combat.stagger(z, 100);
            GroundJobsTest.tick(host, 60);
            float staggered = p.method_6032();
            z.method_5643(p.method_48923().method_48802(p), 100f);
            float[] r = {hit, staggered, Birth.remaining(Birth.ensure(p))};
            host.stop();
            return r;
        }
    }

    // Despawning as the game's: a zombie 150 blocks from the nearest player goes at once; one 100 blocks off stays.
    // A water splash potion thrown at a zombie with a land god's mark purifies the mark (LandGodPurifyMixin).
    @Test
    void farZombiesDespawnAndAWaterPotionPurifiesAMark() throws Exception {
        assertArrayEquals(new float[] {1f, 0f, 1f, 0f}, GroundJobsTest.inLaunch(DespawnAndSplash.class));
    }

    /** Gives whether the zombie 150 blocks off went and the one 100 off did, and the marked zombie's marks before and after the splash. */
    public static final class DespawnAndSplash implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = GroundJobsTest.start("limitless", false);
            class_3222 p = host.player();
            class_1642 far = ServerMixinJobsTest.summon(host, "minecraft:zombie", 150.5, 63, 0.5);
            class_1642 near = ServerMixinJobsTest.summon(host, "minecraft:zombie", 100.5, 63, 0.5);
            near.method_5977(true);
            class_1642 marked = ServerMixinJobsTest.summon(host, "minecraft:zombie", 0.5, 63, 3.5);
            marked.method_5977(true);
            TatariMark.add(marked, null, 400, "test");
            float before = TatariMark.count(marked);
            host.run("give @s minecraft:splash_potion{Potion:\"minecraft:water\"}");
            p.method_6047().method_7909().method_7836(p.method_37908(), p, class_1268.field_5808);
            GroundJobsTest.tick(host, 20);
            float[] r = {far.method_31481() ? 1f : 0f, near.method_31481() ? 1f : 0f, before, TatariMark.count(marked)};
            host.stop();
            return r;
        }
    }
}
