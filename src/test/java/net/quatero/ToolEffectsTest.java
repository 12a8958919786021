package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static net.quatero.Started.player;
import static net.quatero.Started.run;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.quatero.survival.tool.ToolCatalogue;
import net.quatero.survival.tool.ToolEffect;
import net.quatero.survival.tool.Tools;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class ToolEffectsTest {
    // Playful Cloud's hit bonus counts the attacker's Speed (not Strength): +20% a level, +30% more without a technique.
    @Test
    void playfulCloudCountsSpeedNotStrength() throws CommandSyntaxException {
        // The player first: Started starts the mod, which fills the catalogue, when this test runs alone.
        class_3222 p = player();
        ToolEffect cloud = Tools.effect(ToolCatalogue.get(ToolCatalogue.PLAYFUL_CLOUD));
        run("jjk technique set @s quatero:limitless");
        try {
            p.method_6092(new class_1293(class_1294.field_5910, 200, 0));
            assertEquals(1f, cloud.outMul(p, p), 1e-6f);
            p.method_6092(new class_1293(class_1294.field_5904, 200, 0));
            assertEquals(1.2f, cloud.outMul(p, p), 1e-6f);
            run("jjk technique clear @s");
            assertEquals(1.5f, cloud.outMul(p, p), 1e-6f);
        } finally {
            p.method_6016(class_1294.field_5904);
            p.method_6016(class_1294.field_5910);
        }
    }
}
