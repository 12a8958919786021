// Stand-in for GeckoLib's GeoEntity (software.bernie.geckolib.animatable.GeoEntity): an animated entity, clocked by its age.
package software.bernie.geckolib.animatable;

import net.minecraft.class_1297;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((class_1297) entity).field_6012;
    }
}
