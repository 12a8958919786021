// Stand-in for Minecraft's Particle (net.minecraft.client.particle.Particle), for the build and the start example: a short-lived moving point that ticks until it dies and writes its quad when asked.
package net.minecraft;

/**
 * Unlike Minecraft's Particle, this stub gives every particle a fixed maxAge of 20, keeps the
 * given velocity without random spread, and moves it with a fixed 0.98 drag but no block collision
 * or ground friction.
 */
public abstract class class_703 {
    protected final class_638 world;
    protected double prevPosX, prevPosY, prevPosZ;
    protected double x, y, z;
    protected double velocityX, velocityY, velocityZ;
    protected int age;
    protected int maxAge;
    protected boolean dead;
    protected float gravityStrength;

    protected class_703(class_638 world, double x, double y, double z) {
        this.world = world;
        this.x = this.prevPosX = x;
        this.y = this.prevPosY = y;
        this.z = this.prevPosZ = z;
        this.maxAge = 20;
    }

    protected class_703(class_638 world, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        this(world, x, y, z);
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
    }

    public void method_3070() {
        prevPosX = x;
        prevPosY = y;
        prevPosZ = z;
        if (age++ >= maxAge) {
            method_3085();
            return;
        }
        velocityY -= 0.04 * gravityStrength;
        x += velocityX;
        y += velocityY;
        z += velocityZ;
        velocityX *= 0.98;
        velocityY *= 0.98;
        velocityZ *= 0.98;
    }

    public void method_3085() { dead = true; }

    public boolean method_3086() { return !dead; }

    public abstract void method_3074(class_4588 vertexConsumer, class_4184 camera, float tickDelta);

    public abstract class_3999 method_18122();
}
