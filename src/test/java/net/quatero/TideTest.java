package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.domain.DomainManager;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.dagon.DagonModule;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TideTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // The crab (skill_2) rises under the mob in the line of sight and bites it.
    @Test
    void theCrabBitesTheMob() throws CommandSyntaxException {
        ready("tide");
        class_1309 mob = summon("quatero:possessed_doll", 4);
        run("jjk cast @s skill_2 1");
        tick(30);
        assertNotNull(find(DagonModule.CRAB));
        assertTrue(mob.method_6032() < mob.method_6063(), "bitten: " + mob.method_6032());
    }

    // Horizon of the Captivating Skandha (domain, held through the sign): the mob is taken in and the sure hit wears it down.
    @Test
    void theDomainTakesTheMobInAndHurtsIt() throws CommandSyntaxException {
        ready("tide");
        summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(50);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        class_1309 mob = (class_1309) find(Curses.POSSESSED_DOLL);
        assertTrue(mob.method_6032() < mob.method_6063(), "hurt: " + mob.method_6032());
    }
}
