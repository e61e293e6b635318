package com.bravilor.lurking.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
