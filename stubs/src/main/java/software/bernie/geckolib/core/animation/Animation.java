// Stand-in for GeckoLib's Animation (software.bernie.geckolib.core.animation.Animation): a loaded clip, its name and length in ticks.
package software.bernie.geckolib.core.animation;

public record Animation(String name, double length, LoopType loopType) {
    public enum LoopType {
        DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP
    }
}
