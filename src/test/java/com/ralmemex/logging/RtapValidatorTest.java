/*
 * Tests RtapValidator.RTAP_DATA_KEY. A key passes only when it is made of letters, digits,
 * underscores or hyphens, and checking a map deletes its invalid keys in place.
 */
package com.ralmemex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RtapValidatorTest {

    @Test
    void keysMustBeLettersDigitsUnderscoresOrHyphens() {
        assertTrue(RtapValidator.RTAP_DATA_KEY.isValid("order_id-2"));
        assertFalse(RtapValidator.RTAP_DATA_KEY.isValid("order.id"));
        assertFalse(RtapValidator.RTAP_DATA_KEY.isValid("order id"));
        assertFalse(RtapValidator.RTAP_DATA_KEY.isValid(" "));
        assertFalse(RtapValidator.RTAP_DATA_KEY.isValid((String) null));
    }

    @Test
    void aMapLosesItsInvalidKeys() {
        // Copied into a HashMap because the check removes keys, which the immutable Map.of result
        // would refuse.
        Map<String, Object> userData = new HashMap<>(Map.of("orderId", 7, "order id", 8));

        assertTrue(RtapValidator.RTAP_DATA_KEY.isValid(userData));
        assertEquals(Map.of("orderId", 7), userData);
        // The check returns true above, with one valid key left, but false for an empty map.
        assertFalse(RtapValidator.RTAP_DATA_KEY.isValid(new HashMap<>()));
    }
}
