/*
 * Masks a whole value by keeping its last four characters and replacing every earlier character
 * with the pad character from MaskingTools; null or empty text is returned unchanged.
 */
package com.ralmemex.logging.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BasicPciMasking implements HyattMask {

    @Deprecated
    public static final Pattern CC_PATTERN1 = Pattern.compile("\\D*(\\d{12,19})\\D*");
    public static final Pattern CC_PATTERN = Pattern.compile("\\D*([\\d.*]{12,50})\\D*");

    @Override
    public String mask(String textObject) {
        if (StringUtils.isEmpty(textObject)) {
            return textObject;
        }
        return MaskingTools.maskLeft(textObject, 4);
    }

}
