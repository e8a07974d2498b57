package com.MelroLio.LesBrownMotivationalApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the date text of an episode: its feed's publication date (RFC 822, with or without the day
 * name). Callers use the result unchecked, so other text gives the start of 1970.
 */
public class DateParser {
    /**
     * Tried in order; the first that parses wins. Locale.US keeps English day and month names
     * parsing on any device locale.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z"
    };

    public static Date parse(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                try {
                    // A new format on each call, since SimpleDateFormat is not thread-safe.
                    return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        // Epoch zero rather than null, for null text or text in neither form.
        return new Date(0);
    }
}
