// Stand-in for GeckoLib's AnimatableManager (software.bernie.geckolib.core.animation.AnimatableManager): an animatable's controllers by name.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Only the controllers and the last update time are kept; GeckoLib's manager also holds a
 * first-tick flag and its own extra data map.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private double lastUpdateTime;

    /** Asks the animatable for its controllers. */
    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<? extends GeoAnimatable> c : registrar.controllers())
            controllers.put(c.getName(), (AnimationController<T>) c);
    }

    /** The animation clock at the last frame that ran the controllers. */
    public double getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void updatedAt(double updateTime) {
        lastUpdateTime = updateTime;
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            Collections.addAll(this.controllers, controllers);
            return this;
        }
    }
}
