/*
 * Runs every quest-package check in a fixed order and gathers the results into one list of
 * AuditFinding values. Pure graph checks are delegated to QuestAuditRules. Checks that need server
 * data look up the NPC directory, chest directory and quest-content repository through the
 * plugin's service registry; any of these may be absent, and the checks that need it are then
 * skipped. The list is sorted so errors come first, then warnings, then info, and both the audit
 * command and the startup summary read it.
 */
package com.galdalio.modules.audit;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.lang.QuestContentRepository;
import com.galdalio.modules.quests.QuestLabels;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.ChestTarget;
import com.galdalio.quest.QuestChestDirectory;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestNpcDirectory;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestObjectiveType;
import com.galdalio.quest.QuestZone;
import com.galdalio.util.Items;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * Audits loaded quest packages and returns every {@link AuditFinding} it can justify.
 *
 * <p>The command adds nothing but presentation.</p>
 */
public final class QuestAuditService {

    /**
     * Used to look up optional services, the configured languages and the message defaults.
     */
    private final GaldaLioPlugin plugin;

    /**
     * Source of the catalogue, the loaded quests and the zones that the rules read.
     */
    private final QuestService quests;

    public QuestAuditService(GaldaLioPlugin plugin, QuestService quests) {
        this.plugin = plugin;
        this.quests = quests;
    }

    /** Runs every rule over the loaded package. */
    public List<AuditFinding> audit() {
        List<AuditFinding> findings = new ArrayList<>();

        // Either directory may be null; only the checks that need a missing directory are skipped,
        // and no finding is reported for its absence.
        QuestChestDirectory chests = plugin.services().get(QuestChestDirectory.class).orElse(null);
        QuestNpcDirectory npcs = plugin.services().get(QuestNpcDirectory.class).orElse(null);

        // The call order fixes the order of findings within one severity, because List.sort is
        // stable and keeps equal elements where they were.
        auditLoadWarnings(findings);
        auditDuplicateIds(findings);
        auditPrerequisites(findings);
        auditQuests(findings, chests, npcs);
        auditUnusedChests(findings, chests);
        auditUnusedZones(findings);
        auditTranslations(findings);

        // Errors first, then warnings, then info.
        findings.sort(Comparator.comparingInt(finding -> finding.severity().ordinal()));
        return findings;
    }

    // --- Rules -------------------------------------------------------------------

    /** Problems the loader already reported. */
    private void auditLoadWarnings(List<AuditFinding> findings) {
        // Each loader message becomes a warning as is, passed through the detail token.
        for (String warning : quests.catalogue().loadWarnings()) {
            findings.add(AuditFinding.warning("audit.load-warning", Map.of("detail", warning)));
        }
    }

    /** Quest ids written more than once, of which only one definition is loaded. */
    private void auditDuplicateIds(List<AuditFinding> findings) {
        // duplicateIds trims and lower-cases before comparing, so "Miner" and " miner " both
        // become "miner" and yield one error; ids come back sorted, and a null raw id counts as
        // the empty id.
        for (String questId : QuestAuditRules.duplicateIds(quests.catalogue().rawIds())) {
            findings.add(AuditFinding.error("audit.duplicate-id", Map.of("quest", questId)));
        }
    }

    /** Dangling and circular prerequisite references. */
    private void auditPrerequisites(List<AuditFinding> findings) {
        // A missing prerequisite also makes its quest unreachable in the loop below, so one typo
        // yields two errors.
        for (QuestAuditRules.DanglingPrerequisite dangling
                : QuestAuditRules.danglingPrerequisites(quests.allQuests())) {
            findings.add(AuditFinding.error("audit.dangling-prerequisite", Map.of(
                    "quest", dangling.questId(),
                    "prerequisite", dangling.missingPrerequisite())));
        }
        // Cycles spread downstream: if A needs B, B needs A and C needs A, all three are reported,
        // in id order.
        for (String questId : QuestAuditRules.unreachableQuests(quests.allQuests())) {
            findings.add(AuditFinding.error("audit.unreachable-quest", Map.of("quest", questId)));
        }
    }

    /** Per-quest checks: empty objectives, missing rewards, NPC links, and every objective target. */
    private void auditQuests(List<AuditFinding> findings,
                             QuestChestDirectory chests,
                             QuestNpcDirectory npcs) {
        for (QuestDefinition quest : quests.allQuests()) {
            // An empty objective list is an error, while a quest with no reward gets only an info
            // finding.
            if (quest.objectives().isEmpty()) {
                findings.add(AuditFinding.error("audit.no-objectives", Map.of("quest", quest.id())));
            }
            if (quest.rewards().isEmpty()) {
                findings.add(AuditFinding.info("audit.no-reward", Map.of("quest", quest.id())));
            }
            // The NPC link is checked only for quests that declare one.
            if (quest.hasNpc()) {
                auditNpcLink(findings, quest, npcs);
            }
            for (QuestObjective objective : quest.objectives()) {
                auditObjective(findings, quest, objective, chests, npcs);
            }
        }
    }

