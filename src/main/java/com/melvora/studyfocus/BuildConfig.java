package com.melvora.studyfocus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
