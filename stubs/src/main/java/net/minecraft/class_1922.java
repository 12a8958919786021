// Stand-in for Minecraft's BlockView (net.minecraft.world.BlockView), for the build and the start example: block states by position, and raycasts through them.
package net.minecraft;

import java.util.function.*;

public interface class_1922 extends class_5539 {
    class_2680 method_8320(class_2338 pos);

    default class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    /** The stand-in keeps no block entities. */
    default class_2586 method_8321(class_2338 pos) { return null; }

    /** The nearest block (or fluid, as the context asks) along the ray, else a miss at its end. */
    default class_3965 method_17742(class_3959 context) {
        return method_17744(context.getStart(), context.getEnd(), context, (ctx, pos) -> {
            class_2680 state = method_8320(pos);
            class_3610 fluid = method_8316(pos);
            class_3965 blockHit = state.method_26215() ? null
                    : ctx.getBlockShape(state, this, pos).method_1092(ctx.getStart(), ctx.getEnd(), pos);
            class_3965 fluidHit = ctx.handles(fluid) ? fluid.method_17776(this, pos).method_1092(ctx.getStart(), ctx.getEnd(), pos) : null;
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return ctx.getStart().method_1025(blockHit.method_17784()) <= ctx.getStart().method_1025(fluidHit.method_17784()) ? blockHit : fluidHit;
        }, ctx -> {
            class_243 d = ctx.getStart().method_1020(ctx.getEnd());
            return class_3965.method_17778(ctx.getEnd(), class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350), class_2338.method_49638(ctx.getEnd()));
        });
    }

    /**
     * Visits the block cells the segment from start to end passes through, in order, and returns
     * the first non-null answer of blockHitFactory, else missFactory's answer.
     */
    static <T, C> T method_17744(class_243 start, class_243 end, C context, BiFunction<C, class_2338, T> blockHitFactory, Function<C, T> missFactory) {
        if (start.equals(end)) return missFactory.apply(context);
        double dx = end.field_1352 - start.field_1352, dy = end.field_1351 - start.field_1351, dz = end.field_1350 - start.field_1350;
        int x = (int) Math.floor(start.field_1352), y = (int) Math.floor(start.field_1351), z = (int) Math.floor(start.field_1350);
        T hit = blockHitFactory.apply(context, new class_2338(x, y, z));
        if (hit != null) return hit;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - start.field_1352 : start.field_1352 - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - start.field_1351 : start.field_1351 - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - start.field_1350 : start.field_1350 - z) * tDeltaZ;
        while (tMaxX <= 1 || tMaxY <= 1 || tMaxZ <= 1) {
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            hit = blockHitFactory.apply(context, new class_2338(x, y, z));
            if (hit != null) return hit;
        }
        return missFactory.apply(context);
    }
}
