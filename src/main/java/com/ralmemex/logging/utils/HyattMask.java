/*
 * Single-method contract for turning a text value into its masked form.
 */
package com.ralmemex.logging.utils;

public interface HyattMask {

    String mask(String textObject);

}
