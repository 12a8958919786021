// Stand-in for Minecraft's ParticleTextureSheet (net.minecraft.client.particle.ParticleTextureSheet), for the build and the start example: how a group of particles is batched; field_17829 is the translucent sheet.
package net.minecraft;

public interface class_3999 {
    class_3999 OPAQUE = new Plain("PARTICLE_SHEET_OPAQUE");
    class_3999 field_17829 = new Plain("PARTICLE_SHEET_TRANSLUCENT");
    class_3999 NO_RENDER = new Plain("NO_RENDER");

    void method_18130(class_287 builder, class_1060 textureManager);

    void method_18131(class_289 tessellator);

    /** A sheet that batches quads and draws them with no special state. */
    final class Plain implements class_3999 {
        private final String name;

        Plain(String name) { this.name = name; }

        @Override
        public void method_18130(class_287 builder, class_1060 textureManager) {
            builder.method_1328(class_293.class_5596.field_27382, class_290.field_20888);
        }

        @Override
        public void method_18131(class_289 tessellator) {
            class_286.method_43433(tessellator.method_1349().method_1326());
        }

        @Override
        public String toString() { return name; }
    }
}
