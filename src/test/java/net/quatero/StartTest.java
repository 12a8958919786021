/*
 * Checks that the mod, once Started brings up the server, registers exactly fifteen techniques by
 * path, has the gojo id in class_7923.field_41177, and builds four command roots.
 */
package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsEveryModuleAndRegistersTheCommandTrees() {
        // Started starts the mod on its first use, when this test runs alone.
        assertNotNull(Started.player());
        Set<class_2960> ids = new HashSet<>();
        for (String p : List.of("blood_manipulation", "tide", "cursed_spirit_manipulation", "limitless", "deadly_sentencing", "volcano",
                "transplant", "idle_transfiguration", "ten_shadows", "projection", "copy", "cursed_speech", "idle_death_gamble", "shrine", "star_rage"))
            ids.add(Quatero.id(p));
        // Set equality: an extra technique registered, or one of the fifteen missing, fails the
        // test, whatever the order.
        assertEquals(ids, Techniques.ids());
        assertTrue(class_7923.field_41177.method_10250(Quatero.id("gojo")));
        // getChild gives null for an absent root; the root name is the failure message, so it
        // shows which tree is missing.
        for (String root : List.of("jjk", "jujutsu", "jjkcopy", "jjkkenjaku"))
            assertNotNull(Started.HOST.server.getCommandManager().getDispatcher().getRoot().getChild(root), root);
    }
}
