/*
 * Exercises the projection technique through commands on the shared started server. Each test
 * readies the technique, often summons a doll close by, casts a slot by command, ticks the server,
 * then checks the doll's health or the player's messages and energy.
 */
package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectionTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // The palm (skill_2) strikes the mob within reach.
    @Test
    void thePalmStrikesTheMobInReach() throws CommandSyntaxException {
        ready("projection");
        class_1309 mob = summon("quatero:possessed_doll", 1.5);
        run("jjk cast @s skill_2 1");
        tick(5);
        assertTrue(mob.method_6032() < mob.method_6063(), "struck: " + mob.method_6032());
    }

    // The flurry (skill_3) lands a run of blows on the mob, each frame a hit.
    @Test
    void theFlurryLandsSeveralBlows() throws CommandSyntaxException {
        ready("projection");
        class_1309 mob = summon("quatero:possessed_doll", 1.5);
        run("jjk cast @s skill_3 1");
        List<Float> healths = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            tick(1);
            // A health is added only when it differs from the last one kept, so the list holds
            // distinct values: 20, 18, 18, 16 is kept as 20, 18, 16, which is three entries.
            if (healths.isEmpty() || healths.get(healths.size() - 1) != mob.method_6032()) healths.add(mob.method_6032());
        }
        assertTrue(healths.size() >= 3, "blows: " + healths);
    }

    // Projection has no domain: the domain press is refused and costs nothing.
    @Test
    void theDomainPressIsRefused() throws CommandSyntaxException {
        ready("projection");
        // Read before the press, so any energy the refused cast took would show as a difference
        // below.
        float ce = Techniques.data(player()).ce;
        int m = mark();
        run("jjk cast @s domain 1");
        assertTrue(told(m, "message.quatero.deny.projection_domain"));
        assertEquals(ce, Techniques.data(player()).ce);
    }
}
