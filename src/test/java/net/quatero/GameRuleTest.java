package net.quatero;

import static net.quatero.Started.HOST;
import static net.quatero.Started.player;
import static net.quatero.Started.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import org.junit.jupiter.api.Test;

class GameRuleTest {
    // With jjkNoCooldown on, red can be cast again as soon as the first one has fired (grade
    // gates off, so red is open whatever grade the player has).
    @Test
    void noCooldownLetsTheSameSkillBeCastAgainAtOnce() throws CommandSyntaxException {
        run("gamerule jjkNoCooldown true");
        run("gamerule jjkGradeGates false");
        try {
            run("jjk technique set @s quatero:limitless");
            run("jjk ce @s 1000");
            run("jjk cast @s skill_2");
            for (int i = 0; i < 40; i++) HOST.tick();
            run("jjk cast @s skill_2");
            HOST.tick();
            // 2: the slot is charging its cast, not cooling down (1).
            assertEquals(2, Techniques.of(player()).slotView(player(), Technique.Slot.SKILL_2) >> 8);
        } finally {
            run("gamerule jjkNoCooldown false");
            run("gamerule jjkGradeGates true");
        }
    }
}
