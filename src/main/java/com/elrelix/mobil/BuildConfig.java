package com.elrelix.mobil;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elrelix.mobil";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 40480443;
    public static final String VERSION_NAME = "1.5";
}
