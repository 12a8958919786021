// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.client.network.ClientPlayerEntity), for the build and the start example: the player the client controls, moved by its input.
package net.minecraft;

public class class_746 extends class_742 {
    public final class_310 client;
    public final class_634 networkHandler;
    public class_744 field_3913;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, com.mojang.authlib.GameProfile profile) {
        super(world, profile);
        this.client = client;
        this.networkHandler = networkHandler;
        this.field_3913 = new class_743(client.field_1690);
    }

    public boolean method_3144() { return method_5765(); }

    /** The player the client controls steers by its input (tickNewAi): sideways, forward and jumping. */
    @Override
    protected void tickNewAi() {
        super.tickNewAi();
        if (client.method_1560() != this) return;
        field_6212 = field_3913.field_3907;
        field_6250 = field_3913.field_3905;
        method_6100(field_3913.field_3904);
    }

    /** Reads this tick's movement from the input. */
    public void tickInput() {
        field_3913.method_3129(method_5715(), 0.3f);
    }
}
