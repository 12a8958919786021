/*
 * Draws a ShellEntity as a lying player body that eases from a slumped pose to a side pose and
 * then sinks into the floor near the end of its life. Each draw derives two progress values from
 * life() plus tickDelta: an eased run value e that blends every LyingBody position, rotation and
 * limb pair, and a sink value that sets the downward offset. skin() and slim() choose texture and
 * arm set in the same order: a "tex:" skin first, then the owner's player list entry, then a
 * default keyed on the owner or the shell.
 */
package net.quatero.technique.kenjaku.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.kenjaku.ShellEntity;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_640;
import net.minecraft.class_897;

/**
 * The run-off from {@link LyingBody#SLUMP_POS} to {@link LyingBody#SIDE_POS},
 * and the sink into the floor that follows (~0.4 block over the last 40 ticks,
 * driven by {@link ShellEntity#life()}).
 */
@Environment(EnvType.CLIENT)
public final class ShellRenderer extends class_897<ShellEntity> {

    private final LyingBody body;

    /**
     * Shared by every ShellRenderer instance and incremented once per draw call.
     */
    public static int draws;

    public ShellRenderer(class_5617.class_5618 ctx) {
        super(ctx);
        this.body = new LyingBody(ctx);
        this.field_4673 = 0.0f;
    }

    @Override
    public class_2960 method_3931(ShellEntity entity) {
        return skin(entity);
    }

    /**
     * Custom skin if the shell carries one, else the owner's, else the default
     * skin for the owner (or the shell itself when there is no valid owner).
     */
    static class_2960 skin(ShellEntity entity) {
        if (entity.skin().startsWith("tex:")) {
            return VesselRenderer.skinOf(entity.skin(), entity.method_5667());
        }
        UUID owner = null;
        // An owner string that is not a UUID leaves owner null, so the default skin below keys on
        // the shell's own UUID.
        try { owner = UUID.fromString(entity.owner()); } catch (IllegalArgumentException ignored) {}
        // The player list lookup only runs when method_1562() is non-null; otherwise the default
        // skin for the owner is used.
        if (owner != null && class_310.method_1551().method_1562() != null) {
            class_640 entry = class_310.method_1551().method_1562().method_2871(owner);
            if (entry != null) return entry.method_2968();
        }
        return class_1068.method_4648(owner == null ? entity.method_5667() : owner);
    }

    /** Whether the arms are the slim set — same provenance as {@link #skin}. */
    static boolean slim(ShellEntity entity) {
        if (entity.skin().startsWith("tex:")) return entity.slim();
        try {
            UUID owner = UUID.fromString(entity.owner());
            class_640 entry = class_310.method_1551().method_1562() == null ? null
                    : class_310.method_1551().method_1562().method_2871(owner);
            if (entry != null) return "slim".equals(entry.method_2977());
            return "slim".equals(class_1068.method_4647(owner));
        } catch (IllegalArgumentException ignored) {
            // Mirrors skin(): an unparsable owner falls back to the shell's own UUID.
            return "slim".equals(class_1068.method_4647(entity.method_5667()));
        }
    }

    @Override
    public void method_3936(ShellEntity entity, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 consumers, int light) {
        draws++;
        float age = entity.life() + tickDelta;
        // Slump over onto one side, then sink into the floor near the end of life.
        float tRun = class_3532.method_15363((age - 2.0f) / 10.0f, 0.0f, 1.0f);
        float e = tRun * tRun;
        float[] pos = LyingBody.lerp(LyingBody.SLUMP_POS, LyingBody.SIDE_POS, e);
        float[] rot = LyingBody.lerp(LyingBody.SLUMP_ROT, LyingBody.SIDE_ROT, e);
        // With maxLife 100, sinking starts at age 60; at age 80 sink is 0.5, giving 0.40 × 0.25 =
        // 0.1 block down, and it reaches 0.4 block at age 100.
        float sink = class_3532.method_15363((age - (entity.maxLife() - 40)) / 40.0f, 0.0f, 1.0f);

        // Everything pushed here is popped before the superclass call, so that call sees the
        // untransformed stack.
        matrices.method_22903();
        matrices.method_22904(0.0, -0.40 * sink * sink, 0.0);

        LyingBody.toModel(matrices, entity.method_36454(), pos, rot);
        class_591 root = body.model(slim(entity));
        LyingBody.pose(root,
                LyingBody.lerp(LyingBody.SLUMP_HEAD, LyingBody.SIDE_HEAD, e),
                LyingBody.lerp(LyingBody.SLUMP_RARM, LyingBody.SIDE_RARM, e),
                LyingBody.lerp(LyingBody.SLUMP_LARM, LyingBody.SIDE_LARM, e),
                LyingBody.lerp(LyingBody.SLUMP_RLEG, LyingBody.SIDE_RLEG, e),
                LyingBody.lerp(LyingBody.SLUMP_LLEG, LyingBody.SIDE_LLEG, e));
        class_2960 texture = skin(entity);
        LyingBody.render(root, matrices, consumers, texture, light, true, 1.0f);
        KenjakuHead.State fx = new KenjakuHead.State();
        fx.skin = texture;
        fx.light = light;
        fx.split = true;
        // The head effect takes its hand part from the posed model, so it follows the interpolated
        // arm.
        fx.lidHand = root.field_27433;
        fx.lidSlim = slim(entity);
        fx.empty = true;
        fx.scar = false;
        // Drawn after the body, so it uses the same matrices and the head part as posed by
        // LyingBody.pose.
        KenjakuHead.draw(matrices, consumers, root.field_3398, fx);

        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, consumers, light);
    }

    @Override
    protected boolean method_3921(ShellEntity entity) { return false; }
}
