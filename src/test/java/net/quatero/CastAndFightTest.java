/*
 * Checks three command paths: /jjk cast passes its slot to the technique input hook, an unknown
 * slot is refused with a message naming the typed word and the valid slots, and /jjk fight points
 * a Gojo mob at the player.
 */
package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.fails;
import static net.quatero.Started.player;
import static net.quatero.Started.run;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.gojo.GojoModule;
import net.minecraft.class_1308;
import net.minecraft.class_1297;
import org.junit.jupiter.api.Test;

class CastAndFightTest {
    @Test
    void castRecordsTheTechniqueInput() throws CommandSyntaxException {
        List<Technique.Slot> inputs = new ArrayList<>();
        // The hook keeps only the test player's inputs, so other entities' casts cannot enter the
        // list.
        Techniques.inputHook((e, slot, alt) -> { if (e == player()) inputs.add(slot); });
        run("jjk technique set @s quatero:limitless");
        run("jjk ce @s 100");
        assertEquals(1, run("jjk cast @s skill_1"));
        assertEquals(List.of(Technique.Slot.SKILL_1), inputs);
    }

    @Test
    void castFailsForAnUnknownSlot() {
        // The raw message is compared as it stands, so any wording change fails this test.
        assertEquals("不明なスロット: nonsense（domain / skill_1〜skill_4）", fails("jjk cast @s nonsense").getRawMessage().getString());
    }

    @Test
    void fightSetsTheMobsTarget() throws CommandSyntaxException {
        run("summon quatero:gojo 3 64 0");
        // At least one is enough, since the selector may match Gojo mobs already in the world.
        assertTrue(run("jjk fight @e[type=quatero:gojo] @s") >= 1);
        // Each Gojo in the world is checked, not just the one summoned.
        for (class_1297 e : player().method_51469().entities())
            if (e.method_5864() == GojoModule.GOJO) assertSame(player(), ((class_1308) e).method_5968());
    }
}