    /**
     * A quest names an NPC that does not exist, or that exists but has not been placed.
     *
     * <p>A missing NPC is an error; an unplaced one is only a warning.</p>
     */
    private void auditNpcLink(List<AuditFinding> findings,
                              QuestDefinition quest,
                              QuestNpcDirectory npcs) {
        // With no NPC directory registered, neither the error nor the warning is produced.
        if (npcs == null) {
            // No directory to validate against.
            return;
        }
        // Existence is checked first, so an NPC absent from the directory never also gets the
        // unplaced warning.
        if (!npcs.hasNpc(quest.npcId())) {
            findings.add(AuditFinding.error("audit.missing-npc", Map.of(
                    "quest", quest.id(),
                    "npc", Integer.toString(quest.npcId()))));
        } else if (!npcs.isPlaced(quest.npcId())) {
            findings.add(AuditFinding.warning("audit.unplaced-npc", Map.of(
                    "quest", quest.id(),
                    "npc", Integer.toString(quest.npcId()))));
        }
    }

    /** Material names, entity types, NPC ids, zone ids and chest bindings. */
    private void auditObjective(List<AuditFinding> findings,
                                QuestDefinition quest,
                                QuestObjective objective,
                                QuestChestDirectory chests,
                                QuestNpcDirectory npcs) {
        // Map.of is immutable, so each finding below copies these two tokens through with() before
        // adding its own.
        Map<String, String> base = Map.of(
                "quest", quest.id(),
                "objective", objective.id());

        switch (objective.type()) {
            case KILL_MOB -> {
                // A null result from Items.entityType is reported as an unknown entity name.
                if (Items.entityType(objective.target()) == null) {
                    findings.add(AuditFinding.error("audit.unknown-entity",
                            with(base, "target", objective.target())));
                }
            }
            case BREAK_BLOCK, PLACE_BLOCK, COLLECT_ITEM -> {
                // Shared by the three block and item objective types; a null result is reported as
                // an unknown material.
                if (Items.material(objective.target(), null) == null) {
                    findings.add(AuditFinding.error("audit.unknown-material",
                            with(base, "target", objective.target())));
                }
            }
            case TALK_TO_NPC -> {
                // A negative id means the target could not be read as an NPC id. That check runs
                // even without an NPC directory, while the existence check after it needs one.
                int npcId = QuestLabels.parseNpcId(objective.target());
                if (npcId < 0) {
                    findings.add(AuditFinding.error("audit.bad-npc-target",
                            with(base, "target", objective.target())));
                } else if (npcs != null && !npcs.hasNpc(npcId)) {
                    findings.add(AuditFinding.error("audit.missing-npc",
                            with(base, "npc", Integer.toString(npcId))));
                }
            }
            case VISIT_ZONE -> {
                // The target is looked up exactly as written.
                if (quests.zones().get(objective.target()) == null) {
                    findings.add(AuditFinding.error("audit.unknown-zone",
                            with(base, "target", objective.target())));
                }
            }
            // Chest objectives take several dependent checks, kept in their own method.
            case DEPOSIT_TO_CHEST, WITHDRAW_FROM_CHEST -> auditChestObjective(findings, objective, base, chests);
            default -> {
                // Other objective types have no target check.
            }
        }
    }

    /**
     * Validates a chest-bound objective: the chest and material it references are real,
     * the item it names is accepted by the chest, and the chest allows the action.
     */
    private void auditChestObjective(List<AuditFinding> findings,
                                     QuestObjective objective,
                                     Map<String, String> base,
                                     QuestChestDirectory chests) {
        // A null chest target means the objective's target could not be read as a chest binding;
        // nothing else can be checked, so the method returns.
        ChestTarget target = objective.chestTarget();
        if (target == null) {
            findings.add(AuditFinding.error("audit.bad-chest-target",
                    with(base, "target", objective.target())));
            return;
        }

        // An unknown material is reported but does not stop the chest checks; material stays null,
        // which only skips the allowed-materials test.
        Material material = Items.material(target.materialName(), null);
        if (material == null) {
            findings.add(AuditFinding.error("audit.unknown-material",
                    with(base, "target", target.materialName())));
        }

        // Without a chest directory only the binding and material checks above run.
        if (chests == null) {
            // Without a directory there is nothing to validate chests against.
            return;
        }

        // Returning here keeps the placement, material and permission checks from querying a chest
        // that is not in the directory.
        if (!chests.hasChest(target.chestId())) {
            findings.add(AuditFinding.error("audit.missing-chest",
                    with(base, "chest", target.chestId())));
            return;
        }
        // An unplaced chest is only a warning, and checking goes on.
        if (!chests.isPlaced(target.chestId())) {
            findings.add(AuditFinding.warning("audit.unplaced-chest",
                    with(base, "chest", target.chestId())));
        }

        // An empty allowed list accepts any material, so this error needs a known material and a
        // non-empty list that lacks its enum name.
        List<String> allowed = chests.allowedMaterials(target.chestId());
        if (material != null && !allowed.isEmpty() && !allowed.contains(material.name())) {
            findings.add(AuditFinding.error("audit.chest-rejects-item",
                    with(base, "chest", target.chestId(), "material", material.name())));
        }

        // A withdraw needs a chest that allows it; on a personal chest it is only a warning.
        if (objective.type() == QuestObjectiveType.WITHDRAW_FROM_CHEST) {
            // A chest that blocks withdrawal is an error; one that allows it but is not shared
            // gives only a warning, and at most one of the two is reported.
            if (!chests.allowsWithdraw(target.chestId())) {
                findings.add(AuditFinding.error("audit.chest-blocks-withdraw",
                        with(base, "chest", target.chestId())));
            } else if (!chests.isShared(target.chestId())) {
                findings.add(AuditFinding.warning("audit.personal-withdraw-chest",
                        with(base, "chest", target.chestId())));
            }
        }
        // Deposit objectives need only that the chest allows deposits.
        if (objective.type() == QuestObjectiveType.DEPOSIT_TO_CHEST
                && !chests.allowsDeposit(target.chestId())) {
            findings.add(AuditFinding.error("audit.chest-blocks-deposit",
                    with(base, "chest", target.chestId())));
        }
    }

