package br.com.norrivel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.norrivel.app";
    public static final String BUILD_TYPE = "debug";
    public static final String SERVER_URL = "https://server.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
