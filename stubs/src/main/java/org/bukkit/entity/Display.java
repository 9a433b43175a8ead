// Stand-in for the Paper API: an entity that only shows something.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {

    public void setBillboard(Billboard billboard) {
        flag("billboard", billboard);
    }

    public void setViewRange(float range) {
        flag("view-range", range);
    }

    public void setTransformation(Transformation transformation) {
        // Only the x scale is kept; Paper applies the whole transformation.
        flag("scale", transformation.scale().x);
    }

    public enum Billboard {
        CENTER
    }
}
