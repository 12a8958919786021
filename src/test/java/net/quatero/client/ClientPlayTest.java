package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.technique.geto.SpiritTechnique;
import net.quatero.technique.megumi.DivineDogEntity;
import org.junit.jupiter.api.Test;

/** What the player does on the client with the inventory key, held clicks, a ridden spirit and shikigami out (a second player's client: host.PartyMissionTest). */
class ClientPlayTest {
    /** The middle of the screen's text line that starts with the text (or of the 16-pixel item icon "[name]"), as "x y". */
    private static String at(String text) {
        List<String> screen = run("screen", 0);
        String line = screen.stream().filter(l -> l.strip().startsWith(text + "  @")).findFirst().orElseThrow(() -> new AssertionError(screen)).strip();
        String[] xy = line.substring(line.lastIndexOf('@') + 1).split(",");
        int half = text.startsWith("[") ? 8 : HOST.client.client.field_1772.method_1727(text) / 2;
        return (Integer.parseInt(xy[0]) + half) + " " + (Integer.parseInt(xy[1]) + 4);
    }

    /** The inventory key, then a click on its Shadow Storage button: the storage screen opens. */
    private static void openStorage() {
        run("key key.inventory", 2);
        run("screen click " + at(net.minecraft.class_2561.method_43471("container.quatero.shadow_storage").getString()), 2);
    }

    // key.inventory opens the inventory, with Megumi's storage button that opens the storage menu and its screen; in creative, the creative inventory with the mod's tab.
    @Test
    void theInventoryKeyOpensTheInventoryAndInCreativeTheTabs() {
        run("jjk technique set @s quatero:ten_shadows", 2);
        try {
            run("key key.inventory", 2);
            assertEquals("screen: class_490", run("screen", 0).get(0));
            run("screen click " + at(net.minecraft.class_2561.method_43471("container.quatero.shadow_storage").getString()), 2);
            assertNotSame(player().field_7498, player().field_7512);
            // The server's open packet opens the screen the mod registered for the storage menu.
            assertEquals("screen: StorageScreen", run("screen", 0).get(0));
            player().closeHandledScreen();
            HOST.client.client.field_1724.closeHandledScreen();
            HOST.client.client.method_1507(null);
            run("gamemode creative", 1);
            run("key key.inventory", 2);
            assertEquals("screen: class_481", run("screen", 0).get(0));
            run("screen click " + at("[" + new net.minecraft.class_1799(net.quatero.survival.curse.Curses.SUKUNA_FINGER).method_7964().getString() + "]"), 1);
            List<String> tab = run("screen", 0);
            assertTrue(tab.contains("  [" + net.quatero.survival.mission.Terminal.ITEM.method_7848().getString() + "]  @125,70"), tab.toString());
        } finally {
            run("gamemode survival", 1);
            HOST.client.client.method_1507(null);
            run("jjk technique clear @s", 1);
        }
    }

    // On Megumi's storage screen a shift click (key.sneak held) on an inventory item quick-moves it into the storage, on the server too.
    @Test
    void aShiftClickOnTheStorageScreenStoresTheItem() {
        run("jjk technique set @s quatero:ten_shadows", 2);
        run("give @s minecraft:torch 5", 1);
        try {
            openStorage();
            run("key key.sneak 3", 0);
            run("screen click " + at("[" + new net.minecraft.class_1799(net.minecraft.class_1802.field_8810).method_7964().getString() + "]"), 3);
            assertEquals(5, net.quatero.technique.megumi.TenShadowsTechnique.data(player()).storage.get(0).method_7947());
        } finally {
            run("screen key ESCAPE", 1);
            net.quatero.technique.megumi.TenShadowsTechnique.data(player()).storage.clear();
            run("jjk technique clear @s", 1);
        }
    }

