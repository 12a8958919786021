// Stand-in for GeckoLib's GeoBone (software.bernie.geckolib.cache.object.GeoBone): a baked bone with its cubes, children, pivot and current pose, and the matrices recorded when tracking is on.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float positionX, positionY, positionZ;
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private boolean trackingMatrices;
    private final Matrix4f modelSpaceMatrix = new Matrix4f();
    private final Matrix4f localSpaceMatrix = new Matrix4f();
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    /**
     * The mirror, inflate and reset arguments are dropped, whereas GeckoLib's GeoBone stores all
     * three and has getters for them.
     */
    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.hidden = dontRender == Boolean.TRUE;
    }

    @Override public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    @Override public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public float getRotZ() { return rotZ; }
    /**
     * These setters only store the value; GeckoLib's also mark the rotation, position or scale as
     * changed, and this stub has no such flags.
     */
    @Override public void setRotX(float rotX) { this.rotX = rotX; }
    @Override public void setRotY(float rotY) { this.rotY = rotY; }
    @Override public void setRotZ(float rotZ) { this.rotZ = rotZ; }

    @Override public float getPosX() { return positionX; }
    @Override public float getPosY() { return positionY; }
    @Override public float getPosZ() { return positionZ; }
    @Override public void setPosX(float posX) { this.positionX = posX; }
    @Override public void setPosY(float posY) { this.positionY = posY; }
    @Override public void setPosZ(float posZ) { this.positionZ = posZ; }

    @Override public float getScaleX() { return scaleX; }
    @Override public float getScaleY() { return scaleY; }
    @Override public float getScaleZ() { return scaleZ; }
    @Override public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    @Override public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    @Override public void setScaleZ(float scaleZ) { this.scaleZ = scaleZ; }

    @Override public float getPivotX() { return pivotX; }
    @Override public float getPivotY() { return pivotY; }
    @Override public float getPivotZ() { return pivotZ; }
    public void setPivotX(float pivotX) { this.pivotX = pivotX; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; }
    public void setPivotZ(float pivotZ) { this.pivotZ = pivotZ; }

    @Override public boolean isHidden() { return hidden; }

    /** Hides the bone and its children. */
    @Override public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    @Override public boolean isHidingChildren() { return childrenHidden; }
    @Override public void setChildrenHidden(boolean hideChildren) { this.childrenHidden = hideChildren; }

    @Override public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
    @Override public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this);
    }

    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean trackingMatrices) { this.trackingMatrices = trackingMatrices; }

    /** Pose relative to the model's origin, from the last render that tracked this bone. */
    public Matrix4f getModelSpaceMatrix() { return modelSpaceMatrix; }
    public void setModelSpaceMatrix(Matrix4f matrix) { modelSpaceMatrix.set(matrix); }

    /** Pose relative to the entity's position. */
    public Matrix4f getLocalSpaceMatrix() { return localSpaceMatrix; }
    public void setLocalSpaceMatrix(Matrix4f matrix) { localSpaceMatrix.set(matrix); }

    /** Pose in world coordinates. */
    public Matrix4f getWorldSpaceMatrix() { return worldSpaceMatrix; }
    public void setWorldSpaceMatrix(Matrix4f matrix) { worldSpaceMatrix.set(matrix); }

    public Vector3d getWorldPosition() { return origin(worldSpaceMatrix); }

    private static Vector3d origin(Matrix4f m) {
        Vector3f v = m.transformPosition(new Vector3f());
        return new Vector3d(v.x(), v.y(), v.z());
    }

    @Override
    public String toString() { return "GeoBone[" + name + "]"; }
}
