package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.Curses;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The domain machinery (DomainManager, Clash) through a technique's domain; each technique's own sure hit is in its test. */
class DomainsTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // A closed domain leaves its barrier standing in the world it was opened in and takes the mob in its radius as a member.
    @Test
    void theBarrierStandsAndTheMobIsTakenIn() throws CommandSyntaxException {
        ready("tide");
        summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(42);
        DomainManager.Domain d = DomainManager.owned(player().method_5667());
        assertInstanceOf(DomainBarrierEntity.class, d.anchor);
        assertSame(class_1937.field_25179, d.anchor.method_37908().method_27983());
        assertTrue(d.member(find(Curses.POSSESSED_DOLL).method_5667()));
        assertTrue(d.member(player().method_5667()));
    }

    // Pressing the domain key inside the own domain releases it: the caster goes back where it was, burnt out, and a skill is then refused.
    @Test
    void theEndBringsTheCasterBackBurntOut() throws CommandSyntaxException {
        ready("tide");
        run("jjk cast @s domain 40");
        tick(42);
        run("jjk cast @s domain 1");
        tick(40);
        assertNull(DomainManager.owned(player().method_5667()));
        assertSame(class_1937.field_25179, player().method_51469().method_27983());
        assertTrue(Techniques.data(player()).burnout > 0);
        int m = mark();
        run("jjk cast @s skill_2 1");
        assertTrue(told(m, "message.quatero.deny.burnout"));
    }

    // A closed domain cast on an NPC's open shrine starts a clash; the tug of war leans to one side and that side wins.
    @Test
    void aClashWithAnNpcsDomainIsDecidedByTheTug() throws CommandSyntaxException {
        ready("tide");
        class_1309 npc = summon("quatero:sukuna", 5);
        tick(2);
        run("jjk ce @e[type=quatero:sukuna] 100000");
        run("jjk cast @e[type=quatero:sukuna] domain 40");
        tick(25);
        run("jjk cast @s domain 40");
        tick(20);
        Clash clash = Clash.of(player().method_5667());
        assertNotNull(clash);
        assertEquals(npc.method_5667(), clash.firstOwner);
        tick(120);
        assertNotNull(clash.result);
        assertEquals((int) Math.signum(clash.core.rope), clash.result.winner());
    }
}
