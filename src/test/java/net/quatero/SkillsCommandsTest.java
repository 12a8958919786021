package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.skill.GenericSkills;
import net.quatero.skill.SkillData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SkillsCommandsTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk skill revoke @s rct");
        run("jjk skill revoke @s ward");
        Started.cleanUp();
    }

    // /jjk skill grant and revoke give and take a generic skill; a word that names none fails the command.
    @Test
    void grantAndRevokeTheSkills() throws CommandSyntaxException {
        assertEquals(1, run("jjk skill grant @s ward"));
        assertTrue(GenericSkills.has(player(), GenericSkills.Skill.WARD));
        assertEquals(1, run("jjk skill revoke @s ward"));
        assertFalse(GenericSkills.has(player(), GenericSkills.Skill.WARD));
        fails("jjk skill grant @s flight");
    }

    // /jjk skill awaken is the awakening to reverse cursed technique: full health, RCT unlocked and stamped; status answers.
    @Test
    void awakenUnlocksRctAtFullHealth() throws CommandSyntaxException {
        player().method_6033(4f);
        assertEquals(1, run("jjk skill awaken @s"));
        SkillData d = GenericSkills.data(player());
        assertTrue(d.rct);
        assertTrue(d.rctAt > 0);
        assertEquals(player().method_6063(), player().method_6032());
        assertEquals(1, run("jjk skill status @s"));
    }
}
