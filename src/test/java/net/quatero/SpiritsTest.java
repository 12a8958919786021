package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.technique.geto.GetoModule;
import net.quatero.technique.geto.SpiritTechnique;
import net.quatero.technique.geto.Stock;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpiritsTest {
    private static final String DOLL = "quatero:possessed_doll";

    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk spirits clear @s");
        Started.cleanUp();
    }

    // /jjk spirits give adds orbs of a curse kind to the stock, clear empties it; an unknown kind adds nothing.
    @Test
    void giveAndClearFillAndEmptyTheStock() throws CommandSyntaxException {
        ready("cursed_spirit_manipulation");
        Stock stock = SpiritTechnique.stock(player());
        assertEquals(1, run("jjk spirits give @s " + DOLL + " 3"));
        assertEquals(3, stock.countInStock(Quatero.id("possessed_doll")));
        assertEquals(0, run("jjk spirits give @s quatero:nothing"));
        assertEquals(1, run("jjk spirits clear @s"));
        assertTrue(stock.orbs.isEmpty());
    }

    // Subdue (skill_3) on a curse in front grips it and absorbs it into the stock as an orb.
    @Test
    void subdueAbsorbsTheCurse() throws CommandSyntaxException {
        ready("cursed_spirit_manipulation");
        class_1309 mob = summon(DOLL, 3);
        run("jjk cast @s skill_3 1");
        tick(60);
        assertTrue(mob.method_31481());
        assertEquals(1, SpiritTechnique.stock(player()).countInStock(Quatero.id("possessed_doll")));
    }

    // The parade (domain) needs paradeMin spirits in stock: with fewer it is refused, with enough its sign begins.
    @Test
    void theParadeIsRefusedWithFewSpirits() throws CommandSyntaxException {
        ready("cursed_spirit_manipulation");
        run("jjk spirits give @s " + DOLL + " " + (GetoModule.CONFIG.paradeMin - 1));
        run("jjk cast @s domain 1");
        assertEquals(SpiritTechnique.Refuse.PARADE_FEW, SpiritTechnique.peek(player()).refuse);
        run("jjk spirits give @s " + DOLL);
        run("jjk cast @s domain 1");
        assertTrue(SpiritTechnique.peek(player()).paradeSignT >= 0);
    }
}
