package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.megumi.MegumiModule;
import net.quatero.technique.megumi.ShadowData;
import net.quatero.technique.megumi.ShadowStorage;
import net.quatero.technique.megumi.Shikigami;
import net.quatero.technique.megumi.TenShadowsTechnique;
import net.minecraft.class_1309;
import net.minecraft.class_1703;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenShadowsTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        run("jjk shadows untame @s all");
        Started.cleanUp();
    }

    // /jjk shadows tame and untame set and clear a shikigami's tamed bit; an unknown one changes nothing.
    @Test
    void tameAndUntameSetTheBit() throws CommandSyntaxException {
        ShadowData d = TenShadowsTechnique.data(player());
        assertEquals(1, run("jjk shadows tame @s nue"));
        assertTrue(d.isTamed(Shikigami.NUE));
        assertEquals(0, run("jjk shadows tame @s kraken"));
        assertEquals(1, run("jjk shadows untame @s nue"));
        assertFalse(d.isTamed(Shikigami.NUE));
    }

    // Nue (skill_1 with the second flag), once tamed, is summoned and strikes the mob; untamed, the press only offers taming.
    @Test
    void aTamedNueStrikesTheMob() throws CommandSyntaxException {
        ready("ten_shadows");
        class_1309 mob = summon("quatero:possessed_doll", 4);
        run("jjk cast @s skill_1+ 1");
        tick(20);
        assertNull(find(MegumiModule.NUE));
        run("jjk shadows tame @s nue");
        tick(40);
        run("jjk cast @s skill_1+ 1");
        tick(80);
        assertNotNull(find(MegumiModule.NUE));
        assertTrue(mob.method_6032() < mob.method_6063(), "struck: " + mob.method_6032());
    }

    // /jjk shadows heal gives back the lost shikigami and their health.
    @Test
    void healGivesTheShikigamiBack() throws CommandSyntaxException {
        ShadowData d = TenShadowsTechnique.data(player());
        d.lost = Shikigami.DOG_WHITE.bit();
        d.hp[Shikigami.TOAD.ordinal()] = 0.25f;
        assertEquals(1, run("jjk shadows heal @s"));
        assertEquals(0, d.lost);
        assertEquals(1f, d.hp[Shikigami.TOAD.ordinal()]);
    }

    // Chimera Shadow Garden (domain, held through the sign) lays the garden round its anchor; a plain press ends it.
    @Test
    void theGardenOpensAndEnds() throws CommandSyntaxException {
        ready("ten_shadows");
        run("jjk cast @s domain 40");
        tick(60);
        TenShadowsTechnique.State st = TenShadowsTechnique.peek(player());
        assertNotNull(st.garden);
        assertSame(st.garden, find(MegumiModule.GARDEN_ANCHOR));
        run("jjk cast @s domain 1");
        tick(40);
        assertNull(find(MegumiModule.GARDEN_ANCHOR));
    }

    // A garden sign refused when it would pay (another garden opened in the way meanwhile) pays nothing and burns nothing out.
    @Test
    void aSignRefusedAtPayDoesNotBurnOut() throws CommandSyntaxException {
        ready("ten_shadows");
        HOST.run("join Bob");
        HOST.run("as Bob jjk technique set @s quatero:ten_shadows");
        HOST.run("as Bob jjk ce @s 100000");
        HOST.run("as Bob tp @s " + (HOME.field_1352 + 20) + " " + HOME.field_1351 + " " + HOME.field_1350);
        HOST.run("as Bob jjk cast @s domain 40");
        tick(5);
        float ce = Techniques.data(player()).ce;
        int m = mark();
        run("jjk cast @s domain 40");
        tick(20);
        HOST.run("leave Bob");
        assertTrue(told(m, "message.quatero.deny.domain"));
        assertNull(TenShadowsTechnique.peek(player()).garden);
        assertTrue(Techniques.data(player()).ce >= ce);
        assertEquals(0, Techniques.data(player()).burnout);
    }

    // Shadow storage: a stored stack picked up onto the cursor goes to the inventory when the menu closes.
    @Test
    void closingTheStorageGivesTheCursorBack() throws CommandSyntaxException {
        ready("ten_shadows");
        player().method_31548().method_5448();
        TenShadowsTechnique.data(player()).storage.set(0, new net.minecraft.class_1799(net.minecraft.class_1802.field_8229, 3));
        ShadowStorage.open(player());
        class_1703 menu = player().field_7512;
        player().field_13987.onClickSlot(menu.syncId, 0, 0, false);
        assertEquals(3, menu.getCursorStack().method_7947());
        player().field_13987.onCloseHandledScreen(menu.syncId);
        assertTrue(menu.getCursorStack().method_7960());
        assertTrue(TenShadowsTechnique.data(player()).storage.get(0).method_7960());
        assertEquals(3, player().method_31548().method_5438(0).method_7947());
        player().method_31548().method_5448();
    }
}
