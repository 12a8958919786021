/*
 * Runs /jjk technique set and clear and /jjk ce on Started's shared player. Nothing resets the
 * player after each test, so a technique set here stays on for the next test.
 */
package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static net.quatero.Started.fails;
import static net.quatero.Started.player;
import static net.quatero.Started.run;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import org.junit.jupiter.api.Test;

class TechniqueCommandsTest {
    @Test
    void setGivesThePlayerTheTechnique() throws CommandSyntaxException {
        assertEquals(1, run("jjk technique set @s quatero:limitless"));
        assertEquals(Quatero.id("limitless"), Techniques.of(player()).id());
    }

    @Test
    void clearTakesTheTechniqueAway() throws CommandSyntaxException {
        run("jjk technique set @s quatero:shrine");
        assertEquals(1, run("jjk technique clear @s"));
        assertNull(Techniques.of(player()));
    }

    @Test
    void setFailsForAnUnknownId() {
        // The error text is compared exactly, so changing its wording breaks this test.
        assertEquals("不明な術式: quatero:nope", fails("jjk technique set @s quatero:nope").getRawMessage().getString());
    }

    @Test
    void setFailsForAHiddenTechnique() {
        // Only the error's type is checked, by identity with Quatero.HIDDEN_TECHNIQUE.
        assertSame(Quatero.HIDDEN_TECHNIQUE, fails("jjk technique set @s quatero:cursed_speech").getType());
    }

    @Test
    void ceSetsTheCursedEnergy() throws CommandSyntaxException {
        run("jjk technique set @s quatero:limitless");
        assertEquals(1, run("jjk ce @s 50"));
        JujutsuData d = Techniques.data(player());
        // 50 is capped at the maximum: with a max of 40 it reads 40.
        assertEquals(Math.min(d.max(), 50f), d.ce);
        run("jjk ce @s 20");
        // Going from the earlier value down to 20 shows that ce overwrites the energy rather than
        // adding to it.
        assertEquals(20f, d.ce);
    }
}
