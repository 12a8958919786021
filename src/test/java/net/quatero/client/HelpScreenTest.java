/*
 * Gives the player blood manipulation, presses the technique help key, and checks two things: that
 * the help screen opens, and that its private static answered flag, read by reflection, became
 * true.
 */
package net.quatero.client;

import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.quatero.client.ui.TechniqueHelpScreen;
import org.junit.jupiter.api.Test;

class HelpScreenTest {
    @Test
    void theHelpKeyOpensTheScreenWithTheServersAnswer() throws ReflectiveOperationException {
        run("jjk technique set @s quatero:blood_manipulation", 2);
        run("key key.quatero.technique_help", 3);
        try {
            assertEquals("screen: TechniqueHelpScreen", run("screen", 0).get(0));
            // The screen's private flag: the answer to its HELP_GATES_REQ came back through gatesReply.
            var answered = TechniqueHelpScreen.class.getDeclaredField("answered");
            answered.setAccessible(true);
            assertTrue((boolean) answered.get(null));
        } finally {
            // This runs in finally, so the screen is cleared even when an assertion fails and
            // later tests start without it.
            ClientStarted.HOST.client.client.method_1507(null);
        }
    }
}
