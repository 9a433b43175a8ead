/*
 * Wires the quest feature together at enable time. It loads the catalogue, zone repository and
 * progress repository, builds the labels from the zones, and constructs and starts the
 * QuestService from all of them. Only after that does it publish the service, register the
 * progress listener and bind the two commands. The service field holds that instance, so reload
 * and disable act on it, and both do nothing after disable has cleared it.
 */
package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;

/**
 * Adds the quest catalogue, named zones and per-player quest progress, and registers the
 * {@link QuestService}, its progress listener and the {@code /quest} and {@code /questzone} commands.
 */
public final class QuestsModule implements com.galdalio.module.Module {

    private QuestService service;

    @Override
    public String id() {
        return "quests";
    }

    @Override
    public void enable(GaldaLioPlugin plugin) {
        QuestCatalogue catalogue = new QuestCatalogue(plugin);
        catalogue.load();

        QuestZoneRepository zones = new QuestZoneRepository(plugin);
        zones.load();

        QuestRepository repository = new QuestRepository(plugin);
        repository.load();

        QuestLabels labels = new QuestLabels(zones);
        service = new QuestService(plugin, catalogue, repository, zones, labels);
        // Started before it is registered or handed to the listener and commands, so nothing
        // reaches it earlier.
        service.start();

        plugin.services().register(QuestService.class, service);
        plugin.getServer().getPluginManager().registerEvents(new QuestProgressListener(plugin, service), plugin);

        new QuestCommand(plugin, service).register("quest");
        new QuestZoneCommand(plugin, service).register("questzone");
    }

    @Override
    public void reload() {
        if (service != null) {
            // Only re-reads definitions through the service. The zone repository made in enable is
            // not reloaded here.
            service.reloadDefinitions();
        }
    }

    @Override
    public void disable() {
        if (service != null) {
            service.stop();
            // Clearing the field makes a repeated disable, or a reload after disable, skip the
            // service.
            service = null;
        }
    }
}
