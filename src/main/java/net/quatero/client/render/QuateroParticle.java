package net.quatero.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider;
import net.minecraft.class_1058;
import net.minecraft.class_1060;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The mod's particle: a camera-facing sprite looked up by name, set up with chained calls
 * (colour and size ramps, fades, gravity, drag, spin, stretch, homing, landing) and then
 * handed to the particle manager.
 */
@Environment(EnvType.CLIENT)
public final class QuateroParticle extends class_703 {

    /** Sprite providers by particle name; QuateroClient's factories fill it. */
    public static final Map<String, FabricSpriteProvider> SPRITES = new HashMap<>();

    /** The particle atlas, where every particle sprite is stitched. */
    private static final class_2960 ATLAS = new class_2960("textures/atlas/particles.png");

    /**
     * Sheet for glow(): colours add onto what is behind them and write no depth. Glow is always
     * full bright, so its vertices carry no light.
     */
    public static final class_3999 ADDITIVE = new class_3999() {
        public void method_18130(class_287 buf, class_1060 textures) {
            RenderSystem.depthMask(false);
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, ATLAS);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
            buf.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        }

        public void method_18131(class_289 tess) {
            class_286.method_43433(tess.method_1349().method_1326());
            // Later sheets expect the ordinary blend back.
            RenderSystem.defaultBlendFunc();
        }

