package com.apple.cocoa.foundation;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the Cocoa-Java bridge (see README): a date, now when made, shown in the local zone. */
public class NSGregorianDate extends NSDate {
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(millis));
    }
}
