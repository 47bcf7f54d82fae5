package com.syleno.entertainment.multidice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
