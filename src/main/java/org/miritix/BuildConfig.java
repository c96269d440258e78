package org.miritix;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.miritix";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    /** Default server URL. */
    public static final String DEFAULT_SERVER_URL = "https://go.server.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
