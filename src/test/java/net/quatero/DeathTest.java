package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.HOST;
import static net.quatero.Started.player;
import static net.quatero.Started.run;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeathTest {
    /** The dropped items go, and the player is put back home without its technique. */
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // A player at 0 health dies as in the game: the death message goes to the players and its items drop; on the
    // next tick it respawns at the world spawn as a new entity at full health, keeping what the mod copies (its technique).
    @Test
    void aKilledPlayerDropsItsItemsAndRespawnsKeepingItsTechnique() throws CommandSyntaxException {
        run("jjk technique set @s quatero:limitless");
        class_3222 old = player();
        old.method_31548().method_7394(new class_1799(class_1802.field_8229));
        old.method_5808(20.5, 64, 20.5, 0f, 0f);
        old.method_5768();
        assertTrue(old.getMessages().get(old.getMessages().size() - 1).getString().startsWith("death.attack."));
        boolean dropped = false;
        for (class_1297 e : old.method_51469().entities())
            dropped |= e instanceof class_1542 item && item.method_6983().method_31574(class_1802.field_8229);
        assertTrue(dropped);
        HOST.tick();
        class_3222 now = player();
        assertNotSame(old, now);
        assertEquals(now.method_6063(), now.method_6032());
        assertEquals(now.method_51469().method_43126().method_10263() + 0.5, now.method_23317());
        assertEquals(Quatero.id("limitless"), Techniques.of(now).id());
    }
}
