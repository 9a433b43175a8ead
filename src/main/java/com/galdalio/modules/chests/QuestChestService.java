/*
 * Connects chest definitions (repository), stored chest contents (storage) and quest progress
 * (QuestService). Management calls change the repository and save it at once. open builds an
 * inventory whose QuestChestHolder remembers the opening contents. When the chest closes,
 * handleClose does one of two things: modes that consume on close, which open empty, credit what
 * linked quests still need and hand back the rest; other modes store the contents and credit the
 * change since opening as deposits and withdrawals. Shared chests that keep contents are held by
 * one player at a time through sharedViewers, claimed in open and released in handleClose.
 */
package com.galdalio.modules.chests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.ChestTarget;
import com.galdalio.quest.QuestChestDirectory;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestObjectiveType;
import com.galdalio.util.Items;
import com.galdalio.util.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Owns all quest chest behaviour: opening them, applying deposits/withdrawals and translating the
 * result of a chest interaction into quest objective progress.
 *
 * <p>Also serves as the {@link QuestChestDirectory} of the quest system.
 */
public final class QuestChestService implements QuestChestDirectory
{
    private final GaldaLioPlugin       plugin;
    private final QuestChestRepository repository;
    /**
     * Holds contents for chests that keep items; the consuming path never reads or writes it.
     */
    private final QuestChestStorage    storage;
    private final QuestService         quests;
    
    public QuestChestService(GaldaLioPlugin plugin, QuestChestRepository repository, QuestChestStorage storage, QuestService quests)
    {
        this.plugin = plugin;
        this.repository = repository;
        this.storage = storage;
        this.quests = quests;
    }

    public QuestChestRepository repository()
    {
        return this.repository;
    }

    // ==================================================================
    // management
    // ==================================================================

    public QuestChestDefinition get(String chestId)
    {
        return this.repository.get(chestId);
    }

    public QuestChestDefinition at(Location location)
    {
        return this.repository.byLocation(location);
    }

    public Collection<QuestChestDefinition> all()
    {
        return this.repository.all();
    }

    public QuestChestDefinition create(String id, Location location)
    {
        // An existing chest keeps every setting and only moves; a new one gets defaults: empty
        // title, size 27, CONSUME, no items or quests, personal, enabled.
        QuestChestDefinition existing = this.repository.get(id);
        QuestChestDefinition definition = existing == null
                                              ? new QuestChestDefinition(id,location,"",27,QuestChestMode.CONSUME,Set.of(),List.of(),false,true)
                                              : existing.withLocation(location);
        // Upserting a non-null location also drops any position parked for an unloaded world; the
        // file is written immediately.
        this.repository.upsert(definition);
        this.repository.save();
        return definition;
    }

    public void update(QuestChestDefinition definition)
    {
        // Every update rewrites the whole definitions file.
        this.repository.upsert(definition);
        this.repository.save();
    }

    public boolean remove(String id)
    {
        // Stored contents are dropped and both files written only when a definition existed; an
        // unknown id changes nothing.
        boolean removed = this.repository.remove(id);
        if (removed)
        {
            this.storage.forget(id);
            this.storage.saveIfDirty();
            this.repository.save();
        }
        return removed;
    }