    /** Chests no objective references. */
    private void auditUnusedChests(List<AuditFinding> findings, QuestChestDirectory chests) {
        // Without a chest directory there is no list of chests to compare against.
        if (chests == null) {
            return;
        }
        Set<String> referenced = new LinkedHashSet<>();
        for (QuestDefinition quest : quests.allQuests()) {
            for (QuestObjective objective : quest.objectives()) {
                // Any objective with a chest target counts as a reference, whatever its type.
                ChestTarget target = objective.chestTarget();
                if (target != null) {
                    referenced.add(target.chestId());
                }
            }
        }
        // Each directory chest that no objective names gets one info finding.
        for (String chestId : chests.chestIds()) {
            if (!referenced.contains(chestId)) {
                findings.add(AuditFinding.info("audit.unused-chest", Map.of("chest", chestId)));
            }
        }
    }

    /** Zones no objective visits. */
    private void auditUnusedZones(List<AuditFinding> findings) {
        Set<String> referenced = new LinkedHashSet<>();
        for (QuestDefinition quest : quests.allQuests()) {
            for (QuestObjective objective : quest.objectives()) {
                // Only VISIT_ZONE targets count; they are lower-cased before being compared with
                // each zone id as stored.
                if (objective.type() == QuestObjectiveType.VISIT_ZONE) {
                    referenced.add(objective.target().toLowerCase(Locale.ROOT));
                }
            }
        }
        for (QuestZone zone : quests.zones().all()) {
            if (!referenced.contains(zone.id())) {
                findings.add(AuditFinding.info("audit.unused-zone", Map.of("zone", zone.id())));
            }
        }
    }

    /** Quest-content translations missing for each configured non-default language. */
    private void auditTranslations(List<AuditFinding> findings) {
        // With no content repository registered, the translation check is skipped entirely.
        QuestContentRepository content = plugin.services().get(QuestContentRepository.class).orElse(null);
        if (content == null) {
            return;
        }
        for (String language : plugin.languages()) {
            // The default language is skipped, compared with case-sensitive equals.
            if (language.equals(plugin.messages().defaultLanguage())) {
                continue;
            }
            List<String> missing = content.missingKeys(language);
            if (!missing.isEmpty()) {
                // One finding per language rather than per key: with five missing keys the count
                // is 5 and the sample shows the first three, joined by commas.
                findings.add(AuditFinding.info("audit.missing-translations", Map.of(
                        "language", language,
                        "count", Integer.toString(missing.size()),
                        "sample", String.join(", ", missing.subList(0, Math.min(3, missing.size()))))));
            }
        }
    }

    // --- Helpers -----------------------------------------------------------------

    private static Map<String, String> with(Map<String, String> base, String key, String value) {
        // Copies the base so the shared map is untouched. A null value becomes "" because
        // AuditFinding copies its tokens with Map.copyOf, which throws on nulls.
        Map<String, String> tokens = new LinkedHashMap<>(base);
        tokens.put(key, value == null ? "" : value);
        return tokens;
    }

    private static Map<String, String> with(Map<String, String> base,
                                            String key1, String value1,
                                            String key2, String value2) {
        // Same as the single-pair form, adding both tokens after the base ones in the order given.
        Map<String, String> tokens = new LinkedHashMap<>(base);
        tokens.put(key1, value1 == null ? "" : value1);
        tokens.put(key2, value2 == null ? "" : value2);
        return tokens;
    }
}
