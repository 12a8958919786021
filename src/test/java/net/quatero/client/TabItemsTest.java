package net.quatero.client;

import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.quatero.Quatero;
import net.quatero.combat.FightMode;
import net.quatero.survival.tool.ToolCatalogue;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.blood.BloodPackItem;
import net.quatero.technique.blood.BloodTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Items of the mod's creative tab, given with give and used with key.use (or their key) as a player would; the core and the grade talisman, whose HUD needs the mixins, are in TabItemsMixinTest. */
class TabItemsTest {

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
    /** Gives the item at the spawn, fight mode off, and selects its hotbar slot with the slot's key. */
    private static void hold(String item) {
        ClientStarted.toSpawn();
        if (FightMode.on(player())) run("key key.quatero.fight_mode", 3);
        player().method_31548().method_5448();
        run("give @s " + item, 2);
        run("key key.hotbar.1", 2);
    }

    private static boolean has(class_1792 item) {
        for (int i = 0; i < player().method_31548().method_5439(); i++) if (player().method_31548().method_5438(i).method_31574(item)) return true;
        return false;
    }

    // With blood manipulation in fight mode, a tap of the domain key opens a carried blood pack: the pack is used up and external blood flows in.
    @Test
    void aTapOfTheDomainKeyOpensABloodPack() {
        run("jjk technique set @s quatero:blood_manipulation", 1);
        run("jjk blood set @s 100 0", 1);
        hold("quatero:blood_pack");
        ClientStarted.fightMode();
        int opens = BloodTechnique.state(player()).opens;
        run("key key.quatero.domain", 15);
        assertEquals(opens + 1, BloodTechnique.state(player()).opens);
        assertFalse(has(BloodModule.PACK));
        assertTrue(BloodTechnique.state(player()).external > 0, "external " + BloodTechnique.state(player()).external);
        run("key key.quatero.fight_mode", 3);
    }

    // key.use held 26 ticks on empty blood packs fills one (a fill takes 20 ticks): letting go stops the next fill on the server too.
    @Test
    void lettingGoOfUseStopsTheNextFill() {
        run("jjk technique set @s quatero:blood_manipulation", 1);
        run("jjk blood set @s 100 0", 1);
        hold("quatero:blood_pack_empty 3");
        run("key key.use 26", 50);
        assertEquals(1, BloodPackItem.count(player()));
    }

    // Armed with Tozama in fight mode, the tool skill key dashes and strikes the mob ahead; the tool then cools down.
    @Test
    void theToolSkillKeyStrikesWithTozama() {
        run("kill @e[type=quatero:choso]", 1);
        run("jjk technique set @s quatero:limitless", 1);
        hold("quatero:tozama");
        ClientStarted.fightMode();
        run("summon quatero:choso ~ ~ ~2", 1);
        class_1309 mob = (class_1309) last("choso");
        run("key key.quatero.tool_skill", 3);
        try {
            assertTrue(mob.method_6032() < mob.method_6063(), "health " + mob.method_6032());
            assertTrue(player().method_7357().method_7904(ToolCatalogue.item(ToolCatalogue.TOZAMA)));
        } finally {
            run("kill @e[type=quatero:choso]", 1);
            run("key key.quatero.fight_mode", 3);
        }
    }

    // key.use with a spawn egg on the ground under the crosshair spawns its mob there and uses the egg up.
    @Test
    void aSpawnEggUsedOnTheGroundSpawnsItsMob() {
        run("kill @e[type=quatero:choso]", 1);
        hold("quatero:choso_spawn_egg");
        var spawn = player().method_51469().method_43126();
        // Looking down at the ground in front.
        player().field_13987.method_14363(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0f, 60f);
        run("key key.use", 3);
        try {
            class_1297 mob = last("choso");
            assertTrue(mob != null && mob.method_23321() > spawn.method_10260(), "spawned " + mob);
            assertFalse(has(BloodModule.CHOSO_SPAWN_EGG));
        } finally {
            run("kill @e[type=quatero:choso]", 1);
            ClientStarted.toSpawn();
        }
    }

    /** The newest entity of the mod's type (by path) in the player's world, or null. */
    private static class_1297 last(String path) {
        class_1297 found = null;
        for (class_1297 e : player().method_51469().entities())
            if (e.method_5864() == class_7923.field_41177.method_10223(Quatero.id(path)) && !e.method_31481()) found = e;
        return found;
    }
}
