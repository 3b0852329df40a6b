package com.bt.voiceapps.ova;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
