// Stand-in for Satin's ShaderEffectManager (ladysnake.satin.api.managed.ShaderEffectManager), for the build and the start example; loads nothing.
package ladysnake.satin.api.managed;

import net.minecraft.class_2960;

public final class ShaderEffectManager {
    private static final ShaderEffectManager INSTANCE = new ShaderEffectManager();

    private ShaderEffectManager() {}

    public static ShaderEffectManager getInstance() {
        return INSTANCE;
    }

    public ManagedShaderEffect manage(class_2960 location) {
        return new ManagedShaderEffect();
    }
}
