package com.galdalio.quest;

/**
 * Renders a quest objective's progress as a fixed-width textual bar. Filled and empty cells use the same
 * glyph and differ only in the colour prefix written before each run, so the caller colours them
 * independently.
 */
public final class ProgressBar {

    private ProgressBar() {
    }

    /**
     * Renders a colour-coded strip: {@code filledColour} cells for progress made, {@code emptyColour} cells
     * for what remains, each cell drawn with {@code cell}.
     */
    public static String render(int current, int required, int width, String filledColour,
                                String emptyColour, char cell) {
        // A width below 1 still draws one cell.
        int cells = Math.max(1, width);
        int filled = filledCells(current, required, cells);
        StringBuilder bar = new StringBuilder();
        // A null colour writes nothing, so those cells keep whatever colour came before.
        bar.append(filledColour == null ? "" : filledColour)
                .append(String.valueOf(cell).repeat(filled))
                .append(emptyColour == null ? "" : emptyColour)
                .append(String.valueOf(cell).repeat(cells - filled));
        return bar.toString();
    }

    /**
     * How many of {@code width} cells are filled for {@code current} of {@code required}. A zero/negative
     * requirement fills it (nothing to do); progress beyond the requirement caps at a full bar.
     */
    public static int filledCells(int current, int required, int width) {
        int cells = Math.max(1, width);
        if (required <= 0) {
            return cells;
        }
        int clamped = Math.max(0, Math.min(current, required));
        // 3 of 10 at width 8 is 2.4, so 2 cells. Rounding half up means 19 of 20 at width 10 (9.5)
        // already draws a full bar.
        return (int) Math.round((double) clamped / required * cells);
    }

    /** Progress as a whole percentage 0-100. A zero/negative requirement is complete (100%). */
    public static int percent(int current, int required) {
        if (required <= 0) {
            return 100;
        }
        int clamped = Math.max(0, Math.min(current, required));
        // Rounding can show 100 before completion: 199 of 200 is 99.5, which becomes 100.
        return (int) Math.round((double) clamped / required * 100.0);
    }
}
