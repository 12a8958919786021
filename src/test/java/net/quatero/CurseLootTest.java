package net.quatero;

import static net.quatero.Started.player;
import static net.quatero.Started.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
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
    // A wild eye lord killed by an awakened player rolls quatero:entities/eye_lord: quatero:exorcised passes and a
    // player's first boss part always comes (quatero:boss_part).
    @Test
    void exorcistGetsTheBossPart() throws CommandSyntaxException {
        run("jjk awaken @s quatero:limitless");
        class_3222 p = player();
        List<class_1792> drops = killWildEyeLord(p.method_48923().method_48802(p));
        assertTrue(drops.contains(Tools.EYE_LORD_EYE), drops.toString());
    }

    // Killed with no exorcist to credit, quatero:exorcised refuses every pool.
    @Test
    void noExorcistNoDrop() {
        assertEquals(List.of(), killWildEyeLord(player().method_48923().method_48830()));
    }

    /** A wild eye lord beside the player, hit by the source until it dies; the items dropped. */
    private static List<class_1792> killWildEyeLord(class_1282 source) {
        // Only its drops are counted: what earlier tests left lying goes first.
        Started.clearEntities();
        class_3218 w = player().method_51469();
        CurseEntity c = Curses.EYE_LORD.method_5883(w);
        c.method_5808(player().method_23317() + 2, player().method_23318(), player().method_23321(), 0, 0);
        c.setWild(true);
        w.method_8649(c);
        for (int i = 0; i < 30 && c.method_6032() > 0; i++) {
            c.method_5643(source, 50f);
            Started.HOST.tick();
        }
        assertEquals(0f, c.method_6032());
        List<class_1792> out = new ArrayList<>();
        for (class_1297 e : w.entities())
            if (e instanceof class_1542 item) { out.add(item.method_6983().method_7909()); item.method_31472(); }
        return out;
    }
}
