// Stand-in for Minecraft's LimbAnimator (net.minecraft.entity.LimbAnimator), for the build and the start example: limb swing speed and position.
package net.minecraft;

public class class_8080 {
    private float speed;
    private float pos;

    public class_8080() { }

    public void method_48568(float speed, float multiplier) {
        this.speed += (speed - this.speed) * multiplier;
        this.pos += this.speed;
    }

    public float getSpeed() { return speed; }
    public float getPos() { return pos; }
}
