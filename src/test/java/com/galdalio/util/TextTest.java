/*
 * Checks Text's placeholder filling and the helpers that turn ids and coloured or spaced strings
 * into readable text.
 */
package com.galdalio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void replaceFillsKnownTokensAndKeepsTheRest() {
        // Only {key} tokens that have a value are filled, so {quest} and %player% stay.
        assertEquals("Alex finished {quest} x2 %player%",
                Text.replace("{player} finished {quest} x{n} %player%", Map.of("player", "Alex", "n", "2")));
        assertEquals("", Text.replace(null, Map.of("a", "b")));
        assertEquals("{a}", Text.replace("{a}", null));
    }

    @Test
    void readableForms() {
        assertEquals("Iron Ingot", Text.humanize("IRON_INGOT"));
        assertEquals("Old Mine", Text.humanize("old-mine"));
        assertEquals("Diamond", Text.humanize("minecraft:diamond"));
        assertEquals("", Text.humanize(null));
        assertEquals("Quest Chest", Text.stripColors("&aQuest &lChest"));
        assertEquals("a b c", Text.compact(" a \n b\tc ", 10));
        // The limit of 9 includes the three dots, leaving six letters.
        assertEquals("abcdef...", Text.compact("abcdefghijkl", 9));
    }
}
