package com.pelmelin.durak;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
