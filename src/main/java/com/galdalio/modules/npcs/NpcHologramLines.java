package com.galdalio.modules.npcs;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, Bukkit-free assembly of a quest NPC's hologram lines.
 */
public final class NpcHologramLines {

    /** The most lines a quest NPC hologram ever shows. */
    public static final int MAX_LINES = 3;

    private NpcHologramLines() {}

    /**
     * Builds the hologram for one language from the texts the author wrote.
     *
     * @param name        the title line, or {@code null} when none was authored
     * @param description the flavour line, or {@code null} when none was authored
     * @param hint        the hint line, or {@code null} when there is none
     * @return immutable lines, most prominent first, already capped to {@link #MAX_LINES}
     */
    public static List<String> build(String name, String description, String hint) {
        // The list never outgrows MAX_LINES, since addIfPresent stops adding once it is full, so
        // this capacity is exact.
        List<String> lines = new ArrayList<>(MAX_LINES);
        // Order sets prominence: title, then description, then hint; a missing line lets the next
        // one move up instead of leaving a gap.
        addIfPresent(lines, "&f", name);
        addIfPresent(lines, "&7", description);
        addIfPresent(lines, "&8", hint);
        // cap is still needed to return an immutable copy even when fewer than MAX_LINES lines
        // were added.
        return cap(lines);
    }

    /** Immutable copy of at most {@link #MAX_LINES} lines; {@code null} gives an empty list. */
    public static List<String> cap(List<String> lines) {
        if (lines == null) return List.of();
        // subList is only a view of the caller's list, so it is copied; for example, five lines
        // give the first three.
        return lines.size() <= MAX_LINES ? List.copyOf(lines) : List.copyOf(lines.subList(0, MAX_LINES));
    }

    /** Adds a trimmed, non-blank value; the default colour is used only when the text carries none. */
    private static void addIfPresent(List<String> lines, String colour, String value) {
        if (value == null || value.isBlank() || lines.size() >= MAX_LINES) return;
        String text = value.trim();
        // Any text opening with '&' keeps its own colour code, so the default colour is never
        // stacked on top of it.
        lines.add(text.startsWith("&") ? text : colour + text);
    }
}
