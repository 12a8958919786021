package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.technique.sukuna.SukunaModule;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShrineTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException { Started.cleanUp(); }

    // Kai (skill_1) cuts the mob in the line of sight, then Hachi (skill_2) cleaves it within reach; both landed cook Fuga (skill_3), whose arrow kills it.
    @Test
    void kaiAndHachiHurtAndCookFuga() throws CommandSyntaxException {
        ready("shrine");
        class_1309 mob = summon("quatero:possessed_doll", 2);
        run("jjk cast @s skill_1 1");
        tick(12);
        float afterKai = mob.method_6032();
        assertTrue(afterKai < mob.method_6063(), "kai: " + afterKai);
        run("jjk cast @s skill_2 1");
        tick(10);
        assertTrue(mob.method_6032() < afterKai, "hachi: " + mob.method_6032());
        run("jjk cast @s skill_3 1");
        tick(25);
        assertTrue(mob.method_29504(), "fuga: " + mob.method_6032());
    }

    // Hachi needs its target within hachiReach (3 blocks): a mob farther off is refused and unhurt.
    @Test
    void hachiRefusesAMobBeyondItsReach() throws CommandSyntaxException {
        ready("shrine");
        class_1309 mob = summon("quatero:possessed_doll", SukunaModule.CONFIG.hachiReach + 2);
        int m = mark();
        run("jjk cast @s skill_2 1");
        tick(10);
        assertTrue(told(m, "message.quatero.deny.target"));
        assertEquals(mob.method_6063(), mob.method_6032());
    }

    // Fuga without Kai and Hachi landed first is refused: nothing is drawn and the mob is unhurt.
    @Test
    void fugaIsRefusedWithoutKaiAndHachi() throws CommandSyntaxException {
        ready("shrine");
        class_1309 mob = summon("quatero:possessed_doll", 2);
        int m = mark();
        run("jjk cast @s skill_3 1");
        tick(25);
        assertTrue(told(m, "message.quatero.deny.cook"));
        assertEquals(mob.method_6063(), mob.method_6032());
    }

    // Malevolent Shrine (domain, held through the sign): the shrine stands and its sure hit cuts the mob inside.
    @Test
    void malevolentShrineCutsTheMobInside() throws CommandSyntaxException {
        ready("shrine");
        class_1309 mob = summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(60);
        assertNotNull(find(SukunaModule.SHRINE));
        assertTrue(mob.method_6032() < mob.method_6063(), "cut: " + mob.method_6032());
    }
}
