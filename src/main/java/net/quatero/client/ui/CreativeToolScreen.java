/*
 * Builds one of three pickers, chosen by kind: techniques, trait toggles, or grades 0 to 6. Init
 * lays the choice buttons out in 2 or 3 columns with a row pitch that fits the height. For kind 0
 * it adds a row of skill toggles and a button that opens the trait screen. Every choice sends the
 * kind byte and a string to CreativeTools.PICK and then closes the screen. The trait list and the
 * current trait and skill states come from static hooks whose defaults are empty or false.
 * register() points CreativeTools.openScreen at this screen.
 */
package net.quatero.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.jujutsu.Cooldowns;
import net.quatero.jujutsu.CreativeTools;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/**
 * クリエイティブ用の選択画面——術式・等級・特質を選んでサーバーへ送る。
 */
@Environment(EnvType.CLIENT)
public final class CreativeToolScreen extends class_437 {

    /**
     * The kind value also selects the title and tip, and pick sends it as the first byte.
     */
    private final int kind; // 0=術式書 / 3=特質 / それ以外=等級札

    public CreativeToolScreen(int kind) {
        super(class_2561.method_43471(kind == 0 ? "item.quatero.technique_book" :
            kind == 3 ? "msg.quatero.creative.traits_title" : "item.quatero.grade_talisman"));
        this.kind = kind;
    }

    public static void register() {
        // The second lambda argument is ignored; only the kind reaches the screen.
        CreativeTools.openScreen = (k, p) -> class_310.method_1551().method_1507(new CreativeToolScreen(k));
    }

    @Override
    protected void method_25426() {
        var buttons = new ArrayList<class_4185>();
        if (kind == 0) {
            var ids = new ArrayList<>(Techniques.selectableIds());
            // Sorting by the id string keeps the button order stable between openings.
            ids.sort(Comparator.comparing(class_2960::toString));
            for (var id : ids) {
                var c = class_2561.method_43471("technique." + id.method_12836() + "." + id.method_12832());
                if (id.equals(ClientState.technique))
                    c = class_2561.method_43470("\u25B6 ").method_10852(c); // 今の術式に印を付ける
                buttons.add(class_4185.method_46430(c, b -> pick(id.toString()))
                    .method_46432(150).method_46431());
            }
            var none = class_2561.method_43471("msg.quatero.creative.none");
            buttons.add(class_4185.method_46430(
                    ClientState.technique == null ? class_2561.method_43470("\u25B6 ").method_10852(none) : none,
                    b -> pick("")).method_46432(150).method_46431());
        } else if (kind == 3) { // 特質——押すたびに有無を切り替える
            for (var id : traitIds.get()) {
                boolean on = clientTrait.test(id);
                buttons.add(class_4185.method_46430(class_2561.method_43469("msg.quatero.creative.skill_toggle",
                        class_2561.method_43471("trait.quatero." + id),
                        class_2561.method_43471(on ? "commands.quatero.skill.yes" : "commands.quatero.skill.no")),
                    b -> pickKind(3, id + (on ? ":0" : ":1"))).method_46432(150).method_46431());
            }
        } else {
            // Seven buttons, grades 0 to 6 inclusive, each sending its digit.
            for (int g = 0; g <= 6; g++) {
                final String v = String.valueOf(g);
                buttons.add(class_4185.method_46430(class_2561.method_43471("grade.quatero." + g), b -> pick(v))
                    .method_46432(150).method_46431());
            }
        }
        boolean juniorRow = kind == 0; // 術式書のみ技能切替の行を足す
        // In slim mode the layout skips the 3-column check and uses a fixed 24 pitch.
        boolean slim = ClientBreak.on("creative");
        int rows = juniorRow ? 2 : 0, bw = 150, gap = 6, top = 36;
        int avail = field_22790 - top - 4;
        int cols = 2;
        // 2 列で収まらず、画面に幅があれば 3 列
        if (!slim && need(buttons.size(), 2, rows, 21) > avail
                && field_22789 >= 3 * bw + 2 * gap + 8) {
            cols = 3;
        }
        // Ceiling division gives the number of rows.
        int rcount = (buttons.size() + cols - 1) / cols;
        int rs = slim ? 24 :
            class_3532.method_15340((avail - 26 - (juniorRow ? 4 : 0)) / Math.max(1, rcount + rows), 21, 24);
        int startX = field_22789 / 2 - (cols * bw + (cols - 1) * gap) / 2;
        int startY = slim ? Math.max(36, field_22790 / 2 - rcount * 24 / 2)
                          : Math.max(top, (field_22790 - need(buttons.size(), cols, rows, rs)) / 2);
        for (int i = 0; i < buttons.size(); i++) {
            var btn = buttons.get(i);
            // Buttons fill row by row: index i goes to column i % cols and row i / cols.
            btn.method_48229(startX + (i % cols) * (bw + gap), startY + (i / cols) * rs);
            method_37063(btn);
        }
        lastButtons = buttons.size();
        // y now points just below the grid; the toggle row and Done button are placed from it.
        int y = startY + rcount * rs + (slim ? 8 : 6);
        int colW = bw, sx = field_22789 / 2 - (2 * colW + gap) / 2;
        if (juniorRow) {
            String[] trial = {"rct", "ward", "nocd"};
            for (int t = 0; t < trial.length; t++) {
                String id = trial[t];
                // "nocd" reads Cooldowns.clientOff; the other toggles ask the clientSkill hook.
                boolean on = id.equals("nocd") ? Cooldowns.clientOff : clientSkill.test(id);
                var b = class_4185.method_46430(class_2561.method_43469("msg.quatero.creative.skill_toggle",
                    class_2561.method_43471(id.equals("nocd") ? "msg.quatero.creative.nocd" : "skill.quatero." + id),
                    class_2561.method_43471(on ? "commands.quatero.skill.yes" : "commands.quatero.skill.no")),
                    x -> pickKind(2, id + (on ? ":0" : ":1"))).method_46432(colW).method_46431();
                // The three toggles fill a 2-column grid at (0,0), (1,0) and (0,1), which leaves
                // the slot at (1,1) free.
                b.method_48229(sx + (t % 2) * (colW + gap), y + (t / 2) * (slim ? 24 : rs));
                method_37063(b);
            }
            y += slim ? 52 : 2 * rs + 4;
            // 特質画面への入口を技能切替の空き枠に置く
            if (!traitIds.get().isEmpty()) {
                var tb = class_4185.method_46430(class_2561.method_43471("msg.quatero.creative.traits"),
                    x -> class_310.method_1551().method_1507(new CreativeToolScreen(3))).method_46432(colW).method_46431();
                // y has already moved past both rows, so this steps back to the first row and down
                // one pitch, which lands in the free right-hand slot of the second row.
                tb.method_48229(sx + colW + gap, y - (slim ? 52 : 2 * rs + 4) + (slim ? 24 : rs));
                method_37063(tb);
            }
        }
        // Done sits below the toggle rows, or below the grid when there are none, and is centred
        // at 150 wide.
        method_37063(class_4185.method_46430(class_5244.field_24334, b -> method_25419())
            .method_46434(field_22789 / 2 - 75, y, 150, 20).method_46431());
    }

