package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.quatero.survival.mission.Missions;
import org.junit.jupiter.api.Test;

class MovementTest {
    // The dodge sets the server player's velocity; the client player moves by it and the server
    // player takes the client's movement, landing on the floor.
    @Test
    void aDodgeMovesTheServerPlayer() {
        ClientStarted.toSpawn();
        run("jjk technique set @s quatero:limitless", 2);
        run("jjk cooldown reset @s", 0);
        ClientStarted.fightMode();
        run("key key.quatero.dodge", 10);
        assertTrue(player().method_23321() < -1, "z " + player().method_23321());
        assertTrue(player().method_24828(), "at " + player().method_19538());
    }

    // key.forward held walks the player the way it looks (south) at its movement speed; the server takes the movement.
    @Test
    void theForwardKeyWalks() {
        ClientStarted.toSpawn();
        double z = player().method_23321();
        run("key key.forward 20", 21);
        assertTrue(player().method_23321() - z > 3, "walked " + (player().method_23321() - z));
        ClientStarted.toSpawn();
    }

    // With the client side, the server is the integrated one: missions use the single-player limit.
    @Test
    void theServerIsTheIntegratedOne() {
        assertEquals(Missions.CONFIG.maxActiveSingle, Missions.maxActive(HOST.server));
    }
}
