package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.domain.DomainManager;
import net.quatero.technique.higuruma.Court;
import net.quatero.technique.higuruma.Deeds;
import net.quatero.technique.higuruma.Penalties;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.quatero.survival.tool.ToolCatalogue;
import net.quatero.survival.tool.ToolStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SentencingTest {
    private static final String DOLL = "@e[type=quatero:possessed_doll,limit=1]";

    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        Deeds.clear();
        Penalties.clear();
        Started.cleanUp();
    }

    // The gavel (skill_1) strikes the mob within arm's reach.
    @Test
    void theGavelStrikesTheMobInReach() throws CommandSyntaxException {
        ready("deadly_sentencing");
        class_1309 mob = summon("quatero:possessed_doll", 1.5);
        run("jjk cast @s skill_1 1");
        tick(2);
        assertTrue(mob.method_6032() < mob.method_6063(), "struck: " + mob.method_6032());
    }

    // Deadly Sentencing (domain, held through the sign) opens a court in the domain world with the mob as the defendant.
    @Test
    void theDomainPutsTheMobOnTrial() throws CommandSyntaxException {
        ready("deadly_sentencing");
        class_1309 mob = summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(50);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        assertEquals(mob.method_5667(), Court.owned(player().method_5667()).defendant);
    }

    // /jjk higuruma deed records an offence that /jjk higuruma deeds then counts; an unknown type records nothing.
    @Test
    void deedRecordsAnOffence() throws CommandSyntaxException {
        summon("quatero:possessed_doll", 4);
        assertEquals(1, run("jjk higuruma deed " + DOLL + " hurt_player true false"));
        assertEquals(0, run("jjk higuruma deed " + DOLL + " jaywalking"));
        assertEquals(1, run("jjk higuruma deeds " + DOLL));
        Deeds.Deed d = Deeds.of(find(net.quatero.survival.curse.Curses.POSSESSED_DOLL).method_5667()).get(0);
        assertEquals(Deeds.Type.HURT_PLAYER, d.type);
        assertTrue(d.witness);
    }

    // /jjk higuruma court opens a court on the defendant; end aborts it, and a second end finds none.
    @Test
    void courtOpensAndEndAbortsIt() throws CommandSyntaxException {
        ready("deadly_sentencing");
        summon("quatero:possessed_doll", 4);
        assertEquals(1, run("jjk higuruma court @s " + DOLL));
        Court court = Court.owned(player().method_5667());
        assertNotNull(court);
        assertEquals(1, run("jjk higuruma end @s"));
        assertTrue(court.finished);
        tick(5);
        assertEquals(0, run("jjk higuruma end @s"));
    }

    // /jjk higuruma sword gives the executioner's sword for the ticks; 0 takes it away.
    @Test
    void swordIsGivenForItsTicks() throws CommandSyntaxException {
        assertEquals(1, run("jjk higuruma sword @s 200"));
        assertNotNull(Penalties.sword(player()));
        run("jjk higuruma sword @s 0");
        assertNull(Penalties.sword(player()));
    }

    // /jjk higuruma confiscate takes the technique for the ticks: a cast is then refused by the gate.
    @Test
    void confiscateSealsTheTechnique() throws CommandSyntaxException {
        ready("deadly_sentencing");
        class_1309 mob = summon("quatero:possessed_doll", 1.5);
        assertEquals(1, run("jjk higuruma confiscate @s 200"));
        assertTrue(Penalties.confiscated(player()));
        run("jjk cast @s skill_1 1");
        tick(2);
        assertEquals(mob.method_6063(), mob.method_6032());
    }

    // A second confiscation while the first seized tool is still held gives that first tool back.
    @Test
    void aSecondSeizureGivesTheFirstToolBack() throws CommandSyntaxException {
        class_3222 p = player();
        p.method_31548().method_5448();
        run("give @s quatero:split_soul_katana");
        assertEquals(1, run("jjk higuruma confiscate @s 200"));
        run("give @s quatero:playful_cloud");
        assertEquals(1, run("jjk higuruma confiscate @s 200"));
        boolean back = false;
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            back |= ToolStack.isTool(p.method_31548().method_5438(i))
                    && ToolStack.def(p.method_31548().method_5438(i)) == ToolCatalogue.get(ToolCatalogue.SPLIT_SOUL);
        assertTrue(back, "first seized tool given back");
    }

    // An animal kill merges into the earlier kill deed still inside its window, even when a later, different deed has
    // aged out of it.
    @Test
    void anAnimalKillMergesPastAnOlderLaterDeed() {
        class_3222 p = player();
        class_2561 cow = class_2561.method_43471("entity.minecraft.cow");
        Deeds.record(p, Deeds.Type.KILL_ANIMAL, null, cow, p.method_24515(), false, true);
        tick(1);
        Deeds.record(p, Deeds.Type.HURT_PLAYER, null, cow, p.method_24515(), false, true);
        tick(1000);
        Deeds.record(p, Deeds.Type.KILL_ANIMAL, null, cow, p.method_24515(), false, true);
        tick(300);
        Deeds.record(p, Deeds.Type.KILL_ANIMAL, null, cow, p.method_24515(), false, true);
        assertEquals(2, Deeds.of(p.method_5667()).size());
        assertEquals(3, Deeds.of(p.method_5667()).get(0).count);
    }
}
