/*
 * Pins the masking helpers: all but the last characters become X, and card-number masking applies
 * here to the one Luhn-valid input.
 */
package com.ralmemex.logging.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaskingToolsTest {

    @Test
    void masksAllButTheLastCharacters() {
        assertEquals("XXXXXX7890", MaskingTools.maskLeft("1234567890", 4));
        // A string no longer than the kept count stays unchanged.
        assertEquals("123", MaskingTools.maskLeft("123", 4));
        assertEquals("XXXXXXXXXXXX1111", new BasicPciMasking().mask("4111111111111111"));
        assertEquals("", new BasicPciMasking().mask(""));
    }

    @Test
    void masksOnlyLuhnValidCardNumbers() {
        assertEquals("XXXXXXXXXXXX1111", MaskingTools.maskCCFromLuhnCheck("4111111111111111"));
        // Changing the last digit fails the check, so the number is returned as given.
        assertEquals("4111111111111112", MaskingTools.maskCCFromLuhnCheck("4111111111111112"));
        assertEquals("4111-1111-1111-1111", MaskingTools.maskCCFromLuhnCheck("4111-1111-1111-1111"));
        assertEquals("41111111", MaskingTools.maskCCFromLuhnCheck("41111111"));
    }
}
