package net.quatero.client;

import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.quatero.Quatero;
import net.quatero.survival.mission.CursedObject;
import net.quatero.technique.tsukumo.BlackHoleEntity;
import net.quatero.technique.tsukumo.TsukumoModule;
import net.quatero.technique.tsukumo.client.StarVolume;
import net.minecraft.class_1297;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Client frames with a GeckoLib entity, and with the mod's own GL code, in view. */
class ClientFrameTest {
    @Test
    void aGeckoLibEntityIsDrawnWithItsModelsBones() {
        // In view of the spawn, looking south (earlier tests may have moved the player).
        ClientStarted.toSpawn();
        assertEquals(List.of("Summoned new Cursed Object"), run("summon quatero:cursed_object 3 64 6", 3));
        try {
            // The renderer baked geo/cursed_object.geo.json and hid the bones a shut object hides.
            BakedGeoModel model = GeckoLibCache.getBakedModels().get(Quatero.id("geo/cursed_object.geo.json"));
            assertFalse(model.getBone("torn").orElseThrow().isHidden());
            assertTrue(model.getBone("bands").orElseThrow().isHidden());
        } finally {
            remove(CursedObject.class);
        }
    }

    @Test
    void theBlackHoleCopiesTheFrameThroughGl() {
        ClientStarted.toSpawn();
        int depthGrabs = StarVolume.depthGrabs;
        // Built with disableSummon(), so added as the technique adds it.
        BlackHoleEntity hole = TsukumoModule.BLACK_HOLE.method_5883(player().method_51469());
        hole.method_5808(0.5, 66, 8, 0f, 0f);
        player().method_51469().method_8649(hole);
        for (int i = 0; i < 3; i++) ClientStarted.HOST.tick();
        try {
            // StarVolume blits the scene and reads glGetError on the client's GL context each frame.
            assertTrue(StarVolume.depthGrabs > depthGrabs);
        } finally {
            remove(BlackHoleEntity.class);
            player().method_6033(player().method_6063());
        }
    }

    /** Removes the summoned entities of that class, and lets the client see them go. */
    private static void remove(Class<? extends class_1297> type) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : player().method_51469().entities()) if (type.isInstance(e)) found.add(e);
        found.forEach(class_1297::method_31472);
        ClientStarted.HOST.tick();
    }
}
