// Stand-in for Minecraft's GameOptions (net.minecraft.client.option.GameOptions), for the build and the start example: the vanilla key bindings and the option values the project reads.
package net.minecraft;

/**
 * Every option starts at its default and nothing is read from or written to a file, unlike the
 * game's options, which load the player's options.txt when made and save changes back to it.
 */
public class class_315 {
    private static final class_3675.class_307 KEY = class_3675.class_307.field_1668;
    private static final class_3675.class_307 MOUSE = class_3675.class_307.field_1672;

    public final class_304 field_1894 = new class_304("key.forward", KEY, 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", KEY, 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", KEY, 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", KEY, 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", KEY, 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", KEY, 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", KEY, 341, "key.categories.movement");
    public final class_304 field_1822 = new class_304("key.inventory", KEY, 69, "key.categories.inventory");
    public final class_304 field_1831 = new class_304("key.swapOffhand", KEY, 70, "key.categories.inventory");
    public final class_304 field_1869 = new class_304("key.drop", KEY, 81, "key.categories.inventory");
    public final class_304 field_1904 = new class_304("key.use", MOUSE, 1, "key.categories.gameplay");
    public final class_304 field_1886 = new class_304("key.attack", MOUSE, 0, "key.categories.gameplay");
    public final class_304 field_1871 = new class_304("key.pickItem", MOUSE, 2, "key.categories.gameplay");
    public final class_304 field_1890 = new class_304("key.chat", KEY, 84, "key.categories.multiplayer");
    public final class_304 field_1907 = new class_304("key.playerlist", KEY, 258, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", KEY, 47, "key.categories.multiplayer");
    public final class_304 field_26845 = new class_304("key.socialInteractions", KEY, 80, "key.categories.multiplayer");
    public final class_304 field_1835 = new class_304("key.screenshot", KEY, 291, "key.categories.misc");
    public final class_304 field_1824 = new class_304("key.togglePerspective", KEY, 294, "key.categories.misc");
    public final class_304 field_1816 = new class_304("key.smoothCamera", KEY, -1, "key.categories.misc");
    public final class_304 field_1836 = new class_304("key.fullscreen", KEY, 300, "key.categories.misc");
    public final class_304 field_1906 = new class_304("key.spectatorOutlines", KEY, -1, "key.categories.misc");
    public final class_304 field_1844 = new class_304("key.advancements", KEY, 76, "key.categories.misc");
    public final class_304 field_1879 = new class_304("key.saveToolbarActivator", KEY, 67, "key.categories.creative");
    public final class_304 field_1874 = new class_304("key.loadToolbarActivator", KEY, 88, "key.categories.creative");
    public final class_304[] field_1852 = new class_304[9];

    public boolean field_1842;
    public boolean field_1866;
    private class_5498 perspective = class_5498.field_26664;
    private class_4063 cloudRenderMode = class_4063.FANCY;
    private int viewDistance = 12;
    private final class_7172<Integer> fov = new class_7172<>("fov", 70);
    private final class_7172<class_1659> chatVisibility = new class_7172<>("chatVisibility", class_1659.FULL);
    private final class_7172<Double> chatScale = new class_7172<>("chatScale", 1.0);
    private final class_7172<class_1306> mainArm = new class_7172<>("mainArm", class_1306.field_6183);
    private final class_7172<class_4061> attackIndicator = new class_7172<>("attackIndicator", class_4061.CROSSHAIR);
    private final class_7172<Boolean> entityShadows = new class_7172<>("entityShadows", true);
    private final class_7172<Boolean> hideLightningFlashes = new class_7172<>("hideLightningFlashes", false);

    public class_315() {
        for (int i = 0; i < 9; i++) field_1852[i] = new class_304("key.hotbar." + (i + 1), KEY, 49 + i, "key.categories.inventory");
    }

    public class_5498 method_31044() { return perspective; }

    public void setPerspective(class_5498 perspective) { this.perspective = perspective; }

    public class_4063 method_1632() { return cloudRenderMode; }

    public int method_38521() { return viewDistance; }

    public class_7172<Integer> method_41808() { return fov; }

    public class_7172<class_1659> method_42539() { return chatVisibility; }

    public class_7172<Double> method_42554() { return chatScale; }

    public class_7172<class_1306> method_42552() { return mainArm; }

    public class_7172<class_4061> method_42565() { return attackIndicator; }

    public class_7172<Boolean> method_42435() { return entityShadows; }

    public class_7172<Boolean> method_41784() { return hideLightningFlashes; }
}
