/*
 * Wires the rotating-objective feature into the plugin when it is enabled. enable needs the quest
 * service first and throws if it is absent, then loads saved assignments, loads the catalogue,
 * subscribes the service to quest progress, publishes it as a service and registers the command.
 * reload re-reads both files into the existing objects, and disable unsubscribes and writes
 * assignments to disk.
 */
package com.galdalio.modules.dynamic;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.module.ModuleDependencyException;
import com.galdalio.modules.quests.QuestService;

/**
 * Rotating daily and weekly objectives.
 *
 * <p>This has its own catalogue, its own files and its own commands, and
 * receives progress from the quests module.
 */
public final class DynamicQuestsModule implements com.galdalio.module.Module {
    private DynamicQuestService service;
    private DynamicQuestRepository repository;
    private QuestService quests;

    @Override
    public String id() {
        return "dynamicquests";
    }

    @Override
    public boolean enabledByDefault() {
        // Stays off unless the server turns it on.
        return false;
    }

    @Override
    public void enable(GaldaLioPlugin plugin) throws ModuleDependencyException {
        quests = plugin.services().get(QuestService.class).orElseThrow(() -> new ModuleDependencyException(
                "the 'quests' module is disabled, so rotating objectives would never receive progress."));

        repository = new DynamicQuestRepository(plugin);
        repository.load();

        service = new DynamicQuestService(plugin, repository);
        service.loadTemplates();

        quests.addObserver(service);

        plugin.services().register(DynamicQuestService.class, service);

        new DynamicQuestCommand(plugin, service).register("dailyquests");
    }

    @Override
    public void reload() {
        if (repository != null) {
            // Replaces the in-memory assignments with whatever the file holds.
            repository.load();
        }
        if (service != null) {
            service.loadTemplates();
        }
    }

    @Override
    public void disable() {
        if (quests != null && service != null) {
            quests.removeObserver(service);
        }
        if (service != null) {
            service.save();
            service = null;
        }
    }
}
