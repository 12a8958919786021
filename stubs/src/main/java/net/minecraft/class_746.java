// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.client.network.ClientPlayerEntity), for the build and the start example: the player the client controls, moved by its input, with the health the server sends; closing its menu tells the server.
package net.minecraft;

public class class_746 extends class_742 {
    public final class_310 client;
    public final class_634 networkHandler;
    public class_744 field_3913;
    private boolean healthInitialized;
    private boolean inSneakingPose;
    /** The sneaking and sprinting the server was last told of. */
    private boolean lastSneaking, lastSprinting;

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

    /** Sneaking is what the input asks for (isSneaking). */
    @Override
    public boolean method_5715() { return field_3913 != null && field_3913.field_3903; }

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

    /**
     * Reads this tick's movement from the input, slowed in the sneaking pose; then, as the game's
     * tickMovement, the sprint key with forward held starts a sprint (fed or able to fly, not
     * using an item, not blind), and a sprint ends with no forward movement or too little food.
     */
    public void tickInput() {
        inSneakingPose = !method_31549().field_7479 && method_5715();
        field_3913.method_3129(method_18276(), 0.3f);
        boolean canSprint = method_7344().getFoodLevel() > 6 || method_31549().allowFlying;
        if (!method_5624() && field_3913.field_3905 >= 0.8f && canSprint && !method_6115() && !method_6059(class_1294.field_5919)
                && client.field_1690.field_1867.method_1434()) method_5728(true);
        if (method_5624() && (field_3913.field_3905 <= 1.0E-5f || !canSprint)) method_5728(false);
    }

    /** Closes its open menu as the game's client does: the close-screen packet to the server, the menu's own close, then the screen goes. */
    @Override
    public void closeHandledScreen() {
        int syncId = field_7512.syncId;
        networkHandler.send(h -> h.onCloseHandledScreen(syncId));
        closeScreen();
    }

    /** Closes its open menu and the screen without telling the server (closeScreen), as on the server's close-screen packet. */
    public void closeScreen() {
        super.closeHandledScreen();
        client.method_1507(null);
    }

    /** The tick, then a change of sprinting and of the shift key goes to the server (sendSprintingPacket, sendMovementPackets). */
    @Override
    public void method_5773() {
        super.method_5773();
        boolean sprinting = method_5624(), sneaking = method_5715();
        if (sprinting != lastSprinting) networkHandler.send(h -> h.onSprinting(sprinting));
        if (sneaking != lastSneaking) networkHandler.send(h -> h.onShiftKey(sneaking));
        lastSprinting = sprinting;
        lastSneaking = sneaking;
    }
}
