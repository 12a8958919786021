// Stand-in for GeckoLib's GeckoLibCache (software.bernie.geckolib.cache.GeckoLibCache): the baked models and animations by resource id.
package software.bernie.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animation.Animation;

public final class GeckoLibCache {
    private static final Map<class_2960, BakedGeoModel> BAKED_MODELS = new ConcurrentHashMap<>();
    private static final Map<class_2960, Map<String, Animation>> BAKED_ANIMATIONS = new ConcurrentHashMap<>();

    private GeckoLibCache() { }

    public static Map<class_2960, BakedGeoModel> getBakedModels() { return BAKED_MODELS; }

    /** The clips of each animation file, by clip name. */
    public static Map<class_2960, Map<String, Animation>> getBakedAnimations() { return BAKED_ANIMATIONS; }
}
