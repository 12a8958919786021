/*
 * Presses client key bindings through ClientStarted.run and checks that the server receives the
 * technique input. An input hook records only the test player's calls. Limitless's ball key yields
 * SKILL_1 and a Blue orb in the server world and the client world. Tide's ball key pressed while
 * sneaking arrives with the alt flag set.
 */
package net.quatero.client;

import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.gojo.BlueOrbEntity;
import net.minecraft.class_1297;
import org.junit.jupiter.api.Test;

class TechniqueKeyTest {
    @Test
    void aTechniqueKeyCastsOnTheServer() {
        List<Technique.Slot> inputs = new ArrayList<>();
        // The hook sees technique input from every entity, so the player check keeps other
        // entities' casts out of the list.
        Techniques.inputHook((e, slot, alt) -> { if (e == player()) inputs.add(slot); });
        run("jjk technique set @s quatero:limitless", 2);
        run("jjk ce @s 1000", 0);
        ClientStarted.fightMode();
        assertEquals(List.of("key key.quatero.ball: pressed 1 tick"), run("key key.quatero.ball", 10));
        // There is exactly one entry, SKILL_1, because the ball key maps to the first skill slot
        // and the single press gave one input.
        assertEquals(List.of(Technique.Slot.SKILL_1), inputs);
        // Blue's orb, cast after its windup, and the client's copy of it.
        assertTrue(hasOrb(player().method_51469().entities()));
        assertTrue(hasOrb(ClientStarted.HOST.client.client.field_1687.entities()));
    }

    // key.sneak held makes the player sneak, on the client and the server: tide's ball key then sends the eels.
    @Test
    void sneakingTakesTheAltForm() {
        List<Boolean> alts = new ArrayList<>();
        Techniques.inputHook((e, slot, alt) -> { if (e == player() && slot == Technique.Slot.SKILL_1) alts.add(alt); });
        run("jjk technique set @s quatero:tide", 2);
        run("jjk ce @s 1000", 0);
        ClientStarted.fightMode();
        run("key key.sneak 40", 1);
        run("key key.quatero.ball", 10);
        assertTrue(player().method_5715());
        assertEquals(List.of(true), alts);
        // The waits since the 40-long sneak hold began are 1, 10 and 31, which total 42. The hold
        // has therefore run out by the time sneaking is checked again.
        run("kill @e[type=quatero:tide_eel]", 31);
        assertFalse(player().method_5715());
    }

    private static boolean hasOrb(Iterable<class_1297> entities) {
        // Any BlueOrbEntity is enough, and the same helper walks both the server world's entities
        // and the client world's entities.
        for (class_1297 e : entities) if (e instanceof BlueOrbEntity) return true;
        return false;
    }
}
