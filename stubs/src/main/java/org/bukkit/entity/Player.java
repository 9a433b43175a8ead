// Stand-in for the Paper API: a connected player; what they are sent is printed on the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Paper, showEntity and hideEntity ignore their plugin argument, so a single show undoes
 * every hide, whereas Paper keeps hides per plugin and shows the entity only when no plugin still
 * hides it.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {

    private final String name;
    /** Explicit settings; every other node falls back to its plugin.yml default. */
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> shown = new HashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    private boolean online;
    private boolean op;
    private Locale locale = Locale.US;
    private int level;
    private int exp;
    private int totalExperience;

    /** The id is derived from the name, so a player keeps it across restarts. */
    public Player(String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** Host: joins or leaves. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : Bukkit.getServer().permissionDefault(node, op);
    }

    /** Host: sets a node for this player; null goes back to the default. */
    public void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node);
        } else {
            permissions.put(node, value);
        }
    }

    public Locale locale() {
        return locale;
    }

    /** Host: the language the client reports. */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        Bukkit.getServer().print("[" + name + " action bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[" + name + " sound] " + sound.getKey() + " volume " + volume + " pitch " + pitch);
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity.getUniqueId());
        hidden.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        UUID id = entity.getUniqueId();
        return !hidden.contains(id) && (entity.isVisibleByDefault() || shown.contains(id));
    }

    /** The first solid block along the line of sight within {@code maxDistance}; air, fluids and fire are looked through. */
    public Block getTargetBlockExact(int maxDistance) {
        // The eye is always 1.62 above the feet, the standing height, whereas Paper uses the
        // current eye height, which drops while sneaking or swimming.
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        // Sampling points every 0.05 blocks can skip a block the ray only grazes, which Paper's
        // exact ray trace would hit.
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            Block block = getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * travelled),
                    (int) Math.floor(eye.getY() + dy * travelled), (int) Math.floor(eye.getZ() + dz * travelled));
            if (block.getType().isItem()) {
                return block;
            }
        }
        return null;
    }

    public int getLevel() {
        return level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void giveExp(int amount) {
        totalExperience += amount;
        exp += amount;
        for (int needed = toNextLevel(); exp >= needed; needed = toNextLevel()) {
            exp -= needed;
            level++;
        }
    }

    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    private int toNextLevel() {
        return level < 16 ? 2 * level + 7 : level < 31 ? 5 * level - 38 : 9 * level - 158;
    }
}
