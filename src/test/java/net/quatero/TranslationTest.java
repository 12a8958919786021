package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static net.quatero.Started.HOST;

import java.util.List;
import org.junit.jupiter.api.Test;

class TranslationTest {
    // commands.quatero.cooldown.reset from assets/quatero/lang/en_us.json, its %s filled with the count.
    @Test
    void feedbackArrivesTranslatedWithItsArguments() {
        List<String> out = HOST.run("jjk cooldown reset @s");
        assertEquals("Reset the cooldowns of 1 player(s).", out.get(out.size() - 1));
    }
}
