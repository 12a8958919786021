package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mission commands and the party's solo refusals; a whole mission runs in host.DojoMissionTest (entering needs the mixins). */
class MissionsTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk mission stop @s abort");
        Started.cleanUp();
    }

    // /jjk mission start begins a one-player mission, list counts it, stop ends it.
    @Test
    void startListAndStop() throws CommandSyntaxException {
        ready("shrine");
        assertEquals(1, run("jjk mission start @s bare 0 1"));
        Mission m = Missions.memberOf(player().method_5667());
        assertNotNull(m);
        assertEquals(Mission.Phase.DESCEND, m.phase);
        assertEquals(1, run("jjk mission list"));
        assertEquals(1, run("jjk mission stop @s abort"));
        assertEquals(Mission.Result.ABORT, m.result);
        assertNull(Missions.memberOf(player().method_5667()));
        assertEquals(0, run("jjk mission list"));
    }

    // An unknown mission type and an unknown result are refused with their reason.
    @Test
    void unknownTypeAndResultAreRefused() throws CommandSyntaxException {
        ready("shrine");
        assertEquals("任務を始められない: UNKNOWN_TYPE", fails("jjk mission start @s picnic").getRawMessage().getString());
        run("jjk mission start @s bare 0 1");
        assertTrue(fails("jjk mission stop @s won").getRawMessage().getString().startsWith("不明な結果: won"));
    }

    // /jjk terminal give hands the terminal over and marks it given; /jjk mission board answers with the board's entries.
    @Test
    void terminalGiveAndTheBoard() throws CommandSyntaxException {
        ready("shrine");
        class_3222 p = player();
        p.method_31548().method_5448();
        assertEquals(1, run("jjk terminal give @s"));
        boolean held = false;
        for (int i = 0; i < p.method_31548().method_5439(); i++) held |= p.method_31548().method_5438(i).method_31574(Terminal.ITEM);
        assertTrue(held);
        assertTrue(Terminal.progress(p).term);
        assertTrue(run("jjk mission board @s") > 0);
    }

    // /jujutsu party alone: inviting oneself, accepting without an invite and leaving without a party are each refused.
    @Test
    void thePartysSoloRefusals() throws CommandSyntaxException {
        int m = mark();
        assertEquals(0, run("jujutsu party invite @s"));
        assertEquals(0, run("jujutsu party accept"));
        assertEquals(0, run("jujutsu party leave"));
        assertTrue(told(m, "msg.quatero.party.r.self"));
        assertTrue(told(m, "msg.quatero.party.r.no_invite"));
        assertTrue(told(m, "msg.quatero.party.r.not_in_party"));
    }
}