    /**
     * Registers a stub for every chest any quest references that has not been set up yet. Stubs
     * are not placed in the world - they appear as "not placed".
     *
     * @return the number of stubs created.
     */
    public int createMissingStubs()
    {
        // One pass over every objective of every quest gathers, per chest id, the wanted
        // materials, the referencing quest ids and which directions the objectives need.
        java.util.Map<String, Set<Material>> wanted = new java.util.LinkedHashMap<>();
        java.util.Map<String, List<String>> questsPerChest = new java.util.LinkedHashMap<>();
        java.util.Map<String, Boolean> needsWithdraw = new java.util.LinkedHashMap<>();
        java.util.Map<String, Boolean> needsDeposit = new java.util.LinkedHashMap<>();

        for (QuestDefinition definition : this.quests.allQuests())
        {
            for (QuestObjective objective : definition.objectives())
            {
                ChestTarget target = objective.chestTarget();
                if (target == null)
                {
                    continue;
                }
                Material material = Items.material(target.materialName(), null);
                // The entry is created before the material check, so a chest named only with
                // unknown materials still gets a stub with an empty item set.
                wanted.computeIfAbsent(target.chestId(), k -> new LinkedHashSet<>());
                if (material != null)
                {
                    wanted.get(target.chestId()).add(material);
                }
                // Added once per objective, so a quest with two objectives on one chest is listed
                // twice.
                questsPerChest.computeIfAbsent(target.chestId(), k -> new ArrayList<>()).add(definition.id());
                // Every chest-targeting objective that is not a withdrawal counts as a deposit.
                if (objective.type() == QuestObjectiveType.WITHDRAW_FROM_CHEST)
                {
                    needsWithdraw.put(target.chestId(), true);
                }
                else
                {
                    needsDeposit.put(target.chestId(), true);
                }
            }
        }

        int created = 0;
        for (java.util.Map.Entry<String, Set<Material>> entry : wanted.entrySet())
        {
            // Chests that already exist are left as they are, even if the quests now need another
            // mode.
            if (this.repository.get(entry.getKey()) != null)
            {
                continue;
            }
            boolean withdraw = needsWithdraw.getOrDefault(entry.getKey(), false);
            boolean deposit = needsDeposit.getOrDefault(entry.getKey(), false);
            // Example: objectives that both withdraw and deposit on one chest give BOTH, only
            // withdrawals give WITHDRAW, only deposits give CONSUME.
            QuestChestMode mode = withdraw && deposit ? QuestChestMode.BOTH
                                      : withdraw ? QuestChestMode.WITHDRAW : QuestChestMode.CONSUME;
            // A null location makes the stub unplaced; shared is set to whether the chosen mode
            // allows withdrawal.
            this.repository.upsert(new QuestChestDefinition(entry.getKey(),
                                                           null,
                                                           "",
                                                           27,
                                                           mode,
                                                           entry.getValue(),
                                                           questsPerChest.getOrDefault(entry.getKey(), List.of()),
                                                           mode.allowsWithdraw(),
                                                           true));
            created++;
        }
        // The file is written and the log line printed only when at least one stub was added.
        if (created > 0)
        {
            this.repository.save();
            this.plugin.getLogger().info("Created " + created + " unplaced quest chest stub(s) from quests.yml. "  + "Place them with /questchest place <id>.");
        }
        return created;
    }

    // ==================================================================
    // QuestChestDirectory
    // ==================================================================

    @Override
    public Set<String> chestIds()
    {
        // An immutable copy, so callers cannot change the repository through it.
        return Set.copyOf(this.repository.ids());
    }

    @Override
    public boolean hasChest(String chestId)
    {
        // The directory lookups go through repository.get, so ids are trimmed and lower-cased, and
        // an unknown id gives false or null.
        return this.repository.get(chestId) != null;
    }

    @Override
    public String chestTitle(String chestId)
    {
        QuestChestDefinition definition = this.repository.get(chestId);
        return definition == null ? null : definition.title();
    }

    @Override
    public boolean isPlaced(String chestId)
    {
        QuestChestDefinition definition = this.repository.get(chestId);
        return definition != null && definition.placed();
    }

    @Override
    public boolean isShared(String chestId)
    {
        QuestChestDefinition definition = this.repository.get(chestId);
        return definition != null && definition.shared();
    }

    @Override
    public boolean allowsWithdraw(String chestId)
    {
        QuestChestDefinition definition = this.repository.get(chestId);
        return definition != null && definition.mode().allowsWithdraw();
    }

    @Override
    public boolean allowsDeposit(String chestId)
    {
        QuestChestDefinition definition = this.repository.get(chestId);
        return definition != null && definition.mode().allowsDeposit();
    }

    @Override
    public List<String> allowedMaterials(String chestId)
    {
        QuestChestDefinition definition = this.repository.get(chestId);
        // Names are sorted; an unknown chest gives an empty list.
        return definition == null ? List.of() : definition.allowedMaterials().stream().map(Enum::name).sorted().toList();
    }
    
    // ==================================================================
    // opening & interaction
    // ==================================================================

    /** Personal chests key their storage by the player; shared ones use a fixed zero UUID. */
    private static final UUID SHARED_OWNER = new UUID(0, 0);

    /** Who is currently viewing a shared chest; shared chests do not allow concurrent access. */
    private final java.util.Map<String, UUID> sharedViewers = new java.util.LinkedHashMap<>();

