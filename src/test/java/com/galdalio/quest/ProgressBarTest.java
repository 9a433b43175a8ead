/*
 * Checks ProgressBar's rounding and clamping in cell and percent counts, and its coloured text.
 */
package com.galdalio.quest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProgressBarTest {

    @Test
    void filledCellsRoundAndClamp() {
        assertEquals(2, ProgressBar.filledCells(3, 10, 8));   // 2.4
        assertEquals(10, ProgressBar.filledCells(19, 20, 10)); // 9.5 rounds up
        assertEquals(4, ProgressBar.filledCells(15, 10, 4));   // surplus caps
        assertEquals(0, ProgressBar.filledCells(-2, 10, 4));
        // A total of 0 counts as done, so the bar is full.
        assertEquals(5, ProgressBar.filledCells(0, 0, 5));     // nothing required
        assertEquals(1, ProgressBar.filledCells(1, 2, 0));     // width below 1 is one cell
    }

    @Test
    void percentRoundsAndClamps() {
        assertEquals(33, ProgressBar.percent(1, 3));
        assertEquals(100, ProgressBar.percent(199, 200));
        assertEquals(100, ProgressBar.percent(7, 5));
        assertEquals(0, ProgressBar.percent(-1, 5));
        // A negative total likewise gives 100.
        assertEquals(100, ProgressBar.percent(0, -1));
    }

    @Test
    void renderWritesColouredRuns() {
        assertEquals("&a##&8######", ProgressBar.render(3, 10, 8, "&a", "&8", '#'));
        // Width 0 becomes one cell, and 1 of 4 fills none, so only the empty colour is written.
        assertEquals("&8#", ProgressBar.render(1, 4, 0, null, "&8", '#'));
        // All cells are filled, so the null empty colour is never written.
        assertEquals("&a##", ProgressBar.render(5, 5, 2, "&a", null, '#'));
    }
}
