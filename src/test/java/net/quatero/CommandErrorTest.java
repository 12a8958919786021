package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static net.quatero.Started.HOST;
import static net.quatero.Started.player;

import java.util.List;
import net.minecraft.class_2561;
import org.junit.jupiter.api.Test;

class CommandErrorTest {
    // A command's error reaches the player as its own text, the translatable with the word typed, not as getMessage()'s plain string.
    @Test
    void theErrorKeepsTheWordTyped() {
        HOST.run("jjk skill grant @s nonsense");
        List<class_2561> messages = player().getMessages();
        class_2561 error = messages.get(messages.size() - 1);
        assertEquals(class_2561.method_43469("commands.quatero.skill.unknown", "nonsense"), error.method_10855().get(0));
    }

    // A type built with disableSummon() is refused, as the game's summon does.
    @Test
    void summonRefusesATypeBuiltWithDisableSummon() {
        List<String> out = HOST.run("summon quatero:black_hole");
        assertEquals("Can't summon entity of type quatero:black_hole", out.get(out.size() - 1));
    }
}
