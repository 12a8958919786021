// Stand-in for Minecraft's CommandRegistryAccess (net.minecraft.command.CommandRegistryAccess), for the build and the start example: the registries that command arguments look things up in.
package net.minecraft;

public class class_7157 {
    private final class_5455 registryManager;

    public class_7157(class_5455 registryManager) { this.registryManager = registryManager; }

    public class_5455 getRegistryManager() { return registryManager; }

    public <T> class_7225.class_7226<T> createWrapper(class_5321<? extends class_2378<? extends T>> registryRef) {
        class_2378<T> registry = registryManager.method_30530(registryRef);
        return registry.method_46771();
    }
}
