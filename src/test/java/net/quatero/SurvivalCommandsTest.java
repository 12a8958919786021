package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Bank;
import net.quatero.survival.Bestiary;
import net.quatero.survival.Grades;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.SurvivalState;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SurvivalCommandsTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk progress reset @s");
        Started.cleanUp();
    }

    private static Progress progress() { return player().getAttached(SurvivalModule.PROGRESS); }

    /** A player born by the roll (no technique, no record) and awakened to the technique. */
    private static Progress awakenedTo(String technique) throws CommandSyntaxException {
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        assertEquals(1, run("jjk awaken @s quatero:" + technique));
        return progress();
    }

    // /jjk awaken rolls a player born without a technique into one and awakens them; a second awaken finds them awake; an unknown id fails.
    @Test
    void awakenRollsTheInnateTechnique() throws CommandSyntaxException {
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        assertEquals(1, run("jjk awaken @s"));
        Progress p = progress();
        assertTrue(p.awakened);
        assertEquals(Progress.SRC_ROLL, p.src);
        assertEquals(p.innate, Techniques.home(player()) == null ? Progress.NONE : Techniques.home(player()).id().toString());
        assertEquals(0, run("jjk awaken @s"));
        assertEquals("不明な術式: quatero:nope", fails("jjk awaken @s quatero:nope").getRawMessage().getString());
    }

    // /jjk grade set decides the grade, and with it the gate: purple (limitless skill_4) is shut below its grade and open at it.
    @Test
    void gradeSetOpensOrKeepsTheGate() throws CommandSyntaxException {
        Progress p = awakenedTo("limitless");
        assertEquals(1, run("jjk grade set @s 0"));
        assertEquals(0, p.grade);
        assertNotNull(Techniques.gate(player(), Technique.Slot.SKILL_4, false));
        run("jjk grade set @s 5");
        assertNull(Techniques.gate(player(), Technique.Slot.SKILL_4, false));
    }

    // /jjk merit set and add adjust the merit points, never below zero; /jjk exam grant lifts them to the next grade's need.
    @Test
    void meritAndTheExam() throws CommandSyntaxException {
        Progress p = awakenedTo("shrine");
        run("jjk grade set @s 1");
        run("jjk merit set @s 100");
        assertEquals(100, p.merit);
        run("jjk merit add @s -500");
        assertEquals(0, p.merit);
        assertEquals(1, run("jjk exam grant @s"));
        assertEquals(Grades.need(2), p.merit);
        assertEquals(-1, p.efail);
    }

    // /jjk progress reset wipes the survival record but keeps the technique.
    @Test
    void progressResetKeepsTheTechnique() throws CommandSyntaxException {
        awakenedTo("tide");
        assertEquals(1, run("jjk progress reset @s"));
        assertNull(progress());
        assertEquals(Quatero.id("tide"), Techniques.home(player()).id());
    }

    // /jjk money get|add|set move the bank balance and log it; /jujutsu money is the player's own statement.
    @Test
    void moneyMovesTheBalance() throws CommandSyntaxException {
        var id = player().method_5667();
        run("jjk money Tester set 1000");
        run("jjk money Tester add 250");
        assertEquals(1250, Bank.balance(HOST.server, id));
        run("jjk money Tester add -300");
        assertEquals(950, Bank.balance(HOST.server, id));
        assertEquals(1, run("jjk money Tester get"));
        assertEquals(1, run("jujutsu money"));
        assertEquals(950, Bank.recent(SurvivalState.get(HOST.server), id, 1).get(0).balance());
    }

    // An awakened player's kill of a curse is counted in the bestiary and paid in merit.
    @Test
    void aCurseKillIsCountedAndPaid() throws CommandSyntaxException {
        Progress p = awakenedTo("shrine");
        int merit = p.merit, seen = Bestiary.of(player()).exorcised("possessed_doll");
        class_1309 curse = summon("quatero:possessed_doll", 3);
        curse.method_5643(player().method_48923().method_48802(player()), 1000f);
        assertTrue(curse.method_29504());
        assertEquals(seen + 1, Bestiary.of(player()).exorcised("possessed_doll"));
        assertTrue(p.merit > merit, "merit " + merit + " -> " + p.merit);
    }
}
