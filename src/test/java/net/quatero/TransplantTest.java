package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.combat.FightMode;
import net.quatero.technique.kenjaku.KenjakuData;
import net.quatero.technique.kenjaku.TransplantTechnique;
import net.quatero.technique.kenjaku.VesselEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TransplantTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk kenjaku reset @s");
        run("jjk kenjaku cooldown @s");
        Started.cleanUp();
    }

    /** Transplant in fight mode, looking down at a vessel lying two blocks ahead. */
    private static VesselEntity vesselAhead() throws CommandSyntaxException {
        ready("transplant");
        FightMode.set(player(), true);
        player().method_36457(40f);
        return summon("quatero:vessel", 2);
    }

    // The domain key held on a vessel in reach hops into it: after hopTicks the caster wears its body, as /jjk kenjaku status shows; reset gives the own body back.
    @Test
    void aLongPressHopsIntoTheVessel() throws CommandSyntaxException {
        vesselAhead();
        run("jjk cast @s domain 60");
        tick(62);
        KenjakuData data = TransplantTechnique.data(player());
        assertNotNull(data.body);
        assertTrue(data.hopWait > 0);
        assertEquals(1, run("jjk kenjaku status @s"));
        run("jjk kenjaku reset @s");
        assertNull(TransplantTechnique.data(player()).body);
    }

    // After a hop the next waits hopWait out: a hop then is refused and the vessel stays free; /jjk kenjaku cooldown clears the wait.
    @Test
    void aHopWaitsOutTheCooldown() throws CommandSyntaxException {
        VesselEntity vessel = vesselAhead();
        TransplantTechnique.data(player()).hopWait = 100;
        run("jjk cast @s domain 8");
        tick(10);
        assertTrue(vessel.hopBy() < 0);
        run("jjk kenjaku cooldown @s");
        assertEquals(0, TransplantTechnique.data(player()).hopWait);
        run("jjk cast @s domain 20");
        tick(10);
        assertEquals(player().method_5628(), vessel.hopBy());
        tick(12); // the key is let go, which calls the hop off
    }

    // A hop keeps the look (issue 27): four hops in a row, each onto a vessel two blocks ahead, each take it.
    @Test
    void fourHopsInARowEachTakeTheVessel() throws CommandSyntaxException {
        vesselAhead();
        for (int i = 1; i <= 4; i++) {
            if (i > 1) summon("quatero:vessel", 2);
            run("jjk kenjaku cooldown @s");
            run("jjk cast @s domain 60");
            tick(62);
            assertEquals(i, TransplantTechnique.data(player()).history.size(), "hop " + i);
        }
        assertEquals(40f, player().method_36455());
    }

    // Without a taken body the skills have nothing to use: each press is refused.
    @Test
    void theSkillsAreRefusedWithoutABody() throws CommandSyntaxException {
        ready("transplant");
        int m = mark();
        run("jjk cast @s skill_1 1");
        assertTrue(told(m, "message.quatero.kenjaku.no_body"));
    }
}
