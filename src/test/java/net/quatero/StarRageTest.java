package net.quatero;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.technique.tsukumo.Reveal;
import net.quatero.technique.tsukumo.StarRageTechnique;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StarRageTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // The fists (skill_1, a tap) hit the mob within reach with the caster's mass.
    @Test
    void theFistsHitTheMobInReach() throws CommandSyntaxException {
        ready("star_rage");
        tick(3);
        class_1309 mob = summon("quatero:possessed_doll", 2);
        run("jjk cast @s skill_1 1");
        tick(15);
        assertTrue(mob.method_6032() < mob.method_6063(), "hit: " + mob.method_6032());
    }

    // Garuda comes on the third tick after the technique is given; until then the stance (domain key) is refused, after it the stance turns.
    @Test
    void garudaComesAndTakesItsStance() throws CommandSyntaxException {
        ready("star_rage");
        assertNull(StarRageTechnique.garuda(player()));
        int m = mark();
        boolean free = StarRageTechnique.data(player()).garudaFree;
        run("jjk cast @s domain 1");
        assertTrue(told(m, "message.quatero.deny.star_garuda_gone"));
        tick(3);
        assertNotNull(StarRageTechnique.garuda(player()));
        run("jjk cast @s domain 1");
        assertNotEquals(free, StarRageTechnique.data(player()).garudaFree);
    }

    // The reveal (skill_4) tells the technique to the enemies near: the mob has heard it, and the caster's buff runs.
    @Test
    void theRevealIsHeardByTheMob() throws CommandSyntaxException {
        ready("star_rage");
        class_1309 mob = summon("quatero:possessed_doll", 3);
        run("jjk fight @e[type=quatero:possessed_doll] @s");
        run("jjk cast @s skill_4 1");
        tick(40);
        assertTrue(Reveal.listened(player(), mob));
        assertTrue(StarRageTechnique.peek(player()).revealedUntil > HOST.server.method_3780());
    }
}
