package com.bt.voiceapps.core;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
