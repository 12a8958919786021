package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Offer;
import net.quatero.survival.party.Parties;
import net.quatero.technique.higuruma.Court;
import net.quatero.technique.higuruma.Verdicts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's screens taking the player's input: keys and clicks on the open screen, as the game hands them on. */
class ScreenInputTest {

    private static final java.util.List<net.minecraft.class_1799> kept = new java.util.ArrayList<>();
    private static int keptSlot;

    /** The inventory and hotbar slot the tests before left: later tests find them as they were. */
    @BeforeAll
    static void keep() {
        for (int i = 0; i < player().method_31548().method_5439(); i++) kept.add(player().method_31548().method_5438(i).method_7972());
        keptSlot = player().method_31548().field_7545;
    }

    @AfterAll
    static void giveBack() {
        for (int i = 0; i < kept.size(); i++) player().method_31548().method_5447(i, kept.get(i));
        run("key key.hotbar." + (keptSlot + 1), 3);
    }
    /** Clicks the middle of the screen's text line that starts with the text (a button's label). */
    private static void click(String text) {
        List<String> screen = run("screen", 0);
        String label = screen.stream().filter(l -> l.strip().startsWith(text + "  @")).findFirst().orElseThrow(() -> new AssertionError(screen)).strip();
        String[] at = label.substring(label.indexOf('@') + 1).split(",");
        int x = Integer.parseInt(at[0]) + HOST.client.client.field_1772.method_1727(text) / 2, y = Integer.parseInt(at[1]) + 4;
        run("screen click " + x + " " + y, 3);
    }

    private static String screenName() { return run("screen", 0).get(0); }

    // On trial before Higuruma's court, the defendant's statement screen opens; key 2 makes the second statement, a denial.
    @Test
    void theTrialScreenTakesTheDefendantsStatement() {
        ClientStarted.toSpawn();
        run("jjk technique set @s quatero:shrine", 1);
        run("summon quatero:higuruma ~ ~ ~3", 1);
        run("jjk higuruma court @e[type=quatero:higuruma,limit=1] @s", 50);
        Court court = Court.of(player());
        try {
            assertEquals("screen: TrialScreen", screenName());
            run("screen key 2", 2);
            assertEquals(Verdicts.Statement.DENY, court.statement);
        } finally {
            run("jjk higuruma end @s", 5);
            run("kill @e[type=quatero:higuruma]", 1);
            HOST.client.client.method_1507(null);
        }
    }

    // On the terminal's party tab, a click on the invite beside another player invites them.
    @Test
    void thePartyTabInvitesAnotherPlayer() {
        run("jjk technique set @s quatero:shrine", 1);
        run("jjk terminal give @s", 1);
        run("join Bob", 1);
        try {
            run("key key.quatero.terminal", 3);
            for (int i = 0; i < 3; i++) run("screen key TAB", 1);
            run("hud", 5);
            click("Invite");
            assertFalse(Parties.invitesTo(HOST.server.method_3760().getPlayer("Bob").method_5667()).isEmpty());
        } finally {
            HOST.client.client.method_1507(null);
            run("leave Bob", 1);
        }
    }

    // ENTER on the board's first mission opens its warning; once it may be taken, ENTER accepts and, as a first mission asks, ENTER again confirms: the mission starts.
    @Test
    void theBoardsWarningAcceptedAndConfirmedStartsTheMission() {
        ClientStarted.toSpawn();
        run("jjk technique set @s quatero:shrine", 1);
        run("jjk terminal give @s", 1);
        // An earlier test may have hurt the player: the board takes no mission for the config's seconds after (ten).
        for (int i = 0; i < Math.round(Missions.CONFIG.acceptHurtCooldownSec * 20f) && Offer.reasons(player()).contains(Offer.Reason.HURT); i++) HOST.tick();
        run("key key.quatero.terminal", 3);
        Mission m = null;
        try {
            run("screen key ENTER", 3);
            assertEquals("screen: WarningScreen", screenName());
            // The warning stays locked for its first two seconds.
            run("hud", 40);
            run("screen key ENTER", 10);
            run("screen key ENTER", 3);
            m = Missions.memberOf(player().method_5667());
            assertNotNull(m);
            assertEquals(Mission.Phase.DESCEND, m.phase);
        } finally {
            // Entering the stage needs the mixins (host.DojoMissionTest runs a whole mission). The stopped mission
            // ends when its curtain lifts, and its outcome opens the terminal: both are let pass here.
            run("jjk mission stop @s abort", 1);
            for (int i = 0; i < 600 && m != null && m.phase != Mission.Phase.DONE; i++) HOST.tick();
            run("hud", 5);
            HOST.client.client.method_1507(null);
        }
    }
}
