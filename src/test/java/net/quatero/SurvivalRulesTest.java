package net.quatero;

import static net.quatero.Started.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.mission.Terminal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The survival game's rules as the game's commands reach them: game mode, its rule's bounds, difficulty and the terminal's reissue. */
class SurvivalRulesTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("gamemode survival");
        run("jjk progress reset @s");
        player().method_31548().method_5448();
        Started.cleanUp();
    }

    // A grade 0 sorcerer is shut out of purple by its grade gate; in creative mode no gate applies.
    @Test
    void creativeModeBypassesTheGradeGates() throws CommandSyntaxException {
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        run("jjk awaken @s quatero:limitless");
        run("jjk grade set @s 0");
        assertNotNull(Techniques.gate(player(), Technique.Slot.SKILL_4, false));
        run("gamemode creative");
        assertNull(Techniques.gate(player(), Technique.Slot.SKILL_4, false));
        // Still creative after a death: the respawned player keeps its game mode.
        run("kill @s");
        tick(1);
        assertNull(Techniques.gate(player(), Technique.Slot.SKILL_4, false));
    }

    // jjkTechniqueAcquisition is bounded 0 to 1: the gamerule command refuses 5, which the mod would read as survival off.
    @Test
    void theAcquisitionRuleRefusesAValueOutsideItsBounds() {
        assertEquals("Integer must not be more than 1, found 5", fails("gamerule jjkTechniqueAcquisition 5").getRawMessage().getString());
    }

    // Not yet awakened, on peaceful, each new day of the world's time brings awakening points.
    @Test
    void peacefulDaysCountTowardAwakening() throws CommandSyntaxException {
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        run("difficulty peaceful");
        try {
            // Birth's check runs once a second.
            tick(20);
            Progress pg = player().getAttached(SurvivalModule.PROGRESS);
            float before = pg.pts;
            // Days count by the world's time (getTime), which only ticking moves: time add moves the time of day alone.
            long day = player().method_37908().method_8510() / 24000L;
            while (player().method_37908().method_8510() / 24000L == day) tick(1);
            tick(20);
            assertEquals(before + SurvivalModule.CONFIG.awakenPeacefulPerDay, pg.pts, 1e-4f);
        } finally {
            run("difficulty normal");
        }
    }

    // /jujutsu terminal reissues a lost terminal to an awakened player, once a day.
    @Test
    void theTerminalIsReissuedOnceADay() throws CommandSyntaxException {
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        run("jjk awaken @s quatero:shrine");
        player().method_31548().method_5448();
        assertEquals(1, run("jujutsu terminal"));
        assertTrue(Terminal.has(player()));
        player().method_31548().method_5448();
        int m = mark();
        assertEquals(0, run("jujutsu terminal"));
        assertTrue(told(m, "msg.quatero.msn.terminal.today"));
    }
}