        @Override
        public String toString() {
            return "QUATERO_ADDITIVE";
        }
    };

    /** Full brightness, sky and block light both at 15. */
    private static final int BRIGHT = class_765.method_23687(15, 15);

    private final String name;
    private final int life;
    private int age;
    private double x, y, z, lastX, lastY, lastZ;
    private double vx, vy, vz;
    private float roll, lastRoll, spin;
    private int rgbFrom = 0xFFFFFF, rgbTo = 0xFFFFFF;
    private float sizeFrom = 0.25f, sizeTo = 0.25f;
    private float alpha = 1f, fadeIn, fadeOut;
    private float gravity, drag = 1f, stretch;
    private boolean lit, glow, soft, landed;
    private Consumer<class_243> onLand;
    private class_1297 home;
    private class_243 homeOffset = class_243.field_1353;

    private QuateroParticle(class_638 world, String name, class_243 pos, class_243 vel, int life) {
        super(world, pos.field_1352, pos.field_1351, pos.field_1350);
        this.name = name;
        // A life under one tick would never render, so it is raised to 1.
        this.life = Math.max(1, life);
        x = lastX = pos.field_1352;
        y = lastY = pos.field_1351;
        z = lastZ = pos.field_1350;
        vx = vel.field_1352;
        vy = vel.field_1351;
        vz = vel.field_1350;
    }

    /** A particle not yet in the world; emit() adds it. */
    public static QuateroParticle create(String name, class_243 pos, class_243 vel, int life) {
        return new QuateroParticle(class_310.method_1551().field_1687, name, pos, vel, life);
    }

    /** Creates and adds at once; charged to the budget even when it is spent. */
    public static QuateroParticle spawn(String name, class_243 pos, class_243 vel, int life) {
        QuateroParticle p = create(name, pos, vel, life);
        Fx.Budget.count(1);
        p.emit();
        return p;
    }

    /**
     * Adds only when the budget allows; the particle is returned either way, so the chained
     * setters still work on one that never shows.
     */
    public static QuateroParticle spawnBudget(String name, class_243 pos, class_243 vel, int life) {
        QuateroParticle p = create(name, pos, vel, life);
        if (Fx.Budget.take(1)) p.emit();
        return p;
    }

    /** Mixes two 0xRRGGBB colours; t = 0 gives a, t = 1 gives b. Alpha bits are dropped. */
    public static int lerpRgb(int a, int b, float t) {
        // E.g. 0xFF0000 to 0x0000FF at 0.5 gives 0x800080 (128 rounds from 127.5).
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    // ------------------------------------------------------------- setters

    public QuateroParticle color(int rgb) {
        return color(rgb, rgb);
    }

    /** Colour ramp from birth to death. */
    public QuateroParticle color(int from, int to) {
        rgbFrom = from & 0xFFFFFF;
        rgbTo = to & 0xFFFFFF;
        return this;
    }

    /** Quad width in blocks at birth and at death. */
    public QuateroParticle size(float from, float to) {
        sizeFrom = from;
        sizeTo = to;
        return this;
    }

    public QuateroParticle alpha(float a) {
        alpha = a;
        return this;
    }

    /** Fade-in and fade-out lengths, as fractions of the life. */
    public QuateroParticle fade(float in, float out) {
        fadeIn = in;
        fadeOut = out;
        return this;
    }

    /** Downward pull per tick; negative values make it rise. */
    public QuateroParticle gravity(float g) {
        gravity = g;
        return this;
    }

    /** Velocity kept each tick, e.g. 0.9 keeps 90%. */
    public QuateroParticle drag(float d) {
        drag = d;
        return this;
    }

    /** Roll per tick, in radians. */
    public QuateroParticle spin(float s) {
        spin = s;
        return this;
    }

    /** Stretches the quad along its motion; the length is the size times this. */
    public QuateroParticle stretch(float s) {
        stretch = s;
        return this;
    }

    /** Takes the world light at its position instead of full brightness. */
    public QuateroParticle lit() {
        lit = true;
        return this;
    }

    /** Draws on the additive sheet, at full brightness. */
    public QuateroParticle glow() {
        glow = true;
        return this;
    }

    /** Eased fades; without fades of its own it eases in over 15% and out over half the life. */
    public QuateroParticle soft() {
        soft = true;
        return this;
    }

    /** Stops on the first solid block it enters, and tells the callback where. */
    public QuateroParticle collide(Consumer<class_243> land) {
        onLand = land;
        return this;
    }

    /** Pulled toward the entity's position plus the offset while the entity lives. */
    public QuateroParticle home(class_1297 e, class_243 offset) {
        home = e;
        homeOffset = offset;
        return this;
    }

    /** Hands the particle to the particle manager. */
    public void emit() {
        class_310.method_1551().field_1713.method_3058(this);
    }

    // ------------------------------------------------------------- particle

    @Override
    public void method_3070() {
        lastX = x;
        lastY = y;
        lastZ = z;
        lastRoll = roll;
        if (++age >= life) return;
        if (landed) return;
        if (home != null) {
            if (!home.method_5805()) {
                home = null;
            } else {
                // Each tick closes 12% of the gap through velocity, so drag decides the overshoot.
                class_243 to = home.method_19538().method_1019(homeOffset);
                vx += (to.field_1352 - x) * 0.12;
                vy += (to.field_1351 - y) * 0.12;
                vz += (to.field_1350 - z) * 0.12;
            }
        }
        vy -= gravity;
        double nx = x + vx, ny = y + vy, nz = z + vz;
        if (onLand != null && solid(nx, ny, nz)) {
            // It rests where it was before the step into the block, and the callback runs once.
            landed = true;
            vx = vy = vz = 0;
            onLand.accept(new class_243(x, y, z));
            return;
        }
        x = nx;
        y = ny;
        z = nz;
        vx *= drag;
        vy *= drag;
        vz *= drag;
        roll += spin;
    }

    private static boolean solid(double x, double y, double z) {
        class_638 w = class_310.method_1551().field_1687;
        return w != null && w.method_8320(class_2338.method_49637(x, y, z)).method_51366();
    }

    /** Alive until its life runs out. */
    public boolean method_3086() {
        return age < life;
    }

    public class_3999 method_18122() {
        return glow ? ADDITIVE : class_3999.field_17829;
    }

    public void method_3074(class_4588 vc, class_4184 cam, float td) {
        FabricSpriteProvider sp = SPRITES.get(name);
        List<class_1058> frames = sp == null ? null : sp.getSprites();
        if (frames == null || frames.isEmpty()) return;
        float t = class_3532.method_15363((age + td) / life, 0f, 1f);
        // Frames play once over the life, e.g. 4 frames change every quarter.
        class_1058 s = frames.get(Math.min(frames.size() - 1, (int) (t * frames.size())));
        float a = alpha * fade(t);
        if (a <= 0.004f) return;
        class_243 c = cam.method_19326();
        float px = (float) (class_3532.method_16436(td, lastX, x) - c.field_1352);
        float py = (float) (class_3532.method_16436(td, lastY, y) - c.field_1351);
        float pz = (float) (class_3532.method_16436(td, lastZ, z) - c.field_1350);
        float half = class_3532.method_16439(t, sizeFrom, sizeTo) / 2f;
        Vector3f right, up;
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (stretch > 0 && speed > 1e-4) {
            // The long axis follows the motion, and the short one faces the camera.
            up = new Vector3f((float) (vx / speed), (float) (vy / speed), (float) (vz / speed));
            right = new Vector3f(px, py, pz).cross(up);
            if (right.lengthSquared() < 1e-8f) right = new Vector3f(1, 0, 0);
            right.normalize(half);
            up.mul(half * stretch);
        } else {
            Quaternionf q = new Quaternionf(cam.method_23767());
            q.rotateZ(class_3532.method_16439(td, lastRoll, roll));
            right = q.transform(new Vector3f(half, 0, 0));
            up = q.transform(new Vector3f(0, half, 0));
        }
        int rgb = lerpRgb(rgbFrom, rgbTo, t);
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        int light = glow ? -1 : lit ? class_761.method_23794(class_310.method_1551().field_1687,
                class_2338.method_49637(x, y, z)) : BRIGHT;
        float u0 = s.method_4594(), u1 = s.method_4580(16), v0 = s.method_4593(), v1 = s.method_4570(16);
        corner(vc, px - right.x - up.x, py - right.y - up.y, pz - right.z - up.z, u1, v1, r, g, b, a, light);
        corner(vc, px - right.x + up.x, py - right.y + up.y, pz - right.z + up.z, u1, v0, r, g, b, a, light);
        corner(vc, px + right.x + up.x, py + right.y + up.y, pz + right.z + up.z, u0, v0, r, g, b, a, light);
        corner(vc, px + right.x - up.x, py + right.y - up.y, pz + right.z - up.z, u0, v1, r, g, b, a, light);
    }

    /** One vertex; a negative light writes none, for the additive sheet's format. */
    private static void corner(class_4588 vc, float x, float y, float z, float u, float v,
                               float r, float g, float b, float a, int light) {
        vc.method_22912(x, y, z).method_22913(u, v).method_22915(r, g, b, a);
        if (light >= 0) vc.method_22916(light);
        vc.method_1344();
    }

    /** Alpha factor of the fades at life fraction t. */
    private float fade(float t) {
        float in = fadeIn, out = fadeOut;
        if (soft && in == 0 && out == 0) {
            in = 0.15f;
            out = 0.5f;
        }
        float k = 1f;
        if (in > 0) k = Math.min(k, t / in);
        if (out > 0) k = Math.min(k, (1f - t) / out);
        k = class_3532.method_15363(k, 0f, 1f);
        // Soft fades follow smoothstep, e.g. halfway through a fade gives 0.5 and a quarter 0.156.
        return soft ? k * k * (3f - 2f * k) : k;
    }
}
