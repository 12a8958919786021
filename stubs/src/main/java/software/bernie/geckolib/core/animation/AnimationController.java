// Stand-in for GeckoLib's AnimationController (software.bernie.geckolib.core.animation.AnimationController): a named controller with its state handler, current animation and play state; nothing is drawn.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected double animationSpeed = 1;
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected PlayState playState = PlayState.STOP;
    protected State animationState = State.STOPPED;
    protected boolean shouldResetTick;
    protected double tickOffset;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> transitionLength(int ticks) {
        transitionLength = ticks;
        return this;
    }

    public void setAnimationSpeed(double speed) {
        animationSpeed = speed;
    }

    /** Starts the animation (the clock restarts) unless it is the one already set. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!animation.equals(currentRawAnimation) || animationState == State.STOPPED) {
            currentRawAnimation = animation;
            shouldResetTick = true;
            animationState = State.TRANSITIONING;
        }
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    /** The loaded clip playing now; null until a client loads the clips. */
    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    public State getAnimationState() {
        return animationState;
    }

    public PlayState getPlayState() {
        return playState;
    }

    /** Plays the current animation again from its start. */
    public void forceAnimationReset() {
        shouldResetTick = true;
        if (currentRawAnimation != null) animationState = State.TRANSITIONING;
    }

    public void stop() {
        animationState = State.STOPPED;
    }

    public boolean hasAnimationFinished() {
        return currentRawAnimation != null && animationState == State.STOPPED;
    }

    /** Asks the handler what to play; a STOP stops the controller. */
    public PlayState handleAnimationState(AnimationState<T> state) {
        playState = stateHandler.handle(state.withController(this));
        if (playState == PlayState.STOP) stop();
        return playState;
    }

    /** The controller's time for the object's tick: restarted at a reset, then scaled by the speed. */
    protected double adjustTick(double tick) {
        if (!shouldResetTick) return animationSpeed * Math.max(tick - tickOffset, 0);
        if (animationState != State.STOPPED) tickOffset = tick;
        shouldResetTick = false;
        return 0;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING, TRANSITIONING, PAUSED, STOPPED
    }
}
