package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.quatero.GambleDomain;
import net.quatero.technique.quatero.GambleState;
import net.quatero.technique.quatero.QuateroModule;
import net.quatero.technique.quatero.QuateroTechnique;
import net.quatero.technique.quatero.Spin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IdleDeathGambleTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // /quatero grant gives the player the gamble; revoke takes any technique away.
    @Test
    void grantAndRevoke() throws CommandSyntaxException {
        assertEquals(1, run("quatero grant @s"));
        assertSame(QuateroTechnique.INSTANCE, Techniques.of(player()));
        assertEquals(1, run("quatero revoke @s"));
        assertNull(Techniques.of(player()));
    }

    // /quatero state sets the machine, keeping the spin count only for a fast machine; an unknown mode changes nothing; without the gamble it fails.
    @Test
    void stateSetsTheMachine() throws CommandSyntaxException {
        ready("limitless");
        fails("quatero state jitan");
        run("quatero grant @s");
        GambleState st = QuateroTechnique.state(player());
        assertEquals(1, run("quatero state jitan 30"));
        assertEquals(Spin.Machine.JITAN, st.machine);
        assertEquals(30, st.jitanLeft);
        assertEquals(0, run("quatero state jackpot 30"));
        assertEquals(1, run("quatero state normal 30"));
        assertEquals(0, st.jitanLeft);
    }

    // /quatero ce sets the gambler's cursed energy, capped at the maximum.
    @Test
    void ceIsCappedAtTheMaximum() throws CommandSyntaxException {
        run("quatero grant @s");
        JujutsuData d = Techniques.data(player());
        run("quatero ce 5");
        assertEquals(5f, d.ce);
        run("quatero ce 999999");
        assertEquals(d.max(), d.ce);
    }

    // The shutter (skill_2) is thrown round the mob in sight for its cost; with nobody in sight it is refused for free.
    @Test
    void theShutterTrapsTheMobInSight() throws CommandSyntaxException {
        ready("idle_death_gamble");
        JujutsuData d = Techniques.data(player());
        float ce = d.ce;
        run("jjk cast @s skill_2 1");
        assertNull(find(QuateroModule.SHUTTER));
        assertEquals(ce, d.ce);
        summon("quatero:possessed_doll", 3);
        run("jjk cast @s skill_2 1");
        assertNotNull(find(QuateroModule.SHUTTER));
        assertEquals(ce - QuateroModule.CONFIG.costShutter, d.ce);
    }

    // A spin that used all six notices and missed leaves the domain idle, and the next ball starts a new spin.
    @Test
    void aNewSpinStartsAfterAFullSpinMisses() throws CommandSyntaxException {
        ready("idle_death_gamble");
        summon("quatero:possessed_doll", 3);
        run("jjk cast @s domain 40");
        tick(60);
        GambleDomain dome = GambleDomain.owned(player().method_5667());
        GambleDomain.FORCE.put(player().method_5667(), new int[]{Spin.Reach.TRANSIT.ordinal(), 0, 0});
        for (int i = 0; i < 6; i++) {
            run("jjk cooldown reset @s");
            run("jjk cast @s skill_1 1");
            tick(1);
        }
        assertEquals("NOTICE", dome.phaseName());
        for (int i = 0; i < 600 && !dome.phaseName().equals("IDLE"); i++) tick(1);
        assertEquals("IDLE", dome.phaseName());
        run("jjk cooldown reset @s");
        run("jjk cast @s skill_1 1");
        tick(1);
        assertEquals("NOTICE", dome.phaseName());
    }

    // Idle Death Gamble's domain (held through the sign) closes round caster and mob in the domain world.
    @Test
    void theDomainClosesRoundTheMob() throws CommandSyntaxException {
        ready("idle_death_gamble");
        summon("quatero:possessed_doll", 3);
        run("jjk cast @s domain 40");
        tick(60);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        assertNotNull(find(Curses.POSSESSED_DOLL));
        assertTrue(DomainManager.owned(player().method_5667()) != null);
    }
}
