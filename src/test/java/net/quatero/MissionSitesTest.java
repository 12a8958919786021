package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.quatero.survival.mission.MissionGen;
import net.quatero.survival.mission.MissionSpec;
import net.quatero.survival.mission.SiteRegistry;
import net.quatero.survival.mission.Stage;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class MissionSitesTest {
    // The mission_sites table sites a board's missions on both shipped stages, each of which Stage.create builds.
    @Test
    void boardPicksTheShippedSites() {
        MinecraftServer s = Started.HOST.server;
        Set<String> picked = new TreeSet<>();
        for (long seed = 1; seed <= 40; seed++) {
            MissionSpec spec = MissionGen.generate(MissionSpec.Kind.EXORCISE, 2, seed);
            String site = SiteRegistry.pick(s, spec, List.of(), List.of());
            picked.add(site);
            assertNotNull(Stage.create(s, MissionGen.generate(spec.kind, spec.grade, spec.seed, site)), site);
        }
        assertEquals(Set.of("haikyo", "keidai"), picked);
    }

    // The keidai arena lists the land god, so a land god mission is sited only at keidai's gated site.
    @Test
    void landGodIsSitedAtKeidai() {
        Set<String> picked = new TreeSet<>();
        for (long seed = 1; seed <= 40; seed++)
            picked.add(SiteRegistry.pick(Started.HOST.server, MissionGen.generate(MissionSpec.Kind.EXORCISE, 5, seed, "haikyo"), List.of(), List.of()));
        assertEquals(Set.of("keidai"), picked);
    }
}
