package net.quatero;

import static net.quatero.Started.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.quatero.jujutsu.Techniques;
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
            // Later tests find the player in no party.
            HOST.run("jujutsu party leave");
            HOST.run("leave Bob");
        }
    }

    // A player who leaves is saved through the player manager and has their data back on joining again.
    @Test
    void aPlayerWhoLeavesAndJoinsAgainKeepsTheirData() {
        HOST.run("join Carol");
        HOST.run("jjk technique set Carol quatero:tide");
        HOST.run("leave Carol");
        HOST.run("join Carol");
        try {
            assertEquals(Quatero.id("tide"), Techniques.of(HOST.server.method_3760().getPlayer("Carol")).id());
        } finally {
            HOST.run("leave Carol");
        }
    }
}
