// Stand-in for Minecraft's AbstractClientPlayerEntity (net.minecraft.client.network.AbstractClientPlayerEntity), for the build and the start example: a player as the client sees it, with the skin from the player list.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    public final class_638 clientWorld;

    public class_742(class_638 world, GameProfile profile) {
        super(world, world.method_43126(), 0f, profile);
        this.clientWorld = world;
    }

    protected class_640 getPlayerListEntry() {
        class_634 handler = class_310.method_1551() == null ? null : class_310.method_1551().method_1562();
        return handler == null ? null : handler.method_2871(method_5667());
    }

    public class_2960 method_3117() {
        class_640 entry = getPlayerListEntry();
        return entry == null ? class_1068.method_4648(method_5667()) : entry.method_2968();
    }

    /** How much wider the view is: for flying and for movement speed over the walking speed (0.1). */
    public float method_3118() {
        float f = method_31549().field_7479 ? 1.1f : 1f;
        f *= ((float) method_26825(class_5134.field_23719) / 0.1f + 1f) / 2f;
        return Float.isNaN(f) || Float.isInfinite(f) ? 1f : f;
    }

    public String method_3121() {
        class_640 entry = getPlayerListEntry();
        return entry == null ? class_1068.method_4647(method_5667()) : entry.method_2977();
    }
}
