package com.dalnozo.internal;

/**
 * Defines an android resource in R, for access to the specific unique integer of each resource
 */

public final class R
{
    public static final class string
    {
        public static final int app_name = 2131165228;
    }

    public static final class drawable
    {
        public static final int icon = 2130837539;
    }
}
