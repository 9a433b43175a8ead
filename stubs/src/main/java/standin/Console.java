// Stand-in server: the console lines that stand for what players and the console do (see the README).
package standin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class Console {

    /** Chunks this far (in chunks) around a player are loaded. */
    private static final int VIEW_DISTANCE = 2;
    private static final Set<Material> CONTAINERS = Set.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL);

    private final Server server;
    private final Map<Block, Inventory> containers = new HashMap<>();
    private final Set<Player> joinedBefore = new HashSet<>();
    /** The view each player was last reported with, to report the changes. */
    private final Map<Player, InventoryView> reportedViews = new HashMap<>();

    Console(Server server) {
        this.server = server;
    }

    /**
     * Loads the 3 by 3 chunks around chunk 0,0, not an area around the world's spawn location as a
     * real server does.
     */
    void loadSpawnChunks(World world) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                world.getChunkAt(x, z);
            }
        }
    }

    /** Runs one line; returns the number of ticks that follow it. */
    int run(String input) {
        String[] w = input.strip().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return 0;
        }
        int ticks = 1;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "help" -> print("* lines: console, as, tab, join, quit, op, perm, locale, world, block, move, look,"
                    + " break, place, use, interact, attack, kill, entities, give, pickup, drop, inv, open, click,"
                    + " drag, close, tick, stop (see the README)");
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(input, 1));
            case "as" -> server.dispatchCommand(player(w, 1), rest(input, 2).replaceFirst("^/", ""));
            case "tab" -> {
                List<String> options = server.tabComplete(arg(w, 1).equalsIgnoreCase("console") ? server.getConsoleSender()
                        : player(w, 1), rest(input, 2).replaceFirst("^/", ""));
                print("* suggestions: " + (options.isEmpty() ? "none" : String.join(", ", options)));
            }
            case "join" -> join(server.knownPlayer(arg(w, 1)));
            case "quit" -> quit(player(w, 1));
            case "op" -> player(w, 1).setOp(w.length < 3 || Boolean.parseBoolean(w[2]));
            case "perm" -> player(w, 1).setPermission(arg(w, 2),
                    arg(w, 3).equals("unset") ? null : Boolean.valueOf(arg(w, 3)));
            case "locale" -> {
                String[] parts = arg(w, 2).split("[_-]");
                player(w, 1).setLocale(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
            }
            case "world" -> loadSpawnChunks(server.createWorld(arg(w, 1)));
            case "block" -> setType(world(arg(w, 1)).getBlockAt(number(w, 2), number(w, 3), number(w, 4)), material(w, 5));
            case "move" -> move(player(w, 1), w);
            case "look" -> look(player(w, 1), number(w, 2), number(w, 3), number(w, 4));
            case "break" -> breakBlock(player(w, 1), blockOf(w));
            case "place" -> place(player(w, 1), blockOf(w), material(w, 5));
            case "use" -> use(player(w, 1), blockOf(w));
            case "interact" -> call(new PlayerInteractEntityEvent(player(w, 1), entity(player(w, 1), arg(w, 2))));
            case "attack" -> attack(player(w, 1), entity(player(w, 1), arg(w, 2)),
                    w.length > 3 ? Double.parseDouble(w[3]) : 1);
            case "kill" -> kill(player(w, 1), arg(w, 2));
            case "entities" -> entities(w.length > 1 ? world(w[1]) : null);
            case "give" -> give(player(w, 1), new ItemStack(material(w, 2), w.length > 3 ? number(w, 3) : 1));
            case "pickup" -> pickup(player(w, 1), new ItemStack(material(w, 2), w.length > 3 ? number(w, 3) : 1));
            case "drop" -> drop(player(w, 1), new ItemStack(material(w, 2), w.length > 3 ? number(w, 3) : 1));
            case "inv" -> inventory(player(w, 1));
            case "open" -> openView(player(w, 1));
            case "click" -> click(player(w, 1), number(w, 2), InventoryAction.valueOf(arg(w, 3).toUpperCase(Locale.ROOT)),
                    w.length > 4 ? number(w, 4) : -1);
            case "drag" -> drag(player(w, 1), Arrays.stream(w, 2, w.length).map(Integer::valueOf).toList());
            case "close" -> player(w, 1).closeInventory();
            case "tick" -> ticks = w.length > 1 ? number(w, 1) : 1;
            default -> throw new IllegalArgumentException("unknown line '" + w[0] + "' (help lists them)");
        }
        loadAroundPlayers();
        afterTick();
        return ticks;
    }

    /** Reports every player whose open inventory changed. */
    void afterTick() {
        for (Player player : server.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            boolean own = view.getTopInventory().getHolder() == player;
            InventoryView before = reportedViews.put(player, view);
            if (before != view && !(before == null && own)) {
                print(own ? "* " + player.getName() + " has no inventory open"
                        : "* " + player.getName() + " sees \"" + plain(view.title()) + "\" ("
                                + view.getTopInventory().getSize() + " slots)");
            }
        }
    }

    // ---- players ----

    private void join(Player player) {
        if (player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is online already");
        }
        World world = server.getWorld("world");
        player.spawned(EntityType.PLAYER, joinedBefore.add(player) ? world.getSpawnLocation() : player.getLocation());
        player.setOnline(true);
        server.addEntity(player);
        print("* " + player.getName() + " joined (" + player.getUniqueId() + ")");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        player.remove();
        reportedViews.remove(player);
        print("* " + player.getName() + " left");
    }

    private void move(Player player, String[] w) {
        Location from = player.getLocation();
        World world = w.length > 5 ? world(w[5]) : from.getWorld();
        Location to = new Location(world, decimal(w, 2), decimal(w, 3), decimal(w, 4), from.getYaw(), from.getPitch());
        if (call(new PlayerMoveEvent(player, from, to))) {
            player.teleport(to);
        }
    }

    /** Turns the player to the centre of the block and reports the block they now target. */
    private void look(Player player, int x, int y, int z) {
        Location at = player.getLocation();
        double dx = x + 0.5 - at.getX();
        // 1.62 is the eye height of a standing player; this line always uses it, even for a
        // sneaking player, whose eyes sit lower in the game.
        double dy = y + 0.5 - (at.getY() + 1.62);
        double dz = z + 0.5 - at.getZ();
        player.teleport(new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(),
                (float) Math.toDegrees(Math.atan2(-dx, dz)), (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz)))));
        Block target = player.getTargetBlockExact(6);
        print("* " + player.getName() + " targets " + (target == null ? "nothing within 6 blocks"
                : target.getType() + " at " + blockPosition(target)));
    }

    private void loadAroundPlayers() {
        for (Player player : server.getOnlinePlayers()) {
            Location at = player.getLocation();
            // VIEW_DISTANCE is fixed at 2, which loads a 5 by 5 square of chunks; a real server
            // takes its view distance from its settings, 10 by default.
            for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
                for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                    at.getWorld().getChunkAt((at.getBlockX() >> 4) + x, (at.getBlockZ() >> 4) + z);
                }
            }
        }
    }

    // ---- blocks ----

    private void setType(Block block, Material type) {
        containers.remove(block);
        block.setType(type);
    }

    private void breakBlock(Player player, Block block) {
        if (block.getType().isAir()) {
            throw new IllegalArgumentException("there is no block at " + blockPosition(block));
        }
        if (call(new BlockBreakEvent(block, player))) {
            // Only a container's contents drop here; the broken block itself yields no item, while
            // a survival break in the game drops it.
            Inventory contents = containers.remove(block);
            if (contents != null) {
                Arrays.stream(contents.getContents()).filter(stack -> stack != null)
                        .forEach(stack -> block.getWorld().dropItemNaturally(block.getLocation(), stack));
            }
            print("* " + player.getName() + " broke " + block.getType() + " at " + blockPosition(block));
            block.setType(Material.AIR);
        }
    }

    /** One item of the type leaves the inventory; a cancelled placement gives it back. */
    private void place(Player player, Block block, Material type) {
        if (!block.getType().isAir()) {
            throw new IllegalArgumentException("the block at " + blockPosition(block) + " is " + block.getType());
        }
        if (!player.getInventory().removeItem(new ItemStack(type)).isEmpty()) {
            throw new IllegalArgumentException(player.getName() + " has no " + type + " to place");
        }
        setType(block, type);
        if (call(new BlockPlaceEvent(block, player))) {
            print("* " + player.getName() + " placed " + type + " at " + blockPosition(block));
        } else {
            block.setType(Material.AIR);
            player.getInventory().addItem(new ItemStack(type));
        }
    }

    /** A right-click; when no listener cancels it, a container block opens its own inventory. */
    private void use(Player player, Block block) {
        if (call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block)) && CONTAINERS.contains(block.getType())) {
            player.openInventory(containers.computeIfAbsent(block, key ->
                    new Inventory(null, 27, Component.text(title(key.getType())))));
        }
    }

    // ---- entities ----

    /** An entity by its number from "entities", or the nearest of a type in the player's world. */
    private Entity entity(Player player, String reference) {
        if (reference.matches("\\d+")) {
            return server.entities().stream().filter(entity -> entity.getEntityId() == Integer.parseInt(reference))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no entity #" + reference));
        }
        EntityType type = entityType(reference);
        return player.getWorld().getEntities().stream().filter(entity -> entity.getType() == type)
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distance(player.getLocation())))
                .orElseThrow(() -> new IllegalArgumentException("no " + type + " in " + player.getWorld().getName()));
    }

    /** Damage unless cancelled; a living entity at 0 health dies with the player as killer. */
    private void attack(Player player, Entity target, double damage) {
        // Players are not hurt here: the stand-in does not model their death.
        if (!call(new EntityDamageEvent(target)) || !(target instanceof LivingEntity living) || target instanceof Player) {
            return;
        }
        living.setHealth(Math.max(0, living.getHealth() - damage));
        if (living.getHealth() > 0) {
            print("* " + target.getType() + " #" + target.getEntityId() + " has " + living.getHealth() + " health left");
            return;
        }
        living.setKiller(player);
        server.getPluginManager().callEvent(new EntityDeathEvent(living));
        living.remove();
        print("* " + player.getName() + " killed " + target.getType() + " #" + target.getEntityId());
    }

    /** Spawns a mob two blocks from the player and attacks it with its full health. */
    private void kill(Player player, String typeName) {
        EntityType type = entityType(typeName);
        if (!LivingEntity.class.isAssignableFrom(type.getEntityClass()) || type == EntityType.PLAYER) {
            throw new IllegalArgumentException(type + " is not a mob");
        }
        LivingEntity mob = (LivingEntity) player.getWorld().spawnEntity(player.getLocation().add(2, 0, 0), type);
        attack(player, mob, mob.getHealth());
    }

    private void entities(World only) {
        for (Entity entity : server.entities()) {
            if (only != null && entity.getWorld() != only) {
                continue;
            }
            StringBuilder line = new StringBuilder("* #" + entity.getEntityId() + " " + entity.getType() + " "
                    + position(entity.getLocation()));
            if (entity instanceof Player player) {
                line.append(' ').append(player.getName());
            } else if (entity instanceof LivingEntity living) {
                line.append(" health ").append(living.getHealth());
            }
            if (entity instanceof TextDisplay display) {
                line.append(" \"").append(plain(display.text())).append('"');
            }
            if (entity instanceof Item item) {
                line.append(' ').append(describe(item.getItemStack()));
            }
            PersistentDataContainer data = entity.getPersistentDataContainer();
            for (NamespacedKey key : data.getKeys()) {
                Object value = data.has(key, PersistentDataType.INTEGER) ? data.get(key, PersistentDataType.INTEGER)
                        : data.get(key, PersistentDataType.STRING);
                line.append(' ').append(key).append('=').append(value);
            }
            if (!entity.flags().isEmpty()) {
                line.append(' ').append(entity.flags());
            }
            List<String> seenBy = server.getOnlinePlayers().stream().filter(p -> p != entity && p.canSee(entity))
                    .map(Player::getName).toList();
            line.append(" seen by ").append(seenBy.isEmpty() ? "nobody" : String.join(", ", seenBy));
            print(line.toString());
        }
    }

    // ---- items ----

    private void give(Player player, ItemStack stack) {
        player.getInventory().addItem(stack).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
    }

    /** The stack lands at the player's feet and is picked up, unless a listener cancels that. */
    private void pickup(Player player, ItemStack stack) {
        Item item = player.getWorld().dropItemNaturally(player.getLocation(), stack);
        if (!call(new EntityPickupItemEvent(player, item))) {
            return;
        }
        Map<Integer, ItemStack> rest = player.getInventory().addItem(item.getItemStack());
        if (rest.isEmpty()) {
            item.remove();
        } else {
            item.setItemStack(rest.get(0));
        }
        print("* " + player.getName() + " picked up " + describe(stack));
    }

    /** Takes the stack out of the inventory and throws it; a cancelled drop puts it back. */
    private void drop(Player player, ItemStack stack) {
        int held = Arrays.stream(player.getInventory().getContents())
                .filter(slot -> slot != null && slot.isSimilar(stack)).mapToInt(ItemStack::getAmount).sum();
        if (held < stack.getAmount()) {
            throw new IllegalArgumentException(player.getName() + " holds only " + held + " " + stack.getType());
        }
        player.getInventory().removeItem(stack);
        Item item = player.getWorld().dropItemNaturally(player.getLocation(), stack);
        if (call(new PlayerDropItemEvent(player))) {
            print("* " + player.getName() + " dropped " + describe(stack));
        } else {
            item.remove();
            player.getInventory().addItem(stack);
        }
    }

    private void inventory(Player player) {
        print("* " + player.getName() + " at " + position(player.getLocation()) + ", level " + player.getLevel()
                + " (" + player.getTotalExperience() + " xp in total), op " + player.isOp()
                + ", locale " + player.locale() + ", cursor " + describe(player.getItemOnCursor()));
        slots(player.getInventory());
    }

    private void openView(Player player) {
        InventoryView view = player.getOpenInventory();
        Object holder = view.getTopInventory().getHolder();
        print("* " + player.getName() + " sees \"" + plain(view.title()) + "\" (" + view.getTopInventory().getSize()
                + " slots, holder " + (holder == null ? "none" : holder.getClass().getSimpleName()) + ")");
        slots(view.getTopInventory());
    }

    /** Filled slots; a run of equal neighbours, such as filler panes, prints once as [first-last]. */
    private void slots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                continue;
            }
            String item = describe(inventory.getItem(slot));
            int last = slot;
            while (last + 1 < inventory.getSize() && item.equals(describe(inventory.getItem(last + 1)))) {
                last++;
            }
            print("  [" + (last == slot ? slot : slot + "-" + last) + "] " + item);
            slot = last;
        }
    }

    // ---- inventory clicks ----

    /** Fires the click; when no listener cancels it, the server moves the items as the action says. */
    private void click(Player player, int rawSlot, InventoryAction action, int hotbar) {
        InventoryView view = player.getOpenInventory();
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) {
            throw new IllegalArgumentException("no raw slot " + rawSlot + " in the open view");
        }
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        Runnable effect = clickEffect(player, view, clicked, slot, action, hotbar, current, cursor);
        if (effect == null) {
            throw new IllegalArgumentException(action + " is not possible on raw slot " + rawSlot
                    + " with cursor " + describe(cursor));
        }
        if (call(new InventoryClickEvent(view, rawSlot, action, action == InventoryAction.HOTBAR_SWAP ? hotbar : -1))
                && player.getOpenInventory() == view) {
            effect.run();
        }
    }

    /** What the action does, or null when it cannot be done in this state. */
    private Runnable clickEffect(Player player, InventoryView view, Inventory clicked, int slot, InventoryAction action,
                                 int hotbar, ItemStack current, ItemStack cursor) {
        int have = current == null ? 0 : current.getAmount();
        int held = cursor == null ? 0 : cursor.getAmount();
        BiFunction<ItemStack, Integer, ItemStack> sized = (stack, amount) -> {
            ItemStack copy = stack.clone();
            copy.setAmount(amount);
            return amount > 0 ? copy : null;
        };
        switch (action) {
            case PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE -> {
                if (current == null || cursor != null && !cursor.isSimilar(current)) {
                    return null;
                }
                int room = current.getType().getMaxStackSize() - held;
                int taken = Math.min(room, switch (action) {
                    case PICKUP_HALF -> (have + 1) / 2;
                    case PICKUP_ONE -> 1;
                    default -> have;
                });
                return taken <= 0 ? null : () -> {
                    player.setItemOnCursor(sized.apply(current, held + taken));
                    clicked.setItem(slot, sized.apply(current, have - taken));
                };
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                if (cursor == null || current != null && !current.isSimilar(cursor)) {
                    return null;
                }
                int placed = Math.min(cursor.getType().getMaxStackSize() - have, action == InventoryAction.PLACE_ONE ? 1 : held);
                return placed <= 0 ? null : () -> {
                    clicked.setItem(slot, sized.apply(cursor, have + placed));
                    player.setItemOnCursor(sized.apply(cursor, held - placed));
                };
            }
            case SWAP_WITH_CURSOR -> {
                return current == null || cursor == null ? null : () -> {
                    clicked.setItem(slot, cursor);
                    player.setItemOnCursor(current);
                };
            }
            case DROP_ALL_SLOT, DROP_ONE_SLOT -> {
                int dropped = action == InventoryAction.DROP_ONE_SLOT ? 1 : have;
                return current == null ? null : () -> {
                    player.getWorld().dropItemNaturally(player.getLocation(), sized.apply(current, dropped));
                    clicked.setItem(slot, sized.apply(current, have - dropped));
                };
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                return current == null ? null : () -> clicked.setItem(slot, other.addItem(current).get(0));
            }
            case HOTBAR_SWAP -> {
                Inventory own = view.getBottomInventory();
                if (hotbar < 0 || hotbar > 8) {
                    return null;
                }
                ItemStack key = own.getItem(hotbar);
                return current == null && key == null ? null : () -> {
                    own.setItem(hotbar, current);
                    clicked.setItem(slot, key);
                };
            }
            default -> {
                // Every action not named above ends up here and collects to the cursor, not only
                // COLLECT_TO_CURSOR; actions such as CLONE_STACK or NOTHING do so too when the
                // cursor holds items.
                return cursor == null ? null : () -> collectToCursor(player, view, cursor);
            }
        }
    }

    /**
     * Makes one pass over the top inventory, then the bottom one, in slot order; the game takes
     * from partly filled stacks before full ones.
     */
    private void collectToCursor(Player player, InventoryView view, ItemStack cursor) {
        int amount = cursor.getAmount();
        for (Inventory inventory : List.of(view.getTopInventory(), view.getBottomInventory())) {
            for (int slot = 0; slot < inventory.getSize() && amount < cursor.getType().getMaxStackSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack != null && stack.isSimilar(cursor)) {
                    int taken = Math.min(stack.getAmount(), cursor.getType().getMaxStackSize() - amount);
                    amount += taken;
                    stack.setAmount(stack.getAmount() - taken);
                    inventory.setItem(slot, stack);
                }
            }
        }
        ItemStack collected = cursor.clone();
        collected.setAmount(amount);
        player.setItemOnCursor(collected);
    }

    /** Spreads the cursor stack evenly over the raw slots; what does not divide stays on the cursor. */
    private void drag(Player player, List<Integer> rawSlots) {
        // Only the even split of a left-button drag is modelled; the game's right-button drag,
        // which places one item per slot, is not.
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        int each = cursor == null || rawSlots.isEmpty() ? 0 : cursor.getAmount() / rawSlots.size();
        if (each == 0) {
            throw new IllegalArgumentException("the cursor holds too little to drag over " + rawSlots);
        }
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int raw : rawSlots) {
            Inventory inventory = view.getInventory(raw);
            ItemStack current = inventory == null ? null : inventory.getItem(view.convertSlot(raw));
            // A slot that cannot take the share fails the whole line, while the game leaves such a
            // slot out of the drag.
            if (inventory == null || current != null && !current.isSimilar(cursor)
                    || (current == null ? 0 : current.getAmount()) + each > cursor.getType().getMaxStackSize()) {
                throw new IllegalArgumentException("raw slot " + raw + " cannot take " + each + " " + cursor.getType());
            }
            ItemStack result = cursor.clone();
            result.setAmount((current == null ? 0 : current.getAmount()) + each);
            newItems.put(raw, result);
        }
        if (call(new InventoryDragEvent(view, newItems)) && player.getOpenInventory() == view) {
            newItems.forEach((raw, stack) -> view.getInventory(raw).setItem(view.convertSlot(raw), stack));
            ItemStack rest = cursor.clone();
            rest.setAmount(cursor.getAmount() - each * rawSlots.size());
            player.setItemOnCursor(rest);
        }
    }

    // ---- helpers ----

    /** Fires the event; false, with a note, when a listener cancelled it. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            print("* " + event.getClass().getSimpleName() + " was cancelled");
            return false;
        }
        return true;
    }

    private static String describe(ItemStack stack) {
        if (stack == null) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.displayName() != null) {
            text.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            text.append(" lore: ").append(meta.lore().stream().map(Console::plain).collect(Collectors.joining(" / ")));
        }
        if (meta != null) {
            for (Map.Entry<Enchantment, Integer> enchant : meta.getEnchants().entrySet()) {
                text.append(' ').append(enchant.getKey().name().toLowerCase(Locale.ROOT)).append(' ').append(enchant.getValue());
            }
            if (meta.hasEnchantmentGlintOverride() && meta.getEnchantmentGlintOverride()) {
                text.append(" (glint)");
            }
        }
        return text.toString();
    }

    /** TRAPPED_CHEST becomes "Trapped chest". */
    private static String title(Material type) {
        String words = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String position(Location at) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }

    private static String blockPosition(Block block) {
        Location at = block.getLocation();
        return at.getWorld().getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ();
    }

    /** The raw text after the first {@code words} words, trailing spaces kept (they start a new word for tab). */
    private static String rest(String input, int words) {
        return input.stripLeading().replaceFirst("^(\\S+\\s+){" + words + "}", "");
    }

    private static String arg(String[] w, int index) {
        if (index >= w.length) {
            throw new IllegalArgumentException("missing argument " + index + " for '" + w[0] + "' (see the README)");
        }
        return w[index];
    }

    private static int number(String[] w, int index) {
        try {
            return Integer.parseInt(arg(w, index));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + w[index] + "' is not a whole number");
        }
    }

    private static double decimal(String[] w, int index) {
        try {
            return Double.parseDouble(arg(w, index));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + w[index] + "' is not a number");
        }
    }

    private static Material material(String[] w, int index) {
        Material material = Material.matchMaterial(arg(w, index));
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + w[index]);
        }
        return material;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown entity type " + name);
        }
    }

    private Player player(String[] w, int index) {
        Player player = server.getPlayerExact(arg(w, index));
        if (player == null) {
            throw new IllegalArgumentException("no player named " + w[index] + " is online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + name);
        }
        return world;
    }

    /** The block at words 2-4, in the world of the player named by word 1. */
    private Block blockOf(String[] w) {
        return player(w, 1).getWorld().getBlockAt(number(w, 2), number(w, 3), number(w, 4));
    }

    private void print(String line) {
        server.print(line);
    }
}
