package com.belsavex.ichoice.diary;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
