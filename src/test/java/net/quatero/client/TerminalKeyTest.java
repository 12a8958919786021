package net.quatero.client;

import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.quatero.survival.client.TerminalScreen;
import org.junit.jupiter.api.Test;

class TerminalKeyTest {
    // With a terminal in the inventory, its key asks the server, which answers with the board: the terminal screen opens on it.
    @Test
    void theTerminalKeyIsAnsweredWithTheBoard() throws ReflectiveOperationException {
        run("jjk technique set @s quatero:shrine", 2);
        run("jjk terminal give ClientTester", 2);
        run("key key.quatero.terminal", 4);
        try {
            assertEquals("screen: TerminalScreen", run("screen", 0).get(0));
            var board = TerminalScreen.class.getDeclaredField("board");
            board.setAccessible(true);
            assertNotNull(board.get(ClientStarted.HOST.client.client.field_1755));
        } finally {
            ClientStarted.HOST.client.client.method_1507(null);
        }
    }
}