    /**
     * Every player of a shared chest maps to one fixed key, so they all read and write a single
     * inventory; a personal chest is stored per player UUID.
     */
    private UUID storageOwner(QuestChestDefinition definition, Player player)
    {
        return definition.shared() ? SHARED_OWNER : player.getUniqueId();
    }

    /** Whether another player currently holds a shared chest open. */
    private boolean isBusy(QuestChestDefinition definition, Player player)
    {
        // No holder, or the asking player being the holder, means the chest is free.
        UUID viewer = this.sharedViewers.get(definition.id());
        if (viewer == null || viewer.equals(player.getUniqueId()))
        {
            return false;
        }
        Player other = this.plugin.getServer().getPlayer(viewer);
        // A holder who went offline is cleared here, so a chest left open by a disconnected player
        // does not stay locked.
        if (other == null || !other.isOnline())
        {
            this.sharedViewers.remove(definition.id());
            return false;
        }
        return true;
    }

    /** Opens the inventory of {@code definition} for {@code player}. */
    public void open(Player player, QuestChestDefinition definition)
    {
        // Only shared chests that keep contents are exclusive; consuming chests start empty for
        // each viewer, so several may be open at once.
        if (definition.shared() && !definition.mode().consumesOnClose() && isBusy(definition, player))
        {
            this.plugin.messages().send(player,"questchest.in-use",java.util.Map.of("chest", plainTitle(definition)));
            return;
        }

        // Consuming chests start with an empty array; others load a copy of the stored contents
        // sized to the chest, padded with nulls or cut short.
        ItemStack[] initial = definition.mode().consumesOnClose()
                                      ? new ItemStack[definition.size()]
                                      : this.storage.get(definition.id(), storageOwner(definition, player), definition.size());

        if (definition.shared() && !definition.mode().consumesOnClose())
        {
            // The claim is released in handleClose, or cleared by isBusy once this player is
            // offline.
            this.sharedViewers.put(definition.id(), player.getUniqueId());
        }

        // The holder keeps the opening contents that handleClose compares against when crediting
        // the change.
        QuestChestHolder holder = new QuestChestHolder(definition.id(), player.getUniqueId(), initial);
        Inventory inventory = Bukkit.createInventory(holder, definition.size(), Text.component(definition.title()));
        holder.bind(inventory);
        inventory.setContents(initial);
        player.openInventory(inventory);

        if (definition.mode().consumesOnClose())
        {
            // Only consuming chests send the delivery hint after opening.
            this.plugin.messages().send(player,"questchest.delivery-hint",java.util.Map.of("chest", plainTitle(definition)));
        }
    }

    /** Whether {@code stack} may be placed into {@code definition}. */
    public boolean canPlaceInto(QuestChestDefinition definition, ItemStack stack)
    {
        // Empty or air stacks are always allowed; otherwise the mode must allow deposits and the
        // definition must accept the material.
        if (stack == null || stack.getType().isAir())
        {
            return true;
        }
        if (!definition.mode().allowsDeposit())
        {
            return false;
        }
        return definition.accepts(stack.getType());
    }

    /** Whether items may be taken out of {@code definition}. */
    public boolean canTakeFrom(QuestChestDefinition definition)
    {
        // Depends only on the mode; the material is not checked for taking items out.
        return definition.mode().allowsWithdraw();
    }

    /**
     * Applies the contents of a closing quest chest: delivery chests credit what the quests still
     * need and return the rest, other chests persist their contents and credit the change.
     */
    public void handleClose(Player player, QuestChestHolder holder, Inventory inventory)
    {
        // The definition is looked up again at close time, so edits or a removal made while the
        // chest was open take effect.
        QuestChestDefinition definition = this.repository.get(holder.chestId());
        // The two-argument remove frees the claim only if this player holds it, so closing never
        // releases another player's claim.
        this.sharedViewers.remove(holder.chestId(), player.getUniqueId());

        if (definition == null)
        {
            // the chest was deleted while open - give everything back
            returnEverything(player, inventory.getContents());
            return;
        }

        if (definition.mode().consumesOnClose())
        {
            // Nothing goes to storage on this path; every item is either credited or handed back.
            consume(player, definition, inventory.getContents());
            return;
        }

        // persistent storage: keep the contents and credit only the delta
        this.storage.set(definition.id(), storageOwner(definition, player), inventory.getContents());
        // Contents are persisted before crediting, using the closing inventory's contents.
        this.storage.saveIfDirty();
        // Only the difference since opening is credited, so items that sat in the chest are not
        // counted again on every close.
        applyDelta(player, definition, holder.openingContents(), inventory.getContents());
    }

