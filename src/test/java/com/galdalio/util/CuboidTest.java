/*
 * Checks Cuboid, a block region in one named world: corner order, inclusive bounds, volume, and
 * containment of fractional locations.
 */
package com.galdalio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class CuboidTest {

    private final World world = new World(null, "world");
    private final World nether = new World(null, "nether");

    @Test
    void cornersInAnyOrderGiveInclusiveBlockBounds() {
        Cuboid region = Cuboid.of("world", 10, 70, -5, 0, 64, 5);
        assertEquals(Cuboid.of("world", 0, 64, -5, 10, 70, 5), region);
        // x 0 to 10, y 64 to 70 and z -5 to 5 hold 11, 7 and 11 blocks.
        assertEquals(11L * 7 * 11, region.volume());

        assertTrue(region.contains(new Location(world, 0, 64, -5)));
        // Any point inside the last block, such as 10.99, still counts; 11 is the next block and
        // falls outside.
        assertTrue(region.contains(new Location(world, 10.99, 70.5, 5.99)));
        assertFalse(region.contains(new Location(world, 11, 70, 5)));
        assertFalse(region.contains(new Location(world, 5, 63.9, 0)));
        assertFalse(region.contains(new Location(world, 5, 66, -5.01)));
        assertFalse(region.contains(new Location(nether, 5, 66, 0)));
    }

    @Test
    void betweenNeedsOneWorld() {
        Cuboid region = Cuboid.between(new Location(world, 3.7, 80, -1.2), new Location(world, -2, 60.5, 4));
        // Coordinates are floored to blocks: 3.7 to 3, -1.2 to -2, 60.5 to 60.
        assertEquals(Cuboid.of("world", -2, 60, -2, 3, 80, 4), region);
        assertNull(Cuboid.between(new Location(world, 0, 64, 0), new Location(nether, 0, 64, 0)));
    }
}
