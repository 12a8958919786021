package net.quatero;

import static org.junit.jupiter.api.Assertions.assertSame;
import static net.quatero.Started.HOST;
import static net.quatero.Started.player;

import net.quatero.jujutsu.BlockCutter;
import net.quatero.technique.gojo.GojoModule;
import net.minecraft.class_1928;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

class BlockCutterTest {
    private static final class_2338 AT = new class_2338(40, 70, 40);

    /** Puts dirt at AT, queues a cut there (Gojo's rule allows any block) and runs one tick; gives the world. */
    private static class_3218 cutDirt(boolean byPlayer) {
        class_3218 w = player().method_51469();
        w.method_8501(AT, class_2246.field_10566.method_9564());
        BlockCutter.enqueue(w, AT, byPlayer ? player() : null, BlockCutter.DUST, GojoModule.BLOCK_RULE);
        HOST.tick();
        return w;
    }

    // A cut attributed to a player who may not change the world (allowModifyWorld off) leaves the block.
    @Test
    void aPlayerWhoMayNotBuildCutsNothing() {
        player().method_31549().field_7476 = false;
        try {
            assertSame(class_2246.field_10566, cutDirt(true).method_8320(AT).method_26204());
        } finally {
            player().method_31549().field_7476 = true;
        }
    }

    // An ambient cut (no player) follows doMobGriefing: off leaves the block, on cuts it.
    @Test
    void anAmbientCutFollowsMobGriefing() {
        class_1928.class_4310 griefing = HOST.server.method_3767().method_20746(class_1928.field_19388);
        try {
            griefing.method_20758(false, HOST.server);
            assertSame(class_2246.field_10566, cutDirt(false).method_8320(AT).method_26204());
            griefing.method_20758(true, HOST.server);
            assertSame(class_2246.field_10124, cutDirt(false).method_8320(AT).method_26204());
        } finally {
            griefing.method_20758(true, HOST.server);
        }
    }
}
