package com.ralmemex.logging;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An enum that represents a a list of applied Regular Expressions that are used to limit the allowed patterns in rtap strings
 * Its purpose is to prevent querying abuses as well to identify keys that may not be compatible with display systems.
 *
 */
public enum RtapValidator {

    /**
     * Only ASCII letters, digits, underscore and hyphen. Unlike StructuredLogger.RTAP_KEY_REGEX, a
     * dot is not allowed.
     */
    RTAP_DATA_KEY( "[a-zA-Z0-9\\_\\-]+" );

    private final Pattern pattern;

    RtapValidator(String regexPattern) {
        pattern = Pattern.compile( regexPattern );
    }

    /**
     * Performs Validation of user data.
     *
     * @param text the text being checked for compatibility
     * @return true if the text matches the criteria of this validator
     */
    public boolean isValid(String text){
        if(text == null || text.trim().length() == 0){
            return false;
        }
        // matches() requires the whole string to fit the pattern, not just a substring.
        return pattern.matcher(text).matches();
    }

    /**
     * Performs Validation of user data.
     * The userData will be altered if there are any invalid keys. These keys will be removed
     * and any valid keys will be kept as part of the log message.
     *
     * @param userData the user data to be checked
     * @return true if user data is valid, false otherwise
     */
    public boolean isValid( Map<String, Object> userData ) {
        // A null or empty map is reported invalid. Any other map returns true, even if every key
        // was removed and it is left empty.
        if ( userData == null || userData.isEmpty() ) {
            return false;
        } else {
            Iterator<Map.Entry<String, Object>> entries = userData.entrySet().iterator();
            while ( entries.hasNext() ) {
                Map.Entry<String, Object> entry = entries.next();
                if ( !this.isValid( entry.getKey() ) ) {
                    // Removal through the iterator avoids ConcurrentModificationException but
                    // changes the caller's map in place. A null key is removed, and an
                    // unmodifiable map throws here.
                    entries.remove();
                }
            }
        }
        return true;
    }

}
