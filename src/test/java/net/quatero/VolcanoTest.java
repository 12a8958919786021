package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.domain.DomainManager;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.jogo.JogoModule;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VolcanoTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // The palm (skill_1 with the second flag) burns the mob in front.
    @Test
    void thePalmBurnsTheMobInFront() throws CommandSyntaxException {
        ready("volcano");
        class_1309 mob = summon("quatero:possessed_doll", 2);
        run("jjk cast @s skill_1+ 1");
        tick(15);
        assertTrue(mob.method_6032() < mob.method_6063(), "burnt: " + mob.method_6032());
    }

    // The fire insects (skill_1) fly out at tick 10, home on the mob and sting it.
    @Test
    void theInsectsStingTheMob() throws CommandSyntaxException {
        ready("volcano");
        class_1309 mob = summon("quatero:possessed_doll", 2);
        run("jjk cast @s skill_1 1");
        tick(12);
        assertNotNull(find(JogoModule.BUG));
        tick(18);
        assertTrue(mob.method_6032() < mob.method_6063(), "stung: " + mob.method_6032());
    }

    // Coffin of the Iron Mountain (domain, held through the sign): the mob is taken in and the sure hit burns it.
    @Test
    void theDomainTakesTheMobInAndBurnsIt() throws CommandSyntaxException {
        ready("volcano");
        summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(50);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        class_1309 mob = (class_1309) find(Curses.POSSESSED_DOLL);
        assertTrue(mob.method_6032() < mob.method_6063(), "burnt: " + mob.method_6032());
    }
}
