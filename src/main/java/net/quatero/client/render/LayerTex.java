package net.quatero.client.render;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/** Best-effort: pull the texture a render layer draws by parsing its string form. Results are cached per layer. */
@Environment(EnvType.CLIENT)
public final class LayerTex {
    private LayerTex() {}

    /**
     * Layers are matched by identity, not equals.
     */
    private static final Map<class_1921, class_2960> CACHE = new IdentityHashMap<>();
    private static final class_2960 NONE = new class_2960("quatero", "none");
    private static final Pattern TEX = Pattern.compile(
            "texture\\[Optional\\[([a-z0-9_.\\-]+:[a-z0-9_.\\-/]+)\\]");

    /** The layer's main texture, or null if it can't be pulled. */
    @Nullable
    public static class_2960 of(class_1921 layer) {
        class_2960 t = CACHE.get(layer);
        if (t == null) {
            // NONE marks a failed lookup, so each layer's string is parsed at most once and a null
            // from the map always means "not yet looked up".
            t = NONE;
            try {
                Matcher m = TEX.matcher(layer.toString());
                if (m.find()) {
                    t = new class_2960(m.group(1));
                }
            } catch (RuntimeException ignored) {
                // A malformed identifier is cached as NONE, just like a string with no match.
                t = NONE;
            }
            CACHE.put(layer, t);
        }
        return t == NONE ? null : t;
    }
}
