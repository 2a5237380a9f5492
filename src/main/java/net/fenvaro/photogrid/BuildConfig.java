package net.fenvaro.photogrid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.photo.filter.effect.photocollage";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "arm7";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.1.0";
}
