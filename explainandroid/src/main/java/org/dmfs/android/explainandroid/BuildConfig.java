package org.dmfs.android.explainandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String LIBRARY_PACKAGE_NAME = "org.dmfs.android.explainandroid";
    public final static String BUILD_TYPE = "release";
}
