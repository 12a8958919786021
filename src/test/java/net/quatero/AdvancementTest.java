package net.quatero;

import static net.quatero.Started.player;
import static net.quatero.Started.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.survival.Grades;
import net.quatero.survival.SurvivalModule;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

class AdvancementTest {
    // Awakening (Birth.grant) and a promotion past G4 (Grades.announce) complete the shipped advancements' one criterion.
    @Test
    void awakenAndPromotionGrantAdvancements() throws CommandSyntaxException {
        // A player born to survival (no technique, a fresh record): an earlier test may have left one awakened or with a technique.
        run("jjk technique clear @s");
        run("jjk progress reset @s");
        run("jjk awaken @s quatero:limitless");
        assertTrue(done(SurvivalModule.ADV_AWAKEN));
        run("jjk grade set @s 2");
        assertTrue(done(Grades.ADV_G3));
    }

    private static boolean done(class_2960 id) {
        return player().method_14236().method_12882(Started.HOST.server.method_3851().method_12896(id)).method_740();
    }
}
