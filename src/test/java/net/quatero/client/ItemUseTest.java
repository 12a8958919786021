package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.quatero.combat.Combat;
import net.quatero.technique.blood.BloodModule;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.Duel;
import net.quatero.jujutsu.Techniques;
import net.quatero.Quatero;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class ItemUseTest {
    /**
     * Puts the player back at the spawn, looking south (earlier tests may have moved it), gives
     * the item and selects its hotbar slot with the slot's key, with fight mode off (it blocks
     * item use).
     */
    private static void hold(String item) {
        ClientStarted.toSpawn();
        if (FightMode.on(player())) run("key key.quatero.fight_mode", 3);
        run("give @s " + item, 2);
        class_1792 it = class_7923.field_41178.method_10223(Quatero.id(item.substring(item.indexOf(':') + 1)));
        for (int i = 0; i < 9; i++) {
            if (!player().method_31548().method_5438(i).method_31574(it)) continue;
            run("key key.hotbar." + (i + 1), 2);
            return;
        }
        throw new AssertionError(item + " is not in the hotbar");
    }

    // tp turns the player to look down at the ground ahead; key.use with a spawn egg then spawns the mob on that block.
    @Test
    void aSpawnEggUsedWhereTpTurnedTheViewSpawnsTheMobOnTheBlock() {
        hold("quatero:choso_spawn_egg");
        run("tp @s ~ ~ ~ 0 60", 2);
        run("key key.use", 2);
        try {
            class_1297 choso = null;
            for (class_1297 e : player().method_51469().entities()) if (e.method_5864() == BloodModule.CHOSO) choso = e;
            assertEquals(63.0, choso.method_23318());
            assertEquals(player().method_31477(), choso.method_31477());
        } finally {
            run("kill @e[type=quatero:choso]", 1);
        }
    }

    // key.use on a mob under the crosshair picks it; a second mob, nearer, makes the pair fight.
    @Test
    void theDuelTalismanUsedOnTwoMobsStartsADuel() {
        run("kill @e[type=quatero:choso]", 1);
        hold("quatero:duel_talisman");
        run("summon quatero:choso ~ ~ ~3", 1);
        run("key key.use", 2);
        run("summon quatero:choso ~ ~ ~1.5", 1);
        run("key key.use", 2);
        try {
            assertEquals("item.quatero.duel_talisman.start", Duel.lastSaid);
            List<class_1308> mobs = player().method_51469().method_18023(net.minecraft.class_5575.method_31795(class_1308.class),
                    player().method_5829().method_1014(6), m -> true);
            assertEquals(2, mobs.size());
            assertSame(mobs.get(1), mobs.get(0).method_5968());
        } finally {
            run("kill @e[type=quatero:choso]", 1);
        }
    }

    // A first pick that another player has since put into a fight is not paired again: the next
    // pick starts a new selection, so the mob stays in one fight.
    @Test
    void aFirstPickNowFightingElsewhereIsNotPairedAgain() {
        // The dying bodies of earlier tests' mobs are gone after 20 ticks; none is under the crosshair.
        run("kill @e[type=quatero:choso]", 25);
        hold("quatero:duel_talisman");
        run("summon quatero:choso ~ ~ ~3", 1);
        run("key key.use", 2);
        HOST.run("join Bob");
        try {
            // Bob stands behind, out of the crosshair.
            run("tp Bob ~ ~ ~-6", 1);
            class_3222 bob = HOST.server.method_3760().getPlayer("Bob");
            class_1308 first = mobs().get(0);
            run("summon quatero:choso ~4 ~ ~3", 1);
            class_1308 second = mobs().stream().filter(m -> m != first).findFirst().orElseThrow();
            Duel.pick(bob, first);
            Duel.pick(bob, second);
            assertTrue(Duel.paired(first, second));
            run("summon quatero:choso ~ ~ ~1.5", 1);
            class_1308 third = mobs().stream().filter(m -> m != first && m != second).findFirst().orElseThrow();
            run("key key.use", 2);
            assertFalse(Duel.paired(first, third));
            assertEquals("item.quatero.duel_talisman.first", Duel.lastSaid);
        } finally {
            HOST.run("leave Bob");
            run("kill @e[type=quatero:choso]", 1);
        }
    }

    // A first pick whose player leaves before the second pick stops glowing once the pick is dropped.
    @Test
    void aFirstPickOfAPlayerWhoLeftStopsGlowing() {
        run("kill @e[type=quatero:choso]", 25);
        HOST.run("join Bob");
        run("summon quatero:choso ~ ~ ~3", 1);
        class_1308 mob = mobs().get(0);
        try {
            Duel.pick(HOST.server.method_3760().getPlayer("Bob"), mob);
            assertTrue(mob.method_5647(new net.minecraft.class_2487()).method_10577("Glowing"));
            HOST.run("leave Bob");
            for (int i = 0; i < Duel.EVERY; i++) HOST.tick();
            assertFalse(mob.method_5647(new net.minecraft.class_2487()).method_10577("Glowing"));
        } finally {
            if (HOST.server.method_3760().getPlayer("Bob") != null) HOST.run("leave Bob");
            run("kill @e[type=quatero:choso]", 1);
        }
    }

    private static List<class_1308> mobs() {
        return player().method_51469().method_18023(net.minecraft.class_5575.method_31795(class_1308.class),
                player().method_5829().method_1014(8), class_1308::method_5805);
    }

    // In creative, key.use with the technique book opens its screen; clicking a technique's button sets it.
    @Test
    void theTechniqueBooksScreenSetsThePickedTechnique() {
        run("gamemode creative", 1);
        try {
            hold("quatero:technique_book");
            run("key key.use", 2);
            List<String> screen = run("screen", 0);
            assertEquals("screen: CreativeToolScreen", screen.get(0));
            String name = class_2561.method_43471("technique.quatero.tide").getString();
            String label = screen.stream().filter(l -> l.strip().startsWith(name + "  @")).findFirst().orElseThrow().strip();
            String[] at = label.substring(label.indexOf('@') + 1).split(",");
            // Clicks the middle of the label, which the button centres.
            int x = Integer.parseInt(at[0]) + HOST.client.client.field_1772.method_1727(name) / 2, y = Integer.parseInt(at[1]) + 4;
            run("screen click " + x + " " + y, 3);
            assertEquals(Quatero.id("tide"), Techniques.of(player()).id());
        } finally {
            run("gamemode survival", 1);
            HOST.client.client.method_1507(null);
        }
    }

    // Outside fight mode a hotbar key selects its slot and is used up in that tick: fight mode
    // coming on afterwards fires no move for it.
    @Test
    void aHotbarKeyOutsideFightModeOnlySelectsItsSlot() {
        if (FightMode.on(player())) run("key key.quatero.fight_mode", 3);
        List<Combat.Move> moves = new ArrayList<>();
        Combat.moveHook((e, m) -> { if (e == player()) moves.add(m); });
        run("key key.hotbar.3", 3);
        assertEquals(2, player().method_31548().field_7545);
        ClientStarted.fightMode();
        for (int i = 0; i < 3; i++) HOST.tick();
        assertEquals(List.of(), moves);
        run("key key.quatero.fight_mode", 3);
    }
}
