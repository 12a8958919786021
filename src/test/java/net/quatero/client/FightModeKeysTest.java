/*
 * Drives fight mode through the client's keys. The toggle key flips fight mode on both the server
 * and the client, and with fight mode on, the dodge and key.hotbar.1 keys reach the server as
 * DODGE then ATTACK, in that order.
 */
package net.quatero.client;

import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.combat.client.FightModeClient;
import org.junit.jupiter.api.Test;

class FightModeKeysTest {
    @Test
    void theToggleAndTheCombatKeysReachTheServer() {
        List<Combat.Move> moves = new ArrayList<>();
        Combat.moveHook((e, m) -> { if (e == player()) moves.add(m); });
        run("jjk technique set @s quatero:limitless", 2);
        // The host is shared, so fight mode may already be on; the toggle is checked against this
        // prior state.
        boolean was = FightMode.on(player());
        run("key key.quatero.fight_mode", 3);
        assertEquals(!was, FightMode.on(player()));
        assertEquals(!was, FightModeClient.active());
        // If the toggle turned fight mode off, this turns it back on before the combat keys.
        ClientStarted.fightMode();
        run("key key.quatero.dodge", 3);
        run("key key.hotbar.1", 3);
        assertEquals(List.of(Combat.Move.DODGE, Combat.Move.ATTACK), moves);
    }
}
