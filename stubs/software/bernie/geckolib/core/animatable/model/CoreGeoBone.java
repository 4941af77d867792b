// Stand-in for GeckoLib 4's CoreGeoBone (part of the stand-in host, see README).
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();
}
