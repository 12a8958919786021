// Stand-in for Minecraft's PlayerListEntry (net.minecraft.client.network.PlayerListEntry), for the build and the start example: a player in the tab list, with the default skin for their id (no skins are downloaded).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }

    public class_2960 method_2968() { return class_1068.method_4648(profile.getId()); }

    public String method_2977() { return class_1068.method_4647(profile.getId()); }
}
