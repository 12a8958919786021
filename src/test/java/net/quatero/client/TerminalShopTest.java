package net.quatero.client;

import static net.quatero.client.ClientStarted.HOST;
import static net.quatero.client.ClientStarted.player;
import static net.quatero.client.ClientStarted.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.quatero.survival.Bank;
import net.quatero.survival.client.MissionUi;
import net.minecraft.class_1661;
import org.junit.jupiter.api.Test;

class TerminalShopTest {
    // The terminal's key opens its screen; TAB goes to the shop, ENTER buys the selected good.
    @Test
    void enterOnTheShopTabBuysTheSelectedGood() {
        run("jjk technique set @s quatero:limitless", 1);
        run("jjk terminal give @s", 1);
        run("jjk money @s set 100000", 1);
        run("key key.quatero.terminal", 3);
        try {
            assertEquals("screen: TerminalScreen", run("screen", 0).get(0));
            run("screen key TAB", 3);
            MissionUi.Good good = MissionUi.shop.goods().get(0);
            run("screen key ENTER", 3);
            assertEquals(100000 - good.price(), Bank.balance(HOST.server, player().method_5667()));
            class_1661 inventory = player().method_31548();
            boolean has = false;
            for (int i = 0; i < inventory.method_5439(); i++) has |= inventory.method_5438(i).method_31574(good.stack().method_7909());
            assertTrue(has);
        } finally {
            HOST.client.client.method_1507(null);
            run("jjk money @s set 0", 1);
        }
    }

    // The bestiary tab (two TABs on) draws each row's grade and its name: the first row is the fly head's "Fly", and the last row's name counts beside the same text in the detail.
    @Test
    void theBestiaryTabShowsAGradeAndANameOnEveryRow() {
        run("jjk terminal give @s", 1);
        run("key key.quatero.terminal", 3);
        try {
            run("screen key TAB", 1);
            run("screen key TAB", 3);
            java.util.List<String> lines = run("screen", 0);
            long grades = lines.stream().filter(l -> l.contains("  @21,")).count();
            assertTrue(grades > 5 && lines.stream().filter(l -> l.contains("  @44,")).count() == grades, String.join("\n", lines));
            assertTrue(lines.contains("  Fly  @21,70"), String.join("\n", lines));
        } finally {
            HOST.client.client.method_1507(null);
        }
    }
}
