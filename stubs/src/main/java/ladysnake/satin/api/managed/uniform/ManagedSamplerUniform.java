// Stand-in for Satin's ManagedSamplerUniform (ladysnake.satin.api.managed.uniform.ManagedSamplerUniform), for the build and the start example; binds nothing.
package ladysnake.satin.api.managed.uniform;

import java.util.function.IntSupplier;

public final class ManagedSamplerUniform {
    public void set(IntSupplier textureId) {
    }
}
