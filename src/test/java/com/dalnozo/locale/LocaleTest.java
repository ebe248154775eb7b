/*
 * Checks the Locale helpers' date formatting and zone conversion, and what they report about the
 * app's Swiss German resource locale. The JVM default zone and locale are set to UTC and US only
 * around the formatting calls, so the expected strings hold on any machine; finally restores them.
 */
package com.dalnozo.locale;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rCH")
public class LocaleTest {
    @Test
    public void datesZonesAndLocaleInfo() {
        Application app = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        java.util.Locale locale = java.util.Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            java.util.Locale.setDefault(java.util.Locale.US);
            // time one step shorter than asked (LONG gives MEDIUM), then the date
            assertEquals("10:13:20 PM Nov 14, 2023", Locale.FormatDateTime(app, 1700000000, Locale.FMDT_MEDIUM, Locale.FMDT_LONG));
            // With no date and no time asked for, the result is empty.
            assertEquals("", Locale.FormatDateTime(app, 1700000000, Locale.FMDT_NONE, Locale.FMDT_NONE));
        } finally {
            TimeZone.setDefault(zone);
            java.util.Locale.setDefault(locale);
        }
        // The result is one hour later, the zone's winter offset from UTC; text that can't be
        // parsed gives an empty string.
        assertEquals("2024-01-01 01:30:00", Locale.ConvertToTimeZone("2024-01-01 00:30:00", "Europe/Zurich"));
        assertEquals("", Locale.ConvertToTimeZone("yesterday", "Europe/Zurich"));
        assertEquals("de-CH", Locale.GetCountryCode(app));
        // Computed from the current Calendar rather than fixed, because the answer follows the
        // default locale; 1 means the week starts on Monday.
        assertEquals(java.util.Calendar.getInstance().getFirstDayOfWeek() == java.util.Calendar.MONDAY ? 1 : 0,
                Locale.GetLocaleInfo(app));
    }
}