    /** ボタン群＋追加行＋完了ボタンに要る高さ。 */
    private static int need(int n, int cols, int extra, int pitch) {
        // The 6 is the gap under the grid, extra rows cost their pitch plus 4, and 20 is Done's
        // height.
        return (n + cols - 1) / cols * pitch + 6 + (extra > 0 ? extra * pitch + 4 : 0) + 20;
    }
    /** 特質の一覧と、特質・技能の現在の有無を外から差し込む口（既定は空・なし）。 */
    public static Supplier<List<String>> traitIds = List::of;
    /**
     * Until these hooks are assigned, every trait and skill shows as off and no trait button
     * appears.
     */
    public static Predicate<String> clientTrait = id -> false;
    public static Predicate<String> clientSkill = id -> false;
    /** 直前の init で並べた選択ボタンの数。 */
    public static int lastButtons;

    private void pick(String v) { pickKind(kind, v); }

    /**
     * The kind parameter shadows the field, so toggles on the kind-0 screen can send 2 or 3. The
     * byte is written before the string, which sets the order the packet is laid out in. The
     * screen closes after every send.
     */
    private void pickKind(int kind, String v) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(kind);
        buf.method_10814(v);
        ClientPlayNetworking.send(CreativeTools.PICK, buf);
        method_25419();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float pt) {
        method_25420(g);
        // The title is drawn at y 14 and the tip just below it at y 24.
        g.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
        g.method_27534(field_22793, class_2561.method_43471(
            kind == 0 ? "item.quatero.technique_book.tip" :
            kind == 3 ? "msg.quatero.creative.traits_tip" : "item.quatero.grade_talisman.tip"),
            field_22789 / 2, 24, 0xA0A8B0);
        super.method_25394(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean method_25421() { return false; } // 開いている間もゲームを止めない
}
