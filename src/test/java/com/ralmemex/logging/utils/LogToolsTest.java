/*
 * Pins the LogTools string helpers: truncation, fixed-size wrapping and wrapped-log ids.
 */
package com.ralmemex.logging.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogToolsTest {

    @Test
    void truncatesOnlyForANonNegativeWidth() {
        assertEquals("abc", LogTools.truncateString("abcdef", 3));
        assertEquals("abcdef", LogTools.truncateString("abcdef", -1));
    }

    @Test
    void wrapsIntoFixedSizeChunksWithTheRemainderLast() {
        assertEquals(List.of("abcde", "fghij", "k"), LogTools.wrapText("abcdefghijk", 5));
        assertEquals(List.of("abcde", "fghij"), LogTools.wrapText("abcdefghij", 5));
        // A width of 0 returns the text as one chunk instead of splitting it.
        assertEquals(List.of("abc"), LogTools.wrapText("abc", 0));
    }

    @Test
    void buildsWrappedLogIds() {
        assertEquals("ab_2:5", LogTools.buildLogId("ab", 2, 5));
        assertEquals(8, LogTools.uuidWith(8).length());
        // A length of 0 yields the full 36-character UUID form rather than an empty string.
        assertEquals(36, LogTools.uuidWith(0).length());
    }
}
