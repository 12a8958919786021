// Stand-in for GeckoLib's AnimationProcessor (software.bernie.geckolib.core.animation.AnimationProcessor): the bones of the active model by name, and the per-frame run of an animatable's controllers.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();
    private BakedGeoModel activeModel;

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }

    /** Makes the model's bones the registered ones, each with its rest pose saved. */
    public void setActiveModel(BakedGeoModel model) {
        if (model == activeModel) return;
        activeModel = model;
        bones.clear();
        for (CoreGeoBone bone : model.topLevelBones()) registerBone(bone);
    }

    public void registerBone(CoreGeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) registerBone(child);
    }

    public Collection<CoreGeoBone> getRegisteredBones() { return Collections.unmodifiableCollection(bones.values()); }

    public CoreGeoBone getBone(String boneName) { return bones.get(boneName); }

    /**
     * One frame: bones go back to their rest pose, then each controller asks its handler what to
     * play, picks up the clip from the animation file when it is loaded, and moves from transition
     * to running (and on to stopped or round again) by its own clock.
     */
    public void tickAnimation(T animatable, AnimatableManager<T> manager, class_2960 animationFile, double animTime, AnimationState<T> state) {
        for (CoreGeoBone bone : bones.values()) bone.resetToInitialPose();
        Map<String, Animation> clips = animationFile == null ? null : GeckoLibCache.getBakedAnimations().get(animationFile);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            if (controller.handleAnimationState(state) == PlayState.STOP) continue;
            RawAnimation raw = controller.getCurrentRawAnimation();
            if (raw == null || raw.getAnimationStages().isEmpty()) continue;
            RawAnimation.Stage stage = raw.getAnimationStages().get(0);
            Animation clip = clips == null ? null : clips.get(stage.animationName());
            if (controller.animationState == AnimationController.State.TRANSITIONING) {
                controller.currentAnimation = clip == null ? null : new QueuedAnimation(clip, stage.loopType());
            }
            double time = controller.adjustTick(animTime);
            if (controller.animationState == AnimationController.State.TRANSITIONING && time >= controller.transitionLength) {
                controller.animationState = AnimationController.State.RUNNING;
                controller.shouldResetTick = true;
            } else if (controller.animationState == AnimationController.State.RUNNING && clip != null && time >= clip.length()) {
                if (stage.loopType() == Animation.LoopType.LOOP) controller.shouldResetTick = true;
                else if (stage.loopType() != Animation.LoopType.HOLD_ON_LAST_FRAME) controller.stop();
            }
        }
    }
}
