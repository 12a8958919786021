/*
 * Checks that the client started once by ClientStarted is the running Minecraft client, and that
 * its player has the server player's entity id. It also checks that TechniqueClientModule.ALL
 * holds as many modules as there are quatero:technique_client entrypoints, and that each of the
 * listed mod keys is registered with Fabric.
 */
package net.quatero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.quatero.combat.client.CombatClient;
import net.quatero.combat.client.FightModeClient;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class ClientStartTest {
    @Test
    void initialisesEveryClientModuleAndRegistersEveryKey() {
        class_310 mc = ClientStarted.HOST.client.client;
        assertSame(mc, class_310.method_1551());
        // Server and client hold separate player objects, so matching entity ids show that the
        // client's player is the server's entity.
        assertEquals(ClientStarted.player().method_5628(), mc.field_1724.method_5628());
        assertEquals(FabricLoader.getInstance().getEntrypoints("quatero:technique_client", TechniqueClientModule.class).size(),
                TechniqueClientModule.ALL.size());
        for (class_304 k : List.of(QuateroClient.DOMAIN, QuateroClient.BALL, QuateroClient.SHUTTER, QuateroClient.PSEUDO,
                QuateroClient.RULES, QuateroClient.RCT_KEY, QuateroClient.WARD_KEY, QuateroClient.TOOL_KEY, QuateroClient.HELP,
                CombatClient.DODGE, FightModeClient.TOGGLE)) {
            assertTrue(KeyBindingHelper.registered().contains(k), k.method_1431());
            // Looking the key up by its own translation key must give back this very object.
            assertSame(k, class_304.byTranslationKey(k.method_1431()));
        }
    }
}
