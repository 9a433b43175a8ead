package com.galdalio.modules.chests;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * What a quest chest lets players do with its inventory.
 */
public enum QuestChestMode
{
    /** A delivery point: what quests need is credited on close, the rest handed back, nothing stored. */
    CONSUME,
    DEPOSIT,
    WITHDRAW,
    BOTH;

    /** The mode named by {@code raw} in any case, or {@code fallback} when it names none. */
    public static QuestChestMode parse(String raw, QuestChestMode fallback)
    {
        if (raw == null)
        {
            return fallback;
        }
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (QuestChestMode mode : values())
        {
            if (mode.name().equals(name))
            {
                return mode;
            }
        }
        return fallback;
    }

    public boolean allowsDeposit()
    {
        return this != WITHDRAW;
    }

    public boolean allowsWithdraw()
    {
        return this == WITHDRAW || this == BOTH;
    }

    public boolean consumesOnClose()
    {
        return this == CONSUME;
    }

    /** Lower-case names, as typed after {@code /questchest mode <id>}. */
    public static List<String> ids()
    {
        return Arrays.stream(values()).map(mode -> mode.name().toLowerCase(Locale.ROOT)).toList();
    }
}
