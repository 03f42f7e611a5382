package com.fenbemex.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
