// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.client.network.ClientPlayerEntity), for the build and the start example: the player the client controls, moved by its input, with the health the server sends.
package net.minecraft;

public class class_746 extends class_742 {
    public final class_310 client;
    public final class_634 networkHandler;
    public class_744 field_3913;
    private boolean healthInitialized;
    private boolean inSneakingPose;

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

    /** The client steers its own player (the camera) by its input. */
    @Override
    protected boolean canMoveVoluntarily() { return super.canMoveVoluntarily() || client.method_1560() == this; }

    /** Crouching as the client shows it: sneaking while not flying, decided each tick. */
    @Override
    public boolean method_18276() { return inSneakingPose; }

    /** The health the server sent: a loss starts the hurt animation and the regeneration pause. */
    public void method_3138(float health) {
        if (!healthInitialized) {
            method_6033(health);
            healthInitialized = true;
            return;
        }
        float lost = method_6032() - health;
        method_6033(health);
        if (lost <= 0f) {
            if (lost < 0f) field_6008 = 10;
            return;
        }
        field_6253 = lost;
        field_6008 = 20;
        field_6254 = 10;
        field_6235 = field_6254;
    }

    /** Reads this tick's movement from the input, slowed in the sneaking pose. */
    public void tickInput() {
        inSneakingPose = !method_31549().field_7479 && method_5715();
        field_3913.method_3129(method_18276(), 0.3f);
    }
}
