// Stand-in for GeckoLib's GeckoLibCache (software.bernie.geckolib.cache.GeckoLibCache): the baked models and animations by resource id.
package software.bernie.geckolib.cache;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.Animation;

public final class GeckoLibCache {
    private static final Map<class_2960, BakedGeoModel> BAKED_MODELS = new ConcurrentHashMap<>();
    private static final Map<class_2960, Map<String, Animation>> BAKED_ANIMATIONS = new ConcurrentHashMap<>();

    private GeckoLibCache() { }

    public static Map<class_2960, BakedGeoModel> getBakedModels() { return BAKED_MODELS; }

    /** The clips of each animation file, by clip name. */
    public static Map<class_2960, Map<String, Animation>> getBakedAnimations() { return BAKED_ANIMATIONS; }

    /**
     * GeckoLib's reload on the client's resources: every geo/**.json model, baked to its bone tree
     * (names, parents, pivots and rest rotations); cubes are not baked, as nothing is drawn.
     */
    public static void reload(class_3300 manager) {
        // Only the geo/ models are read, synchronously; nothing here fills the baked animations
        // map, while GeckoLib's reload runs as an asynchronous resource reload listener and also
        // loads every animations/ file, so clip lookups here find only what other code puts into
        // that map.
        Map<class_2960, BakedGeoModel> models = new LinkedHashMap<>();
        manager.method_14488("geo", id -> id.method_12832().endsWith(".json")).forEach((id, res) -> models.put(id, bake(id, res)));
        BAKED_MODELS.clear();
        BAKED_MODELS.putAll(models);
    }

    private static BakedGeoModel bake(class_2960 id, class_3298 res) {
        JsonObject json;
        try (Reader in = res.method_43039()) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!"1.12.0".equals(json.get("format_version").getAsString()))
            throw new IllegalArgumentException(id + ": Unsupported geometry json version. Supported versions: 1.12.0");
        JsonObject geometry = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        Map<String, JsonObject> bones = new LinkedHashMap<>();
        if (geometry.has("bones")) for (JsonElement e : geometry.getAsJsonArray("bones")) bones.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject());
        Map<String, GeoBone> baked = new LinkedHashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (String name : bones.keySet()) bone(name, bones, baked, top);
        return new BakedGeoModel(top);
    }

    /** The bone of that name, made after its parent: pivot x mirrored, rotation in radians with x and y turned, as GeckoLib bakes them. */
    private static GeoBone bone(String name, Map<String, JsonObject> bones, Map<String, GeoBone> baked, List<GeoBone> top) {
        GeoBone made = baked.get(name);
        if (made != null) return made;
        JsonObject json = bones.get(name);
        GeoBone parent = json.has("parent") ? bone(json.get("parent").getAsString(), bones, baked, top) : null;
        GeoBone bone = new GeoBone(parent, name, json.has("mirror") ? json.get("mirror").getAsBoolean() : null,
                json.has("inflate") ? json.get("inflate").getAsDouble() : null,
                json.has("neverRender") ? json.get("neverRender").getAsBoolean() : null,
                json.has("reset") ? json.get("reset").getAsBoolean() : null);
        double[] pivot = vec(json, "pivot"), rotation = vec(json, "rotation");
        bone.setPivotX((float) -pivot[0]);
        bone.setPivotY((float) pivot[1]);
        bone.setPivotZ((float) pivot[2]);
        bone.updateRotation((float) Math.toRadians(-rotation[0]), (float) Math.toRadians(-rotation[1]), (float) Math.toRadians(rotation[2]));
        baked.put(name, bone);
        if (parent == null) top.add(bone);
        else parent.getChildBones().add(bone);
        return bone;
    }

    private static double[] vec(JsonObject json, String key) {
        if (!json.has(key)) return new double[3];
        JsonArray a = json.getAsJsonArray(key);
        return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }
}
