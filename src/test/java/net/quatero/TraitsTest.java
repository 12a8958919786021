package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.quatero.trait.Trait;
import net.quatero.trait.Traits;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TraitsTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        for (Trait t : Trait.values()) run("jjk trait revoke @s " + t.id);
        run("jjk trait ledger clear");
        Started.cleanUp();
    }

    // /jjk trait grant adds a trait that list then counts; revoke removes it; an unknown trait fails the command.
    @Test
    void grantListAndRevoke() throws CommandSyntaxException {
        assertEquals(1, run("jjk trait grant @s vessel"));
        assertEquals(1, run("jjk trait list @s"));
        assertTrue(Traits.active(player(), Trait.VESSEL));
        assertEquals(1, run("jjk trait revoke @s vessel"));
        assertEquals(0, run("jjk trait list @s"));
        fails("jjk trait grant @s wings");
    }

    // Six eyes only for limitless, death painting only for blood, and no more than maxTraits traits: each refusal changes nobody.
    @Test
    void theRefusals() throws CommandSyntaxException {
        ready("shrine");
        assertEquals(0, run("jjk trait grant @s six_eyes"));
        assertEquals(0, run("jjk trait grant @s death_painting"));
        assertEquals(2, Traits.cfg().maxTraits);
        run("jjk trait grant @s vessel");
        run("jjk trait grant @s soul");
        assertEquals(0, run("jjk trait grant @s lightning"));
        assertFalse(Traits.active(player(), Trait.LIGHTNING));
    }

    // Bottomless multiplies the holder's cursed energy ceiling and regeneration.
    @Test
    void bottomlessRaisesTheCeilingAndRegen() throws CommandSyntaxException {
        ready("shrine");
        JujutsuData d = Techniques.data(player());
        float max = d.max();
        run("jjk trait grant @s bottomless");
        assertEquals(max * Traits.cfg().bottomlessCapMul, d.max(), 1e-3f);
        assertEquals(Traits.cfg().bottomlessRegenMul, d.regenMul);
    }

    // Six eyes cuts a limitless holder's costs and takes the world's one ledger place, which /jjk trait ledger reports and clear frees.
    @Test
    void sixEyesCutsCostsAndTakesTheLedger() throws CommandSyntaxException {
        ready("limitless");
        assertEquals(0, run("jjk trait ledger"));
        assertEquals(1, run("jjk trait grant @s six_eyes"));
        assertEquals(100f * Traits.cfg().sixEyesCostMul, Techniques.data(player()).cost(100f), 1e-3f);
        assertEquals(1, run("jjk trait ledger"));
        run("jjk trait ledger clear");
        assertEquals(0, run("jjk trait ledger"));
    }
}
