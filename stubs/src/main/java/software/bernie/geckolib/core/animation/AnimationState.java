// Stand-in for GeckoLib's AnimationState (software.bernie.geckolib.core.animation.AnimationState): what a controller's handler is asked with.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.DataTicket;
import software.bernie.geckolib.core.object.PlayState;

/**
 * GeckoLib's AnimationState also has helpers such as setAnimation, isCurrentAnimation and
 * setControllerSpeed; of these, the stub offers only setAndContinue.
 */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final boolean isMoving;
    private AnimationController<T> controller;
    private float limbSwing;
    private float limbSwingAmount;
    private float partialTick;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();
    /** The animation clock for this frame, in ticks. */
    public double animationTick;

    public AnimationState(T animatable, boolean isMoving) {
        this.animatable = animatable;
        this.isMoving = isMoving;
    }

    /** The state a renderer makes for one frame. */
    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this(animatable, isMoving);
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
    }

    public float getLimbSwing() {
        return limbSwing;
    }

    public float getLimbSwingAmount() {
        return limbSwingAmount;
    }

    public float getPartialTick() {
        return partialTick;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> dataTicket) {
        return (D) extraData.get(dataTicket);
    }

    public <D> void setData(DataTicket<D> dataTicket, D data) {
        extraData.put(dataTicket, data);
    }

    public T getAnimatable() {
        return animatable;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    /** Sets the controller's animation and keeps it playing. */
    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
