// Stand-in for the Paper API: an invisible box players can click.
package org.bukkit.entity;

public class Interaction extends Entity {

    public void setInteractionWidth(float width) {
        flag("width", width);
    }

    public void setInteractionHeight(float height) {
        flag("height", height);
    }

    public void setResponsive(boolean responsive) {
        flag("responsive", responsive);
    }
}
