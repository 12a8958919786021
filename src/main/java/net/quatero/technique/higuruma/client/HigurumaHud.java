package net.quatero.technique.higuruma.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.higuruma.SentencingTechnique;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Higuruma HUD rows (sword / conformity / toolkit / gavel tell). */
@Environment(EnvType.CLIENT)
public final class HigurumaHud {

    private HigurumaHud() {}

    static int sword, conf, tool; // tick counts from the last STATE read, counted down from its timestamp
    /**
     * Starts at 3, above the tell's limit of 2, so no gavel row shows before the first STATE read.
     */
    static int gavel = 3;
    static boolean paused;
    static double readAt;

    static void read(int sword, boolean paused, int conf, int tool, int gavel) {
        HigurumaHud.sword = sword;
        HigurumaHud.paused = paused;
        HigurumaHud.conf = conf;
        HigurumaHud.tool = tool;
        HigurumaHud.gavel = gavel;
        HigurumaHud.readAt = ClientState.now();
    }

    /**
     * Example: a read of 50 ticks checked 10 ticks after readAt leaves 40 ticks, shown as 2; ceil
     * shows a single remaining tick as 1.
     */
    static int left(int read) {
        // seconds left, extrapolated from the read's timestamp.
        return (int) Math.ceil(Math.max(0, read - (ClientState.now() - readAt)) / 20.0);
    }

    public static int draws; // render calls that drew the panel
    // rows drawn in the Higuruma panel + whether the gavel tell showed.
    public static int rowsShown;
    public static boolean gavelShown;

    // "hudgavel" in the comma-separated quatero.fb1237Break property shows the gavel row for any technique.
    static final boolean FAKE_NO_GUARD =
            java.util.Set.copyOf(java.util.List.of(System.getProperty("quatero.fb1237Break", "").split(",")))
                    .contains("hudgavel");

    static void render(class_332 ctx, float td) {
        class_310 c = class_310.method_1551();
        // Reset on every call, so the counters describe this frame even when the method returns
        // early.
        rowsShown = 0; gavelShown = false;
        // hidden inside a court domain and when the vanilla HUD is hidden.
        if (c.field_1724 == null || ClientState.domain instanceof CourtDomain || c.field_1690.field_1842) return;
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        if (sword > 0 && left(sword) > 0) rows.add(new Object[]{class_2561.method_43469(
                "hud.quatero.higuruma.sword", left(sword)).getString()
                + (paused ? class_2561.method_43471("hud.quatero.higuruma.paused").getString() : ""),
                0xFFE05A4A});
        if (conf > 0 && left(conf) > 0) rows.add(new Object[]{class_2561.method_43469(
                "hud.quatero.higuruma.conf", left(conf)).getString(), 0xFFE9A84A});
        if (tool > 0 && left(tool) > 0) rows.add(new Object[]{class_2561.method_43469(
                "hud.quatero.higuruma.tool", left(tool)).getString(), 0xFFE9A84A});
        // the gavel tell, only while no sword timer runs.
        if (gavel <= 2 && sword <= 0
                && (FAKE_NO_GUARD || SentencingTechnique.ID.equals(ClientState.technique))) {
            rows.add(new Object[]{class_2561.method_43469("hud.quatero.higuruma.gavel",
                    class_2561.method_43471("hud.quatero.higuruma.gavel." + gavel)).getString(), 0xFFE9C46A});
            gavelShown = true;
        }
        rowsShown = rows.size();
        if (rows.isEmpty()) return;
        class_327 tr = c.field_1772;
        int w = 0;
        for (Object[] r : rows) w = Math.max(w, tr.method_1727((String) r[0]));
        int bw = w + 16;
        // 11 px per row plus 6 px of padding; three rows give a 39 px tall panel.
        int bh = rows.size() * 11 + 6;
        // The panel is anchored bottom-right, 8 px from the right edge and 34 px above the bottom.
        int bx = ctx.method_51421() - 8 - bw;
        int by = ctx.method_51443() - 34 - bh;
        // The panel border takes the colour of the first row.
        TrialScreen.panel(ctx, bx, by, bw, bh, (Integer) rows.get(0)[1]);
        for (int i = 0; i < rows.size(); i++)
            ctx.method_25303(tr, (String) rows.get(i)[0], bx + 9, by + 4 + i * 11, (Integer) rows.get(i)[1]);
        draws++;
    }
}