    /** Crediting logic for {@code CONSUME} chests: every accepted item counts once and is removed. */
    private void consume(Player player, QuestChestDefinition definition, ItemStack[] contents)
    {
        boolean consumedAny = false;
        for (ItemStack stack : contents)
        {
            if (stack == null || stack.getType().isAir())
            {
                continue;
            }
            // Example: a quest still needs 10 and the stack holds 16, so 10 are credited and 6
            // handed back; if nothing is needed the whole stack goes back.
            int wanted = this.quests.remainingChestDeposit(player, definition.id(), stack.getType());
            int accepted = Math.min(wanted, stack.getAmount());
            if (accepted > 0)
            {
                this.quests.recordChestDeposit(player, definition.id(), stack.getType(), accepted);
                consumedAny = true;
            }
            // everything beyond what any linked quest still needed is handed back
            int leftover = stack.getAmount() - accepted;
            if (leftover > 0)
            {
                // The clone carries the leftover amount so the stack in the closed inventory is
                // not changed.
                ItemStack remainder = stack.clone();
                remainder.setAmount(leftover);
                giveBack(player, remainder);
            }
        }
        // The message and the quest save happen once per close, and only if something was
        // credited.
        if (consumedAny)
        {
            this.plugin.messages().send(player,"questchest.delivered",java.util.Map.of("chest", plainTitle(definition)));
            this.quests.save();
        }
    }

    /** Crediting logic for persistent chests: increases count as deposits, decreases as withdrawals. */
    private void applyDelta(Player player, QuestChestDefinition definition, ItemStack[] before, ItemStack[] after)
    {
        // Compares material counts before and after. Example: 5 IRON_INGOT at opening and 2 at
        // closing give -3, recorded as a withdrawal of 3; a positive value is recorded as a
        // deposit.
        java.util.Map<String, Integer> deltas = ChestDelta.diff(count(before),count(after));
        for (java.util.Map.Entry<String, Integer> entry : deltas.entrySet())
        {
            // Keys that do not resolve to a material are skipped.
            Material material = Items.material(entry.getKey(), null);
            if (material == null)
            {
                continue;
            }
            int delta = entry.getValue();
            if (delta > 0)
            {
                this.quests.recordChestDeposit(player, definition.id(), material, delta);
            }
            else
            {
                this.quests.recordChestWithdraw(player, definition.id(), material, -delta);
            }
        }
    }

    /** Counts material amounts in an inventory snapshot. */
    static java.util.Map<String, Integer> count(ItemStack[] contents)
    {
        // Sums amounts per upper-case material name across all slots, ignoring item metadata.
        // Example: stacks of 64 and 10 STONE give STONE=74. A null snapshot gives an empty map.
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        if (contents == null)
        {
            return counts;
        }
        for (ItemStack stack : contents)
        {
            if (stack == null || stack.getType().isAir())
            {
                continue;
            }
            counts.merge(stack.getType().name().toUpperCase(Locale.ROOT), stack.getAmount(), Integer::sum);
        }
        return counts;
    }

    private void returnEverything(Player player, ItemStack[] contents)
    {
        for (ItemStack stack : contents)
        {
            if (stack != null && !stack.getType().isAir())
            {
                // Clones are handed over so the closing inventory's stacks are not shared with the
                // player's inventory.
                giveBack(player, stack.clone());
            }
        }
    }

    private void giveBack(Player player, ItemStack stack)
    {
        // addItem returns what did not fit, and each such stack is dropped at the player's feet so
        // nothing is lost.
        player.getInventory().addItem(stack).values().forEach(overflow
                -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
    }

    public String plainTitle(QuestChestDefinition definition)
    {
        // Colour codes are stripped so the title reads plainly inside messages.
        return Text.stripColors(definition.title());
    }

    /** Persists every definition and stored content. */
    public void saveAll()
    {
        // The definitions file is always written; contents are written only when they changed
        // since the last save.
        this.repository.save();
        this.storage.saveIfDirty();
    }
}
