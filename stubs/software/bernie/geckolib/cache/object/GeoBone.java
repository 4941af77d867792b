// Stand-in for GeckoLib 4's GeoBone (part of the stand-in host, see README): one bone of a baked
// model. It holds its pivot (model pixels), its current position offset (pixels), rotation
// (radians) and scale, whether it and its children are hidden, its child bones and its cubes.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX, pivotY, pivotZ;
    private float posX, posY, posZ;
    private float rotX, rotY, rotZ;
    private float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;
    private boolean hidden, childrenHidden;

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    @Override
    public String getName() { return name; }

    public List<GeoBone> getChildBones() { return children; }

    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }

    public float getPivotY() { return pivotY; }

    public float getPivotZ() { return pivotZ; }

    public float getPosX() { return posX; }

    public float getPosY() { return posY; }

    public float getPosZ() { return posZ; }

    public void setPosX(float v) { posX = v; }

    public void setPosY(float v) { posY = v; }

    public void setPosZ(float v) { posZ = v; }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }

    public void setRotX(float v) { rotX = v; }

    public void setRotY(float v) { rotY = v; }

    public void setRotZ(float v) { rotZ = v; }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public float getScaleZ() { return scaleZ; }

    public void setScaleX(float v) { scaleX = v; }

    public void setScaleY(float v) { scaleY = v; }

    public void setScaleZ(float v) { scaleZ = v; }

    public boolean isHidden() { return hidden; }

    /** Hiding a bone hides its children with it. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public boolean isHidingChildren() { return childrenHidden; }

    public void setChildrenHidden(boolean hideChildren) { childrenHidden = hideChildren; }
}
