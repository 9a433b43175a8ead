package com.galdalio.modules.chests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestChestDirectory;

/**
 * Quest chests: chests that belong to the quest system. Depositing, withdrawing or delivering items
 * through them advances quest objectives; what happens to the items themselves is decided per
 * definition ({@code CONSUME}, {@code DEPOSIT}, {@code WITHDRAW} or {@code BOTH}).
 *
 * <p>This module depends on the {@code quests} module.
 */
public final class QuestChestsModule implements com.galdalio.module.Module
{
    private QuestChestService    service;
    private QuestChestRepository repository;
    private QuestChestStorage    storage;
    
    @Override
    public String id()
    {
        return "questchests";
    }

    @Override
    public void enable(GaldaLioPlugin plugin) throws com.galdalio.module.ModuleDependencyException
    {
        // This module exists TO feed the quest system, so quests is a hard dependency. Without it
        // a chest could accept deposits that no objective would ever see.
        QuestService quests =
                plugin.services().get(QuestService.class)
                      .orElseThrow(() -> new com.galdalio.module.ModuleDependencyException(
                              "the 'quests' module is disabled, so a deposit would have no objective to advance."));

        // Both files are loaded before the service exists, so it never sees an empty repository or
        // storage.
        this.repository = new QuestChestRepository(plugin);
        this.repository.load();

        this.storage = new QuestChestStorage(plugin);
        this.storage.load();

        this.service = new QuestChestService(plugin, this.repository, this.storage, quests);
        plugin.services().register(QuestChestService.class, this.service);
        // The same instance is registered under both service types.
        plugin.services().register(QuestChestDirectory.class, this.service);

        // quest labels show the chest titles
        quests.labels().setChestTitles(this.service::chestTitle);

        // Stubs are created by default when the key is absent. This runs after the repository is
        // loaded, so existing chests are not replaced.
        if (plugin.getConfig().getBoolean("questchests.create-missing-stubs", true))
        {
            this.service.createMissingStubs();
        }

        plugin.getServer().getPluginManager().registerEvents(new QuestChestListener(plugin, this.service), plugin);

        new QuestChestCommand(plugin, this.service, quests).register("questchest");

        // A chest whose world was not loaded when the file was read gets its position back shortly
        // after startup.
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
        {
            int resolved = this.repository.resolvePendingWorlds();
            if (resolved > 0)
            {
                plugin.getLogger().info("Resolved " + resolved + " quest chest(s) in late-loading worlds.");
            }
        }, 100L);
    }

    @Override
    public void reload()
    {
        // A reload reads both files again without saving first, so unsaved in-memory changes are
        // lost. Stubs are not recreated and pending worlds are not retried.
        if (this.repository != null)
        {
            this.repository.load();
        }
        if (this.storage != null)
        {
            this.storage.load();
        }
    }

    @Override
    public void disable()
    {
        // Saves only if enable() got as far as building the service. Clearing the field makes a
        // second disable() do nothing.
        if (this.service != null)
        {
            this.service.saveAll();
            this.service = null;
        }
    }
}
