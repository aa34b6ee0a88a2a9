package com.pellelin.lifepass;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
