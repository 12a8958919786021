/*
 * Paints a player skin pixel by pixel into a 64x64 image and registers it as a dynamic texture.
 * `custom` first clears every pixel to transparent. It then paints cuboid nets with `box` and
 * overwrites parts with `fill` for details. The resulting identifier is cached so later calls
 * reuse it. `texture` and `model` are public nullable holders that nothing in this class reads or
 * writes.
 */
package net.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Dev-only player skin, generated in code as a simple blocky humanoid and registered as a dynamic texture.
 */
@Environment(EnvType.CLIENT)
public final class DevSkin {
    @Nullable
    public static volatile class_2960 texture;

    @Nullable
    public static volatile String model;

    @Nullable
    private static class_2960 custom;

    private DevSkin() {
    }

    /** The generated 64x64 skin, registered once on the texture manager. */
    public static class_2960 custom() {
        // The first call builds and registers the texture; later calls return the cached
        // identifier.
        if (custom != null) {
            return custom;
        }
        class_1011 t = new class_1011(64, 64, true);
        // Colours are written as RGB and passed through `abgr`, which swaps the red and blue bytes
        // and forces full alpha.
        final int skin = abgr(0xE8B898);
        final int hair = abgr(0x2A1A10);
        final int shirt = abgr(0xC8288C);
        final int belt = abgr(0x8A1460);
        final int pants = abgr(0x18A8A0);
        final int shoes = abgr(0xF0C020);
        final int eye = abgr(0x2040C0);
        // Start fully transparent.
        final int air = 0;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                t.method_4305(x, y, air);
            }
        }

        // Head with hair and eyes.
        box(t, 0, 0, 8, 8, 8, skin);
        // Each detail is painted after its `box`, so it overwrites the base colour; reversing that
        // order would hide the hair, belt, hands and shoes.
        fill(t, 8, 0, 16, 8, hair);           // top
        fill(t, 24, 8, 32, 16, hair);          // back
        fill(t, 0, 8, 8, 11, hair);            // side
        fill(t, 16, 8, 24, 11, hair);          // other side
        fill(t, 8, 8, 16, 10, hair);           // hairline
        // The eyes are single pixels on the front face, which spans x 8–15 and y 8–15.
        t.method_4305(10, 12, eye);
        t.method_4305(13, 12, eye);

        // Body, arms and legs.
        box(t, 16, 16, 8, 12, 4, shirt);
        fill(t, 20, 30, 28, 32, belt);         // belt
        box(t, 40, 16, 4, 12, 4, shirt);       // right arm
        fill(t, 40, 28, 56, 32, skin);         // hand
        box(t, 32, 48, 4, 12, 4, shirt);       // left arm
        fill(t, 32, 60, 48, 64, skin);
        box(t, 0, 16, 4, 12, 4, pants);        // right leg
        fill(t, 0, 29, 16, 32, shoes);
        box(t, 16, 48, 4, 12, 4, pants);       // left leg
        fill(t, 16, 61, 32, 64, shoes);

        custom = class_310.method_1551().method_1531().method_4617("quatero_dev_skin", new class_1043(t));
        return custom;
    }

    /**
     * Paints a cuboid net at (u, v). The top strip starts at x=u+d, is 2w wide and d tall. Below
     * it a side strip from x=u is 2(d+w) wide and h tall. For the head at 0,0 with w=h=d=8, that
     * paints x 8–23 on y 0–7 and x 0–31 on y 8–15.
     */
    private static void box(class_1011 img, int u, int v, int w, int h, int d, int c) {
        fill(img, u + d, v, u + d + 2 * w, v + d, c);
        fill(img, u, v + d, u + 2 * (d + w), v + d + h, c);
    }

    /**
     * Both ranges are half-open: x1 and y1 are excluded. There is no bounds check, so callers must
     * stay within 64x64.
     */
    private static void fill(class_1011 img, int x0, int y0, int x1, int y1, int c) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                img.method_4305(x, y, c);
            }
        }
    }

    private static int abgr(int rgb) {
        // For example, 0xE8B898 becomes 0xFF98B8E8.
        return 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
    }
}
