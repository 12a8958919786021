package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.tool.Tools;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class CurseLootTest {
    // A wild kuchisake killed by a player rolls quatero:entities/kuchisake: quatero:exorcised passes and a player's
    // first boss part always comes (quatero:boss_part).
    @Test
    void exorcisedBossDropsItsPart() {
        class_3222 p = Started.player();
        List<class_1792> drops = killWildKuchisake(p.method_48923().method_48802(p));
        assertTrue(drops.contains(Tools.KUCHISAKE_BLADE), drops.toString());
    }

    // With no exorcist credited (a plain kill), quatero:exorcised refuses every pool.
    @Test
    void noExorcistNoDrop() {
        assertEquals(List.of(), killWildKuchisake(Started.player().method_48923().method_48830()));
    }

    /** Spawns a wild kuchisake by the player, lets it die from the source, and gives the items dropped. */
    private static List<class_1792> killWildKuchisake(class_1282 source) {
        class_3222 p = Started.player();
        class_3218 w = p.method_51469();
        CurseEntity c = Curses.KUCHISAKE.method_5883(w);
        c.method_5808(p.method_23317() + 2, p.method_23318(), p.method_23321(), 0, 0);
        c.setWild(true);
        w.method_8649(c);
        c.method_6078(source);
        c.method_31472();
        List<class_1792> out = new ArrayList<>();
        for (class_1297 e : w.entities())
            if (e instanceof class_1542 item) { out.add(item.method_6983().method_7909()); item.method_31472(); }
        return out;
    }
}
