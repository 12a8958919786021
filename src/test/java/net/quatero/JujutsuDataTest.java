package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static net.quatero.Started.HOST;
import static net.quatero.Started.player;
import static net.quatero.Started.run;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class JujutsuDataTest {
    // The JUJUTSU attachment is persistent: technique and cursed energy go through the player's NBT (JujutsuData.CODEC), as on a relog.
    @Test
    void techniqueAndEnergyComeBackFromThePlayersNbt() throws CommandSyntaxException {
        run("jjk technique set @s quatero:shrine");
        run("jjk ce @s 40");
        class_2487 nbt = player().method_5647(new class_2487());
        class_3222 fresh = new class_3222(HOST.server, player().method_51469(), player().method_7334());
        fresh.method_5651(nbt);
        JujutsuData d = Techniques.data(fresh);
        assertEquals(Quatero.id("shrine"), d.technique);
        assertEquals(Techniques.data(player()).ce, d.ce);
    }

    // JUJUTSU is copyOnDeath: the technique and energy move to the new player entity on a respawn after death.
    @Test
    void techniqueAndEnergyOutliveARespawn() throws CommandSyntaxException {
        run("jjk technique set @s quatero:limitless");
        run("jjk ce @s 30");
        class_3222 old = player();
        float ce = Techniques.data(old).ce;
        HOST.server.method_3760().method_14556(old, false);
        assertNotSame(old, player());
        assertEquals(Quatero.id("limitless"), Techniques.of(player()).id());
        assertEquals(ce, Techniques.data(player()).ce);
    }
}
