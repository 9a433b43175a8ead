/*
 * Turns registered chest blocks into custom inventory GUIs and controls what moves in and out of
 * them. Right-clicking an enabled quest chest cancels the normal container and asks the chest
 * service to open its GUI. Breaking one needs the command's admin permission. While a GUI is open,
 * its top inventory is identified by a QuestChestHolder, and the chest id is looked up again on
 * every click and drag, so setting changes apply at once. The service's canTakeFrom and
 * canPlaceInto decide withdrawals and insertions, and closing the view hands the inventory to the
 * service.
 */
package com.galdalio.modules.chests;

import com.galdalio.GaldaLioPlugin;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens quest-chest GUIs and validates clicks and drags inside them.
 *
 * <p>Closing a GUI is handed to {@link QuestChestService#handleClose}.
 */
public final class QuestChestListener implements Listener {

    /**
     * The same set serves the command's targeting and both world-event handlers, through
     * isChestBlock.
     */
    private static final Set<Material> CHEST_BLOCKS = Set.of(
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL);

    private final GaldaLioPlugin plugin;
    private final QuestChestService chests;

    public QuestChestListener(GaldaLioPlugin plugin, QuestChestService chests) {
        this.plugin = plugin;
        this.chests = chests;
    }

    public static boolean isChestBlock(Material material) {
        return CHEST_BLOCKS.contains(material);
    }

    /** Right-clicking an enabled quest chest opens its duty GUI instead of the container. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; left-clicks and clicks into the air pass
        // through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        Block block = event.getClickedBlock();
        if (!isChestBlock(block.getType())) {
            return;
        }
        QuestChestDefinition definition = chests.at(block.getLocation());
        // A disabled quest chest is left untouched and opens like an ordinary container.
        if (definition == null || !definition.enabled()) {
            return;
        }

        // The vanilla container is never opened for an enabled quest chest.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // The event is already cancelled at this point, so players without the use permission get
        // neither the vanilla container nor the GUI.
        if (!player.hasPermission("galdalio.questchest.use")) {
            plugin.messages().send(player, "error.no-permission");
            return;
        }
        chests.open(player, definition);
    }

    /** A placed quest chest can only be broken by players with the admin permission. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isChestBlock(block.getType())) {
            return;
        }
        QuestChestDefinition definition = chests.at(block.getLocation());
        if (definition == null) {
            return;
        }
        // Admins may break the block; this handler leaves the chest's definition unchanged.
        if (!event.getPlayer().hasPermission(QuestChestCommand.PERMISSION)) {
            event.setCancelled(true);
            plugin.messages().send(event.getPlayer(), "questchest.protected",
                    Map.of("id", definition.id()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof QuestChestHolder holder)) {
            return;
        }
        QuestChestDefinition definition = chests.get(holder.chestId());
        // If the chest's definition no longer exists while its GUI is open, every click is
        // cancelled, so nothing moves in or out.
        if (definition == null) {
            event.setCancelled(true);
            return;
        }

        // The insertion checks apply only when the clicked slot is in the GUI, not in the player
        // inventory; a double-click collect there also gathers matching items out of the GUI.
        boolean clickedTop = top.equals(event.getClickedInventory());
        // Because && binds tighter than ||, this is true for any click inside the GUI. It is also
        // true for a collect-to-cursor started in the player inventory when the GUI holds at least
        // one item like the cursor.
        boolean takesFromTop = clickedTop || event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                && top.containsAtLeast(event.getCursor(), 1);

        // Taking items out of the GUI is blocked unless the chest allows withdrawals.
        if (takesFromTop && isExtraction(event) && !chests.canTakeFrom(definition)) {
            event.setCancelled(true);
            // The text depends on the mode: modes that consume items on close get the
            // delivery-only message, all others the withdrawal-disabled message.
            plugin.messages().send(player, definition.mode().consumesOnClose()
                    ? "questchest.delivery-only" : "questchest.withdraw-disabled");
            return;
        }

        // Putting an item into the GUI: it must be something this chest accepts.
        if (clickedTop && isInsertion(event) && !allowed(definition, insertedStack(event))) {
            event.setCancelled(true);
            plugin.messages().send(player, "questchest.item-not-accepted");
            return;
        }

        // Shift-click out of the player inventory also moves items in — same rule.
        if (!clickedTop && event.isShiftClick()) {
            // A shift-click in the player inventory checks the clicked stack itself, since the
            // cursor plays no part in the move.
            if (!allowed(definition, event.getCurrentItem())) {
                event.setCancelled(true);
                plugin.messages().send(player, "questchest.item-not-accepted");
            }
        }
    }

    /** A drag that touches the GUI may only place items the chest accepts. */
    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof QuestChestHolder holder)) {
            return;
        }
        QuestChestDefinition definition = chests.get(holder.chestId());
        if (definition == null) {
            event.setCancelled(true);
            return;
        }

        int topSize = top.getSize();
        // Raw slots below the top inventory's size belong to the GUI. A drag that stays entirely
        // in the player inventory is allowed as it is.
        boolean touchesTop = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        if (!touchesTop) {
            return;
        }

        // getNewItems includes every slot of the drag, player-inventory slots too, so a single
        // unaccepted stack cancels the whole drag.
        for (ItemStack dragged : event.getNewItems().values()) {
            if (!allowed(definition, dragged)) {
                event.setCancelled(true);
                plugin.messages().send(player, "questchest.item-not-accepted");
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (top.getHolder() instanceof QuestChestHolder holder) {
            // Close handling always runs for quest-chest views, with no permission or definition
            // check here; the service gets the holder and the top inventory as they are at close.
            chests.handleClose(player, holder, top);
        }
    }

    // -- helpers -------------------------------------------------------------

    private boolean allowed(QuestChestDefinition definition, ItemStack stack) {
        return chests.canPlaceInto(definition, stack);
    }

    private ItemStack insertedStack(InventoryClickEvent event) {
        // For a number-key swap, the incoming item is the one in the pressed hotbar slot, not the
        // cursor. getHotbarButton is -1 when no number key was used.
        if (event.getAction() == InventoryAction.HOTBAR_SWAP && event.getHotbarButton() >= 0) {
            return event.getWhoClicked().getInventory().getItem(event.getHotbarButton());
        }
        return event.getCursor();
    }

    private boolean isExtraction(InventoryClickEvent event) {
        return switch (event.getAction()) {
            case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME,
                    MOVE_TO_OTHER_INVENTORY, DROP_ALL_SLOT, DROP_ONE_SLOT,
                    COLLECT_TO_CURSOR -> true;
            // A swap counts as taking only when the clicked slot holds a non-air item; swapping
            // into an empty slot only inserts.
            case HOTBAR_SWAP, SWAP_WITH_CURSOR -> event.getCurrentItem() != null
                    && !event.getCurrentItem().getType().isAir();
            default -> false;
        };
    }

    private boolean isInsertion(InventoryClickEvent event) {
        return switch (event.getAction()) {
            // Swaps appear in both lists, so a swap with an occupied GUI slot must pass both the
            // withdrawal check and the acceptance check.
            case PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR, HOTBAR_SWAP -> true;
            default -> false;
        };
    }
}
