// Stand-in for Minecraft's VehicleInventory (net.minecraft.entity.vehicle.VehicleInventory), for the build and the start example.
package net.minecraft;

public interface class_7265 extends class_1263 {
    class_243 method_19538();
    boolean method_31481();
    class_1937 method_37908();
}
