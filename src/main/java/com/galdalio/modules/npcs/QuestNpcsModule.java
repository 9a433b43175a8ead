package com.galdalio.modules.npcs;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.module.ModuleDependencyException;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestNpcDirectory;

/**
 * The optional quest-giver module.
 *
 * <p>Walking up to a quest-giver goes through {@link QuestService#recordNpcTalk}.</p>
 *
 * <p>Requires the {@code quests} module.</p>
 */
public final class QuestNpcsModule implements com.galdalio.module.Module {

    private QuestNpcService service;
    private QuestNpcRepository repository;

    @Override
    public String id() {
        return "questnpcs";
    }

    @Override
    public void enable(GaldaLioPlugin plugin) throws ModuleDependencyException {
        // Enabling fails when the quest service is absent, and nothing is registered or spawned in
        // that case.
        QuestService quests = plugin.services().get(QuestService.class)
                .orElseThrow(() -> new ModuleDependencyException(
                        "the 'quests' module is disabled, so a quest giver would have nothing to offer."));

        NpcKeys keys = new NpcKeys(plugin);
        repository = new QuestNpcRepository(plugin);
        // The repository is loaded before the service exists, so the first respawn sees the saved
        // NPCs.
        repository.load();

        QuestNpcEntities entities = new QuestNpcEntities(plugin, keys);
        service = new QuestNpcService(plugin, repository, entities, quests);
        plugin.services().register(QuestNpcService.class, service);
        plugin.services().register(QuestNpcDirectory.class, service);

        // Quest labels always use the default language, whatever the viewer's language is; once
        // this module is disabled they name no NPC.
        quests.labels().setNpcNames(npcId -> service == null ? null
                : service.npcName(npcId, plugin.messages().defaultLanguage()));

        plugin.getServer().getPluginManager().registerEvents(new QuestNpcListener(plugin, service, keys), plugin);
        new QuestNpcCommand(plugin, service, quests).register("questnpc");

        // Spawn a little later rather than while modules enable.
        plugin.getServer().getScheduler().runTaskLater(plugin, service::start, 40L);
    }

    @Override
    public void reload() {
        // Both null checks cover a reload after a failed enable or after disable().
        if (repository != null) {
            repository.load();
        }
        if (service != null) {
            service.respawnAll();
        }
    }

    @Override
    public void disable() {
        if (service != null) {
            service.stop();
            // Only the service is cleared, so a later reload() can still reload the repository but
            // respawns nothing.
            service = null;
        }
    }
}
