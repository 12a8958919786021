// Stand-in for GeckoLib's CoreGeoBone (software.bernie.geckolib.core.animatable.model.CoreGeoBone): a model bone's pose (rotation in radians, position offset and scale) and visibility.
package software.bernie.geckolib.core.animatable.model;

import java.util.List;

import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Unlike GeckoLib's CoreGeoBone, this interface declares no change markers (rotation, position or
 * scale changed) and no reset of them.
 */
public interface CoreGeoBone {
    String getName();

    float getRotX();
    float getRotY();
    float getRotZ();
    void setRotX(float rotX);
    void setRotY(float rotY);
    void setRotZ(float rotZ);

    float getPosX();
    float getPosY();
    float getPosZ();
    void setPosX(float posX);
    void setPosY(float posY);
    void setPosZ(float posZ);

    float getScaleX();
    float getScaleY();
    float getScaleZ();
    void setScaleX(float scaleX);
    void setScaleY(float scaleY);
    void setScaleZ(float scaleZ);

    float getPivotX();
    float getPivotY();
    float getPivotZ();

    boolean isHidden();
    void setHidden(boolean hidden);

    boolean isHidingChildren();
    void setChildrenHidden(boolean hideChildren);

    BoneSnapshot getInitialSnapshot();
    void saveInitialSnapshot();

    List<? extends CoreGeoBone> getChildBones();

    default void updateRotation(float x, float y, float z) { setRotX(x); setRotY(y); setRotZ(z); }

    default void updatePosition(float x, float y, float z) { setPosX(x); setPosY(y); setPosZ(z); }

    default void updateScale(float x, float y, float z) { setScaleX(x); setScaleY(y); setScaleZ(z); }

    /** Back to the pose saved as the initial snapshot. */
    default void resetToInitialPose() {
        BoneSnapshot s = getInitialSnapshot();
        if (s == null) return;
        updateRotation(s.getRotX(), s.getRotY(), s.getRotZ());
        updatePosition(s.getOffsetX(), s.getOffsetY(), s.getOffsetZ());
        updateScale(s.getScaleX(), s.getScaleY(), s.getScaleZ());
    }
}
