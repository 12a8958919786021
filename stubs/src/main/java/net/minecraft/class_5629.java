// Stand-in for Minecraft's PlayerAssociatedNetworkHandler (net.minecraft.server.network.PlayerAssociatedNetworkHandler), for the build and the start example: a connection packets can be sent on.
package net.minecraft;

public interface class_5629 {
    @SuppressWarnings("rawtypes")
    void method_14364(class_2596 packet);
}
