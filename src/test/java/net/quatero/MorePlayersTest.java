package net.quatero;

import static net.quatero.Started.HOST;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class MorePlayersTest {
    // A second player joins; the invite and the accept (run as that player) put both in one party.
    @Test
    void aJoinedPlayerAcceptsAPartyInvite() {
        HOST.run("join Bob");
        try {
            HOST.run("jujutsu party invite Bob");
            HOST.run("as Bob jujutsu party accept");
            List<String> list = HOST.run("jujutsu party list");
            assertTrue(list.stream().anyMatch(l -> l.startsWith("[Tester]") && l.contains(" Tester ")), list.toString());
            assertTrue(list.stream().anyMatch(l -> l.startsWith("[Tester]") && l.contains(" Bob ")), list.toString());
        } finally {
            HOST.run("leave Bob");
        }
    }
}
