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

    public String method_3121() {
        class_640 entry = getPlayerListEntry();
        return entry == null ? class_1068.method_4647(method_5667()) : entry.method_2977();
    }
}
