package com.lanbevel.es;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
