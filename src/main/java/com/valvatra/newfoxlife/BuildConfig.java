package com.valvatra.newfoxlife;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
