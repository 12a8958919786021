package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.survival.curse.LandGodProp;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;

/** Renders a Land God stake and the rope to the next prop. */
@Environment(EnvType.CLIENT)
public class StakeRenderer extends CurseRenderer<LandGodProp> {

    public StakeRenderer(class_5617.class_5618 ctx) {
        super(ctx, "land_god_stake", "land_god_stake", 1f, 0.25f);
    }

    /** The living prop this one's rope runs to, or null. */
    private static LandGodProp next(LandGodProp e) {
        // No rope when the id is negative, the world is null, or the target is not a living
        // LandGodProp.
        int tid = e.nextId();
        return tid >= 0 && e.method_37908() != null
                && e.method_37908().method_8469(tid) instanceof LandGodProp l && l.method_5805() ? l : null;
    }

    @Override
    public boolean method_3933(LandGodProp e, class_4604 f, double x, double y, double z) {
        if (super.method_3933(e, f, x, y, z)) return true;
        LandGodProp n = next(e);
        if (n == null) return false;
        // The rope can be in view while both posts are off-screen.
        class_243 ah = e.method_19538().method_1031(0, LandGodFx.anchorY, 0);
        class_243 bh = n.method_19538().method_1031(0, LandGodFx.anchorY, 0);
        // The box spans both rope anchors, padded 0.3 sideways and 1.6 vertically.
        return f.method_23093(new class_238(ah, bh).method_1009(0.3, 1.6, 0.3));
    }

    @Override
    public void method_3936(LandGodProp e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
        super.method_3936(e, yaw, td, ms, vcp, light);
        LandGodProp n = next(e);
        // Each prop draws only its outgoing rope, so every link is drawn once. No rope is drawn
        // once the prop starts dying.
        if (n != null && e.field_6213 <= 0) LandGodFx.rope(e, n, td, ms, vcp);
    }
}
