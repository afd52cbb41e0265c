package se.telteza.android.minasidor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "se.telteza.android.minasidor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 230009;
    public static final String VERSION_NAME = "2.0.0";
}
