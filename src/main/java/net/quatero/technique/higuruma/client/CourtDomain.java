package net.quatero.technique.higuruma.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientDomain;
import net.quatero.client.render.DomainSky;
import net.minecraft.class_243;
import net.minecraft.class_2540;

/**
 * The client side of the court domain: a dark red sky and fog, quiet music, and a floor that
 * is only visible within a fixed radius of the stage.
 */
@Environment(EnvType.CLIENT)
final class CourtDomain extends ClientDomain {
    CourtDomain(int id, UUID owner, class_243 stage, float radius) {
        super(id, owner, stage, radius);
        // Every new court domain starts from a cleared CourtView.
        CourtView.clear();
    }

    @Override
    public void tick() {
    }

    @Override
    public void onEvent(int type, class_2540 buf) {
    }

    @Override
    public void renderSky(WorldRenderContext ctx) {
        DomainSky.gradient(ctx, 0x120306, 0x320a0c, 0x0a0203, 1f);
    }

    @Override
    public class_243 fogColor() {
        return new class_243(0.13, 0.035, 0.035);
    }

    @Override
    public boolean quietMusic() {
        return true;
    }

    @Override
    public double visibleFloor(double x, double z) {
        double dx = x - stage.field_1352;
        double dz = z - stage.field_1350;
        // The squared distance is compared to skip a square root. 475.24 is 21.8 squared, so the
        // floor shows within 21.8 blocks horizontally of the stage, whatever radius was passed in.
        // Outside that it is NaN.
        return dx * dx + dz * dz <= 475.2399597167969 ? stage.field_1351 : Double.NaN;
    }
}
