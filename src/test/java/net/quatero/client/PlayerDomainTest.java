package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.class_3222;
import net.quatero.domain.DomainManager;
import org.junit.jupiter.api.Test;

class PlayerDomainTest {
    // A joined player may cast. In Bob's Unlimited Void the player's HUD sees Bob: on his very spot it touches him and is spared ("Touching"); a block and a half beside him the sure-hit freezes it ("Frozen").
    @Test
    void anotherPlayersVoidFreezesOneBesideHimNotOneTouchingHim() {
        run("join Bob", 1);
        try {
            assertEquals(List.of("Touching", "Frozen"), List.of(status(0), status(1.5)));
        } finally {
            DomainManager.endAll(HOST.server);
            run("leave Bob", 1);
            ClientStarted.toSpawn();
        }
    }

    /** Bob casts his void standing that far beside the player; gives the player's HUD status line a second in. */
    private static String status(double apart) {
        DomainManager.endAll(HOST.server);
        ClientStarted.toSpawn();
        class_3222 bob = HOST.server.method_3760().getPlayer("Bob");
        bob.field_13987.method_14363(player().method_23317() + apart, player().method_23318(), player().method_23321(), 0f, 0f);
        run("as Bob jjk technique set @s quatero:limitless", 1);
        run("as Bob jjk ce @s 1000", 0);
        run("as Bob jjk cast @s domain", 30);
        return run("hud", 0).stream().map(String::strip).filter(t -> t.startsWith("Touching") || t.startsWith("Frozen") || t.startsWith("Free"))
                .map(t -> t.split(" ")[0]).findFirst().orElse("none");
    }
}
