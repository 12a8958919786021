package net.quatero.client;

import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The one client moved over to a second player by an "as <name>" client line, and back by a plain one (on a mission: host.PartyMissionTest). */
class AsPlayerTest {
    // "as Bob hud" shows Bob's HUD (shrine: the gauge, no Infinity) and a plain "hud" straight after it the player's (limitless), each drawn on moving over.
    @Test
    void anAsLineShowsThatPlayersHudAndAPlainLineThePlayersOwn() {
        run("join Bob", 1);
        try {
            run("jjk technique set @s quatero:limitless", 0);
            run("as Bob jjk technique set @s quatero:shrine", 0);
            run("hud", 4);
            assertEquals(List.of("CE", "CE Infinity"), List.of(cells(run("as Bob hud", 4)), cells(run("hud", 0))));
        } finally {
            run("leave Bob", 1);
            run("jjk technique clear @s", 0);
        }
    }

    /** The gauge's label and limitless's Infinity among the HUD's texts. */
    private static String cells(List<String> hud) {
        return hud.stream().map(String::strip).map(t -> t.split("  @")[0]).filter(t -> t.equals("CE") || t.equals("Infinity")).collect(Collectors.joining(" "));
    }
}
