package com.drabelix.easyicam;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
