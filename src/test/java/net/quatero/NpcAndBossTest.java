package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.BossDrops;
import net.quatero.survival.tool.ToolCatalogue;
import net.quatero.survival.tool.ToolStack;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NpcAndBossTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        player().method_31548().method_5448();
        Started.cleanUp();
    }

    // An NPC sorcerer set on the player by /jjk fight casts its technique at them (hachi), which hurts them.
    @Test
    void anNpcSetOnThePlayerCastsAndHurts() throws CommandSyntaxException {
        class_1309 npc = summon("quatero:sukuna", 4);
        npc.method_5875(false); // it fights on its feet
        List<Technique.Slot> casts = new ArrayList<>();
        Techniques.inputHook((e, slot, alt) -> { if (e == npc) casts.add(slot); });
        tick(2);
        assertEquals(1, run("jjk fight @e[type=quatero:sukuna] @s"));
        for (int i = 0; i < 60 && casts.isEmpty(); i++) tick(1);
        assertFalse(casts.isEmpty());
        float before = player().method_6032();
        tick(10);
        assertTrue(player().method_6032() < before, "hurt: " + before + " -> " + player().method_6032());
    }

    // Killing the Geto boss hands its killer the playful cloud, once: BossDrops records it as taken and a second kill gives nothing.
    @Test
    void aKilledBossDropsItsPrize() throws CommandSyntaxException {
        class_3222 p = player();
        class_1309 boss = getoBossFor(p);
        boss.method_5643(p.method_48923().method_48802(p), 100000f);
        tick(2);
        assertTrue(boss.method_29504());
        assertTrue(BossDrops.taken(p, "geto_playful_cloud"));
        assertEquals(ToolCatalogue.get(ToolCatalogue.PLAYFUL_CLOUD), ToolStack.def(p.method_31548().method_5438(0)));
        int given = BossDrops.given;
        summon("quatero:geto_boss", 3).method_5643(p.method_48923().method_48802(p), 100000f);
        tick(2);
        assertEquals(given, BossDrops.given);
    }

    // A player who hurt the Geto boss before it was saved and loaded again (chunk reload, restart) still gets the playful cloud when it dies.
    @Test
    void aReloadedBossStillCreditsEarlierAttackers() throws CommandSyntaxException {
        class_3222 p = player();
        class_1309 boss = getoBossFor(p);
        assertTrue(boss.method_5643(p.method_48923().method_48802(p), 2f));
        net.minecraft.class_2487 nbt = boss.method_5647(new net.minecraft.class_2487());
        boss.method_31472();
        class_1309 fresh = (class_1309) boss.method_5864().method_5883(p.method_37908());
        fresh.method_5651(nbt);
        p.method_37908().method_8649(fresh);
        tick(2);
        fresh.method_5768();
        tick(2);
        assertTrue(fresh.method_29504());
        assertTrue(BossDrops.taken(p, "geto_playful_cloud"));
    }

    /** A Geto boss 3 blocks off, with the player's inventory and taken prizes cleared. */
    private static class_1309 getoBossFor(class_3222 p) throws CommandSyntaxException {
        p.method_31548().method_5448();
        p.removeAttached(BossDrops.TAKEN);
        class_1309 boss = summon("quatero:geto_boss", 3);
        tick(2);
        return boss;
    }
}
