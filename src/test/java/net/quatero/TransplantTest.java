package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.combat.FightMode;
import net.quatero.technique.kenjaku.KenjakuData;
import net.quatero.technique.kenjaku.KenjakuModule;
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
        return vesselAt(player().method_23317(), player().method_23318(), player().method_23321() + 2);
    }

    /** A vessel lying at the spot: built with disableSummon(), so added as the technique adds it. */
    private static VesselEntity vesselAt(double x, double y, double z) {
        VesselEntity v = KenjakuModule.VESSEL.method_5883(player().method_51469());
        v.method_5808(x, y, z, 0f, 0f);
        v.method_5875(true);
        player().method_51469().method_8649(v);
        return v;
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

    // At the default kenjakuBlockDamage (1) the womb held open on the flat ground breaks its soft ground (womb_soft) into
    // a pit behind the caster; a vessel lying in the pit is taken over by the hop, seen from its rim.
    @Test
    void theWombsPitHoldsAVesselToTakeOver() throws CommandSyntaxException {
        ready("transplant");
        FightMode.set(player(), true);
        run("jjk cast @s domain 80");
        tick(82);
        net.minecraft.class_2338 pit = net.minecraft.class_2338.method_49637(HOME.field_1352, HOME.field_1351 - 1, HOME.field_1350 - 2.2);
        assertTrue(player().method_51469().method_8320(pit).method_26215());
        run("jjk kenjaku wombend");
        run("jjk ce @s 100000");
        vesselAt(pit.method_10263() + 0.5, pit.method_10264(), pit.method_10260() + 0.5);
        player().method_5808(HOME.field_1352, HOME.field_1351, HOME.field_1350 + 1, 180f, 40f);
        run("jjk cast @s domain 60");
        tick(62);
        assertNotNull(TransplantTechnique.data(player()).body);
    }

    // A hop keeps the look: four hops in a row, each onto a vessel two blocks ahead, each take it.
    @Test
    void fourHopsInARowEachTakeTheVessel() throws CommandSyntaxException {
        vesselAhead();
        for (int i = 1; i <= 4; i++) {
            if (i > 1) vesselAt(player().method_23317(), player().method_23318(), player().method_23321() + 2);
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
