package com.galdalio.quest;

import java.util.List;
import java.util.Set;

/**
 * The chests quest objectives may target - a read-only view of the registered chests.
 */
public interface QuestChestDirectory {

    /** Ids of every known chest. */
    Set<String> chestIds();

    /** True when a chest with this id is currently registered. */
    boolean hasChest(String chestId);

    /** Display title for a chest. */
    String chestTitle(String chestId);

    /** True when the chest has been placed in the world. */
    boolean isPlaced(String chestId);

    /** True when the chest contents are shared by every player rather than per-player. */
    boolean isShared(String chestId);

    /** True when this chest allows items to leave the chest. */
    boolean allowsWithdraw(String chestId);

    /** True when this chest allows items to go into the chest. */
    boolean allowsDeposit(String chestId);

    /** The materials a chest will accept, as material names. */
    List<String> allowedMaterials(String chestId);
}
