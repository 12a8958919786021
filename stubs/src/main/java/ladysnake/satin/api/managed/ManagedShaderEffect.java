// Stand-in for Satin's ManagedShaderEffect (ladysnake.satin.api.managed.ManagedShaderEffect), for the build and the start example; loads and draws nothing.
package ladysnake.satin.api.managed;

import ladysnake.satin.api.managed.uniform.ManagedSamplerUniform;

public final class ManagedShaderEffect {
    ManagedShaderEffect() {}

    public void setUniformValue(String name, float value) {
    }

    public void setUniformValue(String name, float value0, float value1) {
    }

    public void setUniformValue(String name, float value0, float value1, float value2, float value3) {
    }

    public ManagedSamplerUniform findSampler(String name) {
        return new ManagedSamplerUniform();
    }

    public void render(float tickDelta) {
    }
}
