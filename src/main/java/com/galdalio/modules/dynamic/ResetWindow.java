/*
 * Computes the next rollover instant for daily and weekly objectives in the caller's zone, and
 * decides when a stored one has passed.
 */
package com.galdalio.modules.dynamic;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Pure date arithmetic for rotating objectives.
 */
public final class ResetWindow {
    private ResetWindow() {
    }

    /** The next daily rollover strictly after {@code now}. */
    public static ZonedDateTime nextDaily(ZonedDateTime now, int hour, int minute) {
        LocalTime resetAt = time(hour, minute);
        ZonedDateTime candidate = now.with(resetAt);
        // The boundary is exclusive: at 03:00 with a 04:00 reset the result is today at 04:00, but
        // at exactly 04:00 it moves to tomorrow.
        return candidate.isAfter(now) ? candidate : candidate.plusDays(1);
    }

    /** The next weekly rollover strictly after {@code now}. */
    public static ZonedDateTime nextWeekly(ZonedDateTime now, DayOfWeek resetDay, int hour, int minute) {
        DayOfWeek day = resetDay == null ? DayOfWeek.MONDAY : resetDay;
        // nextOrSame keeps today when today is the reset day, so on Monday at 10:00 with a Monday
        // 04:00 reset the candidate has already passed and one week is added.
        ZonedDateTime candidate = now.with(TemporalAdjusters.nextOrSame(day))
                .with(time(hour, minute));
        return candidate.isAfter(now) ? candidate : candidate.plusWeeks(1);
    }

    public static long nextResetMillis(ZonedDateTime now, String bucket, DayOfWeek weeklyDay, int hour, int minute) {
        // Any bucket other than weekly is treated as daily.
        boolean weekly = bucket != null && bucket.trim().equalsIgnoreCase("weekly");
        ZonedDateTime next = weekly ? nextWeekly(now, weeklyDay, hour, minute) : nextDaily(now, hour, minute);
        return next.toInstant().toEpochMilli();
    }

    /** True once {@code resetAtMillis} has passed. */
    public static boolean hasExpired(long resetAtMillis, long nowMillis) {
        return resetAtMillis <= nowMillis;
    }

    public static DayOfWeek parseDay(String raw) {
        if (raw == null || raw.isBlank()) {
            return DayOfWeek.MONDAY;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day.name().equals(normalized)) {
                return day;
            }
        }
        // Unrecognized names, like blank input, fall back to Monday.
        return DayOfWeek.MONDAY;
    }

    private static LocalTime time(int hour, int minute) {
        // Out-of-range values are clamped rather than rejected: hour 25 becomes 23 and minute -5
        // becomes 0.
        return LocalTime.of(Math.max(0, Math.min(23, hour)), Math.max(0, Math.min(59, minute)));
    }
}
