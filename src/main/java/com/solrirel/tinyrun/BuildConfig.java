package com.solrirel.tinyrun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
