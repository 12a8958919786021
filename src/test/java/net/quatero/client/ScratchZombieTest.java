package net.quatero.client;

import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class ScratchZombieTest {
    @Test
    void scratch() {
        ClientStarted.toSpawn();
        run("give @s minecraft:diamond_sword", 1);
        run("summon minecraft:zombie 0.5 63 3", 1);
        class_1309 z = null;
        for (class_1297 e : player().method_51469().entities()) if (e.method_5864() == class_1299.field_6051) z = (class_1309) e;
        for (int i = 0; i < 8; i++) {
            System.out.println("zombie " + z.method_19538() + " hp " + z.method_6032() + " player " + player().method_19538() + " hp " + player().method_6032()
                + " target " + ((class_1308) z).method_5968() + " xhair " + net.minecraft.class_310.method_1551().field_1765);
            System.out.println(run("key key.attack", 20));
        }
    }
}
