package com.galdalio.modules.journal;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.module.ModuleDependencyException;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestJournal;

/**
 * The quest journal: inventory menus over the quest catalogue, offered to the other modules as
 * the {@link QuestJournal} service, which {@code /quest} and the quest givers open.
 */
public final class JournalModule implements com.galdalio.module.Module {

    @Override
    public String id() {
        return "journal";
    }

    @Override
    public void enable(GaldaLioPlugin plugin) throws ModuleDependencyException {
        QuestService quests = plugin.services().get(QuestService.class)
                .orElseThrow(() -> new ModuleDependencyException(
                        "the 'quests' module is disabled, so the journal would have no quests to show."));

        // Registered under the shared contract only: callers fall back to chat output while no
        // journal is registered, so there is nothing else to wire.
        plugin.services().register(QuestJournal.class, new QuestJournalService(plugin, quests));
    }
}
