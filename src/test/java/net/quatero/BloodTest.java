package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.blood.BloodData;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.blood.BloodTechnique;
import net.quatero.technique.blood.Stains;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BloodTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // Blood discs (skill_2) cost the caster blood and cut the mob in the line of sight.
    @Test
    void discsCutTheMobForBlood() throws CommandSyntaxException {
        ready("blood_manipulation");
        assertEquals(1, run("jjk blood set @s 100 0"));
        class_1309 mob = summon("quatero:possessed_doll", 4);
        run("jjk cast @s skill_2 1");
        tick(10);
        assertTrue(mob.method_6032() < mob.method_6063(), "cut: " + mob.method_6032());
        assertTrue(BloodTechnique.data(player()).blood < 100, "blood: " + BloodTechnique.data(player()).blood);
    }

    // /jjk blood set empties body and external blood; the discs' cost is then paid in health down to hpFloor, so a caster near it is refused.
    @Test
    void withoutBloodOrHealthDiscsAreRefused() throws CommandSyntaxException {
        ready("blood_manipulation");
        run("jjk blood set @s 0 0");
        assertEquals(0f, BloodTechnique.data(player()).blood);
        assertEquals(0f, BloodTechnique.state(player()).external);
        player().method_6033(2f);
        class_1309 mob = summon("quatero:possessed_doll", 4);
        int m = mark();
        run("jjk cast @s skill_2 1");
        tick(10);
        assertTrue(told(m, "message.quatero.deny.blood_short"));
        assertEquals(mob.method_6063(), mob.method_6032());
    }

    // /jjk blood kind sets the blood kind; choso unlocks it for good.
    @Test
    void kindSetsTheBloodKind() throws CommandSyntaxException {
        ready("blood_manipulation");
        assertEquals(1, run("jjk blood kind @s choso"));
        BloodData d = BloodTechnique.data(player());
        assertEquals(1, d.kind);
        assertTrue(d.chosoUnlocked);
        run("jjk blood kind @s kamo");
        assertEquals(0, d.kind);
    }

    // /jujutsu blood kind is the player's own switch: refused for another technique, and for choso until it is unlocked.
    @Test
    void thePlayersSwitchKeepsItsRules() throws CommandSyntaxException {
        ready("limitless");
        int m = mark();
        assertEquals(0, run("jujutsu blood kind choso"));
        assertTrue(told(m, "message.quatero.deny.blood_not_blood"));
        ready("blood_manipulation");
        run("jjk blood kind @s kamo");
        BloodData d = BloodTechnique.data(player());
        d.chosoUnlocked = false;
        assertEquals(0, run("jujutsu blood kind choso"));
        assertTrue(told(m, "message.quatero.deny.blood_choso_locked"));
        d.chosoUnlocked = true;
        assertEquals(1, run("jujutsu blood kind"));
        assertEquals(1, d.kind);
    }

    // /jjk blood stains clear wipes the stains of every world.
    @Test
    void stainsClearWipesTheStains() throws CommandSyntaxException {
        Stains.add(player().method_51469(), player().method_19538(), class_2350.field_11036, 5f, player().method_5667());
        assertFalse(Stains.ALL.isEmpty());
        assertEquals(1, run("jjk blood stains clear"));
        assertTrue(Stains.ALL.isEmpty());
    }

    // The edge (skill_3+) cut off in its wind-up gets its cooldown, after which it can be drawn again.
    @Test
    void anEdgeCutOffInItsWindUpComesBackAfterItsCooldown() throws CommandSyntaxException {
        ready("blood_manipulation");
        run("jjk blood set @s 100 0");
        BloodTechnique.State s = BloodTechnique.state(player());
        int edges = s.edges;
        run("jjk cast @s skill_3+ 1");
        tick(1);
        Techniques.interrupt(player());
        assertEquals(edges + 1, s.edges);
        tick(BloodModule.CONFIG.edgeCooldown + 1);
        run("jjk cast @s skill_3+ 1");
        tick(BloodModule.CONFIG.edgeWind + 1);
        assertEquals(edges + 2, s.edges);
        assertTrue(s.edgeOn);
    }
}
