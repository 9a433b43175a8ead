package com.galdalio.modules.quests;

import com.galdalio.quest.ChestTarget;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestZone;
import com.galdalio.util.Text;

import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

/**
 * Resolves the raw identifiers stored inside objectives into the text players
 * actually see.
 *
 * <p>The lookups that need another module (a chest's title, an NPC's name) are
 * injected rather than called directly, and fall back to humanized ids when
 * nothing has been plugged in.</p>
 */
public final class QuestLabels {

    private final QuestZoneRepository zones;
    /**
     * Returning null means "no title known", so chestTitle falls back to the humanized id until a
     * resolver is plugged in.
     */
    private UnaryOperator<String> chestTitles = chestId -> null;
    /**
     * Returning null means "no name known", so npcName falls back to "#<id>" until a resolver is
     * plugged in.
     */
    private IntFunction<String> npcNames = npcId -> null;

    public QuestLabels(QuestZoneRepository zones) {
        this.zones = zones;
    }

    /** Plug in chest title resolution; {@code null} is ignored. */
    public void setChestTitles(UnaryOperator<String> chestTitles) {
        if (chestTitles != null) {
            this.chestTitles = chestTitles;
        }
    }

    /** Plug in NPC name resolution; {@code null} is ignored. */
    public void setNpcNames(IntFunction<String> npcNames) {
        if (npcNames != null) {
            this.npcNames = npcNames;
        }
    }

    /**
     * The human title of a chest, by its id. Falls back to
     * {@link Text#humanize(String)} when no title is known.
     */
    public String chestTitle(String chestId) {
        // A null id skips the resolver entirely, so a plugged-in resolver is never handed null.
        String title = chestId == null ? null : chestTitles.apply(chestId);
        // A blank title is treated like a missing one, so a chest with an empty custom title still
        // shows its humanized id.
        return title == null || title.isBlank()
                ? Text.humanize(chestId)
                : Text.stripColors(title);
    }

    /**
     * The name of an NPC, by its id, with colour codes stripped. Falls back to
     * the numeric id prefixed with {@code #} when no name is known.
     */
    public String npcName(int npcId) {
        String name = npcNames.apply(npcId);
        // An unknown NPC shows its id, e.g. 17 becomes "#17"; an unreadable target parsed to -1
        // shows "#-1".
        return name == null || name.isBlank() ? "#" + npcId : Text.stripColors(name);
    }

    /** A quest zone's display label, or the humanized id when it is gone. */
    public String zoneLabel(String zoneId) {
        // A null repository is tolerated and treated as "zone not found".
        QuestZone zone = zones == null ? null : zones.get(zoneId);
        return zone == null ? Text.humanize(zoneId) : Text.stripColors(zone.displayLabel());
    }

    /**
     * The human text for one objective's target - the thing that goes after the
     * verb in a line like {@code Talk to <target> 0/1}.
     */
    public String targetLabel(QuestObjective objective) {
        if (objective == null) {
            return "";
        }
        return switch (objective.type()) {
            case KILL_MOB, BREAK_BLOCK, PLACE_BLOCK, COLLECT_ITEM ->
                    Text.humanize(objective.target());
            // The target is parsed on every call; a non-numeric target becomes -1 and so renders
            // as "#-1".
            case TALK_TO_NPC -> npcName(parseNpcId(objective.target()));
            case VISIT_ZONE -> zoneLabel(objective.target());
            case DEPOSIT_TO_CHEST, WITHDRAW_FROM_CHEST -> {
                ChestTarget target = objective.chestTarget();
                // Chest objectives show the material, not the chest; the chest's title comes from
                // chestOf instead. The raw target is used only when it could not be split into a
                // ChestTarget.
                yield target == null ? Text.humanize(objective.target())
                        : Text.humanize(target.materialName());
            }
        };
    }

    /**
     * The human chest title of a chest-type objective, or empty for every other
     * objective type.
     */
    public String chestOf(QuestObjective objective) {
        ChestTarget target = objective == null ? null : objective.chestTarget();
        return target == null ? "" : chestTitle(target.chestId());
    }

    /** The id encoded in a TALK_TO_NPC target, or {@code -1} when unreadable. */
    public static int parseNpcId(String target) {
        try {
            // Null maps to "" so that it fails the parse and yields -1 like any other unreadable
            // text. Surrounding whitespace such as " 12 " is accepted.
            return Integer.parseInt(target == null ? "" : target.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
