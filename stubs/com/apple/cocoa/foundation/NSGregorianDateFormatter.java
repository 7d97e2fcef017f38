package com.apple.cocoa.foundation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Cocoa-Java bridge (see README): formats dates; of the calendar conversions it
 * knows the one the program uses, %c (like Fri Dec 18 09:30:00 UTC 2026).
 */
public class NSGregorianDateFormatter extends NSFormatter {
    private final String format;

    public NSGregorianDateFormatter(String format, boolean allowNaturalLanguage) {
        this.format = format;
    }

    public String stringForObjectValue(Object value) throws FormattingException {
        if (!(value instanceof NSDate)) {
            throw new FormattingException("not a date: " + value);
        }
        Date date = new Date(((NSDate) value).millis());
        return format.replace("%c", new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(date));
    }
}
