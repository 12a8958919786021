package host;

import static host.GroundJobsTest.inLaunch;
import static host.GroundJobsTest.last;
import static host.GroundJobsTest.start;
import static host.GroundJobsTest.tick;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.kenjaku.KenjakuModule;
import net.quatero.technique.tsukumo.StarRageTechnique;
import org.junit.jupiter.api.Test;

/**
 * The skills whose hits build their damage source through Balance.sourceAt (the DamageSourceAccess
 * invoker), cast on a mob in host.Launch's loader; one server serves each group.
 */
class MixinSkillsTest {
    /** Health that a fresh mob dz blocks ahead lost to the cast within the ticks; the mob is discarded after. */
    static float lost(ServerHost host, String cast, double dz, int ticks) {
        host.run("jjk cooldown reset @s");
        host.run("summon quatero:possessed_doll 0.5 63 " + (0.5 + dz));
        class_1309 mob = (class_1309) last(host, Curses.POSSESSED_DOLL);
        host.run("jjk cast @s " + cast);
        tick(host, ticks);
        float lost = mob.method_6063() - mob.method_6032();
        mob.method_31472();
        return lost;
    }

    @Test
    void tideAndVolcanoHitTheMob() throws Exception {
        float[] r = inLaunch(TideAndVolcano.class);
        assertAll(() -> assertTrue(r[0] > 0, "torrent"), () -> assertTrue(r[1] > 0, "wave"),
                () -> assertTrue(r[2] > 0, "flame"), () -> assertTrue(r[3] > 0, "vents"),
                () -> assertTrue(r[4] > 0, "meteor thrown"), () -> assertTrue(r[5] > 0, "meteor landed"));
    }

    /**
     * Tide's torrent (skill_3) and wave (skill_4 held past waveMin), volcano's flame (skill_3), vents
     * (skill_2) and meteor (skill_4 held: the rock rises, is thrown and lands on the ground by the mob).
     */
    public static final class TideAndVolcano implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = start("tide", false);
            float torrent = lost(host, "skill_3 1", 4, 30);
            float wave = lost(host, "skill_4 40", 6, 60);
            host.run("jjk technique set @s quatero:volcano");
            float flame = lost(host, "skill_3 1", 4, 30);
            float vents = lost(host, "skill_2 1", 4, 30);
            host.run("summon quatero:possessed_doll 0.5 63 8.5");
            class_1309 mob = (class_1309) last(host, Curses.POSSESSED_DOLL);
            host.run("jjk cast @s skill_4 60");
            tick(host, 40);
            float thrown = last(host, JogoModule.METEOR) != null ? 1 : 0;
            tick(host, 80);
            float[] r = {torrent, wave, flame, vents, thrown, mob.method_6063() - mob.method_6032()};
            host.stop();
            return r;
        }
    }

    @Test
    void copyAndStarRageHitTheMob() throws Exception {
        float[] r = inLaunch(CopyAndStarRage.class);
        assertAll(() -> assertTrue(r[0] > 0, "rika's arm"), () -> assertTrue(r[1] > 0, "kick"),
                () -> assertTrue(r[2] > 0, "garuda's ball"), () -> assertTrue(r[3] > 0, "garuda's whip"));
    }

    /** Copy's skill_2 (Rika's arm); star rage's kick (skill_1+), and once Garuda is out its ball (skill_2 held) and whip (skill_3). */
    public static final class CopyAndStarRage implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = start("copy", false);
            float arm = lost(host, "skill_2 1", 3, 20);
            host.run("jjk technique set @s quatero:star_rage");
            tick(host, 4);
            if (StarRageTechnique.garuda(host.player()) == null) throw new AssertionError("no garuda");
            float kick = lost(host, "skill_1+ 1", 2, 20);
            float ball = lost(host, "skill_2 20", 5, 50);
            float whip = lost(host, "skill_3 1", 5, 40);
            host.stop();
            return new float[] {arm, kick, ball, whip};
        }
    }

    @Test
    void theWombOpensAndTheSpiritsAreSummoned() throws Exception {
        float[] r = inLaunch(WombAndSummon.class);
        assertAll(() -> assertTrue(r[0] > 0, "womb tree"), () -> assertTrue(r[1] > 0, "womb's sure hit"),
                () -> assertTrue(r[2] == 1, "spirits summoned: " + r[2]));
    }

    /**
     * Transplant's domain held with no vessel in sight: the womb's sign, then its tree and sure hit on
     * the mob; cursed spirit manipulation's skill_1 tap with a spirit in stock summons it, bound to the player.
     */
    public static final class WombAndSummon implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = start("transplant", false);
            float hit = lost(host, "domain 80", 3, 100);
            float tree = last(host, KenjakuModule.WOMB_TREE) != null ? 1 : 0;
            host.run("jjk technique set @s quatero:cursed_spirit_manipulation");
            host.run("jjk spirits give @s quatero:possessed_doll 1");
            host.run("jjk cast @s skill_1 1");
            tick(host, 20);
            float bound = 0;
            for (class_1297 e : host.player().method_51469().entities())
                if (host.player().method_5667().equals(Spirits.ownerOf(e))) bound++;
            host.stop();
            return new float[] {tree, hit, bound};
        }
    }
}
