// Stand-in for GeckoLib's BoneSnapshot (software.bernie.geckolib.core.state.BoneSnapshot): a copy of a bone's pose at one moment.
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class BoneSnapshot {
    /**
     * These values are final here, fixed when the snapshot is taken; GeckoLib's snapshot can be
     * updated afterwards and also tracks animation progress for each channel.
     */
    private final float rotX, rotY, rotZ;
    private final float offsetX, offsetY, offsetZ;
    private final float scaleX, scaleY, scaleZ;

    public BoneSnapshot(CoreGeoBone bone) {
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
