/*
 * Registers the mod's creative tab and fills it by walking SECTIONS in order, appending the items
 * that section() returns for each name. section() maps each fixed section name to items taken from
 * other content classes and throws for any other name. The icon and entries are suppliers, so the
 * items are looked up when the game builds the tab, not when init runs.
 */
package net.quatero;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.quatero.jujutsu.CreativeTools;
import net.quatero.jujutsu.Duel;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.Curses2;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.tool.ToolCatalogue;
import net.quatero.survival.tool.Tools;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.dagon.DagonModule;
import net.quatero.technique.geto.GetoModule;
import net.quatero.technique.gojo.GojoModule;
import net.quatero.technique.quatero.QuateroModule;
import net.quatero.technique.higuruma.HigurumaModule;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.kenjaku.KenjakuModule;
import net.quatero.technique.mahito.MahitoModule;
import net.quatero.technique.megumi.MegumiModule;
import net.quatero.technique.naoya.NaoyaModule;
import net.quatero.technique.okkotsu.OkkotsuModule;
import net.quatero.technique.sukuna.SukunaModule;
import net.quatero.technique.tsukumo.TsukumoModule;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

/**
 * Mod のクリエイティブタブ。SECTIONS の順に各節のアイテムを並べる。
 */
public final class QuateroTab {
    /**
     * Private constructor; the class only holds static members.
     */
    private QuateroTab() {}

    /**
     * 節の並び = タブ内の並び。
     */
    public static final String[] SECTIONS = {
        "tools", "cursedTools", "materials", "relics", "food",
        "eggCurses", "eggBosses", "eggSorcerers"
    };

    /** 意図してタブに載せないアイテム。 */
    public static final Set<String> LEFT_OUT = Set.of("jogo_head", "megumi_hair");

    /** 登録済みのタブ。 */
    public static class_1761 GROUP;

    /**
     * Assigns GROUP, which stays null until this runs.
     */
    public static void init() {
        GROUP = class_2378.method_10230(class_7923.field_44687, Quatero.id("main"),
                FabricItemGroup.builder()
                        .method_47321(class_2561.method_43471("itemGroup.quatero.main"))
                        .method_47320(() -> new class_1799(Curses.SUKUNA_FINGER))
                        .method_47317((ctx, entries) -> {
                            // Sections are added in the order of the SECTIONS array, and items in
                            // each section's list order.
                            for (final String section : SECTIONS) {
                                for (final class_1792 item : section(section)) entries.method_45421(item);
                            }
                        })
                        .method_47324());
    }

    /** 節の中身。未知の節名は例外になる。 */
    public static List<class_1792> section(final String id) {
        // Builds a new list on each call, so a caller can change it without affecting the tab.
        final List<class_1792> items = new ArrayList<>();
        switch (id) {
            // ---- 道具 ----
            case "tools" -> items.addAll(List.of(
                    Terminal.ITEM,
                    CreativeTools.BOOK_ITEM,
                    CreativeTools.GRADE_ITEM,
                    Duel.TALISMAN,
                    BloodModule.PACK_EMPTY,
                    BloodModule.PACK));

            // ---- 呪具 ----
            case "cursedTools" -> {
                // Catalogue items come first, then the nail and the katana.
                items.addAll(ToolCatalogue.items());
                items.add(Tools.NAIL_ITEM);
                items.add(OkkotsuModule.KATANA);
            }

            // ---- 材料 ----
            case "materials" -> {
                // Basic materials are placed before patterns, each array's order kept as returned.
                items.addAll(List.of(Tools.basics()));
                items.addAll(List.of(Tools.patterns()));
            }

            // ---- 指・核・ボスの部位 ----
            case "relics" -> {
                items.addAll(List.of(Curses.SUKUNA_FINGER,
                        JogoModule.JOGO_CORE,
                        DagonModule.DAGON_CORE));
                // Boss parts follow the finger and the two cores.
                items.addAll(List.of(Tools.bossParts()));
            }

            // ---- 食べ物 ----
            case "food" -> items.add(Curses.BEKKO_AME);

            case "eggCurses" -> {
                items.addAll(List.of(Curses.eggs()));
                items.addAll(List.of(Curses2.eggs()));
            }
            case "eggBosses" -> items.addAll(List.of(Bosses.JOGO_EGG, Bosses.DAGON_EGG,
                    MahitoModule.MAHITO_SPAWN_EGG));
            case "eggSorcerers" -> items.addAll(List.of(
                    GojoModule.GOJO_SPAWN_EGG,
                    GetoModule.GETO_SPAWN_EGG,
                    NaoyaModule.NAOYA_SPAWN_EGG,
                    SukunaModule.SUKUNA_SPAWN_EGG,
                    QuateroModule.QUATERO_SPAWN_EGG,
                    HigurumaModule.HIGURUMA_SPAWN_EGG,
                    OkkotsuModule.OKKOTSU_SPAWN_EGG,
                    TsukumoModule.TSUKUMO_SPAWN_EGG,
                    BloodModule.CHOSO_SPAWN_EGG,
                    KenjakuModule.KENJAKU_SPAWN_EGG,
                    MegumiModule.MAHORAGA_SPAWN_EGG));
            // A name added to SECTIONS without a matching case makes building the tab throw here,
            // with the name as the message.
            default -> throw new IllegalArgumentException(id);
        }
        return items;
    }
}
