/*
 * Checks /jjk cooldown: reset adds one to the static Cooldowns.resets counter per run, with or
 * without a target; off and on set the Cooldowns.RULE game rule; a level-0 source is refused.
 */
package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.HOST;
import static net.quatero.Started.run;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Cooldowns;
import org.junit.jupiter.api.Test;

class CooldownCommandsTest {
    @Test
    void resetResetsTheTargets() throws CommandSyntaxException {
        // The counter is static and may have grown in earlier tests, so only its difference is
        // checked.
        int before = Cooldowns.resets;
        assertEquals(1, run("jjk cooldown reset"));
        assertEquals(1, run("jjk cooldown reset @s"));
        assertEquals(before + 2, Cooldowns.resets);
    }

    @Test
    void offAndOnSetTheRule() throws CommandSyntaxException {
        // Off sets the rule to true and on sets it to false.
        run("jjk cooldown off");
        assertTrue(HOST.server.method_3767().method_8355(Cooldowns.RULE));
        run("jjk cooldown on");
        assertFalse(HOST.server.method_3767().method_8355(Cooldowns.RULE));
    }

    // /jjk cooldown needs operator level 2: a level-0 source is refused and the rule stays as it was.
    @Test
    void aNonOperatorCannotTurnCooldownsOff() throws CommandSyntaxException {
        // The rule is first set to a known value, so the check after the refusal shows it
        // unchanged.
        run("jjk cooldown on");
        assertThrows(CommandSyntaxException.class,
                () -> HOST.server.getCommandManager().getDispatcher().execute("jjk cooldown off", HOST.source().withLevel(0)));
        assertFalse(HOST.server.method_3767().method_8355(Cooldowns.RULE));
    }
}
