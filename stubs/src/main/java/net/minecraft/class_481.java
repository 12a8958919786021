// Stand-in for Minecraft's CreativeInventoryScreen (net.minecraft.client.gui.screen.ingame.CreativeInventoryScreen), for the start example: the inventory screen in creative, its tabs the registered item groups (each drawn as its icon along the top), the selected tab's name and its display stacks in a grid of 9 by 5, scrolled by the mouse wheel; a click on a tab selects it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_481 extends class_465<class_1723> {
    /** The tab the screen shows; kept between openings, as the game keeps it. */
    private static class_1761 selectedTab;
    private final List<class_1761> tabs = new ArrayList<>();
    private List<class_1799> stacks = List.of();
    private int scrollRow;

    public class_481(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43473());
        this.field_2792 = 195;
        this.field_2779 = 136;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        tabs.clear();
        for (class_1761 tab : class_7923.field_44687) tabs.add(tab);
        select(selectedTab != null && tabs.contains(selectedTab) ? selectedTab : tabs.isEmpty() ? null : tabs.get(0));
    }

    private void select(class_1761 tab) {
        selectedTab = tab;
        stacks = tab == null ? List.of() : tab.getDisplayStacks();
        scrollRow = 0;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        for (int i = 0; i < tabs.size(); i++) context.method_51427(tabs.get(i).getIcon(), field_2776 + i * 27 + 6, field_2800 - 28 + 9);
    }

    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        if (selectedTab != null) context.method_51439(field_22793, selectedTab.getDisplayName(), 8, 6, 0x404040, false);
        for (int i = scrollRow * 9; i < Math.min(stacks.size(), (scrollRow + 5) * 9); i++) {
            int slot = i - scrollRow * 9;
            context.method_51427(stacks.get(i), 9 + slot % 9 * 18, 18 + slot / 9 * 18);
        }
    }

    /** The slots here are the tab's display stacks, drawn above; the player's menu shows none of its own. */
    @Override
    protected void drawSlot(class_332 context, class_1735 slot) { }

    @Override
    protected class_1735 getSlotAt(double mouseX, double mouseY) { return null; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (int i = 0; i < tabs.size(); i++) {
            double x = mouseX - (field_2776 + i * 27), y = mouseY - (field_2800 - 28);
            if (button == 0 && x >= 0 && x < 26 && y >= 0 && y < 28) {
                select(tabs.get(i));
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        int rows = (stacks.size() + 8) / 9 - 5;
        scrollRow = Math.max(0, Math.min(Math.max(0, rows), scrollRow - (int) Math.signum(amount)));
        return true;
    }
}
