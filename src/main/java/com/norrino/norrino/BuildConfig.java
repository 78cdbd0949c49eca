package com.norrino.norrino;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
