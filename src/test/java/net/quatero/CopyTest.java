package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.quatero.Started.*;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.quatero.domain.DomainManager;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.okkotsu.Copies;
import net.quatero.technique.okkotsu.CopyData;
import net.quatero.technique.okkotsu.CopyTechnique;
import net.minecraft.class_1309;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CopyTest {
    @AfterEach
    void cleanUp() throws CommandSyntaxException {
        CopyTechnique.data(player()).copies.clear();
        CopyTechnique.data(player()).bites.clear();
        Started.cleanUp();
    }

    private static List<String> copies() {
        return CopyTechnique.data(player()).copies.stream().map(e -> e.id().toString()).toList();
    }

    // /jjk copy add stores a copied technique once, list counts the copies, remove releases one.
    @Test
    void addListAndRemoveACopy() throws CommandSyntaxException {
        ready("copy");
        assertEquals(1, run("jjk copy add @s quatero:shrine"));
        assertEquals(0, run("jjk copy add @s quatero:shrine"));
        assertEquals(0, run("jjk copy add @s quatero:nothing"));
        assertEquals(List.of("quatero:shrine"), copies());
        assertEquals(1, run("jjk copy list @s"));
        assertEquals(1, run("jjk copy remove @s quatero:shrine"));
        assertEquals(0, run("jjk copy list @s"));
    }

    // /jjk copy bites sets how many bites of a technique Rika has taken; 0 forgets them.
    @Test
    void bitesAreSetAndForgotten() throws CommandSyntaxException {
        CopyData d = CopyTechnique.data(player());
        run("jjk copy bites @s quatero:tide 3");
        assertEquals(3, d.bites.get("quatero:tide"));
        run("jjk copy bites @s quatero:tide 0");
        assertFalse(d.bites.containsKey("quatero:tide"));
    }

    // /jjkcopy release <index> lets the player give up a copy; an index past the list is refused.
    @Test
    void theReleaseCommandGivesUpACopy() throws CommandSyntaxException {
        ready("copy");
        run("jjk copy add @s quatero:volcano");
        assertEquals(0, run("jjkcopy release 3"));
        assertEquals(1, run("jjkcopy release 0"));
        assertTrue(copies().isEmpty());
    }

    // A full card left unanswered times out: the oldest copy is released and the server ticks on.
    @Test
    void anUnansweredFullCardReleasesTheOldestCopy() throws CommandSyntaxException {
        ready("copy");
        List<String> ids = List.of("shrine", "volcano", "tide", "limitless", "ten_shadows", "star_rage",
                "projection", "blood_manipulation");
        int slots = Copies.slots(player());
        for (int i = 0; i <= slots; i++) run("jjk copy add @s quatero:" + ids.get(i));
        tick(210);
        assertEquals(slots, copies().size());
        assertFalse(copies().contains("quatero:shrine"));
    }

    // Rika (skill_4 held) manifests beside the caster.
    @Test
    void rikaManifestsOnTheHeldKey() throws CommandSyntaxException {
        ready("copy");
        run("jjk cast @s skill_4 60");
        tick(62);
        assertNotNull(CopyTechnique.rika(player()));
    }

    // /jjk copy rika summon brings Rika in full manifestation; end sends her back.
    @Test
    void theRikaCommandSummonsAndEndsTheFullManifestation() throws CommandSyntaxException {
        ready("copy");
        assertEquals(1, run("jjk copy rika @s summon"));
        assertTrue(CopyTechnique.full(player()));
        assertNotNull(CopyTechnique.rika(player()));
        run("jjk copy rika @s end");
        tick(20);
        assertFalse(CopyTechnique.full(player()));
        assertNull(CopyTechnique.rika(player()));
    }

    // Authentic Mutual Love (domain, held through the sign): the mob is taken in and the sure hit reaches it.
    @Test
    void theDomainTakesTheMobInAndHurtsIt() throws CommandSyntaxException {
        ready("copy");
        summon("quatero:possessed_doll", 4);
        run("jjk cast @s domain 40");
        tick(60);
        assertEquals(DomainManager.WORLD, player().method_51469().method_27983());
        class_1309 mob = (class_1309) find(Curses.POSSESSED_DOLL);
        assertTrue(mob.method_6032() < mob.method_6063(), "hurt: " + mob.method_6032());
    }
}
