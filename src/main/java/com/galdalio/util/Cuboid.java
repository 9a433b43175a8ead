package com.galdalio.util;

import org.bukkit.Location;

/**
 * A block region in one world, bounds inclusive.
 *
 * <p>The world is kept by name, so a zone whose world is not loaded still loads, saves and lists;
 * it simply contains no location until that world is there.</p>
 */
public record Cuboid(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** Corners may come in either order (hand-edited zones.yml, pos1/pos2 picked any way round). */
    public Cuboid {
        // The lows are taken before maxX..maxZ are overwritten, because min and max both need the
        // original pair. For example, minX 5 and maxX 2 end as minX 2 and maxX 5.
        int lowX = Math.min(minX, maxX);
        int lowY = Math.min(minY, maxY);
        int lowZ = Math.min(minZ, maxZ);
        maxX = Math.max(minX, maxX);
        maxY = Math.max(minY, maxY);
        maxZ = Math.max(minZ, maxZ);
        minX = lowX;
        minY = lowY;
        minZ = lowZ;
    }

    public static Cuboid of(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return new Cuboid(world, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The region spanned by two corner locations, or null when they are not in the same world. */
    public static Cuboid between(Location a, Location b) {
        // Worlds are compared by name, as the record stores them. A corner without a world also
        // gives null.
        if (a.getWorld() == null || b.getWorld() == null
                || !a.getWorld().getName().equals(b.getWorld().getName())) {
            return null;
        }
        return of(a.getWorld().getName(), a.getBlockX(), a.getBlockY(), a.getBlockZ(),
                b.getBlockX(), b.getBlockY(), b.getBlockZ());
    }

    public boolean contains(Location location) {
        // A missing or different world counts as outside; it is never an error.
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(world)) {
            return false;
        }
        // Block coordinates round down, so x -0.5 falls in block -1.
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Number of blocks, edges included; long because a large region overflows an int. */
    public long volume() {
        // The cast widens before the first multiplication. 3000 × 3000 × 384 blocks is
        // 3,456,000,000, beyond the int range. A single block gives 1.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    public String describe() {
        return world + " " + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ;
    }
}
