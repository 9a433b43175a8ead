// Stand-in for the Paper API: a floating line of text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

/**
 * Holds only the text; TextAlignment has just CENTER, whereas Paper also offers LEFT and RIGHT.
 */
public class TextDisplay extends Display {

    private Component text = Component.empty();

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text;
    }

    public void setAlignment(TextAlignment alignment) {
        flag("alignment", alignment);
    }

    public void setShadowed(boolean shadowed) {
        flag("shadowed", shadowed);
    }

    public void setSeeThrough(boolean seeThrough) {
        flag("see-through", seeThrough);
    }

    public void setDefaultBackground(boolean background) {
        flag("default-background", background);
    }

    public enum TextAlignment {
        CENTER
    }
}
