package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.quatero.domain.DomainManager;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.mahito.MahitoModule;
import net.quatero.technique.mahito.TransfigTechnique;
import net.quatero.technique.mahito.TransfiguredEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TransfigurationTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk mahito stock @s 0");
        Started.cleanUp();
    }

    private static List<Integer> stock() { return player().getAttachedOrCreate(MahitoModule.DATA).stock; }

    private static List<TransfiguredEntity> transfigured() {
        return all().stream().filter(e -> e instanceof TransfiguredEntity).map(e -> (TransfiguredEntity) e).toList();
    }

    // A touch (skill_1) on the mob within reach reshapes its soul: it is hurt.
    @Test
    void theTouchHurtsTheMobInReach() throws CommandSyntaxException {
        ready("idle_transfiguration");
        class_1309 mob = summon("quatero:possessed_doll", 1.5);
        run("jjk cast @s skill_1 1");
        tick(10);
        assertTrue(mob.method_6032() < mob.method_6063(), "hurt: " + mob.method_6032());
    }

    // /jjk mahito stock fills the stock of souls; the release (skill_1 with the second flag) sends them out as transfigured humans, and with none it is refused.
    @Test
    void theStockIsReleasedAsTransfiguredHumans() throws CommandSyntaxException {
        ready("idle_transfiguration");
        int m = mark();
        run("jjk cast @s skill_1+ 1");
        tick(3);
        assertTrue(told(m, "message.quatero.mahito.no_stock"));
        assertEquals(3, run("jjk mahito stock @s 3"));
        assertEquals(List.of(0, 1, 2), stock());
        run("jjk cast @s skill_1+ 1");
        tick(40);
        assertTrue(stock().size() < 3, "stock: " + stock());
        assertTrue(!transfigured().isEmpty());
    }

    // /jjk mahito summon puts a transfigured human of the variant at the place, owned by the player; status answers.
    @Test
    void summonPutsAnOwnedTransfiguredHuman() throws CommandSyntaxException {
        ready("idle_transfiguration");
        assertEquals(1, run("jjk mahito summon @s lanky 0.5 64 3 0 true"));
        TransfiguredEntity t = transfigured().get(0);
        assertSame(TransfiguredEntity.Variant.LANKY, t.variant());
        assertSame(player(), t.owner());
        assertTrue(t.frozen);
        assertEquals(1, run("jjk mahito status @s"));
    }

    // /jjk mahito form sets the arm's form.
    @Test
    void formSetsTheArmsForm() throws CommandSyntaxException {
        ready("idle_transfiguration");
        assertEquals(1, run("jjk mahito form @s blade"));
        assertSame(TransfigTechnique.Form.BLADE, TransfigTechnique.form(player()));
    }

    // Self-Embodiment of Perfection (domain, held through the sign): the mob is taken in and the sure hit reaches its soul.
    @Test
    void theDomainTakesTheMobInAndHurtsIt() throws CommandSyntaxException {
        ready("idle_transfiguration");
        summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(60);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        class_1309 mob = (class_1309) find(Curses.POSSESSED_DOLL);
        assertTrue(mob.method_6032() < mob.method_6063(), "hurt: " + mob.method_6032());
    }
}
