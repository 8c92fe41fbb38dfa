package com.obnenor.onnandbup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
