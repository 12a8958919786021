// Stand-in for Minecraft's WorldBorder (net.minecraft.world.border.WorldBorder), for the build and the start example: a square border around a center (the default size, about 60 million blocks).
package net.minecraft;

public class class_2784 {
    private double centerX, centerZ;
    private double size = 5.9999968E7;

    public class_2784() { }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) { this.size = size; }

    public double getSize() { return size; }

    public double getBoundWest() { return centerX - size / 2.0; }
    public double getBoundEast() { return centerX + size / 2.0; }
    public double getBoundNorth() { return centerZ - size / 2.0; }
    public double getBoundSouth() { return centerZ + size / 2.0; }

    public boolean method_11952(class_2338 pos) {
        return pos.method_10263() + 1 > getBoundWest() && pos.method_10263() < getBoundEast()
                && pos.method_10260() + 1 > getBoundNorth() && pos.method_10260() < getBoundSouth();
    }
}
