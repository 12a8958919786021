package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.domain.DomainManager;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.gojo.GojoModule;
import net.quatero.technique.gojo.Paralysis;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LimitlessTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // Blue (skill_1, a tap): the sphere forms on the mob in the line of sight and hurts it; a mob beside it is pulled in.
    @Test
    void blueHurtsTheMobAndPullsItsNeighbour() throws CommandSyntaxException {
        ready("limitless");
        class_1309 mob = summon("quatero:possessed_doll", 4), near = summon("quatero:crawling_eye", 2.5, 4);
        run("jjk cast @s skill_1 1");
        tick(16);
        assertTrue(near.method_23317() < 2, "pulled in: " + near.method_19538());
        tick(16);
        assertTrue(mob.method_6032() < mob.method_6063(), "crushed: " + mob.method_6032());
    }

    // Hollow Purple (skill_4, held until it forms, then let go): the purple mass flies down the line of sight and kills the mob.
    @Test
    void purpleKillsTheMobInItsPath() throws CommandSyntaxException {
        ready("limitless");
        class_1309 mob = summon("quatero:possessed_doll", 6);
        run("jjk cast @s skill_4 40");
        tick(55);
        assertNotNull(find(GojoModule.PURPLE));
        assertTrue(mob.method_29504(), "dead: " + mob.method_6032());
    }

    // Purple's cost is paid up front: without enough cursed energy the press is refused and nothing forms.
    @Test
    void purpleWithoutEnergyFormsNothing() throws CommandSyntaxException {
        ready("limitless");
        run("jjk ce @s 10");
        run("jjk cast @s skill_4 40");
        tick(45);
        assertNull(find(GojoModule.PURPLE));
    }

    // Unlimited Void (domain, held through the sign): caster and mob go to the domain world, where the mob is paralysed.
    @Test
    void voidDomainTakesTheMobInAndFreezesIt() throws CommandSyntaxException {
        ready("limitless");
        summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(60);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        class_1309 mob = (class_1309) find(Curses.POSSESSED_DOLL);
        assertTrue(Paralysis.frozen(mob));
    }
}
