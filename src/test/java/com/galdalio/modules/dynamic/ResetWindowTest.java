/*
 * Unit-tests the static ResetWindow helpers with fixed UTC times in one month. It covers the next
 * daily and weekly reset, the choice between them by bucket name, the expiry check and day
 * parsing. Each case passes an explicit "now" and compares the result with an exact expected time.
 */
package com.galdalio.modules.dynamic;

import org.junit.jupiter.api.Test;

import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import static java.time.DayOfWeek.*;
import static org.junit.jupiter.api.Assertions.*;

class ResetWindowTest {

    // 2024-05-15 is a Wednesday.
    private static ZonedDateTime at(int day, int hour, int minute) {
        // Seconds and nanos are zero, so equality with the helpers' results depends only on day,
        // hour and minute.
        return ZonedDateTime.of(2024, 5, day, hour, minute, 0, 0, ZoneOffset.UTC);
    }

    @Test
    void dailyRolloverIsStrictlyAfterNow() {
        assertEquals(at(15, 4, 0), ResetWindow.nextDaily(at(15, 3, 59), 4, 0));
        // When now equals the reset time, the result moves to the next day, so it is strictly
        // after now.
        assertEquals(at(16, 4, 0), ResetWindow.nextDaily(at(15, 4, 0), 4, 0));
        assertEquals(at(16, 4, 0), ResetWindow.nextDaily(at(15, 23, 0), 4, 0));
        // Out-of-range time is clamped to 23:00.
        assertEquals(at(15, 23, 0), ResetWindow.nextDaily(at(15, 12, 0), 25, -5));
    }

    @Test
    void weeklyRolloverLandsOnTheResetDay() {
        assertEquals(at(15, 4, 0), ResetWindow.nextWeekly(at(15, 3, 0), WEDNESDAY, 4, 0));
        assertEquals(at(22, 4, 0), ResetWindow.nextWeekly(at(15, 4, 0), WEDNESDAY, 4, 0));
        assertEquals(at(17, 4, 0), ResetWindow.nextWeekly(at(15, 10, 0), FRIDAY, 4, 0));
        // A null day behaves like Monday and gives the 20th.
        assertEquals(at(20, 4, 0), ResetWindow.nextWeekly(at(15, 10, 0), null, 4, 0));
        assertEquals(MONDAY, ResetWindow.nextWeekly(at(19, 23, 59), MONDAY, 0, 0).getDayOfWeek());
    }

    @Test
    void bucketChoosesTheWindowAndExpiryIncludesTheInstant() {
        ZonedDateTime now = at(15, 10, 0);
        // The bucket " Weekly " is matched after trimming and regardless of case, while null falls
        // back to the daily window.
        assertEquals(at(20, 4, 0).toInstant().toEpochMilli(),
                ResetWindow.nextResetMillis(now, " Weekly ", MONDAY, 4, 0));
        assertEquals(at(16, 4, 0).toInstant().toEpochMilli(),
                ResetWindow.nextResetMillis(now, null, MONDAY, 4, 0));
        // Equal values count as expired, but a first argument one greater does not.
        assertTrue(ResetWindow.hasExpired(1000, 1000));
        assertFalse(ResetWindow.hasExpired(1001, 1000));
    }

    @Test
    void parseDayFallsBackToMonday() {
        assertEquals(FRIDAY, ResetWindow.parseDay(" friday "));
        for (String raw : new String[]{null, " ", "FRI"}) {
            // A full day name is trimmed and matched without case. Blank, null and the
            // abbreviation "FRI" all give Monday.
            assertEquals(DayOfWeek.MONDAY, ResetWindow.parseDay(raw));
        }
    }
}
