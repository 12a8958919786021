package net.quatero;

import static net.quatero.Started.HOST;
import static net.quatero.Started.player;
import static net.quatero.Started.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.quatero.survival.Grades;
import net.quatero.survival.SurvivalModule;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class AdvancementTest {
    // Awakening (Birth.grant) and a promotion past G4 (Grades.announce) complete the shipped advancements' one criterion.
    @Test
    void awakenAndPromotionGrantAdvancements() throws CommandSyntaxException {
        // A player born to survival (no technique, a fresh record): an earlier test may have left one awakened or with a technique.
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        run("jjk awaken @s quatero:limitless");
        assertTrue(done(player(), SurvivalModule.ADV_AWAKEN));
        run("jjk grade set @s 2");
        assertTrue(done(player(), Grades.ADV_G3));
    }

    // A player's awakening is announced to every player in the game's chat line, and what it made is saved with its data.
    @Test
    void anAdvancementIsAnnouncedAndKept() {
        HOST.run("join Dana");
        try {
            List<String> out = HOST.run("jjk awaken Dana");
            assertTrue(out.contains("[Tester] Dana has made the advancement [Awakening]"), out.toString());
            HOST.run("leave Dana");
            HOST.run("join Dana");
            assertTrue(done(HOST.server.method_3760().getPlayer("Dana"), SurvivalModule.ADV_AWAKEN));
        } finally {
            HOST.run("leave Dana");
        }
    }

    private static boolean done(class_3222 p, class_2960 id) {
        return p.method_14236().method_12882(HOST.server.method_3851().method_12896(id)).method_740();
    }
}
