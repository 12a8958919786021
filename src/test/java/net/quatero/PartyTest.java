package net.quatero;

import static net.quatero.Started.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Offer;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.party.Parties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The party's leader commands, chat and mission call, with a second player (Bob) joined and in the party. */
class PartyTest {
    private UUID bob;

    @BeforeEach
    void party() {
        HOST.run("join Bob");
        bob = HOST.server.method_3760().getPlayer("Bob").method_5667();
        HOST.run("jujutsu party invite Bob");
        HOST.run("as Bob jujutsu party accept");
    }

    @AfterEach
    void leave() {
        HOST.run("jujutsu party leave");
        HOST.run("leave Bob");
    }

    /** Whether a line printed for the player holds the text of the key. */
    private static boolean told(List<String> out, String player, String key) {
        String text = class_2561.method_43471(key).getString();
        return out.stream().anyMatch(l -> l.startsWith("[" + player + "] ") && l.contains(text));
    }

    // The leader kicks Bob: Bob is told and is out of the party (which, down to one, is no more).
    @Test
    void theLeaderKicksAMember() {
        List<String> out = HOST.run("jujutsu party kick Bob");
        assertTrue(told(out, "Bob", "msg.quatero.party.youKicked"), out.toString());
        assertNull(Parties.of(bob));
    }

    // Promotion hands the lead to Bob, and every member is told.
    @Test
    void promotionHandsTheLeadOver() {
        List<String> out = HOST.run("jujutsu party promote Bob");
        assertEquals(bob, Parties.of(bob).leader());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Tester] ") && l.contains("Bob now leads the party")), out.toString());
    }

    // Disbanding takes every member out of the party and tells each.
    @Test
    void disbandingEndsTheParty() {
        List<String> out = HOST.run("jujutsu party disband");
        assertNull(Parties.of(bob));
        assertNull(Parties.of(Started.player().method_5667()));
        assertTrue(told(out, "Bob", "msg.quatero.party.disbanded") && told(out, "Tester", "msg.quatero.party.disbanded"), out.toString());
    }

    // A party chat line reaches every member, the sender too.
    @Test
    void partyChatReachesEveryMember() {
        List<String> out = HOST.run("jujutsu party chat meet at the gate");
        assertTrue(out.contains("[Bob] [Party] <Tester> meet at the gate"), out.toString());
        assertTrue(out.contains("[Tester] [Party] <Tester> meet at the gate"), out.toString());
    }

    // The leader accepting a party mission from the board calls the members; Bob accepting the call's warning
    // starts the mission with both on its roster. (The warnings are answered as the clients' accept does.)
    @Test
    void theLeadersMissionCallStartsAPartyMission() throws CommandSyntaxException {
        // Earlier tests may have left a mob about or hurt the player: a mission is taken unhurt for the config's seconds (ten).
        Started.cleanUp();
        Started.tick(Math.round(Missions.CONFIG.acceptHurtCooldownSec * 20f));
        class_3222 me = Started.player(), b = HOST.server.method_3760().getPlayer("Bob");
        for (String who : new String[] {"@s", "Bob"}) {
            HOST.run("jjk technique clear " + who);
            HOST.run("jjk progress reset " + who);
            HOST.run("jjk awaken " + who + " quatero:shrine");
            HOST.run("jjk grade set " + who + " 0");
        }
        try {
            int slot = Board.entries(me, Terminal.progress(me)).stream().filter(e -> e.slot() >= 0 && !e.spec().soloOnly()).findFirst().orElseThrow().slot();
            Offer.open(me, slot);
            // A warning takes no answer in its first two seconds; a first mission asks for the confirm.
            Started.tick(41);
            long token = Offer.token(me.method_5667());
            assertTrue(Offer.accept(me, token, true), () -> "refused: " + Offer.check(me, token, true));
            assertTrue(Offer.openIsCall(bob));
            Started.tick(41);
            assertTrue(Offer.accept(b, Offer.token(bob), true));
            Mission m = Missions.memberOf(bob);
            assertNotNull(m);
            assertEquals(m, Missions.memberOf(me.method_5667()));
            assertEquals(2, m.roster.size());
        } finally {
            HOST.run("jjk mission stop @s abort");
            HOST.run("jjk progress reset Bob");
            HOST.run("jjk progress reset @s");
        }
    }
}
