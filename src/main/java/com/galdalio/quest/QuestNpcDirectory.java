package com.galdalio.quest;

import java.util.Set;

/**
 * The NPCs quest UI may reference - a read-only view of the registered NPCs.
 */
public interface QuestNpcDirectory {

    /** Ids of every NPC a quest may be assigned to. */
    Set<Integer> npcIds();

    /** True when an NPC with this id is currently registered. */
    boolean hasNpc(int npcId);

    /** Display name for an NPC id in the given language, or {@code null} when it is unknown. */
    String npcName(int npcId, String language);

    /** True when this NPC is placed in a world. */
    boolean isPlaced(int npcId);
}
