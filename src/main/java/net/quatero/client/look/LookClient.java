package net.quatero.client.look;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.jujutsu.Look;
import net.quatero.jujutsu.NameView;
import net.minecraft.class_1068;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class LookClient {
    private LookClient() {}

    /**
     * Entity UUID to its look. Entities without an entry read as Look.State.NONE through of().
     */
    private static final Map<UUID, Look.State> STATES = new ConcurrentHashMap<>();
    private static final Map<String, class_2960> TEX = new ConcurrentHashMap<>();

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(Look.CHANNEL, (client, handler, buf, sender) -> {
            UUID uuid = buf.method_10790();
            // Java evaluates constructor arguments left to right, so the reads here follow the
            // wire order: UUID, string, boolean, boolean, string. Reordering the arguments would
            // misread the packet.
            Look.State state = new Look.State(buf.method_19772(), buf.readBoolean(), buf.readBoolean(), buf.method_19772());
            // The map is written only on the client thread. The buffer was already fully read
            // above.
            client.execute(() -> {
                // A look that reports none() is removed, not stored, so the map holds only
                // entities that have a look.
                if (state.none()) STATES.remove(uuid);
                else STATES.put(uuid, state);
            });
        });
        // Looks belong to one connection; clearing them keeps them from carrying into the next
        // server.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> STATES.clear());
        // Null means no override. It is returned whenever player.method_37908().field_9236 is
        // false.
        NameView.provider((player, orig) -> player.method_37908().field_9236 ? name(player, orig) : null);
    }

    /** The built name label for an entity, or null when its look sets no name. */
    @Nullable public static class_2561 name(class_1297 entity, class_2561 orig) {
        String spec = of(entity).name();
        // The spec is "mode|coded name", split at the first '|' only. For "2|l:A|B" the mode is
        // "2" and the raw part is "l:A|B". With no '|', including an empty spec, there is no name.
        int sep = spec.indexOf('|');
        return sep < 0 ? null : build(spec.substring(0, sep), spec.substring(sep + 1), orig);
    }

    /** Builds the display name from mode + coded spec: {@code l:text} literal, {@code k:key} translatable. */
    @Nullable public static class_2561 build(String mode, String raw, class_2561 orig) {
        // "k:" makes the rest a translation key. "l:" is stripped and the rest is literal. Any
        // other text is used literally as a whole.
        class_5250 content = raw.startsWith("k:") ? class_2561.method_43471(raw.substring(2))
            : class_2561.method_43470(raw.startsWith("l:") ? raw.substring(2) : raw);
        return switch (mode) {
            case "1" -> content; // the new name alone
            case "2" -> class_2561.method_43469("name.quatero.kenjaku.both", orig, content); // original and new name together
            // Any other mode means no name, the same as a missing '|'.
            default -> null;
        };
    }

    public static Look.State of(@Nullable class_1297 entity) {
        // Never returns null, so callers can read state fields directly.
        if (entity == null) return Look.State.NONE;
        return STATES.getOrDefault(entity.method_5667(), Look.State.NONE);
    }

    /** Override skin for an entity, or null when it should render its actual skin. */
    @Nullable
    public static class_2960 skin(class_1297 entity) {
        Look.State state = of(entity);
        if (state.skin().startsWith("tex:")) {
            // Cached per full spec string. If the mapping function yields null, ConcurrentHashMap
            // records nothing and the next call tries again.
            return TEX.computeIfAbsent(state.skin(), k -> class_2960.method_12829(k.substring(4)));
        }
        if (state.skin().startsWith("profile:")) { // borrowed player skin, resolved client-side
            // "profile:" is 8 characters, so only the UUID text is passed on.
            return profileSkin(state.skin().substring(8));
        }
        return null;
    }

    /** "slim"/"default" override when an own texture/profile dresses the model, else null. */
    @Nullable
    public static String model(class_1297 entity) {
        Look.State state = of(entity);
        // A borrowed profile decides its own arms. A "tex:" skin uses the slim flag. Anything else
        // returns null and keeps the entity's own model.
        if (state.skin().startsWith("profile:")) return profileModel(state.skin().substring(8));
        if (!state.skin().startsWith("tex:")) return null;
        return state.slim() ? "slim" : "default";
    }

    /** A real player's downloaded skin, falling back to the default skin when it is not on the client. */
    public static class_2960 profileSkin(String uuid) {
        UUID u;
        // A malformed UUID falls back instead of throwing during rendering.
        try { u = UUID.fromString(uuid); } catch (IllegalArgumentException e) { return class_1068.method_4649(); }
        class_634 conn = class_310.method_1551().method_1562();
        class_640 entry = conn == null ? null : conn.method_2871(u);
        // With no connection or no listing entry for the UUID, the fallback is chosen from the
        // UUID itself.
        return entry != null ? entry.method_2968() : class_1068.method_4648(u);
    }

    /** Slim/default arms for a borrowed profile skin. */
    public static String profileModel(String uuid) {
        UUID u;
        // A malformed UUID gets default arms.
        try { u = UUID.fromString(uuid); } catch (IllegalArgumentException e) { return "default"; }
        class_634 conn = class_310.method_1551().method_1562();
        class_640 entry = conn == null ? null : conn.method_2871(u);
        return entry != null ? entry.method_2977() : class_1068.method_4647(u);
    }

    public static boolean stitches(class_1297 entity) {
        return of(entity).stitches();
    }
}