    // On Megumi's storage screen a click on a hotbar item, then one on the first storage slot, stores it: the hotbar no longer has it.
    @Test
    void aClickOnAnItemThenOnAStorageSlotStoresIt() {
        run("jjk technique set @s quatero:ten_shadows", 2);
        player().method_31548().method_5448();
        run("give @s minecraft:bread 5", 1);
        try {
            openStorage();
            run("screen click " + at("[" + new net.minecraft.class_1799(net.minecraft.class_1802.field_8229).method_7964().getString() + "]"), 1);
            int[] slot = ((net.quatero.technique.megumi.client.StorageScreen) HOST.client.client.field_1755).frames().get(0);
            run("screen click " + (slot[0] + 9) + " " + (slot[1] + 9), 2);
            assertEquals(5, net.quatero.technique.megumi.TenShadowsTechnique.data(player()).storage.get(0).method_7947());
            assertTrue(player().method_31548().field_7547.subList(0, 9).stream().allMatch(net.minecraft.class_1799::method_7960));
        } finally {
            run("screen key ESCAPE", 1);
            net.quatero.technique.megumi.TenShadowsTechnique.data(player()).storage.clear();
            run("jjk technique clear @s", 1);
        }
    }

    // The storage's menu is the owner's while he has Ten Shadows: losing it closes the menu on the server, and so the screen.
    @Test
    void losingTenShadowsClosesTheStorageScreen() {
        run("jjk technique set @s quatero:ten_shadows", 2);
        openStorage();
        run("jjk technique clear @s", 2);
        assertEquals("screen: none", run("screen", 0).get(0));
    }

    // Megumi's dogs out for 10 s with the client running: their AI runs on the server only, and a key press recalls them.
    @Test
    void theDogsStayOutWithTheClientRunning() {
        run("jjk technique set @s quatero:ten_shadows", 2);
        run("jjk ce @s 1000", 0);
        ClientStarted.fightMode();
        try {
            run("key key.quatero.ball 30", 200);
            assertEquals(2, dogs(HOST.client.client.field_1687.entities()));
            run("key key.quatero.ball", 60);
            assertEquals(0, dogs(player().method_51469().entities()));
        } finally {
            run("kill @e[type=quatero:divine_dog]", 1);
            run("key key.quatero.fight_mode", 3);
            run("jjk technique clear @s", 1);
        }
    }

    private static int dogs(Iterable<net.minecraft.class_1297> entities) {
        int n = 0;
        for (net.minecraft.class_1297 e : entities) if (e instanceof DivineDogEntity) n++;
        return n;
    }

    // Geto's stock screen releases a spirit only when the release button is held 20 ticks: a short click does nothing.
    @Test
    void aHeldClickReleasesASpirit() {
        run("jjk technique set @s quatero:cursed_spirit_manipulation", 2);
        run("jjk spirits give @s quatero:possessed_doll 2", 1);
        try {
            run("jjk cast @s skill_3+", 3);
            String release = at("Release");
            run("screen click " + release + " 5", 8);
            assertEquals(2, SpiritTechnique.stock(player()).countInStock(Quatero.id("possessed_doll")));
            run("screen click " + release + " 25", 28);
            assertEquals(1, SpiritTechnique.stock(player()).countInStock(Quatero.id("possessed_doll")));
        } finally {
            HOST.client.client.method_1507(null);
            run("jjk spirits clear @s", 1);
            run("kill @e[type=quatero:possessed_doll]", 1);
            run("jjk technique clear @s", 1);
        }
    }

    // A sky ray the player mounts carries the client's player too: the client's copy knows its vehicle.
    @Test
    void theClientsPlayerRidesTheRay() {
        run("jjk technique set @s quatero:cursed_spirit_manipulation", 2);
        run("jjk ce @s 100000", 0);
        run("jjk spirits give @s quatero:sky_ray", 1);
        try {
            run("jjk cast @s skill_1 1", 3);
            assertNotNull(Spirits.mountOf(player()));
            assertEquals(Spirits.mountOf(player()).method_5628(), Spirits.mountOf(HOST.client.client.field_1724).method_5628());
        } finally {
            player().method_5848();
            run("jjk spirits clear @s", 1);
            run("kill @e[type=quatero:sky_ray]", 2);
            run("jjk technique clear @s", 1);
            ClientStarted.toSpawn();
        }
    }
}
