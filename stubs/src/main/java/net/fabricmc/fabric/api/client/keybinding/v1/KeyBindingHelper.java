// Stand-in for Fabric API's KeyBindingHelper (net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper): mod key bindings, and the key each is bound to.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KeyBindingHelper {
    private static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        KEYS.add(keyBinding);
        return keyBinding;
    }

    /** The key keyBinding is bound to now (its bound key, not its default). */
    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return keyBinding.field_1655;
    }

    /** For the client stand-in's options: the mod key bindings, in registration order. */
    public static List<class_304> registered() {
        return Collections.unmodifiableList(KEYS);
    }
}
