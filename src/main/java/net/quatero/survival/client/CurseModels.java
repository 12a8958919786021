/*
 * Reads the shape of baked GeckoLib curse models and builds the textures used to take them apart
 * piece by piece on the client. get looks up a model in the GeckoLib cache and computes a centre
 * from the core bone's vertices. It takes the span as the farthest vertex from that centre and
 * caches the resulting Info per name. Info.order ranks any point by its distance from that centre,
 * so callers can remove pieces in order. image, stageTex and cubeRgb share one image cache, stage
 * textures are built lazily per key and stage, and clearTextures releases and empties all texture
 * caches together.
 */
package net.quatero.survival.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * 呪霊モデルから「形」を読む。
 *
 * - 中心: コア骨の頂点を均した重心
 * - 半径: 全頂点の中心からの最大距離
 */
@Environment(EnvType.CLIENT)
public final class CurseModels {
    private CurseModels() {}

    /**
     * @param coreBone 中心を決めた骨
     * @param cubes    全ボックス数
     */
    @Environment(EnvType.CLIENT)
    public record Info(String name, Vector3f core, float span, String coreBone, int cubes, BakedGeoModel model) {
        /**
         * 中心からの距離 (span で正規化) と位置のハッシュによる揺らぎで決まる解体順。
         * 0=最初に消え、1=最後まで残る。
         */
        public float order(Vector3f p) {
            float dx = p.x - core.x;
            float dy = p.y - core.y;
            float dz = p.z - core.z;
            // Jitter: each coordinate is snapped to a 3/16-unit grid and the three cells are
            // hashed with large primes. Sixteen bits of the hash are scaled to 0..1 and recentred,
            // giving r in [-0.075, 0.075]; points in the same cell always get the same r.
            float r = 0.15f * (((Math.round(p.x * 16f / 3f) * 73856093
                ^ Math.round(p.y * 16f / 3f) * 19349663
                ^ Math.round(p.z * 16f / 3f) * 83492791) >>> 8 & 0xffff) / 65535f - 0.5f);
            // Distance over span is scaled by 0.85, offset by 0.07 and clamped to 0..1, with span
            // floored at 0.05 so a flat model cannot divide by zero. Example: distance 0.5 with
            // span 1 gives 0.425 + 0.07 = 0.495, plus r.
            return Math.max(0f, Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / Math.max(0.05f, span) * 0.85f + r + 0.07f));
        }
    }

    /**
     * Built Info per model name; an entry is reused only while GeckoLib returns the same baked
     * model instance.
     */
    private static final Map<String, Info> CACHE = new HashMap<>();

    public static String nameOf(CurseEntity e) {
        // The returned string is the name that get(String) turns into the geo file path.
        return class_7923.field_41177.method_10221(e.method_5864()).method_12832();
    }

    public static @Nullable Info get(CurseEntity e) {
        return get(nameOf(e));
    }

    public static @Nullable Info get(String name) {
        // Null means no baked model exists for this name, so nothing is built or cached.
        BakedGeoModel m = GeckoLibCache.getBakedModels().get(Quatero.id("geo/" + name + ".geo.json"));
        if (m == null) {
            return null;
        }
        Info cached = CACHE.get(name);
        // Identity check: after a reload the GeckoLib cache holds a new model object, which forces
        // a rebuild instead of reusing a stale centre and span.
        if (cached != null && cached.model() == m) {
            return cached;
        }
        Info built = build(name, m);
        CACHE.put(name, built);
        return built;
    }

    /** ベイク済みモデルの任意骨の頂点の重心を返す。骨や箱が無ければ null。 */
    public static @Nullable Vector3f boneCenter(Info i, String name) {
        // Only this bone's own cubes are averaged, not its children's; a bone whose quads are all
        // null also yields null.
        GeoBone b = i.model().getBone(name).orElse(null);
        if (b == null || b.getCubes().isEmpty()) {
            return null;
        }
        Vector3f sum = new Vector3f();
        int n = 0;
        for (GeoCube c : b.getCubes()) {
            for (GeoQuad q : c.quads()) {
                if (q == null) {
                    continue;
                }
                for (GeoVertex v : q.vertices()) {
                    sum.add(v.position());
                    n++;
                }
            }
        }
        return n == 0 ? null : sum.div((float) n);
    }

    /** 「コア」骨を決める: "core" 骨に箱があれば "core"、無ければ "head" 骨があれば "head"、それも無ければ "core"。 */
    static String coreBone(BakedGeoModel m) {
        GeoBone b = m.getBone("core").orElse(null);
        if (b != null && !b.getCubes().isEmpty()) {
            return "core";
        }
        // head is chosen even when it has no cubes, and build then falls back to its pivot.
        return m.getBone("head").isPresent() ? "head" : "core";
    }

    private static Info build(String name, BakedGeoModel m) {
        String core = coreBone(m);
        // 中心: コア骨の頂点の重心 (頂点が無ければ骨のピボットから /16)。
        Vector3f c = new Vector3f();
        GeoBone cb = m.getBone(core).orElse(null);
        int n = 0;
        if (cb != null) {
            for (GeoCube cube : cb.getCubes()) {
                for (GeoQuad q : cube.quads()) {
                    if (q == null) {
                        continue;
                    }
                    for (GeoVertex v : q.vertices()) {
                        c.add(v.position());
                        n++;
                    }
                }
            }
        }
        // With no core vertices the bone pivot is used, scaled by 1/16; if the bone is missing
        // too, the centre stays at the origin.
        if (n > 0) {
            c.div((float) n);
        } else if (cb != null) {
            c.set(cb.getPivotX() / 16f, cb.getPivotY() / 16f, cb.getPivotZ() / 16f);
        }
        // 全ボックスを巡り、中心からの最大距離と箱の数を集める。
        float[] max = {0};
        // One-element arrays let the recursive walk accumulate the maximum distance and cube count
        // across calls.
        int[] cubes = {0};
        for (GeoBone root : m.topLevelBones()) {
            walk(root, c, max, cubes);
        }
        return new Info(name, c, max[0], core, cubes[0], m);
    }

    /**
     * Depth-first over b and all descendants: counts every cube, even one whose quads are all
     * null, and raises max[0] to the largest vertex distance from core.
     */
    private static void walk(GeoBone b, Vector3f core, float[] max, int[] cubes) {
        for (GeoCube cube : b.getCubes()) {
            cubes[0]++;
            for (GeoQuad q : cube.quads()) {
                if (q == null) {
                    continue;
                }
                for (GeoVertex v : q.vertices()) {
                    max[0] = Math.max(max[0], v.position().distance(core));
                }
            }
        }
        for (GeoBone k : b.getChildBones()) {
            walk(k, core, max, cubes);
        }
    }
    // ===== 解体段階テクスチャ ----
    // 各テクセルの alpha から段を求め、段ごとに抜いたテクスチャを DynamicTexture として登録する。

    private static final Map<String, class_1011> IMAGES = new HashMap<>();
    /** キーごとの生成済み段階テクスチャ (段ごとに 1 個)。 */
    private static final Map<String, class_2960[]> STAGES = new HashMap<>();
    /**
     * Keyed by object identity, so equal-looking cubes from different model instances keep
     * separate entries.
     */
    private static final Map<GeoCube, Integer> CUBE_RGB = new IdentityHashMap<>();
    /** 段階テクスチャ配列の長さ。 */
    public static final int DUST_STAGES = 8;

    /** テクスチャ画像を読み込んでキャッシュする。読めなければ null (これもキャッシュする)。 */
    private static @Nullable class_1011 image(class_2960 tex) {
        String key = tex.toString();
        // containsKey rather than a null check, because a failed load is stored as null and is not
        // retried until clearTextures.
        if (IMAGES.containsKey(key)) {
            return IMAGES.get(key);
        }
        class_1011 img = null;
        java.util.Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(tex);
        if (res.isPresent()) {
            try (java.io.InputStream in = res.get().method_14482()) {
                img = class_1011.method_4309(in);
            } catch (IOException e) {
                // On a read error img stays null, and that null is cached below.
                Quatero.LOG.warn("呪霊の絵を読めなかった: {}", tex, e);
            }
        }
        IMAGES.put(key, img);
        return img;
    }

    /**
     * stage 段目の解体テクスチャ。alpha から求めた段が stage 未満のテクセルを透明にし、
     * 残りは段に応じて暗くして不透明にする。stage <= 0 なら base をそのまま返す。
     */
    public static class_2960 stageTex(class_2960 base, String key, int stage) {
        if (stage <= 0) {
            return base;
        }
        // One slot per stage for this key; slot 0 stays empty because stage 0 returned base above.
        class_2960[] gs = STAGES.computeIfAbsent(key, k -> new class_2960[DUST_STAGES]);
        if (gs[stage] != null) {
            return gs[stage];
        }
        class_1011 img = image(base);
        if (img == null) {
            return base;
        }
        // A new image of the same size is filled, so the shared cached image is never altered.
        class_1011 copy = new class_1011(img.method_4307(), img.method_4323(), true);
        for (int y = 0; y < img.method_4323(); y++) {
            for (int x = 0; x < img.method_4307(); x++) {
                int p = img.method_4315(x, y);
                // Alpha maps to an age of 0..7. Alpha 255 gives 7, alpha 128 gives about 3.04,
                // which rounds to 3, and alpha near 31 gives 0. So stage 4 removes the alpha-128
                // texel while an opaque one lasts to stage 7.
                int a = (p >>> 24) & 0xff;
                // alpha からテクセルの段を求める (alpha 0 は常に抜く)。
                int age = a == 0 ? -1 : Math.round(Math.min(7f, Math.max(0f, (a / 255f - 0.12f) / 0.88f * 7f)));
                if (age < stage) {
                    // 段が stage 未満のテクセルは透明にする。
                    copy.method_4305(x, y, 0x00000000);
                    continue;
                }
                // 残るテクセルは段に応じて暗くする。
                float b = 1f - 0.05f * stage;
                // The factor falls 0.05 per stage, to 0.8 at stage 4. Each colour byte is scaled
                // in place and alpha is forced to 255.
                int r = Math.round((p & 0xff) * b);
                int gr = Math.round(((p >> 8) & 0xff) * b);
                int bl = Math.round(((p >> 16) & 0xff) * b);
                copy.method_4305(x, y, 0xFF000000 | (bl << 16) | (gr << 8) | r);
            }
        }
        class_2960 id = Quatero.id("curse_dust/" + key + "_" + stage);
        // The copy is registered under a per-key, per-stage id, which clearTextures later
        // releases.
        class_310.method_1551().method_1531().method_4616(id, new class_1043(copy));
        gs[stage] = id;
        return id;
    }

    /** 段階テクスチャを解放し、画像を閉じてキャッシュを空にする。 */
    public static void clearTextures() {
        class_1060 tm = class_310.method_1551().method_1531();
        for (class_2960[] gs : STAGES.values()) {
            for (class_2960 id : gs) {
                if (id != null) {
                    // Each id is released before the map is cleared; otherwise the registered
                    // textures would outlive any reference to them.
                    tm.method_4615(id);
                }
            }
        }
        STAGES.clear();
        // image() keeps images open for the life of the cache, so they are closed here; null
        // entries from failed loads are skipped.
        IMAGES.values().forEach(img -> { if (img != null) img.close(); });
        IMAGES.clear();
        // Cube colours are dropped too, so they are resampled from freshly loaded images.
        CUBE_RGB.clear();
    }

    /** キューブの各面の UV 中心の色を、不透明なものだけ均した色。無ければ既定色。 */
    public static int cubeRgb(GeoCube cube, class_2960 tex) {
        Integer cached = CUBE_RGB.get(cube);
        if (cached != null) {
            return cached;
        }
        class_1011 img = image(tex);
        int rgb = 0x3A2F48;
        if (img != null) {
            long r = 0;
            long g = 0;
            long b = 0;
            int c = 0;
            for (GeoQuad q : cube.quads()) {
                if (q == null) {
                    continue;
                }
                float u = 0;
                float v = 0;
                for (GeoVertex vert : q.vertices()) {
                    u += vert.texU();
                    v += vert.texV();
                }
                // The quad's vertex UVs are averaged, scaled by the image size and clamped to a
                // valid pixel; mean u 0.5 on a 64-wide image samples column 32.
                int px = Math.min(img.method_4307() - 1, Math.max(0, (int) ((u / q.vertices().length) * img.method_4307())));
                int py = Math.min(img.method_4323() - 1, Math.max(0, (int) ((v / q.vertices().length) * img.method_4323())));
                int p = img.method_4315(px, py);
                // Faces whose sampled texel has alpha below 128 are left out. If every face is
                // skipped, the default colour is kept.
                if (((p >>> 24) & 0xff) < 128) {
                    continue;
                }
                r += p & 0xff;
                g += (p >> 8) & 0xff;
                b += (p >> 16) & 0xff;
                c++;
            }
            if (c > 0) {
                // Integer channel averages are packed into 24 bits with no alpha byte; the pixel's
                // lowest byte lands in bits 16–23.
                rgb = ((int) (r / c) << 16) | ((int) (g / c) << 8) | (int) (b / c);
            }
        }
        CUBE_RGB.put(cube, rgb);
        return rgb;
    }

    /** このモデルの全キューブ数。 */
    public static int cubes(BakedGeoModel m) {
        int[] cubes = {0};
        float[] span = {0};
        for (GeoBone root : m.topLevelBones()) {
            // walk is reused with a throwaway origin and distance accumulator, and only the count
            // is returned, so no Info has to be built.
            walk(root, new Vector3f(), span, cubes);
        }
        return cubes[0];
    }
}
