// Stand-in for the Paper API: a world of blocks, chunks and entities.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    private final String name;
    /** Every block that was ever looked at, so a changed type stays; the rest is flat ground. */
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A fixed spawn point in this stub; Paper returns the world's stored spawn location.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z, ground(y)));
    }

    /**
     * Every world here is flat ground: bedrock at -64, stone, dirt, grass at 63 and air beyond,
     * unlike Paper's generated terrain.
     */
    private static Material ground(int y) {
        if (y < -64 || y > 63) {
            return Material.AIR;
        }
        return y == -64 ? Material.BEDROCK : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(List.of(x, z));
    }

    /** The chunk, loading it (and telling listeners) when it was not loaded yet. */
    public Chunk getChunkAt(int x, int z) {
        Chunk loaded = chunks.get(List.of(x, z));
        if (loaded == null) {
            loaded = new Chunk(this, x, z);
            chunks.put(List.of(x, z), loaded);
            server.getPluginManager().callEvent(new ChunkLoadEvent(loaded));
        }
        return loaded;
    }

    public List<Entity> getEntities() {
        return server.entities().stream().filter(entity -> entity.getWorld() == this).toList();
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        EntityType entityType = Arrays.stream(EntityType.values())
                .filter(candidate -> candidate.getEntityClass() == type).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cannot spawn " + type.getSimpleName()));
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        entity.spawned(entityType, new Location(this, location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch()));
        // The function sees the entity before it joins the world, as on a real server.
        function.accept(entity);
        server.addEntity(entity);
        return entity;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function,
                                      CreatureSpawnEvent.SpawnReason reason) {
        // The reason is ignored, and neither spawn method fires a spawn event here, while Paper
        // fires one.
        return spawn(location, type, function);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), entity -> { });
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        return spawn(location, Item.class, item -> item.setItemStack(stack.clone()));
    }
}
